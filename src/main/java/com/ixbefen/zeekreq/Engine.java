/*
 * Plays audio from one of three sources through an equalizer stage to a chosen output device: a
 * generated test signal, a decoded file, or the microphone. start() opens the source, requests
 * audio focus and builds an AudioTrack, then runs loop() on a new thread. Each pass of that loop
 * reads one block into float L/R arrays, runs dsp.process in place, scales by volume, converts to
 * 16-bit and blocks in AudioTrack.write. UI threads talk to the engine through volatile fields and
 * the synchronized start/stop pair. Cleanup of track, recorder, focus and source is shared between
 * stop() and the loop's finally block, and the `thread` field decides which of them does it.
 */
package com.ixbefen.zeekreq;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 音訊引擎。
 *
 * 架構：
 *   AudioSource（讀一段 float L/R PCM）→ Dsp.process(原地) → ×音量 → AudioTrack 阻塞寫入。
 *   單一音訊執行緒，阻塞的 AudioTrack.write 自然節流成即時速率；寫入的 sampleRate 即真實取樣率。
 *   麥克風模式整段在同一執行緒。
 */
public final class Engine {

    /**
     * Mode values passed to start(); any value other than M_FILE and M_MIC takes the test-signal
     * branch.
     */
    public static final int M_TONE = 0, M_FILE = 1, M_MIC = 2;

    /**
     * Block size in frames. It sizes the L/R arrays, the output buffer, the microphone buffer, the
     * WAV byte buffer and the track buffer, which is four blocks of 16-bit samples (16384 bytes in
     * stereo).
     */
    private static final int FRAMES = 1024;   // 每塊幀數

    /**
     * read fills from index 0 and may return fewer than want frames; loop zero-pads the rest.
     * Sources check R != L so that one array can be passed for both channels.
     */
    public interface AudioSource {
        /** 填入 want 幀到 L/R；回傳實際幀數（0 = 暫時無資料再試，負數 = 結束）。 */
        int read(float[] L, float[] R, int want) throws IOException;
        /**
         * start() reads rate() and channels() once to pick the track format; only CodecSource can
         * change them after construction.
         */
        int rate();
        int channels();
        void close();
    }

    private final Routes routes;
    private final android.content.Context ctx;
    private final Dsp dsp = new Dsp();
    private final Gen gen = new Gen();

    /**
     * run is cleared by stop(). loop keeps going only while run is true and it is still the
     * current `thread`, so an old thread that outlives the join exits on its next check.
     */
    private volatile boolean run;
    private volatile Thread thread;
    /**
     * track, rec and focusReq are set and cleared inside synchronized start/stop and in loop's
     * finally block.
     */
    private AudioTrack track;
    private android.media.AudioFocusRequest focusReq;
    private AudioRecord rec;            // 麥克風模式

    private volatile boolean playing;
    private volatile int mode = M_TONE;
    private volatile int route = Routes.INNER;
    private volatile int volPct = 70;

    // 來源控制（音訊執行緒讀）
    private volatile int toneKind = Gen.PINK;
    private volatile int toneBand = 6;   // 1 kHz
    private volatile float toneAmp = 0.30f;
    private volatile File file;

    // 狀態（UI 唯讀）
    private volatile String status = "未播放", trackInfo = "", lastError = "";
    /**
     * Sample rate and channel layout the track actually opened with, set by buildTrack. rate feeds
     * dsp.setRate, tone generation and the spectrum cutoff. stereo picks the interleaving in loop.
     */
    private volatile int rate = 44100;
    private volatile boolean stereo;

    // 分析（麥克風模式：log 刻度輸入頻譜 + 輸入 dB）
    public float[] spectrum() { float[] out = new float[Bands.N]; System.arraycopy(spec, 0, out, 0, Bands.N); return out; }
    private final float[] spec = new float[Bands.N];
    /**
     * The last up to 4096 microphone samples. ringPos is the next write index and ringCount is the
     * number of valid samples, capped at the array length.
     */
    private final float[] ring = new float[4096];
    private int ringPos, ringCount;
    private volatile float inLevelDb = -120f;

    // 輸出量表（音訊執行緒算、UI 讀）
    private volatile float outRmsDb = -120f, outPeakDb = -120f;

    /**
     * Keeps the application context, not the one passed in.
     */
    public Engine(android.content.Context ctx, Routes routes) {
        this.ctx = ctx.getApplicationContext();
        this.routes = routes;
    }

    // ── 控制（UI 執行緒）────────────────────────────────
    public Dsp dsp() { return dsp; }
    public boolean playing() { return playing; }
    public int mode() { return mode; }
    public int route() { return route; }
    public String status() { return status; }
    public String trackInfo() { return trackInfo; }
    public String lastError() { return lastError; }
    public float inLevelDb() { return inLevelDb; }
    public float outRmsDb() { return outRmsDb; }
    public float outPeakDb() { return outPeakDb; }

    /**
     * Clamped to 0..100; for example, 150 is stored as 100. loop reads it on every block.
     */
    public void setVolPct(int v) { volPct = Math.max(0, Math.min(100, v)); }
    public int volPct() { return volPct; }
    public void setToneKind(int k) { toneKind = k; }   // 不重啟（音訊執行緒下一塊起換）
    public int toneKind() { return toneKind; }
    public void setToneBand(int b) { toneBand = Bands.clampBand(b); }
    public int toneBand() { return toneBand; }
    /** 測試訊號音量（限 0.02~0.8）。 */
    public void setToneAmp(float a) { toneAmp = Math.max(0.02f, Math.min(0.8f, a)); }
    public float toneAmp() { return toneAmp; }
    public void setFile(File f) { file = f; }
    public File file() { return file; }

    /** 開始播放（含路由）。成功回 true。 */
    public synchronized boolean start(int mode, int route) {
        // Releases any previous thread, track, recorder, focus and source before acquiring new
        // ones. Because start, stop and restartIfPlaying are synchronized, these steps never
        // interleave.
        stop();
        this.mode = mode;
        this.route = route;
        src = null;

        // 來源
        int wantRate = 44100, wantCh = 1;
        String what;
        if (mode == M_FILE) {
            if (file == null || !file.isFile()) { status = "❌ 未揀檔案"; return false; }
            try {
                src = openFile(file);
                wantRate = src.rate(); wantCh = src.channels() >= 2 ? 2 : 1; what = file.getName() + " · ";
            } catch (Throwable e) {
                lastError = "開檔案失敗：" + e;
                AppLog.e("EQ", lastError);
                status = "❌ 開唔到檔案（" + e.getClass().getSimpleName() + "）";
                return false;
            }
        } else if (mode == M_MIC) {
            // The recorder must exist before MicSource, because MicSource reads from rec.
            if (!buildRecord()) { status = "❌ 開唔到咪（檢查錄音權限）"; return false; }
            src = new MicSource(); what = "咪 · ";
        } else {
            // The tone path asks for a mono 44100 Hz track; in mono, loop sends only L to the
            // output.
            src = new ToneSource(); wantRate = 44100; wantCh = 1;
            what = Gen.KIND_NAME[toneKind] + " · ";
        }

        // 路由裝置（搵唔到也繼續，只記 log）
        AudioDeviceInfo dev = routes.device(route);
        // A missing device is only logged; the track is then built without a preferred device.
        if (dev == null) AppLog.e("EQ", "搵唔到輸出裝置：" + Routes.friendly(route));

        // Focus is requested before the track is built, so every failure path after this point
        // abandons it again.
        requestFocus();

        if (!buildTrack(wantRate, wantCh, dev, routes.usage(route))) {
            status = "❌ 開唔到音頻輸出（" + Routes.friendly(route) + "）";
            // Releases everything acquired so far, so a failed start leaves nothing open.
            releaseRecord(); abandonFocus(); closeSrc(); return false;
        }
        // The DSP is given the rate the track opened at, which can differ from wantRate after a
        // fallback, and clearState runs before the first block of the new run.
        dsp.setRate(rate);
        dsp.clearState();
        // Both flags are set before the thread starts, so loop sees run as true on its first
        // check.
        run = true; playing = true;
        status = what + Routes.friendly(route) + " · 播放中";

        thread = new Thread(this::loop, "eq-audio");
        thread.start();
        return true;
    }

    /** 停（最多等 thread 收尾 800ms 再釋放 track）。 */
    public synchronized void stop() {
        run = false;
        Thread t = thread; thread = null;
        // If the thread has not exited within 800 ms, the track is released anyway. The catch in
        // loop() turns a failure caused by that into a visible status, and once that thread is no
        // longer `thread` it leaves the loop without touching a later start's source or track.
        if (t != null) { try { t.join(800); } catch (InterruptedException ignored) {} }
        releaseTrack();
        releaseRecord();
        abandonFocus();
        closeSrc();
        playing = false;
        // A status that begins with the error mark is kept, so the reason for a failure stays
        // visible after stopping.
        if (!status.startsWith("❌")) status = "已停止";
    }

    /** 播放中才以相同模式與路由重新開始。 */
    public synchronized void restartIfPlaying() {
        // Restarts with the current mode and route and re-reads the file, tone settings and device
        // through start(). It does nothing when stopped.
        if (!playing) return;
        start(mode, route);
    }

    /**
     * Written only by start, closeSrc and stop; loop works on a local snapshot.
     */
    private AudioSource src;   // 已開好的來源（start 內建立；loop 使用）

    private AudioSource openFile(File f) throws IOException {
        // A name ending in .wav, in any case, goes straight to WavSource. Other names try
        // MediaCodec first and fall back to WAV parsing. If both fail, the WavSource exception
        // reaches start's catch.
        boolean wavByName = f.getName().toLowerCase().endsWith(".wav");
        if (!wavByName) {
            try { return new CodecSource(f); }
            catch (Throwable e) { AppLog.e("EQ", "解碼器開唔到，試 WAV 解析：" + e); }
        }
        return new WavSource(f);
    }

    private boolean buildRecord() {
        try {
            // The buffer is the platform minimum or 8192 bytes (4096 mono 16-bit samples),
            // whichever is larger.
            int minBuf = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(44100)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                    .setBufferSizeInBytes(Math.max(minBuf, 8192)).build();
            // A recorder that did not reach STATE_INITIALIZED is released and start reports
            // failure.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) { releaseRecord(); return false; }
            rec.startRecording();
            return true;
        } catch (Throwable e) {
            AppLog.e("EQ", "AudioRecord 失敗：" + e);
            releaseRecord();
            return false;
        }
    }

    private boolean buildTrack(int wantRate, int wantCh, AudioDeviceInfo dev, int usage) {
        // 依序試取樣率與聲道數，第一個成功的為準。
        int[] rates = wantRate == 44100 ? new int[]{44100, 48000} : new int[]{wantRate, 44100, 48000};
        int[] chans = wantCh >= 2 ? new int[]{2, 1} : new int[]{1};
        for (int r : rates) {
            for (int ch : chans) {
                AudioTrack t = null;
                try {
                    t = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder().setUsage(usage)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(r).setChannelMask(ch == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO).build())
                            .setBufferSizeInBytes(ch * FRAMES * 2 * 4)
                            .setTransferMode(AudioTrack.MODE_STREAM).build();
                    if (dev != null) {
                        try { t.setPreferredDevice(dev); }
                        catch (Throwable e) { AppLog.e("EQ", "setPreferredDevice 失敗：" + e); }
                    }
                    // One block of silence is queued before play(), so the track starts with data
                    // already written.
                    short[] warm = new short[ch * FRAMES];
                    t.write(warm, 0, warm.length, AudioTrack.WRITE_BLOCKING);
                    t.play();
                    // track, rate, stereo and trackInfo change only when an attempt succeeds.
                    track = t; rate = r; stereo = (ch == 2);
                    trackInfo = String.format(java.util.Locale.US, "%.1f kHz %s", r / 1000.0, stereo ? "立體" : "單");
                    AppLog.d("EQ", "AudioTrack 開成功 " + trackInfo + " 路由到 " +
                            (t.getRoutedDevice() == null ? "?" : t.getRoutedDevice().getAddress()));
                    return true;
                } catch (Throwable e) {
                    AppLog.e("EQ", "AudioTrack " + r + "/" + ch + "ch 失敗：" + e);
                    // A track that was built but then failed is released before the next format is
                    // tried.
                    if (t != null) try { t.release(); } catch (Throwable ig) {}
                }
            }
        }
        return false;
    }

    private void requestFocus() {
        try {
            AudioManager am = routes.am();
            if (am == null) return;
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            // The focus-change listener does nothing, so playback carries on when focus is lost or
            // ducked.
            focusReq = new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(aa).setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(c -> {}).build();
            int r = am.requestAudioFocus(focusReq);
            AppLog.d("EQ", "audio focus = " + r);
        } catch (Throwable e) { AppLog.e("EQ", "focus 失敗：" + e); }
    }

    private void abandonFocus() {
        try {
            AudioManager am = routes.am();
            if (am != null && focusReq != null) am.abandonAudioFocusRequest(focusReq);
        } catch (Throwable ignored) {}
        // Cleared even if abandoning throws, so a second call does nothing.
        focusReq = null;
    }

    private void releaseTrack() {
        // The field is taken and cleared first, so calling this twice, from stop and from loop's
        // finally, releases the track only once.
        AudioTrack t = track; track = null;
        if (t == null) return;
        try { t.pause(); t.flush(); t.stop(); t.release(); } catch (Throwable ignored) {}
    }

    private void releaseRecord() {
        AudioRecord r = rec; rec = null;
        if (r == null) return;
        try { r.stop(); } catch (Throwable ignored) {}
        try { r.release(); } catch (Throwable ignored) {}
    }

    private void closeSrc() {
        AudioSource s = src; src = null;
        if (s != null) try { s.close(); } catch (Throwable ignored) {}
    }

    // ── 音訊執行緒 ──────────────────────────────────────
    private void loop() {
        // Buffers are allocated once per thread; out is sized for stereo and only its first FRAMES
        // shorts are used in mono.
        float[] L = new float[FRAMES], R = new float[FRAMES];
        short[] out = new short[FRAMES * 2];
        int spectrumTick = 0;
        try {
            while (run && thread == Thread.currentThread()) {
                final AudioSource s = src;   // local snapshot：stop() 清 null 後 run 一定轉 false，不會解引用 null
                final AudioTrack t = track;
                if (s == null || t == null) break;
                int got;
                try { got = s.read(L, R, FRAMES); }
                catch (Throwable e) {
                    lastError = "讀取失敗：" + e; AppLog.e("EQ", lastError);
                    status = "❌ 讀取失敗（" + e.getClass().getSimpleName() + "）";
                    break;
                }
                if (got < 0) { status = "播放完畢"; break; }
                // Zero frames means no data yet, so the loop retries at once without writing
                // anything.
                if (got == 0) continue;
                // Pads a short block with silence so dsp.process and the write always handle
                // FRAMES frames. For example, a final WAV read of 300 frames leaves frames 300 to
                // 1023 at zero.
                if (got < FRAMES) for (int i = got; i < FRAMES; i++) { L[i] = 0; R[i] = 0; }

                // 先取上一塊的輸出量表
                outRmsDb = dsp.outRmsDb();
                outPeakDb = dsp.outPeakDb();

                dsp.process(L, R, FRAMES);
                // Volume is applied after the DSP. For example, 70% gives v = 0.7, and a sample of
                // 0.9 becomes 0.63, which clamp turns into 20643.
                float v = volPct / 100f;
                // Samples to write: 2048 interleaved in stereo, or 1024 from L only in mono.
                int n = FRAMES * (stereo ? 2 : 1);
                if (stereo) {
                    for (int i = 0; i < FRAMES; i++) { out[i * 2] = clamp(L[i] * v); out[i * 2 + 1] = clamp(R[i] * v); }
                } else {
                    for (int i = 0; i < FRAMES; i++) out[i] = clamp(L[i] * v);
                }
                int wr = t.write(out, 0, n, AudioTrack.WRITE_BLOCKING);
                // A negative return from write is an error code. It ends the loop, and the finally
                // block releases everything.
                if (wr < 0) { status = "❌ 寫入失敗（" + wr + "）"; AppLog.e("EQ", status); break; }
                // 輸入頻譜：環形緩衝由 MicSource 餵，每 4 塊算一次
                if (mode == M_MIC) {
                    // The spectrum is computed on ticks 4, 8, 12 and so on. At 44100 Hz with
                    // 1024-frame blocks, that is about every 93 ms.
                    if ((++spectrumTick & 3) == 0) computeSpectrum();
                }
                outRmsDb = dsp.outRmsDb();
                outPeakDb = dsp.outPeakDb();
            }
        } catch (Throwable e) {
            // 安全網：任何未預期錯誤（尤其 stop() 競態殘留的 NPE）都只收斂成可見狀態，絕不傳到 thread 預設處理器閃退。
            lastError = "引擎例外：" + e; AppLog.e("EQ", lastError);
            status = "❌ 引擎例外（" + e.getClass().getSimpleName() + "）";
        } finally {
            // Only a loop that ended by itself (end of file, read error) releases here: stop() has
            // already cleared `thread` and releases everything itself after the join.
            if (playing && thread == Thread.currentThread()) { playing = false; releaseTrack(); releaseRecord(); abandonFocus(); closeSrc(); }
        }
    }

    /**
     * Limits to ±1, then scales by 32767 and rounds. For example, 1.3 gives 32767 and 0.5 gives
     * 16384.
     */
    private static short clamp(float x) {
        if (x > 1f) x = 1f; else if (x < -1f) x = -1f;
        return (short) Math.round(x * 32767f);
    }

    // ── 輸入分析（麥克風模式 log 譜）────────────────────
    private void feedRing(float[] x, int n) {
        int N = ring.length;
        for (int i = 0; i < n; i++) {
            ring[ringPos] = x[i];
            ringPos = (ringPos + 1) % N;
            if (ringCount < N) ringCount++;
        }
    }

    private void computeSpectrum() {
        int N = ring.length;
        // Nothing is computed until at least 2048 samples are buffered, and the previous values
        // stay in place.
        if (ringCount < N / 2) return;
        float[] seg = new float[N];
        // Index of the oldest sample. With ringPos 100 and a full ring, it is 100; with 3000
        // samples and ringPos 3000, it is 0.
        int start = (ringPos - ringCount + N) % N;
        // seg is ordered oldest first; slots past ringCount stay zero.
        for (int i = 0; i < ringCount; i++) seg[i] = ring[(start + i) % N];
        float s = 0f;
        for (int i = 0; i < ringCount; i++) s += seg[i] * seg[i];
        // Input level is the RMS in dB; for example, an RMS of 0.1 gives -20 dB. Pure silence is
        // reported as -120.
        inLevelDb = s > 0 ? (float) (20 * Math.log10(Math.sqrt(s / ringCount))) : -120f;
        for (int k = 0; k < Bands.N; k++) {
            // Bands above 45% of the track rate are set to -120. At 44100 Hz the limit is 19845
            // Hz.
            if (Bands.FREQ[k] > rate * 0.45) { spec[k] = -120f; continue; }
            spec[k] = (float) Gen.magDb(seg, ringCount, Bands.FREQ[k], rate);
        }
    }

    // ── 來源實作 ────────────────────────────────────────

    /** 測試訊號。 */
    public final class ToneSource implements AudioSource {
        /**
         * lastBand starts at -1, so the first read also triggers the fade-in. fade counts the
         * frames still to ramp.
         */
        private int lastBand = -1, fade;
        private ToneSource() {}
        @Override public int read(float[] L, float[] R, int want) {
            // Band, kind and amplitude are read on every call, so changes take effect on the next
            // block without a restart.
            int b = toneBand; double f = Bands.FREQ[b];
            // A band change starts a linear ramp of rate/60 frames, which is 735 frames (about 17
            // ms) at 44100 Hz.
            if (b != lastBand) { lastBand = b; fade = rate / 60; }
            gen.fill(L, R, want, rate, toneKind, f, toneAmp);
            if (fade > 0) {
                int n = Math.min(fade, want);
                for (int i = 0; i < n; i++) { float g = (float) i / Math.max(1, fade); L[i] *= g; if (R != L) R[i] *= g; }
                fade -= n;
            }
            // Always reports a full block, so the test signal never ends by itself.
            return want;
        }
        @Override public int rate() { return 44100; }
        @Override public int channels() { return 1; }
        @Override public void close() {}
    }

    /** 麥克風（同時餵輸入環形緩衝）。 */
    public final class MicSource implements AudioSource {
        private final short[] buf = new short[FRAMES];
        private MicSource() {}
        @Override public int read(float[] L, float[] R, int want) {
            // A missing recorder ends the stream, and loop then stops.
            if (rec == null) return -1;
            int n = rec.read(buf, 0, want);
            // A negative read is an error code; it is turned into 0 so loop tries again.
            if (n < 0) return 0;
            for (int i = 0; i < n; i++) { float f = buf[i] / 32768f; L[i] = f; if (R != L) R[i] = f; }
            // Only microphone mode feeds the analysis ring, and only the frames actually read.
            if (mode == M_MIC) feedRing(L, n);   // 輸入分析
            return n;
        }
        @Override public int rate() { return 44100; }
        @Override public int channels() { return 1; }
        @Override public void close() {}
    }

    /** MediaCodec 解碼，逐段輸出交錯 PCM。 */
    public final class CodecSource implements AudioSource {
        /**
         * pending holds one decoded output buffer of interleaved shorts; pendPos is the next
         * unread short and pendLen the valid count. inputDone is set once end-of-stream has been
         * queued, and eos once output has ended.
         */
        private final MediaExtractor ex = new MediaExtractor();
        private MediaCodec codec;
        private int mRate, mCh;
        private boolean inputDone, eos;
        private short[] pending;
        private int pendPos, pendLen;

        public CodecSource(File f) throws IOException {
            try {
                ex.setDataSource(f.getAbsolutePath());
                int idx = -1; MediaFormat fmt = null;
                for (int i = 0; i < ex.getTrackCount(); i++) {
                    MediaFormat mf = ex.getTrackFormat(i);
                    String mime = mf.getString(MediaFormat.KEY_MIME);
                    // The first track whose MIME type starts with audio/ is decoded; all others
                    // are ignored.
                    if (mime != null && mime.startsWith("audio/")) { idx = i; fmt = mf; break; }
                }
                if (idx < 0) throw new IllegalStateException("冇音頻軌");
                ex.selectTrack(idx);
                // 44100 Hz and two channels are used when the container does not state them. An
                // output format change can later override both.
                mRate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
                mCh = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
                codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
                codec.configure(fmt, null, null, 0);
                codec.start();
                // 解到第一段輸出先：解碼格式（取樣率、聲道）可以同容器唔同，開 track 之前要知
                for (int g = 0; g < 400 && pendLen == 0 && !eos; g++) drain();
            } catch (Throwable e) { close(); throw e; }   // 開唔成：放返解碼器同 extractor
        }

        /**
         * Copies frames out of pending until want is reached, calling drain whenever pending is
         * used up. drain is only called when pending is fully consumed, because each new output
         * buffer replaces its contents.
         */
        @Override public int read(float[] L, float[] R, int want) {
            int filled = 0;
            int guard = 0;
            while (filled < want) {
                if (pendPos >= pendLen) {
                    if (eos) return filled > 0 ? filled : -1;
                    drain();
                    if (pendPos >= pendLen) {
                        if (eos) return filled > 0 ? filled : -1;
                        if (++guard > 400) return filled > 0 ? filled : 0; // 防死循環：連續 400 次拿不到資料就回給呼叫端再試
                        continue;
                    }
                }
                // Whole frames left in pending; for example, 4096 shorts in stereo is 2048 frames.
                int avail = (pendLen - pendPos) / mCh;
                int take = Math.min(want - filled, avail);
                for (int i = 0; i < take; i++) {
                    float l, r;
                    // With more than two channels, only the first two of each frame are used; a
                    // frame starts every mCh shorts.
                    if (mCh >= 2) { l = pending[pendPos + mCh * i] / 32768f; r = pending[pendPos + mCh * i + 1] / 32768f; }
                    else { l = r = pending[pendPos + i] / 32768f; }
                    L[filled + i] = l;
                    if (R != L) R[filled + i] = r;
                }
                pendPos += mCh * take;
                filled += take;
            }
            return filled;
        }

        /**
         * One decode step: queue at most one input sample without waiting, then wait up to 5 ms
         * for one output event.
         */
        private void drain() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            if (!inputDone) {
                int inIdx = codec.dequeueInputBuffer(0);
                if (inIdx >= 0) {
                    ByteBuffer ib = codec.getInputBuffer(inIdx);
                    // A null input buffer is treated like the end of the extractor's data.
                    int size = ib == null ? -1 : ex.readSampleData(ib, 0);
                    if (size < 0) { codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
                    else { long ts = ex.getSampleTime(); codec.queueInputBuffer(inIdx, 0, size, ts, 0); ex.advance(); }
                }
            }
            int outIdx = codec.dequeueOutputBuffer(info, 5000);
            if (outIdx >= 0) {
                if (info.size > 0) {
                    ByteBuffer ob = codec.getOutputBuffer(outIdx);
                    int shorts = info.size / 2;
                    // Grows pending to at least 8192 shorts. Any unread data is replaced, which is
                    // why it is only called when pending is consumed.
                    if (pending == null || pending.length < shorts) pending = new short[Math.max(8192, shorts)];
                    if (ob != null) {
                        ob.position(info.offset); ob.limit(info.offset + info.size);
                        // Output is read as 16-bit little-endian PCM.
                        ob.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pending, 0, shorts);
                    }
                    pendPos = 0; pendLen = shorts;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) eos = true;
                codec.releaseOutputBuffer(outIdx, false);
            } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat nf = codec.getOutputFormat();
                AppLog.d("EQ", "解碼格式：" + nf);
                if (nf.containsKey(MediaFormat.KEY_SAMPLE_RATE)) mRate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                if (nf.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) mCh = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER && inputDone) {
                eos = true;
            }
        }

        @Override public int rate() { return mRate; }
        @Override public int channels() { return mCh; }
        /**
         * The steps are guarded separately, so close also works on a source whose constructor
         * failed partway.
         */
        @Override public void close() {
            try { codec.stop(); } catch (Throwable ignored) {}
            try { codec.release(); } catch (Throwable ignored) {}
            try { ex.release(); } catch (Throwable ignored) {}
        }
    }

    /** RIFF/WAVE PCM 16-bit 解析（拆 data 區段解交錯）。 */
    public final class WavSource implements AudioSource {
        private final java.io.RandomAccessFile raf;
        private final long dataStart, dataLen;
        private final int mRate, mCh;
        private long read;
        /**
         * 8192 bytes: a read is limited both by want and by this buffer, cut to whole frames.
         */
        private final byte[] bytes = new byte[FRAMES * 4 * 2];

        public WavSource(File f) throws IOException {
            raf = new java.io.RandomAccessFile(f, "r");
            try {
                byte[] hdr = new byte[12]; raf.readFully(hdr);
                if (hdr[0] != 'R' || hdr[1] != 'I' || hdr[2] != 'F' || hdr[3] != 'F') throw new IllegalStateException("唔係 WAV");
                // If no fmt chunk appears before data, 44100 Hz stereo is assumed.
                int mRate = 44100, mCh = 2; long dLen = 0; long off = 12;
                // Walks the chunks. Each starts with a 4-byte ASCII id and a 32-bit little-endian
                // size.
                while (off < raf.length() - 8) {
                    raf.seek(off); byte[] ch = new byte[8]; raf.readFully(ch);
                    String id = new String(ch, 0, 4, "US-ASCII");
                    int sz = (ch[4] & 0xff) | ((ch[5] & 0xff) << 8) | ((ch[6] & 0xff) << 16) | ((ch[7] & 0xff) << 24);
                    if (id.equals("fmt ")) {
                        // Only the first 16 bytes of fmt are read: channels at offset 2, sample rate
                        // at offset 4 and bits per sample at offset 14, little-endian.
                        byte[] fb = new byte[Math.min(sz, 16)]; raf.readFully(fb);
                        mCh = (fb[2] & 0xff) | ((fb[3] & 0xff) << 8);
                        mRate = (fb[4] & 0xff) | ((fb[5] & 0xff) << 8) | ((fb[6] & 0xff) << 16) | ((fb[7] & 0xff) << 24);
                        // 只識 16-bit：24-bit、8-bit、float 當 16-bit 讀會變噪音
                        int bits = (fb[14] & 0xff) | ((fb[15] & 0xff) << 8);
                        if (bits != 16) throw new IllegalStateException("唔支援 " + bits + "-bit WAV");
                    } else if (id.equals("data")) {
                        // off now points at the first sample byte, and the walk stops there.
                        off += 8; dLen = sz; break;
                    }
                    // Chunks are padded to an even length. For example, a 25-byte chunk at offset
                    // 36 puts the next one at 36 + 8 + 25 + 1 = 70.
                    off += 8 + sz + (sz % 2);
                }
                this.dataStart = off;
                // A zero data size means the data runs to the end of the file.
                this.dataLen = dLen > 0 ? dLen : raf.length() - this.dataStart;
                // A zero rate or channel count from the header falls back to 44100 Hz or mono.
                this.mRate = mRate > 0 ? mRate : 44100;
                this.mCh = mCh > 0 ? mCh : 1;
            } catch (Throwable e) { close(); throw e; }   // 唔係 WAV 或者太短：關返個檔
        }

        @Override public int read(float[] L, float[] R, int want) throws IOException {
            // read counts the data bytes already consumed; at the end of data, -1 ends playback.
            if (read >= dataLen) return -1;
            int frameBytes = mCh * 2;
            long left = Math.min(dataLen - read, (long) want * frameBytes);
            // Rounded down to whole frames. For example, 10 bytes left in stereo (4 bytes per
            // frame) gives 8.
            int bytesWanted = (int) (left - left % frameBytes);
            if (bytesWanted <= 0) return -1;
            // Seeks on every call because the position is tracked in read, not by the file
            // pointer.
            raf.seek(dataStart + read);
            // The buffer is cut to whole frames too, e.g. 8184 of its 8192 bytes with 6 channels.
            int got = raf.read(bytes, 0, Math.min(bytesWanted, bytes.length - bytes.length % frameBytes));
            if (got <= 0) return -1;
            read += got;
            int frames = got / frameBytes;
            for (int i = 0; i < frames; i++) {
                // Little-endian 16-bit: the low byte is masked and the high byte is sign-extended
                // by the shift. For example, bytes 0x00 and 0x80 give -32768, which is -1.0.
                short l = (short) ((bytes[i * frameBytes] & 0xff) | (bytes[i * frameBytes + 1] << 8));
                L[i] = l / 32768f;
                // Only the first two channels of each frame are used; a mono file copies L into R.
                if (mCh >= 2 && R != L) {
                    short r = (short) ((bytes[i * frameBytes + 2] & 0xff) | (bytes[i * frameBytes + 3] << 8));
                    R[i] = r / 32768f;
                } else if (R != L) R[i] = L[i];
            }
            return frames;
        }
        @Override public int rate() { return mRate; }
        @Override public int channels() { return mCh; }
        @Override public void close() { try { raf.close(); } catch (Throwable ignored) {} }
    }
}
