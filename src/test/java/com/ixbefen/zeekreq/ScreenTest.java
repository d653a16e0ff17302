package com.ixbefen.zeekreq;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test public void opensWithSavedCurveAndDragSavesAndApplies() {
        sp.edit().putString("gains", "1,2,3,4,5,6,7,8,9,10,-1,-2,-3,-4").commit();
        assertTrue(sys.attach());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dsp dsp = ReflectionHelpers.getField(a, "dsp");
        assertArrayEquals(Presets.parseCsv("1,2,3,4,5,6,7,8,9,10,-1,-2,-3,-4"), dsp.gains(), 0f);

        BarEqView bars = find(a.getWindow().getDecorView(), BarEqView.class);
        float d = a.getResources().getDisplayMetrics().density;
        float x = 46 * d + (bars.getWidth() - 56 * d) / Bands.N * 0.5f;   // 第 0 段中間
        touch(bars, MotionEvent.ACTION_DOWN, x, bars.getHeight() / 2f);
        assertEquals(0f, dsp.get(0), 0.5f);
        touch(bars, MotionEvent.ACTION_MOVE, x, bars.getHeight() - 1);   // 拉到最底：-10
        touch(bars, MotionEvent.ACTION_UP, x, bars.getHeight() - 1);
        assertEquals(-10f, dsp.get(0), 0f);
        assertEquals(-10f, Presets.parseCsv(sp.getString("gains", ""))[0], 0f);
        assertEquals(2f, Presets.parseCsv(sp.getString("gains", ""))[1], 0f);
        float[] f = sys.freqs(), applied = sys.appliedDb();
        for (int i = 0; i < f.length; i++) assertEquals(Dsp.responseDb(dsp.gains(), f[i], 44100), applied[i], 0.01);
        assertTrue(applied[3] < -3);   // 50 Hz 附近跟住降
    }
}
