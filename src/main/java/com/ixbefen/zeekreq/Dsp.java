/*
 * Runs the equaliser chain described in the class comment. Callers set per-band target gains, and
 * each process call first moves the applied gains (cur) one step toward the targets, recomputing
 * only changed bands, then filters the samples. Coefficients are always derived from cur, so a
 * gain change reaches the audio through process, or immediately through setGainsNow. Filter state
 * in s1/s2 persists between calls, so successive process calls must come from one continuous
 * stream. responseDb and peakResponseDb evaluate the same formulas analytically from the targets
 * to give a curve in dB.
 */
package com.ixbefen.zeekreq;

import java.util.Arrays;

/**
 * 即時 14 段等化引擎：N 個峰值 biquad 串接，輸入先乘前級增益，
 * 輸出經軟削波並量度 RMS／峰值。
 *
 * 係數（峰值濾波，Q = 1.8）：
 *   A  = 10^(gainDb / 40)
 *   w0 = 2π f0 / sampleRate
 *   α  = sin(w0) / 3.6
 *   a0 = 1 + α / A
 *   ff0 = (1 + α·A) / a0
 *   ff1 = -2·cos(w0) / a0
 *   ff2 = (1 - α·A) / a0
 *   fb1 = -2·cos(w0) / a0
 *   fb2 = (1 - α / A) / a0
 * y[n] = ff0·x[n] + ff1·x[n-1] + ff2·x[n-2] - fb1·y[n-1] - fb2·y[n-2]
 */
public final class Dsp {

    /**
     * Sizes every per-band array.
     */
    public static final int N = Bands.N;

    /** 逐段增益範圍（±dB）。 */
    private static final float GAIN_RANGE_DB = 10f;
    /** 每次 process：cur += (target − cur) × SMOOTH_STEP。 */
    private static final double SMOOTH_STEP = 0.62;

    private volatile boolean bypass = false;
    /**
     * Written only by setRate, which keeps it at or above 8000.
     */
    private int rate = 44100;

    /** target：設定的增益；cur：平滑中實際套用的增益。 */
    private final float[] target = new float[N];
    private final float[] cur = new float[N];

    // 逐段 biquad 係數（已除 a0）
    private final double[] ff0 = new double[N];
    private final double[] ff1 = new double[N];
    private final double[] ff2 = new double[N];
    private final double[] fb1 = new double[N];
    private final double[] fb2 = new double[N];

    // 轉置直接 II 型狀態，[聲道][段]
    private final double[][] s1 = new double[2][N];
    private final double[][] s2 = new double[2][N];

    private double smoothStep = SMOOTH_STEP;   // 平滑步長
    private volatile double preampDb = 0.0;    // 前級增益 dB
    private volatile float outRmsDb = -120f;   // 輸出 RMS（dB，軟削波後）
    private volatile float outPeakDb = -120f;  // 輸出峰值（dB，軟削波後）

    public Dsp() {
        // cur starts at all zeros, so every band begins as a unity stage.
        setRate(44100);
    }

    // ---- 配置：採樣率 / 旁路 / 前級 / 逐段增益 ----

    /** 設採樣率；低於 8000 時用 44100。 */
    public void setRate(int sampleRate) {
        // Any rate below 8000, including 0 or negative values, falls back to 44100. Coefficients
        // are recomputed from cur, and the filter state is kept.
        this.rate = sampleRate < 8000 ? 44100 : sampleRate;
        recomputeAll();
    }

    public int rate() { return rate; }

    public void setBypass(boolean v) { bypass = v; }

    public boolean bypass() { return bypass; }

    /** 前級增益（dB，裁至 -24～12），旁路時亦套用。 */
    public void setPreampDb(double db) {
        // Stored in dB; process converts it to a linear factor on each call, for example -6 dB ≈
        // 0.501.
        preampDb = Math.max(-24, Math.min(12, db));
    }

    public double preampDb() { return preampDb; }

    /** 設單段目標增益（dB，裁±10）；實際值於每次 process 平滑趨近。 */
    public void set(int band, float db) {
        target[Bands.clampBand(band)] = clamp(db);
    }

    /** 取單段目標增益。 */
    public float get(int band) { return target[Bands.clampBand(band)]; }

    /** 設全部段目標增益（裁±10），不足的段設 0。 */
    public void setGains(float[] gainsDb) {
        for (int i = 0; i < N; i++) {
            // Entries beyond N are ignored, and missing ones become 0 dB.
            target[i] = clamp(i < gainsDb.length ? gainsDb[i] : 0f);
        }
    }

    /** 設全部段增益並即時生效：跳過平滑、重算係數、清狀態。 */
    public void setGainsNow(float[] gainsDb) {
        setGains(gainsDb);
        // Copying target into cur skips tick's gradual approach, so settling() is false straight
        // after.
        System.arraycopy(target, 0, cur, 0, N);
        recomputeAll();
        // Cleared after the coefficients change, so the new filters start from zero state rather
        // than from state built by the old ones.
        clearState();
    }

    /** 取全部段目標增益的副本。 */
    public float[] gains() {
        float[] out = new float[N];
        System.arraycopy(target, 0, out, 0, N);
        return out;
    }

    private static float clamp(float v) {
        // For example, 12.5 becomes 10 and -15 becomes -10. NaN fails both comparisons and is
        // returned unchanged.
        if (v < -GAIN_RANGE_DB) return -GAIN_RANGE_DB;
        if (v > GAIN_RANGE_DB) return GAIN_RANGE_DB;
        return v;
    }

    /** 清濾波狀態。 */
    public void clearState() {
        for (int ch = 0; ch < 2; ch++) {
            Arrays.fill(s1[ch], 0.0);
            Arrays.fill(s2[ch], 0.0);
        }
    }

    // ---- 係數 ----

    private void recomputeAll() {
        for (int i = 0; i < N; i++) recompute(i, cur[i]);
    }

    private void recompute(int i, double gainDb) {
        double fc = Bands.FREQ[i];
        double nyq = rate * 0.5;
        // At 44100 Hz the limit is 22050 × 0.92 = 20286 Hz, and any higher centre frequency is
        // moved down to it.
        if (fc > nyq * 0.92) fc = nyq * 0.92;          // 鉗近 Nyquist，防高頻失穩
        // At 0 dB, A = 1, so ff0 = 1, ff1 = fb1 and ff2 = fb2, and the stage passes the signal
        // unchanged. At +10 dB, A ≈ 1.778.
        double A = Math.pow(10.0, gainDb / 40.0);
        double w0 = 2.0 * Math.PI * fc / rate;
        double cw = Math.cos(w0);
        double alpha = Math.sin(w0) / 3.6;

        double a0 = 1.0 + alpha / A;
        ff0[i] = (1.0 + alpha * A) / a0;
        ff1[i] = (-2.0 * cw) / a0;
        ff2[i] = (1.0 - alpha * A) / a0;
        fb1[i] = (-2.0 * cw) / a0;
        fb2[i] = (1.0 - alpha / A) / a0;
    }

    /**
     * 單段峰值濾波於頻率 f 的增益（dB），由係數解析計算；增益為 0 時回 0。
     * 係數與 process() 所用者相同。
     */
    public static double peakResponseDb(double gainDb, double fc, int sampleRate, double f) {
        // A 0 dB band returns 0 without evaluation, matching the unity stage that recompute builds
        // for it.
        if (gainDb == 0.0) return 0.0;
        double nyq = sampleRate * 0.5;
        if (fc > nyq * 0.92) fc = nyq * 0.92;
        double A = Math.pow(10.0, gainDb / 40.0);
        double w0 = 2.0 * Math.PI * fc / sampleRate;
        double cw = Math.cos(w0);
        double alpha = Math.sin(w0) / 3.6;
        double a0 = 1.0 + alpha / A;
        double b0 = (1.0 + alpha * A) / a0, b1 = (-2.0 * cw) / a0, b2 = (1.0 - alpha * A) / a0;
        double d1 = (-2.0 * cw) / a0, d2 = (1.0 - alpha / A) / a0;
        // w is the evaluation frequency in radians per sample. Numerator and denominator are
        // evaluated at e^{jw} as real and imaginary sums, and the ratio of their magnitudes
        // becomes dB through 20·log10.
        double w = 2.0 * Math.PI * f / sampleRate;
        double cwf = Math.cos(w), c2w = Math.cos(2.0 * w), sw = Math.sin(w), s2w = Math.sin(2.0 * w);
        double nr = b0 + b1 * cwf + b2 * c2w, ni = -(b1 * sw + b2 * s2w);
        double dr = 1.0 + d1 * cwf + d2 * c2w, di = -(d1 * sw + d2 * s2w);
        double num = Math.sqrt(nr * nr + ni * ni), den = Math.sqrt(dr * dr + di * di);
        return den == 0.0 ? 0.0 : 20.0 * Math.log10(num / den);
    }

    /** 目前全部段目標增益於 f 的合成響應（dB）。 */
    public double responseDb(double f) {
        // Uses target, not cur, so the curve shows where the gains are heading even while process
        // is still smoothing.
        return responseDb(target, f, rate);
    }

    /** 指定增益組於 f 的合成響應（dB）。 */
    public static double responseDb(float[] gains, double f, int sampleRate) {
        double sum = 0.0;
        for (int i = 0; i < N; i++) {
            // Summing dB equals multiplying magnitudes, which matches the cascaded stages in
            // process. gains must have at least N entries.
            if (gains[i] != 0f) sum += peakResponseDb(gains[i], Bands.FREQ[i], sampleRate, f);
        }
        return sum;
    }

    // ---- 音訊處理 ----------------------------------------------------------------

    /** 原地處理左右兩聲道陣列；left 與 right 為同一陣列時當單聲道處理。 */
    public void process(float[] left, float[] right, int frames) {
        // tick runs first, so this block uses the coefficients for the current smoothing step.
        tick();
        float pre = (float) Math.pow(10.0, preampDb / 20.0);
        // Mono is detected by reference. Two different arrays with equal contents are treated as
        // stereo.
        boolean mono = left == right;
        if (bypass) {
            // Bypass still applies the preamp and the soft clip in finish. The multiply is skipped
            // only when pre is exactly 1, i.e. 0 dB.
            if (pre != 1f) for (int i = 0; i < frames; i++) { left[i] *= pre; if (!mono) right[i] *= pre; }
            finish(left, right, frames, mono);
            return;
        }
        // frames must not exceed either array's length.
        for (int i = 0; i < frames; i++) {
            double x0 = left[i] * pre;
            double y0;
            double x1 = mono ? 0.0 : right[i] * pre;
            double y1 = 0.0;
            // Each sample runs through all N stages in order, each stage's output becoming the
            // next stage's input. The s1/s2 values carry transposed direct form II state to the
            // next sample and the next call.
            for (int k = 0; k < N; k++) {
                y0 = ff0[k] * x0 + s1[0][k];
                s1[0][k] = ff1[k] * x0 - fb1[k] * y0 + s2[0][k];
                s2[0][k] = ff2[k] * x0 - fb2[k] * y0;
                x0 = y0;
                if (!mono) {
                    y1 = ff0[k] * x1 + s1[1][k];
                    s1[1][k] = ff1[k] * x1 - fb1[k] * y1 + s2[1][k];
                    s2[1][k] = ff2[k] * x1 - fb2[k] * y1;
                    x1 = y1;
                }
            }
            left[i] = (float) x0;
            if (!mono) right[i] = (float) x1;
        }
        finish(left, right, frames, mono);
    }

    /** 軟削波輸出，並以左聲道量度 RMS／峰值。 */
    private void finish(float[] left, float[] right, int frames, boolean mono) {
        double sq = 0.0; float peak = 0f;
        for (int i = 0; i < frames; i++) {
            // Clipping is applied after the EQ, on the values already written back, and writes the
            // clipped values into the arrays.
            double l = soft(left[i]);
            double r = mono ? l : soft(right[i]);
            left[i] = (float) l;
            if (!mono) right[i] = (float) r;
            // Only the left (or mono) channel feeds the meters, even in stereo.
            sq += l * l;
            float a = (float) Math.abs(l);
            if (a > peak) peak = a;
        }
        // max(1, frames) avoids dividing by zero; with frames = 0 both meters read -120. A steady
        // 0.5 gives 20·log10(0.5) ≈ -6.02 dB.
        double rms = Math.sqrt(sq / Math.max(1, frames));
        outRmsDb = (float) (rms <= 1e-9 ? -120.0 : 20.0 * Math.log10(rms));
        outPeakDb = (float) (peak <= 1e-9 ? -120.0 : 20.0 * Math.log10(peak));
    }

    /** 軟削波：小信號近線性，大信號飽和於 ±0.94。 */
    public static double soft(double x) {
        // The slope at zero is 0.94 × 1.15 ≈ 1.08. For example, x = 1 gives 0.94 × tanh(1.15) ≈
        // 0.769, and large inputs approach ±0.94.
        return 0.94 * Math.tanh(1.15 * x);
    }

    /**
     * 每次 process 令 cur 向 target 靠近 smoothStep 比例；
     * 差距小於 0.02 dB 時直接到位，並重算該段係數。
     */
    private void tick() {
        for (int i = 0; i < N; i++) {
            // Bands already at target are skipped and keep their coefficients. Example: target 6
            // from cur 0 with step 0.62 gives 3.72, then about 5.13, then about 5.67. The gap
            // shrinks by a factor of 0.38 per call, falls below 0.02 after six calls, and snaps on
            // the seventh.
            float diff = target[i] - cur[i];
            if (diff == 0f) continue;
            if (Math.abs(diff) < 0.02f) {
                cur[i] = target[i];
            } else {
                cur[i] += (float) (diff * smoothStep);
            }
            recompute(i, cur[i]);
        }
    }

    /** 輸出 RMS（dB，軟削波後）。 */
    public float outRmsDb() { return outRmsDb; }

    /** 輸出峰值（dB，軟削波後）。 */
    public float outPeakDb() { return outPeakDb; }

    /** 是否仍有段未到達目標增益。 */
    public boolean settling() {
        // Exact comparison works because tick snaps cur onto target once the gap is under 0.02 dB.
        for (int i = 0; i < N; i++) if (target[i] != cur[i]) return true;
        return false;
    }
}
