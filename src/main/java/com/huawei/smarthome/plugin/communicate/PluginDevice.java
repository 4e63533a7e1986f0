/*
 * Holds the identity, network and sign-in state of the device that the plugin is currently
 * serving. A single static instance in `PluginOauthMgr` is shared by the binder and the sign-in
 * flow.
 */
package com.huawei.smarthome.plugin.communicate;

import com.bririrex.app.sdk.utils.OSUtils;

public class PluginDevice {

    public String deviceName;
    public String deviceId;
    public String deviceIp;
    public String deviceUdId;
    public String macAddr;
    public String roomName;

    public String openId;
    public String hmsCode;
    //注意huawei的accessId为固定值123，无需修改
    public String accessId = "123";
    public String subAppId = "YOUR_SUB_APP_ID";
    public String pluginHmsScope = "https://smarthome.com/auth/smarthome/devices";
    public boolean isOauthSuccess = false;
    public String isHiCarMode;
    public int hiCarStatus;

    @Override
    public String toString() {
        // Only `deviceId` and `macAddr` are passed through `getAnonymityLog` before printing;
        // `deviceName` appears as is.
        return " PluginDevice{" +
                "deviId='" + OSUtils.getAnonymityLog(deviceId, 6) + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", mcaddr='" + OSUtils.getAnonymityLog(macAddr, 10) + '\'' +
                ", hiCarStatus=" + hiCarStatus +
                "', isOauthSuccess=" + isOauthSuccess +
                '}';
    }
}
