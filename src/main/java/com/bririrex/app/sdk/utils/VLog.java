/*
 * Turns each log call into a Runnable that prints through android.util.Log, then prints it at once
 * or queues it. The pending deque serves as the lock for the queue and the writing flag. writing
 * marks that one drain job, writePending(), is scheduled or running, and every later line only
 * joins the queue, which keeps lines in order.
 */
package com.bririrex.app.sdk.utils;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Logging of the plug-in. Lines go to android.util.Log; once an executor is set
 * (SplashActivity hands it the shared thread pool) they are written from it, one after another in
 * the order they were logged, so the caller's thread never waits on the log.
 */
public class VLog {
    private static final int VERBOSE = Log.VERBOSE;
    private static final int DEBUG = Log.DEBUG;
    private static final int INFO = Log.INFO;
    private static final int WARN = Log.WARN;
    private static final int ERROR = Log.ERROR;

    private static Executor executor;
    private static final ArrayDeque<Runnable> pending = new ArrayDeque<Runnable>();
    private static boolean writing;

    public static void setExecutor(Executor e) {
        synchronized (pending) {
            executor = e;
        }
    }

    public static void v(String tag, String msg) {
        log(VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void e(String tag, Throwable tr) {
        log(ERROR, tag, "", tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    private static void log(final int level, final String tag, final String msg, final Throwable tr) {
        // A null msg prints as "null"; with a Throwable the stack trace follows on its own line,
        // so e(tag, tr) starts with an empty line.
        final String text = tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr);
        Runnable line = new Runnable() {
            @Override
            public void run() {
                Log.println(level, String.valueOf(tag), text);
            }
        };
        synchronized (pending) {
            // Without an executor the line is printed on the caller's thread while the lock is
            // held, so lines from several threads still come out one at a time.
            if (executor == null) {
                line.run();
                return;
            }
            pending.add(line);
            // A drain is already scheduled or running and will reach this line.
            if (writing) {
                return;
            }
            writing = true;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    writePending();
                }
            });
        } catch (RejectedExecutionException e) {
            // the pool refused the job (shut down): write here
            writePending();
        }
    }

    private static void writePending() {
        while (true) {
            Runnable line;
            synchronized (pending) {
                line = pending.poll();
                if (line == null) {
                    // Cleared under the same lock as the empty check, so a line added afterwards
                    // sees writing false and starts a new drain instead of being left in the
                    // queue.
                    writing = false;
                    return;
                }
            }
            // Printed outside the lock so loggers on other threads are not held up by the print.
            line.run();
        }
    }
}
