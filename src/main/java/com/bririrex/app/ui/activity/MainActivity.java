/*
 * Runs the plugin's home screen for a dash camera. It shows the connection state, live speed and
 * distance, a count and cover image for each locally stored album group, and fault, password and
 * update prompts. onCreate prepares the shared P2PManager and ShareUtils, builds the views, then
 * initData takes the shared device, loads the album in a background task and subscribes msgArrival
 * to numbered messages from the AppLib managers. Connection changes arrive through
 * wifiP2PConnectListener and the IDeviceStateListener callbacks and end in refreshConnectSuccess
 * or refreshDisConnect on the UI thread. Journey lines read from a per-device text file are
 * filtered against the last upload time and posted through JourneyDao. Most decisions read or
 * write the static P2PManager.device and per-device flags kept in VParams.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.fennera.ddppluginmain.R;
import com.huawei.smarthome.plugin.communicate.IPluginAIDLResultCallback;
import com.huawei.smarthome.plugin.communicate.PluginAIDLManager;
import com.huawei.smarthome.plugin.communicate.PluginOauthMgr;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.mode.DistanceData;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.dao.JourneyDao;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.p2p.IWifiP2PConnectListener;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.statistics.StatisticsEvent;
import com.bririrex.app.sdk.bz.statistics.StatisticsMgr;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.contast.CommContast;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.AdaptiveMgr;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.NetworkConnectListener;
import com.bririrex.app.ui.util.ShareUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.util.statusbar.StatusBarCompat;
import com.bririrex.app.ui.util.widget.WeakVTask;
import com.bririrex.app.ui.widget.SpeedView;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.dialog.WifiModifyDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AbsActionbarActivity implements View.OnClickListener, IDeviceStateListener, IMsgObserver {
    /**
     * Taken from the runtime class, so a subclass would log under its own simple name rather than
     * MainActivity.
     */
    public final String TAG = this.getClass().getSimpleName();
    private LinearLayout driveInfoLayout;
    private TextView timeTv;
    private TextView dateTv;
    private TextView distanceTv;
    private SpeedView speedView;
    /**
     * One DAO instance serves both directions: reading the last stored distance data in
     * getLastData and posting journey JSON in reportJourneyData.
     */
    private JourneyDao dao = new JourneyDao();
    private BottomDialog bottomDialog;
    /**
     * Millisecond end time of the last uploaded journey. initData loads it from VParams (0 when
     * never stored), onLastData raises it, and checkLocalJourneyData compares each journey's start
     * (seconds times 1000) against it.
     */
    private long lastUploadTIme = 0;

    /**
     * Flat list built by loadFiles from the snapshot, G-sensor, playback and parking groups in
     * that order, then handed to localResMgr as its global file list.
     */
    private ArrayList<VBaseFile> localFileList = new ArrayList<>();
    /**
     * Album id derived from P2PManager.device; loadLocalAlbum recomputes it before each reload so
     * queries follow the current device.
     */
    private long ablumId;

    private DistanceData lastDistanceData = new DistanceData();

    private TextView tvConnect;// 连接
    private TextView tvConnectState;// 连接状态
    private ProgressBar progressBarConnecting;
    /**
     * Reference read from P2PManager in initData; fields written through it, such as wifiPwd in
     * the password dialog, change that shared device object rather than a copy.
     */
    private Device device;

    private WaitingDialog waitingDialog;
    private WifiModifyDialog wifiModifyDialog;
    private LinearLayout llPlaybackAndParkingSnapshotEvent;
    private ImageView logoImg;
    /**
     * Group lists are filled on the background thread in loadFiles and read on the UI thread in
     * showFiles; each is cleared before refilling so repeated loads never accumulate duplicates.
     */
    private List<VBaseFile> mListSnapShotFile = new ArrayList<>();
    private List<VBaseFile> mListGsensorFile = new ArrayList<>();
    private List<VBaseFile> mListPlayBackFile = new ArrayList<>();
    private List<VBaseFile> mListParkingSnapShotFile = new ArrayList<>();
    private List<VBaseFile> mListFavetFile = new ArrayList<>();
    private View svMain;
    private TextView tvSnapshotEventNumber;
    private TextView tvUrgentEventNumber;
    private TextView tvPlaybackNumber;
    private TextView tvParkingSnapshotEventNumber;
    private ImageView ivSnapshotEvent;
    private ImageView ivUrgentEvent;
    private ImageView ivPlayback;
    private ImageView ivParkingSnapshotEvent;
    private ImageView ivZhankai;
    /**
     * Remember whether each group was empty at the previous refresh, so the placeholder drawable
     * is loaded only when a group turns empty, not on every reload while it stays empty.
     */
    private boolean isPreviousListSnapShotFile0;
    private boolean isPreviousListGsensorFile0;
    private boolean isPreviousListPlayBackFile0;
    private boolean isPreviousListFaveFile0;

    /**
     * Passed to connectNotWithWaitingDialog by connectDevice; its callbacks drive the connect
     * button, spinner and first-run flows.
     */
    private IWifiP2PConnectListener wifiP2PConnectListener = new IWifiP2PConnectListener() {
        @Override
        public void connectStart() {
            // Replaces the connect button and speed view with the spinner while a connection is
            // being made.
            tvConnectState.setText(getString(R.string.connecting));
            speedView.setVisibility(View.GONE);
            tvConnect.setVisibility(View.GONE);
            progressBarConnecting.setVisibility(View.VISIBLE);
        }

        @Override
        public void connected(Device device) {
            // The password-reset check runs before the first-preview check and returns early.
            // resetPasswordTipEnd clears the reset flag and reconnects, so on the next connected
            // callback the reset flag is false and the preview check runs instead.
            refreshConnectSuccess();
            if ((Boolean) VParams.getParam(String.format("first_into_plugin_reset_password%s_tagboolean", P2PManager.device.deviceId), true)) {
                modifyDevicePassword();
                return;
            }
            if ((Boolean) VParams.getParam(String.format("first_into_plugin%s_tagboolean", P2PManager.device.deviceId), true)) {
                // Goes through onClick's preview case, which clears this same flag and adds the
                // adas_guide extra, so the automatic preview happens once per device id.
                findViewById(R.id.preview_layout).performClick();
            }
        }

        @Override
        public void connectOnFial(final int error) {
            // Posted to the UI thread and skipped once the activity is destroyed, because the fail
            // sheet cannot be shown on a destroyed window.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        showConnectFailDlg(error);
                        refreshDisConnect();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initData attaches a listener to tvConnect and
        // sets speedView, both found in initView.
        super.onCreate(savedInstanceState);
        //首页H样式全屏显示（状态栏透明）
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        P2PManager.getInstance().init(this);
        ShareUtils.getInstance().init(this);
        initView();
        initData();
        StatisticsMgr.getInstance().statisticEvent(StatisticsEvent.SMARTHOME_PULL, this);
    }

    private void initData() {
        // The device object drives the whole screen; refreshConnectSuccess, onStart and onClick
        // all read its isConnected flag.
        device = P2PManager.getInstance().device;
        VLog.v(TAG, "device:" + device);
        tvConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // In HiLink mode the device's ssid, Wi-Fi password and BLE MAC are overwritten
                // with fixed values before every connect attempt, including the automatic ones
                // from onStart and message 147457.
                if(GlobalConfig.IS_HILINK_MODE){
                    device.ssid = "HiLink-DDPAI-MINI5-120F4";
                    device.wifiPwd = "1234567890";
                    device.bleMac = "48:D8:90:91:C7:3D";
                }
                VLog.i(TAG," sid:" + StringUtils.isEmpty(P2PManager.device.ssid));
                connectDevice();

            }
        });
        // Sets the initial connect controls from device.isConnected; the speed view starts at 0
        // until a live speed message arrives.
        refreshConnectSuccess();
        speedView.setSpeed(0);

        // Default 0L means nothing has been uploaded yet, so in checkLocalJourneyData every
        // journey in the file passes the start-time filter.
        lastUploadTIme = (Long) VParams.getParam("last_upload_jouney_data_taglong", 0l);
        P2PManager.getInstance();
        ablumId = VAlbum.getIdByDevice(P2PManager.device);
        VLog.i(TAG, "lastUploadTime:" + lastUploadTIme + " ablumId," + ablumId + " " + device);
        //初始化所有文件
        loadLocalAlbum();
        // Each id registered here is later delivered to msgArrival. onDestroy unregisters this
        // activity from the alarm, local resource, device and update managers.
        AppLib.getInstance().devMgr.register(17825832, this);
        AppLib.getInstance().devMgr.register(143398, this);
        AppLib.getInstance().devMgr.register(147457, this);
        AppLib.getInstance().devMgr.register(143401, this);
        AppLib.getInstance().devMgr.register(143411, this);
        AppLib.getInstance().devMgr.register(147458, this);
        AppLib.getInstance().devMgr.register(143412, this);
        AppLib.getInstance().localResMgr.register(197892, this);
        AppLib.getInstance().localResMgr.register(196611, this);
        AppLib.getInstance().updateMgr.register(459009, this);
        AppLib.getInstance().updateMgr.register(143408, this);
        AppLib.getInstance().alarmMgr.register(5247001, this);
        AppLib.getInstance().phoneMgr.register(143410, this);
        AppLib.getInstance().phoneMgr.register(143413, this);

        AppLib.getInstance().devMgr.registerDeviceStateListener(this);
        // The sign-in started by the splash may have ended (143398) before this screen registered;
        // the journeys are then synced when the drive data arrives (143401).
        isNotify = JourneyDao.session != null;
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        // Connects without the waiting dialog; progress is instead shown by the listener's
        // connectStart swapping in the spinner.
        P2PManager.getInstance().connectNotWithWaitingDialog(wifiP2PConnectListener);
    }

    private void modifyDevicePassword() {
        // An open dialog is dismissed before a new one replaces the field, so repeated calls
        // (first connect, message 147458) never stack two dialogs.
        if (wifiModifyDialog !=null && wifiModifyDialog.isShowing())
            wifiModifyDialog.dismiss();
        // When the stored password equals the factory default string, null is passed to the dialog
        // instead of it.
        String pwd = "1234567890".equals(device.wifiPwd)?null:device.wifiPwd;
        wifiModifyDialog = new WifiModifyDialog(this,pwd) {
            @Override
            protected void confirm() {
                String pwdtext = wifiNameEt.getText().toString().trim();
                // Accepts 8 to 32 ASCII letters or digits only: "abc12345" passes, "abc123" fails
                // with six characters, and "abc-1234" fails on the hyphen. Failure shows the tip
                // and colours the divider without sending anything.
                Pattern p = Pattern.compile("^[A-Za-z0-9]{8,32}+$");
                Matcher m = p.matcher(pwdtext);
                if (!m.find()) {
                    tipsTv.setVisibility(View.VISIBLE);
                    dividerView.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.color_FA2A2D));
                    tipsTv.setText(R.string.please_input_8_32);
                } else {
                    // The new password is set on the shared device object before the request, so
                    // the background task sends this value; a failed change puts the old one back.
                    final String oldPwd = device.wifiPwd;
                    device.wifiPwd = pwdtext;
                    // onPreExecute shows the waiting dialog, doInBackground runs syncSetPassword
                    // off the UI thread, and onPostExecute hands the integer fault number to
                    // onResult.
                    SystemUtils.asyncTaskExec(new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return syncSetPassword(params);
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            onResult((Integer) o);
                        }

                        @Override
                        protected void onPreExecute() {
                            // The waiting dialog is created once with no dimming and reused on
                            // later password changes.
                            if (waitingDialog == null) {
                                waitingDialog = WaitingDialog.createGeneralDialog(MainActivity.this, getString(R.string.comm_waiting));
                                waitingDialog.getWindow().setDimAmount(0f);
                            }
                            waitingDialog.show(800);
                        }

                        // Both commands receive the same username and password; the first result
                        // is ignored, and only the faultNo of the Wi-Fi reboot command decides
                        // success.
                        protected Integer syncSetPassword(Object[] args) {
                            JSONObject parm = new JSONObject();
                            try {
                                parm.put("username", device.ssid);
                                parm.put("password", device.wifiPwd);
                            } catch (Exception e) {
                                VLog.v("VDialog", e.toString());
                            }
                            RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_LOGIN_MODIFY_AUTH_PWD, parm);
                            return RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_REBOOT_WIFI, parm).faultNo;
                        }

                        protected void onResult(Integer result) {
                            super.onPostExecute(result);
                            int res = result.intValue();
                            // Fault 0 means success. It removes the phone's saved Wi-Fi
                            // configuration for the ssid, saves the Wi-Fi configuration, persists
                            // the device with its new password and sets isResetPassword. It then
                            // waits 3000 ms before the toast, closing both dialogs and
                            // reconnecting through resetPasswordTipEnd.
                            if (res == 0) {
                                P2PManager.getInstance().wifiHandler.removeConfigIfExist(device.ssid);
                                P2PManager.getInstance().wifiMgr.saveConfiguration();

                                AppLib.getInstance().devMgr.devDao.update(device);
                                P2PManager.getInstance().isResetPassword = true;
                                runOnUiDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        VToast.makeShort(R.string.comm_msg_save_success);
                                        waitingDialog.dismiss();
                                        wifiModifyDialog.dismiss();
                                        resetPasswordTipEnd();
                                    }
                                }, 3 * 1000);

                                return;
                            }
                            // Any non-zero fault puts the previous password back on the shared
                            // device and leaves the modify dialog open so the user can retry.
                            device.wifiPwd = oldPwd;
                            waitingDialog.dismiss();
                            VToast.makeShort( R.string.comm_msg_save_failed);
                        }
                    });
                }
            }

            @Override
            protected void onCancelClick() {
                super.onCancelClick();
                // Cancelling also clears the first-run flag and reconnects, so the reset prompt is
                // not offered again for this device whether the user sets a password or not.
                resetPasswordTipEnd();
            }
        };
        wifiModifyDialog.setCancelText(getString(R.string.wifi_modify_dialog_cancel));
        wifiModifyDialog.setHint(getString(R.string.default_password_tip));
        wifiModifyDialog.setTitle(getString(R.string.title_device_reset_wifipwd));
        wifiModifyDialog.show();

    }

    private void resetPasswordTipEnd() {
        // The flag must be cleared before connecting: the listener's connected callback checks it
        // and would otherwise reopen the password dialog.
        VParams.putParam(String.format("first_into_plugin_reset_password%s_tagboolean", P2PManager.device.deviceId), false);
        connectDevice();
    }

    //初始化文件
    private void loadLocalAlbum() {
        VLog.v(TAG, "loadLocalAlbum");
        // Called from initData and whenever a local resource message (196611 or 197892) arrives,
        // so the tiles follow downloads and deletions.
        ablumId = VAlbum.getIdByDevice(P2PManager.getInstance().device);
        loadAllFile();
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    private void setBackgroundAlpha(float bgAlpha) {
        // Sets the whole window's alpha; 1 is opaque and lower values fade it. FLAG_DIM_BEHIND is
        // added on every call.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    private void refreshDisConnect() {
        VLog.i(TAG, "refreshDisConnect:" + device);
        // Disconnected state: the connect button is shown and the speed view and spinner are
        // hidden.
        tvConnectState.setText(getString(R.string.home_connect_state_unconnect));
        speedView.setVisibility(View.GONE);
        progressBarConnecting.setVisibility(View.GONE);
        tvConnect.setVisibility(View.VISIBLE);
        logoImg.setImageResource(R.drawable.mini5);

    }

    private void refreshConnectSuccess() {
        VLog.i(TAG, "refreshConnectSuccess:" + device);
        // When connected, the button, spinner and speed view are all hidden; the speed view
        // reappears only when a live speed message (17825832) arrives.
        if (device.isConnected) {

            tvConnectState.setText(getString(R.string.home_connect_state_connect));
            speedView.setVisibility(View.GONE);
            tvConnect.setVisibility(View.GONE);
            progressBarConnecting.setVisibility(View.GONE);
            logoImg.setImageResource(R.drawable.mini5);
        } else {
            refreshDisConnect();
        }
    }

    private void initView() {
        // The title comes from the plugin device's name; message 143411 sets it again when that
        // name changes.
        setTitle(PluginOauthMgr.pluginDevice.deviceName);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.main_activity_bg), true, 1f);
        setContentView(R.layout.activity_main);
        svMain = findViewById(R.id.sv_main);
        ivZhankai = (ImageView) findViewById(R.id.iv_zhankai);
        llPlaybackAndParkingSnapshotEvent = (LinearLayout) findViewById(R.id.ll_playback_and_parking_snapshot_event);
        tvSnapshotEventNumber = (TextView) findViewById(R.id.tv_snapshot_event_number);
        tvUrgentEventNumber = (TextView) findViewById(R.id.tv_urgent_event_number);
        tvPlaybackNumber = (TextView) findViewById(R.id.tv_playback_number);
        tvParkingSnapshotEventNumber = (TextView) findViewById(R.id.tv_parking_snapshot_event_number);
        ivSnapshotEvent = (ImageView) findViewById(R.id.iv_snapshot_event);
        ivUrgentEvent = (ImageView) findViewById(R.id.iv_urgent_event);
        ivPlayback = (ImageView) findViewById(R.id.iv_playback);
        ivParkingSnapshotEvent = (ImageView) findViewById(R.id.iv_parking_snapshot_event);
        speedView = (SpeedView) findViewById(R.id.speed_view);
        dateTv = (TextView) findViewById(R.id.tv_drive_date);
        timeTv = (TextView) findViewById(R.id.tv_drive_time);
        distanceTv = (TextView) findViewById(R.id.tv_drive_distance);

        driveInfoLayout = (LinearLayout) findViewById(R.id.ll_drive_info);
        tvConnectState = (TextView) findViewById(R.id.connect_state_tv);
        tvConnect = (TextView) findViewById(R.id.tv_connect);
        progressBarConnecting = (ProgressBar) findViewById(R.id.progressBar_connecting);
        logoImg = (ImageView) findViewById(R.id.logo_img);


        // Every tile, the preview and more-function entries and the drive info area are routed to
        // this activity's onClick.
        ivZhankai.setOnClickListener(this);
        findViewById(R.id.preview_layout).setOnClickListener(this);
        findViewById(R.id.more_funtion).setOnClickListener(this);
        findViewById(R.id.fault_layout).setOnClickListener(this);
        findViewById(R.id.ll_playback).setOnClickListener(this);
        findViewById(R.id.ll_urgent_event).setOnClickListener(this);
        findViewById(R.id.ll_snapshot_event).setOnClickListener(this);
        findViewById(R.id.ll_parking_snapshot_event).setOnClickListener(this);

        driveInfoLayout.setOnClickListener(this);

        // When journey data is not supported, one click at start toggles the expandable playback
        // and parking row and its arrow icon.
        if (CommContast.notSportJourneyData) { ivZhankai.performClick(); }

        // Passing false leaves the inflated sizes alone on narrow screens; only wide screens are
        // resized at creation.
        updateAlbumTab(false);
    }


    /**
     * 获取最后一次导入的数据
     */
    private void getLastData(final Device device, final boolean checkLocal) {
        // Without journey support nothing is read or uploaded, including the local journey file
        // check.
        if (CommContast.notSportJourneyData)
            return;

        new VTask() {

            @Override
            protected void onPostExecute(Object object) {
                onLastData((DistanceData) object);
            }

            @Override
            protected Object doInBackground(Object param) {
                return queryLastData((Void) param);
            }

            protected DistanceData queryLastData(Void param) {
                // The device MAC address is passed for both arguments of the DAO query.
                return dao.getLastData(device.macAddr, device.macAddr);
            }

            protected void onLastData(DistanceData distanceData) {
                // With no stored last data, lastUploadTIme keeps its current value, and the local
                // check still runs when requested, filtering against that value.
                if (distanceData == null) {
                    if (checkLocal)
                        checkLocalJourneyData(device);
                    return;
                }
                // The end time is the start in milliseconds plus the duration in seconds: curTime
                // 1,000,000 ms and totalTime 120 s give 1,120,000 ms.
                long endTime = distanceData.curTime + distanceData.totalTime * 1000L;
                VLog.v(TAG, String.format("最早上传时间为:%s;最后一次上传数据时间为:%s", distanceData.minTime, endTime));
                lastDistanceData = distanceData;
                // 保存数据
                VParams.putParam("last_upload_jouney_data_taglong", endTime);
                VParams.putParam("first_upload_jouney_data_taglong", distanceData.minTime);

                lastUploadTIme = endTime;
                if (checkLocal)
                    checkLocalJourneyData(device);
            }

        };
    }


    /**
     * Created once on the first load and started again by every later loadAllFile call.
     */
    private WeakVTask weakVTask;

    private void loadAllFile() {
        if (weakVTask == null) {
            weakVTask = new WeakVTask(this) {
                @Override
                protected void onPostExecute(Object obj) {
                    showFiles((Void) obj);
                }

                @Override
                protected Object doInBackground(Object param) {
                    return loadFiles((Void) param);
                }

                protected Void loadFiles(Void param) {
                    // Runs on the background thread; localFileList and each group list are rebuilt
                    // from scratch on every load.
                    if (localFileList.size() > 0) {
                        localFileList.clear();
                    }
                    // The snapshot group gathers image and video records of types 1 and 2 plus
                    // images of type 8 for this album. It is sorted by VBaseFile's natural order,
                    // so element 0 becomes the tile cover in showFiles.
                    mListSnapShotFile.clear();
                    //设备上的文件
                    mListSnapShotFile.addAll(AppLib.getInstance().localResMgr.imageDao.queryAllExistByType(1, ablumId));
                    mListSnapShotFile.addAll(AppLib.getInstance().localResMgr.videoDao.queryAllExistByType(1, ablumId));
                    mListSnapShotFile.addAll(AppLib.getInstance().localResMgr.imageDao.queryAllExistByType(2, ablumId));
                    mListSnapShotFile.addAll(AppLib.getInstance().localResMgr.videoDao.queryAllExistByType(2, ablumId));
                    mListSnapShotFile.addAll(AppLib.getInstance().localResMgr.imageDao.queryAllExistByType(8, ablumId));
                    //预览排序
                    Collections.sort(mListSnapShotFile);
                    localFileList.addAll(mListSnapShotFile);
                    // The G-sensor group holds image and video records of type 0, sorted the same
                    // way.
                    mListGsensorFile.clear();
                    mListGsensorFile.addAll(AppLib.getInstance().localResMgr.imageDao.queryAllExistByType(0, ablumId));
                    mListGsensorFile.addAll(AppLib.getInstance().localResMgr.videoDao.queryAllExistByType(0, ablumId));

                    Collections.sort(mListGsensorFile);
                    localFileList.addAll(mListGsensorFile);
                    mListPlayBackFile.clear();
                    // Playback and parking groups use the video DAO's top-size query for
                    // downloaded files, with type 4 and type 8 respectively.
                    mListPlayBackFile.addAll(AppLib.getInstance().localResMgr.videoDao.queryTopSizeByAlbumIdAndTypeDownloadEnd(ablumId, 4));
                    Collections.sort(mListPlayBackFile);
                    localFileList.addAll(mListPlayBackFile);

                    mListParkingSnapShotFile.clear();
                    mListParkingSnapShotFile.addAll((AppLib.getInstance().localResMgr.videoDao.queryTopSizeByAlbumIdAndTypeDownloadEnd(ablumId, 8)));
                    Collections.sort(mListParkingSnapShotFile);
                    localFileList.addAll(mListParkingSnapShotFile);

                    // Favourites are images and videos flagged as favourite; they feed a tile but
                    // are not added to localFileList.
                    mListFavetFile.clear();
                    mListFavetFile.addAll(AppLib.getInstance().localResMgr.imageDao.queryAllExistFave(true, ablumId));
                    mListFavetFile.addAll(AppLib.getInstance().localResMgr.videoDao.queryAllExistFave(true, ablumId));
                    //预览排序
                    Collections.sort(mListFavetFile);

                // The shared list in localResMgr is emptied and refilled with this load's files,
                // so other screens see the same set as the tiles.
                AppLib.getInstance().localResMgr.getLocalFileList().clear();
                AppLib.getInstance().localResMgr.addALLLocalFileList(localFileList);
                return null;
                }

                protected void showFiles(Void result) {
                    // The task can finish after the user leaves, and updating views or starting
                    // Glide on a finished activity must be avoided.
                    if (isFinishing() || isDestroyed()) {
                        VLog.v(TAG, "isFinishing():" + isFinishing() + "isDestroyed():" + isDestroyed());
                        return;
                    }
                    // The four tiles follow one pattern. The count text is blank for an empty
                    // list, else the list size. The cover is the first file's cached image URL,
                    // else the placeholder, loaded only when the group has just become empty.
                    VLog.v(TAG, "mListSnapShotFile.size():" + mListSnapShotFile.size() +
                            "mListGsensorFile.size():" + mListGsensorFile.size() + "mListPlayBackFile:" + mListPlayBackFile.size() +
                            "mListFavetFile:" + mListFavetFile.size());
                    //这里刷新页面
                    tvSnapshotEventNumber.setText(mListSnapShotFile.isEmpty() ? "" : ("" + mListSnapShotFile.size()));
                    if (mListSnapShotFile.isEmpty()) {
                        if (!isPreviousListSnapShotFile0) {
                            loadImage(R.drawable.snapshot_event_null, ivSnapshotEvent);
                        }
                        isPreviousListSnapShotFile0 = true;
                    } else {
                        isPreviousListSnapShotFile0 = false;
                        loadImage(mListSnapShotFile.get(0).getCacheImgUrl(), ivSnapshotEvent);

                    }

                    tvUrgentEventNumber.setText(mListGsensorFile.isEmpty() ? "" : ("" + mListGsensorFile.size()));
                    if (mListGsensorFile.isEmpty()) {
                        if (!isPreviousListGsensorFile0) {
                            loadImage(R.drawable.urgent_event_null, ivUrgentEvent);
                        }
                        isPreviousListGsensorFile0 = true;
                    } else {
                        isPreviousListGsensorFile0 = false;
                        loadImage(mListGsensorFile.get(0).getCacheImgUrl(), ivUrgentEvent);
                    }

                    tvPlaybackNumber.setText(mListPlayBackFile.isEmpty() ? "" : ("" + mListPlayBackFile.size()));
                    if (mListPlayBackFile.isEmpty()) {
                        if (!isPreviousListPlayBackFile0) {
                            loadImage( R.drawable.play_back_null, ivPlayback);
                        }
                        isPreviousListPlayBackFile0 = true;
                    } else {
                        isPreviousListPlayBackFile0 = false;
                        loadImage(mListPlayBackFile.get(0).getCacheImgUrl(), ivPlayback);
                        VLog.v(TAG, "playback img:" + mListPlayBackFile.get(0).getCacheImgUrl());
                    }

                    // The fourth tile, built from the parking snapshot views, shows the favourite
                    // list's count and cover; mListParkingSnapShotFile only feeds localFileList.
                    tvParkingSnapshotEventNumber.setText(mListFavetFile.isEmpty() ? "" : ("" + mListFavetFile.size()));
                    if (mListFavetFile.isEmpty()) {
                        if (!isPreviousListFaveFile0) {
                            loadImage(R.drawable.parking_snapshot_null, ivParkingSnapshotEvent);
                        }
                        isPreviousListFaveFile0 = true;
                    } else {
                        isPreviousListFaveFile0 = false;
                        loadImage(mListFavetFile.get(0).getCacheImgUrl(), ivParkingSnapshotEvent);
                    }
                }
            };
        }
        weakVTask.startVTask();
    }

    private void loadImage(String url, ImageView imageView) {
        // Covers are drawn with a 7 dp corner radius, converted to pixels for the current density.
        Glide.with(this).load(url).apply(RequestOptions.bitmapTransform(new RoundedCorners(DisplayUtils.dip2px(this, 7)))).into(imageView);
    }

    private void loadImage(int res, ImageView imageView) {
        // Drawable placeholders are decoded into a bitmap first so the same rounded-corner
        // transform applies to them.
        Glide.with(this).load(BitmapFactory.decodeResource(this.getResources(), res)).apply(RequestOptions.bitmapTransform(new RoundedCorners(DisplayUtils.dip2px(this, 7)))).into(imageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fault banner is refreshed on every resume, because its VParams count can change
        // while another screen is in front.
        updateFaultMsg();
    }

    @Override
    protected void onStart() {
        VLog.i(TAG, "onStart");
        super.onStart();
        // Each time the screen becomes visible while disconnected, it reconnects by clicking the
        // connect button, so the same path runs as a user tap, including the HiLink override.
        if (!device.isConnected) {
            isGotoSystemWifiList = false;
            tvConnect.performClick();
        }
    }

    /**
     * 分析要上传的数据有哪些而且上传
     *
     * @param device
     */
    private void checkLocalJourneyData(final Device device) {
        VLog.v(TAG, "checkLocalJourneyData,准备上传数据...");
        ArrayList<DistanceData.SingleJourneyDistance> singleJouneys = new ArrayList<DistanceData.SingleJourneyDistance>();
        JSONArray defArray = new JSONArray();

        String selectedJourneys = "";
        // The journey file is named after the drive data directory and the device's short MAC, for
        // example that directory plus the short MAC plus ".txt".
        String readFileName = StorageMgr.DRIVE_DATA_FILE + VAlbum.ShortMac(device) + ".txt";
        File file = new File(readFileName);
        if (!file.exists()) {  //文件不存在
            VLog.v(TAG, "driver file is not exist");
            return;
        }
        try {
            FileInputStream fin = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fin);
            BufferedReader buffReader = new BufferedReader(reader);
            String strTmp = "";
            VLog.v(TAG,"\u8bfb\u53d6drive.txt\u6570\u636e\u6587\u4ef6:\n");
            // Blank lines are skipped and lines that do not parse as a JSON object are dropped. A
            // journey is kept only when startStamp in seconds times 1000 exceeds lastUploadTIme in
            // milliseconds: startStamp 500 gives 500,000, which is kept against 400,000.
            while ((strTmp = buffReader.readLine()) != null) {
                VLog.v(TAG,strTmp + "\n");
                if (StringUtils.isEmpty(strTmp)) continue;
                JSONObject journey = isJsonObject(strTmp);
                if (journey != null) {
                    long startStamp = journey.optLong("startStamp");
                    if (startStamp * 1000 > lastUploadTIme) {
                        selectedJourneys += strTmp + ",";
                    }
                }

            }
            buffReader.close();
            // Each kept line was appended with a comma, so "{a}," and "{b}," become "[{a},{b},]".
            // The loop below stops at the first element that is not an object.
            selectedJourneys = "[" + selectedJourneys + "]";
            JSONArray allJourneyInfos = new JSONArray(selectedJourneys);
            for (int i = 0; i < allJourneyInfos.length(); i++) {

                final JSONObject journey = allJourneyInfos.optJSONObject(i);
                if (journey == null) break;
                long startStamp = journey.optLong("startStamp");
                long endStamp = journey.optLong("endStamp");

                long duration = journey.optLong("duration");
                Double averageSpeed = journey.optDouble("averageSpeed");

                Double mileage = journey.optDouble("mileage");
                String collision = journey.optString("collision");

                // One upload object per journey. uuid and bssid both carry the device MAC, time is
                // the start converted to milliseconds, and collision is 1 only when the field is
                // exactly the string "true".
                JSONObject obj = new JSONObject();
                DistanceData.SingleJourneyDistance singleJouney = new DistanceData.SingleJourneyDistance();
                singleJouney.avgSpeed = averageSpeed;
                singleJouney.distance = mileage;
                singleJouney.duration = duration;
                singleJouney.startTime = startStamp;
                singleJouney.endTime = endStamp;
                obj.put("uuid", device.macAddr);
                obj.put("bssid", device.macAddr);
                //毫秒
                obj.put("time", startStamp * 1000);
                obj.put("duration", duration);
                obj.put("mileage", mileage);
                obj.put("speed", averageSpeed);
                obj.put("collision", collision.equals("true") ? 1 : 0);
                defArray.put(obj);
                singleJouneys.add(singleJouney);
            }

            // An empty JSONArray prints as "[]", which is not empty text, so reportJourneyData is
            // called even when no journey passed the filter.
            final String postData = defArray.toString();
            VLog.v(TAG, "postData:" + postData);
            if (!TextUtils.isEmpty(postData)) {
                reportJourneyData(postData);
            }
        } catch (Exception e) {
            // An I/O or JSON error anywhere in reading or building abandons this upload and only
            // logs the message.
            VLog.v(TAG, e.getMessage());
        }

    }

    private void reportJourneyData(final String json) {
        VLog.v(TAG, "reportJourneyData");
        // The DAO post is started as a named VRunnable instead of being called inline from the
        // caller's thread.
        new VRunnable("reportData") {

            @Override
            public void vrun() {
                // 上传数据
                dao.reportJourneyData(json);
            }

            @Override
            protected void onEnd() {
                super.onEnd();

            }

        }.start();
    }

    /**
     * Returns the parsed object, or null on any parse exception; it never throws, so the read loop
     * can skip bad lines.
     */
    private JSONObject isJsonObject(String s) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
        return jsonObject;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // P2P state is torn down and the OAuth flag cleared here, because this screen owns the
        // device session for the plugin.
        P2PManager.getInstance().onDestroy();
        PluginOauthMgr.getInstance().isOauthing = false;
        AppLib.getInstance().alarmMgr.unRegister(this);
        AppLib.getInstance().localResMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegister(this);
        AppLib.getInstance().updateMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);

        // isConnecting is reset before onDisconnection, and the access point is disconnected only
        // when a Wi-Fi handler exists.
        P2PManager.getInstance().isConnecting = false;
        P2PManager.getInstance().onDisconnection();

        if (P2PManager.getInstance().wifiHandler != null)
            P2PManager.getInstance().wifiHandler.disconnectAp();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.fault_layout:
                // The fault screen gets the stored count, defaulting to 1 here when nothing is
                // stored; updateFaultMsg defaults to 0 and then hides the banner.
                int messageResion = (Integer) VParams.getParam(String.format("device_message_resion%s_tagint", device.macAddr), 1);
                intent = new Intent(this, FaultMessageActivity.class);
                intent.putExtra("message_resion", messageResion);
                startActivity(intent);
                break;
            case R.id.ll_parking_snapshot_event:
                // LocalAlbumActivity opens on page 2 for parking snapshots and page 1 for
                // snapshots; the urgent event tile passes no extra, leaving that activity's
                // default page.
                intent = new Intent(this, LocalAlbumActivity.class);
                intent.putExtra("local_album_activity_current_item", 2);
                startActivity(intent);
                break;
            case R.id.ll_snapshot_event:
                intent = new Intent(this, LocalAlbumActivity.class);
                intent.putExtra("local_album_activity_current_item", 1);
                startActivity(intent);
                break;
            case R.id.ll_urgent_event:
                startActivity(new Intent(this, LocalAlbumActivity.class));
                break;
            case R.id.ll_playback:
                startActivity(new Intent(this, PlaybackActivity.class));
                break;
            case R.id.iv_zhankai:
                // The icon is chosen from the visibility before toggling: a visible row gets the
                // expand icon and is then hidden, and a hidden row gets the collapse icon and is
                // shown.
                ivZhankai.setImageResource(llPlaybackAndParkingSnapshotEvent.getVisibility() == View.VISIBLE ? R.drawable.ic_home_zhankai : R.drawable.ic_home_shouqi);
                llPlaybackAndParkingSnapshotEvent.setVisibility(llPlaybackAndParkingSnapshotEvent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.preview_layout://实时预览
                // Preview and more functions require a connected device; otherwise the connect tip
                // sheet (error 6) is shown and nothing is started.
                if (!device.isConnected) {
                    showConnectDeviceTipsDlg();
                    return;
                }
                intent = new Intent(this, LivePlayerActivity.class);
                // The first preview per device clears the flag and adds adas_guide, so the guide
                // is requested only once for that device id.
                if ((Boolean) VParams.getParam(String.format("first_into_plugin%s_tagboolean", P2PManager.device.deviceId), true)) {
                    VParams.putParam(String.format("first_into_plugin%s_tagboolean", P2PManager.device.deviceId), false);
                    intent.putExtra("adas_guide", 1);
                }
                intent.putExtra("is_from_live", true);
                startActivity(intent);
                break;
            case R.id.more_funtion:
                if (!device.isConnected) {
                    showConnectDeviceTipsDlg();
                    return;
                }
                intent = new Intent(this, MoreFunctionActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void showConnectDeviceTipsDlg() {
        // Error 6 selects the "connect device" tip text in showConnectFailDlg.
        showConnectFailDlg(6);
    }

    /**
     * Remembered so onConfigurationChanged can rebuild the same fail sheet after a configuration
     * change.
     */
    private int failDlgError;

    private void showConnectFailDlg(int error) {
        // Both existing sheets are dismissed first so at most one shows. Error 3 opens the Wi-Fi
        // timeout sheet; the other codes pick a title and text for showTipDlg, and unknown codes
        // keep the default BLE failure text.
        dismissDlg();
        failDlgError = error;
        if (error == 3) {
            showConnectWifiFailTip();
        } else {
            String title = getString(R.string.comm_tip_hint);
            String content = getString(R.string.connect_ble_fail);
            switch (error) {
                case 6:
                    title = getString(R.string.comm_tip_hint);
                    content = getString(R.string.connect_device_tips);
                    break;
                case 2:
                    content = getString(R.string.wifi_enable_false_tips);
                    break;
                case 4:
                    // Error 4 returns after the earlier dismissal, so any open sheet is closed and
                    // none is shown.
                    return;
                case 5:
                    title = getString(R.string.connect_ble_fail_title);
                    content = getString(R.string.connect_ble_fail);
                    break;
                case 7:
                    content = getString(R.string.device_reset);
                    break;
            }
            showTipDlg(title, content,error);
        }
    }

    private BottomDialog connectTimeoutBottomDialog;

    private void showConnectWifiFailTip() {
        View view = View.inflate(this, R.layout.layout_setting_bottom_dialog_1, null);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvTitle.setText(getString(R.string.connect_timeout));
        tvCancel.setText(getString(R.string.no));
        tvConfirm.setText(getString(R.string.yes));
        // The ssid and password are put into the text so the user can join the camera's network by
        // hand in system settings.
        tvContent.setText(String.format(getString(R.string.connect_timeout_content), device.ssid, device.wifiPwd));
        connectTimeoutBottomDialog = new BottomDialog(this, view, true);
        connectTimeoutBottomDialog.setOutsideTouchDismiss(true);
        connectTimeoutBottomDialog.show();
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set when the user leaves for system Wi-Fi settings; onStart sets it back to
                // false before reconnecting.
                isGotoSystemWifiList = true;
                Intent localIntent = new Intent();
                localIntent.setAction("android.settings.WIFI_SETTINGS");
                startActivity(localIntent);
                connectTimeoutBottomDialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectTimeoutBottomDialog.dismiss();
            }
        });
    }

    private BottomDialog bottomTipDialog;
    private boolean isGotoSystemWifiList = true;

    private void showTipDlg(String title, String content,final int errorType) {
        // Single-button tip sheet; only errorType 7 does more than dismiss it on confirm.
        View view = View.inflate(this, R.layout.layout_setting_bottom_dialog_2, null);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvTitle.setText(title);
        tvContent.setText(content);

        bottomTipDialog = new BottomDialog(this, view, true);
        bottomTipDialog.setOutsideTouchDismiss(true);
        bottomTipDialog.show();
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomTipDialog.dismiss();
                //恢复出厂设置
                if (errorType == 7){
                    // For error 7 the internet connection is checked first. On success the host
                    // app is asked over AIDL to delete this device, with the result going to
                    // pluginCallback; on failure or exception the screen finishes.
                    P2PManager.getInstance().netMgr.startInternetConnectTask(new NetworkConnectListener() {

                        WaitingDialog dialog;
                        @Override
                        public boolean onConnecting() {
                            return false;
                        }

                        @Override
                        public boolean onPreConn(boolean isSendEvent, boolean isPriorityUseMobileNetwork) {
                            // The waiting dialog is created lazily on the first pre-connect call,
                            // without dimming, and shown with an argument of 60.
                            if (dialog == null) {
                                dialog = WaitingDialog.createGeneralDialog(MainActivity.this, getString(R.string.comm_waiting));
                                dialog.getWindow().setDimAmount(0f);
                            }
                            dialog.show(1 * 60);
                            return false;
                        }

                        @Override
                        public void onConnectResult(boolean isSucess, boolean isPriorityUseMobileNetwork) {
                            dialog.dismiss();
                            if (isSucess){
                                //删除设备
                                PluginAIDLManager.getInstance().deleteDevice(PluginOauthMgr.pluginDevice.accessId, PluginOauthMgr.pluginDevice.deviceId, MainActivity.this, pluginCallback);
                            }else {
                                VToast.makeShort(getString(R.string.network_fial));
                                finish();
                            }
                        }

                        @Override
                        public void onException(int msgId) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        });
    }
    /**
     * Result of the device deletion: success disconnects the device through the application, and
     * failure logs the details, finishes the screen and shows a delete-failed toast.
     */
    IPluginAIDLResultCallback pluginCallback = new IPluginAIDLResultCallback() {
        @Override
        public void onSuccess(int errCode, String errMsg, String response) {
            VApplication.getApplication().disConnectDevice();
        }

        @Override
        public void onFailure(int errCode, String errMsg, String response) {
            VLog.v(TAG, "deleteDevice errcode = " + errCode + ",errMsg = " + errMsg + ",response = " + response);
            MainActivity.this.finish();
            VToast.makeLong(R.string.comm_file_del_failed);

        }
    };
    private void dismissDlg() {
        // Both sheets may be null if never shown, hence the checks before dismissing.
        if (bottomTipDialog != null) {
            bottomTipDialog.dismiss();
        }
        if (connectTimeoutBottomDialog != null) {
            connectTimeoutBottomDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_more, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_more:
                // The overflow item opens settings, and the home arrow finishes this screen; other
                // items go to the superclass.
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Ensures the last data is requested once after the sign-in message. It is also true from
     * initData when a JourneyDao session already exists, and the drive data message (143401)
     * triggers a request only while it is true.
     */
    private boolean isNotify = false;

    @Override
    public boolean msgArrival(int msgId, final Object msgObj) {
        // Messages may come from manager threads. Cases that touch views wrap the work in runOnUi,
        // runOnUiThread or postDelayed, while toast cases call VToast directly. Every message is
        // passed to the superclass and the method returns false.
        switch (msgId) {
            case 143398: //获取session成功
                if (!isNotify) {
                    VLog.v("MainActivity", "getSession success");
                    getLastData(device, true);
                    isNotify = true;
                }
                break;
            case 143401:
                VLog.v(TAG, "isNotify" + isNotify);
                if (isNotify)
                    getLastData(device, true);

                break;

            // Dismisses the update sheet shown by discoverNewVersion, if one was created.
            case 143408:
                if (bottomDialog != null)
                    bottomDialog.dismiss();
                break;

            case 143410:
                VToast.makeLong(R.string.device_auth_fail);
                break;

            case 143411:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(PluginOauthMgr.pluginDevice.deviceName);
                    }
                });
                break;
            case 143412:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.refreshConnectSuccess();
                    }
                });
                break;
            case 143413: //SD空间不够
                VToast.makeLong(R.string.sd_not_free_space);
                break;
            case 147457:
                // Reconnects 500 ms after this message by clicking the connect button, the same
                // path as a user tap.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvConnect.performClick();
                    }
                }, 500);
                break;
            case 147458:
                modifyDevicePassword();
                break;
            case 196611:
            case 197892:
                // Both local resource messages reload the album so the tile counts and covers
                // change.
                loadLocalAlbum();
                break;
            case 459009:
                // sent from the update manager's check thread; the prompt is shown on the UI thread
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        discoverNewVersion();
                    }
                });
                break;
            case 17825832:  //实时速度
                // The payload is a SingleJourneyDistance. Speed uses avgSpeed, the time text is
                // duration divided by 60, and distance is shown as the raw value.
                final DistanceData.SingleJourneyDistance sd = (DistanceData.SingleJourneyDistance) msgObj;
                runOnUiThread(new Runnable() {
                    public void run() {
                        speedView.setVisibility(View.VISIBLE);
                        speedView.setSpeed((float) sd.avgSpeed);
                        dateTv.setText(getString(R.string.title_curtime));
                        timeTv.setText(sd.duration / 60 + "");
                        distanceTv.setText(sd.distance + "");
                    }
                });
                break;
            case 5247001:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        updateFaultMsg();
                    }
                });
                break;
            default:
                break;
        }
        super.msgArrival(msgId, msgObj);
        return false;
    }

    private void discoverNewVersion() {
        // The update sheet is offered once per device id per update manager list; the id is
        // recorded below after showing.
        if (AppLib.getInstance().updateMgr.updateDialogIsShowList.contains(PluginOauthMgr.pluginDevice.deviceId)) {
            return;
        }
        List<UpdateInfo> pendingUpdates = AppLib.getInstance().updateMgr.allNeedDownInfos;
        // && binds tighter than ||, so this returns when no update is pending or when an update
        // sheet is already showing.
        if (pendingUpdates.isEmpty() || bottomDialog != null && bottomDialog.isShowing()) {
            return;
        }
        // Only the first pending update is described: its notes, version and formatted download
        // size.
        final UpdateInfo info = pendingUpdates.get(0);
        View view = View.inflate(this, R.layout.layout_update_tips_bottom_dialog, null);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvContent = view.findViewById(R.id.tv_update_device_flow_tips);
        TextView tvVersion = view.findViewById(R.id.tv_version);
        TextView tvDes = view.findViewById(R.id.tv_content);
        tvDes.setText(info.des);
        tvVersion.setText(String.format(getResources().getString(R.string.new_version), info.version));
        tvContent.setText(String.format(getResources().getString(R.string.update_device_flow_tips), FileUtils.showFileSize(info.fileSize)));
        bottomDialog = new BottomDialog(this, view, true);
        bottomDialog.setOutsideTouchDismiss(true);
        bottomDialog.show();
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, UpdateDeviceActivity.class);
                intent.putExtra("is_click_main_bottom_confirm", true);
                startActivity(intent);
                bottomDialog.dismiss();
                // After opening the update screen, the sheet is closed and the device is
                // reconnected.
                connectDevice();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomDialog.dismiss();
            }
        });
        AppLib.getInstance().updateMgr.updateDialogIsShowList.add(PluginOauthMgr.pluginDevice.deviceId);
    }

    @Override
    public void disconnected(Device device) {
        //与手机连接断开
        runOnUi(new Runnable() {
            @Override
            public void run() {
                refreshDisConnect();
            }
        });
    }

    @Override
    public void connected(Device device) {
        //连接成功
        runOnUi(new Runnable() {
            @Override
            public void run() {
                refreshConnectSuccess();
            }
        });
    }

    private void updateFaultMsg() {
        // The banner shows when the stored count is above 0; an unset count defaults to 0 and
        // hides it.
        int messageResion = (Integer) VParams.getParam(String.format("device_message_resion%s_tagint", device.macAddr), 0);
        findViewById(R.id.fault_layout).setVisibility(messageResion > 0 ? View.VISIBLE : View.GONE);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // && binds tighter than ||, so either open sheet is rebuilt with the new configuration;
        // showConnectFailDlg dismisses the old one first.
        if (bottomTipDialog != null && bottomTipDialog.isShowing() || connectTimeoutBottomDialog != null && connectTimeoutBottomDialog.isShowing()) {
            showConnectFailDlg(failDlgError);
        }
        // Tiles are resized only for the portrait orientation; landscape changes leave the current
        // sizes.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            updateAlbumTab(true);
        }
    }

    /**
     * 主页相册区域界面自适应
     */
    private void updateAlbumTab(boolean isScreenChange) {
        DisplayMetrics metrics = DisplayUtils.getDisplaySize(this);
        VLog.v(TAG,"updateAlbumTab width:" + metrics.widthPixels + " height:" +metrics.heightPixels);
        // Wide means more than 1700 px across and a height-to-width ratio under 1.3. For example,
        // 1800 by 2000 gives about 1.11 and is wide, while 1080 by 2340 fails the width test.
        boolean isWideScreen = metrics.widthPixels > 1700 && ((float) metrics.heightPixels / metrics.widthPixels) < 1.3;
        if (isWideScreen) {
            // On wide screens the four tile images become 140 dp tall at full width and the logo
            // becomes 360 dp square.
            AdaptiveMgr.setNowLinearParamsSite(ivParkingSnapshotEvent,AdaptiveMgr.MATCH_PARENT, DisplayUtils.dip2px(this,140));
            AdaptiveMgr.setNowLinearParamsSite(ivSnapshotEvent,AdaptiveMgr.MATCH_PARENT, DisplayUtils.dip2px(this,140));
            AdaptiveMgr.setNowLinearParamsSite(ivUrgentEvent,AdaptiveMgr.MATCH_PARENT, DisplayUtils.dip2px(this,140));
            AdaptiveMgr.setNowLinearParamsSite(ivPlayback,AdaptiveMgr.MATCH_PARENT, DisplayUtils.dip2px(this,140));
            AdaptiveMgr.setNowLinearParamsSite(logoImg,DisplayUtils.dip2px(this,360),DisplayUtils.dip2px(this,360));
        } else {
            // Narrow screens are resized only after a configuration change, back to 78 dp tiles
            // and a 252 dp logo, undoing any earlier wide sizing; at creation the inflated sizes
            // stay.
            if (isScreenChange) {
                AdaptiveMgr.setNowLinearParamsSite(ivParkingSnapshotEvent,AdaptiveMgr.MATCH_PARENT, DisplayUtils.dip2px(this,78));
                AdaptiveMgr.setNowLinearParamsSite(ivSnapshotEvent,AdaptiveMgr.MATCH_PARENT, DisplayUtils.dip2px(this,78));
                AdaptiveMgr.setNowLinearParamsSite(ivUrgentEvent,AdaptiveMgr.MATCH_PARENT, DisplayUtils.dip2px(this,78));
                AdaptiveMgr.setNowLinearParamsSite(ivPlayback,AdaptiveMgr.MATCH_PARENT, DisplayUtils.dip2px(this,78));
                AdaptiveMgr.setNowLinearParamsSite(logoImg,DisplayUtils.dip2px(this,252), DisplayUtils.dip2px(this,252));
            }
        }
    }
}
