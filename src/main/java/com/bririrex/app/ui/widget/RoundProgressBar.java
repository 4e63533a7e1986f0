/*
 * Draws a circular progress indicator: setProgress clamps its value into 0 to MAX and asks for a
 * redraw, and onDraw fits the largest square inside the padding, centres it, and strokes a full
 * ring and then the progress arc over it. Both paints share one stroke width set at construction,
 * which onDraw reads back to inset the oval.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.app.ui.util.DisplayUtils;

/**
 * Round progress: a grey ring with a blue arc from the top, clockwise, for 0-100. <br> <br>
 * Values out of 0-100 are drawn as the nearest end (-1, used to mark a failed run, draws an empty
 * ring).
 */
public class RoundProgressBar extends View {
    public static final int MAX = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // One width for both paints, so the arc lies exactly on the ring.
        float stroke = DisplayUtils.dip2px(context, 3);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.parseColor("#33007DFF"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#007DFF"));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // Inset by half the stroke so the stroke stays inside the square; for a 100x60 view with
        // no padding and a 6 px stroke, size is 60, left 20, top 0, and the oval is 23,3 to 77,57.
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        if (progress > 0) {
            // Angle 0 is three o'clock, so -90 starts at the top; progress 25 sweeps 360*25/100 =
            // 90 degrees.
            canvas.drawArc(oval, -90, 360f * progress / MAX, false, progressPaint);
        }
    }
}
