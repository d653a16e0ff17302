package com.ixbefen.zeekreq;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/** 懸浮 EQ 開關掣：EqFrame 做框，EQ 生效時呼吸閃。 */
public class FloatEqService extends Service {
    private final Handler h = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private TextView btn;
    private EqFrame frame;
    private float phase;

    public static void show(Context c) {
        c.startService(new Intent(c, FloatEqService.class));
    }

    // 每 50ms 跟返系統 EQ 開關；開住就呼吸
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            boolean on = EqService.get(FloatEqService.this).isOn();
            frame.setOn(on);
            btn.setTextColor(on ? EqFrame.YELLOW : EqFrame.BASE);
            if (on) { phase += 0.15f; frame.setPulse(0.5f - 0.5f * (float) Math.cos(phase)); }
            h.postDelayed(this, 50);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (btn != null) return START_STICKY;
        if (!Settings.canDrawOverlays(this)) {
            AppLog.e("FLOAT", "冇懸浮視窗權限，懸浮 EQ 開唔到");
            stopSelf();
            return START_NOT_STICKY;
        }
        float d = getResources().getDisplayMetrics().density;
        frame = new EqFrame(2 * d, 14 * d);
        btn = new TextView(this);
        btn.setText("EQ");
        btn.setTextSize(16);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(frame);
        btn.setOnClickListener(v -> toggle());
        int s = (int) (64 * d);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(s, s,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.y = (int) (80 * d);
        wm = getSystemService(WindowManager.class);
        wm.addView(btn, lp);
        tick.run();
        return START_STICKY;
    }

    /** 撳一下：開就關；關就照開機自動開嘅做法掛上、開、套上次曲線。 */
    private void toggle() {
        SysEq sys = EqService.get(this);
        if (sys.isOn()) {
            sys.setEnabled(false);
        } else if (sys.ready() || sys.attach(false)) {
            SharedPreferences sp = getSharedPreferences("zeekreq", MODE_PRIVATE);
            EqService.start(this);
            sys.setEnabled(true);
            AppLog.d("EQ", "懸浮開：" + sys.applyCurve(Presets.parseCsv(sp.getString("gains", "")),
                    sp.getInt("preamp", 12) - 12, false));
        } else {
            AppLog.e("EQ", "懸浮開：掛唔到系統 EQ（" + sys.status() + "）");
        }
        h.removeCallbacks(tick);
        tick.run();
    }

    @Override
    public void onDestroy() {
        h.removeCallbacks(tick);
        if (btn != null) wm.removeView(btn);
        btn = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
