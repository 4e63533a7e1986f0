package com.bririrex.app.sdk.sharedata;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririrex.app.VApplication;

/**
 * Persistent key/value settings of the app on SharedPreferences. The key's suffix gives the type
 * of its value: _tagboolean Boolean, _tagint Integer, _taglong Long, _tagstring String. Works from
 * the start of the app (it only needs the application context), before AppLib.firstInit.
 */
public class VParams {
    private static final String PREFS_NAME = "vparams";
    private static final String TAG_BOOLEAN = "_tagboolean";
    private static final String TAG_INT = "_tagint";
    private static final String TAG_LONG = "_taglong";
    private static final String TAG_STRING = "_tagstring";

    private static SharedPreferences prefs() {
        return VApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value of key, or dflt when nothing is stored under it.
     */
    public static Object getParam(String key, Object dflt) {
        SharedPreferences sp = prefs();
        if (!sp.contains(key)) {
            return dflt;
        }
        if (key.endsWith(TAG_BOOLEAN)) {
            return sp.getBoolean(key, false);
        } else if (key.endsWith(TAG_INT)) {
            return sp.getInt(key, 0);
        } else if (key.endsWith(TAG_LONG)) {
            return sp.getLong(key, 0L);
        } else if (key.endsWith(TAG_STRING)) {
            return sp.getString(key, null);
        }
        throw new IllegalArgumentException("no type suffix: " + key);
    }

    /**
     * Stores val under key, written through at once; a null String removes the key.
     */
    public static void putParam(String key, Object val) {
        SharedPreferences.Editor editor = prefs().edit();
        if (key.endsWith(TAG_BOOLEAN)) {
            editor.putBoolean(key, (Boolean) val);
        } else if (key.endsWith(TAG_INT)) {
            editor.putInt(key, ((Number) val).intValue());
        } else if (key.endsWith(TAG_LONG)) {
            editor.putLong(key, ((Number) val).longValue());
        } else if (key.endsWith(TAG_STRING)) {
            editor.putString(key, (String) val);
        } else {
            throw new IllegalArgumentException("no type suffix: " + key);
        }
        editor.commit();
    }
}
