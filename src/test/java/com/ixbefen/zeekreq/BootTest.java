package com.ixbefen.zeekreq;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SysEq sys = EqService.get(app);
    private final SharedPreferences sp = app.getSharedPreferences("zeekreq", 0);

    @Before public void detach() { sys.release(); }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextService() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test public void bootReappliesSavedCurveThroughEqService() {
        sp.edit().putString("gains", "6,0,0,0,0,0,-4,0,0,0,0,0,0,9").putInt("preamp", 15).commit();
        boot();
        assertTrue(sys.ready());
        assertTrue(sys.isOn());
        float[] g = Presets.parseCsv("6,0,0,0,0,0,-4,0,0,0,0,0,0,9"), f = sys.freqs(), a = sys.appliedDb();
        for (int i = 0; i < f.length; i++)
            assertEquals(Math.max(-15, Math.min(15, Dsp.responseDb(g, f[i], 44100) + 3)), a[i], 0.01);
        assertEquals(EqService.class.getName(), nextService());
        assertNull(nextService());
    }

    @Test public void bootAutoOffAttachesNothingButRestoresFloat() {
        sp.edit().putString("gains", "6").putBoolean("boot_auto", false).putBoolean("float_on", true).commit();
        boot();
        assertFalse(sys.ready());
        assertEquals(FloatEqService.class.getName(), nextService());
        assertNull(nextService());
    }
}
