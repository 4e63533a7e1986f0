package com.bririrex.app.sdk.contast;

public class DateFormateConstant {
    private static final String FULL = "yyyy-MM-dd HH:mm:ss";

    /**
     * The full date-time pattern (the one the camera is told to use on time sync).
     */
    public static String getFull() {
        return FULL;
    }
}
