/*
 * Shows a date picker and a 24-hour time picker as a bottom popup over an activity. Show calls
 * post a message to a weak handler, which dims the activity window to 0.8 when outside-touch
 * dismissal is on, calls onShow and shows the popup at the bottom of the decor view. The popup is
 * its own dismiss listener: on dismissal it copies the picker values into its fields, restores
 * opacity under the same condition and calls onDismiss.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.widget.WeakHandler;

public class DateTimePickerDialog extends PopupWindow implements PopupWindow.OnDismissListener{
    /** 显示消息ID */
    private static final int       ID_HANDLER_SHOW            = 6688;
    /** 是否点击空白处消失 */
    private boolean                isOutsideTouchDismiss      = true;
    /** 设置背景色 */
    private boolean                backgroundAlphaEnable      = true;
    private Activity                 activity;
    /** 显示界面主View */
    private View                   showView;
    /*
     * 日期选择控件
     * */
    private DatePicker datePicker;
    /*
     * 时间选择控件
     * */
    private TimePicker timePicker;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int sec;
    /*
     * 日期更改监听器
     * */
    public interface OnDateTimeChangedListener{
        void onDateTimeChanged(int year, int month, int day, int hour, int min, int sec);
    }

    private OnDateTimeChangedListener dateTimeChangedListener;


    private OnDisplayListener    listener;

    public DateTimePickerDialog(Activity activity) {
        this.activity = activity;
        setAnimationStyle(R.style.widget_dialog_bottom_style);
        setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //初始化view
        showView = activity.getLayoutInflater().inflate(R.layout.date_time_pick_layout,null);
        datePicker = (DatePicker) showView.findViewById(R.id.datepicker);
        // Dates before the moment of construction cannot be picked, and the minimum stays fixed at
        // that instant however long the object lives.
        datePicker.setMinDate(System.currentTimeMillis());
        timePicker = (TimePicker)showView.findViewById(R.id.timepicker);
        timePicker.setIs24HourView(true);
        setContentView(showView);
        // Called on the base class because this class's override ignores its argument.
        super.setOnDismissListener(this);
    }


    public int getMeasuredHeight() {
        try {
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
            // Unlike BottomDialog, focusable is not set here.
            if (null == getBackground()) {
                setBackgroundDrawable(activity.getResources().getDrawable(
                        R.drawable.comm_empty_inexist));
            }
        } else {
            setBackgroundDrawable(null);
        }
    }

    /**
     * 背景色是否可用
     */
    public void setBackgroundAlphaEnable(boolean enable) {
        this.backgroundAlphaEnable = enable;
    }

    /**
     * 背景色
     */
    private void setBackgroundAlpha(float bgAlpha) {

        // Only the window alpha changes here; no dim flag is added.
        if (!backgroundAlphaEnable)
            return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        activity.getWindow().setAttributes(lp);
    }

    private WeakHandler<DateTimePickerDialog> uiHandler = new WeakHandler<DateTimePickerDialog>(this) {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == ID_HANDLER_SHOW && !isShowing()) {
                    View rootview = activity.getWindow().getDecorView();
                    // 设置背景灰色程度
                    if (isOutsideTouchDismiss)
                        setBackgroundAlpha(0.8f);
                    if (listener != null)
                        listener.onShow();
                    // The base method is called directly; this class's override would only post
                    // another message.
                    DateTimePickerDialog.super.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);

                }
            } catch (Exception e) {}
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

    public void setDateTimeChangedListener(OnDateTimeChangedListener dateChangedListener){
        this.dateTimeChangedListener = dateChangedListener;
    }

    public interface OnDisplayListener {
        public void onShow();

        public void onDismiss();
    }

    @Override
    public void onDismiss() {
        year = datePicker.getYear();
        // DatePicker months are zero-based, so January is 0; the hour is 0 to 23 in the 24-hour
        // view.
        month = datePicker.getMonth();
        day = datePicker.getDayOfMonth();
        hour = timePicker.getCurrentHour();
        min = timePicker.getCurrentMinute();
        sec =  timePicker.getCurrentMinute();
        // 恢复为不透明状态
        if (isOutsideTouchDismiss)
            setBackgroundAlpha(1.0f);
        if (listener != null)
            listener.onDismiss();
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
    }
}
