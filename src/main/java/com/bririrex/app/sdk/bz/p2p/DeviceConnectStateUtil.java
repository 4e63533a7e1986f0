/*
 * Lazily created singleton that holds an ordered listener list without duplicates. connected and
 * disconnected call the listeners on the caller's thread. The list is copied under its lock before
 * each broadcast, so a listener can register or unregister during a callback without a
 * ConcurrentModificationException. Such a change takes effect from the next broadcast.
 */
package com.bririrex.app.sdk.bz.p2p;

import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered IDeviceStateListeners that a device connected or disconnected, on the
 * caller's thread, in registration order.
 */
public class DeviceConnectStateUtil {
    private static final String TAG = "DeviceConnectStateUtil";
    private static DeviceConnectStateUtil instance;

    private final List<IDeviceStateListener> listeners = new ArrayList<IDeviceStateListener>();

    public static synchronized DeviceConnectStateUtil getInstance() {
        if (instance == null) {
            instance = new DeviceConnectStateUtil();
        }
        return instance;
    }

    public void registerDeviceStateListener(IDeviceStateListener listener) {
        synchronized (listeners) {
            // Registering the same listener twice keeps a single entry, so it is told only once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unRegisterDeviceStateListener(IDeviceStateListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never registered does nothing.
            listeners.remove(listener);
        }
    }

    public void connected(Device device) {
        VLog.i(TAG, "connected:" + device);
        for (IDeviceStateListener l : snapshot()) {
            l.connected(device);
        }
    }

    public void disconnected(Device device) {
        VLog.i(TAG, "disconnected:" + device);
        for (IDeviceStateListener l : snapshot()) {
            l.disconnected(device);
        }
    }

    private List<IDeviceStateListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<IDeviceStateListener>(listeners);
        }
    }
}
