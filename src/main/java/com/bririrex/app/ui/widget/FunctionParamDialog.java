package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.view.View;

import com.bririrex.app.WheelView;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.fennera.ddppluginmain.R;

/**
 * Bottom dialog to pick one value of a setting. <br> <br>
 * The caller fills the WheelView (R.id.wheel_view) of the view it passes; confirm (R.id.tv_confirm)
 * closes the dialog and reports the selected position and text, cancel (R.id.tv_cancel) closes it
 * and reports the cancel.
 */
public class FunctionParamDialog extends BottomDialog implements View.OnClickListener {

    private final WheelView wheelView;
    private OnDialogClickListener onDialogClickListener;

    public FunctionParamDialog(Activity activity, View showView, boolean fullHeight) {
        super(activity, showView, fullHeight);
        wheelView = (WheelView) showView.findViewById(R.id.wheel_view);
        showView.findViewById(R.id.tv_confirm).setOnClickListener(this);
        showView.findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    public void setOnClickListener(OnDialogClickListener listener) {
        this.onDialogClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (onDialogClickListener == null) {
            return;
        }
        if (v.getId() == R.id.tv_confirm) {
            onDialogClickListener.onConfirm(wheelView.getSelectedIndex(), wheelView.getSelectedItem());
        } else {
            onDialogClickListener.onCancel();
        }
    }

    public interface OnDialogClickListener {
        void onConfirm(int index, String content);

        void onCancel();
    }
}
