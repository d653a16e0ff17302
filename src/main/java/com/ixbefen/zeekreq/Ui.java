package com.ixbefen.zeekreq;

/** 顏色小工具。 */
public final class Ui {
    private Ui() {}

    /** 顏色透明度乘 f（0..1）。 */
    public static int alpha(int c, float f) {
        int a = Math.round((c >>> 24) * Math.max(0f, Math.min(1f, f)));
        return (a << 24) | (c & 0x00FFFFFF);
    }

    /** 逐個 ARGB 通道由 a 混到 b：t=0 → a，t=1 → b。 */
    public static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int out = 0;
        for (int s = 0; s < 32; s += 8) {
            int x = (a >>> s) & 0xFF, y = (b >>> s) & 0xFF;
            out |= Math.round(x + (y - x) * t) << s;
        }
        return out;
    }
}
