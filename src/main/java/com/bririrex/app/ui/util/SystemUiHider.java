package com.bririrex.app.ui.util;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system UI (status bar) of a screen. <br> <br>
 * Flag bits: 1 keeps the normal layout instead of laying the window out over the whole screen,
 * 2 sets the full-screen flag while hidden.
 */
public abstract class SystemUiHider {

    protected Activity mActivity;
    protected View mAnchorView;
    protected int mFlags;
    /**
     * Never null: hide and show call it without a check.
     */
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };

    protected SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public abstract void setup();

    public abstract boolean isVisible();

    public abstract void hide();

    public abstract void show();

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }
}
