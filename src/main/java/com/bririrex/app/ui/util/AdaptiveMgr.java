package com.bririrex.app.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Resizes views to fit the screen <br> <br>
 */
public class AdaptiveMgr {

    public static int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * Gives the view (a child of a LinearLayout) the width and height in px; MATCH_PARENT may be
     * passed for either.
     */
    public static void setNowLinearParamsSite(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }
}
