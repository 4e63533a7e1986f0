/*
 * Runs a background heartbeat loop for the connected camera. onStartCommand starts a loop thread
 * only when this instance has none running. Each round sends the heartbeat command, fetches mail,
 * then sleeps SHAKE_HANDS_INTERVAL ms. The loop ends when setEnable(false) or onDestroy clears a
 * flag, or the device is null or not connected. It also ends after MAX_FAIL_TIMES failed fetches
 * in a row, which posts onDisconnection to the global handler.
 */
package com.bririrex.app.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.p2p.P2PManager;

/**
 * 握手服务: started once the camera is connected (P2PManager.startShakeHandsService). Every
 * SHAKE_HANDS_INTERVAL it sends the heartbeat and fetches the messages the camera pushed, which go
 * to DeviceMsgHandler.handleMailMsg; when the camera stops answering (MAX_FAIL_TIMES fetches in a
 * row) the device is disconnected.
 */
public class ShakeHandsServicePluginMain extends Service {
    private static final String TAG = "ShakeHandsService";
    public static final int SHAKE_HANDS_INTERVAL = 2000;
    public static final int MAX_FAIL_TIMES = 3;

    /** 服务是否在运行 */
    public static volatile boolean isALive;
    /**
     * Static, so setEnable works without the instance. It starts false, so the loop exits at once
     * unless setEnable(true) came first.
     */
    private static volatile boolean isEnable;

    private volatile boolean isRunning;

    public static void setEnable(boolean enable) {
        isEnable = enable;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isALive = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            isRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    shakeHands();
                }
            }, "shake_hands").start();
        }
        // The system does not recreate the service after killing the process.
        return START_NOT_STICKY;
    }

    private void shakeHands() {
        int failTimes = 0;
        while (isRunning && isEnable) {
            final Device device = P2PManager.device;
            if (device == null || !device.isConnected) {
                break;
            }
            RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_HEARTBEAT, null);
            // Any nonzero result counts as a failure and a success resets the count: fail, fail,
            // ok, fail leaves 1. Three failures at 2000 ms apart mean about 6 s of silence.
            if (RemoteOptor.fetchMail(device) == 0) {
                failTimes = 0;
            } else if (++failTimes >= MAX_FAIL_TIMES) {
                VLog.i(TAG, "camera lost, disconnect");
                // The disconnect runs on the global handler, not on this loop thread.
                AppLib.getInstance().globalHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        P2PManager.getInstance().onDisconnection();
                    }
                });
                break;
            }
            TimeUtils.sleep(SHAKE_HANDS_INTERVAL);
        }
        // Cleared on every exit, so a later onStartCommand can start a fresh loop.
        isRunning = false;
        VLog.i(TAG, "shake hands end");
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        isALive = false;
        super.onDestroy();
    }
}
