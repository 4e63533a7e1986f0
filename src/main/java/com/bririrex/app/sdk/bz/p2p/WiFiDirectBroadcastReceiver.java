/*
 * Turns the four Wi-Fi Direct system broadcasts into calls on one DirectActionListener. A state
 * change becomes wifiP2pEnabled, and a peer change starts an asynchronous requestPeers whose list
 * is then forwarded. A connection change either requests group info or reports onDisconnection,
 * and a change of this device forwards the device extra. The manager and channel given at
 * construction are used only for the two asynchronous requests, so they must belong to the same
 * initialized P2P session.
 */
package com.bririrex.app.sdk.bz.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.bririrex.app.sdk.bz.devmgr.DirectActionListener;
import com.bririrex.app.sdk.utils.VLog;

/**
 * Wi-Fi Direct 广播接收器: turns the system's P2P broadcasts into DirectActionListener calls.
 * Connection info is asked for only while the P2P group is connected.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WiFiDirectBroadcastReceiver";
    private final WifiP2pManager mWifiP2pManager;
    private final WifiP2pManager.Channel mChannel;
    private final DirectActionListener mDirectActionListener;

    public WiFiDirectBroadcastReceiver(WifiP2pManager wifiP2pManager, WifiP2pManager.Channel channel, DirectActionListener directActionListener) {
        mWifiP2pManager = wifiP2pManager;
        mChannel = channel;
        mDirectActionListener = directActionListener;
    }

    /**
     * Builds the filter for the four actions onReceive handles; register the receiver with it,
     * since onReceive ignores any other action.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        VLog.d(TAG, "onReceive:" + action);
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // -1 is the fallback when the extra is missing; it is not WIFI_P2P_STATE_ENABLED, so a
            // missing extra is reported as P2P disabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            mDirectActionListener.wifiP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The broadcast itself carries no peer list; the list arrives later through the
            // channel callback, so onPeersAvailable runs after onReceive has returned.
            mWifiP2pManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    mDirectActionListener.onPeersAvailable(peers.getDeviceList());
                }
            });
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A null NetworkInfo is handled like a disconnected one, so the listener hears
            // onDisconnection rather than nothing.
            if (networkInfo != null && networkInfo.isConnected()) {
                // Group details are fetched only while connected; like the peer list, they reach
                // the listener asynchronously through the channel.
                mWifiP2pManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
                        mDirectActionListener.onConnectionInfoAvailable(wifiP2pInfo);
                    }
                });
            } else {
                mDirectActionListener.onDisconnection();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            mDirectActionListener.onSelfDeviceAvailable(wifiP2pDevice);
        }
    }
}
