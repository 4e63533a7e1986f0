package com.bririrex.app.ui.util;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;

/**
 * 手机WIFI操作类: switches Wi-Fi on, joins the camera's access point and binds the app's traffic
 * to it. Before Android 10 the network is joined through a saved configuration; from Android 10
 * on through a network request for that SSID (the system asks the user once).
 */
public class WifiHandler {
    private static final String TAG = "WifiHandler";
    /**
     * 连接前等待扫描的时间: how long the camera's access point is given to show up before it is
     * joined (300 ms when it is already on, 3000 ms after it was just switched on over Bluetooth).
     */
    public int wifiScanWaitTimeMS = 300;

    private final WifiManager wifiMgr;
    private final ConnectivityManager connMgr;
    /** The SSID last joined or requested, and (Android 10+) its request and network. */
    private String apSsid;
    private ConnectivityManager.NetworkCallback apCallback;
    private volatile Network apNetwork;

    public WifiHandler(WifiManager wifiMgr, ConnectivityManager connMgr) {
        this.wifiMgr = wifiMgr;
        this.connMgr = connMgr;
    }

    /**
     * Binds the app's connections to the Wi-Fi network (the camera's), so they are not sent over
     * mobile data while that Wi-Fi has no internet.
     */
    public void forceUseWifiSendRequest() {
        Network wifi = apNetwork;
        if (wifi == null) {
            for (Network network : connMgr.getAllNetworks()) {
                NetworkCapabilities caps = connMgr.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    wifi = network;
                    break;
                }
            }
        }
        if (wifi != null) {
            connMgr.bindProcessToNetwork(wifi);
        }
    }

    /**
     * Switches Wi-Fi on and waits up to timeoutMs for it; returns at once when the system refuses
     * (apps may not switch Wi-Fi on from Android 10 on).
     */
    public void openWifi(int timeoutMs) {
        if (wifiMgr.isWifiEnabled()) {
            return;
        }
        if (!wifiMgr.setWifiEnabled(true)) {
            VLog.w(TAG, "setWifiEnabled refused");
            return;
        }
        long start = SystemClock.elapsedRealtime();
        while (!wifiMgr.isWifiEnabled() && SystemClock.elapsedRealtime() - start < timeoutMs) {
            SystemClock.sleep(100);
        }
    }

    /**
     * 手机当前是否连接了该SSID的WIFI
     */
    public boolean isConnected2Wifi(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        if (apNetwork != null && ssid.equals(apSsid)) {
            return true;
        }
        WifiInfo info = wifiMgr.getConnectionInfo();
        return info != null && ("\"" + ssid + "\"").equals(info.getSSID());
    }

    /**
     * 手机是否在设备的网络上
     */
    public boolean isConnected(Device device) {
        return device != null && isConnected2Wifi(device.getSsid());
    }

    /**
     * Joins the access point (an empty password: an open one). Called again while a join is under
     * way it only retries it.
     */
    public synchronized void connectToWifi(String ssid, String pwd) {
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        VLog.i(TAG, "connectToWifi wait scan " + wifiScanWaitTimeMS);
        wifiMgr.startScan();
        SystemClock.sleep(wifiScanWaitTimeMS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestNetwork(ssid, pwd);
            return;
        }
        apSsid = ssid;
        int netId = configuredNetworkId(ssid);
        if (netId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            if (TextUtils.isEmpty(pwd)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + pwd + "\"";
            }
            netId = wifiMgr.addNetwork(config);
        }
        wifiMgr.enableNetwork(netId, true);
    }

    private void requestNetwork(String ssid, String pwd) {
        if (apCallback != null && ssid.equals(apSsid)) {
            return;
        }
        releaseRequest();
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!TextUtils.isEmpty(pwd)) {
            specifier.setWpa2Passphrase(pwd);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
        apSsid = ssid;
        apCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                VLog.i(TAG, "camera network available");
                apNetwork = network;
                connMgr.bindProcessToNetwork(network);
            }

            @Override
            public void onLost(Network network) {
                if (network.equals(apNetwork)) {
                    apNetwork = null;
                }
            }

            @Override
            public void onUnavailable() {
                VLog.i(TAG, "camera network unavailable");
                releaseRequest();
            }
        };
        connMgr.requestNetwork(request, apCallback);
    }

    private synchronized void releaseRequest() {
        if (apCallback != null) {
            try {
                connMgr.unregisterNetworkCallback(apCallback);
            } catch (IllegalArgumentException e) {
                VLog.w(TAG, "request already released");
            }
            apCallback = null;
        }
        apNetwork = null;
    }

    private int configuredNetworkId(String ssid) {
        List<WifiConfiguration> configs = wifiMgr.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * 断开设备热点: unbinds the app from it and leaves it, so the phone goes back to a network
     * with internet.
     */
    public void disconnectAp() {
        connMgr.bindProcessToNetwork(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            releaseRequest();
            return;
        }
        WifiInfo info = wifiMgr.getConnectionInfo();
        if (apSsid != null && info != null && ("\"" + apSsid + "\"").equals(info.getSSID())) {
            wifiMgr.disableNetwork(info.getNetworkId());
            wifiMgr.disconnect();
        }
    }

    /**
     * Forgets the access point (after its password changed), so the next join uses the new one.
     */
    public void removeConfigIfExist(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ssid != null && ssid.equals(apSsid)) {
                releaseRequest();
                apSsid = null;
            }
            return;
        }
        int netId;
        while ((netId = configuredNetworkId(ssid)) != -1 && wifiMgr.removeNetwork(netId)) {
            VLog.i(TAG, "removed config " + netId);
        }
    }

    /**
     * 是否连接了移动数据
     */
    public boolean isConnectedMobile() {
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * 是否连接了能上网的WIFI
     */
    public boolean isConnectedWifi2Intenet() {
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        NetworkCapabilities caps = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
