package com.bririrex.app.sdk.utils;

import android.os.AsyncTask;

public class SystemUtils {

    /**
     * Runs the task on the shared pool instead of AsyncTask's one-at-a-time executor, so a slow
     * network check never holds up the next task.
     */
    public static void asyncTaskExec(AsyncTask task) {
        task.executeOnExecutor(VThreadPool.getInstance().getThreadPool());
    }
}
