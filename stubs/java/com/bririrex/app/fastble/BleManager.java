// Stands in for the Bluetooth LE library's BleManager (com.bririrex.app.fastble): only the members
// the plug-in calls, done through android.bluetooth. One GATT connection per address; every
// callback reaches the caller on the main thread, as the library does.
package com.bririrex.app.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.fastble.callback.BleGattCallback;
import com.bririrex.app.fastble.callback.BleIndicateCallback;
import com.bririrex.app.fastble.callback.BleMtuChangedCallback;
import com.bririrex.app.fastble.callback.BleWriteCallback;
import com.bririrex.app.fastble.data.BleDevice;
import com.bririrex.app.fastble.exception.BleException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {
    /** Client characteristic configuration: the descriptor that switches indications on. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Context context;
    private BluetoothAdapter adapter;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    public boolean isConnected(String mac) {
        Connection conn = mac == null ? null : connections.get(mac);
        return conn != null && conn.connected;
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        callback.onStartConnect();
        if (!isBlueEnable() || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            mainHandler.post(() -> callback.onConnectFail(null, new BleException("bluetooth off or bad address")));
            return null;
        }
        Connection conn = new Connection(new BleDevice(adapter.getRemoteDevice(mac)), callback);
        connections.put(mac, conn);
        BluetoothGatt gatt = conn.bleDevice.getDevice().connectGatt(context, false, conn, BluetoothDevice.TRANSPORT_LE);
        if (conn.gatt == null) {
            conn.gatt = gatt;
        }
        if (gatt == null) {
            connections.remove(mac, conn);
            mainHandler.post(() -> callback.onConnectFail(conn.bleDevice, new BleException("connectGatt failed")));
        }
        return gatt;
    }

    /** Drops the link to the device (null: nothing to do). */
    public void disconnect(BleDevice bleDevice) {
        Connection conn = connection(bleDevice);
        if (conn != null) {
            conn.activeDisconnect = true;
            conn.gatt.disconnect();
            if (!conn.connected) {
                connections.remove(bleDevice.getMac(), conn);
                conn.gatt.close();
            }
        }
    }

    /**
     * The mtu goes straight to requestMtu with no range check in this stub. The library's setMtu
     * fails at once through onSetMTUFailure for values above 512 or below 23.
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection conn = connection(bleDevice);
        if (conn != null) {
            conn.mtuCallback = callback;
            if (conn.gatt.requestMtu(mtu)) {
                return;
            }
            conn.mtuCallback = null;
        }
        mainHandler.post(() -> callback.onSetMTUFailure(new BleException("request mtu failed")));
    }

    /** Writes data in one piece (split: the plug-in always passes false). */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, boolean split, BleWriteCallback callback) {
        Connection conn = connection(bleDevice);
        BluetoothGattCharacteristic chr = conn == null ? null : conn.characteristic(serviceUuid, writeUuid);
        if (chr != null && data != null) {
            // No timeout is set in this stub, so if the GATT write callback never arrives, the
            // caller is never answered. The library fails the write after its operate timeout.
            conn.writeCallbacks.put(chr.getUuid(), callback);
            chr.setValue(data);
            if (conn.gatt.writeCharacteristic(chr)) {
                return;
            }
            conn.writeCallbacks.remove(chr.getUuid());
        }
        mainHandler.post(() -> callback.onWriteFailure(new BleException("write failed")));
    }

    public void indicate(BleDevice bleDevice, String serviceUuid, String indicateUuid, BleIndicateCallback callback) {
        Connection conn = connection(bleDevice);
        BluetoothGattCharacteristic chr = conn == null ? null : conn.characteristic(serviceUuid, indicateUuid);
        if (chr == null || !conn.gatt.setCharacteristicNotification(chr, true)) {
            mainHandler.post(() -> callback.onIndicateFailure(new BleException("indicate failed")));
            return;
        }
        conn.indicateCallbacks.put(chr.getUuid(), callback);
        BluetoothGattDescriptor descriptor = chr.getDescriptor(CLIENT_CONFIG);
        // A characteristic with no client configuration descriptor is reported as a success in
        // this stub, whereas the library reports onIndicateFailure in that case.
        if (descriptor == null) {
            mainHandler.post(callback::onIndicateSuccess);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (!conn.gatt.writeDescriptor(descriptor)) {
            mainHandler.post(() -> callback.onIndicateFailure(new BleException("write descriptor failed")));
        }
    }

    private Connection connection(BleDevice bleDevice) {
        Connection conn = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return conn != null && conn.gatt != null ? conn : null;
    }

    /** One GATT link: android.bluetooth's callbacks turned into the library's. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback gattCallback;
        final Map<UUID, BleWriteCallback> writeCallbacks = new ConcurrentHashMap<>();
        final Map<UUID, BleIndicateCallback> indicateCallbacks = new ConcurrentHashMap<>();
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean activeDisconnect;
        volatile BleMtuChangedCallback mtuCallback;

        Connection(BleDevice bleDevice, BleGattCallback gattCallback) {
            this.bleDevice = bleDevice;
            this.gattCallback = gattCallback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String chrUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(chrUuid));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) {
                    g.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connections.remove(bleDevice.getMac(), this);
                g.close();
                if (connected) {
                    connected = false;
                    mainHandler.post(() -> gattCallback.onDisConnected(activeDisconnect, bleDevice, g, status));
                } else {
                    mainHandler.post(() -> gattCallback.onConnectFail(bleDevice, new BleException("connect failed, status " + status)));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                g.disconnect();
                return;
            }
            connected = true;
            mainHandler.post(() -> gattCallback.onConnectSuccess(bleDevice, g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            BleMtuChangedCallback cb = mtuCallback;
            mtuCallback = null;
            if (cb == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post(() -> cb.onMtuChanged(mtu));
            } else {
                mainHandler.post(() -> cb.onSetMTUFailure(new BleException("mtu status " + status)));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
            BleWriteCallback cb = writeCallbacks.remove(chr.getUuid());
            byte[] value = chr.getValue() == null ? null : chr.getValue().clone();
            if (cb == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post(() -> cb.onWriteSuccess(1, 1, value));
            } else {
                mainHandler.post(() -> cb.onWriteFailure(new BleException("write status " + status)));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BleIndicateCallback cb = indicateCallbacks.get(descriptor.getCharacteristic().getUuid());
            if (cb == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post(cb::onIndicateSuccess);
            } else {
                mainHandler.post(() -> cb.onIndicateFailure(new BleException("descriptor status " + status)));
            }
        }

        /** Before Android 13. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic chr) {
            changed(chr, chr.getValue());
        }

        /** Android 13 and later. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic chr, byte[] value) {
            changed(chr, value);
        }

        private void changed(BluetoothGattCharacteristic chr, byte[] value) {
            BleIndicateCallback cb = indicateCallbacks.get(chr.getUuid());
            if (cb != null && value != null) {
                byte[] data = value.clone();
                mainHandler.post(() -> cb.onCharacteristicChanged(data));
            }
        }
    }
}
