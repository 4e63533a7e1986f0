package com.bririrex.app.sdk.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly: once the owner is gone or destroy() was
 * called, pending and new messages are dropped.
 */
public class WeakHandler<T> extends Handler {
    private WeakReference<T> owner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<T>(owner);
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (owner.get() == null) {
            return;
        }
        super.dispatchMessage(msg);
    }

    public void destroy() {
        removeCallbacksAndMessages(null);
        owner.clear();
    }
}
