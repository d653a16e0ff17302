/*
 * Generates test signals into float buffers and measures recorded audio: the level of one tone via
 * the Goertzel recurrence, and the overall level as RMS, both in dBFS with -120 as the floor. An
 * instance carries oscillator phase, sweep position and pink-noise filter state across fill calls,
 * so consecutive buffers continue one waveform until reset(). The measuring methods are static and
 * share no state.
 */
package com.ixbefen.zeekreq;

import java.util.Arrays;
import java.util.Random;

/** 測試訊號產生 + Goertzel 幅度 + RMS。 */
public final class Gen {
    /**
     * These are the kind codes for fill, and KIND_NAME is indexed by them, so the two orders must
     * match.
     */
    public static final int SINE = 0, PINK = 1, WHITE = 2, SWEEP = 3;
    public static final String[] KIND_NAME = {"單頻", "粉紅噪音", "白噪音", "掃頻"};

    /**
     * SINE and SWEEP share phase, so switching kind without reset continues from the other's
     * phase.
     */
    private double phase = 0.0, sweepT = 0.0;
    private final double[] pinkState = new double[7];
    private final Random rnd = new Random(20261014L);

    public void reset() { phase = 0.0; sweepT = 0.0; Arrays.fill(pinkState, 0.0); }

    /** 產生一段訊號，寫入 l 與 r（r==l 時只寫一次）。 */
    public void fill(float[] l, float[] r, int frames, int rate, int kind, double freq, float amp) {
        boolean same = (l == r);
        for (int i = 0; i < frames; i++) {
            double x;
            switch (kind) {
                case SINE:
                    x = Math.sin(phase); phase += 2.0 * Math.PI * freq / rate;
                    if (phase > 2.0 * Math.PI) phase -= 2.0 * Math.PI;
                    break;
                case WHITE:
                    x = rnd.nextDouble() * 2.0 - 1.0; break;
                case SWEEP: {
                    // t runs from 0 to 1 over ten seconds of samples, and f = 20·1000^t climbs
                    // logarithmically from 20 Hz to 20 kHz. For example, at 48000 Hz after 240000
                    // samples, t=0.5 and f≈632 Hz. Past t=1 the sweep restarts at 20 Hz with zero
                    // phase.
                    double t = sweepT / (rate * 10.0);
                    if (t > 1.0) { t = 0.0; sweepT = 0.0; phase = 0.0; }
                    double f = 20.0 * Math.pow(1000.0, t);
                    x = Math.sin(phase); phase += 2.0 * Math.PI * f / rate;
                    if (phase > 2.0 * Math.PI) phase -= 2.0 * Math.PI;
                    sweepT += 1.0; break;
                }
                // Any kind other than the three above lands here, not only PINK. Several leaky
                // filters of the same white sample, plus a one-sample-delayed term, are summed and
                // scaled by 0.11.
                default: { // PINK
                    double w = rnd.nextDouble() * 2.0 - 1.0;
                    pinkState[0] = 0.99886 * pinkState[0] + w * 0.0555179;
                    pinkState[1] = 0.99332 * pinkState[1] + w * 0.0750759;
                    pinkState[2] = 0.96900 * pinkState[2] + w * 0.1538520;
                    pinkState[3] = 0.86650 * pinkState[3] + w * 0.3104856;
                    pinkState[4] = 0.55000 * pinkState[4] + w * 0.5329522;
                    pinkState[5] = -0.7616 * pinkState[5] - w * 0.0168980;
                    x = (pinkState[0] + pinkState[1] + pinkState[2] + pinkState[3] + pinkState[4]
                            + pinkState[5] + pinkState[6] + w * 0.5362) * 0.11;
                    pinkState[6] = w * 0.115926; break;
                }
            }
            float v = (float) (amp * x);
            l[i] = v;
            if (!same) r[i] = v;
        }
    }

    /** 用 Goertzel 量 PCM16 在目標頻率的振幅（dBFS）。 */
    public static double magDb(short[] x, int n, double freq, int rate) {
        if (n <= 0) return -120.0;
        double w = 2.0 * Math.PI * freq / rate;
        double c = 2.0 * Math.cos(w);
        double s1 = 0, s2 = 0;
        for (int i = 0; i < n; i++) {
            double s0 = x[i] + c * s1 - s2;
            s2 = s1; s1 = s0;
        }
        // s1²+s2²−c·s1·s2 is the squared magnitude at freq after n samples; rounding can push it
        // slightly below zero, hence the clamp.
        double power = s1 * s1 + s2 * s2 - c * s1 * s2;
        if (power < 0) power = 0;
        // 2/n turns the magnitude into a sine amplitude and 1/32768 maps PCM16 to full scale, so a
        // 32767-peak sine at freq reads about 0 dBFS.
        double amp = Math.sqrt(power) * 2.0 / n / 32768.0;
        return (amp <= 1e-9) ? -120.0 : 20.0 * Math.log10(amp);
    }

    public static double magDb(float[] x, int n, double freq, int rate) {
        if (n <= 0) return -120.0;
        double w = 2.0 * Math.PI * freq / rate;
        double c = 2.0 * Math.cos(w);
        double s1 = 0, s2 = 0;
        for (int i = 0; i < n; i++) {
            double s0 = x[i] + c * s1 - s2;
            s2 = s1; s1 = s0;
        }
        double power = s1 * s1 + s2 * s2 - c * s1 * s2;
        if (power < 0) power = 0;
        double amp = Math.sqrt(power) * 2.0 / n;
        return (amp <= 1e-9) ? -120.0 : 20.0 * Math.log10(amp);
    }

    /** PCM16 的 RMS（dBFS）。 */
    public static float rmsDb(short[] x, int n) {
        double acc = 0;
        for (int i = 0; i < n; i++) { double v = x[i] / 32768.0; acc += v * v; }
        // max(1,n) keeps n=0 from dividing by zero, and that case then returns -120. A constant
        // 16384 gives rms 0.5, about -6.0 dBFS.
        double rms = Math.sqrt(acc / Math.max(1, n));
        return (float) (rms <= 1e-9 ? -120.0 : 20.0 * Math.log10(rms));
    }
}
