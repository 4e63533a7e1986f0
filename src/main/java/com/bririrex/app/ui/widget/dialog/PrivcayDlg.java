/*
 * Shows a privacy consent dialog whose text holds a tappable link between the last 《 and 》 marks,
 * and whose confirm works only once the agreement box is checked. Each outcome (agree, disagree,
 * link tap, back press) is reported through OnAgreeClickListener. The click handlers call the
 * listener without a null check, so it must be set before the user can interact.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.utils.VLog;

public class PrivcayDlg extends VDialog {
    private TextView confrimTv;
    private TextView cancelTv;
    private TextView contentTV;
    private CheckBox checkBox;
    private int dlgWidth = 0;
    private Context context;
    private OnAgreeClickListener onAgreeClickListener;

    public PrivcayDlg(Context context) {
        super(context, "waiting_cancel_dlg");
        this.context = context;
        View view = View.inflate(context,R.layout.layout_privacy_dialog,null);
        cancelTv = (TextView)view.findViewById(R.id.tv_cancel);
        confrimTv = (TextView)view.findViewById(R.id.tv_confirm);
        checkBox = view.findViewById(R.id.cb_agree_privacy);
        contentTV = view.findViewById(R.id.tv_content);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
         // Width is the shorter screen side: the full width in portrait, the full height in
         // landscape; height follows the content.
         dlgWidth = (int) (displayMetrics.widthPixels * 1f);
        if(displayMetrics.widthPixels > displayMetrics.heightPixels) {
            dlgWidth = (int) (displayMetrics.heightPixels * 1f);

        }
        setContentView(view, new ViewGroup.LayoutParams(dlgWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        SpannableString  spannableString = new SpannableString(context.getString(R.string.title_privacy_content));
        // The span runs from the last 《 to one past the last 》, covering both marks: if they sit
        // at 10 and 20, the span is 10 to 21 exclusive. The string must contain both marks, with 《
        // first.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.control_activated_text));
                ds.setUnderlineText(false);
            }
            @Override
            public void onClick(View widget) {
                VLog.v("VDialog","ClickableSpan");
                onAgreeClickListener.onclickPrivcyUrl();
            }
        },context.getString(R.string.title_privacy_content).lastIndexOf("《"),context.getString(R.string.title_privacy_content).lastIndexOf("》")+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentTV.setText(spannableString);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        contentTV.setMovementMethod(LinkMovementMethod.getInstance());

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onAgreeClickListener.onDisAgree();
            }
        });

        confrimTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the box unchecked the tap does nothing: the dialog stays open and no
                // listener runs.
                if (!checkBox.isChecked()){
                    return;
                }
                dismiss();
                onAgreeClickListener.onAgreeClick();
            }
        });
        // The confirm label's color only signals whether the box is checked; the actual gate is
        // the isChecked test in the confirm handler.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    confrimTv.setTextColor(context.getResources().getColor(R.color.control_activated_text));
                }else {
                    confrimTv.setTextColor(context.getResources().getColor(R.color.color_007DFF_40));
                }
            }
        });
    }

    /**
     * Only registers the name with the superclass: no layout, views or listeners are set up.
     */
    public PrivcayDlg(Context context, String dlgName) {
        super(context,dlgName);
    }

    public void setOnAgreeClickListener(OnAgreeClickListener onAgreeClickListener){
         this.onAgreeClickListener = onAgreeClickListener;
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the press first; the listener is told afterwards, and here a
        // missing listener is tolerated.
        super.onBackPressed();
        if (onAgreeClickListener!=null){
            onAgreeClickListener.onBackPress();
        }
    }

    public interface  OnAgreeClickListener{
        void onAgreeClick();
        void onDisAgree();
        void onclickPrivcyUrl();
        void onBackPress();
    }

}
