/*
 * Picks the car's inner or outer audio output by matching device addresses against bus names, and
 * wraps AudioManager stream-volume calls. Each lookup re-queries the current output list, so
 * results follow devices as they appear or vanish. A null AudioManager yields an empty list, a
 * null device or fallback volumes instead of exceptions.
 */
package com.ixbefen.zeekreq;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 車內 / 車外輸出裝置路由：依輸出裝置位址找對應匯流排
 * （車外 = BUS12_OUTER_NOTIFY，車內 = BUS00_MEDIA）。
 */
public final class Routes {

    public static final int INNER = 0, OUTER = 1;
    private static final String BUS_OUTER = "BUS12_OUTER_NOTIFY", BUS_MEDIA = "BUS00_MEDIA";

    private final Context ctx;
    private final AudioManager am;

    /**
     * The object keeps the application context rather than the one passed in, so holding a Routes
     * does not keep an activity alive.
     */
    public Routes(Context c) { ctx = c.getApplicationContext(); am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE); }

    /** 枚舉所有輸出路由 */
    public List<AudioDeviceInfo> outputs() {
        List<AudioDeviceInfo> out = new ArrayList<>();
        if (am == null) return out;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) out.add(d);
        return out;
    }

    private AudioDeviceInfo byAddr(String needle) {
        for (AudioDeviceInfo d : outputs()) {
            String a = d.getAddress();
            // The match is a case-insensitive substring match, and the first output in getDevices
            // order wins.
            if (a != null && a.toUpperCase().contains(needle.toUpperCase())) return d;
        }
        return null;
    }

    public AudioDeviceInfo outer() { return byAddr(BUS_OUTER); }

    /** 先找 BUS00_MEDIA，再找任何 BUS00 開頭，最後退回內建揚聲器 */
    public AudioDeviceInfo inner() {
        AudioDeviceInfo d = byAddr(BUS_MEDIA);
        if (d != null) return d;
        // As a second fallback, any address starting with BUS00 is accepted; a null address counts
        // as empty and never matches.
        for (AudioDeviceInfo x : outputs()) {
            String a = (x.getAddress() == null) ? "" : x.getAddress().toUpperCase();
            if (a.startsWith("BUS00")) return x;
        }
        for (AudioDeviceInfo x : outputs())
            if (x.isSink() && x.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return x;
        return null;
    }

    /**
     * Any route value other than OUTER is treated as inner.
     */
    public AudioDeviceInfo device(int route) { return route == OUTER ? outer() : inner(); }

    /** 路由用的 usage：固定 MEDIA。 */
    public int usage(int route) { return AudioAttributes.USAGE_MEDIA; }

    public int contentType(int route) { return AudioAttributes.CONTENT_TYPE_MUSIC; }

    public static String friendly(int route) { return route == OUTER ? "車外" : "車內"; }

    /** 友善名 + 裝置位址 + type + id */
    public String detail(int route) {
        AudioDeviceInfo d = device(route);
        if (d == null) return friendly(route) + "（搵唔到輸出）";
        return friendly(route) + " / addr=" + d.getAddress() + " type=" + d.getType() + " id=" + d.getId();
    }

    public AudioManager am() { return am; }

    /**
     * Without an AudioManager, the maximum falls back to 15 and volume() returns 0.
     */
    public int maxVolume(int stream) { return am == null ? 15 : am.getStreamMaxVolume(stream); }

    public int volume(int stream) { return am == null ? 0 : am.getStreamVolume(stream); }

    /** 設某串流音量（裁到有效範圍；出錯時吞掉） */
    public void setVolume(int stream, int v) {
        // With a maximum of 15, a request of 20 sets 15 and a request of -3 sets 0. Flags 0 change
        // the volume without showing the volume UI.
        try { if (am != null) am.setStreamVolume(stream, Math.max(0, Math.min(v, maxVolume(stream))), 0); } catch (Throwable ignored) {}
    }

    /** 日誌用：記錄所有輸出裝置，回傳以 " | " 串接的位址 */
    public String dumpOutputs() {
        StringBuilder sb = new StringBuilder();
        for (AudioDeviceInfo d : outputs()) {
            AppLog.d("EQ", "out addr=" + d.getAddress() + " name=" + d.getProductName()
                    + " type=" + d.getType() + " id=" + d.getId());
            if (sb.length() > 0) sb.append(" | ");
            // A null address is appended as the text "null".
            sb.append(d.getAddress());
        }
        return sb.toString();
    }
}
