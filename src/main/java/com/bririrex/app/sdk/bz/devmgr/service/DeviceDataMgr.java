package com.bririrex.app.sdk.bz.devmgr.service;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;

import org.json.JSONArray;

import java.io.File;
import java.util.TimerTask;

/**
 * 设备数据: the camera's drive data (its journeys, one JSON object a line) copied to
 * StorageMgr.DRIVE_DATA_FILE + short MAC + ".txt", where the home screen reads it, and the
 * camera's logs copied to StorageMgr.CAMERA_LOG_PATH + short MAC + "/" while connected (at once,
 * then every LOG_PERIOD). A null device is ignored.
 */
public class DeviceDataMgr {
    private static final String TAG = "DeviceDataMgr";
    private static final long LOG_PERIOD = 10 * 60 * 1000L;
    private static DeviceDataMgr instance;

    private VTimer logTimer;

    public static synchronized DeviceDataMgr getInstance() {
        if (instance == null) {
            instance = new DeviceDataMgr();
        }
        return instance;
    }

    /**
     * Copies the camera's drive-data file in the background (DEV_QUERY_DRIVE_DATA names it).
     */
    public void downloadDriveData(final Device dev) {
        if (dev == null) {
            return;
        }
        new VRunnable("drive_data") {
            @Override
            public void vrun() {
                JsonRspMsg rsp = (JsonRspMsg) RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_DRIVE_DATA, null);
                String path = rsp.jsonRstData.optString("path");
                if (rsp.faultNo != 0 || StringUtils.isEmpty(path)) {
                    VLog.w(TAG, "no drive data, faultNo:" + rsp.faultNo);
                    return;
                }
                File file = new File(StorageMgr.DRIVE_DATA_FILE + VAlbum.ShortMac(dev) + ".txt");
                File temp = new File(file.getPath() + ".tmp");
                if (RemoteOptor.downloadFile(RemoteOptor.getFileUrl(dev, path), temp, null) == 0) {
                    temp.renameTo(file);
                    VLog.i(TAG, "drive data " + file.length());
                    // the home screen reports the journeys it holds that the cloud does not have yet
                    AppLib.getInstance().devMgr.notifyMessage(143401, dev);
                } else {
                    temp.delete();
                }
            }
        }.start();
    }

    /**
     * Copies the camera's logs now and then every LOG_PERIOD until stopDownCameraLog.
     */
    public synchronized void downloadCameraLogTimer(final Device dev) {
        stopDownCameraLog();
        if (dev == null) {
            return;
        }
        logTimer = new VTimer("camera_log");
        logTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                downloadCameraLog(dev);
            }
        }, 0, LOG_PERIOD);
    }

    public synchronized void stopDownCameraLog() {
        if (logTimer != null) {
            logTimer.cancel();
            logTimer = null;
        }
    }

    /**
     * The logs DEV_QUERY_CAMERA_LOG lists, each copied once.
     */
    private void downloadCameraLog(Device dev) {
        JsonRspMsg rsp = (JsonRspMsg) RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_QUERY_CAMERA_LOG, null);
        JSONArray logs = rsp.jsonRstData.optJSONArray("files");
        if (rsp.faultNo != 0 || logs == null) {
            VLog.w(TAG, "no camera log, faultNo:" + rsp.faultNo);
            return;
        }
        String dir = StorageMgr.CAMERA_LOG_PATH + VAlbum.ShortMac(dev) + "/";
        for (int i = 0; i < logs.length(); i++) {
            String path = logs.optString(i);
            File file = new File(dir + FileUtils.getFileName(path));
            if (!file.exists() && RemoteOptor.downloadFile(RemoteOptor.getFileUrl(dev, path), file, null) != 0) {
                file.delete();
            }
        }
    }
}
