package com.bririrex.app.sdk.utils;

/**
 * A named job: vrun() does the work, onEnd() follows it on the same thread (even after an
 * exception), start() runs it on VThreadPool.
 */
public abstract class VRunnable implements Runnable {
    protected final String name;

    public VRunnable(String name) {
        this.name = name;
    }

    public abstract void vrun();

    protected void onEnd() {
    }

    @Override
    public void run() {
        try {
            vrun();
        } finally {
            onEnd();
        }
    }

    public void start() {
        VThreadPool.start(this);
    }

    public String getName() {
        return name;
    }
}
