package com.bririrex.app.ui.util.widget;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.lang.ref.WeakReference;

/**
 * Reusable background task that holds its owner weakly. <br> <br>
 * startVTask() runs doInBackground on the thread pool, then onPostExecute on the main thread while
 * the owner still lives. It does not start by itself. A start while a run is in progress is not
 * run in parallel: the task runs once more after the current run ends. An owner that is an
 * IWeakMgr (a screen) stops the task when it is destroyed.
 */
public abstract class WeakVTask<T, Params, Result> implements IWeakTool {
    private static final String TAG = "WeakVTask";
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** The owner */
    protected final WeakReference<T> owner;
    private boolean running;
    private boolean restart;
    private boolean destroyed;

    public WeakVTask(T owner) {
        this.owner = new WeakReference<T>(owner);
        if (owner instanceof IWeakMgr) {
            ((IWeakMgr) owner).addWeakTool(this);
        }
    }

    protected abstract Result doInBackground(Params params);

    protected abstract void onPostExecute(Result result);

    public void startVTask() {
        synchronized (this) {
            if (destroyed) {
                return;
            }
            if (running) {
                restart = true;
                return;
            }
            running = true;
        }
        VThreadPool.start(new VRunnable(TAG) {
            @Override
            public void vrun() {
                final Result result = doInBackground(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        postResult(result);
                    }
                });
            }
        });
    }

    private void postResult(Result result) {
        if (!destroyed && owner.get() != null) {
            onPostExecute(result);
        }
        boolean again;
        synchronized (this) {
            running = false;
            again = restart;
            restart = false;
        }
        if (again) {
            VLog.i(TAG, "restart after the last run");
            startVTask();
        }
    }

    @Override
    public synchronized void destroy() {
        destroyed = true;
        restart = false;
    }
}
