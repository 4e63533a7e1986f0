package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改wifi名称的dialog
 */
public class WifiModifyDialog extends VDialog implements View.OnClickListener {

    protected EditText wifiNameEt;
    private ImageView clearIv;
    private TextView confirmTv;
    private TextView cancelTv;
    private TextView titleTv;
    private OnConfirmClickListener onConfirmClickListener;
    private int dlgWidth;
    protected TextView tipsTv;
    protected View dividerView;
    private Context context;

    public interface OnConfirmClickListener {
        public void onConfirmBtnClick(String content);
    }

    public WifiModifyDialog(Context context, String wifiName) {
        super(context, "general_no_button_dlg");
        this.context = context;
        View rootView = View.inflate(context, R.layout.layout_wifi_modify_dialog, null);
        wifiNameEt = (EditText) rootView.findViewById(R.id.et_wifi_name);
        clearIv = (ImageView) rootView.findViewById(R.id.iv_clear);
        confirmTv = (TextView) rootView.findViewById(R.id.tv_confirm);
        cancelTv = (TextView) rootView.findViewById(R.id.tv_cancel);
        titleTv = (TextView) rootView.findViewById(R.id.tv_title);
        dividerView = rootView.findViewById(R.id.view_divider_modify);
        tipsTv = (TextView) rootView.findViewById(R.id.tv_modify_tips);
        wifiNameEt.setText(wifiName);
        setDlgSize();
        setContentView(rootView, new ViewGroup.LayoutParams(dlgWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        initListener();
    }

    private void setDlgSize() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        dlgWidth = dm.widthPixels * 1;
        if (dm.widthPixels > dm.heightPixels) {
            dlgWidth = dm.heightPixels * 1;
        }
         Window dialogWindow = getWindow();
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);//去掉自带的标题
        dialogWindow.getDecorView().setPadding(0,0,0,0);//消除内边距
        WindowManager.LayoutParams wlp = dialogWindow.getAttributes(); //获取对话框当前的参数值 
        // 把这个属性设置给对话框
        wlp.gravity = Gravity.BOTTOM;
        
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT  ;
        
        dialogWindow.setAttributes(wlp);
        
        }
    @Override
    public void setTitle(String title){
        titleTv.setText(title);
    }
    public void setHint(String hint) {
        wifiNameEt.setHint(hint);

    }

    public WifiModifyDialog(final Context context, final int theme, final String tag) {
        super(context, theme, tag);
    }

    private void initListener() {
        wifiNameEt.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        onInputChanged();
                    }
                }
        );
        confirmTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        clearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               wifiNameEt.setText("");
            }
        });
    }

    /**
     * 输入框内容变化时
     */
    protected void onInputChanged() {
        String content = wifiNameEt.getText().toString().trim();
        if (content.length() > 0) {
            clearIv.setVisibility(View.VISIBLE);
        } else {
            clearIv.setVisibility(View.GONE);
        }
        VLog.i("VDialog", "s.length():" + content.length());

        tipsTv.setVisibility( content.length()>16 ?View.VISIBLE : View.GONE);
        tipsTv.setText(R.string.please_input_16);
        dividerView.setBackgroundColor(context.getResources().getColor( content.length()>16?R.color.color_FA2A2D : R.color.color_e2e2e2));
    }
    public void setCancelText(String content) {
        cancelTv.setText( content);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                confirm();
                break;
            case R.id.tv_cancel:
                onCancelClick();

                dismiss();
                break;
            default:
                break;
        }
    }
    protected void confirm(){
        String content = wifiNameEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)||null == onConfirmClickListener) {
            VToast.makeShort("输入不能为空");
            return;
        }
        if(content.length()>16){
            return;
        }
        //名称不能包含特殊字符
        Pattern p = Pattern.compile("[`~!@#$%^&*()+=|{}':;'\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘”“’？⊙[^\\u0000-\\uFFFF]]");
        Matcher m = p.matcher(content);
        //字符串中有特殊字符时不允许修改
        if(m.find()){
            tipsTv.setVisibility(View.VISIBLE);
            dividerView.setBackgroundColor(context.getResources().getColor( R.color.color_FA2A2D));
            tipsTv.setText(R.string.name_can_not_contain_special_characters);
            return;

        }

        onConfirmClickListener.onConfirmBtnClick(content);

        dismiss();
    }
    protected void onCancelClick(){

    }
    public void setOnConfirmClickListener(OnConfirmClickListener onConfirmClickListener) {
        this.onConfirmClickListener = onConfirmClickListener;
    }

}
