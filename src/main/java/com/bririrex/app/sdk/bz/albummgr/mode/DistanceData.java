package com.bririrex.app.sdk.bz.albummgr.mode;

/**
 * 行车数据
 * The last journey record the cloud holds for a device (curTime ms, totalTime s, minTime ms of the
 * earliest record).
 */
public class DistanceData {
    public long curTime;
    public long totalTime;
    public long minTime;

    /**
     * 单次行程: the live drive info of the camera, or one journey of the drive-data file.
     */
    public static class SingleJourneyDistance {
        /** 时长(秒) */
        public long duration;
        public double avgSpeed;
        public double distance;
        public long startTime;
        public long endTime;
        public int speedUpCount;
        public int speedDownCount;
        public int sharpTurnCount;
    }
}
