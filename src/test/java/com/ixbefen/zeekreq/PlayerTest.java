package com.ixbefen.zeekreq;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.CaptureTrack.class)
public class PlayerTest {
    /** 收低 AudioTrack 寫出嘅 PCM16（宿主本身嘅 short 寫入回 0），並接受指定輸出裝置。 */
    @Implements(AudioTrack.class)
    public static class CaptureTrack extends ShadowAudioTrack {
        static short[] buf = new short[0];
        static int pos;
        static volatile boolean realTime;   // 照真時間寫（長檔案未咁快播完）
        static synchronized void arm(int n) { buf = new short[n]; pos = 0; }
        static synchronized boolean full() { return pos >= buf.length; }
        @Implementation
        protected int native_write_short(short[] d, int off, int n, int fmt, boolean blocking) {
            synchronized (CaptureTrack.class) {
                int k = Math.min(n, buf.length - pos);
                System.arraycopy(d, off, buf, pos, k);
                pos += k;
            }
            if (realTime) try { Thread.sleep(n / 88); } catch (InterruptedException ignored) {}
            return n;
        }
        @Implementation protected boolean native_setOutputDevice(int id) { return true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;

    @After public void close() { if (a != null) engine().stop(); CaptureTrack.realTime = false; }

    private Engine engine() { return ReflectionHelpers.getField(a, "engine"); }

    private String shown() { return ((TextView) ReflectionHelpers.getField(a, "player")).getText().toString(); }

    /** 16 塊 4096 樣本、hz 附近 7 點嘅 Goertzel 功率平均（dB），壓低噪音嘅起伏。 */
    private static double level(double hz) {
        CaptureTrack.arm(16 * 4096);
        Screens.await(CaptureTrack::full);
        double p = 0;
        short[] x = new short[4096];
        for (int b = 0; b < 16; b++) {
            System.arraycopy(CaptureTrack.buf, b * 4096, x, 0, 4096);
            for (int k = -3; k <= 3; k++) p += Math.pow(10, Gen.magDb(x, 4096, hz + 25 * k, 44100) / 10);
        }
        return 10 * Math.log10(p / 112);
    }

    @Test public void pinkNoiseAtBandIsShapedByTheBar() {
        a = Screens.launch();
        Screens.click(a, "▶ 播放");              // 未揀過段：1 kHz 段
        assertTrue(shown(), shown().contains("粉紅噪音") && shown().contains("播放中"));
        level(Bands.FREQ[6]);
        BarEqView bars = Screens.find(Screens.root(a), BarEqView.class);
        Screens.drag(bars, 9, 1);                 // 4 kHz +10，亦揀咗呢段
        double eq = level(Bands.FREQ[9]);
        assertTrue(Gen.rmsDb(CaptureTrack.buf, CaptureTrack.buf.length) > -40);
        Screens.click(a, "旁路 EQ");
        double bypass = level(Bands.FREQ[9]);
        assertTrue(eq + " vs " + bypass, eq > bypass + 6);
    }

    private File wav(String name, int frames) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) { short v = (short) (9000 * Math.sin(i * 0.14)); b.putShort(v).putShort(v); }
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
        return f;
    }

    private void pick(File f) {
        Screens.click(a, "揀檔案");
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
        assertEquals("audio/*", req.getType());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test public void pickedFilePlaysThroughEq() throws Exception {
        a = Screens.launch();
        Screens.click(a, "檔案");
        Screens.click(a, "▶ 播放");
        assertTrue(shown(), shown().startsWith("❌ 未揀檔案"));

        pick(wav("song.wav", 30000));
        assertEquals(new File(a.getCacheDir(), "song.wav"), engine().file());
        Screens.click(a, "▶ 播放");
        Screens.await(() -> shown().startsWith("播放完畢"));

        File junk = new File(app.getFilesDir(), "song.mp3");
        try (FileOutputStream o = new FileOutputStream(junk)) { o.write("not audio at all".getBytes()); }
        CaptureTrack.realTime = true;             // 播緊一首時揀另一首：即刻換播新嗰首
        pick(wav("a.wav", 220500));
        Screens.click(a, "▶ 播放");
        pick(wav("b.wav", 220500));
        assertEquals(new File(a.getCacheDir(), "b.wav"), engine().file());
        assertTrue(shown(), shown().startsWith("b.wav · ") && shown().contains("播放中"));
        assertTrue(engine().playing());

        pick(junk);
        Screens.click(a, "▶ 播放");
        assertTrue(shown(), shown().startsWith("❌ 開唔到檔案"));

        File w24 = wav("w24.wav", 3000);          // 24-bit：唔識解就話開唔到，唔好當 16-bit 播噪音
        try (RandomAccessFile r = new RandomAccessFile(w24, "rw")) { r.seek(34); r.write(24); }
        pick(w24);
        Screens.click(a, "▶ 播放");
        assertTrue(shown(), shown().startsWith("❌ 開唔到檔案"));
        assertTrue(engine().lastError(), engine().lastError().contains("24-bit"));
    }

    /** 解碼器原樣出 PCM，但解碼格式係 44.1 kHz 立體（好似 HE-AAC：容器寫 22.05 kHz 單聲道）。 */
    @Implements(MediaCodec.class)
    public static class WiderCodec extends ShadowMediaCodec {
        @Implementation @Override protected MediaFormat getOutputFormat() { return MediaFormat.createAudioFormat("audio/raw", 44100, 2); }
    }

    @Test @Config(shadows = WiderCodec.class)
    public void decodedFormatDecidesTrackRateAndChannels() throws Exception {
        a = Screens.launch();
        ByteBuffer b = ByteBuffer.allocate(88200 * 4).order(ByteOrder.LITTLE_ENDIAN);   // 左 1 kHz、右靜音
        for (int i = 0; i < 88200; i++) b.putShort((short) (9000 * Math.sin(2 * Math.PI * 1000 * i / 44100.0))).putShort((short) 0);
        File f = new File(app.getFilesDir(), "he.m4a");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(a.getCacheDir(), "he.m4a").getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1), b.array());
        Screens.click(a, "檔案");
        pick(f);
        CaptureTrack.arm(8 * 4096);
        Screens.click(a, "▶ 播放");
        assertTrue(shown(), shown().startsWith("he.m4a · ") && shown().contains("播放中 · 44.1 kHz 立體"));
        Screens.await(CaptureTrack::full);
        int loud = 0;
        for (int i = 0; i < CaptureTrack.buf.length; i += 2) {
            assertEquals(0, CaptureTrack.buf[i + 1]);
            if (Math.abs(CaptureTrack.buf[i]) > 3000) loud++;
        }
        assertTrue(loud > 4096);
    }

    @Test public void micAsksPermissionThenShowsLevelAndSpectrum() {
        int band = 8;
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            double ph;
            @Override public int readInShortArray(short[] d, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) { d[off + i] = (short) (8000 * Math.sin(ph)); ph += 2 * Math.PI * Bands.FREQ[band] / 44100; }
                return n;
            }
        });
        a = Screens.launch();
        Screens.click(a, "咪");
        Screens.click(a, "▶ 播放");
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertFalse(engine().playing());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.await(() -> engine().inLevelDb() > -120);
        Screens.await(() -> engine().spectrum()[Bands.N - 1] != 0f);   // 整份頻譜算完
        float[] s = engine().spectrum();
        int top = 0;
        for (int i = 1; i < s.length; i++) if (s[i] > s[top]) top = i;
        assertEquals(band, top);
        Screens.await(() -> shown().contains("輸入"));
    }

    @Test public void outsideRoutesToOuterBusAndSwitchKeepsPlaying() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Screens.addBuses(am);
        a = Screens.launch();
        Screens.click(a, "車外");
        Screens.click(a, "▶ 播放");
        AudioTrack t = ReflectionHelpers.getField(engine(), "track");
        assertEquals("BUS12_OUTER_NOTIFY", t.getPreferredDevice().getAddress());
        assertTrue(shown(), shown().contains("車外 · 播放中"));

        Screens.click(a, "車內");
        assertTrue(engine().playing());
        t = ReflectionHelpers.getField(engine(), "track");
        assertEquals("BUS00_MEDIA", t.getPreferredDevice().getAddress());
        assertTrue(shown(), shown().contains("車內 · 播放中"));
    }
}
