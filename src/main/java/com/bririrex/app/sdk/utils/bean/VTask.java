/*
 * Runs a job in two phases: start() stores the params, calls onPrepare() on the caller's thread
 * and hands one shared runnable to VThreadPool. That runnable runs doInBackground on the pool,
 * then reposts itself to a main-looper handler, where onPostExecute receives the result. The
 * status field decides which phase the runnable runs on each call, and it blocks start() until a
 * cycle has returned to STATUS_IDLE.
 */
package com.bririrex.app.sdk.utils.bean;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

/**
 * 异步运行任务 <br> <br>
 */
public abstract class VTask<Params, Result>{
    private static final int STATUS_NEW = 0;
    private static final int STATUS_BG_ING = 1;
    private static final int STATUS_BG_OK = 2;
    private static final int STATUS_POST_ING = 3;
    private static final int STATUS_IDLE = 4;
    /**
     * Starts idle so the first start() is accepted; the (false, params) constructor leaves it here
     * until start() is called.
     */
    private int status = STATUS_IDLE;

    private Params params;
    private Result result;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private VRunnable runnable = new VRunnable("VTask runnable") {
        @Override
        public void vrun() {
            switch (status){
                case STATUS_NEW:
                    status = STATUS_BG_ING;
                    result = doInBackground(params);
                    status = STATUS_BG_OK;
                    // Reposting this same runnable moves the second phase onto the main thread;
                    // status is already STATUS_BG_OK, so the switch takes the next case there.
                    handler.post(this);
                    break;
                case STATUS_BG_OK:
                    status = STATUS_POST_ING;
                    onPostExecute(result);
                    status = STATUS_IDLE;
                    break;
                // Any other status means the runnable was run out of turn, so nothing happens.
                default:
                    break;
            }
        }
    };

    public VTask(){
        // These two constructors start at once, so onPrepare runs inside the constructor call.
        start(null);
    }

    public VTask(Params params){
        start(params);
    }

    public VTask(boolean autoExecute, Params params){
        if(autoExecute){
            start(params);
        }
    }

    public Params getParams() {
        return params;
    }

    public Result getResult(){
        return result;
    }

    protected abstract Result doInBackground(Params params);

    protected abstract void onPostExecute(Result result);

    protected void onPrepare(){};

    public void start(Params params){
        // A second start() before onPostExecute returns throws, because status is only reset to
        // idle after it.
        if(status != STATUS_IDLE){
            throw new RuntimeException("last task is running, can not restart");
        }
        status = STATUS_NEW;
        this.params = params;
        onPrepare();
        VThreadPool.start(runnable);
    }

}
