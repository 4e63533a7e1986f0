/*
 * Draws a scrolling picker whose only position state is offset, a pixel scroll where offset /
 * itemHeight is the row in the middle band. Touch handling moves offset directly while dragging;
 * on release fling or snapTo start the Scroller, and computeScroll copies its position back into
 * offset each frame until it stops. onDraw derives the selected row by rounding offset, fades rows
 * by distance from the centre, and draws that row's tip under the wheel, with onMeasure reserving
 * room for the tallest tip.
 */
package com.bririrex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.bririrex.app.ui.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: a vertical list of texts that scrolls (drag, fling or tap on a row) and always
 * settles with one item in the middle band, the selected one. <br> <br>
 * With tips (one per item) the tip of the selected item is shown under the wheel.
 */
public class WheelView extends View {
    /** Rows on screen: the selected one in the middle, two above and two below */
    private static final int VISIBLE_ITEMS = 5;
    private static final int SNAP_DURATION_MS = 250;

    private final List<String> items = new ArrayList<String>();
    private final List<String> tips = new ArrayList<String>();

    /**
     * 44dp row height in pixels; every resting offset is a multiple of it.
     */
    private final int itemHeight;
    private final int tipMargin;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint selectedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tipPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    /** Scroll position in px: item i is in the middle when offset == i * itemHeight */
    private float offset;
    /**
     * Y of ACTION_DOWN, for the touch-slop test; lastY is the previous event's Y, for per-move
     * deltas.
     */
    private float downY;
    private float lastY;
    private boolean isDragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemHeight = DisplayUtils.dip2px(context, 44);
        tipMargin = DisplayUtils.dip2px(context, 12);
        textPaint.setTextSize(DisplayUtils.dip2px(context, 16));
        textPaint.setColor(Color.parseColor("#99000000"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setTextSize(DisplayUtils.dip2px(context, 20));
        selectedPaint.setColor(Color.parseColor("#007DFF"));
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        tipPaint.setTextSize(DisplayUtils.dip2px(context, 13));
        tipPaint.setColor(Color.parseColor("#99000000"));
        linePaint.setColor(Color.parseColor("#E2E2E2"));
        linePaint.setStrokeWidth(DisplayUtils.dip2px(context, 1));
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    /**
     * New items without tips; the selection stays where it was when it still fits.
     */
    public void setItems(List<String> list) {
        setItems(list, null);
    }

    public void setItems(List<String> list, List<String> tipList) {
        // Read before the lists change, so the old selection is clamped to the new size: index 7
        // with a new list of 5 items becomes 4, and any index with an empty list becomes 0.
        int selected = getSelectedIndex();
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        tips.clear();
        if (tipList != null) {
            tips.addAll(tipList);
        }
        setSeletion(selected);
        // New tips can change the measured height.
        requestLayout();
    }

    /**
     * Selects the item at index; an index out of the list (such as -1 for "not known") selects the
     * nearest end.
     */
    public void setSeletion(int index) {
        // Stops a running fling or snap, otherwise computeScroll would overwrite the new offset on
        // the next frame.
        scroller.forceFinished(true);
        offset = clampIndex(index) * itemHeight;
        invalidate();
    }

    public int getSelectedIndex() {
        // Nearest row: with itemHeight 132 and offset 200, 200 / 132 ≈ 1.52 rounds to 2.
        return clampIndex(Math.round(offset / itemHeight));
    }

    /**
     * The selected text, or null without items.
     */
    public String getSelectedItem() {
        return items.isEmpty() ? null : items.get(getSelectedIndex());
    }

    private int clampIndex(int index) {
        // With no items this is max(0, min(index, -1)) = 0, so callers still get 0 and must check
        // emptiness themselves, as getSelectedItem does.
        return Math.max(0, Math.min(index, items.size() - 1));
    }

    private float maxOffset() {
        // Limit for drags and flings; 0 for zero or one item.
        return Math.max(0, items.size() - 1) * itemHeight;
    }

    private int wheelHeight() {
        return itemHeight * VISIBLE_ITEMS;
    }

    /**
     * The layout of a tip at this width, or null for an empty tip.
     */
    private StaticLayout tipLayout(String tip, int width) {
        if (tip == null || tip.length() == 0 || width <= 0) {
            return null;
        }
        return new StaticLayout(tip, tipPaint, width, Layout.Alignment.ALIGN_CENTER, 1.1f, 0f, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // UNSPECIFIED carries no usable size, so 240dp is used.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            width = DisplayUtils.dip2px(getContext(), 240);
        }
        // The tip area is as high as the highest tip, so the view does not jump while scrolling.
        int tipHeight = 0;
        int textWidth = width - getPaddingLeft() - getPaddingRight();
        for (String tip : tips) {
            StaticLayout layout = tipLayout(tip, textWidth);
            if (layout != null) {
                // tipMargin is added only when at least one tip has text, so without tips the view
                // is just the wheel.
                tipHeight = Math.max(tipHeight, layout.getHeight() + tipMargin);
            }
        }
        int height = wheelHeight() + tipHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted height unless the parent's spec is exact or smaller.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        float centerX = (left + right) / 2f;
        float centerY = getPaddingTop() + wheelHeight() / 2f;
        // The middle band that marks the selection
        canvas.drawLine(left, centerY - itemHeight / 2f, right, centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(left, centerY + itemHeight / 2f, right, centerY + itemHeight / 2f, linePaint);

        int selected = getSelectedIndex();
        // Row range to draw, with one spare row at each end for rows partly in view: an offset of
        // 2.5 rows gives floor 2, first = 2 - 2 - 1 = -1 and last = 6, and the loop starts at 0.
        int first = (int) Math.floor(offset / itemHeight) - VISIBLE_ITEMS / 2 - 1;
        int last = first + VISIBLE_ITEMS + 2;
        canvas.save();
        // Clipping keeps the spare rows out of the padding and the tip area.
        canvas.clipRect(left, getPaddingTop(), right, getPaddingTop() + wheelHeight());
        for (int i = Math.max(0, first); i <= last && i < items.size(); i++) {
            float y = centerY + i * itemHeight - offset;
            // Rows fade out towards the edges of the wheel
            float distance = Math.min(1f, Math.abs(y - centerY) / (wheelHeight() / 2f));
            // The highlight follows the rounded index, so it moves to the next row once the scroll
            // passes halfway.
            TextPaint paint = i == selected ? selectedPaint : textPaint;
            int alpha = paint.getAlpha();
            paint.setAlpha((int) (alpha * (1f - 0.7f * distance)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Shifting by half of ascent + descent centres the glyphs vertically on y.
            canvas.drawText(items.get(i), centerX, y - (fm.ascent + fm.descent) / 2f, paint);
            // The paints are shared by all rows, so the faded alpha must be undone.
            paint.setAlpha(alpha);
        }
        canvas.restore();

        // Tips may be fewer than items; rows beyond the tip list show none.
        if (selected < tips.size()) {
            StaticLayout layout = tipLayout(tips.get(selected), right - left);
            if (layout != null) {
                canvas.save();
                canvas.translate(left, getPaddingTop() + wheelHeight() + tipMargin);
                layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items the gesture is not consumed.
        if (items.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a fling or snap in progress, so the wheel can be caught
                // mid-motion.
                scroller.forceFinished(true);
                downY = event.getY();
                lastY = downY;
                isDragging = false;
                // Keep the drag inside the wheel even in a scrolling parent
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Until the finger moves past touch slop the gesture stays a tap and offset is
                // untouched.
                if (!isDragging && Math.abs(event.getY() - downY) > touchSlop) {
                    isDragging = true;
                }
                if (isDragging) {
                    // Offset moves against the finger: dragging down by 30px lowers offset by 30,
                    // bringing earlier rows into the middle, clamped to 0..maxOffset.
                    offset = Math.max(0, Math.min(maxOffset(), offset - (event.getY() - lastY)));
                    invalidate();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    // Units of 1000 give pixels per second, capped at the platform maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // Negated because an upward swipe (negative y velocity) must raise offset.
                        fling((int) -velocity);
                    } else {
                        snapTo(getSelectedIndex());
                    }
                } else {
                    // A tap on a row selects it
                    float centerY = getPaddingTop() + wheelHeight() / 2f;
                    // Rows between the tap and the centre: a tap 160px below with itemHeight 132
                    // gives round(1.21) = 1, the next item.
                    int rows = Math.round((event.getY() - centerY) / itemHeight);
                    snapTo(clampIndex(getSelectedIndex() + rows));
                    performClick();
                }
                // The tracker lives for one gesture and is obtained again on the next event.
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                snapTo(getSelectedIndex());
                recycleVelocityTracker();
                return true;
            default:
                return true;
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Flings, then ends exactly on the item nearest to where the fling would stop.
     */
    private void fling(int velocityY) {
        scroller.fling(0, Math.round(offset), 0, velocityY, 0, 0, 0, Math.round(maxOffset()));
        // The fling end is computed at once and moved to the nearest row: a final 350 with
        // itemHeight 132 gives round(2.65) = 3, so the fling ends at 396.
        int index = clampIndex(Math.round((float) scroller.getFinalY() / itemHeight));
        scroller.setFinalY(index * itemHeight);
        invalidate();
    }

    private void snapTo(int index) {
        int start = Math.round(offset);
        // Scrolls from the rounded offset by the exact distance to the row's offset.
        scroller.startScroll(0, start, 0, index * itemHeight - start, SNAP_DURATION_MS);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing; each frame copies the Scroller's position into
        // offset and asks for another frame until the animation ends.
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            invalidate();
        }
    }
}
