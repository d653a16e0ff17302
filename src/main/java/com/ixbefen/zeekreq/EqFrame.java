/*
 * Draws a rounded-rectangle frame as a Drawable. Each draw fills the inset rectangle with a dark
 * base colour. When on, it then draws a wide translucent yellow halo whose strength follows pulse,
 * and a stroke coloured from YELLOW and YELLOW_HOT according to pulse; when off, it draws a grey
 * BASE stroke. setOn and setPulse store state and request a redraw.
 */
package com.ixbefen.zeekreq;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 圓角矩形邊框：先填底色；開啟時畫黃色外暈及隨 pulse 變亮的黃線，關閉時畫灰線。
 */
public final class EqFrame extends Drawable {
    public static final int YELLOW = 0xFFFFC24B;       // 開啟態線色
    public static final int YELLOW_HOT = 0xFFFFF0A8;   // pulse 最亮時線色
    public static final int BASE = 0xFF7A828E;         // 關閉態線色
    private static final int FILL = 0xFF14171C;        // 底色
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean on;          // 是否開啟態
    private float pulse;         // 0..1 呼吸強度
    private final float stroke;  // 線寬（像素，至少 2）
    private final float radius;  // 圓角半徑（像素）

    public EqFrame(float strokePx, float radiusPx) {
        // Stroke is at least 2 px and radius at least 0, whatever is passed in.
        this.stroke = Math.max(2f, strokePx);
        this.radius = Math.max(0f, radiusPx);
    }

    public void setOn(boolean on) { this.on = on; invalidateSelf(); }
    public boolean isOn() { return on; }

    public void setPulse(float v) {
        // Values outside 0..1 are clamped, so the halo term 0.10 + pulse × 0.22 stays between 0.10
        // and 0.32.
        this.pulse = Math.max(0f, Math.min(1f, v));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        // 向內縮，令外暈不被邊界裁掉
        bounds.inset(stroke * 0.75f, stroke * 0.75f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(FILL);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        if (on) {
            // 寬而半透明的線作外暈，透明度隨 pulse 變化
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke * 2.4f);
            paint.setColor(Ui.alpha(YELLOW, 0.10f + pulse * 0.22f));
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
        // 實線：開啟態黃色隨 pulse 變亮，關閉態灰色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(on ? Ui.mix(YELLOW, YELLOW_HOT, pulse) : BASE);
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
