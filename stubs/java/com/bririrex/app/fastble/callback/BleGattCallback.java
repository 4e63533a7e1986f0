// Stands in for the Bluetooth LE library's connect callback (com.bririrex.app.fastble.callback):
// only the members the plug-in calls; BleManager calls them on the main thread.
package com.bririrex.app.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.bririrex.app.fastble.data.BleDevice;
import com.bririrex.app.fastble.exception.BleException;

public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
