/*
 * Draws a pill-shaped update button whose content depends on a state code. Idle states show a grey
 * pill with a label, while the two busy states show an outlined pill partly filled in proportion
 * to percent. setState and setPercent store the value and invalidate, so onDraw repaints.
 * onSizeChanged keeps width and height 2 dp smaller than the view, and shapes are drawn from the 1
 * dp inset up to those limits. The busy fill composites two offscreen bitmaps so the bar is
 * clipped to the rounded shape.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.p2p.P2PManager;

/**
 * description：升级时界面提示
 */
public class UpdateLoadingView extends View {
    /**
     * State codes read by onDraw; any other value draws nothing, because the switch has no default
     * branch.
     */
    public static final int UPDATE_STATE_DOWNLOAD = 0;
    public static final int UPDATE_STATE_DOWNLOADING = 1;
    public static final int UPLOAD_STATE_DOWNLOAD = 2;
    public static final int UPLOADING_STATE_DOWNLOAD = 3;
    public static final int UPLOADING_STATE_FINISH = 4;

    private int width;
    private int height;
    private int state = 0;
    /**
     * Fraction from 0 to 1, shown truncated to a whole percentage, so 0.456 is drawn as 45%.
     */
    private float percent = 0;
    private Paint mPaint = new Paint();
    private Paint paintStrokePaint = new Paint();
    /**
     * Shared by the idle pill and both offscreen bitmaps, so each use sets its colour immediately
     * before drawing.
     */
    private Paint fillStrokePaint;
    private Paint textPaint;





    public UpdateLoadingView(Context context) {
        this(context, null);
    }

    public UpdateLoadingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpdateLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paintStrokePaint.setAntiAlias(true);
        paintStrokePaint.setColor(getResources().getColor(R.color.color_b3ccea));
        paintStrokePaint.setStyle(Paint.Style.STROKE);
        paintStrokePaint.setStrokeWidth(DisplayUtils.dip2px(context, 1));

        fillStrokePaint = new Paint();
        fillStrokePaint.setAntiAlias(true);
        fillStrokePaint.setColor(getResources().getColor(R.color.color_ffffff));
        fillStrokePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.color_007dff));
        textPaint.setTextSize(DisplayUtils.dip2px(getContext(), 14));
        textPaint.setTextAlign(Paint.Align.CENTER);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (state) {
            case UPDATE_STATE_DOWNLOADING:
                showPercentView(canvas);
                textPaint.setColor(getResources().getColor(R.color.color_000000));
                // textPaint is centre-aligned, so x is the middle, and a baseline at half the
                // height plus half the text size roughly centres the text vertically.
                canvas.drawText((int) (percent * 100) + "%", width / 2, height / 2 + textPaint.getTextSize() / 2, textPaint);
                break;
            case UPDATE_STATE_DOWNLOAD:
                textPaint.setColor(getResources().getColor(R.color.color_007dff));
                fillStrokePaint.setColor(getResources().getColor(R.color.color_0d000000));
                canvas.drawRoundRect(strokeWidth(), strokeWidth(), width, height, height / 2, height / 2, fillStrokePaint);
                canvas.drawText("下载", width / 2, height / 2 + textPaint.getTextSize() / 2, textPaint);
                break;
            case UPLOAD_STATE_DOWNLOAD:
                // Resetting percent here means a later busy state starts with an empty bar unless
                // setPercent is called again.
                percent = 0;
                textPaint.setColor(getResources().getColor(R.color.color_007dff));
                fillStrokePaint.setColor(getResources().getColor(R.color.color_0d000000));
                canvas.drawRoundRect(strokeWidth(), strokeWidth(), width, height, height / 2, height / 2, fillStrokePaint);
                // isConnecting is read only when the view redraws, so the label switches between
                // its two texts only after an invalidate.
                canvas.drawText(P2PManager.getInstance().isConnecting ? "连接中" : "传输", width / 2, height / 2 + textPaint.getTextSize() / 2, textPaint);
                break;
            case UPLOADING_STATE_DOWNLOAD:
                showPercentView(canvas);
                textPaint.setColor(getResources().getColor(R.color.color_000000));
                canvas.drawText("传输中", width / 2, height / 2 + textPaint.getTextSize() / 2, textPaint);
                break;
            case UPLOADING_STATE_FINISH:
                textPaint.setColor(getResources().getColor(R.color.color_007dff));
                fillStrokePaint.setColor(getResources().getColor(R.color.color_0d000000));
                canvas.drawRoundRect(strokeWidth(), strokeWidth(), width, height, height / 2, height / 2, fillStrokePaint);
                canvas.drawText("升级", width / 2, height / 2 + textPaint.getTextSize() / 2, textPaint);
                break;

        }

    }


    private void showPercentView(Canvas canvas) {
        canvas.drawRoundRect(strokeWidth(), strokeWidth(), width, height, height / 2, height / 2, paintStrokePaint);

        // The fill is drawn inside a saved layer, so the blend mixes only the two bitmaps and not
        // the outline or whatever lies behind the view.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(makeDst(), 0, 0, mPaint);
        // With SRC_ATOP the blue rectangle keeps only pixels where the white pill is opaque, so
        // the bar takes the rounded ends; restoreToCount then composites the layer.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(makeSRC(), 0, 0, mPaint);
        // Cleared because mPaint draws the destination bitmap again on the next frame, which needs
        // normal drawing.
        mPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);



    }

    private Bitmap makeDst() {
        fillStrokePaint.setColor(getResources().getColor(R.color.color_ffffff));
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawRoundRect(strokeWidth(), strokeWidth(), width, height, height / 2, height / 2, fillStrokePaint);
        return bitmap;
    }

    private Bitmap makeSRC() {
        fillStrokePaint.setColor(getResources().getColor(R.color.color_33007dff));
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // At percent 0.5 and width 200, the rectangle ends 100 px past the 1 dp inset.
        c.drawRect(strokeWidth(), strokeWidth(), strokeWidth() + width * percent, height, fillStrokePaint);
        return bitmap;
    }

    private int strokeWidth() {
        return DisplayUtils.dip2px(getContext(), 1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w - DisplayUtils.dip2px(getContext(), 1) * 2;
        height = h - DisplayUtils.dip2px(getContext(), 1) * 2;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public int getState() {
        return state;
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }
}
