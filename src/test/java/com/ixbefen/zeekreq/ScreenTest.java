/*
 * Checks that MainActivity, launched after a gains CSV is saved and the system EQ is attached,
 * shows that curve. Dragging one bar must then save the new curve and push its response to the
 * attached EQ. Each test first releases the shared SysEq from EqService.get, so it starts
 * detached.
 */
package com.ixbefen.zeekreq;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SysEq sys = EqService.get(app);
    private final SharedPreferences sp = app.getSharedPreferences("zeekreq", 0);

    @Before public void detach() { sys.release(); }

    @Test public void opensWithSavedCurveAndDragSavesAndApplies() {
        sp.edit().putString("gains", "1,2,3,4,5,6,7,8,9,10,-1,-2,-3,-4").commit();
        assertTrue(sys.attach());
        MainActivity a = Screens.launch();
        Dsp dsp = ReflectionHelpers.getField(a, "dsp");
        assertArrayEquals(Presets.parseCsv("1,2,3,4,5,6,7,8,9,10,-1,-2,-3,-4"), dsp.gains(), 0f);

        BarEqView bars = Screens.find(a.getWindow().getDecorView(), BarEqView.class);
        Screens.drag(bars, 0, bars.getHeight() - 1);   // 拉到最底：-10
        assertEquals(-10f, dsp.get(0), 0f);
        assertEquals(-10f, Presets.parseCsv(sp.getString("gains", ""))[0], 0f);
        // Only band 0 changes; band 1 keeps its saved 2.
        assertEquals(2f, Presets.parseCsv(sp.getString("gains", ""))[1], 0f);
        float[] f = sys.freqs(), applied = sys.appliedDb();
        // Each system band gets the curve's response at its own frequency, computed for 44100 Hz,
        // within 0.01 dB.
        for (int i = 0; i < f.length; i++) assertEquals(Dsp.responseDb(dsp.gains(), f[i], 44100), applied[i], 0.01);
        assertTrue(applied[3] < -3);   // 50 Hz 附近跟住降
    }
}
