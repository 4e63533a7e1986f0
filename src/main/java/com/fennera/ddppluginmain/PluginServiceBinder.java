/*
 * Handles JSON commands that a host app sends over the plugin's remote-control binder, and calls
 * back the host's listener with the outcome. `call` reads `functionName` and runs one of two
 * flows. `deleteHomeDevice` checks its input and the network, sets the shared
 * `PluginOauthMgr.pluginDevice`, starts sign-in, drops the Wi-Fi link and deletes the device
 * asynchronously. `messageCenterJumpPlugin` opens the local album, either directly or through the
 * splash screen. The splash path is debounced by `shouldStartActivity`, whose last tag and time
 * are kept in fields across calls.
 */
package com.fennera.ddppluginmain;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.smarthome.plugin.communicate.IRemoteControlCallback;
import com.huawei.smarthome.plugin.communicate.PluginOauthMgr;
import com.huawei.smarthome.plugin.communicate.PluginRemoteControlBinder;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.utils.OSUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.LocalAlbumActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.service.ShakeHandsServicePluginMain;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.WifiHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginServiceBinder extends PluginRemoteControlBinder {
    private final String TAG = getClass().getSimpleName();

    public PluginServiceBinder(Context context) {

    }

    @Override
    public void call(String paramJsonString, IRemoteControlCallback listener) throws RemoteException {
        VLog.i(TAG, "paramJsonString:" + OSUtils.getAnonymityLog(paramJsonString, 20));
        try {
            // Malformed JSON throws here and is answered through `onFailure(-1)` in the catch
            // below. An unknown `functionName` falls through both branches and never calls the
            // listener back.
            JSONObject jObj = new JSONObject(paramJsonString);
            String functionName = jObj.optString("functionName");
            if ("deleteHomeDevice".equals(functionName)) {
                // 校验参数合法性
                if (TextUtils.isEmpty(jObj.optString("deviceIds"))) {
                    listener.onFailure(-1, "", "");
                    return;
                }
                // `deviceIds` holds a JSON array encoded as a string. Only its first element is
                // used below; if that element is not an object, `getJSONObject` throws and the
                // catch reports failure.
                JSONArray jsonarray = new JSONArray(jObj.optString("deviceIds"));
                if (jsonarray.length() == 0) {
                    listener.onFailure(-1, "", "");
                    return;
                }
                JSONObject object = jsonarray.getJSONObject(0);
                String deviid = object.optString("deviceId");
                VLog.i(TAG, "deleteHomeDevice deviid:" + OSUtils.getAnonymityLog(deviid));

                // The network check comes before any shared state is changed, so a failure here
                // leaves `pluginDevice` untouched.
                if (!PhoneMgr.isNetworkConnect(VApplication.getContext())) {
                    VToast.makeLong(R.string.network_fial);
                    listener.onFailure(-1, "", "");
                    return;
                }
                boolean isRemoveCloudData = object.optBoolean("isRemoveCloudData");
                // Deletion and the sign-in started below read the device id from this static
                // shared object, so it must be set first.
                PluginOauthMgr.pluginDevice.deviceId = deviid;
                // 实现自己的业务无线删除设备
                if (!AppLib.getInstance().isInit()) {
                    // The context must be assigned before `firstInit`, because the manager reads
                    // `appContext` below to get the Wi-Fi and connectivity services.
                    AppLib.getInstance().appContext = VApplication.getContext();
                    AppLib.getInstance().firstInit();
                }
                // Any running thumbnail work is stopped before the device's local resources are
                // deleted.
                if (AppLib.getInstance().localResMgr.thumbUtil != null) {
                    AppLib.getInstance().localResMgr.thumbUtil.stop();
                }
                // This does nothing if sign-in is already running or has already succeeded.
                PluginOauthMgr.getInstance().initOauth(VApplication.getApplication());
                Device device = AppLib.getInstance().devMgr.devDao.queryDeviceByDeviceId(deviid);
                WifiHandler wifiHandler = new WifiHandler((WifiManager) AppLib.getInstance().appContext.getSystemService(Context.WIFI_SERVICE), (ConnectivityManager) AppLib.getInstance().appContext.getSystemService(Context.CONNECTIVITY_SERVICE));
                wifiHandler.disconnectAp();
                // The result arrives later through this callback, so `call` returns before the
                // listener is answered.
                AppLib.getInstance().localResMgr.deleteDevice(device, isRemoveCloudData, new VCallBack() {
                    @Override
                    public Object callBack(Object param) {
                        VLog.i(TAG, "deleteHomeDevice result:" + param + " isRemoveCloudData:" + isRemoveCloudData);
                        // 业务处理完成，需要调用此回调函数
                        try {
                            // Code 2000 is reported only after the app has dropped its device
                            // connection and disabled the handshake service. Because `callBack`
                            // cannot throw `RemoteException`, it is caught here.
                            if ((boolean) param) {
                                VApplication.getApplication().disConnectDevice();
                                ShakeHandsServicePluginMain.setEnable(false);
                                listener.onSuccess(2000, "", "");
                            } else {
                                listener.onFailure(-1, "", "");
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            } else if ("messageCenterJumpPlugin".equals(functionName)) {
                // `optInt` yields 0 when the key is missing, and only type 1 is handled. This
                // branch never calls the listener, even on success.
                int msgType = jObj.optInt("messageTypeValue");
                String deviid = jObj.optString("deviceId");

                PluginOauthMgr.pluginDevice.deviceId = deviid;
                VLog.i(TAG, "messageCenterJumpPlugin deviid:" + OSUtils.getAnonymityLog(deviid) + " msgType:" + msgType);
                if (msgType == 1) {//图片消息跳到本地相册
                    // When the library and the application are both initialised, the album opens
                    // directly. Otherwise the splash screen is started with `to_flag`, so it can
                    // continue to the album after startup.
                    if (AppLib.getInstance().isInit() && VApplication.getApplication().isInited) {
                        Intent intent = new Intent(VApplication.getContext(),
                                LocalAlbumActivity.class);
                        //默认跳到图片
                        intent.putExtra("local_album_activity_current_item", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        VApplication.getContext().startActivity(intent);
                    } else {
                        Intent intent = new Intent(VApplication.getContext(), SplashActivity.class);
                        // A second start of the splash screen within 500 ms is dropped here
                        // without notifying the listener.
                        boolean jumtoLocalAlbumActivity = shouldStartActivity(intent);
                        VLog.i(TAG, "jumtoLocalAlbumActivity:" + jumtoLocalAlbumActivity + " msgType" + msgType);
                        if (!jumtoLocalAlbumActivity)
                            return;
                        intent.putExtra("local_album_activity_current_item", 0);//默认跳到图片
                        intent.putExtra("to_flag", "LocalAlbumActivity.class");//要跳到照片页面
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        VApplication.getContext().startActivity(intent);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(-1, "", "");
        }
    }

    /**
     * This is the tag of the last start request: a component class name or an action.
     */
    private String mActivityJumpTag;
    /**
     * This is the uptime of the last start request, recorded even when that request was blocked.
     */
    private long mClickTime;
    /**
     * This is the debounce window in milliseconds.
     */
    private long timeOut = 500;

    /**
     * Ignores a repeated start of the same activity within {@code timeOut} milliseconds.
     *
     * @param intent The intent.
     * @return True if the activity should be started.
     */
    protected boolean shouldStartActivity(Intent intent) {
        boolean doStartActivity = true;
        //  Check if we recently already started an activity.
        String currentActivityTag = null;
        boolean identicalActivity = false;
        if (intent.getComponent() != null) {
            currentActivityTag = intent.getComponent().getClassName();
        } else if (intent.getAction() != null) {
            currentActivityTag = intent.getAction();
        } else {
            // No tag, no check.
            return true;
        }

        // Because the time is refreshed on every call, the window slides: with calls at 1000, 1300
        // and 1900 ms, the second is blocked (300 ≤ 500) and the third is allowed (600 > 500).
        identicalActivity = currentActivityTag.equals(mActivityJumpTag);

        long now = SystemClock.uptimeMillis();
        if (identicalActivity && now - mClickTime <= timeOut) {
            doStartActivity = false;
        }
        mActivityJumpTag = currentActivityTag;
        mClickTime = SystemClock.uptimeMillis();
        return doStartActivity;
    }

}
