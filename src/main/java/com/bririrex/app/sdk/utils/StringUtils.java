package com.bririrex.app.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Base64 text (as the Bluetooth device sends it) to the UTF-8 string it holds.
     */
    public static String decodeBase64(String s) {
        return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
