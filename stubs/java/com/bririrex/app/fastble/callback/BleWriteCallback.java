// Stands in for the Bluetooth LE library's write callback (com.bririrex.app.fastble.callback).
package com.bririrex.app.fastble.callback;

import com.bririrex.app.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
