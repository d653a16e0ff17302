/*
 * Robolectric tests of MainActivity's system EQ panel: attaching, switching on and off, applying
 * with read-back, scanning, presets and slot B, inversion, preamp, applying at boot and the
 * floating EQ button. Each test releases the shared SysEq from EqService.get before launching and
 * again afterwards, so no attachment carries over. Results are read from the private sysOut and
 * status fields and from the "zeekreq" preferences. One test swaps in two nested shadows:
 * DynamicsProcessing cannot be built, and Equalizer reports a ±12 dB range and five centre
 * frequencies.
 */
package com.ixbefen.zeekreq;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDynamicsProcessing;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SysPanelTest {
    /** 呢部機冇 DynamicsProcessing。 */
    @Implements(DynamicsProcessing.class)
    public static class NoDp extends ShadowDynamicsProcessing {
        /**
         * Replacing the three-argument constructor makes every new DynamicsProcessing throw, so
         * the panel uses Equalizer instead, which the test sees as isCustom() being false.
         */
        @Implementation
        protected void __constructor__(int priority, int session, DynamicsProcessing.Config cfg) {
            throw new UnsupportedOperationException("冇 DP");
        }
    }

    /** HAL Equalizer：5 段，±12 dB，有中心頻率。 */
    @Implements(Equalizer.class)
    public static class HalEq extends ShadowEqualizer {
        /**
         * Centre frequencies are in milliHertz, as Equalizer reports them; 60_000 is 60 Hz, which
         * the test expects back from freqs().
         */
        static final int[] CENTER_MHZ = {60_000, 230_000, 910_000, 3_600_000, 14_000_000};
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // A duplicate leaves the caller's buffer position untouched; the key's first int is
            // the parameter id, and for PARAM_CENTER_FREQ the second int is the band, so any band
            // above 4 throws ArrayIndexOutOfBoundsException.
            ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
            int id = k.getInt(0);
            ByteBuffer v = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            // -1200 and 1200 millibels give the ±12 dB range, and rewind lets the value be read
            // from position 0; other keys go to ShadowEqualizer.
            if (k.remaining() == 4 && id == Equalizer.PARAM_LEVEL_RANGE) return Optional.of(v.putShort((short) -1200).putShort((short) 1200).rewind());
            if (k.remaining() == 8 && id == Equalizer.PARAM_CENTER_FREQ) return Optional.of(v.putInt(CENTER_MHZ[k.getInt(4)]).rewind());
            return super.getDefaultParameter(key);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SysEq sys = EqService.get(app);
    private final SharedPreferences sp = app.getSharedPreferences("zeekreq", 0);
    private MainActivity a;
    private ActivityController<MainActivity> c;
    private Dsp dsp;

    @Before public void open() {
        sys.release();
        // The controller is kept so the float test can pause and resume the activity.
        a = (c = Robolectric.buildActivity(MainActivity.class).setup()).get();
        dsp = ReflectionHelpers.getField(a, "dsp");
    }

    @After public void close() { sys.release(); }

    private String result() { return ((TextView) ReflectionHelpers.getField(a, "sysOut")).getText().toString(); }

    private String status() { return ((TextView) ReflectionHelpers.getField(a, "status")).getText().toString(); }

    /**
     * Each band's expected level is the curve's response at 44100 Hz plus the preamp, clamped to
     * ±15 dB; e.g. a 12 dB response with a 6 dB preamp expects 15.
     */
    private void assertAppliedFollows(float[] g, double pre) {
        float[] f = sys.freqs(), ap = sys.appliedDb();
        for (int i = 0; i < f.length; i++)
            assertEquals(Math.max(-15, Math.min(15, Dsp.responseDb(g, f[i], 44100) + pre)), ap[i], 0.01);
    }

    @Test public void attachOnApplySweepOff() {
        Screens.click(a, "掛上");
        assertTrue(sys.isCustom());
        assertTrue(sys.isOn());                     // 掛上即生效，狀態唔好寫已停用
        assertTrue(status(), status().contains("生效中"));
        Screens.click(a, "開");
        assertTrue(sys.isOn());
        assertEquals(EqService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        dsp.setGains(Presets.parseCsv("4,0,0,-3,0,0,0,0,0,5"));
        Screens.click(a, "套用（讀返）");
        assertTrue(result(), result().startsWith("✅ " + sys.bands() + " 段全部讀返一致"));
        assertAppliedFollows(dsp.gains(), 0);

        Screens.click(a, "掃描");
        boolean[] all = new boolean[sys.bands()];
        java.util.Arrays.fill(all, true);
        // After the scan every band counts as hit, so BarEqView's private real field must equal
        // mapHit of an all-true array.
        assertArrayEquals(sys.mapHit(all), ReflectionHelpers.getField(Screens.find(Screens.root(a), BarEqView.class), "real"));
        assertTrue(result().startsWith("掃描："));
        assertTrue(sys.isOn());
        assertAppliedFollows(dsp.gains(), 0);      // 掃完套返原本曲線

        Screens.click(a, "關");
        assertFalse(sys.isOn());
        assertTrue(status(), status().contains("已停用"));
    }

    @Test @Config(shadows = {NoDp.class, HalEq.class})
    public void halEqualizerWhenNoDynamicsProcessing() {
        Screens.click(a, "掛上");
        assertFalse(sys.isCustom());
        assertArrayEquals(new float[]{60, 230, 910, 3600, 14000}, sys.freqs(), 0.01f);
        Screens.click(a, "V 型");
        preamp().setProgress(20);                  // +8 dB，低頻超出 ±12
        Screens.click(a, "套用（讀返）");
        assertTrue(result(), result().startsWith("✅ 5 段全部讀返一致"));
        float[] ap = sys.appliedDb();
        for (int i = 0; i < 5; i++) {
            // HAL levels are whole millibels, so the expectation is rounded to 0.01 dB and capped
            // at +12; the 0.011 tolerance covers that rounding.
            double want = Math.round(Math.min(12, Dsp.responseDb(dsp.gains(), sys.freqs()[i], 44100) + 8) * 100) / 100.0;
            assertEquals(want, ap[i], 0.011);
        }
        assertEquals(12f, ap[0], 0f);              // 喺 HAL 範圍度截咗
    }

    private SeekBar preamp() {
        return (SeekBar) ((android.view.ViewGroup) Screens.byText(Screens.root(a), "前級").getParent()).getChildAt(1);
    }

    @Test public void presetsSlotsAndInvert() {
        assertTrue(sys.attach());
        Presets.P vocal = Presets.builtin().get(1);
        Screens.click(a, vocal.name);
        assertArrayEquals(vocal.gains, dsp.gains(), 0f);
        // The saved CSV is compared within 0.051 rather than exactly, so stored gains may differ
        // from the preset by about 0.05 dB.
        assertArrayEquals(vocal.gains, Presets.parseCsv(sp.getString("gains", "")), 0.051f);
        assertAppliedFollows(dsp.gains(), 0);

        Screens.click(a, "存 B");
        Screens.click(a, "搖滾");
        // Loading B after switching to 搖滾 brings back the vocal curve saved into B.
        Screens.click(a, "讀 B");
        assertArrayEquals(vocal.gains, dsp.gains(), 0.051f);
        Screens.click(a, "刪 B");
        assertFalse(Presets.readUser(sp.getString("user", "")).containsKey("B"));
        Screens.click(a, "讀 B");
        // Once B is deleted, loading it logs B 未存 as the last line.
        assertTrue(AppLog.tail().endsWith("B 未存"));

        float[] before = dsp.gains();
        Screens.click(a, "反轉");
        assertArrayEquals(Presets.invert(before), dsp.gains(), 0f);
        assertArrayEquals(Presets.invert(before), Presets.parseCsv(sp.getString("gains", "")), 0.051f);
    }

    @Test public void preampIsStoredAndUsedAtBoot() {
        Screens.click(a, "人聲");
        // Progress is stored raw: 18 gives 6 dB here, and 20 gave 8 dB in the HAL test, i.e. dB =
        // progress − 12.
        preamp().setProgress(18);
        assertEquals(18, sp.getInt("preamp", 0));
        assertEquals(6.0, dsp.preampDb(), 0);
        assertNotNull(Screens.byText(Screens.root(a), "+6 dB"));

        // The boot broadcast alone, once the looper idles, applies the saved curve plus the 6 dB
        // preamp to the system EQ.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertAppliedFollows(Presets.parseCsv(sp.getString("gains", "")), 6);
    }

    @Test public void bootAutoAndFloatSwitches() {
        // One click stores boot_auto as false, so the boot broadcast then leaves the system EQ not
        // ready.
        Screens.click(a, "開機自動套用 EQ");
        assertFalse(sp.getBoolean("boot_auto", true));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sys.ready());

        Screens.click(a, "懸浮 EQ 掣");                 // 未有權限：先去設定度攞，懸浮掣出唔到
        assertTrue(sp.getBoolean("float_on", false));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        Robolectric.buildService(FloatEqService.class, floatStart()).create().startCommand(0, 1);
        assertTrue(Screens.overlays(app).isEmpty());
        ShadowSettings.setCanDrawOverlays(true);        // 俾咗權限返嚟：出一個，再返嚟都係一個
        // Resuming starts FloatEqService again; floatStart fails if no start for it is queued.
        c.pause().resume();
        ServiceController<FloatEqService> s = Robolectric.buildService(FloatEqService.class, floatStart()).create().startCommand(0, 1);
        c.pause().resume();
        // A second start command on the same service still leaves one overlay, and no settings
        // screen opens now that permission is granted.
        s.withIntent(floatStart()).startCommand(0, 2);
        assertEquals(1, Screens.overlays(app).size());
        assertNull(shadowOf(a).getNextStartedActivity());
        Screens.click(a, "懸浮 EQ 掣");
        assertFalse(sp.getBoolean("float_on", true));
        assertEquals(FloatEqService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        s.destroy();
    }

    /**
     * Pops started-service intents until one targets FloatEqService, dropping starts of other
     * services; fails if the queue runs out.
     */
    private Intent floatStart() {
        Intent i = shadowOf(app).getNextStartedService();
        while (i != null && !i.getComponent().getClassName().equals(FloatEqService.class.getName())) i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        return i;
    }
}
