/*
 * Builds per-band gain curves (one value per Bands.N band, limited to ±10 dB) from shelf and bell
 * shapes, and sums them into the built-in genre presets. It also converts curves to and from text.
 * parseCsv reads one comma list, while readUser and writeUser store named curves as
 * "name=g1,g2;name=…", with values rounded to one decimal by Fmt.db1. The parsers turn short lists
 * and unparsable numbers into 0 dB instead of failing.
 */
package com.ixbefen.zeekreq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 內建曲風預設（以低/高架 + 寬峰谷組成）。另提供分享字串解析 / 使用者預設序列化。
 */
public final class Presets {

    private Presets() {}

    /** 一組曲風預設 */
    public static final class P {
        public final String name;
        public final float[] gains; // N 段，-10..10 dB
        /**
         * The constructor keeps the passed array itself, so later changes to it show in the
         * preset.
         */
        public P(String n, float[] g) { name = n; gains = g; }
    }

    public static float[] zeros() { return new float[Bands.N]; }

    public static float[] flat() { return zeros(); }

    /** 低頻加升（heldDb，從 cutoff 以下全加到 ~dipOct 八度後回零） */
    public static float[] lowShelf(double heldDb, double cutoffHz, double dipOct) {
        float[] g = zeros();
        for (int i = 0; i < Bands.N; i++) {
            double f = Bands.FREQ[i];
            // Bands at or below the cutoff get the full gain; above it the gain falls linearly per
            // octave and reaches 0 after dipOct octaves. For example, with heldDb 4.5, cutoff 120
            // and dipOct 2, 240 Hz is one octave up, so d=0.5 and the gain is 2.25; 480 Hz and
            // above get 0.
            if (f <= cutoffHz) { g[i] = (float) heldDb; continue; }
            double d = Math.log(f / cutoffHz) / Math.log(2) / dipOct;
            g[i] = (float) (heldDb * Math.max(0, 1 - d));
        }
        return g;
    }

    /** 高頻加升 */
    public static float[] highShelf(double heldDb, double cutoffHz, double dipOct) {
        float[] g = zeros();
        for (int i = 0; i < Bands.N; i++) {
            double f = Bands.FREQ[i];
            // This mirrors lowShelf: full gain at or above the cutoff, fading to 0 at dipOct
            // octaves below it.
            if (f >= cutoffHz) { g[i] = (float) heldDb; continue; }
            double d = Math.log(cutoffHz / f) / Math.log(2) / dipOct;
            g[i] = (float) (heldDb * Math.max(0, 1 - d));
        }
        return g;
    }

    /** 寬鐘形（amt>0 峰、<0 谷），widthOct 越大越廣、形狀平滑 */
    public static float[] bell(double amtDb, double centerHz, double widthOct) {
        float[] g = zeros();
        for (int i = 0; i < Bands.N; i++) {
            double d = Math.log(Bands.FREQ[i] / centerHz) / Math.log(2) / widthOct;
            // The shape is a Gaussian in octaves: one widthOct from the center gives
            // exp(-1.4)≈0.25 of amtDb, so -3 becomes about -0.74.
            g[i] = (float) (amtDb * Math.exp(-d * d * 1.4));
        }
        return g;
    }

    /** 多層疊加（裁到 ±10dB） */
    public static float[] add(float[]... parts) {
        float[] g = zeros();
        for (float[] p : parts) for (int i = 0; i < Bands.N; i++) g[i] += p[i];
        // Clamping comes after summing, so overlapping parts can cancel before the limit applies.
        // Each part needs at least Bands.N entries.
        for (int i = 0; i < Bands.N; i++) g[i] = Math.max(-10, Math.min(10, g[i]));
        return g;
    }

    /** CSV 字串 → 增益序列（容錯：不足/解析失敗補 0，裁界 ±10） */
    public static float[] parseCsv(String s) {
        float[] g = zeros();
        if (s == null || s.isEmpty()) return g;
        String[] p = s.split(",");
        for (int i = 0; i < Bands.N && i < p.length; i++) {
            // Entries past Bands.N are ignored, and an unparsable entry leaves 0, so "3,x" gives 3
            // and then 0 for the rest.
            try { g[i] = Math.max(-10, Math.min(10, Float.parseFloat(p[i].trim()))); } catch (Throwable ignore) {}
        }
        return g;
    }

    /** 反向：取負 */
    public static float[] invert(float[] g) {
        float[] o = new float[Bands.N];
        for (int i = 0; i < Bands.N; i++) o[i] = -g[i];
        return o;
    }

    /** 內建曲風 */
    public static List<P> builtin() {
        List<P> L = new ArrayList<>();
        L.add(new P("平坦", flat()));
        L.add(new P("人聲", add(bell(-3, 315, 1.0), bell(3.5, 2500, 1.2))));
        L.add(new P("搖滾", add(lowShelf(4.5, 120, 2), bell(-2, 500, 1.2), bell(3.0, 3200, 1.3))));
        L.add(new P("流行", add(lowShelf(3.0, 90, 2), bell(-1.5, 400, 1.0), bell(2.5, 4000, 1.3))));
        L.add(new P("V 型", add(lowShelf(5.0, 120, 2), highShelf(5.0, 5000, 1.8), bell(-3, 1000, 1.6))));
        L.add(new P("車廳補償", add(bell(-3.5, 250, 1.1), bell(2.5, 3150, 1.3), bell(-2, 10000, 1.0))));
        return L;
    }

    // —— 使用者預設序列化（一行字串） ——

    /** 「名稱=g1,g2,…;名稱=…」→ 名稱→序列（容錯；名不能含 '=' / ';'） */
    public static Map<String, float[]> readUser(String blob) {
        Map<String, float[]> m = new LinkedHashMap<>();
        if (blob == null || blob.isEmpty()) return m;
        for (String item : blob.split(";")) {
            int eq = item.indexOf('=');
            // Items with no '=', or with '=' first, are skipped. A repeated name keeps its first
            // position in the map but takes the later values.
            if (eq <= 0) continue;
            String name = item.substring(0, eq).trim();
            float[] g = zeros();
            String[] p = item.substring(eq + 1).split(",");
            for (int i = 0; i < Bands.N && i < p.length; i++) {
                try { g[i] = Math.max(-10, Math.min(10, Float.parseFloat(p[i].trim()))); } catch (Throwable ignore) {}
            }
            m.put(name, g);
        }
        return m;
    }

    public static String writeUser(Map<String, float[]> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, float[]> e : m.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=');
            for (int i = 0; i < Bands.N; i++) { if (i > 0) sb.append(','); sb.append(Fmt.db1(e.getValue()[i])); }
        }
        return sb.toString();
    }

    /** slot 名稱 */
    public static final String[] SLOT = {"A", "B", "C"};

    /** 共用：數→一位小數字串、dB 帶正負號 */
    public static final class Fmt {
        public static String db1(float v) {
            // Locale.US forces '.' as the decimal point, so readUser can parse the text back. A
            // trailing ".0" is dropped: 3.0 gives "3" and 2.46 gives "2.5".
            String s = String.format(Locale.US, "%.1f", v);
            if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
            return s;
        }
        /**
         * Only positive values get '+', since negatives already carry '-'; sign(3) is "+3".
         */
        public static String sign(float v) { String s = db1(v); return (v > 0 ? "+" : "") + s; }
    }
}
