/*
 * Replaces a TextView's compound drawables with at most one, loaded through ContextCompat and
 * sized to its intrinsic bounds.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Sets the compound drawable of a TextView <br> <br>
 */
public class DrawableUtils {

    public static void updateTopDrawable(Context context, TextView textView, int drawableRes) {
        // The other three sides are set to null, so a previously set left icon disappears when a
        // top one is set.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(context, drawableRes), null, null);
    }

    public static void updateLeftDrawable(Context context, TextView textView, int drawableRes) {
        textView.setCompoundDrawablesWithIntrinsicBounds(getDrawable(context, drawableRes), null, null, null);
    }

    /**
     * Removes every compound drawable.
     */
    public static void updateNonDrawable(Context context, TextView textView) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private static Drawable getDrawable(Context context, int drawableRes) {
        // drawableRes must name a drawable; an unknown id makes the resource lookup throw.
        return ContextCompat.getDrawable(context, drawableRes);
    }
}
