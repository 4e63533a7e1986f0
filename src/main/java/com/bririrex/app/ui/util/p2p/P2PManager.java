/*
 * Connects the phone to one shared current Device over Wi-Fi Direct, the device's Wi-Fi access
 * point or Bluetooth LE, then runs a session, auth and base-info command sequence and reports the
 * result to waiting IWifiP2PConnectListener objects. init(Context) must run first because it
 * creates the Wi-Fi managers, the P2P channel and the broadcast receivers, and
 * initDevice(PluginDevice) sets the static device that nearly every method reads. Callers register
 * through connectNotWithWaitingDialog or hicarConnectDevice, which set isConnecting. The P2P path
 * loops on the global handler (connect, isConnectP2P, discoverPeers, requestConnectionInfo) until
 * a group owner address appears or CONNECT_TIME_OUT passes. initDeviceBaseInfo then ends in
 * connectSuccess or connectFail, and both of these remove each listener after calling it.
 * Disconnect broadcasts and phone network changes go through onDisconnection.
 */
package com.bririrex.app.ui.util.p2p;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.smarthome.plugin.communicate.IPluginAIDLResultCallback;
import com.huawei.smarthome.plugin.communicate.PluginAIDLManager;
import com.huawei.smarthome.plugin.communicate.PluginDevice;
import com.huawei.smarthome.plugin.communicate.PluginOauthMgr;
import com.bririrex.app.VApplication;
import com.bririrex.app.fastble.BleManager;
import com.bririrex.app.fastble.BluetoothBleMgr;
import com.bririrex.app.fastble.data.BleDevice;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.alarmmgr.model.Alarm;
import com.bririrex.app.sdk.bz.devmgr.DirectActionListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.router.DeviceRouterService;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceDataMgr;
import com.bririrex.app.sdk.bz.hicar.HicarSdkMgr;
import com.bririrex.app.sdk.bz.p2p.DeviceConnectStateUtil;
import com.bririrex.app.sdk.bz.p2p.IWifiP2PConnectListener;
import com.bririrex.app.sdk.bz.p2p.WiFiDirectBroadcastReceiver;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.contast.CommContast;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.AESCrypt;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.OSUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.service.ShakeHandsServicePluginMain;
import com.bririrex.app.ui.util.NetworkMgr;
import com.bririrex.app.ui.util.WifiHandler;
import com.bririrex.app.ui.util.widget.WeakVTask;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明: 连接逻辑<br/>
 */
public class P2PManager implements WifiP2pManager.ChannelListener, DirectActionListener, IMsgObserver {
    private static final String TAG = "P2PManager";
    /**
     * Replaced on every init call, even after the receivers are registered; connectAp and the BLE
     * connect use it.
     */
    public Context mContext;
    /**
     * 初始化标记（连接、获取信息）
     */
    public boolean isInitBaseInfo;
    /**
     * 连接中标记
     */
    public boolean isConnecting;

    /**
     * Read by connect and connectSuccess: while set, a retry ends in connectFail, and a finished
     * connection is reported to listeners as a failure with code 0.
     */
    private boolean isCancel;

    /**
     * Created on the first initDeviceBaseInfo call and kept, so later calls restart the same task
     * object.
     */
    private WeakVTask weakVTask;
    /**
     * 弹窗连接标记
     */
    private boolean isConnectWithWaitingDialog;
    /**
     * Start of the current attempt, set in connectNotWithWaitingDialog. The retry paths compare
     * against it: with a start at t=0, a retry at t=61 s exceeds CONNECT_TIME_OUT (60,000 ms) and
     * fails.
     */
    private long connectCurrentTimeMillis;
    /**
     * 监听器队列
     */
    private List<IWifiP2PConnectListener> listIWifiP2PConnectListener = new LinkedList<>();
    /**
     * Static and shared by all code here; many methods dereference it without a null check, so it
     * has to be set by an initDevice overload before any connect starts.
     */
    public static Device device;

    /**
     * Built once in init from wifiMgr and netConnMgr; used to join the device's access point and
     * to test whether the phone is connected to the device.
     */
    public WifiHandler wifiHandler;
    public NetworkMgr netMgr;
    /**
     * Holds the last group info that had a group owner address; onDisconnection sets it back to
     * null.
     */
    public WifiP2pInfo wifiP2pInfo;
    public WifiManager wifiMgr;
    /**
     * When true, getDeviceSsidAndPassword sends the open-Wi-Fi command over BLE even if the device
     * reports a password, and then clears the flag.
     */
    public boolean isResetPassword;

    /**
     * 是否已经注册广播接收器
     */
    private boolean isRegisterReceiver;
    /**
     * Guards initTimeChangeReceiver separately from isRegisterReceiver, so the time receiver is
     * registered once.
     */
    private boolean isInitTimeChange;
    private ConnectivityManager netConnMgr;
    private WifiP2pManager mWifiP2pManager;
    private WifiP2pManager.Channel mChannel;
    private WiFiDirectBroadcastReceiver broadcastReceiver;
    /**
     * p2pDeviceAddress
     */
    private String p2pMac = "";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile P2PManager mDefaultInstance;
    public static final int CONNECT_TIME_OUT = 1000 * 60;
    public static final int CONNECT_P2P_WARTING_TIME = 60;
    private TimeChangeBroadcastReceiver timeChangeBroadcastReceiver;
    /**
     * Seeds the SDK manager's deviceId from the persisted parameter; initDevice(PluginDevice)
     * falls back to this id when the plugin supplies none.
     */
    private P2PManager() {
        HicarSdkMgr.getInstance().deviceId = (String) VParams.getParam("device_id_tagstring", null);
    }

    /**
     * The unsynchronized first check avoids locking once the instance exists; the second check
     * inside the lock stops two threads from both constructing it.
     */
    public static P2PManager getInstance() {
        if (mDefaultInstance == null) {
            synchronized (P2PManager.class) {
                if (mDefaultInstance == null) {
                    mDefaultInstance = new P2PManager();
                }
            }
        }
        return mDefaultInstance;
    }

    /**
     * 插件对外提供接口设置设备对象
     */
    public synchronized void initDevice(PluginDevice pluginDevice) {
        // The plugin's MAC becomes p2pMac for every later connect attempt, even when it is empty.
        p2pMac = pluginDevice.macAddr;
        boolean isNullDev = false;
        Device originalDevice = null;
        //用户自定义设备Id非空 先查询存在的相同设备
        if (!StringUtils.isEmpty(pluginDevice.deviceId)) {
            // A stored record is looked up by the plugin's device id first.
            originalDevice = AppLib.getInstance().devMgr.devDao.queryDeviceByDeviceId(pluginDevice.deviceId);
        }
        // The MAC lookup is only a fallback when the id lookup found nothing.
        if (originalDevice == null && !StringUtils.isEmpty(p2pMac)) {
            originalDevice = AppLib.getInstance().devMgr.devDao.queryDeviceByMac(p2pMac);
        }
        // Only fills an empty static device; an existing device is kept unless a different stored
        // record is found below.
        if (device == null) {
            device = originalDevice;
        }
        VLog.i(TAG, "initDevice:" + device);
        // No stored record: a fresh Device replaces whatever was current and is inserted into the
        // DAO at the end.
        if (originalDevice == null) {
            isNullDev = true;
            device = initDevice();
        }
        // A stored record that differs from the current device replaces it and starts as
        // disconnected, so switching devices forces a new connection.
        if (originalDevice != null && !device.equals(originalDevice)) {
            device = originalDevice;
            device.isConnected = false;
        }
        // Id priority is the plugin's id, then the SDK manager's persisted id; with neither, the
        // device keeps the id it already had.
        if (!StringUtils.isEmpty(pluginDevice.deviceId)) {
            device.setDeviceId(pluginDevice.deviceId);
        } else if ( !StringUtils.isEmpty(HicarSdkMgr.getInstance().deviceId)) {
            device.setDeviceId(HicarSdkMgr.getInstance().deviceId);
        }
        // The MAC is only filled in when the device has none; an existing MAC is not overwritten.
        if (!StringUtils.isEmpty(p2pMac) && StringUtils.isEmpty(device.macAddr)) {
            device.setMacAddr(p2pMac);
        }
        // The device is registered and made current on every call, but only a new one is inserted
        // into the DAO.
        AppLib.getInstance().devMgr.addDevs(device);
        AppLib.getInstance().devMgr.setCurConnectDev(device);
        if (isNullDev) {
            AppLib.getInstance().devMgr.devDao.insert(device);
        }
        VLog.i(TAG, "p2pAddr=" + p2pMac + " deviId:" + OSUtils.getAnonymityLog(pluginDevice.deviceId) + " isNullDev:" + isNullDev + " " + device);
    }

    /**
     * mContext updates on every call, while the services, handlers and receivers below are created
     * only once, guarded by isRegisterReceiver.
     */
    public void init(Context context) {
        mContext = context;
        if (isRegisterReceiver) {
            return;
        }

        wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        netConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiHandler = new WifiHandler(wifiMgr, netConnMgr);
        netMgr = new NetworkMgr(mContext);
        BleManager.getInstance().init(VApplication.getApplication());
        // 手机网络连接变化消息
        AppLib.getInstance().phoneMgr.register(PhoneMgr.MSG_PHONE_NETWORK_CHANGED, this);
        // Must run before the flag is set below: initWiFiDirectReceiver returns early when
        // isRegisterReceiver is already true, and it sets that flag itself.
        initWiFiDirectReceiver();
        initTimeChangeReceiver();
        isRegisterReceiver = true;
    }

    /**
     * Replaces the static device with a blank one whose auto-download flags are on; isAutoDown
     * decides whether initDeviceBaseInfo's success path sends its extra notification.
     */
    public Device initDevice() {
        device = new Device();
        device.isAutoDown = true;
        device.isAutoDownFileOnBgRun = true;
        return device;
    }

    public void onDestroy() {

    }


    /**
     * Time and locale changes share one receiver, which tells them apart by action.
     */
    public IntentFilter getTimeBrodCastFilter() {
        IntentFilter dateFilter = new IntentFilter();
        dateFilter.addAction(Intent.ACTION_TIME_CHANGED);
        dateFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        return dateFilter;
    }

    /**
     * Uses the application context, not mContext, so the receiver and channel are not tied to the
     * Context passed to init.
     */
    public void initWiFiDirectReceiver() {
        if (isRegisterReceiver) {
            return;
        }
        mWifiP2pManager = (WifiP2pManager) VApplication.getContext().getSystemService(VApplication.getContext().WIFI_P2P_SERVICE);
        // Channel callbacks arrive on the main looper, and this object receives
        // onChannelDisconnected as the channel listener.
        mChannel = mWifiP2pManager.initialize(VApplication.getContext(),VApplication.getContext().getMainLooper(), this);

        // The receiver turns P2P broadcasts into the DirectActionListener calls on this object
        // (onConnectionInfoAvailable, onDisconnection and the others).
        broadcastReceiver = new WiFiDirectBroadcastReceiver(mWifiP2pManager, mChannel, this);
        VApplication.getContext().registerReceiver(broadcastReceiver, WiFiDirectBroadcastReceiver.getIntentFilter());
        isRegisterReceiver = true;
    }

    //系统时间改变广播接收器
    public void initTimeChangeReceiver() {
        if (isInitTimeChange) {
            return;
        }
        timeChangeBroadcastReceiver = new TimeChangeBroadcastReceiver();
        VApplication.getContext().registerReceiver(timeChangeBroadcastReceiver, getTimeBrodCastFilter());
        isInitTimeChange = true;
    }

    /**
     * A clock change pushes the phone time to the current device on a separate thread; a locale
     * change finishes all activities and clears the application's isInited flag.
     */
    public class TimeChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                VLog.i(TAG, "LocaleChangeReceiver system time change..." + P2PManager.getInstance().device);
                new VRunnable("syn_state_Third") {
                    @Override
                    public void vrun() {
                        AppLib.getInstance().devMgr.synDateTime2Device(P2PManager.getInstance().device);
                    }
                }.start();
            } else if(intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
                VLog.i(TAG, "LocaleChangeReceiver Language change:" +Locale.getDefault().getLanguage());
                VApplication.finishAllActivity();
                VApplication.getApplication().isInited = false;
            }
        }
    }
    @Override
    public void wifiP2pEnabled(boolean enabled) {
        VLog.d(TAG, "wifiP2pEnabled:" + enabled);
    }

    /**
     * Reached from the broadcast receiver and from requestConnectionInfo. Success needs a waiting
     * listener and a group owner address; otherwise it asks again every 2 s until CONNECT_TIME_OUT
     * has passed since the attempt started.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
        VLog.d(TAG, "onConnectionInfoAvailable:" + wifiP2pInfo);
        if (getwifiP2PInfoIsSuccess(wifiP2pInfo)) {
            wifiP2PConnectSuccessDoSomething(wifiP2pInfo);
        } else {
            //2秒后重新查询连接信息，超时则失败
            AppLib.getInstance().globalHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: with a start at t=0, polls run at 2, 4, … s, and the first poll
                    // after 60 s calls connectFail instead of asking again.
                    if (System.currentTimeMillis() - connectCurrentTimeMillis<= CONNECT_TIME_OUT) { //1分钟
                        requestConnectionInfo();
                    } else {
                        connectFail();
                    }
                }

            }, 2000);
        }
    }

    /**
     * Stores the group info on the singleton and the group owner's host address as the device IP,
     * then runs the base-info query with success reporting on.
     */
    private void wifiP2PConnectSuccessDoSomething(WifiP2pInfo wifiP2pInfo) {
        P2PManager.getInstance().wifiP2pInfo = wifiP2pInfo;
        device.setIpAddr(wifiP2pInfo.groupOwnerAddress.getHostAddress());

        initDeviceBaseInfo(true);
    }

    //HiLink模式下直接通过
    private boolean supportHicarAndDeviceIdEquals() {
        // In HiLink mode the id check is skipped. Otherwise an empty stored HiCar device id or one
        // that differs from the card's makes it fail; an empty card id passes.
        if(GlobalConfig.IS_HILINK_MODE) {
            return true;
        }
        if(StringUtils.isEmpty(HicarSdkMgr.getInstance().deviceId)) {
            VLog.e(TAG, "deviId isEmpty");
            return false;
        } else if(StringUtils.isEmpty(PluginOauthMgr.pluginDevice.deviceId)) {
            VLog.e(TAG, "device.deviId isEmpty");
            return true;
        }
        VLog.i(TAG, "deviIdEquals:" + OSUtils.getAnonymityLog(HicarSdkMgr.getInstance().deviceId) + "," + OSUtils.getAnonymityLog(PluginOauthMgr.pluginDevice.deviceId));
        return HicarSdkMgr.getInstance().deviceId.equals(PluginOauthMgr.pluginDevice.deviceId);
    }

    /**
     * Resolves the device's router before the query task starts. The task returns -1 when the id
     * check or every login attempt fails, 0 on success, and passes 1996488783 through only when
     * that fault came back while wifiHandler still reports the device connected.
     */
    public void initDeviceBaseInfo(final boolean isQueryInfo) {
        VLog.i(TAG, "initDeviceBaseInfo isQueryInfo");
        DeviceRouterService.getInstance().getDeviceRouter(device);
        if (weakVTask == null) {
            weakVTask = new WeakVTask<P2PManager, Void, Integer>(this) {
                @Override
                protected Integer doInBackground(Void arg) {
                    VLog.i(TAG, "hicar deviid:" + OSUtils.getAnonymityLog(HicarSdkMgr.getInstance().deviceId) + "card deviid:" + OSUtils.getAnonymityLog(PluginOauthMgr.pluginDevice.deviceId));
                    if (!supportHicarAndDeviceIdEquals()) {
                        return -1;
                    }
                    int connectResult = queryDeviceApiFirst();
                    // After the first attempt, up to 20 retries run 2 s apart, so the sleeps add
                    // at most 40 s; the loop stops at the first 0.
                    for (int reTryTime = 0; connectResult != 0 && reTryTime < 20; reTryTime++) {
                        SystemClock.sleep(2000);
                        VLog.i(TAG, "queryDeviceApiFirst continue :" + (connectResult != 0) + " tryTime:" + reTryTime);
                        connectResult = queryDeviceApiFirst();
                    }
                    // The follow-up syncs run only after a successful login and on their own
                    // thread, so the result below does not wait for them.
                    if(connectResult == 0) {
                        queryDeviceApiSecond();
                    }
                    if(connectResult == 1996488783  && wifiHandler.isConnected(device)) {
                        return 1996488783;
                    }
                    if(connectResult == 0) {
                        return 0;
                    }
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    VLog.i(TAG, "initDeviceBaseInfo result:" + result);
                    // On success the handshake service is restarted (isAgain true) and
                    // isInitBaseInfo is set; listeners are called only when isQueryInfo was true.
                    if (result == 0) {
                        startShakeHandsService(true);
                        if (isQueryInfo) {
                            connectSuccess();
                        }
                        if (P2PManager.getInstance().device.isAutoDown) {
                            AppLib.getInstance().liveMgr.notifyMessage(393473, null);
                        }
                        isInitBaseInfo = true;
                    } else  {
                        // Any other result, including the passed-through fault, goes to listeners
                        // as that code.
                        connectFail(result);
                    }
                    // The attempt flag is cleared on both paths, so a new
                    // connectNotWithWaitingDialog call can start another attempt.
                    isConnecting = false;
                    AppLib.getInstance().localResMgr.notifyMessage(196611, null);
                }
            };
        }
        weakVTask.startVTask();
    }


    /**
     * Synchronized so only one login sequence runs at a time. The order is session, then auth,
     * then base info; the first non-zero fault stops the sequence and is returned as the result
     * code.
     */
    public synchronized int queryDeviceApiFirst() {
        RspMsg rsp = RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_LOGIN_SESSION_REQ, null);
        if (rsp.faultNo != 0) {
            VLog.i(TAG, "dev_get_session failed.");
            return rsp.faultNo;
        }

        //session 没获取到，需要重新get一次
        if (device != null && StringUtils.isEmpty(device.session)) {
            VLog.i(TAG, "synSendCtrlCmd session null:");
            SystemClock.sleep(500);
            // The result of this second session request is not checked; the auth step below
            // decides.
            rsp = RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_LOGIN_SESSION_REQ, null);
        }

        rsp = RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_LOGIN_AUTH, null);
        if (rsp.faultNo != 0) {
            VLog.i(TAG, "dev_get_login_auth_info failed.");
            return rsp.faultNo;
        }

        rsp = RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_GET_BASE_INFO, null);
        if (rsp.faultNo != 0) {
            VLog.i(TAG, "dev_get_base_info failed.");
            return rsp.faultNo;
        }

        if (rsp.faultNo == 0) {
            // The device is marked connected before it is persisted, so the stored row carries the
            // connected state.
            device.isConnected = true;
            // The device UUID fills the plugin's udid only when the plugin has none.
            if (TextUtils.isEmpty(PluginOauthMgr.pluginDevice.deviceUdId)) {
                PluginOauthMgr.pluginDevice.deviceUdId = device.devUuid;
            }
            VLog.i(TAG, "device queryDeviceApiFirst success:" + device);
            AppLib.getInstance().devMgr.notifyMessage(143412, null);

            // contains depends on Device.equals: a matching row is updated and anything else is
            // inserted.
            if (AppLib.getInstance().devMgr.devDao.queryAll().contains(device)) {
                AppLib.getInstance().devMgr.devDao.update(device);
            } else {
                AppLib.getInstance().devMgr.devDao.insert(device);
            }
            // Only upgrades: an already agreed privacy state is never reset here.
            if (!HicarSdkMgr.getInstance().isAgreedPrivacy) {
                //未同意隐私合规时，同步该设备曾经同意过的隐私合规状态
                HicarSdkMgr.getInstance().isAgreedPrivacy = CommonUtil.isOnceAgreePolicy(HicarSdkMgr.getInstance().deviceId);
            }
            // Time sync starts on its own thread and is not awaited, so the returned fault number
            // does not include it.
            queryDeviceApiThird();
        }

        return rsp.faultNo;

    }

    /**
     * Runs the follow-up syncs in order on one separate thread: logon info, account status,
     * account binding, lens status, warning messages, then BI messages. None of the responses are
     * checked here.
     */
    @SuppressLint("StaticFieldLeak")
    public void queryDeviceApiSecond() {
        new VRunnable("syn_state_Second") {
            @Override
            public void vrun() {
                AppLib.getInstance().devMgr.setLogonInfo(device);
                //同步连接设备的账户状态信息 dev_get_connect_acc_status
                RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_GET_CONNECT_ACC_STATUS, null);
                //设备绑定华为账号信息同步
                RemoteOptor.synSendCtrlCmd(device,AbsApi.DEV_GET_HICAR_INFO,null);
                //同步镜头开合状态
                queryGneralParams();

                //同步连接设备的故障信息
                RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_QUERY_DEVICE_WARNING_MSG, null);

                //获取设备BI信息
                getDeviceBiMsg();
            }
        }.start();
    }

    /**
     * Synchronized on this instance, so it waits while a queryDeviceApiFirst sequence holds the
     * lock.
     */
    private synchronized void getDeviceBiMsg() {
        RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_DEVICE_BI_MSG, null);
    }

    /**
     * Pushes the phone's time to the device on a separate thread; the time-change receiver starts
     * the same sync.
     */
    @SuppressLint("StaticFieldLeak")
    public void queryDeviceApiThird() {
        new VRunnable("syn_state_Third") {
            @Override
            public void vrun() {
                AppLib.getInstance().devMgr.synDateTime2Device(device);
            }
        }.start();
    }

    /**
     * A failed query changes nothing. On success the lens status is mapped onto the device's fault
     * code, and an alarm is sent to the UI.
     */
    private void queryGneralParams() {
        String[] getItems = new String[] {"cameralens_status"};
        RspMsg rsp = AppLib.getInstance().devMgr.generalQueryParams(device, getItems);

        int status = 0;
        if (rsp.faultNo == 0) {
            JSONObject reqJson = JsonUtils.unpackGeneralRes2Comm(((JsonRspMsg) rsp).jsonRstData);
            status = reqJson.optInt("cameralens_status");
            //设备同步相机状态
            if (status == 1) {
                CommonUtil.setFaultMessage(device, 2);
                AppLib.getInstance().alarmMgr.notifyMessage(5247001, new Alarm(1));
            } else if (CommonUtil.getFaultMessage(device) == 2) {
                if (!device.isSdcardStatsOK()) {
                    CommonUtil.setFaultMessage(device, 1);
                    //设备告警通知界面
                    AppLib.getInstance().alarmMgr.notifyMessage(5247001, new Alarm(1));
                } else {
                    CommonUtil.setFaultMessage(device, 0);
                    //设备告警通知界面
                    AppLib.getInstance().alarmMgr.notifyMessage(5247001, new Alarm(2));
                }
            }
        }
    }

    /**
     * 监听广播：p2p连接断开
     */
    @Override
    public void onDisconnection() {
        // Acts only for a device marked connected, so repeated disconnect broadcasts and
        // network-change messages tear down state once.
        if (device != null && device.isConnected) {
            device.isConnected = false;
            stopShakeHandsService();
            // Clearing the stored group info keeps stale addresses from being reused after a
            // disconnect.
            getInstance().wifiP2pInfo = null;
            DeviceConnectStateUtil.getInstance().disconnected(device);
            AppLib.getInstance().devMgr.deviceDisconnected(device);
        }
    }

    @Override
    public void onChannelDisconnected() {

    }

    @Override
    public void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice) {
        VLog.d(TAG, "onSelfDeviceAvailable wifiP2pDevice:" + wifiP2pDevice);
    }

    @Override
    public void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList) {
        VLog.d(TAG, "wifiP2pDeviceList:" + wifiP2pDeviceList);
    }

    /**
     * Discovery has to succeed before connect is tried. Any failure, whether in discovery or in
     * connect, schedules a full connect() retry 2.5 s later, which checks again for cancel and
     * timeout.
     */
    private void discoverPeers() {
        //扫描，让p2p设备显示出来
        mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                VLog.d(TAG, "discoverPeers onSuccess p2pMa：" + p2pMac);
                final WifiP2pConfig config = new WifiP2pConfig();
                // The stored p2pMac is passed through AESCrypt.decrypt; an empty result fails the
                // attempt at once instead of retrying.
                config.deviceAddress = AESCrypt.decrypt(p2pMac);
                if (TextUtils.isEmpty(config.deviceAddress)) {
                    connectFail();
                    return;
                }
                // Push-button WPS setup, so no PIN is needed.
                config.wps.setup = WpsInfo.PBC;
                // Waits 2 s after discovery before connecting, and another 2 s after a successful
                // connect call before asking for the group info.
                AppLib.getInstance().globalHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWifiP2pManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {
                                VLog.d(TAG, "connect onSuccess");
                                AppLib.getInstance().globalHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestConnectionInfo();
                                    }

                                }, 2000);

                            }

                            @Override
                            public void onFailure(int reason) {
                                VLog.d(TAG, "连接失败 " + reason);
                                postDelayedConnect(2500);
                            }
                        });
                    }

                }, 2000);

            }

            @Override
            public void onFailure(int reasonCode) {
                VLog.d(TAG, "discoverPeers onFailure");
                postDelayedConnect(2500);
            }
        });
    }

    /**
     * Checks for an existing group first: if one already has a group owner address and a listener
     * is waiting, discovery is skipped.
     */
    public void isConnectP2P() {
        mWifiP2pManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(final WifiP2pInfo wifiP2pInfo) {
                if (getwifiP2PInfoIsSuccess(wifiP2pInfo)) {
                    wifiP2PConnectSuccessDoSomething(wifiP2pInfo);
                } else {
                    discoverPeers();
                }
            }
        });
    }

    /**
     * Sends the answer through the singleton's onConnectionInfoAvailable, so the same success and
     * 2-second retry rules apply.
     */
    private void requestConnectionInfo() {
        mWifiP2pManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
                P2PManager.getInstance().onConnectionInfoAvailable(wifiP2pInfo);
            }
        });
    }

    /**
     * 延时连接
     *
     * @param time 毫秒
     */
    private void postDelayedConnect(int time) {
        // Each delayed retry re-enters connect, which checks connected, MAC, cancel, dialog and
        // timeout again before doing anything.
        AppLib.getInstance().globalHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, time);
    }

    /**
     * The checks run in order: an already connected device reports success; no MAC, cancel, dialog
     * mode or an attempt older than 60 s fail. Otherwise Wi-Fi is turned on if needed, with a 5 s
     * wait, before the group check.
     */
    private void connect() {
        if (device.isConnected) {
            connectSuccess();
        } else if (TextUtils.isEmpty(p2pMac)) {
            VLog.e(TAG, "p2pMa is null");
            connectFail();
        } else if (isCancel) {
            connectFail();
        } else if (isConnectWithWaitingDialog || System.currentTimeMillis() - connectCurrentTimeMillis >= CONNECT_TIME_OUT) {
            //弹窗连接不自动重连
            connectFail();
        } else{
            if(!wifiMgr.isWifiEnabled()) {
                wifiMgr.setWifiEnabled(true);
                AppLib.getInstance().globalHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isConnectP2P();
                    }

                }, 5000);
                return;
            }
            isConnectP2P();
        }
    }

    /**
     * 后台连接（不带等待弹窗），通过{@link #connectAp()}连接设备热点
     */
    public void connectNotWithWaitingDialog(IWifiP2PConnectListener iWifiP2PConnectListener) {
        // Listeners are kept without duplicates, guarded by this instance's monitor.
        synchronized (this) {
            if (!listIWifiP2PConnectListener.contains(iWifiP2PConnectListener)) {
                listIWifiP2PConnectListener.add(iWifiP2PConnectListener);
            }
        }
        // connectStart fires even when an attempt is already running; that listener then gets the
        // running attempt's result.
        iWifiP2PConnectListener.connectStart();
        if (isConnecting) {
            VLog.i(TAG, "isConnecting:" + isConnecting);
            return;
        }

        // An already connected device reports success at once to every waiting listener.
        if (P2PManager.device.isConnected) {
            connectSuccess();
        } else {
            // These three fields are the attempt state that the retry and timeout checks read.
            isConnecting = true;
            isConnectWithWaitingDialog = false;
            connectCurrentTimeMillis = System.currentTimeMillis();

            connectAp();
        }
    }

    /**
     * The task's result codes are 2 when Wi-Fi stays off after a 15 s wait, 4 when Bluetooth had
     * to be turned on, and 0 otherwise. The BLE paths return 0 and report failure later through
     * connectFail(5).
     */
    private void connectAp() {
        @SuppressLint("StaticFieldLeak") VTask connectVtask = new VTask<Void, Integer>() {

            @Override
            protected Integer doInBackground(Void arg) {
                VLog.i(TAG, "connectAp()");
                // Requests are forced over Wi-Fi before the device's access point is joined.
                getInstance().wifiHandler.forceUseWifiSendRequest();
                wifiHandler.openWifi(15000);
                if (!wifiMgr.isWifiEnabled()) {
                    VLog.i(TAG, "wait wifi enable failed.");
                    return 2;
                }
                // With no SSID, the credentials are asked from the plugin, and the code polls
                // every 50 ms for up to 60 s until the callback fills ssid. A failure callback
                // leaves it empty, so the wait runs the full minute.
                if(StringUtils.isEmpty(device.ssid)) {
                    PluginAIDLManager.getInstance().getDeviceSsidAndPassword(PluginOauthMgr.pluginDevice.accessId, PluginOauthMgr.pluginDevice.deviceId, mContext, new IPluginAIDLResultCallback() {
                        @Override
                        public void onSuccess(int resultCode, String namespace, String result) {
                            VLog.i(TAG, "getDeviceSsidAndPassword success");
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                device.ssid = jsonObject.optString("ssid");
                                device.wifiPwd = jsonObject.optString("password");
                            } catch (JSONException e) {
                                VLog.e(TAG, e.toString());
                            }
                        }

                        @Override
                        public void onFailure(int resultCode, String namespace, String params) {
                            VLog.i(TAG, "getDeviceSsidAndPassword fail");
                        }
                    });
                    long currentTimeMillis = System.currentTimeMillis();
                    while (System.currentTimeMillis() - currentTimeMillis < 60000 && StringUtils.isEmpty(device.ssid)) {
                        TimeUtils.sleep(50);
                    }
                }
                // Already on the device's network and reaching it: the AP join is skipped and the
                // base-info query runs directly.
                if(wifiHandler.isConnected2Wifi(device.getSsid()) && wifiHandler.isConnected(device)) {
                    initDeviceBaseInfo(true);
                    return 0;
                }
                VLog.i(TAG, "isBleDevice:" + device.isBleDevice());
                // A BLE device first needs Bluetooth on; enabling it ends this attempt with code 4
                // instead of waiting.
                if (device.isBleDevice()) {
                    if (!BleManager.getInstance().isBlueEnable()) {
                        BleManager.getInstance().enableBluetooth();
                        //蓝牙未开启，结束任务
                        return 4;
                    }
                    // An existing BLE link reads the credentials at once; otherwise connect, set
                    // the MTU, then read, and a null at either step fails with code 5.
                    if (BleManager.getInstance().isConnected(P2PManager.device.bleMac)) {
                        getDeviceSsidAndPassword();
                    } else {
                        BluetoothBleMgr.getInstance().connectBleByAddr(mContext, device, P2PManager.device.bleMac, new VCallBack() {
                            @Override
                            public Object callBack(Object param) {
                                VLog.v(TAG, "conect mini5 "+param);
                                BleDevice bleDevice = (BleDevice) param;
                                if(bleDevice != null) {
                                    BluetoothBleMgr.getInstance().setMtu(new VCallBack() {
                                        @Override
                                        public Object callBack(Object param) {
                                            if(param == null) {
                                                connectFail(5);
                                            } else {
                                                getDeviceSsidAndPassword();
                                            }
                                            return null;
                                        }
                                    });
                                }else {
                                    connectFail(5);
                                }
                                return null;
                            }
                        });
                    }
                } else {
                    connectApAndInitBaseInfo();
                }
                return 0;
            }

            @SuppressLint("StaticFieldLeak")
            @Override
            protected void onPostExecute(Integer result) {
                if(result != 0) {
                    connectFail(result);
                }
            }
        };
    }

    /**
     * A null reply fails with 5, and a non-null reply that is not a JSONObject is ignored. With
     * status true and no pending reset, the AP is joined with a 300 ms scan wait; otherwise the
     * open-Wi-Fi command goes first and the scan wait is 3000 ms.
     */
    private void getDeviceSsidAndPassword() {
        BluetoothBleMgr.getInstance().getDeviceSSIDAndPassword(new VCallBack() {
            @Override
            public Object callBack(Object param) {
                if(param == null) {
                    connectFail(5);
                    return null;
                }
                if(param instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject)param;
                    VLog.i(TAG,param.toString());
                    String ssid = jsonObject.optString("ssid");
                    boolean isPwd = jsonObject.optBoolean("status");
                    // An empty SSID in the reply keeps the device's previous SSID.
                    if(!TextUtils.isEmpty(ssid)) {
                        device.ssid = ssid;
                    }
                    if(isPwd && !isResetPassword) {
                        wifiHandler.wifiScanWaitTimeMS = 300;
                        connectApAndInitBaseInfo();
                    } else {
                        isResetPassword = false;
                        wifiHandler.wifiScanWaitTimeMS = 3000;
                        BluetoothBleMgr.getInstance().sendOpenWifiCommand(new VCallBack() {
                            @Override
                            public Object callBack(Object param) {
                                if(param == null) {
                                    connectFail(5);
                                    return null;
                                }
                                connectApAndInitBaseInfo();
                                return null;
                            }
                        });
                    }
                }
                return null;
            }
        });
    }

    private void connectApAndInitBaseInfo() {
        VTask connectVtask = new VTask<Void, Integer>() {
            @Override
            protected Integer doInBackground(Void arg) {
                // Stays 3 unless a return happens earlier, so timeout and any caught exception
                // both end as 3.
                int connResult = 3;
                try {
                // The comparison is lower-case. Names beginning with "hi" but not "hilink" are
                // rejected with result 7 before any Wi-Fi join; no ssid at all ends in 3.
                if(device.ssid.toLowerCase().startsWith("hi") && !device.ssid.toLowerCase().startsWith("hilink")) {
                    return 7;
                }
                    VLog.i(TAG, "connectToWifi start");
                    // The first join is only tried while the attempt is still active.
                    if (isConnecting) {
                        wifiHandler.connectToWifi(device.ssid, device.wifiPwd);
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    long lastJoinTime = currentTimeMillis;
                    // This polls every 50 ms for up to 60 seconds while isConnecting is set, and
                    // retries the join every 3 seconds. connectFail clearing the flag ends the loop
                    // early with result 3.
                    while (System.currentTimeMillis() - currentTimeMillis < 60000 &&  isConnecting) {
                        VLog.i(TAG, "app wifi don't connected, wait " + (System.currentTimeMillis() - currentTimeMillis));
                        if (wifiHandler.isConnected(device)) {
                            VLog.i(TAG, "connectToWifi end");
                            initDeviceBaseInfo(true);
                            return 0;
                        } else if (System.currentTimeMillis() - lastJoinTime > 3000 && isConnecting) {
                            wifiHandler.connectToWifi(device.ssid, device.wifiPwd);
                            lastJoinTime = System.currentTimeMillis();
                        }
                        TimeUtils.sleep(50);
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "connect wifi exception.", e);
                }
                return connResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Any non-zero result clears the attempt and passes the code to listeners.
                if (result != 0) {
                    isConnecting = false;
                    connectFail(result);
                }
            }
        };
    }

    /**
     * Any phone network change is treated as losing the device; returning false leaves the message
     * to other observers.
     */
    @Override
    public boolean msgArrival(int msgId, Object msgContent) {
        // 手机网络连接变化消息
        if (msgId == PhoneMgr.MSG_PHONE_NETWORK_CHANGED) {
            onDisconnection();
            return false;
        }

        return false;
    }

    /**
     * 是否成功
     */
    private boolean getwifiP2PInfoIsSuccess(WifiP2pInfo wifiP2pInfo) {
        // A waiting listener is required, so group info that arrives with nobody waiting is not a
        // success and onConnectionInfoAvailable keeps polling until the timeout.
        return !listIWifiP2PConnectListener.isEmpty()&&wifiP2pInfo.groupOwnerAddress != null && !StringUtils.isEmpty(wifiP2pInfo.groupOwnerAddress.getHostAddress());
    }

    /**
     * Drive data downloads only when CommContast.notSportJourneyData is false; the camera log
     * timer starts either way. Each listener is called once and removed, so it must register again
     * for the next attempt.
     */
    public synchronized void connectSuccess() {
        if(!CommContast.notSportJourneyData) {
            DeviceDataMgr.getInstance().downloadDriveData(device);
        }
        DeviceDataMgr.getInstance().downloadCameraLogTimer(device);
        for (Iterator<IWifiP2PConnectListener> it = listIWifiP2PConnectListener.iterator(); it.hasNext(); ) {
            IWifiP2PConnectListener listener = it.next();
            if (!isCancel) {
                listener.connected(device);
            } else {
                //已取消时按连接失败回调
                listener.connectOnFial(0);
            }
            it.remove();
        }
        DeviceConnectStateUtil.getInstance().connected(device);
    }

    /**
     * Fails with code 0, the code used for a missing MAC, cancel, timeout and an empty decrypted
     * address.
     */
    public void connectFail() {
        connectFail(0);
    }

    /**
     * Clearing isConnecting also ends connectApAndInitBaseInfo's wait loop. Listeners get the code
     * as passed: 2, 3, 4, 5, 7, -1, 0 or a device fault number.
     */
    public synchronized void connectFail(int result) {
        if (device != null) {
            device.isConnected = false;
        }
        isConnecting = false;
        DeviceDataMgr.getInstance().stopDownCameraLog();
        for (Iterator<IWifiP2PConnectListener> it = listIWifiP2PConnectListener.iterator(); it.hasNext(); ) {
            IWifiP2PConnectListener listener = it.next();
            listener.connectOnFial(result);
            it.remove();
        }

    }

    //注册监听并标记为连接中
    public void hicarConnectDevice (IWifiP2PConnectListener iWifiP2PConnectListener) {

        // Registers the listener without duplicates, as connectNotWithWaitingDialog does.
        synchronized (this) {
            if (!listIWifiP2PConnectListener.contains(iWifiP2PConnectListener)) {
                listIWifiP2PConnectListener.add(iWifiP2PConnectListener);
            }
        }

        // Only marks the attempt as running; no connect step starts here, and
        // connectNotWithWaitingDialog returns early while this flag stays set.
        isConnecting = true;
        iWifiP2PConnectListener.connectStart();

    }

    /**
     * With isAgain false, a live service is left alone. Otherwise the service is stopped and
     * started again, so a running instance restarts; the foreground start is used only in debug
     * mode on API 26 and above.
     */
    public static void startShakeHandsService(boolean isAgain) {
        if(!isAgain && ShakeHandsServicePluginMain.isALive) {
            return;
        }
        ShakeHandsServicePluginMain.setEnable(true);
        Intent service = new Intent(VApplication.getContext(), ShakeHandsServicePluginMain.class);
        VApplication.getContext().stopService(service);
        if(GlobalConfig.IS_DEBUG_MODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VApplication.getContext().startForegroundService(service);
        } else {
            VApplication.getContext().startService(service);
        }
    }

    /**
     * The service is disabled before it is stopped.
     */
    public static void stopShakeHandsService() {
        ShakeHandsServicePluginMain.setEnable(false);
        Intent service = new Intent(VApplication.getContext(), ShakeHandsServicePluginMain.class);
        VApplication.getContext().stopService(service);
    }


}
