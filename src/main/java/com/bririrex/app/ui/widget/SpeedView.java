/*
 * Draws a speedometer gauge from the view's width and height: a 240-degree track with 25 ticks, a
 * progress arc, and the speed as a number with a unit label. setSpeed turns a speed into a sweep
 * and animates sweepAngle from the value on screen, invalidating on each frame. onDraw paints the
 * grey track and ticks, then a wide inner band split into a translucent filled part and a light
 * remainder. It then overdraws the reached part of the track and ticks in the progress colour. The
 * number is read back from sweepAngle on every draw, so it counts along with the arc.
 */
package com.bririrex.app.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.ui.util.DisplayUtils;

/**
 * Canvas angles run clockwise from 3 o'clock, so the gauge starts at 150 degrees (lower left) and
 * ends at 390, the same direction as 30 degrees (lower right), leaving the gap at the bottom.
 */
public class SpeedView extends View {
    //速度
    private float speed = 0;

    //圆弧角度
    private final int START_ANGLE = 150;
    //圆弧显示角度
    private final int MAX_SWEEP_ANGLE = 240;
    //圆弧结束角度
    private final int MAX_ANGLE = (START_ANGLE + MAX_SWEEP_ANGLE);

    /**
     * Filled extent in degrees, 0 to 240 for speeds 0 to 120, so each 10-degree tick stands for 5
     * speed units.
     */
    private int sweepAngle;

    private final int MAX_SPEED = 120;


    //颜色
    private int defaultColor, progressColor, circleColor, speedColor;
    /**
     * progressPaint is shared by the inner band in onDraw and by the outer arc and ticks in
     * drawProgress, and each sets its own stroke width and colour before drawing.
     */
    private Paint paint, progressPaint, circlePaint, speedPaint, unitPaint;

    private int width, height;
    private int mCenterX, mCenterY;

    private RectF trackRect, bandRect;
    private Context context;

    public SpeedView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SpeedView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SpeedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        defaultColor = getResources().getColor(R.color.color_cccccc);
        progressColor = getResources().getColor(R.color.color_007DFF);
        speedColor = getResources().getColor(R.color.color_000000);
        circleColor=getResources().getColor(R.color.color_F3F8FC);
        paint = new Paint();
        progressPaint = new Paint();
        speedPaint = new Paint();
        unitPaint=new Paint();
        circlePaint=new Paint();
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(defaultColor);
        paint.setAntiAlias(true);

        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(5);
        progressPaint.setStyle(Paint.Style.STROKE);

        speedPaint.setTextSize(DisplayUtils.dip2px(context, 20));
        speedPaint.setStyle(Paint.Style.STROKE);
        speedPaint.setColor(speedColor);
        speedPaint.setFakeBoldText(true);
        speedPaint.setAntiAlias(true);

        unitPaint.setTextSize(DisplayUtils.dip2px(context, 12));
        unitPaint.setStyle(Paint.Style.STROKE);
        unitPaint.setColor(getResources().getColor(R.color.color_99000000));
        unitPaint.setAntiAlias(true);



        circlePaint.setStrokeWidth(25);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
        height = getHeight();
        mCenterX = width / 2;
        mCenterY = height / 2;

           // The 5 px inset keeps the 5 px track stroke inside the view. The inner rectangle at 28
           // px, with the 40 px stroke set below, gives a band from 8 to 48 px in from the edges.
           trackRect = new RectF(5, 5, width - 5, height - 5);
        bandRect = new RectF(28, 28, width - 28, height - 28);
        canvas.drawArc(trackRect, START_ANGLE, MAX_SWEEP_ANGLE, false, paint);
        progressPaint.setStrokeWidth(40);
        progressPaint.setColor(getResources().getColor(R.color.color_007DFF_40));

        canvas.drawArc(bandRect, START_ANGLE, sweepAngle, false, progressPaint);
        circlePaint.setStrokeWidth(40);
        // This arc starts where the filled band ends and sweeps 390 - (150 + sweepAngle) = 240 -
        // sweepAngle degrees, so the two always cover the whole band; at sweepAngle 100 that is
        // 100 degrees filled and 140 remaining.
        canvas.drawArc(bandRect, START_ANGLE+sweepAngle, MAX_ANGLE-(START_ANGLE+sweepAngle), false, circlePaint);

        // drawProgress must come after drawLine so the blue arc and ticks land on top of the grey
        // ones.
        drawLine(canvas);
        drawSpeedText(canvas);
        drawProgress(canvas);
        drawUnitText(canvas);
    }

    /**
     * 根据度数获取 角度点
     */
    public float[] getCoordinatePoint(int radius, float angle) {
        // Every branch amounts to centre + (cos, sin) * radius for a canvas angle in degrees, with
        // y growing downwards; angles above 270, such as 390, fall into the last branch. For
        // centre (150, 150), radius 100 and angle 150, arcAngle becomes 30 degrees, giving (63.4,
        // 200).
        float[] point = new float[2];

        double arcAngle = Math.toRadians(angle); //将角度转换为弧度
        if (angle < 90) {
            point[0] = (float) (width/2 + Math.cos(arcAngle) * radius);
            point[1] = (float) (mCenterY + Math.sin(arcAngle) * radius);
        } else if (angle == 90) {
            point[0] = mCenterX;
            point[1] = mCenterY + radius;
        } else if (angle > 90 && angle < 180) {
            arcAngle = Math.PI * (180 - angle) / 180.0;
            point[0] = (float) (mCenterX - Math.cos(arcAngle) * radius);
            point[1] = (float) (mCenterY + Math.sin(arcAngle) * radius);
        } else if (angle == 180) {
            point[0] = mCenterX - radius;
            point[1] = mCenterY;
        } else if (angle > 180 && angle < 270) {
            arcAngle = Math.PI * (angle - 180) / 180.0;
            point[0] = (float) (mCenterX - Math.cos(arcAngle) * radius);
            point[1] = (float) (mCenterY - Math.sin(arcAngle) * radius);
        } else if (angle == 270) {
            point[0] = mCenterX;
            point[1] = mCenterY - radius;
        } else {
            arcAngle = Math.PI * (360 - angle) / 180.0;
            point[0] = (float) (mCenterX + Math.cos(arcAngle) * radius);
            point[1] = (float) (mCenterY - Math.sin(arcAngle) * radius);
        }
        return point;
    }

    private void drawProgress(Canvas canvas) {
        progressPaint.setStrokeWidth(4);
        progressPaint.setColor(progressColor);
        canvas.drawArc(trackRect, START_ANGLE, sweepAngle, false, progressPaint);



        // Uses the same 25 positions as drawLine but stops at the first tick past the current
        // sweep. With sweepAngle 45, ticks 0 to 4 (150 to 190 degrees) are recoloured and 200
        // breaks the loop.
        for (int i = 0; i <= 24; i++) {
            int angle = START_ANGLE + i * 10;
            if (angle > START_ANGLE + sweepAngle)
                break;
            int outerRadius = width / 2 - 6;
            float[] outerPoint = getCoordinatePoint(outerRadius, angle);
            int shortTickRadius = width / 2 - 25;
            float[] shortTickPoint = getCoordinatePoint(shortTickRadius, angle);
            int longTickRadius = width / 2 - 35;
            float[] longTickPoint = getCoordinatePoint(longTickRadius, angle);
            // Every fourth tick (i = 0, 4, ..., 24) is a long mark from 6 to 35 px inside the
            // edge, one per 20 speed units; the rest run from 6 to 25 px.
            if (i % 4 == 0) {
                canvas.drawLine(outerPoint[0], outerPoint[1], longTickPoint[0], longTickPoint[1], progressPaint);
            } else
                canvas.drawLine(outerPoint[0], outerPoint[1], shortTickPoint[0], shortTickPoint[1], progressPaint);
        }
    }

    private void drawLine(Canvas canvas) {
        for (int i = 0; i <= 24; i++) {
            int angle = START_ANGLE + i * 10;
            int outerRadius = width / 2 - 6;
            float[] outerPoint = getCoordinatePoint(outerRadius, angle);
            int shortTickRadius = width / 2 - 25;
            float[] shortTickPoint = getCoordinatePoint(shortTickRadius, angle);
            int longTickRadius = width / 2 - 35;
            float[] longTickPoint = getCoordinatePoint(longTickRadius, angle);
            if (i % 4 == 0) {
                canvas.drawLine(outerPoint[0], outerPoint[1], longTickPoint[0], longTickPoint[1], paint);
            } else
                canvas.drawLine(outerPoint[0], outerPoint[1], shortTickPoint[0], shortTickPoint[1], paint);
        }
    }

    public void setSpeed(float speed) {
        // this.speed is set to the target below and replaced by the displayed value on each draw,
        // so a call during a running animation starts from what is shown. A speed of 60 targets 60
        // / 120 * 240 = 120 degrees.
        int oldSweepAngle = (int) (this.speed / MAX_SPEED * MAX_SWEEP_ANGLE);
        sweepAngle = (int) (speed / MAX_SPEED * MAX_SWEEP_ANGLE);
        ValueAnimator animator = ValueAnimator.ofInt(oldSweepAngle, sweepAngle);
        animator.setDuration(600);
        this.speed = speed;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * 绘制速度
     *
     * @param canvas
     */
    private void drawSpeedText(Canvas canvas) {
        // Derived from the animated sweep rather than the value given to setSpeed, so sweepAngle
        // 120 shows 60; a quarter of the text width serves as the vertical offset.
        speed = (float) sweepAngle / MAX_SWEEP_ANGLE * MAX_SPEED;
        float speedWidth = speedPaint.measureText("" + (int) speed);
        canvas.drawText("" + (int) speed, mCenterX - speedWidth / 2, mCenterY + speedWidth / 4, speedPaint);
    }

    private void drawUnitText(Canvas canvas) {
        float unitWidth = unitPaint.measureText("km/h");
        canvas.drawText("km/h", mCenterX - unitWidth / 2, mCenterY + height/4 , unitPaint);
    }
}
