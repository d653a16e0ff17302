/*
 * Attaches an equalizer to the device's global audio output (session 0) and exposes per-band gains
 * in dB whatever the backend. The first choice is a DynamicsProcessing post-EQ, tried over several
 * channel and band counts; the fallback is the HAL Equalizer. attach() must run first: it releases
 * any previous effect, then fills the shared state (dp or eq, bands, freqs, the mB range and
 * applied), and every read and write method branches on that state, checking dp first. applyCurve
 * turns per-band settings into one target per EQ band and hands them to apply, which clamps them,
 * writes them, records them in applied and can read them back to verify. silentSweep probes each
 * band alone through sweepStep and maps the bands it can control onto Bands.FREQ; every public
 * instance method is synchronized, so this state only changes under the instance lock.
 */
package com.ixbefen.zeekreq;

import android.content.Context;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;

import java.util.Locale;

/**
 * 系統音訊 EQ 控制器。
 *
 * <p>備援鏈：
 * <ol>
 *   <li>{@link DynamicsProcessing}：自訂多段 PostEQ，同一組增益套用到所有聲道；
 *        由多段試到少段、先 2 聲道再 1 聲道，全程 try/catch。</li>
 *   <li>{@link Equalizer}：系統 HAL Equalizer，每段 setBandLevel。</li>
 * </ol>
 *
 * <p>對外增益單位都用 dB，呼叫端不必管底層 mB。
 */
public final class SysEq {

    /** 設定 band 數的嘗試順序（多到少）。 */
    private static final int[] TRY = {31, 24, 20, 16, 12, 10, 8, 6, 5, 4, 3, 2};

    /**
     * After a successful attach exactly one of dp and eq is non-null, because tryEqualizer only
     * runs when tryDp fails and release nulls both first.
     */
    private DynamicsProcessing dp;
    /**
     * Band count of the active backend; 0 means not attached, which ready() relies on.
     */
    private int bands;
    /**
     * Frequency in Hz for each band: log-spaced cutoffs on the DynamicsProcessing path, device
     * centre frequencies on the Equalizer path; release leaves it as is.
     */
    private float[] freqs = new float[0];
    /**
     * Cached enabled state, refreshed from the effect itself in tryDp and setEnabled.
     */
    private boolean on;
    private String engine = "未連上";
    /**
     * Failure text from the last attach; tryEqualizer appends its own reason to any
     * DynamicsProcessing errors.
     */
    private String error = "";

    // ── 備援鏈：系統 Equalizer ─────────────────
    private Equalizer eq;
    /**
     * Range used by clampDb on both paths; tryDp resets it to ±1500 mB (±15 dB) and tryEqualizer
     * takes it from the device.
     */
    private int minMb = -1500;       // Equalizer 的增益範圍（mB）
    private int maxMb = 1500;

    // ── 最近一次套用的各段 dB ───────────────
    private float[] applied = new float[0];

    /** 等對數頻率分佈：log10(20)→log10(20000) 上等分 bands 點。 */
    public static float[] logCutoffs(int bands) {
        // Points sit at band midpoints, (i+0.5)/bands, so 20 Hz and 20 kHz are never hit exactly;
        // for bands=3 the points are about 63 Hz, 632 Hz and 6325 Hz. With bands=0 the result is
        // an empty array.
        float[] out = new float[bands];
        double lo = Math.log10(20.0), hi = Math.log10(20000.0);
        for (int i = 0; i < bands; i++) {
            double t = bands == 1 ? 0.5 : (i + 0.5) / bands;
            out[i] = (float) Math.pow(10, lo + t * (hi - lo));
        }
        return out;
    }

    /** 嘗試掛到系統音訊 EQ：先試 DynamicsProcessing，唔得再試系統 Equalizer。 */
    public synchronized boolean attach() {
        return attach(false);
    }

    /**
     * @param halOnly true = 跳過 DynamicsProcessing，只試系統 Equalizer；
     *                false = 先試 DynamicsProcessing，失敗先用系統 Equalizer
     */
    public synchronized boolean attach(boolean halOnly) {
        // Releases the old effect and clears error first, so a failed attach leaves nothing
        // attached and reports only this attempt's errors.
        release();
        error = "";
        // When tryDp fails, its error text stays in place for tryEqualizer to append to.
        if (!halOnly && tryDp()) return true;
        if (tryEqualizer()) return true;
        engine = "❌ 掛唔到";
        return false;
    }

    /**
     * DynamicsProcessing：逐個 (channelCount, bandCount) 組合試，全 try/catch；
     * 第一個成功嘅組合就用，全部失敗就記錄各組嘅例外。
     */
    private boolean tryDp() {
        StringBuilder errs = new StringBuilder();
        // Stereo is tried before mono, and each uses every count in TRY, so there are up to 24
        // attempts before falling back.
        int[] channels = {2, 1};
        for (int ch : channels) {
            for (int bc : TRY) {
                DynamicsProcessing p = null;
                try {
                    float[] cf = logCutoffs(bc);
                    // Builder arguments: variant, channel count, pre-EQ off, multiband compressor
                    // off, post-EQ on with bc bands, limiter off.
                    DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, ch,
                            false, 0, false, 0,
                            true, bc, false).build();
                    // Priority 1 on audio session 0, the global output mix.
                    p = new DynamicsProcessing(1, 0, cfg);
                    // Every band starts at 0 dB at its log-spaced cutoff, so attaching doesn't
                    // change the sound.
                    DynamicsProcessing.Eq eq = new DynamicsProcessing.Eq(true, true, bc);
                    for (int b = 0; b < bc; b++) {
                        eq.setBand(b, new DynamicsProcessing.EqBand(true, cf[b], 0f));
                    }
                    p.setPostEqAllChannelsTo(eq);
                    p.setEnabled(true);
                    // Reading back band 0 checks that the post-EQ really exists; a null result
                    // throws into the catch so the next combination is tried.
                    DynamicsProcessing.EqBand chk = p.getPostEqBandByChannelIndex(0, 0);
                    if (chk == null) throw new IllegalStateException("讀唔返 band");

                    // State is only committed once every step above has succeeded.
                    dp = p;
                    on = p.getEnabled();
                    bands = bc;
                    freqs = cf;
                    minMb = -1500;
                    maxMb = 1500;
                    applied = new float[bc];
                    engine = String.format(Locale.US,
                            "自訂 %d 段（%.0f Hz–%.0f kHz）", bc, cf[0], cf[bc - 1] / 1000.0);
                    AppLog.d("EQ", "系統 EQ = DynamicsProcessing " + bc + " 段 ch=" + ch);
                    return true;
                } catch (Throwable t) {
                    // Releases the half-built effect before the next attempt; a failure during
                    // that release is ignored.
                    if (p != null) try { p.release(); } catch (Throwable ignore) {}
                    // Records entries such as "31段:UnsupportedOperationException", one for each
                    // failed combination.
                    errs.append(bc).append("段:").append(t.getClass().getSimpleName()).append(' ');
                }
            }
        }
        error = "自訂多段唔支援（" + errs.toString().trim() + "）";
        return false;
    }

    /**
     * 系統 HAL Equalizer（每段 setBandLevel）；啟用後讀返唔係 enabled 就當失敗。
     */
    private boolean tryEqualizer() {
        try {
            // Priority 0 on session 0, the global output mix.
            Equalizer e = new Equalizer(0, 0);
            short bc = e.getNumberOfBands();
            short[] range = e.getBandLevelRange();
            e.setEnabled(true);
            // Waits 60 ms before reading the enabled state back; if it still reads false, the
            // effect is released and this path fails.
            Thread.sleep(60);
            if (!e.getEnabled()) {
                e.release();
                error = "HAL Equalizer 掛得上但啟用唔到";
                return false;
            }
            this.eq = e;
            on = true;
            bands = bc;
            freqs = new float[bc];
            // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
            for (short b = 0; b < bc; b++) freqs[b] = e.getCenterFreq(b) / 1000f;
            minMb = range[0];
            maxMb = range[1];
            applied = new float[bc];
            engine = String.format(Locale.US,
                    "車機 EQ %d 段（%.0f Hz–%.0f Hz，±%.0f dB）",
                    bc, freqs[0], freqs[bc - 1], maxMb / 100f);
            AppLog.d("EQ", "系統 EQ = HAL Equalizer " + bc + " 段，範圍 "
                    + range[0] + "~" + range[1] + " mB");
            return true;
        } catch (Throwable t) {
            String name = t.getClass().getSimpleName();
            String msg  = t.getMessage() == null ? "" : "：" + t.getMessage();
            String line = "HAL Equalizer 都掛唔到（" + name + msg + "）";
            // Joins this failure to any earlier DynamicsProcessing error with a separator, so both
            // reasons show in detail().
            error = error.isEmpty() ? line : error + " ｜ " + line;
            return false;
        }
    }

    // ── 讀寫 ────────────────────────────────────────────────────────────

    /** 讀返所有 band 的當前 dB。 */
    public synchronized float[] readAll() {
        float[] out = new float[bands];
        // read() returns 0 on any failure, so a band that can't be read shows as 0 dB.
        for (int i = 0; i < bands; i++) out[i] = read(i);
        return out;
    }

    /**
     * 返回各 band 的 cutoff 頻率（Hz）。DP 路徑讀返裝置實際 cutoff（讀唔到或係 0 就用 freqs），
     * Equalizer 路徑直接係 freqs。
     */
    public synchronized float[] readCutoffs() {
        float[] out = new float[bands];
        for (int i = 0; i < bands; i++) {
            float v = freqs[i];
            if (dp != null) {
                try {
                    DynamicsProcessing.EqBand eb = dp.getPostEqBandByChannelIndex(0, i);
                    // A device cutoff is used only when it is positive; otherwise the planned
                    // value in freqs stays.
                    if (eb != null && eb.getCutoffFrequency() > 0) v = eb.getCutoffFrequency();
                } catch (Throwable ignore) {}
            }
            out[i] = v;
        }
        return out;
    }

    /**
     * 逐段偵測邊段真係控制得到。
     *
     * <ol>
     *   <li>如果 EQ 開緊，先停用。</li>
     *   <li>逐段將目標段推到 {@code db}、其他段設 0，讀返各段增益；
     *       目標段讀返同 {@code db} 相差 ≤ 0.6 dB 而且其他段都 ≤ 0.6 dB，先算控制得到。</li>
     *   <li>套返原本曲線，再恢復原本開關狀態。</li>
     * </ol>
     *
     * <p>@return 長度 {@link Bands#N} 嘅 array，true 段可以控制。</p>
     */
    public synchronized boolean[] silentSweep(float db, float[] gains, double preampDb) {
        boolean[] res = new boolean[Bands.N];
        // When not attached, the result is all false and the effect is never touched.
        if (!ready()) return res;
        boolean orig = on;
        if (orig) setEnabled(false);   // 掃描期間先停用
        // Indexed by device band; mapHit later converts it to Bands.N entries.
        boolean[] safe = new boolean[bands];
        for (int b = 0; b < bands; b++) {
            // Each step waits 90 ms, so a sweep takes at least bands × 90 ms.
            float[] observed = sweepStep(b, db, true);
            float targetObs = observed[b];
            float maxOther  = 0f;
            for (int j = 0; j < bands; j++) if (j != b)
                if (Math.abs(observed[j]) > Math.abs(maxOther)) maxOther = observed[j];
            // Example with db=6: the target reads 5.6 and the others read at most 0.3, so the band
            // is safe; a target reading of 6.8 (0.8 off) fails.
            safe[b] = Math.abs(targetObs - db) <= 0.6f && Math.abs(maxOther) <= 0.6f;
        }
        // Restores the caller's curve without verifying it, while the effect is still disabled,
        // and only then re-enables it.
        applyCurve(gains, preampDb, false);
        if (orig) setEnabled(true);
        return mapHit(safe);
    }

    /** 將每段嘅結果映射成 Bands.N 嘅 bool[]：按對數距離搵最近嘅 Bands.FREQ；
     *  冇有效頻率嘅段直接用同一 index。 */
    public synchronized boolean[] mapHit(boolean[] safe) {
        boolean[] out = new boolean[Bands.N];
        // Loops over safe.length rather than bands, so entries beyond freqs count as having no
        // frequency.
        for (int s = 0; s < safe.length; s++) {
            if (!safe[s]) continue;
            float  f  = s < freqs.length ? freqs[s] : 0f;
            // A band with no positive frequency is marked at its own index, but only if that index
            // is below Bands.N.
            if (f <= 0) { if (s < Bands.N) out[s] = true; continue; }
            int j = -1; double bd = Double.MAX_VALUE;
            for (int i = 0; i < Bands.N; i++) {
                // Log distance picks the nearest entry by ratio; if two entries were 800 and 1000,
                // f=900 gives 0.118 and 0.105 and picks 1000. Ties keep the lower index because
                // the test is a strict <.
                double d = Math.abs(Math.log(Bands.FREQ[i] / f));
                if (d < bd) { bd = d; j = i; }
            }
            if (j >= 0) out[j] = true;
        }
        return out;
    }

    /**
     * 將所有段設成 0，只有目標段推到 {@code probeDb}；{@code wait} 時等一陣先讀返各段。
     */
    public synchronized float[] sweepStep(int band, float probeDb, boolean wait) {
        float[] tgt = new float[bands];
        for (int i = 0; i < bands; i++) tgt[i] = 0f;
        // An out-of-range band leaves every target at 0 dB.
        if (band >= 0 && band < bands) tgt[band] = probeDb;
        // apply clamps each target to the device range and skips verification; the wait below
        // gives the device time before reading back.
        apply(tgt, false);
        if (wait) try { Thread.sleep(90); } catch (InterruptedException ignore) {}
        return readAll();
    }

    /**
     * 把 Bands.N 段設定 + 前置增益，用 {@link Dsp#responseDb} 換算到各 EQ 段後套用。
     * preamp + response 截到 ±15 dB。
     */
    public synchronized String applyCurve(float[] gains, double preampDb, boolean verify) {
        if (!ready()) return "未掛上";
        float[] fc = freqs();
        float[] t = new float[fc.length];
        for (int i = 0; i < fc.length; i++) {
            // Example: a response of 13 dB plus a preamp of 4 dB is 17, clamped to 15 here; apply
            // then clamps again to the device range.
            double eq = Dsp.responseDb(gains, fc[i], 44100) + preampDb;
            t[i] = (float) Math.max(-15.0, Math.min(15.0, eq));
        }
        return apply(t, verify);
    }

    public synchronized boolean ready() { return (dp != null || eq != null) && bands > 0; }

    public synchronized int bands() { return bands; }

    public synchronized float[] freqs() {
        float[] f = new float[freqs.length];
        // Returns a copy, so callers can't change the frequencies apply and detail use.
        System.arraycopy(freqs, 0, f, 0, freqs.length);
        return f;
    }

    public synchronized float[] appliedDb() {
        float[] v = new float[applied.length];
        System.arraycopy(applied, 0, v, 0, applied.length);
        return v;
    }

    public synchronized boolean isCustom() { return dp != null; }

    /**
     * 每段真實可控狀態（對應 {@link Bands#FREQ} 各段）。
     * <ul>
     *   <li>DynamicsProcessing 模式：全部段都 true。</li>
     *   <li>Equalizer 模式：每個 Equalizer 段對應最近嘅 Bands.FREQ 段設為 true。</li>
     *   <li>未掛：全部段都 false。</li>
     * </ul>
     */
    public synchronized boolean[] realBands() {
        boolean[] out = new boolean[Bands.N];
        if (!ready()) return out;
        if (dp != null) {
            // On the DynamicsProcessing path every Bands.N entry counts as real, whatever the band
            // count.
            for (int b = 0;  b < Bands.N;     b++) out[b] = true;
            return out;
        }
        for (float f : freqs) {
            int j = -1; double bd = Double.MAX_VALUE;
            for (int i = 0; i < Bands.N; i++) {
                // A frequency of 0 makes each distance infinite or NaN, so j stays -1 and nothing
                // is marked.
                double d = Math.abs(Math.log(Bands.FREQ[i] / f));
                if (d < bd) { bd = d; j = i; }
            }
            if (j >= 0) out[j] = true;
        }
        return out;
    }

    /** 真有得操控嘅段數。 */
    public synchronized int realCount() {
        int n = 0;
        for (boolean b : realBands()) if (b) n++;
        return n;
    }

    public synchronized boolean isOn() { return on; }

    /**
     * 套用 target[dB]（長度至少 {@code bands}），可驗證。
     * @return 人看嘅單行狀態（成功：頂端行；失敗：原因）
     */
    public synchronized String apply(float[] target, boolean verify) {
        if (!ready()) return "未掛上";
        // Extra entries beyond bands are ignored.
        if (target == null || target.length < bands) return "段數唔對（要 " + bands + "）";

        try {
            if (dp != null) {
                // A fresh Eq holding every band is built on each call, and the whole set is pushed
                // at once below.
                DynamicsProcessing.Eq eq = new DynamicsProcessing.Eq(true, true, bands);
                for (int i = 0; i < bands; i++) {
                    float db = clampDb(target[i]);
                    // 優先用裝置讀返嘅實際 cutoff，讀唔到或係 0 先用 freqs[i]。
                    float cutoff = freqs[i];
                    try {
                        DynamicsProcessing.EqBand eb = dp.getPostEqBandByChannelIndex(0, i);
                        if (eb != null && eb.getCutoffFrequency() > 0) cutoff = eb.getCutoffFrequency();
                    } catch (Throwable ignore) {}
                    eq.setBand(i, new DynamicsProcessing.EqBand(true, cutoff, db));
                    // applied holds the clamped value, which the verification below compares
                    // against.
                    applied[i] = db;
                }
                dp.setPostEqAllChannelsTo(eq);
            } else {
                for (int i = 0; i < bands; i++) {
                    // Example: 4.567 dB → 456.7 → 457 mB, then clamped to the range in mB, so
                    // applied becomes 4.57 dB.
                    int mb = Math.round(clampDb(target[i]) * 100f);
                    mb = Math.max(minMb, Math.min(maxMb, mb));
                    eq.setBandLevel((short) i, (short) mb);
                    // Stored at mB precision, so it matches what the HAL reports back.
                    applied[i] = mb / 100f;
                }
            }
            if (!verify) return "已套用";

            // Waits 120 ms before reading back; a reading more than 0.35 dB off counts as a
            // mismatch.
            Thread.sleep(120);
            int bad = 0;
            StringBuilder sample = new StringBuilder();
            for (int i = 0; i < bands; i++) {
                float r = read(i);
                if (Math.abs(r - applied[i]) > 0.35f) bad++;
                // 只取頭 4 段做樣本
                if (i < 4) {
                    if (sample.length() > 0) sample.append(" ｜ ");
                    sample.append(String.format(Locale.US, "%.0fHz %.1f→%.1f",
                            freqs[i], applied[i], r));
                }
            }
            // Empty on the Equalizer path.
            String lrTag = lrCheck();
            AppLog.d("EQ", "套用 " + bands + " 段："
                    + (bad == 0 ? "讀返一致" : "唔一致 " + bad + " 段")
                    + " " + lrTag);
            return (bad == 0
                    ? String.format(Locale.US, "✅ %d 段全部讀返一致", bands)
                    : "⚠️ " + bad + "/" + bands + " 段讀返唔一致（" + sample + "）")
                    + lrTag;
        } catch (Throwable t) {
            return "⚠️ 套用失敗：" + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : "：" + t.getMessage());
        }
    }

    /** 讀第 {@code i} 段當前 dB（DP 或 HAL Equalizer 二擇一）。 */
    private float read(int i) {
        try {
            if (dp != null) {
                DynamicsProcessing.EqBand eb = dp.getPostEqBandByChannelIndex(0, i);
                // A missing band reads as 0 dB.
                return eb == null ? 0f : eb.getGain();
            }
            // The HAL reports mB; dividing by 100 gives dB.
            return this.eq.getBandLevel((short) i) / 100f;
        } catch (Throwable t) {
            return 0f;
        }
    }

    /** 讀返右聲道（ch=1）各段，同已套用值比對，驗證兩聲道都改到。 */
    private String lrCheck() {
        // Only the DynamicsProcessing path has per-channel bands to compare.
        if (dp == null) return "";
        int bad = 0;
        try {
            for (int i = 0; i < bands; i++) {
                DynamicsProcessing.EqBand eb = dp.getPostEqBandByChannelIndex(1, i);
                // Bands that return null are skipped rather than counted as mismatched.
                if (eb == null) continue;
                if (Math.abs(eb.getGain() - applied[i]) > 0.35f) bad++;
            }
            return bad == 0 ? "（左右一致 ✅）" : "（⚠️ 右聲道 " + bad + " 段唔一致）";
        } catch (Throwable t) {
            return "";
        }
    }

    /** 截到裝置嘅 dB 範圍。 */
    private float clampDb(float db) {
        // Example: minMb = -1200 clamps 20 dB down to 12 and -20 dB up to -12.
        float lo = minMb / 100f;
        float hi = maxMb / 100f;
        return db < lo ? lo : (db > hi ? hi : db);
    }

    public synchronized boolean setEnabled(boolean on) {
        try {
            if (dp != null) dp.setEnabled(on);
            else if (this.eq != null) this.eq.setEnabled(on);
            else return false;
            Thread.sleep(60);
            // on comes from the effect, not the request, so a device that refuses keeps reporting
            // its true state.
            this.on = (dp != null ? dp : this.eq).getEnabled();
            // True only if the effect now matches the requested state.
            return this.on == on;
        } catch (Throwable t) {
            error = "開關失敗：" + t.getClass().getSimpleName();
            return false;
        }
    }

    /** 人睇到嘅單行狀態 */
    public synchronized String status() {
        // After a failed attach, engine holds the failure label.
        if (!ready()) return engine.isEmpty() ? "未掛上" : engine;
        return engine + (on ? " · 生效中" : " · 已停用");
    }

    /** 多行細節：引擎加每段頻率同已套用 dB；未掛上就顯示錯誤。 */
    public synchronized String detail() {
        // When not attached, shows the last attach error after the engine label.
        if (!ready()) return engine + (error.isEmpty() ? "" : "：" + error);
        StringBuilder sb = new StringBuilder(engine);
        for (int i = 0; i < bands; i++) {
            sb.append(String.format(Locale.US, "\n  段%d %.0f Hz = %.1f dB",
                    i, freqs[i], appliedDbSafe(i)));
        }
        return sb.toString();
    }

    private float appliedDbSafe(int i) {
        // Indexes outside applied read as 0 dB.
        return (i >= 0 && i < applied.length) ? applied[i] : 0f;
    }

    public synchronized void release() {
        try { if (dp != null) dp.release(); } catch (Throwable ignore) {}
        try { if (eq != null) eq.release(); } catch (Throwable ignore) {}
        dp = null;
        eq = null;
        // Zero bands makes ready() false; freqs, applied, engine and error keep their old values
        // until the next attach overwrites them.
        bands = 0;
        on = false;
    }

    public static SysEq create()      { return new SysEq(); }
    public static Context appContext(Context c) { return c.getApplicationContext(); }
}
