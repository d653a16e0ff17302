/*
 * Test helpers around MainActivity: launch a set-up activity, search the view tree, click or drag
 * with synthetic touch events, wait on a condition, list overlay windows and add car bus outputs
 * to the shadow AudioManager. Searches go depth-first in pre-order and return the first match or
 * null. click turns a miss into an AssertionError, then runs the main looper so work posted by the
 * click is done before the caller asserts.
 */
package com.ixbefen.zeekreq;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/** 測試用：開主畫面、搵 view、模擬手指。 */
final class Screens {
    private Screens() {}

    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }

    /** 文字以 s 開頭嘅 view。 */
    static <T extends View> T byText(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(s)) {
            @SuppressWarnings("unchecked") T t = (T) v;
            return t;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = byText(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    static View root(MainActivity a) { return a.getWindow().getDecorView(); }

    static void click(MainActivity a, String s) {
        View v = byText(root(a), s);
        if (v == null) throw new AssertionError("冇「" + s + "」");
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** 將第 band 段由中間拉到 y。 */
    static void drag(BarEqView bars, int band, float y) {
        float d = bars.getResources().getDisplayMetrics().density;
        // Aims at the centre of the band's column, taking the bars to start 46 dp from the left
        // and to share the width less 56 dp; e.g. density 1, width 616 and 10 bands give 56 px
        // columns, so band 0 is at x 74.
        float x = 46 * d + (bars.getWidth() - 56 * d) / Bands.N * (band + 0.5f);
        touch(bars, MotionEvent.ACTION_DOWN, x, bars.getHeight() / 2f);
        touch(bars, MotionEvent.ACTION_MOVE, x, y);
        touch(bars, MotionEvent.ACTION_UP, x, y);
    }

    /** 一路行主執行緒嘅鐘，等到 ok 為止（最多 10 秒真時間）。 */
    static void await(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10_000;
        // Each round sleeps 20 ms of real time so other threads can progress, then advances the
        // main looper 250 ms; the 10 s limit allows about 500 rounds, roughly 125 s of looper
        // time.
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("等唔到");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** 疊喺畫面上嘅懸浮掣（有 EqFrame 框；主畫面自己個窗唔計）。 */
    static List<View> overlays(Context c) {
        List<View> all = ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(WindowManager.class))).getViews();
        return all.stream().filter(v -> v.getBackground() instanceof EqFrame).collect(Collectors.toList());
    }

    /** 加兩條車機輸出：車內 BUS00_MEDIA、車外 BUS12_OUTER_NOTIFY（位址同方向經反射寫落 port）。 */
    static void addBuses(AudioManager am) {
        for (String addr : new String[]{"BUS00_MEDIA", "BUS12_OUTER_NOTIFY"}) {
            AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUS).build();
            Object port = ReflectionHelpers.getField(d, "mPort");
            ReflectionHelpers.setField(port, "mAddress", addr);
            ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SINK);
            // false leaves registered device callbacks unnotified, so only code that queries the
            // device list sees the buses.
            shadowOf(am).addOutputDevice(d, false);
        }
    }
}
