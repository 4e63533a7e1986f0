package com.bririrex.app.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class OSUtils {
    private static final int DEFAULT_SHOWN = 4;

    /**
     * An id or text for the log with only its first characters shown: getAnonymityLog(s, n)
     * keeps n characters and stars the rest, e.g. ("12345678", 3) gives "123*****".
     */
    public static String getAnonymityLog(String s) {
        return getAnonymityLog(s, DEFAULT_SHOWN);
    }

    public static String getAnonymityLog(String s, int shown) {
        if (s == null || s.length() <= shown) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.substring(0, shown));
        for (int i = shown; i < s.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * True when no screen of this app's process is in the foreground.
     */
    public static boolean isBgRun(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(context.getApplicationInfo().processName)) {
                return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }
}
