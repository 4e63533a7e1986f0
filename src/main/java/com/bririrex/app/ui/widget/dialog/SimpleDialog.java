package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;

/**
 * Question dialog: a message, a close icon, cancel and confirm. <br> <br>
 * Each of the three reports to the listener with this dialog; the listener decides whether to
 * dismiss.
 */
public class SimpleDialog extends VDialog implements View.OnClickListener {

    private TextView tvSimpleDes;
    private OnSimpleDialogClickListener listener;

    public SimpleDialog(Context context) {
        super(context, "Simple_Dialog");
        View rootView = View.inflate(context, R.layout.widget_simple_dialog, null);
        tvSimpleDes = (TextView) rootView.findViewById(R.id.tv_content);
        rootView.findViewById(R.id.iv_close).setOnClickListener(this);
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.tv_confirm).setOnClickListener(this);
        // 85% of the shorter screen side, so it fits in both orientations.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.85f);
        setContentView(rootView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setSimpleDes(String des) {
        tvSimpleDes.setText(des);
    }

    public void setSimpleDialogClickListener(OnSimpleDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            dismiss();
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_close) {
            listener.onClose(this);
        } else if (id == R.id.tv_cancel) {
            listener.onCancel(this);
        } else if (id == R.id.tv_confirm) {
            listener.onConfirm(this);
        }
    }

    public interface OnSimpleDialogClickListener {
        void onClose(SimpleDialog simpleDialog);

        void onCancel(SimpleDialog simpleDialog);

        void onConfirm(SimpleDialog simpleDialog);
    }
}
