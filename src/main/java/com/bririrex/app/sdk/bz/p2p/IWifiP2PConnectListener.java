package com.bririrex.app.sdk.bz.p2p;

import com.bririrex.app.sdk.bz.devmgr.model.Device;

/**
 * 设备连接监听器: one outcome per connect attempt (P2PManager.connectNotWithWaitingDialog).
 */
public interface IWifiP2PConnectListener {

    void connectStart();

    void connected(Device device);

    /**
     * @param error 0 failed or cancelled, 2 Wi-Fi cannot be enabled, 3 joining the camera's Wi-Fi
     *              timed out, 4 Bluetooth was off, 5 Bluetooth LE failed, 7 reset camera, -1 the
     *              camera did not answer the login
     */
    void connectOnFial(int error);
}
