/*
 * On a broadcast, restores the floating EQ window if float_on was saved. Then, unless boot_auto is
 * false, it reads the saved gains and preamp, attaches to the system EQ if needed, starts
 * EqService, enables the EQ and applies the curve, logging each outcome through AppLog. Any
 * throwable is caught and logged, so no failure escapes the receiver.
 */
package com.ixbefen.zeekreq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 開機時依設定復原懸浮 EQ，並自動套用上次 EQ（boot_auto，預設開）。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        try {
            SharedPreferences sp = c.getSharedPreferences("zeekreq", Context.MODE_PRIVATE);
            // 懸浮 EQ：開機復原（與下方 boot_auto 獨立）
            if (sp.getBoolean("float_on", false)) {
                try { FloatEqService.show(c); } catch (Throwable e) { AppLog.e("EQ", "開機復原懸浮 EQ 失敗：" + e); }
            }
            if (!sp.getBoolean("boot_auto", true)) return; // 不做任何聲音接管
            float[] gains = Presets.parseCsv(sp.getString("gains", ""));
            // Preamp is stored with 12 as 0 dB: a saved 15 gives +3, and the default 12 gives 0.
            double preamp = sp.getInt("preamp", 12) - 12; // 偏好值以 12 為 0dB
            boolean halOnly = false;
            SysEq sys = EqService.get(c);
            // attach runs only when the EQ is not already ready. If it fails, the status is logged
            // and the method returns before the service starts.
            boolean ready = sys.ready() || sys.attach(halOnly);
            if (!ready) {
                AppLog.e("EQ", "開機自動開：掛唔到系統 EQ（" + sys.status() + "）");
                return;
            }
            EqService.start(c);
            sys.setEnabled(true);
            String r = sys.applyCurve(gains, preamp, false);
            AppLog.d("EQ", "開機自動開：" + sys.status() + " ｜ " + r + " ｜ 觸發="
                    + (intent == null ? "?" : intent.getAction()));
        } catch (Throwable t) {
            AppLog.e("EQ", "開機自動開失敗：" + t);
        }
    }
}
