/*
 * Builds the shared Volley image loader once per process; VCacheSDK.imageLoader stays null until
 * initSDK runs, and later calls return early.
 */
package com.bririrex.app.sdk.utils.filecache;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Sets up the shared image loader (Volley) over the bitmap cache.
 */
public class VCacheSDK {
    public static ImageLoader imageLoader;

    public static synchronized void initSDK(Context context) {
        if (imageLoader != null) {
            return;
        }
        // Uses the application context so the long-lived queue does not hold on to the screen that
        // called initSDK.
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, VCacheBitmap.getInstance());
    }
}
