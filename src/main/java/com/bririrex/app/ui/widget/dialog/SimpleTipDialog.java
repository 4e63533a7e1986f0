package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;

/**
 * Tip dialog with one message and one button. <br> <br>
 * The caller wires the button (tvDismiss) and may relabel it; back and outside taps do not close
 * the dialog, so the tip is always answered through the button.
 */
public class SimpleTipDialog extends VDialog {

    private TextView tvSimpleTipText;
    public TextView tvDismiss;

    public SimpleTipDialog(Context context) {
        super(context, "Simple_Tip_Dialog");
        View rootView = View.inflate(context, R.layout.widget_simple_tip_dialog, null);
        tvSimpleTipText = (TextView) rootView.findViewById(R.id.tv_content);
        tvDismiss = (TextView) rootView.findViewById(R.id.tv_dismiss);
        // 85% of the shorter screen side, so it fits in both orientations.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.85f);
        setContentView(rootView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(false);
    }

    public void setSimpleTipText(String text) {
        tvSimpleTipText.setText(text);
    }

    public void setTvDismiss(String text) {
        tvDismiss.setText(text);
    }
}
