package com.bririrex.app.sdk.bz.statistics;

/**
 * Names of the screen events counted by StatisticsMgr.
 */
public class StatisticsEvent {
    /** 从智能家居进入插件 */
    public static final String SMARTHOME_PULL = "smarthome_pull";
    /** 行车记录(相册、回放) */
    public static final String DRIVING_RECORD = "driving_record";
    /** 更多设置 */
    public static final String MORE = "more";
}
