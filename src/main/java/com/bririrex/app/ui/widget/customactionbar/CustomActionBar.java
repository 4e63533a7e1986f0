/*
 * Inflates a fixed action-bar layout into this LinearLayout, then routes clicks on its back area
 * and function button to a single listener kept in a field rather than set on the view itself.
 * Callers change the function button's icon or text and the title through the setters, and tell
 * the two click sources apart by the clicked view's id.
 */
package com.bririrex.app.ui.widget.customactionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.util.DrawableUtils;

public class CustomActionBar extends LinearLayout implements View.OnClickListener {

    private LinearLayout rootLayout;
    private ViewGroup backLayout;
    private TextView funcBtn;
    private TextView titileTv;
    private OnClickListener onClickListener;

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initView must run before initListener, because initListener attaches this class to the
        // views initView looks up; a layout lacking either id leaves a null field and the call
        // throws.
        initView(context);
        initListener();

    }

    public CustomActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
        initListener();

    }

    private void initView(Context context) {
        View rootView = View.inflate(context, R.layout.custom_actionbar_layout, this);

        rootLayout = (LinearLayout) rootView.findViewById(R.id.root);
        backLayout = (ViewGroup) rootView.findViewById(R.id.icon_back);
        funcBtn = (TextView) rootView.findViewById(R.id.icon_function);
        titileTv = (TextView) rootView.findViewById(androidx.media.R.id.title);
    }

    private void initListener() {
        backLayout.setOnClickListener(this);
        funcBtn.setOnClickListener(this);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_back:
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                break;
            case R.id.icon_function:
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                break;
        }
    }

    public void setFuncBtnIcon(int resId) {
        DrawableUtils.updateLeftDrawable(getContext(), funcBtn, resId);
    }

    public void setFuncBtnTxt(String txt) {
        funcBtn.setText(txt);
    }

    public void setTitle(String title) {
        // An empty title leaves the current text in place rather than clearing it.
        if (!StringUtils.isEmpty(title)) {
            if (titileTv != null) {
                titileTv.setText(title);
            }
        }
    }
}
