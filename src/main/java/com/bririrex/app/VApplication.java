/*
 * Keeps process-wide state: onCreate stores the application context and instance in statics for
 * getContext and getApplication, builds a main-looper handler, and installs a main-thread crash
 * handler that relaunches SplashActivity in a fresh task. addActivity and removeActivity keep a
 * shared list under its own lock, which finishAllActivity empties and finishes; disConnectDevice
 * drops the P2P link and Wi-Fi, then posts that close-all to the main thread.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.util.p2p.P2PManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in's application: the context for the sdk, the main-thread handler, the open screens.
 */
public class VApplication extends Application {
    private static final String TAG = "VApplication";
    /**
     * Set only in onCreate; getContext returns null before that.
     */
    private static Context context;
    private static VApplication application;
    /**
     * Every access synchronizes on the list itself.
     */
    private static final List<Activity> activities = new ArrayList<Activity>();

    /** SplashActivity finished the start (AppLib.firstInit and the device) */
    public boolean isInited;
    public Activity curActivity;
    public Handler globalUiHanlder;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        application = this;
        globalUiHanlder = new Handler(Looper.getMainLooper());
        // a crash of the main thread starts the splash again, which restores the saved device
        Looper.getMainLooper().getThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                VLog.e(TAG, "crash, restart:" + e);
                Intent intent = new Intent(context, SplashActivity.class);
                intent.putExtra(SplashActivity.CARSH_FLAG, String.valueOf(e));
                // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
                // drops the screens of the old task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                // Passing the exception on to the thread group keeps the usual uncaught-exception
                // handling after the splash is launched.
                thread.getThreadGroup().uncaughtException(thread, e);
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static VApplication getApplication() {
        return application;
    }

    public static void addActivity(Activity activity) {
        synchronized (activities) {
            activities.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    public static void finishAllActivity() {
        List<Activity> list;
        synchronized (activities) {
            // Copied and cleared under the lock, so finish() runs outside it and the loop cannot
            // see the list change.
            list = new ArrayList<Activity>(activities);
            activities.clear();
        }
        for (Activity activity : list) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * The device was deleted on the host: drop the link to it (keep-alive, Wi-Fi) and close the
     * plug-in's screens.
     */
    public void disConnectDevice() {
        VLog.i(TAG, "disConnectDevice");
        P2PManager p2pManager = P2PManager.getInstance();
        p2pManager.isConnecting = false;
        p2pManager.onDisconnection();
        if (p2pManager.wifiHandler != null) {
            p2pManager.wifiHandler.disconnectAp();
        }
        // Posted through the main-looper handler so finish() runs on the main thread whatever
        // thread calls this.
        globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                finishAllActivity();
            }
        });
    }
}
