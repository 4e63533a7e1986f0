// Stands in for the Bluetooth LE library's device holder (com.bririrex.app.fastble.data): the
// remote android.bluetooth device a connection is made to.
package com.bririrex.app.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    @Override
    public String toString() {
        return "BleDevice{mac=" + getMac() + "}";
    }
}
