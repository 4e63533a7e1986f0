/*
 * Shows a modal progress dialog for a file operation, with a title, a progress bar, a description
 * and a close button, sized as a fraction of the screen width. Callers update the bar and texts
 * through setters, then show it either directly or with the configured timeout. When the work
 * ends, changeViewsWhenFinish swaps in a finished icon and message. dismissTimeOut then starts a
 * one-shot DismissTimer that closes the dialog and notifies an optional listener; scheduling a new
 * timer cancels the previous one, so at most one is pending.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.bz.hicar.HicarState;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.DrawableUtils;

import java.util.TimerTask;

public class FileOperateProgressDialog extends VDialog{
    private View mRootView;
    private ProgressBar mProgressBar;
    private TextView mProgressDes;
    private TextView mProgressTitle;
    private ImageView mBtnClose;
    private TextView cancelBtn;
    protected Context context;
    /**
     * Kept in step with the bar by setMax, so getMax reports the maximum the bar uses; 100 until
     * changed.
     */
    private int mMax = 100;
    /**
     * Passed to the superclass show by showTimeOut; 90 unless setShowTimeOut changes it.
     */
    private int mShowTimeOut = 90;
    //弹窗执行完，1秒后消失
    private int mDismissTimeOut = 1;
    private int mProgress;
    private int width;
    private int height;
    /**
     * Notified only by the close button, never by the dismiss timer, which carries its own
     * listener.
     */
    private VCallBack mCallback;
    /**
     * Holds the single pending dismiss timer, or null when none is scheduled.
     */
    private DismissTimer mTimer;

    public FileOperateProgressDialog(Context context){
        this(context,false);
    }

    /**
     * With isChangeBg true, the root view's background is replaced by the gray drawable.
     */
    public FileOperateProgressDialog(Context context,boolean isChangeBg) {
        super(context, "File_Operate_Progress_Dialog");
        this.context = context;
        mRootView = getLayoutInflater().inflate(R.layout.dialog_progress_operate_layout, null);
        if (isChangeBg){
            mRootView.findViewById(R.id.root).setBackgroundResource(R.drawable.wait_progress_gray_bg);
        }
        mBtnClose = (ImageView) mRootView.findViewById(R.id.btn_close_dialog);
        mProgressTitle = (TextView)mRootView.findViewById(R.id.progress_title);
        mProgressBar = (ProgressBar)mRootView.findViewById(R.id.progressBar);
        mProgressDes = (TextView) mRootView.findViewById(R.id.progress_desc);
        // The close button dismisses the dialog before notifying mCallback with null, so the
        // callback runs with the dialog already closed.
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileOperateProgressDialog.this.dismiss();
                if (mCallback != null){
                    mCallback.callBack(null);
                }
            }
        });
        // Width is half the screen width in landscape and 70 percent in portrait; for a portrait
        // screen 1080 pixels wide that is (int)(1080 * 0.7) = 756.
        DisplayMetrics dm = DisplayUtils.getDisplaySize(context);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = (int)(dm.widthPixels * 0.5f);
        } else {
            width = (int)(dm.widthPixels * 0.7);
        }
        height = ViewGroup.LayoutParams.WRAP_CONTENT;

        setViewLayoutParams(width,height);
    }

    public void setViewLayoutParams(int width,int height) {
        setContentView(mRootView,new ViewGroup.LayoutParams(width,height));
    }

    public void setProgressTitle(int strId) {
        setProgressTitle(context.getString(strId));
    }

    public void setProgressTitle(String title) {
        mProgressTitle.setText(title);
    }

    public void setProgressDes(int strId) {
        setProgressDes(context.getString(strId));
    }

    public void setProgressDes(String text) {
        mProgressDes.setText(text);
    }

    public void setProgressDesGravity(int gravity) {
        mProgressDes.setGravity(gravity);
    }

    public void setMax(int max) {
        this.mMax = max;
        mProgressBar.setMax(max);
    }

    public int getMax() {
        return mMax;
    }

    public void setShowTimeOut(int showTimeOut){
        this.mShowTimeOut=showTimeOut;
    }

    public void setDismissTimeOut(int dismissTimeOut){
        this.mDismissTimeOut=dismissTimeOut;
    }
    
    /**
     * The raw value is stored while ProgressBar clamps what it draws to 0..max, so getProgress can
     * return a value outside the bar's range.
     */
    public void setProgress(int progress) {
        this.mProgress = progress;
        mProgressBar.setProgress(progress);
    }

    public void setProgress(int progress, String title) {
        this.mProgress = progress;
        mProgressBar.setProgress(progress);
        mProgressTitle.setText(title);
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Uses mShowTimeOut, so call setShowTimeOut before this to use a different value.
     */
    public void showTimeOut() {
        super.show(mShowTimeOut);
    }

    public void dismissTimeOut()
    {
        dismissTimeOut(null);
    }

    /**
     * Reschedules from now: calling it again cancels the earlier timer, so only the last call's
     * listener runs.
     */
    public void dismissTimeOut(VCallBack listener)
    {
        createTimer(mDismissTimeOut, listener);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * True shows the close button; false hides it without keeping its space.
     */
    public void setCloseVisible(boolean visible) {
        mBtnClose.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the close button and puts the finish icon (the HiCar variant in HiCar mode) left of
     * the title. It then clears the title text and moves the given message into the description
     * line.
     */
    public void changeViewsWhenFinish(String title){
        mBtnClose.setVisibility(View.GONE);
        DrawableUtils.updateLeftDrawable(context,mProgressTitle,HicarState.isHiCarMode?R.drawable.hicar_ic_dialog_finish:R.drawable.ic_dialog_finish);
        mProgressTitle.setText("");
        mProgressDes.setText(title);
    }

    public void changeViewsWhenFinish(int stringId){
        changeViewsWhenFinish(context.getString(stringId));
    }

    public void setProgressTitleVisible(boolean visible){
        mProgressTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setProgressVisible(boolean visible){
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setProgressDesVisible(boolean visible){
        mProgressDes.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCloseCallback(VCallBack callback)
    {
        this.mCallback = callback;
    }

    /**
     * Cancels any pending timer first so at most one is pending; schedule multiplies the seconds
     * by 1000, so the default of 1 becomes 1000.
     */
    private void createTimer(int second, VCallBack l){
        destroyTimer();
        mTimer = new DismissTimer("dismiss_timer", l);
        mTimer.schedule(second);
    }

    private void destroyTimer(){
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private final class DismissTimer extends VTimer {
        private VCallBack callBack;
        DismissTimer(String name, VCallBack l) {
            super(name);
            callBack = l;
        }

        private void schedule(int second) {
            schedule(new TimerTask() {
                @Override
                public void run() {
                    // Clears mTimer before dismissing so a later dismissTimeOut starts from an
                    // empty slot; the listener is called after the dialog is closed.
                    destroyTimer();
                    FileOperateProgressDialog.this.dismiss();
                    if (null!=callBack) {
                        callBack.callBack(null);
                    }
                }
            }, second * 1000);
        }
    }
}
