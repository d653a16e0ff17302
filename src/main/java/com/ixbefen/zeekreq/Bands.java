/*
 * Fixed table of 14 equalizer band centre frequencies in hertz, with display labels at the same
 * index. It also holds the ±10 dB gain range, a Q value, and helpers that keep a band index in
 * range or map a frequency to its nearest band.
 */
package com.ixbefen.zeekreq;

/** 14 段頻率與標籤。 */
public final class Bands {

    public static final double[] FREQ = {
            50, 63, 160, 250, 400, 630, 1_000, 1_600, 2_500, 4_000,
            6_300, 8_000, 10_000, 12_000
    };

    public static final String[] LABEL = {
            "50", "63", "160", "250", "400", "630", "1k", "1.6k", "2.5k",
            "4k", "6.3k", "8k", "10k", "12k"
    };

    /** 固定顯示範圍（±dB）。 */
    public static final float MAX_DB = 10f;
    public static final float MIN_DB = -10f;

    /** 頻寬常數。 */
    public static final double Q = 1.8;

    public static final int N = FREQ.length;

    private Bands() {}

    public static int clampBand(int b) {
        // Out-of-range indices snap to the ends: -3 gives 0, 14 gives 13, 5 stays 5.
        return b < 0 ? 0 : (b >= N ? N - 1 : b);
    }

    /** 頻率 → 最近的段索引（對數距離）。 */
    public static int nearest(double hz) {
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < N; i++) {
            // Distance is |ln(FREQ/hz)|, so ratios above and below count equally. For 100 Hz, 63
            // is ln(1.587)≈0.46 away and 160 is ln(1.6)≈0.47 away, so index 1 wins. Strict < keeps
            // the lower index on ties. A zero or negative hz gives infinite or NaN distances that
            // never beat MAX_VALUE, so 0 is returned.
            double d = Math.abs(Math.log(FREQ[i] / hz));
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }
}
