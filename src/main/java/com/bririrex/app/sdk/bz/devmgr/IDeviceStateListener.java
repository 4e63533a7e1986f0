package com.bririrex.app.sdk.bz.devmgr;

import com.bririrex.app.sdk.bz.devmgr.model.Device;

/**
 * Told when a device connects or disconnects (DeviceConnectStateUtil).
 */
public interface IDeviceStateListener {
    void connected(Device device);

    void disconnected(Device device);
}
