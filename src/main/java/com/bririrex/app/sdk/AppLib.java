package com.bririrex.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.devmgr.handler.DeviceMsgHandler;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.livemgr.service.LiveService;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.update.service.UpdateService;
import com.bririrex.app.sdk.utils.VLog;

/**
 * The sdk: its managers and the application-wide context and handler. firstInit() creates the
 * managers in the order their constructors and init() need, then the device message handler
 * (which reads devMgr) and hands it to RemoteOptor.
 */
public class AppLib {
    private static final String TAG = "AppLib";
    private static AppLib instance;

    public Context appContext;
    public String appVer;
    /** 主线程Handler */
    public Handler globalHandler = new Handler(Looper.getMainLooper());

    public PhoneMgr phoneMgr;
    public DeviceService devMgr;
    public AlarmService alarmMgr;
    public LocalResService localResMgr;
    public LiveService liveMgr;
    public UpdateService updateMgr;

    private volatile boolean isInit;
    /** the application context the managers were built on */
    private Context initContext;

    public static synchronized AppLib getInstance() {
        if (instance == null) {
            instance = new AppLib();
        }
        return instance;
    }

    /**
     * Builds the managers on appContext; a second call for the same application does nothing.
     */
    public synchronized void firstInit() {
        if (isInit && initContext == appContext) {
            return;
        }
        VLog.i(TAG, "firstInit");
        phoneMgr = new PhoneMgr();
        phoneMgr.init();
        devMgr = new DeviceService();
        devMgr.init();
        alarmMgr = new AlarmService();
        alarmMgr.init();
        localResMgr = new LocalResService();
        localResMgr.init();
        liveMgr = new LiveService();
        liveMgr.init();
        updateMgr = new UpdateService();
        updateMgr.init();
        RemoteOptor.setMsgHandler(new DeviceMsgHandler());
        initContext = appContext;
        isInit = true;
    }

    /**
     * The part of the start that waits for the first screen: the devices stored earlier join
     * the device manager.
     */
    public void initDelay() {
        for (Device dev : devMgr.devDao.queryAll()) {
            devMgr.addDevs(dev);
        }
    }

    public boolean isInit() {
        return isInit;
    }
}
