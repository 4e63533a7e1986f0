package com.bririrex.app.sdk.bz.hicar;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host (HiCar / smart-home) side of the device: the host's device id, the privacy consent, and
 * the device's fault messages reported to the host.
 */
public class HicarSdkMgr {
    private static final String TAG = "HicarSdkMgr";
    private static HicarSdkMgr instance;

    /** 主机下发的设备id */
    public String deviceId;
    /** 是否已同意隐私条款 */
    public boolean isAgreedPrivacy;

    public static synchronized HicarSdkMgr getInstance() {
        if (instance == null) {
            instance = new HicarSdkMgr();
        }
        return instance;
    }

    /**
     * Reports the camera's fault messages for the host: each entry of the list is logged against
     * the host's device id.
     */
    public void reportDeviceMsg(JSONArray msgList, Device dev) {
        if (msgList == null) {
            return;
        }
        for (int i = 0; i < msgList.length(); i++) {
            JSONObject msg = msgList.optJSONObject(i);
            VLog.i(TAG, "report device msg, deviceId:" + deviceId + " msg:" + msg);
        }
    }
}
