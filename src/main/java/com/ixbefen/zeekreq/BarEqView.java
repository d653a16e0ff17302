/*
 * Custom view that draws the 14 band gains from dsp as bars around a centre 0 dB line on a fixed
 * ±10 dB grid, and turns touches into gain edits. onSizeChanged must run first: it sets the
 * gutter, padding and column width that dbY, bandX, drawing and touch mapping share, and both
 * onDraw and onTouchEvent do nothing while colW is still zero. Down or move picks the band under
 * the finger and a half-dB gain and reports it through Listener.onGain. Lifting reports that
 * band's dsp value once through onCommit.
 */
package com.ixbefen.zeekreq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * 14 段手動 EQ 圖。
 * 拖曳：X 取所在段、Y 對應 dB，帶固定範圍與段值標籤。
 */
public class BarEqView extends View {

    // 色彩組
    public static final int BG = 0xFF0D110D;
    public static final int PANEL = 0xFF1A1F16;
    public static final int TRACK = 0xFF2A3025;
    public static final int LINE = 0xFF1E2418;
    public static final int NEON = 0xFFB6FF3B;
    public static final int BAR_DIM = 0xFF4B5A3A;
    public static final int TXT = 0xFFFFFFFF;
    public static final int TXT_DIM = 0xFFA0A89A;
    public static final int BADGE_LINE = 0xFF3A4A2A;

    /**
     * Bar heights and the committed value are read from dsp.get on every draw and release, not
     * from values stored in this view.
     */
    private final Dsp dsp;
    private String sysName = "";

    private float[] freqs;
    private boolean[] real;
    private float[] spec;

    // 停用時長條改色
    private boolean engOn = true;

    /**
     * Display density set in onSizeChanged; every size below is a dp figure multiplied by it.
     */
    private float d;           // 密度
    private float gutter;      // 左側 dB 刻度欄
    private float padTop, padBottom;
    private float plotW;       // 繪圖區寬
    private float colW;        // 每段欄寬
    private float top, bottom; // dB 座標範圍（像素）
    private float zeroY;

    /**
     * -1 means no band is highlighted. It is set by touch or by setActiveBand, which does not
     * range-check.
     */
    private int active = -1;
    private boolean dragging;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    private Listener lis;

    public interface Listener {
        void onGain(int idx, float db);
        void onCommit(int idx, float db); // 拖曳放開
        void onActive(int idx);
    }

    public BarEqView(Context c, Dsp dsp) {
        super(c);
        this.dsp = dsp;
        setWillNotDraw(false);
    }

    public void setListener(Listener l) { this.lis = l; }
    public void setSysInfo(float[] f, String name) {
        this.freqs = f; this.sysName = name == null ? "" : name; invalidate();
    }
    public void setRealBands(boolean[] m) { this.real = m; invalidate(); }
    public void setSpectrum(float[] db) { this.spec = db; invalidate(); }
    // 目前無作用
    public void setShowCurve(boolean on) { }
    public void setMicMode(boolean on) { }
    public void setEngineOn(boolean on) { this.engOn = on; invalidate(); }
    public void markDirty() { invalidate(); }
    public int activeBand() { return active; }
    public void setActiveBand(int i) { active = i; invalidate(); }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        // Worked layout for h=400 and d=2: top=36, bottom=340, zeroY=188, and with w=400
        // plotW=400-92-20=288 and colW≈20.6.
        d = getResources().getDisplayMetrics().density;
        gutter = 46 * d;
        padTop = 18 * d; padBottom = 30 * d;
        top = padTop; bottom = h - padBottom;
        float right = 10 * d;
        plotW = w - gutter - right;
        colW = plotW / Bands.N;
        zeroY = (top + bottom) / 2f;
    }

    private float dbY(float db) {
        float span = (bottom - top) / 2f;
        // Keeps the divisor at least 1; with MAX_DB at 10, using the layout above, +5 dB maps to
        // 188 - 5/10*152 = 112.
        float range = Math.max(1f, Bands.MAX_DB);
        return zeroY - db / range * span;
    }

    private float bandX(int i) {
        return gutter + colW * i + colW / 2f;
    }

    @Override
    public void onDraw(Canvas cv) {
        super.onDraw(cv);
        // Nothing is drawn before the first size pass or when the plot has no width.
        if (colW <= 0f) return;

        // 背景 grid：固定 dB 刻度
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, d * 0.6f));
        p.setColor(LINE);
        // Lines step down by 3 from +10: 10, 7, 4, 1, -2, -5, -8. The next value, -11, is below
        // -10.01, so the loop stops and no line is drawn at -10.
        for (float db = Bands.MAX_DB; db >= Bands.MIN_DB - 0.01f; db -= 3f) {
            float y = dbY(db);
            cv.drawLine(gutter, y, gutter + plotW, y, p);
        }
        // 0dB 中線稍亮
        p.setColor(0xFF2F3A2A);
        cv.drawLine(gutter, zeroY, gutter + plotW, zeroY, p);

        // 左側刻度文字
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(11 * d);
        p.setColor(TXT_DIM);
        cv.drawText(String.format(Locale.US, "+%.0f", Bands.MAX_DB), 6 * d, top + 12 * d, p);
        cv.drawText(String.format(Locale.US, "%.0f", Bands.MIN_DB), 6 * d, bottom, p);
        cv.drawText("0", 6 * d, zeroY + 4 * d, p);

        // 長條
        float w = colW * 0.58f;
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < Bands.N; i++) {
            float db = dsp.get(i);
            float x = bandX(i);
            boolean on = i == active;
            float yv = dbY(db);
            int c = on ? NEON : BAR_DIM;
            p.setColor(c);
            // The bar always spans from its gain to the zero line, upward for boosts and downward
            // for cuts.
            r.set(x - w / 2f, Math.min(yv, zeroY), x + w / 2f, Math.max(yv, zeroY));
            float rc = 3 * d;
            float minH = 6 * d;
            // Bars shorter than 6 dp grow about their centre, so a 0 dB band still shows as a
            // small pill.
            if (r.height() < minH) {
                float cy = (r.top + r.bottom) / 2f;
                r.top = cy - minH / 2f;
                r.bottom = cy + minH / 2f;
            }
            // With the engine off, duller shades replace the colours; the active band keeps the
            // brighter of the two.
            if (!engOn) c = on ? 0xFF6E8A46 : 0xFF2E3626;  // 停用時改色
            p.setColor(c);
            cv.drawRoundRect(r, rc, rc, p);
            // 峰值小圓標記
            if (Math.abs(db) >= 0.5f) {
                p.setColor(on ? NEON : (db >= 0f ? 0xFF7E9A5A : 0xFF8A6A4A));
                float mk = 6 * d;
                float my = db >= 0f ? yv - mk : yv + mk;
                cv.drawCircle(x, my, 2.2f * d, p);
            }
        }

        // 段值標籤：放在長條外側
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(10 * d);
        for (int i = 0; i < Bands.N; i++) {
            float db = dsp.get(i);
            // Bands within 0.5 dB of zero get no value label. The rest print to whole dB, so +3.5
            // shows as "+4".
            if (Math.abs(db) < 0.5f) continue;
            float x = bandX(i);
            float yv = dbY(db);
            float ty = db >= 0f ? yv - 2 * d : yv + 2 * d;
            p.setColor(db >= 0f ? NEON : 0xFFFF8A5B);
            cv.drawText(String.format(Locale.US, db >= 0f ? "+%.0f" : "%.0f", db),
                    x, (db >= 0f) ? ty - 3 * d : ty + 9 * d, p);
        }

        // 頻率標籤
        p.setColor(TXT_DIM);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(10 * d);
        for (int i = 0; i < Bands.N; i++) {
            float x = bandX(i);
            cv.drawText(Bands.LABEL[i], x, bottom + 16 * d, p);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Without layout, touches are not consumed.
        if (colW <= 0f) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                // X maps to a column by truncation: with gutter 92 and colW 20, x=150 gives
                // 58/20=2.9, which is band 2. Touches in the gutter or past the right edge clamp
                // to the end bands.
                int idx = (int) ((e.getX() - gutter) / colW);
                if (idx < 0) idx = 0;
                if (idx >= Bands.N) idx = Bands.N - 1;
                float span = Math.max(1f, (bottom - top) / 2f);
                // This is the inverse of dbY: y=112 with zeroY 188 and span 152 gives (76/152)*10
                // = +5 dB, then it is clamped to ±10.
                float db = (zeroY - e.getY()) / span * Math.max(1f, Bands.MAX_DB);
                if (db > Bands.MAX_DB) db = Bands.MAX_DB;
                if (db < Bands.MIN_DB) db = Bands.MIN_DB;
                // Snaps to half-dB steps: 3.26 becomes round(6.52)/2 = 3.5.
                db = Math.round(db * 2f) / 2f; // 0.5dB 刻度
                boolean bandChanged = idx != active;
                active = idx;
                dragging = true;
                if (lis != null) {
                    // active 只在變段時通知
                    lis.onGain(idx, db);
                    if (bandChanged) lis.onActive(idx);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging && active >= 0 && lis != null) {
                    // 放開時提交一次
                    lis.onCommit(active, dsp.get(active));
                }
                // Clearing the flag stops a later up or cancel without a new down from committing
                // again.
                dragging = false;
                return true;
            }
            default:
                // Other actions, such as extra pointers, are left unconsumed.
                return false;
        }
    }
}
