package com.bririrex.app.sdk.utils;

import android.os.Environment;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.policy.PolicyInfo;
import com.bririrex.app.sdk.sharedata.VParams;

/**
 * Per-device states kept in VParams: the privacy-policy state per host device id, and the fault
 * message per device (0 none, 1 SD card fault, 2 lens closed) under the key MainActivity reads.
 */
public class CommonUtil {
    private static final String KEY_FAULT = "device_message_resion%s_tagint";
    private static final String KEY_POLICY = "policy_state%s_tagint";
    private static final String KEY_POLICY_ONCE = "policy_once_agree%s_tagboolean";

    public static int getFaultMessage(Device dev) {
        return (Integer) VParams.getParam(String.format(KEY_FAULT, dev.macAddr), 0);
    }

    public static void setFaultMessage(Device dev, int type) {
        VParams.putParam(String.format(KEY_FAULT, dev.macAddr), type);
    }

    public static void setPolicyState(String deviceId, int state) {
        VParams.putParam(String.format(KEY_POLICY, deviceId), state);
        if (state == PolicyInfo.POLICYTYPE_AGREE) {
            VParams.putParam(String.format(KEY_POLICY_ONCE, deviceId), true);
        }
    }

    /**
     * The policy is agreed now for this device id.
     */
    public static boolean isAgreePolicy(String deviceId) {
        return (Integer) VParams.getParam(String.format(KEY_POLICY, deviceId), 0) == PolicyInfo.POLICYTYPE_AGREE;
    }

    /**
     * The policy was agreed for this device id at some time.
     */
    public static boolean isOnceAgreePolicy(String deviceId) {
        return (Boolean) VParams.getParam(String.format(KEY_POLICY_ONCE, deviceId), false);
    }

    public static boolean sdCardIsAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
