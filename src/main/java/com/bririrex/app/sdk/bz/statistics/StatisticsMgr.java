package com.bririrex.app.sdk.bz.statistics;

import android.content.Context;

import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/**
 * Usage statistics: screen events of the app and the BI events the camera reports, written to
 * the log (the plug-in has no statistics service of its own).
 */
public class StatisticsMgr {
    private static final String TAG = "StatisticsMgr";
    private static StatisticsMgr instance;

    public static synchronized StatisticsMgr getInstance() {
        if (instance == null) {
            instance = new StatisticsMgr();
        }
        return instance;
    }

    public void statisticEvent(String event, Context context) {
        VLog.i(TAG, "event:" + event);
    }

    /**
     * One BI event of the camera (an entry of DEV_DEVICE_BI_MSG's eventList).
     */
    public void statisticDeviceEvent(JSONObject event, Context context) {
        if (event == null) {
            return;
        }
        VLog.i(TAG, "device event:" + event);
    }
}
