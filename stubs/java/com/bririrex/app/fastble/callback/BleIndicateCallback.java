// Stands in for the Bluetooth LE library's indication callback (com.bririrex.app.fastble.callback).
package com.bririrex.app.fastble.callback;

import com.bririrex.app.fastble.exception.BleException;

public abstract class BleIndicateCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
