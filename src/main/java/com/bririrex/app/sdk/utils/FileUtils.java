package com.bririrex.app.sdk.utils;

import java.text.DecimalFormat;

public class FileUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The part of path after its last '/', e.g. "a/b/c.mp4" gives "c.mp4".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A size in bytes for display, in the largest unit that keeps the number at 1 or more, with
     * at most two decimals: 1536 gives "1.5KB".
     */
    public static String showFileSize(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.##").format(value) + UNITS[unit];
    }
}
