package com.bririrex.app.sdk.bz.devmgr.service;

import android.content.Context;
import android.os.Build;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.dao.DeviceDao;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.devmgr.model.LogonInfo;
import com.bririrex.app.sdk.bz.p2p.DeviceConnectStateUtil;
import com.bririrex.app.sdk.bz.phone.bs.AbsMgr;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.VLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The devices (devMgr): the stored devices (devDao, SQLite "device.db"), the one the app is
 * connected to, the connect/disconnect listeners, and the device commands the screens use.
 */
public class DeviceService extends AbsMgr {
    private static final String TAG = "DeviceService";

    public Context mContext;
    public DeviceDao devDao;

    private final List<Device> devs = new ArrayList<Device>();
    private Device curConnectDev;

    @Override
    public void init() {
        mContext = AppLib.getInstance().appContext;
        devDao = new DeviceDao(mContext);
    }

    @Override
    public void destroy() {
        devDao.close();
    }

    public void addDevs(Device dev) {
        synchronized (devs) {
            if (!devs.contains(dev)) {
                devs.add(dev);
            }
        }
    }

    public void setCurConnectDev(Device dev) {
        curConnectDev = dev;
    }

    public Device getCurConnectDev() {
        return curConnectDev;
    }

    public void registerDeviceStateListener(IDeviceStateListener listener) {
        DeviceConnectStateUtil.getInstance().registerDeviceStateListener(listener);
    }

    public void unRegisterDeviceStateListener(IDeviceStateListener listener) {
        DeviceConnectStateUtil.getInstance().unRegisterDeviceStateListener(listener);
    }

    /**
     * Sets the camera's clock to the phone's.
     */
    public RspMsg synDateTime2Device(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SET_DATE, null);
    }

    /**
     * Leaves this phone's logon record on the camera.
     */
    public RspMsg setLogonInfo(Device dev) {
        LogonInfo info = new LogonInfo();
        info.devName = Build.MODEL;
        info.imei = AppLib.getInstance().phoneMgr.getImei();
        info.logonTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        info.logonPostion = "";
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SEND_LOGON_INFO, info);
    }

    public RspMsg generalQueryParams(Device dev, String[] keys) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GENERAL_QUERY_PARAM, keys);
    }

    public RspMsg generalSaveParams(Device dev, GeneralParam param) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GENERAL_SAVE_PARAM, param);
    }

    /**
     * Starts formatting the SD card; the camera reports the end with MSG_MMCWarning (5 done, 6 or
     * 7 failed).
     */
    public RspMsg formatDeviceSDCard(Device dev) {
        RspMsg rsp = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_FORMAT_SDCARD, null);
        if (rsp.faultNo == 0) {
            dev.resStatis.isSDcardFormating = true;
        }
        return rsp;
    }

    /**
     * Tells the camera whether the app shows its live preview (status 1) or not (0).
     */
    public RspMsg sendPreViewStatus(Device dev, int status) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_PREVIEW_STATUS, "{\"status\":" + status + "}");
    }

    public RspMsg setSuperDownloadEnable(Device dev, boolean enable) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SUPER_DOWNLOAD, enable);
    }

    /**
     * Asks the camera for the Wi-Fi network it joined (after MSG_BindWifiResult).
     */
    public RspMsg getWifiNetWorkInfo(Device dev) {
        return RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_WIFI_NET_INFO, null);
    }

    /**
     * The device's link is gone (power off, lost network): its session is no longer valid.
     */
    public void deviceDisconnected(Device dev) {
        if (dev == null) {
            return;
        }
        VLog.i(TAG, "deviceDisconnected:" + dev);
        dev.session = null;
    }
}
