/*
 * Shows a waiting message with a progress bar and a cancel button, and records whether the user
 * cancelled. Text and button updates always travel as messages through uiHandler, and show or
 * dismiss calls made off the main thread are forwarded to it, so view changes run on the handler's
 * looper. A cancel disables the button, then runs onCancel and dismisses through the same queue.
 * Subclasses override onCancel to react, and callers can poll isCancel.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;

/**
 * 可手动取消的等待对话框
 * 
 */
public class WaittingCancelDlg extends VDialog {
    
    private View cancel;
    private TextView text;
    private ProgressBar progressBar;
    /**
     * Set once by setManualCancel and never reset, so a second cancel is ignored.
     */
    private boolean isCancel;
    
    private TextView mBtnSimpleCancel ;

    private int width;
    private int height;
    
    public WaittingCancelDlg(Context context, String message) {
        super(context, "waiting_cancel_dlg");
        View rootView = View.inflate(context, R.layout.widget_dialog_waiting_cancel, null);
        
        width = ViewGroup.LayoutParams.WRAP_CONTENT;
		height = ViewGroup.LayoutParams.WRAP_CONTENT;

        cancel = rootView.findViewById(R.id.cancel_btn);
        text = (TextView) rootView.findViewById(R.id.waitting_text);
        progressBar = (ProgressBar) rootView.findViewById(R.id.wait_progress);
        text.setText(message);
        setContentView(rootView, new ViewGroup.LayoutParams(width, height));
        
        initListen();
    }

    /**
     * 设置监听事件
     */
    private void initListen() {
        cancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setManualCancel();
            }
        });
    }
    
    /**
     * 对话框是否被手动取消
     * 
     * @return isCancel
     */
    public boolean isCancel() {
        return isCancel;
    }
    
    public void updateContentText(String content){
    	Message msg = uiHandler.obtainMessage(UPATE_TEXT,content);
    	uiHandler.sendMessage(msg);
    }
    
    public void setCancelButtonEnable(boolean enable){
    	Message msg = uiHandler.obtainMessage(UPATE_BUTTON,Boolean.valueOf(enable));
    	uiHandler.sendMessage(msg);
    }
    
    /**
     * Example: a first click sets isCancel, queues an UPATE_BUTTON(false) message, then posts the
     * runnable. The handler runs them in that order, so the button is hidden before onCancel and
     * dismiss run. A second click returns at once.
     */
    public void setManualCancel() {
        if (isCancel) {
            return;
        }
        isCancel = true;
        setCancelButtonEnable(false);
        uiHandler.post(new Runnable() {
            
            @Override
            public void run() {
                onCancel();
                dismiss();
            }
        });
    }
    
    /**
     * 对话框被手动取消时的回调
     */
    public void onCancel(){
    }
    
    private static final int UPATE_TEXT = 0;
    private static final int UPATE_BUTTON = 1;
    private static final int DISMISS_DLG = 2;
    private static final int SHOW_DLG = 3;
    private static final int SHOW_TIME_DLG = 4;
    /**
     * Created with the no-argument Handler constructor during field initialization, so it binds to
     * the looper of the thread that constructs the dialog, and every message below runs there.
     */
    private Handler uiHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPATE_TEXT:
              text.setText((String)msg.obj);
                break;
            // A value of true makes the button clickable and visible. A value of false makes it
            // unclickable and INVISIBLE, so it keeps its space. The optional simple button gets
            // the inverse selected state.
            case UPATE_BUTTON:
                cancel.setClickable((Boolean)msg.obj);
                cancel.setVisibility((Boolean)msg.obj ? View.VISIBLE : View.INVISIBLE);
                if (mBtnSimpleCancel != null) {
                    mBtnSimpleCancel.setSelected(!(Boolean)msg.obj);
                    mBtnSimpleCancel.setClickable((Boolean)msg.obj);
                }
                break;
            case DISMISS_DLG:
                // Calls the VDialog versions directly, which skips the overrides below that would
                // post again.
                WaittingCancelDlg.super.dismiss();
                break;
            case SHOW_DLG:
                VDialog.dismissDialog("waiting_cancel_dlg");
                WaittingCancelDlg.super.show();
                break;
            case SHOW_TIME_DLG:
                VDialog.dismissDialog("waiting_cancel_dlg");
                WaittingCancelDlg.super.show(msg.arg1);
            default:
                break;
            }
        };
    };
    
    @Override
    public void dismiss() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.dismiss();
        } else {
            final Message msg = uiHandler.obtainMessage(DISMISS_DLG);
            uiHandler.sendMessage(msg);
        }
    }
    
    @Override
    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Clears any dialog VDialog holds under this class's tag before showing, on both the
            // direct and the forwarded path.
            VDialog.dismissDialog("waiting_cancel_dlg");
            super.show();
        } else {
            final Message msg = uiHandler.obtainMessage(SHOW_DLG);
            uiHandler.sendMessage(msg);
        }
    }
    
    @Override
    public void show(int timeout) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            VDialog.dismissDialog("waiting_cancel_dlg");
            super.show(timeout);
        } else {
            final Message msg = uiHandler.obtainMessage(SHOW_TIME_DLG);
            // The timeout travels in arg1 because a Message carries no other int field for it.
            msg.arg1 = timeout;
            uiHandler.sendMessage(msg);
        }
       
    }

    /**
     * Unlike setCancelButtonEnable, this changes visibility at once on the calling thread and
     * leaves clickability alone.
     */
    public void setCancelButtonInvisible() {
       cancel.setVisibility(View.INVISIBLE);
        
    }
}
