/*
 * Shows a message dialog with an optional title, a scrollable message, a hint line and confirm and
 * cancel buttons. It is sized either by explicit pixels or from the display plus extra room for
 * the buttons. The cancel button marks the dialog as cancelled, runs the onCancel hook and both
 * cancel listeners, then closes it; the confirm button does nothing until a listener is set. Show,
 * dismiss and content updates may be called from any thread: off the main thread they are posted
 * to uiHandler, which performs them through the superclass. Showing first asks the superclass to
 * close dialogs under the same name this one registers with.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.utils.VCallBack;

/**
 * 简单的消息显示提示框
 *
 */
public class InfoSimpleDlg extends VDialog{
    public TextView text;
    private TextView cancel;
    public TextView confirm;
    private TextView hint;
    private TextView firstTextTv;
    private TextView secondTextTv;
    private Button btnOpenWechat;
    public TextView title;
    private DisplayMetrics dm;
    private Callback callback;
    private View viewDialog;
    /**
     * Set to true only by the cancel button and never reset, so isCancel reports whether the user
     * ever cancelled.
     */
    private boolean isCancel;
    private VCallBack cancleCallBack;
    private int dlgWidth;
    private int dlgHeight;

    /**
     * Message codes for uiHandler; each maps to one case in handleMessage.
     */
    private static final int UPATE_TEXT =0;
    private static final int UPATE_BUTTON =1;
    private static final int DISMISS_DLG =2;
    private static final int SHOW_DLG =3;
    private static final int SHOW_TIME_DLG =4;


    public void setCancleCallBack(VCallBack cancleCallBack) {
        this.cancleCallBack = cancleCallBack;
    }

    /**
     *
     * @param context
     * @param content 显示的文本
     * @param dlgWidth
     * @param dlgHeight
     */
    public InfoSimpleDlg(Context context, String content,int dlgWidth, int dlgHeight) {
        super(context,"waiting_cancel_dlg");
        this.dlgWidth = dlgWidth;
        this.dlgHeight = dlgHeight;
        this.dm = context.getResources().getDisplayMetrics();
        // Sizes the dialog to the caller's exact width and height in pixels, then looks up views
        // on the dialog itself.
        viewDialog = View.inflate(context, R.layout.info_dialog_two_btn, null);
        setContentView(viewDialog, new ViewGroup.LayoutParams(dlgWidth,dlgHeight));
        title = (TextView) findViewById(androidx.media.R.id.title);
        cancel = (TextView) findViewById(R.id.cancel_btn);
        confirm = (TextView) findViewById(R.id.confirm_btn);
        text = (TextView) findViewById(R.id.info_text);
        hint = (TextView) findViewById(R.id.hint_text);
        text.setText(content);//设置页面初始显示文本
        // Lets a long message scroll inside the text view.
        text.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.initListen();
    }

    /**控制文字是否居中
     * @param isCenter
     * isCenter:true 居中，false:不做处理
     */
    public void setContentTextCenter(boolean isCenter) {
        if (isCenter && null != text) {
            text.setGravity(Gravity.CENTER);
        }
    }

    /**获得消息view
     * @return TextView
     */
    public TextView getMsgTextView() {
        if (null != text) {
            return text;
        } else
            return null;
    }

    /**
     *
     * @param context
     * @param content
     * @param style 1、2：高度增加1.5倍按钮高度；3：高度增加3倍按钮高度
     */
    public InfoSimpleDlg(Context context, String content, int style) {
        super(context,"waiting_cancel_dlg");
        this.dm = context.getResources().getDisplayMetrics();
        this.viewDialog = View.inflate(context, R.layout.info_dialog_two_btn, null);
        // Takes 80 percent of the width and 30 percent of the height. In landscape the two bases
        // swap, so a 2340x1080 screen gives width (int)(1080*0.8)=864 and height
        // (int)(2340*0.3)=702, the same as a 1080x2340 portrait screen.
        int width = (int) (dm.widthPixels * 0.8);
        int height = (int) (dm.heightPixels * 0.3);

        if(dm.widthPixels > dm.heightPixels) {
            width = (int) (dm.heightPixels * 0.8);
            height = (int) (dm.widthPixels * 0.3);
        }
        title = (TextView) viewDialog.findViewById(androidx.media.R.id.title);
        cancel = (TextView) viewDialog.findViewById(R.id.cancel_btn);
        confirm = (TextView) viewDialog.findViewById(R.id.confirm_btn);
        text = (TextView) viewDialog.findViewById(R.id.info_text);
        hint = (TextView) viewDialog.findViewById(R.id.hint_text);
        text.setText(content);//设置页面初始显示文本
        text.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The confirm button is measured unconstrained before layout so that its natural height is
        // known here.
        confirm.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int confirmHeight =  confirm.getMeasuredHeight();
        // Styles 1 and 2 add 1.5 button heights, style 3 adds 3, and any other style adds nothing.
        // With a 100-pixel button, 702 becomes 852 or 1002, and the compound assignment truncates
        // the double result back to int.
        if (style == 1 || style ==2) {
            height += confirmHeight * 1.5;
        }else if (style== 3){
            height += confirmHeight * 3;
        }

        this.setContentView(viewDialog, new ViewGroup.LayoutParams(width, height));
        this.initListen();
    }

    /**
     * Same sizing as the String constructor, but keeps the spans of the given styled text.
     */
    public InfoSimpleDlg(Context context, SpannableStringBuilder content, int style) {
        super(context, "waiting_cancel_dlg");
        this.dm = context.getResources().getDisplayMetrics();
        this.viewDialog = View.inflate(context, R.layout.info_dialog_two_btn, null);
        int width = (int) (dm.widthPixels * 0.8);
        int height = (int) (dm.heightPixels * 0.3);
        if(dm.widthPixels > dm.heightPixels) {
            width = (int) (dm.heightPixels * 0.8);
            height = (int) (dm.widthPixels * 0.3);
        }
        title = (TextView) viewDialog.findViewById(androidx.media.R.id.title);
        cancel = (TextView) viewDialog.findViewById(R.id.cancel_btn);
        confirm = (TextView) viewDialog.findViewById(R.id.confirm_btn);
        text = (TextView) viewDialog.findViewById(R.id.info_text);
        hint = (TextView) viewDialog.findViewById(R.id.hint_text);
        text.setText(content);//设置页面初始显示文本
        text.setMovementMethod(ScrollingMovementMethod.getInstance());
        confirm.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int confirmHeight = confirm.getMeasuredHeight();
        if (style == 1 || style == 2) {
            height += confirmHeight * 1.5;
        } else if (style == 3) {
            height += confirmHeight * 3;
        }

        this.setContentView(viewDialog, new ViewGroup.LayoutParams(width, height));
        this.initListen();
    }

    public void setCancelVisible(boolean isVis){
        cancel.setVisibility(isVis?View.VISIBLE:View.GONE);
    }

    /**
     * Resets the content view to new pixel dimensions, reusing the view inflated by the
     * constructor.
     */
    public void updateDialogSize(int width,int height){
        this.setContentView(viewDialog, new ViewGroup.LayoutParams(width, height));
    }

    /**
     * Only the cancel button gets a default handler. isCancel is set first so listeners that query
     * isCancel already see true, and dismiss comes last so every listener runs before the dialog
     * closes.
     */
    private void initListen(){
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                isCancel = true;
                onCancel();
                if(null != cancleCallBack) {
                    cancleCallBack.callBack(null);
                }
                if(null != callback){
                    callback.onCancel();
                }
                InfoSimpleDlg.this.dismiss();
            }
        });
    }

    public void setConfirmBtnText(String str){
        this.confirm.setText(str);
    }

    public void setCancelBtnText(String str){
        this.cancel.setText(str);
    }

    public void setTileText(String str){
        this.title.setVisibility(View.VISIBLE);
        this.title.setText(str);;
    }

    public void setHintText(String str){
        this.hint.setVisibility(View.VISIBLE);
        this.hint.setText(str);
    }

    /**
     * Nothing here dismisses the dialog on confirm, so the listener has to do it if the dialog
     * should close.
     */
    public void setConfirmListener(View.OnClickListener listen){
        this.confirm.setOnClickListener(listen);
    }
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isCancel() {
        return isCancel;
    }

    /**
     * Empty hook called on cancel-button clicks before the listeners; subclasses may override it.
     * It is not called on back press.
     */
    public void onCancel(){

    }

    /**
     * 更新界面文字显示
     * @param text
     */
    public void updateContentText(String text){
        // Always posted, even from the main thread, so the text changes on a later handler pass,
        // not before this returns.
        Message message = uiHandler.obtainMessage(UPATE_TEXT, text);
        uiHandler.sendMessage(message);
        return;
    }

    /**
     * Toggles clickability rather than the enabled state; the flag is boxed into msg.obj and
     * unboxed in handleMessage.
     */
    public void setCancelButtonEnable(boolean flag){
        Message message = uiHandler.obtainMessage(UPATE_BUTTON, flag);
        uiHandler.sendMessage(message);

    }

    @Override
    public void dismiss() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.dismiss();
        } else {
            Message message = uiHandler.obtainMessage(DISMISS_DLG);
            uiHandler.sendMessage(message);
        }

    }

    @Override
    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            /** 清除等待取消对话框*/
            dismissDialog("waiting_cancel_dlg");
            super.show();
        } else {
            Message message = uiHandler.obtainMessage(SHOW_DLG);
            uiHandler.sendMessage(message);
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes the dialog only when the inherited isBackCancel flag is set. It then calls
        // cancleCallBack but not callback or onCancel, and leaves isCancel false. Without the flag
        // the press is ignored, because the superclass is not called.
        if(isBackCancel){
            if(null != cancleCallBack) {
                cancleCallBack.callBack(null);
            }
            this.dismiss();
        }
        return;
    }

    @Override
    public void show(int timeout) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            /** 清除等待取消对话框*/
            dismissDialog("waiting_cancel_dlg");
            super.show(timeout);
        } else {
            Message message = uiHandler.obtainMessage(SHOW_TIME_DLG);
            // The duration travels in arg1 and is passed to the superclass show on the handler.
            message.arg1 =timeout;
            uiHandler.sendMessage(message);
        }
    }

    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try{
                switch (msg.what) {
                    case UPATE_TEXT:
                        text.setText((String) msg.obj);
                        break;
                    case UPATE_BUTTON:
                        cancel.setClickable((Boolean) msg.obj);
                        break;
                    case DISMISS_DLG:
                        // Calls the superclass versions directly so the overrides' thread checks
                        // are not repeated.
                        InfoSimpleDlg.super.dismiss();
                        break;
                    case SHOW_DLG:
                        /** 清除等待取消对话框*/
                        dismissDialog("waiting_cancel_dlg");
                        InfoSimpleDlg.super.show();
                        break;
                    case SHOW_TIME_DLG:
                        /** 清除等待取消对话框*/
                        dismissDialog("waiting_cancel_dlg");
                        InfoSimpleDlg.super.show(msg.arg1);
                        break;

                    default:
                        break;
                }
            }catch(Exception e){
            }
        }
    };

    /**
     * Receives cancel-button clicks only, after cancleCallBack.
     */
    public interface Callback{
        void onCancel();
    }
}
