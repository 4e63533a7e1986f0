package com.bririrex.app.sdk;

public class GlobalConfig {
    /**
     * The bench mode of the plug-in: a fixed device id and fixed camera credentials instead of
     * the host's. Off in this build.
     */
    public static final boolean IS_HILINK_MODE = false;
    /**
     * Debug build: the keep-alive service is started in the foreground.
     */
    public static final boolean IS_DEBUG_MODE = false;
    /**
     * A popup window (the download dialog) is on screen; the back key is ignored meanwhile.
     */
    public static boolean isPopupWindowShow = false;
}
