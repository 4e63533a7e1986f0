/*
 * Runs the launch screen. It loads the plugin device's identity from the launch extras or from a
 * copy saved for crash restarts, gets privacy consent and storage and location permissions, starts
 * initialization, and then opens the next screen. Control runs onCreate → initBundle → consent
 * (the bottom dialog, or the inline panel when HicarState.isHiCarMode is set) → onCallPermission →
 * dohasPermissionThing. That method starts initInner on a new thread and calls doInit, whose task
 * polls until initialization is done and then calls intoHome on the UI thread. Device data lives
 * in the static PluginOauthMgr.pluginDevice, and flags live in HicarState and VParams, which other
 * code shares.
 */
package com.bririrex.app.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fennera.ddppluginmain.R;
import com.huawei.smarthome.plugin.communicate.PluginDevice;
import com.huawei.smarthome.plugin.communicate.PluginOauthMgr;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.service.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.albummgr.service.DownloadMgr;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceDataMgr;
import com.bririrex.app.sdk.bz.hicar.HicarSdkMgr;
import com.bririrex.app.sdk.bz.hicar.HicarState;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.policy.PolicyInfo;
import com.bririrex.app.sdk.contast.CommContast;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.OSUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.MultiLanguageUtils;
import com.bririrex.app.ui.util.VCacheUtil;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.dialog.PrivcayDlg;
import com.bririrex.app.ui.widget.dialog.SimpleTipDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于显示应用启动时的logo界面。
 */
public class SplashActivity extends AppCompatActivity {
    public static final String TAG = "SplashActivity";
    /**
     * Extra key. When it is present with any value, a waiting dialog shows at once, initBundle
     * ignores the bundle's device fields, and intoHome opens LocalAlbumActivity instead of
     * MainActivity.
     */
    public static final String TO_FLAG = "to_flag";
    /**
     * Extra key. A non-empty value makes initBundle rebuild the device fields from the JSON that
     * saveCrashData stored, but only when the TO_FLAG and accessId branch does not apply.
     */
    public static final String CARSH_FLAG = "carsh_flag";
    /**
     * 是否第一次Resume
     */
    private boolean isFirstResume = true;
    /**
     * Pause between checks in waitInitOk.
     */
    private static final int MAIN_LOOPER_TIME = 40;
    /**
     * Set first in onCreate, and each timing log prints the time elapsed since then.
     */
    private long startTime;
    /**
     * 是否已跳转过，避免多次进入主界面
     */
    private boolean isCallFinish = false;
    private WaitingDialog waitDlg;
    /**
     * Copy of the TO_FLAG extra, and only whether it is null is ever used.
     */
    private String toFlagClass;
    private PrivcayDlg bottomDialog;
    private TextView privatyText;
    /**
     * True when the mode string is exactly "false". It skips the consent prompt, darkens the
     * background and suppresses the waiting dialog in dohasPermissionThing.
     */
    private boolean isShowUpdateGuide = false;
    private View hicarPrivaty;
    private RelativeLayout bgLayout;
    /**
     * Replaced in onCallPermission by the three permissions checked there, so this initial value
     * is never requested.
     */
    private String[] requestPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Becomes false at the first denied result and stays false, and showFirmDlg resets it before
     * the next request round.
     */
    private boolean isneedPermissionOk = true;
    // 权限被拒绝，是否需要显示系统选择弹框
    private boolean isNeedShowSystem = false;
    private boolean isAgreedPrivacy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        VApplication.getApplication().curActivity = this;
        AppLib.getInstance().appContext = VApplication.getContext();
        // initBundle derives the mode flags from this value unless the crash-restart JSON supplies
        // its own.
        String hicarMode = getIntent().getStringExtra("isHiCarMode");
        toFlagClass = getIntent().getStringExtra(TO_FLAG);
        // The album path shows the waiting dialog before any consent or permission step, and
        // intoHome dismisses it.
        if(toFlagClass != null){
            if(waitDlg == null) {
                waitDlg = WaitingDialog.createGeneralDialog(this, getString(R.string.init_waiting));
            }
            waitDlg.show();
        }
        initBundle(hicarMode);
        DeviceDownloadMgr.isManualDownload = false;
        setContentView(R.layout.splash_activity_layout);
        hicarPrivaty = findViewById(R.id.hicar_privaty);
        bgLayout = findViewById(R.id.bg_layout);
        // Agree button of the inline panel that replaces the bottom dialog in car mode. It records
        // consent, resumes any device download, hides the panel and moves on to permissions.
        findViewById(R.id.btn_simple_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is stored against the device id that initBundle has already set.
                CommonUtil.setPolicyState(PluginOauthMgr.pluginDevice.deviceId, PolicyInfo.POLICYTYPE_AGREE);
                HicarSdkMgr.getInstance().isAgreedPrivacy = true;
                isAgreedPrivacy = true;
                // The device download is resumed only if the download manager chain exists;
                // otherwise consent is just recorded.
                if (AppLib.getInstance().localResMgr != null && AppLib.getInstance().localResMgr.downMgr != null) {
                    DownloadMgr downMgr = AppLib.getInstance().localResMgr.downMgr;
                    DeviceDownloadMgr deviceDownloadMgr = downMgr.getDeviceDownloadMgr(P2PManager.getInstance().device);
                    if (deviceDownloadMgr != null) {
                        deviceDownloadMgr.connected(P2PManager.getInstance().device);
                    }
                }
                hicarPrivaty.setVisibility(View.GONE);
                bgLayout.setBackgroundColor(getResources().getColor(R.color.color_060A0C));
                onCallPermission();
            }
        });

        findViewById(R.id.btn_simple_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read after initBundle so the lookup uses the device id it set.
        isAgreedPrivacy = CommonUtil.isAgreePolicy(PluginOauthMgr.pluginDevice.deviceId);
        VLog.i(TAG, "isAgreedPrivacy:" + isAgreedPrivacy + " hicarMode:" + hicarMode);
        if (isShowUpdateGuide) {
            bgLayout.setBackgroundColor(getResources().getColor(R.color.color_060A0C));
        }
        // 非车机状态座隐私协议弹框和权限弹框
        if (((isAgreedPrivacy) || (isShowUpdateGuide))) {
            // If consent is already stored, or update guide mode is on, go straight to
            // permissions. Otherwise non-car mode shows the bottom dialog and car mode shows the
            // inline panel.
            onCallPermission();
        } else if (!HicarState.isHiCarMode) {
            showPrivacyPolicyDialog();
        } else {
            hicarPrivaty.setVisibility(View.VISIBLE);
        }
        VLog.v(TAG, "APP 启动耗时---onCreate end：" + (System.currentTimeMillis() - startTime));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initBundle(String hicarMode) {
        String crashData = getIntent().getStringExtra(CARSH_FLAG);
        Bundle bundle = getIntent().getExtras();
        if (GlobalConfig.IS_HILINK_MODE) {
            // In this mode the device id starts as a fixed value and is published to HicarSdkMgr
            // and VParams; a bundle with accessId read below replaces it.
            PluginOauthMgr.pluginDevice.deviceId = "1234567890";
            HicarSdkMgr.getInstance().deviceId = PluginOauthMgr.pluginDevice.deviceId;
            VParams.putParam("device_id_tagstring", PluginOauthMgr.pluginDevice.deviceId);
        }
        // Three cases: launch bundle fields (only without TO_FLAG), saved JSON after a crash
        // restart, or neither, in which case the static device keeps whatever it already holds.
        if (toFlagClass == null && bundle != null && bundle.containsKey("accessId")) {
            PluginOauthMgr.pluginDevice.accessId = bundle.getString("accessId");
            PluginOauthMgr.pluginDevice.roomName = bundle.getString("deviceRoomName");
            PluginOauthMgr.pluginDevice.deviceName = bundle.getString("deviceName");
            PluginOauthMgr.pluginDevice.deviceId = bundle.getString("deviceId");
            PluginOauthMgr.pluginDevice.macAddr = bundle.getString("devMac");
            PluginOauthMgr.pluginDevice.hiCarStatus = bundle.getInt("hiCarStatus");
            Locale locale = (Locale) bundle.getSerializable("locale");
            // Applies the launcher's language to this plugin's UI.
            MultiLanguageUtils.changeLanguage(this, locale.getLanguage());
            // Only hiCarStatus 0 publishes the device id to VParams and HicarSdkMgr; any other
            // status leaves both unchanged.
            if (bundle.getInt("hiCarStatus") == 0) {
                VParams.putParam("device_id_tagstring", PluginOauthMgr.pluginDevice.deviceId);
                HicarSdkMgr.getInstance().deviceId = PluginOauthMgr.pluginDevice.deviceId;
            }
            // Stores the fields just read, so a later crash restart can rebuild them through the
            // branch below.
            saveCrashData();
            VLog.i(TAG, "PluginOauthMgr.pluginDevice.deviceId:"+ OSUtils.getAnonymityLog(PluginOauthMgr.pluginDevice.deviceId));
        } else if (!TextUtils.isEmpty(crashData)) {
            // If nothing was saved, this is empty and no device field is touched.
            String pluginDeviceJson = (String) VParams.getParam("defalt_splash_data_tagstring", null);
            VLog.i(TAG, "initBundle crashData:" + OSUtils.getAnonymityLog(pluginDeviceJson, 30));
            if (!TextUtils.isEmpty(pluginDeviceJson)) {
                try {
                    JSONObject json = new JSONObject(pluginDeviceJson);
                    // optString yields "" and optInt yields 0 for missing keys, so a JSON without
                    // hiCarStatus still publishes the id.
                    PluginOauthMgr.pluginDevice.accessId = json.optString("accessId");
                    PluginOauthMgr.pluginDevice.roomName = json.optString("deviceRoomName");
                    PluginOauthMgr.pluginDevice.deviceName = json.optString("deviceName");
                    PluginOauthMgr.pluginDevice.deviceId = json.optString("deviceId");
                    PluginOauthMgr.pluginDevice.macAddr = json.optString("devMac");
                    PluginOauthMgr.pluginDevice.hiCarStatus = json.optInt("hiCarStatus");
                    // The saved mode replaces the one from the launch extra.
                    hicarMode = json.optString("isHiCarMode");
                    if (json.optInt("hiCarStatus") == 0) {
                        VParams.putParam("device_id_tagstring",PluginOauthMgr.pluginDevice.deviceId);
                        HicarSdkMgr.getInstance().deviceId = PluginOauthMgr.pluginDevice.deviceId;
                    }
                } catch (Exception e) {
                    // Fields assigned before a parse failure keep their new values.
                    VLog.e(TAG, "restartApp Jsonerror:" + e);
                } finally {
                    VLog.i(TAG, "deviceId:" + OSUtils.getAnonymityLog(PluginOauthMgr.pluginDevice.deviceId));
                }
            }

        }
        PluginOauthMgr.pluginDevice.isHiCarMode = hicarMode;
        // Example: "true" turns on car mode, "false" turns on update guide mode, and null or any
        // other text turns on neither.
        HicarState.isHiCarMode = !TextUtils.isEmpty(hicarMode) && "true".equals(hicarMode);
        isShowUpdateGuide = !TextUtils.isEmpty(hicarMode) && "false".equals(hicarMode);

        VLog.i(TAG, "插件启动:" + PluginOauthMgr.pluginDevice);
    }

    /**
     * Writes the device fields under the key initBundle reads on a crash restart.
     */
    private void saveCrashData() {

        try {
            PluginDevice pluginDevice = PluginOauthMgr.pluginDevice;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("accessId", pluginDevice.accessId);
            jsonObject.put("deviceRoomName", pluginDevice.roomName);
            jsonObject.put("deviceName", pluginDevice.deviceName);
            jsonObject.put("deviceId", pluginDevice.deviceId);
            jsonObject.put("devMac", pluginDevice.macAddr);
            jsonObject.put("hiCarStatus", pluginDevice.hiCarStatus);
            jsonObject.put("hiCarStatus", pluginDevice.hiCarStatus);
            jsonObject.put("isHiCarMode", pluginDevice.isHiCarMode);
            VParams.putParam("defalt_splash_data_tagstring", jsonObject.toString());
        } catch (JSONException e) {
            VLog.e(TAG, "saveCrashData error:" + e);
        }
    }

    private void showPrivacyPolicyDialog() {
        if (bottomDialog != null && bottomDialog.isShowing()) {
            bottomDialog.dismiss();
        }
        // Each call builds a new dialog after dismissing a showing one, which lets
        // onConfigurationChanged rebuild it in place.
        bottomDialog = new PrivcayDlg(this);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.show();
        bottomDialog.setOnAgreeClickListener(new PrivcayDlg.OnAgreeClickListener() {
            @Override
            public void onAgreeClick() {
                CommonUtil.setPolicyState(PluginOauthMgr.pluginDevice.deviceId, PolicyInfo.POLICYTYPE_AGREE);
                HicarSdkMgr.getInstance().isAgreedPrivacy = true;
                isAgreedPrivacy = true;
                if (AppLib.getInstance().localResMgr != null && AppLib.getInstance().localResMgr.downMgr != null) {
                    DownloadMgr downMgr = AppLib.getInstance().localResMgr.downMgr;
                    DeviceDownloadMgr deviceDownloadMgr = downMgr.getDeviceDownloadMgr(P2PManager.getInstance().device);
                    if (deviceDownloadMgr != null) {
                        deviceDownloadMgr.connected(P2PManager.getInstance().device);
                    }
                }
                // The drive data download depends on CommContast.notSportJourneyData, while the
                // camera log timer always starts.
                if (!CommContast.notSportJourneyData){
                    DeviceDataMgr.getInstance().downloadDriveData(P2PManager.getInstance().device);
                }
                DeviceDataMgr.getInstance().downloadCameraLogTimer(P2PManager.getInstance().device);
                bottomDialog.dismiss();
                onCallPermission();
            }

            @Override
            public void onBackPress() {
                // Backing out or disagreeing closes the splash without starting any
                // initialization.
                finish();
            }

            @Override
            public void onDisAgree() {
                finish();
            }

            /**
             * 用户隐私协议
             **/
            @Override
            public void onclickPrivcyUrl() {
                WebActivity.startWebActivity(SplashActivity.this, getString(R.string.app_treaty_address_url), getString(R.string.about_btn_treaty_text));
            }
        });
    }

    /**
     * 开启另一个线程执行初始化
     */
    private void initInnerAndDelay() {
        // A plain thread is used here; the pool that initThreadPool builds is created only
        // afterwards in doInit.
        Thread initThread = new Thread() {

            @Override
            public void run() {
                 // 执行初始化
                 initInner();
            }
        };
        initThread.start();
    }

    private void initThreadPool() {
        // Example: 8 CPUs give a network size of 24, clamped to 20, and a general size of
        // round(2.67) = 3. A single CPU gives 3, raised to 12, and round(0.33) = 0, raised to 1.
        int cpus = PhoneMgr.getCpuNum();
        int netThreadPoolSize = Math.round(cpus * 3);
        int generalThreadPoolSize = Math.round(cpus / 3f);
        if (netThreadPoolSize < 12) {
            netThreadPoolSize = 12;
        } else if (netThreadPoolSize > 20) {
            netThreadPoolSize = 20;
        }
        if (generalThreadPoolSize < 1) {
            generalThreadPoolSize = 1;
        } else if (generalThreadPoolSize > 4) {
            generalThreadPoolSize = 4;
        }
        VThreadPool.init(netThreadPoolSize, 45, generalThreadPoolSize);
        VLog.setExecutor(VThreadPool.getInstance().getThreadPool());// sdk与app不要分开
    }

    private void doInit() {
        initThreadPool();
        // vrun blocks on a pool thread until initialization finishes, and onEnd then hands the
        // jump back to the UI thread.
        VRunnable runable = new VRunnable("splash_initInner") {

            @Override
            public void vrun() {
                VLog.v(TAG, "APP 启动耗时---waitInitOk start："+(System.currentTimeMillis()-startTime));
                // 等待初始化完成
                waitInitOk();
                VLog.i(TAG, "APP 启动耗时---waitInitOk end："+(System.currentTimeMillis()-startTime));
            }

            @Override
            protected void onEnd() {
                super.onEnd();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        intoHomeIfShowing();
                    }
                });
            }

            private void waitInitOk() {
                boolean isInited = false;
                // Needs both the application flag set in initInner and AppLib's own state, and
                // keeps polling for as long as either is false.
                while (!isInited) {
                    isInited = VApplication.getApplication().isInited
                            && AppLib.getInstance().isInit();

                    if (!isInited) {
                        TimeUtils.sleep(MAIN_LOOPER_TIME);
                    }
                }
            }

            // A splash the user has already left opens nothing; intoHome checks isCallFinish
            // itself as well.
            protected void intoHomeIfShowing() {
                if (!isFinishing() && !isCallFinish) {
                    intoHome();
                }
            }
        };
        runable.start();
    }

    private void intoHome() {
        // Guards against a second jump, because onEnd may post this after the user has already
        // been sent on.
        if (isCallFinish) {
            return;
        }
        if(waitDlg != null) {
            waitDlg.dismiss();
        }
        Intent intent = null;
        if (toFlagClass != null) {
            // The album screen receives the page index from the launch intent, defaulting to 0.
            intent = new Intent(VApplication.getContext(),
                    LocalAlbumActivity.class);
            intent.putExtra("local_album_activity_current_item",
                    getIntent().getIntExtra(
                            "local_album_activity_current_item", 0));
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // Clears any instances of the target already above it in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        // Set after finish so that every later call returns at the first check.
        isCallFinish = true;
        VLog.i(TAG, "APP 启动耗时---jumpIntoMainHome ："+(System.currentTimeMillis()-startTime));
    }

    /**
     * Synchronized and run on the thread from initInnerAndDelay. isInited is set after firstInit,
     * cache and P2P device setup, but before initDelay, initScreen and initOauth.
     */
    private synchronized void initInner() {
        AppLib.getInstance().globalHandler = VApplication.getApplication().globalUiHanlder;
        AppLib.getInstance().appVer = "v1.0.1.9";
        AppLib.getInstance().firstInit();
        VCacheUtil.init();
        P2PManager.getInstance().initDevice(PluginOauthMgr.pluginDevice);
        VApplication.getApplication().isInited = true;
        AppLib.getInstance().initDelay();
        initScreen();
        PluginOauthMgr.getInstance().initOauth(VApplication.getApplication());
    }

    public void onCallPermission() {
        // Android 6.0及以上申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //List集合，装载需要申请但未取得授权的权限
            List<String> permissionList = new ArrayList<>();
            // Location joins storage here, so every consent path asks for all three.
            requestPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            //遍历整个权限数组，将未授权的权限添加到List中
            for (String permission : requestPermissions) {
                // Only permissions not yet granted are requested, with request code 1, which
                // onRequestPermissionsResult handles.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
            }
            //如果permissionList为empty说明数组中所有权限都已经取得授权
            if (permissionList.isEmpty()) {
                dohasPermissionThing();
            } else {
                //有未授权的权限，再申请授权
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1);
            }
        } else {
            // Below Android 6.0 permissions are granted at install time, so setup continues
            // directly.
            dohasPermissionThing();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        VLog.v(TAG, "APP 启动耗时---onRequestPermissionsResult " + (System.currentTimeMillis() - startTime));
        switch (requestCode) {
            case 1:
                //如果requestCode为1，只需要判断需要判断的是否拒绝授予，有一个拒绝，返回false
                if(permissions.length>0){
                    // Results are paired by index; each call can only clear isneedPermissionOk,
                    // never set it.
                    for (int i = 0; i < permissions.length; i++) {
                        isNeedPermissionOK(permissions[i], grantResults[i]);
                    }
                    // Any denial shows the tip dialog, whose button either asks again or opens app
                    // settings.
                    if (!isneedPermissionOk) {
                        showFirmDlg(getString(R.string.request_permissions_result_tip));
                    }else {
                        // The notification is sent only on the first successful round, and only
                        // while the resource manager exists.
                        if(!HicarState.ispermissionsSuccess&&AppLib.getInstance().localResMgr != null){
                            HicarState.ispermissionsSuccess = true;
                            AppLib.getInstance().localResMgr.notifyMessage(143409,null);
                        }
                        dohasPermissionThing();
                    }
                }else{
                    // An empty result means the request was interrupted, which is treated like a
                    // denial.
                    showFirmDlg(getString(R.string.request_permissions_result_tip));
                }
                break;
            default:
                showFirmDlg(getString(R.string.request_permissions_result_tip));
                break;
        }

    }

    /**
     * Example: results [granted, denied, denied] leave the flag alone for the first, clear it on
     * the second, and skip the third entirely, so isNeedShowSystem reflects only the first denied
     * permission.
     */
    private void isNeedPermissionOK(String permission, int grant) {
        if (!isneedPermissionOk) {
            return;
        }
        VLog.v(TAG, "isNeedPermissionOK:" + permission + " " + grant);
        // 拒绝授予
        if (grant != PackageManager.PERMISSION_GRANTED) {
            isneedPermissionOk = false;
            // 用户选择了拒绝并勾选了不再提醒才调用
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // No rationale after a denial means the system will not show the prompt again, so
                // the next step must be the settings screen.
                VLog.v(TAG, "shouldShowRequestPermissionRationale:" + permission);
                isNeedShowSystem = true;
            }
        }
    }

    private void dohasPermissionThing() {
        // The waiting dialog covers the gap until intoHome unless init already finished or update
        // guide mode is on.
        if(!VApplication.getApplication().isInited && !isShowUpdateGuide) {
            if(waitDlg == null) {
                waitDlg = WaitingDialog.createGeneralDialog(this, getString(R.string.init_waiting));
            }
            waitDlg.show();
        }
        HicarState.ispermissionsSuccess = true;
        VLog.i(TAG, "APP 启动耗时---dohasPermissionThing start："+(System.currentTimeMillis()-startTime));
        // Repeated permission rounds reach this point again, but initialization starts only once.
        if(!isFirstResume)
            return;
        // 开启一个新线程来初始化
        initInnerAndDelay();
        // 初始化吐司
        VToast.init();
        // 等待初始化完成后进入主界面
        doInit();
        // Cleared only after both init paths have been started.
        isFirstResume = false;
        VLog.i(TAG, "APP 启动耗时---dohasPermissionThing doInit："+(System.currentTimeMillis()-startTime));
    }

    private void showFirmDlg(String tip) {
        SimpleTipDialog sDlg = new SimpleTipDialog(this);
        sDlg.setSimpleTipText(tip);
        sDlg.setTvDismiss(getString(R.string.request_permissions_result_too));
        // Resets the denial flag, then opens this app's settings page with request code 3 if the
        // prompt is blocked, or asks again otherwise.
        sDlg.tvDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sDlg.dismiss();
                isneedPermissionOk = true;
                if (isNeedShowSystem) {
                    isNeedShowSystem = false;
                    Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    localIntent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                    SplashActivity.this.startActivityForResult(localIntent, 3);
                } else {
                    onCallPermission();
                }
            }
        });
        sDlg.show();
    }

    private void initScreen() {
        // Width and height are swapped in landscape so the ratio is always long side over short
        // side.
        DisplayMetrics metrics = DisplayUtils.getDisplaySize(AppLib.getInstance().appContext);
        float w = metrics.widthPixels;
        float h = metrics.heightPixels;
        if (w > h) {
            w = metrics.heightPixels;
            h = metrics.widthPixels;
        }
        float rect = h / w;
        // Example: 1080x1920 gives 1.78 and leaves the flag unset; 1080x2160 gives 2.0 and sets
        // it.
        if (rect >= 1.8888888f) {
            PhoneMgr.IS_FULL_SCREEN = true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Back from the settings page opened by showFirmDlg; permissions are checked again.
            case 3:
                onCallPermission();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A showing consent dialog is rebuilt so it takes on the new configuration.
        if (bottomDialog != null && bottomDialog.isShowing()) {
            showPrivacyPolicyDialog();
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        //禁止app字体大小跟随系统字体大小调节
        if (resources.getConfiguration().fontScale != 1) {//非默认值
            // A fresh default configuration carries a fontScale of 1, and it is applied to these
            // resources on each call that finds a different scale.
            Configuration configuration = new Configuration();
            configuration.setToDefaults();//设置默认
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
}
