package com.bririrex.app.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 屏幕尺寸与单位换算 <br> <br>
 */
public class DisplayUtils {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The real size of the whole screen, system bars included.
     */
    public static DisplayMetrics getDisplaySize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        getDisplay(context).getRealMetrics(dm);
        return dm;
    }

    /**
     * Space the virtual navigation bar takes: at the bottom in portrait, at the side in landscape.
     * 0 when the screen has no such bar.
     */
    public static int getVirtualBarHeight(Context context, boolean isLandscape) {
        Display display = getDisplay(context);
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        int bar = isLandscape ? real.widthPixels - usable.widthPixels : real.heightPixels - usable.heightPixels;
        return Math.max(bar, 0);
    }

    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }
}
