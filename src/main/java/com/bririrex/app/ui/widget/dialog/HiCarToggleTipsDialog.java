/*
 * Shows a tip dialog with one message and two text buttons, laid out at its content's size. The
 * buttons are public and get no listeners here, so the caller wires their clicks and may relabel
 * the dismiss button through setTvDismiss. The message can be set from a string or from a resource
 * id.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;

public class HiCarToggleTipsDialog extends VDialog {

private View mRootView;
    protected Context context;
    private TextView mTvSimpleTipText;
    public TextView tvConfirm, tvDismiss;

    public HiCarToggleTipsDialog(Context context) {
        super(context, "Simple_Tip_Dialog");
        this.context = context;
        mRootView = View.inflate(context, R.layout.dialog_hicar_toggle_tip_layout, null);
        mTvSimpleTipText = (TextView)mRootView.findViewById(R.id.tv_content);
        tvConfirm = (TextView) mRootView.findViewById(R.id.tv_confirm);
        tvDismiss = (TextView) mRootView.findViewById(R.id.tv_dismiss);
        setViewLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Replaces the content view with the same inflated root, so it can be called again to resize
     * the dialog.
     */
    public void setViewLayoutParams(int width,int height) {
        setContentView(mRootView,new ViewGroup.LayoutParams(width,height));
    }

    public void setSimpleTipText(int strId) {
        setSimpleTipText(context.getString(strId));
    }
    public void setSimpleTipText(String title) {
        mTvSimpleTipText.setText(title);
    }
    @Override
    public void show() {
        super.show();
    }

    public void setTvDismiss(String title){
        tvDismiss.setText(title);
    }
}
