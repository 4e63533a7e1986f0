/*
 * Shows a content view as a bottom-anchored popup over an activity and dims that activity's whole
 * window while it is up. Every show entry point posts one message to a weak handler, which then
 * sets the window alpha, calls the display listener's onShow and shows the popup at the bottom of
 * the decor view. The popup registers itself as its own dismiss listener, so each dismissal
 * restores full opacity and calls onDismiss; the public setOnDismissListener is emptied so no
 * caller can replace that hook.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.widget.WeakHandler;

public class BottomDialog extends PopupWindow implements View.OnKeyListener, PopupWindow.OnDismissListener{
    private static final String TAG = "BottomDialog";
    /** 显示消息ID */
    private static final int       ID_HANDLER_SHOW            = 6688;
    /** 是否点击空白处消失 */
    private boolean                isOutsideTouchDismiss      = false;
    /** 设置背景色 */
    private boolean                backgroundAlphaEnable      = true;
    /** 设置透明度 */
    private float                  bgAlpha                    = 0.8f;
    protected Activity             activity;
    /** 显示界面主View */
    private View                   showView;
    private int                    virtualBarHeigh;
    /** 回退事件发生后取消showing回调事件 */
    private boolean                isOnBackActionCancel       = false;


    private OnDisplayListener    listener;

    public BottomDialog(Activity activity, final View showView) {
        this.activity = activity;
        setAnimationStyle(R.style.widget_dialog_bottom_style);
        setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(showView);
        this.showView = showView;
        this.showView.setOnKeyListener(this);
        // The base class method is called directly because this class's override discards its
        // argument.
        super.setOnDismissListener(this);
    }

    /**
     * Unlike the two-argument constructor, this one lowers the activity's alpha at construction,
     * using the field default 0.8, before show is called.
     */
    public BottomDialog(Activity activity, final View showView, boolean fullHeight) {
        this.activity = activity;
        setBackgroundAlpha(bgAlpha);
        if (fullHeight) {
            setAnimationStyle(R.style.widget_dialog_bottom_style);
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        else {
            setAnimationStyle(R.style.widget_dialog_bottom_style);
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setContentView(showView);
        this.showView = showView;
        this.showView.setOnKeyListener(this);
        super.setOnDismissListener(this);
    }

    /**
     * 设置：按返回键时关闭弹窗
     */
    public void setOnBackActionCancel(boolean isOnBackActionCancel){
        this.isOnBackActionCancel = isOnBackActionCancel;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event){
        // With back handling off or the popup hidden, false lets the key go on; only a back
        // key-down dismisses, so the matching key-up also returns false.
        if (!isOnBackActionCancel || !isShowing()){
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            if ((keyCode == KeyEvent.KEYCODE_BACK) && isShowing()){
                dismiss();
                return true;
            }
        }
        return false;
    }

    public int getMeasuredHeight() {
        try {
            // Measuring with UNSPECIFIED on both axes yields the size the content wants with no
            // limits; if measuring throws, the popup's own set size is returned instead.
            showView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return showView.getMeasuredHeight();
        } catch (Exception e) {
            return super.getHeight();
        }
    }

    public int getMeasuredWidth() {
        try {
            showView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return showView.getMeasuredWidth();
        } catch (Exception e) {
            return super.getWidth();
        }
    }

    /**
     * 是否点击空白处消失
     */
    public void setOutsideTouchDismiss(boolean isOutsideTouchDismiss) {
        this.isOutsideTouchDismiss = isOutsideTouchDismiss;
        if (isOutsideTouchDismiss) {
            setOutsideTouchable(true);
            setFocusable(true);
            // An existing background is kept; one is supplied only when none is set.
            if (null == getBackground()) {
                setBackgroundDrawable(activity.getResources().getDrawable(
                        R.drawable.comm_empty_inexist));
            }
        } else {
            // Turning the option off clears any background but leaves outside-touchable and
            // focusable as they were.
            setBackgroundDrawable(null);
        }
    }

    /**
     * 设置虚拟按键高度值
     */
    public void setVirtualBarHeigh(int h) {
        this.virtualBarHeigh = h;
    }

    /**
     * 背景色是否可用
     */
    public void setBackgroundAlphaEnable(boolean enable) {
        this.backgroundAlphaEnable = enable;
    }

    /**
     * 设置背景灰色程度
     */
    public void setBgAlpha(float bgAlpha) {
        // Read when the show message is handled, so a change takes effect at the next show, not on
        // a popup already up.
        this.bgAlpha = bgAlpha;
    }

    /**
     * 背景色
     */
    private void setBackgroundAlpha(float bgAlpha) {
        VLog.v(TAG,"setBackgroundAlpha"+" bgAlpha = "+bgAlpha);
        // When disabled, this skips both the dimming at show and the restore to 1.0 in onDismiss.
        if (!backgroundAlphaEnable)
            return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // This is the opacity of the whole activity window, so 0.8 makes it 80% opaque; the
        // FLAG_DIM_BEHIND added above is never cleared in this class.
        lp.alpha = bgAlpha; // 0.0-1.0
        activity.getWindow().setAttributes(lp);
    }

    private WeakHandler<BottomDialog> uiHandler = new WeakHandler<BottomDialog>(this) {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Two quick show calls post two messages; the first shows the popup, the second
                // finds it showing and does nothing.
                if (msg.what == ID_HANDLER_SHOW && !isShowing()) {
                    View rootview = activity.getWindow().getDecorView();
                    // 设置背景灰色程度
                    setBackgroundAlpha(bgAlpha);
                    if (listener != null)
                        listener.onShow();
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // Calling the base method avoids this class's override, which would only post
                    // another show message.
                    BottomDialog.super.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);

                }
            } catch (Exception e) {
                // The popup did not open: the screen is not left dimmed.
                setBackgroundAlpha(1.0f);
            }
        }
    };

    public void show() {
        uiHandler.sendEmptyMessage(ID_HANDLER_SHOW);
    }

    @Override
    public void showAsDropDown(View anchor) {
        show();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        show();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setOnDisplayListener(OnDisplayListener listener) {
        this.listener = listener;
    }

    public interface OnDisplayListener {
        void onShow();

        void onDismiss();
    }

    @Override
    public void onDismiss() {
        // 恢复为不透明状态
        setBackgroundAlpha(1.0f);
        // Runs for every dismissal, including back key and outside touch, because this instance
        // was registered as the dismiss listener in both constructors.
        if (listener != null)
            listener.onDismiss();
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
    }
}
