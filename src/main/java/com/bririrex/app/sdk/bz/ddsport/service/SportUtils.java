package com.bririrex.app.sdk.bz.ddsport.service;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 相机文件名工具
 * The camera names its files after the time the recording began: a prefix, yyyyMMdd_HHmmss and a
 * camera tag, e.g. "G_20240105_083012_F.mp4".
 */
public class SportUtils {
    private static final Pattern TIME_IN_NAME = Pattern.compile("(\\d{8}_\\d{6})");

    /**
     * 文件名,不含目录和后缀: "Event/G_20240105_083012_F.mp4" gives "G_20240105_083012_F".
     */
    public static String getVideoNameNoExByPath(String path) {
        String name = FileUtils.getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The local time (ms) in the name, or 0 when the name carries none.
     */
    public static long getVideoCreateTimeByName(String name) {
        if (name == null) {
            return 0;
        }
        Matcher m = TIME_IN_NAME.matcher(name);
        if (!m.find()) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(m.group(1)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String getStringTimeSlot(long timeMs) {
        return getStringTimeSlot("HH:mm", timeMs);
    }

    public static String getStringTimeSlot(String pattern, long timeMs) {
        return TimeUtils.format(timeMs, pattern, true);
    }
}
