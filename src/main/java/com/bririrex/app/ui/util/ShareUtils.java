package com.bririrex.app.ui.util;

import android.content.Context;

/**
 * Sharing helper, one per process <br> <br>
 * init keeps the application context the sharing runs on; nothing in the plug-in shares yet.
 */
public class ShareUtils {

    private static final ShareUtils instance = new ShareUtils();

    private Context context;

    public static ShareUtils getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
