/*
 * Opens a Bluetooth LE link to one device, then asks it over one GATT service to turn on its Wi-Fi
 * and report the SSID and password. The device is kept in the static bleDevice field, which
 * connection, MTU, write and indication calls all read. Requests go out as hex-encoded JSON
 * writes. Each reply arrives on the indication subscribed at connect time and is matched to its
 * waiting VCallBack through callBackMap and two success flags. The expected order is
 * connectBleByAddr, optionally setMtu, then sendOpenWifiCommand. A successful switch reply chains
 * into getDeviceSSIDAndPassword with the same callback.
 */
package com.bririrex.app.fastble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.bririrex.app.fastble.callback.BleGattCallback;
import com.bririrex.app.fastble.callback.BleIndicateCallback;
import com.bririrex.app.fastble.callback.BleMtuChangedCallback;
import com.bririrex.app.fastble.callback.BleWriteCallback;
import com.bririrex.app.fastble.data.BleDevice;
import com.bririrex.app.fastble.exception.BleException;
import com.bririrex.app.fastble.utils.HexUtil;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BluetoothBleMgr {
    /**
     * Set only on connect success and cleared by disAllConnectBle; shared by every instance
     * method, so only one device link is tracked at a time.
     */
    public static BleDevice bleDevice;
    public static final  String TAG = "BluetoothBleMgr";

    private static final String mini5ServerUuid = "0000fd01-0000-1000-8000-00805f9b34fb";
    private static final String mini5WriteCharacteristicUuid = "00002a00-0000-1000-8000-00805f9b34fb";
    private static final String mini5ReadCharacteristicUuid = "00002a01-0000-1000-8000-00805f9b34fb";
    public static final String KEY_WIFI_SWITCH = "API_SetWifiSwitch";
    public static final String KEY_QUERY_WIFI_SSID_PWD = "API_QueryWifiSsidPwd";
    /** How long the reply indication is waited for after a write went through. */
    private static final int REPLY_WAIT_MS = 3000;
    /**
     * Holds one pending callback per request key; a second request for the same key replaces the
     * first before it is answered.
     */
    private final Map<String, VCallBack> callBackMap = new HashMap<>();
    /**
     * Set true by the indication handler when a switch reply arrives; the write timeout reads it
     * to decide whether to send the empty result.
     */
    private boolean wifiSwitchCallBackSuccess = false;
    private boolean queryWifiInfoCallBackSuccess = false;
    /**
     * Holder class, so the singleton is created when getInstance first touches it; JVM class
     * initialisation makes that creation happen once.
     */
    private static class BluetoothBleMgrServiceInstance{
        public static BluetoothBleMgr mBluetoothBleMgrService = new BluetoothBleMgr();
    }
    private BluetoothBleMgr(){
    }

    public static BluetoothBleMgr getInstance(){
        return BluetoothBleMgrServiceInstance.mBluetoothBleMgrService;
    }

    public void connectBleByAddr(Context context, Device device, String bleAddr, final VCallBack callback) {
        // Drops any earlier link and clears the shared field first, so a failed connect leaves
        // bleDevice null rather than pointing at the old device.
        disAllConnectBle();
        BleManager.getInstance().connect(bleAddr, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                VLog.i(TAG, "onStartConnect: "+bleAddr);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                VLog.i(TAG, "onConnectFail "+exception);
                // A null result means the connect failed; on success the same callback gets the
                // BleDevice instead.
                callback.callBack(null);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                VLog.i(TAG, "onConnectSuccess:"+bleDevice.toString());
                // Must be stored before observerMini5ReadMsg, which reads the static field to
                // choose the device to subscribe on.
                BluetoothBleMgr.bleDevice = bleDevice;
                // Subscribing before the callback fires means the indication is requested before
                // the caller can start sending commands whose replies come through it.
                observerMini5ReadMsg();
                callback.callBack(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                VLog.i(TAG, "onDisConnected");
            }
        });
    }

    public void disAllConnectBle(){
        BleManager.getInstance().disconnect(bleDevice);
        bleDevice = null;

    }
    /**
     * Appends each char's code in lowercase hex with no padding or separator; for example "{}"
     * (codes 123 and 125) becomes "7b7d". A code below 0x10 gives one digit, and one above 0xff
     * gives three or four.
     */
    public static String strTo16(String s) {
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            int ch = s.charAt(i);
            String hex = Integer.toHexString(ch);
            str = str + hex;
        }
        return str;
    }

    /**
     * Needs a connected device; without one it answers null at once. It asks for an MTU of 503 and
     * passes the device back on success, or null on failure.
     */
    public void setMtu(VCallBack callback) {
        VLog.i(TAG, "openMini5WifibyBle;BluetoothBleMgr.bleDevice "+bleDevice);
        if ( bleDevice== null){
            callback.callBack(null);
            return;
        }
        BleManager.getInstance().setMtu(bleDevice, 503, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                VLog.i(TAG, "onSetMTUFailure "+exception);
                callback.callBack(null);
            }

            @Override
            public void onMtuChanged(int mtu) {
                VLog.i(TAG, "onMtuChanged "+mtu);
                callback.callBack(bleDevice);
            }
        });
    }

    /**
     * Sends {"API_SetWifiSwitch":{"key":"switch","value":"on","app":"plugin"}}. The callback ends
     * with null on write failure and an empty JSONObject on timeout. When the device reports
     * success, the callback is passed on to the SSID query rather than called here.
     */
    public void sendOpenWifiCommand( final VCallBack callback) {
        try {
            JSONObject object = new JSONObject();//根单组
            JSONObject obj_switch = new JSONObject();//switch组
            obj_switch.put("key", "switch");
            obj_switch.put("value", "on");
            obj_switch.put("app", "plugin");
            object.put(KEY_WIFI_SWITCH, obj_switch);
            // The JSON text is turned into hex so that HexUtil.hexStringToBytes can produce the
            // bytes to write.
            String hexString = BluetoothBleMgr.strTo16(object.toString());
            VLog.i(TAG, "sendOpenWifiCommand() HexData 1: " + hexString);
            AppLib.getInstance().globalHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag reset and the registration run inside the delayed task, 300 ms
                    // after the call, not when the method returns.
                    wifiSwitchCallBackSuccess = false;
                    callBackMap.put(KEY_WIFI_SWITCH, callback);
                    BleManager.getInstance().write(bleDevice, mini5ServerUuid, mini5WriteCharacteristicUuid, HexUtil.hexStringToBytes(hexString), false, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            VLog.i(TAG, "sendOpenWifiCommand() onWritesSuccess: " + HexUtil.hexStringToString(HexUtil.encodeHexStr(justWrite))+" wifiSwitchCallBackSuccess "+wifiSwitchCallBackSuccess);
                            // The reply comes as an indication after the write. An empty
                            // JSONObject means the write went through but no reply came within
                            // REPLY_WAIT_MS; the callback is removed then, so a later reply to
                            // this key finds nothing to call.
                            AppLib.getInstance().globalHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The identity check keeps an older timer from answering or
                                    // removing a newer request that put a different callback under
                                    // the same key.
                                    if (!wifiSwitchCallBackSuccess && callBackMap.get(KEY_WIFI_SWITCH) == callback){
                                        callback.callBack(new JSONObject());
                                        callBackMap.remove(KEY_WIFI_SWITCH);
                                    }
                                }
                            }, REPLY_WAIT_MS);
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            VLog.e(TAG, "sendOpenWifiCommand() onWriteFailure: " + exception);
                            // The callback's result tells the three endings apart: null if the
                            // write failed, an empty JSONObject if no reply came in time, and
                            // otherwise the device's data.
                            callback.callBack(null);
                            callBackMap.remove(KEY_WIFI_SWITCH);
                        }
                    });
                }
            }, 300);

        }catch (Exception e){
            VLog.i(TAG, e.getMessage());
            // This removes any callback left over from an earlier request, because this call has
            // not registered its own yet.
            callBackMap.remove(KEY_WIFI_SWITCH);
        }
    }

    /**
     * Works the same way as the switch command, using the query key and its own flag. The callback
     * gets the inner object of the decoded reply, null on write failure, or an empty JSONObject
     * after REPLY_WAIT_MS.
     */
    public void getDeviceSSIDAndPassword(VCallBack callback) {
        try {
            JSONObject object = new JSONObject();//根单组
            object.put(KEY_QUERY_WIFI_SSID_PWD, "");
            String hexString = BluetoothBleMgr.strTo16(object.toString());
            VLog.i(TAG, "getDeviceSSIDAndPassword() HexData 2: " + hexString);
            AppLib.getInstance().globalHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryWifiInfoCallBackSuccess = false;
                    callBackMap.put(KEY_QUERY_WIFI_SSID_PWD, callback);
                    BleManager.getInstance().write(bleDevice, mini5ServerUuid, mini5WriteCharacteristicUuid, HexUtil.hexStringToBytes(hexString), false, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            VLog.i(TAG, "getDeviceSSIDAndPassword() onWritesSuccess: " + HexUtil.hexStringToString(HexUtil.encodeHexStr(justWrite))+" queryWifiInfoCallBackSuccess "+queryWifiInfoCallBackSuccess);
                            AppLib.getInstance().globalHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // When the switch reply chained here, the callback object is
                                    // the one from sendOpenWifiCommand, so this check still
                                    // matches it.
                                    if (!queryWifiInfoCallBackSuccess && callBackMap.get(KEY_QUERY_WIFI_SSID_PWD) == callback){
                                        callback.callBack(new JSONObject());
                                        callBackMap.remove(KEY_QUERY_WIFI_SSID_PWD);
                                    }
                                }
                            }, REPLY_WAIT_MS);
                        }
                        @Override
                        public void onWriteFailure(BleException exception) {
                            VLog.e(TAG, "getDeviceSSIDAndPassword() onWriteFailure: " + exception);
                            callback.callBack(null);
                            callBackMap.remove(KEY_QUERY_WIFI_SSID_PWD);
                        }
                    });
                }
            }, 300);
        }catch (Exception e){
            VLog.i(TAG, e.getMessage());
            callBackMap.remove(KEY_QUERY_WIFI_SSID_PWD);
        }
    }


    /**
     * The single handler for every reply. It tells a reply type by its top-level key, not by which
     * request was sent.
     */
    public void observerMini5ReadMsg(){
        VLog.i(TAG, "observerMini5ReadMsg()");
        BleManager.getInstance().indicate(bleDevice, mini5ServerUuid, mini5ReadCharacteristicUuid, new BleIndicateCallback() {
            @Override
            public void onIndicateSuccess() {

            }

            @Override
            public void onIndicateFailure(BleException exception) {
                VLog.i(TAG, exception.getDescription());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                try {
                    String result = HexUtil.hexStringToString(HexUtil.encodeHexStr(data));
                    // the payload may carry the Wi-Fi password, so only its length is logged
                    VLog.i(TAG, "Mini5Read indicate result() length:" + result.length());
                    // A payload that begins with "{" and ends with "}" is read as plain JSON and
                    // treated as the switch reply; any other payload goes on to base64 decoding
                    // below.
                    if (result.startsWith("{") && result.endsWith("}")) {//设备开启小红车wifi返回信息
                        JSONObject object = new JSONObject(result);
                        if (object.has(KEY_WIFI_SWITCH)){
                            // Set before the write's wait runs out, so a reply that arrives in
                            // time stops the empty JSONObject from also going to the caller.
                            wifiSwitchCallBackSuccess = true;
                            VCallBack vCallBack = callBackMap.remove(KEY_WIFI_SWITCH);
                            // The switch value is read as a string and then parsed again as its
                            // own JSON object.
                            JSONObject jobj = new JSONObject(object.getString(KEY_WIFI_SWITCH));
                            // optInt returns 0 when error_code is missing, so a reply without it
                            // counts as success. On a non-zero code the callback is already out of
                            // the map and the flag is set, so neither this path nor the timeout
                            // calls it.
                            if (jobj.optInt("error_code") == 0 && vCallBack != null) {//是否打开wifi成功
                                //蓝牙获取ssid和wifi密码
                                getDeviceSSIDAndPassword(vCallBack);
                            }
                        }
                        // Returning here keeps plain-JSON payloads out of the base64 path.
                        return;
                    }

                    // Reached for non-brace payloads, which are decoded from base64 before
                    // parsing; the log prints only key names, not values.
                    JSONObject object = new JSONObject(StringUtils.decodeBase64(result));
                    VLog.i(TAG, "decode result() keys: " + object.names());
                    if (object.has(KEY_QUERY_WIFI_SSID_PWD)){
                        queryWifiInfoCallBackSuccess = true;
                        VCallBack vCallBack = callBackMap.remove(KEY_QUERY_WIFI_SSID_PWD);
                        JSONObject jobj = object.getJSONObject(KEY_QUERY_WIFI_SSID_PWD);
                        if ( vCallBack != null) {
                            vCallBack.callBack(jobj);
                        }
                    }
                }catch (Exception e){
                    // A parse failure drops both pending callbacks without calling them, so their
                    // timeouts find nothing under the keys and stay silent.
                    VLog.e(TAG, e);
                    callBackMap.remove(KEY_QUERY_WIFI_SSID_PWD);
                    callBackMap.remove(KEY_WIFI_SWITCH);
                }
            }
        });
    }
}
