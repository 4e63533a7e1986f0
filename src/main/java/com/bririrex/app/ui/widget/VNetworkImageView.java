/*
 * Extends the SDK VNetworkImageView so every instance, whichever constructor is used, passes 50 to
 * setDelayLoadNetworkImage, and adds a one-argument setImageUrl.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VNetworkImageView extends com.bririrex.app.sdk.utils.filecache.widget.VNetworkImageView {
    private final static long DELAY_LOAD = 50;

    public VNetworkImageView(Context context) {
        super(context);
        setDelayLoadNetworkImage(DELAY_LOAD);
    }

    public VNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDelayLoadNetworkImage(DELAY_LOAD);
    }

    public VNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDelayLoadNetworkImage(DELAY_LOAD);
    }

    /**
     * Passes null as the second URL, so only the first reaches the parent loader.
     */
    public void setImageUrl(String url) {
        super.setImageUrl(url, null);
    }

    @Override
    public void setImageUrl(String url, String backUrl) {
        super.setImageUrl(url, backUrl);
    }

}
