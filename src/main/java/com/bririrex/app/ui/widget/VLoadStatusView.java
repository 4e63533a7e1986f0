/*
 * Shows one of four load states as either an image or a progress bar inside an inflated layout.
 * The status comes from the first VLoadStatusView XML attribute, or defaults to STATUS_NONE.
 * initView applies it only after inflating, so both child views exist before setStatus touches
 * them.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fennera.ddppluginmain.R;

/**
 * 页面下载的加载进度和结果
 */
public class VLoadStatusView extends FrameLayout {
	public static final int STATUS_NONE = 0;
	public static final int STATUS_LOAD = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_FINISH = 3;

	private int status = STATUS_NONE;
	private ImageView statusImg;
	private ProgressBar statusBar;

	public VLoadStatusView(Context context) {
		super(context);
		initView(context);
	}

	public VLoadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ats = context.obtainStyledAttributes(attrs, R.styleable.VLoadStatusView);
		status = ats.getInt(R.styleable.VLoadStatusView_load_status, status);
		ats.recycle();
		
		initView(context);
	}
	
	void initView(Context context){
		inflate(context, R.layout.widget_load_status_layout, this);
		
		statusImg = (ImageView) findViewById(R.id.status_img);
		statusBar = (ProgressBar) findViewById(R.id.status_bar);

    	setStatus(status);
	}

	/**
	 * Values outside 0 to 3 are ignored and leave the current status and views unchanged. Only
	 * STATUS_LOAD shows the bar; the other three show their image and hide the bar.
	 */
	public void setStatus(int status) {
		switch (status) {
			case STATUS_NONE:
			case STATUS_LOAD:
			case STATUS_ERROR:
			case STATUS_FINISH:
				break;
			default:
				return;
		}
		
		this.status = status;
		switch (status) {
			case STATUS_NONE:
				statusImg.setImageResource(R.drawable.load_status_none);
				statusImg.setVisibility(VISIBLE);
				statusBar.setVisibility(GONE);
				break;
			case STATUS_LOAD:
				statusImg.setVisibility(GONE);
				statusBar.setVisibility(VISIBLE);
				break;
			case STATUS_ERROR:
				statusImg.setImageResource(R.drawable.load_status_error);
				statusImg.setVisibility(VISIBLE);
				statusBar.setVisibility(GONE);
				break;
			case STATUS_FINISH:
				statusImg.setImageResource(R.drawable.load_status_finish);
				statusImg.setVisibility(VISIBLE);
				statusBar.setVisibility(GONE);
				break;
			default:
				break;
		}
	}
}
