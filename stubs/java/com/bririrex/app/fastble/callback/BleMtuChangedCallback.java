// Stands in for the Bluetooth LE library's MTU callback (com.bririrex.app.fastble.callback).
package com.bririrex.app.fastble.callback;

import com.bririrex.app.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
