package com.bririrex.app.sdk.bz.devmgr.router;

import android.net.DhcpInfo;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.p2p.P2PManager;

/**
 * 设备路由: the address the camera is reached at once the phone is on its network. Over
 * Wi-Fi Direct it is the group owner (already set by P2PManager); on the camera's access point
 * it is the gateway the access point handed out. Without either the transport falls back to
 * NetworkMgr.VYOU_MSTAR_DFT_IPADDR.
 */
public class DeviceRouterService {
    private static final String TAG = "DeviceRouterService";
    private static final DeviceRouterService INSTANCE = new DeviceRouterService();

    public static DeviceRouterService getInstance() {
        return INSTANCE;
    }

    public String getDeviceRouter(Device device) {
        if (device == null) {
            return null;
        }
        P2PManager p2pManager = P2PManager.getInstance();
        if (p2pManager.wifiP2pInfo == null && p2pManager.wifiMgr != null) {
            DhcpInfo dhcpInfo = p2pManager.wifiMgr.getDhcpInfo();
            if (dhcpInfo != null && dhcpInfo.gateway != 0) {
                int gw = dhcpInfo.gateway;
                device.setIpAddr((gw & 0xff) + "." + (gw >> 8 & 0xff) + "." + (gw >> 16 & 0xff) + "." + (gw >>> 24));
            }
        }
        if (p2pManager.wifiHandler != null) {
            p2pManager.wifiHandler.forceUseWifiSendRequest();
        }
        VLog.i(TAG, "getDeviceRouter:" + device.getIpAddr());
        return device.getIpAddr();
    }
}
