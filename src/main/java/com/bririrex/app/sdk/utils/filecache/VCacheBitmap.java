/*
 * Holds decoded bitmaps in one process-wide LruCache keyed by URL, which drops the least recently
 * used entries once their total size passes the limit.
 */
package com.bririrex.app.sdk.utils.filecache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The in-memory bitmap cache of the image loader, an LRU over an eighth of the heap.
 */
public class VCacheBitmap implements ImageLoader.ImageCache {
    private static VCacheBitmap instance;
    private final LruCache<String, Bitmap> cache;

    private VCacheBitmap() {
        // Limit in KB: a 256 MB heap gives 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in KB to match the limit; a bitmap under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized VCacheBitmap getInstance() {
        if (instance == null) {
            instance = new VCacheBitmap();
        }
        return instance;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
