package com.ixbefen.zeekreq;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatEqTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SysEq sys = EqService.get(app);

    @Before public void detach() { sys.release(); }

    private ServiceController<FloatEqService> show() {
        FloatEqService.show(app);
        Intent i = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(FloatEqService.class, i).create().startCommand(0, 1);
    }

    /** 框左邊實線中間嗰點嘅顏色。 */
    private static int edge(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth() > 0 ? v.getWidth() : 64, 64, Bitmap.Config.ARGB_8888);
        v.getBackground().setBounds(0, 0, b.getWidth(), 64);
        v.getBackground().draw(new Canvas(b));
        return b.getPixel(1, 32);
    }

    @Test public void tapTogglesSystemEqAndFrame() {
        app.getSharedPreferences("zeekreq", 0).edit().putString("gains", "5").commit();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatEqService> c = show();
        assertEquals(1, Screens.overlays(app).size());
        View v = Screens.overlays(app).get(0);
        EqFrame f = (EqFrame) v.getBackground();
        assertFalse(f.isOn());
        assertEquals(EqFrame.BASE, edge(v));

        v.performClick();
        assertTrue(sys.isOn());
        assertTrue(f.isOn());
        assertEquals(0xFF, Color.red(edge(v)));
        assertNotEquals(0f, sys.appliedDb()[0], 0f);
        assertEquals(EqService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        v.performClick();
        assertFalse(sys.isOn());
        assertFalse(f.isOn());
        c.destroy();
        assertTrue(Screens.overlays(app).isEmpty());
    }

    @Test public void withoutOverlayPermissionLogsAndStops() {
        ServiceController<FloatEqService> c = show();
        assertTrue(Screens.overlays(app).isEmpty());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertTrue(AppLog.tail().contains("懸浮視窗權限"));
    }
}
