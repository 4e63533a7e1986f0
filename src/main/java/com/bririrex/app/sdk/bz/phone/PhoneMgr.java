/*
 * Keeps phone-side facts for the rest of the app: a stable identifier, the CPU count and the
 * network state. init must run before getImei or destroy, since both use the context it stores.
 * init also registers a default-network callback whose two handlers share curNetwork to decide
 * when MSG_PHONE_NETWORK_CHANGED goes out through the shared AbsMgr registry. The static helpers
 * work without init.
 */
package com.bririrex.app.sdk.bz.phone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.phone.bs.AbsMgr;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.UUID;

/**
 * The phone: its id sent to the camera, its CPUs, its network. Sends 131842 when the phone's
 * network changes after the manager started (a new default network, or the current one lost).
 */
public class PhoneMgr extends AbsMgr {
    private static final String TAG = "PhoneMgr";
    /** 手机网络变化 */
    public static final int MSG_PHONE_NETWORK_CHANGED = 131842;
    /**
     * VParams key under which a generated id is persisted, so the same id comes back across
     * restarts when ANDROID_ID is empty.
     */
    private static final String KEY_PHONE_ID = "phone_id_tagstring";

    /** 全面屏(长宽比不小于1.889) */
    public static boolean IS_FULL_SCREEN = false;

    private Context mContext;
    private String imei;
    /**
     * Last default network seen; null before the first onAvailable and again after the tracked
     * network is lost.
     */
    private Network curNetwork;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void init() {
        mContext = AppLib.getInstance().appContext;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The first onAvailable only records the network, because last is still null, so
                // no message is sent. Switching later from network A to B sends 131842 with B. A
                // repeated onAvailable for the same network sends nothing.
                Network last = curNetwork;
                curNetwork = network;
                if (last != null && !last.equals(network)) {
                    VLog.i(TAG, "phone network changed");
                    notifyMessage(MSG_PHONE_NETWORK_CHANGED, network);
                }
            }

            @Override
            public void onLost(Network network) {
                // Only the loss of the tracked network counts; losing an older, already replaced
                // network is ignored. After a loss curNetwork is null, so the next onAvailable is
                // recorded silently, without a message.
                if (network.equals(curNetwork)) {
                    curNetwork = null;
                    VLog.i(TAG, "phone network lost");
                    notifyMessage(MSG_PHONE_NETWORK_CHANGED, null);
                }
            }
        };
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public void destroy() {
        // The null check makes a second destroy a no-op; destroy must follow init, since it reuses
        // mContext.
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * The id this phone shows to the camera: the system's ANDROID_ID, else an id made once and kept.
     */
    public synchronized String getImei() {
        // Resolved once under the instance lock; later calls return the cached value.
        if (imei == null) {
            imei = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtils.isEmpty(imei)) {
                imei = (String) VParams.getParam(KEY_PHONE_ID, "");
                if (StringUtils.isEmpty(imei)) {
                    // Fallback id: a random UUID with its dashes removed (32 hex characters), cut
                    // to the first 16. It is stored so that later runs read it back from VParams
                    // instead of making a new one.
                    imei = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                    VParams.putParam(KEY_PHONE_ID, imei);
                }
            }
        }
        return imei;
    }

    public static int getCpuNum() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isNetworkConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
