/*
 * Robolectric tests that drive MainActivity's probe, whitelisted setter sliders, route listing and
 * media volume slider, then check the text MainActivity writes into its private TextView fields.
 * Before each test, two bus outputs are added to the shadow AudioManager and a freshly set-up
 * activity is launched. Fields are read by reflection, and controls are found by the prefix of
 * their visible text, so renaming a field or relabelling a control breaks these tests. Car
 * permissions are granted per test on the shadow application.
 */
package com.ixbefen.zeekreq;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    private static final String AUDIO_SETTINGS = "android.car.permission.CAR_CONTROL_AUDIO_SETTINGS";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private MainActivity a;

    @Before public void open() {
        Screens.addBuses(am);
        a = Screens.launch();
    }

    private String out(String field) { return ((TextView) ReflectionHelpers.getField(a, field)).getText().toString(); }

    /** 白名單 setter 嗰行嘅拉桿。 */
    private SeekBar op(String label) {
        // Each setter row must hold its label at child 0 and its SeekBar at child 1; the label is
        // matched by prefix inside opsBox, so the first row whose text starts with it wins.
        return (SeekBar) ((ViewGroup) Screens.byText(ReflectionHelpers.getField(a, "opsBox"), label).getParent()).getChildAt(1);
    }

    @Test public void probeListsPermissionsOutputsPropertiesAndCallsSetters() {
        shadowOf(app).grantPermissions(AUDIO_SETTINGS, "android.car.permission.CAR_AUDIO_ROUTING");
        Screens.click(a, "探測");
        String t = out("probeOut");
        // Only the two granted permissions show ✅; the other three are listed with ⛔, in this
        // fixed order.
        assertTrue(t, t.startsWith("✅ CAR_CONTROL_AUDIO_SETTINGS\n⛔ CAR_CONTROL_AUDIO_VOLUME\n✅ CAR_AUDIO_ROUTING\n"
                + "⛔ CAR_VENDOR_EXTENSION\n⛔ CAR_CONTROL_AUDIO_SETTINGS_CAN_CONTROL_VOLUME\n"));
        assertTrue(t, t.contains("addr=BUS00_MEDIA") && t.contains("addr=BUS12_OUTER_NOTIFY") && t.contains("合共 2 個輸出裝置"));
        // 557844993 is 0x21400a01, the EQ_MODE id in CarPropertyStandIn; only the two AUDIO_
        // properties count as hits, and the speed and make entries are left out.
        assertTrue(t, t.contains("AUDIO_EQ_MODE id=557844993 type=class java.lang.Integer area=0 value="));
        assertTrue(t, t.contains("AUDIO_BALANCE") && t.contains("音效相關命中: 2"));
        assertFalse(t, t.contains("PERF_VEHICLE_SPEED") || t.contains("INFO_MAKE"));
        assertTrue(t, t.contains("getVolumeGroupCount → 2") && t.contains("getGroupMaxVolume → (要參數)"));
        assertTrue(t, t.contains("✅ CarAudioManager = carstub.CarAudioStandIn"));
        assertTrue(t, t.contains("【setter 3 個】") && t.contains("  setBalance(float) → void"));

        // Each move calls the setter and reads its getter before and after, so moving to 3 and
        // then to 7 reports 3→7.
        op("setEQMode(0–10)").setProgress(3);
        op("setEQMode(0–10)").setProgress(7);
        assertEquals("✅ setEQMode[7] → null　（getEQMode 3→7）", out("opOut"));
        op("setBalance(0.0–1.0)").setProgress(25);
        assertEquals("✅ setBalance[0.25] → null　（getBalance 0.5→0.25）", out("opOut"));
        // One progress value feeds both arguments, so 4 becomes 4/4.
        op("setBassMidTreble(x0–10, y0–10)").setProgress(4);
        assertTrue(out("opOut"), out("opOut").endsWith("（getBassMidTreble 0/0→4/4）"));
        Screens.click(a, "探測");                 // 再探一次：屬性讀返設定咗嘅值
        assertTrue(out("probeOut").contains("AUDIO_EQ_MODE id=557844993 type=class java.lang.Integer area=0 value=7"));
    }

    @Test public void setterWithoutCarPermissionIsRefused() {
        Screens.click(a, "探測");
        op("setEQMode(0–10)").setProgress(5);
        assertTrue(out("opOut"), out("opOut").startsWith("⛔ 權限被拒"));
    }

    @Test public void routesDetailAndMediaVolume() {
        Screens.click(a, "更新路由");
        String t = out("routeOut");
        assertTrue(t, t.startsWith("車內 / addr=BUS00_MEDIA") && t.contains("\n車外 / addr=BUS12_OUTER_NOTIFY"));
        assertTrue(t, t.endsWith("輸出：BUS00_MEDIA | BUS12_OUTER_NOTIFY"));

        SeekBar vol = (SeekBar) ((ViewGroup) Screens.byText(Screens.root(a), "媒體音量").getParent()).getChildAt(1);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        vol.setProgress(4);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Progress past the range stops at the stream maximum, and the label then shows max/max.
        vol.setProgress(max + 9);
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max + "/" + max, out("volLabel"));
    }
}
