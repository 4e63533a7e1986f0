/*
 * Asks for a new password twice and hands it to a listener once both fields are filled and match.
 * Clicks on confirm, cancel and the eye icon all go through onClick. The eye icon toggles whether
 * the first field masks its text. When a check fails, a short toast is shown. On success the
 * listener gets the trimmed password, and this class does not dismiss the dialog in that case.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.ui.util.VToast;

/**
 * 修改Wifi密码的dialog
 */

public class WifiPswModifyDlg extends VDialog implements View.OnClickListener {
    private TextView confrimTv;
    private TextView cancelTv;
    private EditText pswEt;
    private EditText pswConfirmEt;
    private ImageView hideIv;
    private Context context;
    private int dlgWidth;
    private OnConfirmClickListener onConfirmClickListener;

    public interface OnConfirmClickListener {
        void onConfirmListener(String psw);
    }

    /**
     * Creates the dialog under the given tag without inflating the layout, so the views, context
     * and width stay unset here.
     */
    public WifiPswModifyDlg(final Context context, final String tag) {
        super(context, tag);
    }

    public WifiPswModifyDlg(final Context context) {
        // Uses the same tag as the cancellable waiting dialog.
        super(context, "waiting_cancel_dlg");
        this.context = context;

        View rootView = View.inflate(context, R.layout.layout_modify_wifi_psw, null);

        cancelTv = (TextView) rootView.findViewById(R.id.tv_cancel);
        confrimTv = (TextView) rootView.findViewById(R.id.tv_confirm);
        pswEt = (EditText) rootView.findViewById(R.id.et_wifi_psw);
        pswConfirmEt = (EditText) rootView.findViewById(R.id.et_wifi_psw_2);
        hideIv = (ImageView) rootView.findViewById(R.id.iv_hide);

        setDlgSize();
        setContentView(rootView, new ViewGroup.LayoutParams(dlgWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        initListener();
    }

    /**
     * Width is 80% of the shorter screen side. For example, on a 1080x1920 screen it is
     * (int)(1080*0.8)=864. In landscape at 1920x1080 the height of 1080 is used, which gives the
     * same 864.
     */
    private void setDlgSize() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        dlgWidth = (int) (dm.widthPixels * 0.8);
        if (dm.widthPixels > dm.heightPixels) {
            dlgWidth = (int) (dm.heightPixels * 0.8);
        }
    }

    private void initListener() {
        confrimTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        hideIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                modifyPsw();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.iv_hide:
                hidePsw();
                break;
            default:
                break;
        }
    }

    private void hidePsw() {
        // Relies on PasswordTransformationMethod.getInstance() returning one shared object, so the
        // identity check detects the masked state. Any other method counts as shown and gets
        // masked.
        if (pswEt.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
            hideIv.setImageResource(R.drawable.ic_eye_off);
            pswEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            hideIv.setImageResource(R.drawable.ic_eye_on);
            pswEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void setOnConfirmClickListener(OnConfirmClickListener onConfirmClickListener) {
        this.onConfirmClickListener = onConfirmClickListener;
    }

    /**
     * Both values are trimmed before the checks, so input made only of spaces counts as empty and
     * surrounding spaces never reach the listener. For example, " abc " and "abc" match, and "abc"
     * is delivered.
     */
    private void modifyPsw() {
        String psw = pswEt.getText().toString().trim();
        String confirmPsw = pswConfirmEt.getText().toString().trim();
        if (TextUtils.isEmpty(psw) || TextUtils.isEmpty(confirmPsw)) {
            VToast.makeShort(context.getString(R.string.title_input_no_empty));
            return;
        }

        if (!psw.equals(confirmPsw)) {
            VToast.makeShort(context.getString(R.string.title_input_inconsistent));
            return;
        }

        if (null != onConfirmClickListener) {
            onConfirmClickListener.onConfirmListener(psw);
        }
    }
}
