/*
 * Loads a picture from a URL into the view through VCacheSDK.imageLoader. setImageUrl stores url
 * and backUrl and schedules loadRunnable after delayLoad ms, replacing any load still waiting. The
 * runnable calls load, which cancels the previous request before starting the new one. On error it
 * retries once with backUrl.
 */
package com.bririrex.app.sdk.utils.filecache.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.filecache.VCacheSDK;

/**
 * An image view that loads its picture from a URL through the shared image loader, a moment after
 * it is asked to; when the URL fails, the back URL is tried once.
 */
public class VNetworkImageView extends ImageView {
    private long delayLoad;
    private String url;
    private String backUrl;
    private ImageLoader.ImageContainer container;
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            load(url, true);
        }
    };

    public VNetworkImageView(Context context) {
        super(context);
    }

    public VNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDelayLoadNetworkImage(long delayMs) {
        delayLoad = delayMs;
    }

    public void setImageUrl(String url, String backUrl) {
        this.url = url;
        this.backUrl = backUrl;
        // Dropping the waiting runnable first means quick successive calls load only the last URL:
        // two calls within the delay start one request.
        removeCallbacks(loadRunnable);
        postDelayed(loadRunnable, delayLoad);
    }

    private void load(String target, final boolean mayFallBack) {
        // Cancelling here stops a late answer for an earlier URL from replacing the newer picture.
        if (container != null) {
            container.cancelRequest();
            container = null;
        }
        // An empty target, or a loader not yet set up by initSDK, loads nothing; the old request
        // is already cancelled.
        if (StringUtils.isEmpty(target) || VCacheSDK.imageLoader == null) {
            return;
        }
        container = VCacheSDK.imageLoader.get(target, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley can call back at once with no bitmap while the request is still running;
                // skipping null keeps the current picture.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The backUrl request passes false, so a failing backUrl does not start another
                // round.
                if (mayFallBack && !StringUtils.isEmpty(backUrl)) {
                    load(backUrl, false);
                }
            }
        });
    }
}
