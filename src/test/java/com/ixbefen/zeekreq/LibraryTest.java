package com.ixbefen.zeekreq;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** 純運算：Presets 讀寫、Bands.nearest、Gen 量度、Dsp 響應同處理。 */
public class LibraryTest {
    @Test public void presetCsvAndUserSlots() {
        float[] g = Presets.parseCsv("3, x,-12,15.5,-0.5");
        assertArrayEquals(new float[]{3, 0, -10, 10, -0.5f, 0, 0, 0, 0, 0, 0, 0, 0, 0}, g, 0f);
        assertArrayEquals(Presets.zeros(), Presets.parseCsv(null), 0f);

        Map<String, float[]> m = new LinkedHashMap<>();
        m.put("A", g);
        m.put("C", Presets.invert(g));
        String blob = Presets.writeUser(m);
        assertTrue(blob, blob.startsWith("A=3,0,-10,10,-0.5,0,"));
        Map<String, float[]> back = Presets.readUser(blob + ";=9;junk");
        assertEquals(2, back.size());
        assertArrayEquals(g, back.get("A"), 0f);
        assertArrayEquals(Presets.invert(g), back.get("C"), 0f);
        assertEquals("+2.5", Presets.Fmt.sign(2.54f));
        assertEquals("-0", Presets.Fmt.db1(-0.04f));
    }

    @Test public void nearestBandByLogDistance() {
        assertEquals(6, Bands.nearest(800));
        assertEquals(0, Bands.nearest(10));
        assertEquals(Bands.N - 1, Bands.nearest(20000));
        assertEquals(0, Bands.nearest(0));
    }

    @Test public void genMeasuresToneAndSilence() {
        short[] x = new short[4410];
        for (int i = 0; i < x.length; i++) x[i] = (short) (32767 * Math.sin(2 * Math.PI * 1000 * i / 44100.0));
        assertEquals(0, Gen.magDb(x, x.length, 1000, 44100), 0.1);
        assertTrue(Gen.magDb(x, x.length, 4000, 44100) < -40);
        assertEquals(-3.01, Gen.rmsDb(x, x.length), 0.05);
        assertEquals(-120, Gen.rmsDb(new short[64], 64), 0);
        assertEquals(-120, Gen.magDb(x, 0, 1000, 44100), 0);
    }

    @Test public void dspResponseAndProcessing() {
        float[] g = new float[Bands.N];
        g[6] = 6;
        assertEquals(6, Dsp.responseDb(g, Bands.FREQ[6], 44100), 0.01);
        assertEquals(0, Dsp.responseDb(Presets.flat(), 1000, 44100), 0);

        Dsp d = new Dsp();
        d.setGainsNow(g);
        assertFalse(d.settling());
        assertEquals(6, d.responseDb(Bands.FREQ[6]), 0.01);
        double eq = toneOut(d), flat;
        d.setBypass(true);
        flat = toneOut(d);
        assertEquals(6, eq - flat, 0.3);
        d.setBypass(false);
        d.set(6, -6);
        assertTrue(d.settling());
        assertTrue(toneOut(d) < flat - 5);       // 平滑收斂到 -6

        d.setBypass(true);                        // 單聲道（同一陣列）旁路：前級只乘一次
        d.setPreampDb(6);
        float[] m = {0.1f};
        d.process(m, m, 1);
        assertEquals(Dsp.soft(0.1 * Math.pow(10, 6 / 20.0)), m[0], 1e-5);
    }

    /** 1 kHz 細訊號過 Dsp 幾塊之後，最後一塊嘅 1 kHz 幅度（dB）。 */
    private static double toneOut(Dsp d) {
        float[] l = new float[4096], r = new float[4096];
        for (int b = 0; b < 12; b++) {
            for (int i = 0; i < l.length; i++) l[i] = r[i] = (float) (0.05 * Math.sin(2 * Math.PI * 1000 * (b * 4096 + i) / 44100.0));
            d.process(l, r, l.length);
        }
        return Gen.magDb(l, l.length, 1000, 44100);
    }
}
