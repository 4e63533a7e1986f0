package com.bririrex.app.ui.util.widget;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * AsyncTask that holds its owner weakly. <br> <br>
 * An owner that is an IWeakMgr (a screen) cancels the task when it is destroyed; the result step
 * onResult(result) runs only while the owner is still there.
 */
public abstract class WAysnTask<T> extends AsyncTask<Object, Object, Object> implements IWeakTool {

    private final WeakReference<T> owner;

    public WAysnTask(T t) {
        owner = new WeakReference<T>(t);
        if (t instanceof IWeakMgr) {
            ((IWeakMgr) t).addWeakTool(this);
        }
    }

    protected T getT() {
        return owner.get();
    }

    @Override
    protected void onPostExecute(Object result) {
        T t = getT();
        if (t instanceof IWeakMgr) {
            ((IWeakMgr) t).removeWeakTool(this);
        }
        if (t != null) {
            onResult(result);
        }
    }

    /**
     * The result step, on the main thread, while the owner lives.
     */
    protected abstract void onResult(Object result);

    @Override
    public void destroy() {
        cancel(true);
    }
}
