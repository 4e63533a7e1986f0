/*
 * Shows toasts from any thread by posting them to a main-looper handler, using the application
 * context from VApplication. init creates the context and handler, and getContext runs it lazily
 * on first use.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bririrex.app.VApplication;

/**
 * Toasts that may be asked for from any thread: they are shown on the main looper. <br> <br>
 */
public class VToast {

    private static Context context;
    private static Handler handler;

    public static synchronized void init() {
        context = VApplication.getContext();
        handler = new Handler(Looper.getMainLooper());
    }

    public static void makeShort(int resId) {
        // The string is resolved on the caller's thread before posting.
        makeShort(getContext().getString(resId));
    }

    public static void makeShort(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void makeLong(int resId) {
        makeLong(getContext().getString(resId));
    }

    public static void makeLong(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static synchronized Context getContext() {
        if (context == null) {
            init();
        }
        return context;
    }

    private static void show(final String msg, final int duration) {
        // getContext runs before handler is used, so it also creates the handler when init was
        // never called.
        final Context ctx = getContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, msg, duration).show();
            }
        });
    }
}
