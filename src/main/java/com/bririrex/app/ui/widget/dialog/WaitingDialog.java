/*
 * Shows a progress indicator with a message, either as a standalone dialog under a caller-chosen
 * tag or as a shared instance kept under the fixed tag "general_waiting_dlg". The static helpers
 * all lock on one object and look that instance up through VDialog by tag, so creating, retitling
 * and dismissing it happen one at a time.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 等待对话框
 */
public class WaitingDialog extends VDialog {

    /**
     * Both are set to WRAP_CONTENT by initSize and become the layout params passed to
     * setContentView.
     */
    private int width;
    private int height;
    
    private View bar;
    private TextView text;
    private View rootView;
    
    public WaitingDialog(Context context, String tag, String message) {
        this(context, tag, message, false);
    }
    
    /**
     * grayStyle swaps the root background for the gray drawable. The view lookups must follow
     * setContentView because the dialog's findViewById searches its content view.
     */
    public WaitingDialog(Context context, String tag, String message, boolean grayStyle) {
        super(context, tag);
        initSize(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_dialog_waiting_dlg, null);
        if (grayStyle) {
            rootView.setBackgroundResource(R.drawable.wait_progress_gray_bg);
        }
        setContentView(rootView, new ViewGroup.LayoutParams(width, height));
        text = (TextView) findViewById(R.id.waitting_text);
        bar = findViewById(R.id.wait_progress);
        updateText(message);
    }
    
    private void initSize(final Context context){
        width = ViewGroup.LayoutParams.WRAP_CONTENT;
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    /**
     * Any message that StringUtils.isEmpty accepts is replaced with "" before it is set.
     */
    public void updateText(String message) {
        if (StringUtils.isEmpty(message)) {
            message = "";
        }
        text.setText(message);
    }
    
    /**
     * Hiding uses GONE, so the bar gives up its space.
     */
    public void setProgressBarVisible(boolean visible) {
        if (visible) {
            bar.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.GONE);
        }
    }
    
    //=====================================================================
    //单例的"正在处理"对话框
    private static final Object lock = new Object();
    
    public static WaitingDialog createGeneralDialog(Context context, String message) {
        return createGeneralDialog(context, message, false);
    }
    
    /**
     * Reuses the shared instance when one is found, ignoring the new context and grayStyle and
     * only refreshing its text. Otherwise it builds a new one. This method does not call show.
     */
    public static WaitingDialog createGeneralDialog(Context context, String message, boolean grayStyle) {
        synchronized (lock) {
            VDialog tmpDlg = getDialog();
            WaitingDialog retDlg = null;
            if (tmpDlg == null) {
                retDlg = new WaitingDialog(context, "general_waiting_dlg", message, grayStyle);
            } else {
                retDlg = (WaitingDialog) tmpDlg;
            }
            retDlg.updateText(message);
            
            return retDlg;
        }
    }
    
    /**
     * Does nothing when no shared instance is found.
     */
    public static void updateGeneralDialogText(String message) {
        synchronized (lock) {
            VDialog tmpDlg = getDialog();
            if (tmpDlg == null) {
                return;
            }
            ((WaitingDialog) tmpDlg).updateText(message);
        }
    }
    
    public static void dismissGeneralDialog() {
        synchronized (lock) {
            VDialog dlg = getDialog();
            if(null != dlg){
            	dlg.dismiss();	
            }
        }
    }
    
    private static VDialog getDialog() {
        return getDialog("general_waiting_dlg");
    }
}
