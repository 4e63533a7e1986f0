/*
 * Builds a dialog from a layout with cancel and confirm labels, a checkbox and a content text,
 * sized to the screen's shorter side; cancel dismisses it, while the confirm label and checkbox
 * are left public for the caller to wire.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;

/**
 *业务主题或者公共dialog
 */
public class CheckBoxDlg extends VDialog {

    public TextView cancelTv;
    public TextView confrimTv;
    public CheckBox checkBox;
    private TextView contentTV;

    private int dlgWidth;

    public CheckBoxDlg(Context context) {
        super(context, "waiting_cancel_dlg");
        View dialogView = View.inflate(context, R.layout.layout_checkbox_dialog, null);
        this.cancelTv = (TextView) dialogView.findViewById(R.id.tv_cancel);
        this.confrimTv = (TextView) dialogView.findViewById(R.id.tv_confirm);
        this.checkBox = (CheckBox) dialogView.findViewById(R.id.cb_agree_privacy);
        this.contentTV = (TextView) dialogView.findViewById(R.id.tv_content);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width is the shorter screen side: 1080 for a 1080×2340 portrait screen and also 1080
        // in landscape, where width 2340 exceeds height 1080; the factor 1f leaves the value
        // unchanged.
        dlgWidth = (int) (metrics.widthPixels * 1f);
        if (metrics.widthPixels > metrics.heightPixels) {
            dlgWidth = (int) (metrics.heightPixels * 1f);
        }
        this.setContentView(dialogView, new ViewGroup.LayoutParams(dlgWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        //取消按钮点击事件
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling dismiss after super closes the dialog whatever the inherited back handling did.
        dismiss();
    }

}
