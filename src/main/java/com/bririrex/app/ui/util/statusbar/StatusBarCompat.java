package com.bririrex.app.ui.util.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of a screen <br> <br>
 */
public class StatusBarCompat {

    /**
     * @param color     status bar colour
     * @param lightBar  true for a light bar, which gets dark icons
     * @param alpha     0-1, multiplied into the colour's alpha
     */
    public static void setStatusBarColor(Activity activity, int color, boolean lightBar, float alpha) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int barAlpha = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        window.setStatusBarColor((color & 0x00FFFFFF) | (barAlpha << 24));
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (lightBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
