package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that carries a part of a screen with its own data and life cycle; its host (a fragment
 * or a screen) hands on the life-cycle calls. <br> <br>
 * runOnUi may be called from any thread; runnables still pending when the view leaves the window
 * are dropped.
 */
public abstract class AbsHandlerView extends FrameLayout {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public AbsHandlerView(Context context) {
        super(context);
    }

    public AbsHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsHandlerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onLowMemory();

    public abstract void onSaveInstanceState(Bundle outState);

    /**
     * Reloads the data and redraws.
     */
    public abstract void refreshUI();

    /**
     * The host is gone: release listeners and tasks.
     */
    public abstract void onDestroy();

    public void runOnUi(Runnable r) {
        uiHandler.post(r);
    }

    public String getString(int resId) {
        return getContext().getString(resId);
    }

    @Override
    protected void onDetachedFromWindow() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
