/*
 * Callbacks for Wi-Fi Direct state: P2P enabled or not, connection info, disconnection, this
 * phone's own P2P device and the peer list, plus channel loss from ChannelListener.
 */
package com.bririrex.app.sdk.bz.devmgr;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;

/**
 * Wi-Fi Direct events, as WiFiDirectBroadcastReceiver hands them on.
 */
public interface DirectActionListener extends WifiP2pManager.ChannelListener {

    void wifiP2pEnabled(boolean enabled);

    void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo);

    void onDisconnection();

    void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice);

    void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList);
}
