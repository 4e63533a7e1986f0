/*
 * Shows a connected device's recording, parking, audio, Wi-Fi and storage settings and sends the
 * user's changes back to it. On start it takes the device from P2PManager and draws the views from
 * the device's cached params. It then runs QueryDeviceParamTask to read the params again from the
 * device, and redraws on success or closes the screen on failure. Switch toggles and wheel-dialog
 * choices become a GeneralParam that modifyDeviceParam sends on a background task. A successful
 * save writes the new value into mDevice.params (also held as mInfo) and calls updateViews. Wi-Fi
 * changes go through saveWifiInfo, and storage formatting through storageFormat, whose final
 * outcome arrives later in msgArrival.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.WheelView;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.p2p.DeviceConnectStateUtil;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.statistics.StatisticsEvent;
import com.bririrex.app.sdk.bz.statistics.StatisticsMgr;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.NumUtil;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.util.widget.WAysnTask;
import com.bririrex.app.ui.widget.FunctionParamDialog;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.dialog.WifiModifyDialog;
import com.bririrex.app.ui.widget.dialog.WifiPswModifyDlg;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click listener for every settings row, as a device-state listener that closes
 * the screen on disconnect, and as a message observer for the two format-result message ids
 * registered in initData.
 */
public class MoreFunctionActivity extends AbsActionbarActivity implements View.OnClickListener, IDeviceStateListener,
        IMsgObserver {

    private static final String TAG = "MoreFunctionActivity";
    private View videoRelateLayout;
    private View recordModeLayout;
    /**
     * Set in initData, and the screen finishes there when it is null or not connected. That check
     * is what lets the other methods dereference it without checking again.
     */
    private Device mDevice;
    /**
     * Another name for mDevice.params, taken again in updateViews and in the query task. Writes
     * through either name change the same object, so the cached params and the screen stay in
     * step.
     */
    private DeviceParamInfo mInfo;
    /**
     * Same AppLib devMgr instance as devService (see onCreate). Every save, query, format and
     * message registration in this class goes through it.
     */
    private DeviceService mDevMgr;
    private TextView relateVideoTv;
    private CompoundButton timeWaterMarkSbtn;
    private CompoundButton autoPowrBtn;
    private CompoundButton microImg;
    private CompoundButton switchSound;
    private View rlAdasEffectOfReset, viewRecordMode, collisionSensityLayout, rlDeviceStorageInfo;
    private DeviceService devService;
    private TextView collisionSensityTv, recordMode, titleTv, tvRecordModeTitle, tvParkingModeTitle, tvRecordResolution,
            wifiNameTv, tvRecordModeTitleTips,tvAdasDriverIntelligentAuxiliary;
    private TextView tvRecordDurationTitle, tvRecordDurationTitleTips, recordDurationTv;
    private RelativeLayout recordDurationSelectLayout, batteryProtectLayout, rlParkingModeAccConnectNot, rlRecordResolution,
            wifiLayout, wifiPswLayout;
    private View viewRecordSelect, viewIsconnectAcc, rlAdasDriverIntelligentAuxliary;
    private TextView batteryProtectTv, tvDeviceStorageInfoValue;
    /**
     * Action code of the last wheel dialog opened, kept so onConfigurationChanged can build the
     * same dialog again.
     */
    private int actionIndex;
    /**
     * At most one wheel dialog is kept here; showParamDialog dismisses a showing one before it
     * creates the next.
     */
    private FunctionParamDialog dialog;
    private BottomDialog storageFormatBottomDialog;
    /**
     * Dialog content inflated once in initView and handed to each new FunctionParamDialog;
     * wheelView and titleTv live inside it, so showParamDialog only refills their text and items.
     */
    private View view;
    private WheelView wheelView;

    /**
     * Action codes. They select the wheel contents in showParamDialog and, in modifyDeviceParam,
     * which params field is written after a successful save; they are only compared, so each must
     * stay distinct.
     */
    private static final int ACTION_DATE_WATERMARK = 4;
    private static final int ACTION_SPEAKER_TURN = 14;
    private static final int ACTION_MICRO = 13;
    private static final int ACTION_CAPTURE_RELATION_VIDEO = 16;
    private static final int ACTION_COLLSION_SENSITY = 23;
    private static final int ACTION_RECORD_MODE = 24;
    private static final int ACTION_RECORD_DURATION = 25;
    private static final int ACTION_BATTERY_PROTECT = 26;
    private static final int ACTION_RECORD_RESOLUTION = 27;
    private static final int ACTION_ADAS_DRIVER_INTELLIGENT_AUXILIARY = 28;
    public static final int ACTION_AUTO_POWR = 2;
    protected PhoneMgr phoneMgr;
    private View rlModifyPassword;
    /**
     * Created on first use by whichever background task runs first, then shared by all tasks and
     * by msgArrival; onDestroy dismisses it.
     */
    private WaitingDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up the rows.
        setContentView(R.layout.activity_more_function);
        setTitle(getString(R.string.title_more_function));
        // mDevMgr has to be assigned before initData, which registers this screen for messages
        // through it.
        mDevMgr = AppLib.getInstance().devMgr;
        devService = mDevMgr;
        phoneMgr = AppLib.getInstance().phoneMgr;
        // initView comes before initData because initData may call updateViews straight away, and
        // that needs every view already found.
        initView();
        initData();
        StatisticsMgr.getInstance().statisticEvent(StatisticsEvent.MORE, this);
    }

    /**
     * Finds the rows and value labels of the settings layout and inflates the shared wheel-dialog
     * content; it sets no listeners, initListener does that after the first redraw.
     */
    private void initView() {
        videoRelateLayout = findViewById(R.id.rl_video_relate);
        relateVideoTv = (TextView) findViewById(R.id.tv_video_relate_value);
        timeWaterMarkSbtn = (CompoundButton) findViewById(R.id.sbtn_time_watermark);
        autoPowrBtn = (CompoundButton) findViewById(R.id.auto_powr_switch);
        switchSound = (CompoundButton) findViewById(R.id.switch_sound);
        microImg = (CompoundButton) findViewById(R.id.micro_img);
        collisionSensityTv = (TextView) findViewById(R.id.tv_collsion_sensity);
        recordDurationTv = (TextView) findViewById(R.id.tv_collsion_sensity);
        batteryProtectTv = (TextView) findViewById(R.id.tv_battery_protect_value);
        wifiNameTv = (TextView) findViewById(R.id.tv_wifi_name);
        recordDurationSelectLayout = (RelativeLayout) findViewById(R.id.rl_record_select);
        batteryProtectLayout = (RelativeLayout) findViewById(R.id.rl_battery_protect);
        rlParkingModeAccConnectNot = (RelativeLayout) findViewById(R.id.rl_parking_mode_acc_connect_not);
        viewIsconnectAcc = findViewById(R.id.view_isconnect_acc);
        viewRecordMode = findViewById(R.id.view_record_mode);
        viewRecordSelect = findViewById(R.id.view_record_select);
        collisionSensityLayout = findViewById(R.id.rl_collision_adjust);
        recordModeLayout = findViewById(R.id.rl_record_mode);
        rlModifyPassword = findViewById(R.id.rl_modify_password);
        recordMode = (TextView) findViewById(R.id.record_mode);
        tvParkingModeTitle = (TextView) findViewById(R.id.tv_parking_mode_title);
        tvRecordModeTitle = (TextView) findViewById(R.id.tv_record_mode_title);
        tvRecordModeTitleTips = (TextView) findViewById(R.id.tv_record_mode_title_tips);
        tvRecordDurationTitle = (TextView) findViewById(R.id.tv_record_duration);
        tvRecordDurationTitleTips = (TextView) findViewById(R.id.tv_record_duration_tips);
        recordDurationTv = (TextView) findViewById(R.id.tv_record_duration_value);
        tvRecordResolution = (TextView) findViewById(R.id.tv_record_resolution);
        rlRecordResolution = (RelativeLayout)findViewById(R.id.rl_record_resolution);
        tvAdasDriverIntelligentAuxiliary = (TextView) findViewById(R.id.tv_adas_driver_Intelligent_auxiliary);
        rlAdasDriverIntelligentAuxliary = findViewById(R.id.rl_adas_driver_Intelligent_auxiliary);
        rlAdasEffectOfReset = findViewById(R.id.rl_adas_effect_of_reset);
        tvDeviceStorageInfoValue = (TextView) findViewById(R.id.tv_device_storage_info_value);
        rlDeviceStorageInfo = findViewById(R.id.rl_device_storage_info);
        // Inflated with no parent so the same view can be given to every FunctionParamDialog this
        // screen creates.
        view = View.inflate(MoreFunctionActivity.this, R.layout.layout_functionparam_dialog, null);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        titleTv = (TextView) view.findViewById(R.id.tv_title);
        wifiLayout = (RelativeLayout) findViewById(R.id.rl_wifi);
        wifiPswLayout = (RelativeLayout) findViewById(R.id.rl_wifi_psw);
    }

    /**
     * Copies mDevice.params into every label and switch, chooses which rows and titles match the
     * ACC state, then re-attaches the listeners. Several params are used directly as array
     * indexes, for example graphicQC 0 to 2 into the resolution labels, so they must lie within
     * those arrays.
     */
    private void updateViews() {
        // Reads the reference again, so a params object that was replaced in the meantime is still
        // drawn.
        mInfo = mDevice.params;
        // The related-video label is only refreshed when the device reports ifcan_set_eventTime as
        // 1; otherwise it keeps its earlier text.
        if (mInfo.ifcan_set_eventTime == 1) {
            String[] fetchVideoMode = getResources().getStringArray(R.array.fetch_video_modes);
            relateVideoTv.setText(fetchVideoMode[NumUtil.initFetchVideoModeNew(mInfo)]);
        }
        // Listeners are removed before the setChecked calls below, so drawing stored values does
        // not count as a user toggle and does not send a command; initListener puts them back at
        // the end.
        timeWaterMarkSbtn.setOnCheckedChangeListener(null);
        microImg.setOnCheckedChangeListener(null);
        autoPowrBtn.setOnCheckedChangeListener(null);
        switchSound.setOnCheckedChangeListener(null);
        VLog.v(TAG, "mInfo.videoOsd:" + mInfo.videoOsd + "mInfo.isOpenMIC:" + mInfo.isOpenMIC);
        // videoOsd comes from the query table "na"→0, "on"→1, "off"→2, so only 1 checks the
        // switch; "off" (2) leaves it unchecked.
        timeWaterMarkSbtn.setChecked(mInfo.videoOsd == 1 ? true : false);
        autoPowrBtn.setChecked(mInfo.autoStaticShutdown == 1 ? true : false);
        microImg.setChecked(mInfo.isOpenMIC);
        // The speaker switch sends 100 or 0, so any positive sound value shows as on.
        switchSound.setChecked(mInfo.sound > 0);
        // gSensor is -1 when the reply had no gsensor_mode, and then the label is hidden instead
        // of indexed.
        if (mInfo.gSensor < 0) {
            collisionSensityTv.setVisibility(View.GONE);
        } else {
            String[] collisionSensitys = getResources().getStringArray(R.array.gravity_sensor_mode);
            // The label row runs opposite to the device value: gSensor 0 shows row 3 and gSensor 3
            // shows row 0.
            collisionSensityTv.setText(collisionSensitys[gsensorGetPosition()]);
        }
        recordModeLayout.setVisibility(View.VISIBLE);
        viewIsconnectAcc.setVisibility(mDevice.isConnectACC ? View.VISIBLE : View.GONE);
        // Without ACC the titles and hints switch to their not-ACC strings and the parking-ACC row
        // and duration divider are hidden.
        if (!mDevice.isConnectACC) {
            rlParkingModeAccConnectNot.setVisibility(View.GONE);
            viewRecordSelect.setVisibility(View.GONE);
            tvRecordModeTitleTips.setVisibility(View.VISIBLE);
            tvRecordModeTitle.setText(R.string.title_setting_record_mode_not_acc);
            tvRecordDurationTitle.setText(getString(R.string.title_setting_record_duration_select_not_acc));
            tvRecordDurationTitleTips.setText(getString(R.string.title_setting_record_duration_hint_not_acc));
            tvParkingModeTitle.setText(getString(R.string.hicar_parking_title_not_acc));
        }else{
            // In hibernate mode, or when the parking power is unknown, the duration divider is
            // hidden; the battery-protection row is shown in both branches.
            if((mInfo.parkingModeACC.equals("hibernate")||mInfo.parkingPower<0)){
                batteryProtectLayout.setVisibility(View.VISIBLE);
                viewRecordSelect.setVisibility(View.GONE);
            }else{
                batteryProtectLayout.setVisibility(View.VISIBLE);
                viewRecordSelect.setVisibility(View.VISIBLE);
            }
            rlParkingModeAccConnectNot.setVisibility(View.GONE);
            tvRecordModeTitleTips.setVisibility(View.GONE);
            tvRecordModeTitle.setText(R.string.title_setting_record_mode);
            tvRecordDurationTitle.setText(getString(R.string.title_setting_record_duration_select));
            tvRecordDurationTitleTips.setText(getString(R.string.title_setting_record_duration_hint));
        }
        // The duration row and its divider appear only when the mode is not hibernate and
        // parkingPower is known. For example, "normal" with parkingPower 2 shows them, and
        // "hibernate" with 2 hides them.
        recordDurationSelectLayout.setVisibility((!mInfo.parkingModeACC.equals("hibernate")&&mInfo.parkingPower>=0)?View.VISIBLE:View.GONE);
        viewRecordMode.setVisibility((!mInfo.parkingModeACC.equals("hibernate")&&mInfo.parkingPower>=0)?View.VISIBLE:View.GONE);

        String[] recordModes = getResources().getStringArray(R.array.parking_video_mode_acc);
        // An unknown or empty parking_status falls back to row 0 through getCarStallMode.
        recordMode.setText(recordModes[getCarStallMode()]);
        // parkingPower is -1 when the reply has no parking_power_mgr; the label is then left as it is.
        if (mInfo.parkingPower >= 0) {
            recordDurationTv.setText(getRecordDurationString());
        }

        String[] powerModes = getResources().getStringArray(R.array.power_guard_mode);
        // powerGuardValue is a float that is -1 for "na"; the cast drops the fraction, so 1.0
        // selects row 1.
        if(mInfo.powerGuardValue>=0) {
            batteryProtectTv.setText(powerModes[(int) mInfo.powerGuardValue]);
        }
        wifiNameTv.setText("");
        String[] graphicQCString = getResolutionString();
        tvRecordResolution.setText(graphicQCString[mInfo.graphicQC]);
        if (mInfo.aiAlgorithmSensitivity >= 0) {
            tvAdasDriverIntelligentAuxiliary.setText(getAdasString().get(mInfo.aiAlgorithmSensitivity));
        }
        // The capacity is multiplied by 1024 in long arithmetic, so a large value does not
        // overflow int before FileUtils.showFileSize formats it.
        tvDeviceStorageInfoValue.setText(MessageFormat.format(
                getString(R.string.storage_lable_camera_allsize), FileUtils.showFileSize(mInfo.sdCapacity * 1024L)));
        // Runs on every redraw; this both restores the switch listeners detached above and sets
        // the row click listeners again.
        initListener();
    }

    /**
     * Labels for the ADAS rows. Row 0 is high, 1 low and 2 off, which is the same order the query
     * task gives aiAlgorithmSensitivity.
     */
    private List<String> getAdasString() {
        return Arrays.asList(getResources().getStringArray(R.array.Adas_Driver_Intelligent_Auxiliary));
    }

    /**
     * Tip texts shown beside the ADAS labels in the wheel; the two lists are matched by index.
     */
    private List<String> getAdasTipString() {
        return Arrays.asList(getResources().getStringArray(R.array.Adas_Driver_Intelligent_Auxiliary_tip));
    }

    /**
     * Resolution labels whose index equals graphicQC: 0 high, 1 middle, 2 low, as mapped from
     * image_quality.
     */
    private String[] getResolutionString() {
        return getResources().getStringArray(R.array.graphic_level_4kplus);
    }

    /**
     * Clamps parkingPower to the label array. If the array has five entries, parkingPower 5 shows
     * the last label (index 4) instead of failing with an index error.
     */
    private String getRecordDurationString() {
        String[] recordDurationString = getRecordDurationStrings();
        if(mInfo.parkingPower>=recordDurationString.length){
            return recordDurationString[recordDurationString.length-1];
        }else{
            return recordDurationString[mInfo.parkingPower];
        }
    }

    /**
     * The duration labels differ with and without ACC, so the wheel and the value label both
     * choose the array here.
     */
    private String[] getRecordDurationStrings(){
        if (mDevice.isConnectACC) {
            return getResources().getStringArray(R.array.parking_power_mode_acc_connect);
        }else{
            return getResources().getStringArray(R.array.parking_power_mode_not_acc_connect);
        }
    }

    /**
     * Wheel row for the stored duration: value 5 is shown at row 4, matching onConfirm, which
     * sends 5 when row 4 is picked without ACC.
     */
    private int getRecordDuration(){
        return mInfo.parkingPower==5?4:mInfo.parkingPower;
    }

    /**
     * Maps the device's gsensor_mode to a label row in reverse (0→3, 1→2, 2→1, 3→0); -1 and any
     * other value select row 0.
     */
    private int gsensorGetPosition() {
        switch (mInfo.gSensor) {
            case 0:
                return 3;
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 0;
            default:
                return 0;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_record_resolution:
                showParamDialog(ACTION_RECORD_RESOLUTION);
                break;
            case R.id.rl_modify_password:
                // Posts message 147458 through devMgr with no payload and then closes this screen.
                AppLib.getInstance().devMgr.notifyMessage(147458, null);
                finish();
                break;
            case R.id.rl_adas_driver_Intelligent_auxiliary:
                showParamDialog(ACTION_ADAS_DRIVER_INTELLIGENT_AUXILIARY);
                break;
            case R.id.rl_adas_effect_of_reset:
                // Opens the live player with adas_guide 2 and is_from_live set, and closes this
                // screen so back does not return here.
                Intent adasIntent = new Intent(this, LivePlayerActivity.class);
                adasIntent.putExtra("adas_guide", 2);
                adasIntent.putExtra("is_from_live", true);
                startActivity(adasIntent);
                finish();
                break;
            case R.id.rl_video_relate:
                showParamDialog(ACTION_CAPTURE_RELATION_VIDEO);
                break;
            case R.id.rl_collision_adjust:
                showParamDialog(ACTION_COLLSION_SENSITY);
                break;
            case R.id.rl_device_storage_info:
                showStorageFormatDlg();
                break;
            case R.id.rl_record_mode:
                showParamDialog(ACTION_RECORD_MODE);
                break;
            case R.id.rl_record_select:
                showParamDialog(ACTION_RECORD_DURATION);
                break;
            case R.id.rl_battery_protect:
                showParamDialog(ACTION_BATTERY_PROTECT);
                break;
            case R.id.rl_wifi:
                showWifiDialog();
                break;
            case R.id.rl_wifi_psw:
                showWifiPswDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Asks before formatting the device storage. Only the confirm button starts storageFormat;
     * cancel or a touch outside closes the sheet and leaves the storage alone.
     */
    private void showStorageFormatDlg() {
        View view = View.inflate(this, R.layout.layout_setting_bottom_dialog_1, null);
        TextView textViewConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        TextView textViewCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvTitle.setText(getString(R.string.hicar_device_set_formate));
        textViewCancel.setText(getString(R.string.no));
        textViewConfirm.setText(getString(R.string.yes));
        tvContent.setText(getString(R.string.storage_con_dev_sdcard_format_confirm_emmc));
        storageFormatBottomDialog = new BottomDialog(this, view, true);
        storageFormatBottomDialog.setOutsideTouchDismiss(true);
        storageFormatBottomDialog.show();

        textViewConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storageFormat();
                storageFormatBottomDialog.dismiss();
            }
        });
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storageFormatBottomDialog.dismiss();
            }
        });
    }

    /**
     * Sends the entered password as typed through saveWifiInfo and closes the dialog right after
     * the save task starts, not after it ends.
     */
    private void showWifiPswDialog() {
        WifiPswModifyDlg wifiModifyDialog = new WifiPswModifyDlg(MoreFunctionActivity.this);
        wifiModifyDialog.show();
        wifiModifyDialog.setOnConfirmClickListener(new WifiPswModifyDlg.OnConfirmClickListener() {
            @Override
            public void onConfirmListener(String pwsStr) {
                saveWifiInfo(MoreFunctionActivity.SAVE_WIFI_PSW, pwsStr);
                wifiModifyDialog.dismiss();
            }
        });
    }

    /**
     * Selects in saveWifiInfo which value the user supplied, which device command is used and
     * which Device field is written back.
     */
    public static final int SAVE_WIFI_NAME = 0;
    public static final int SAVE_WIFI_PSW = 1;


    /**
     * Runs formatDeviceSDCard off the main thread behind the waiting dialog. A nonzero fault
     * closes the dialog with a failure toast. On fault 0 the dialog stays open until msgArrival
     * gets 263171 or 263170.
     */
    private void storageFormat() {
        SystemUtils.asyncTaskExec(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return formatSdCard(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onFormatResult((Integer) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (waitingDialog == null) {
                    waitingDialog = WaitingDialog.createGeneralDialog(MoreFunctionActivity.this, getString(R.string.comm_waiting));
                    waitingDialog.getWindow().setDimAmount(0f);
                }
                waitingDialog.show(800);
            }

            protected Integer formatSdCard(Object[] params) {
                return mDevMgr.formatDeviceSDCard(mDevice).faultNo;
            }

            protected void onFormatResult(Integer faultNo) {
                super.onPostExecute(faultNo);
                if (faultNo != 0) {
                    waitingDialog.dismiss();
                    VToast.makeLong(R.string.storage_msg_dev_sdcard_format_fail);
                }
            }
        });
    }

    /**
     * Sends both credentials every time: the value being changed comes from pwsStr and the other
     * from mDevice. For example, SAVE_WIFI_NAME with "NewName" sends username "NewName" and
     * password mDevice.wifiPwd through DEV_LOGIN_MODIFY_AUTH_USER.
     */
    protected void saveWifiInfo(final int saveType, final String pwsStr) {
        SystemUtils.asyncTaskExec(new AsyncTask() {
            @Override
            protected void onPreExecute() {
                if (waitingDialog == null) {
                    waitingDialog = WaitingDialog.createGeneralDialog(MoreFunctionActivity.this, getString(R.string.comm_waiting));
                    waitingDialog.getWindow().setDimAmount(0f);
                }
                waitingDialog.show(800);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // Same body as the home screen's password change: the name goes with the user
                // command, the password with the password command.
                JSONObject parm = new JSONObject();
                try {
                    parm.put("username", saveType == SAVE_WIFI_NAME ? pwsStr : mDevice.ssid);
                    parm.put("password", saveType == SAVE_WIFI_PSW ? pwsStr : mDevice.wifiPwd);
                } catch (Exception e) {
                    VLog.v(TAG, e.toString());
                }
                AbsApi api = saveType == SAVE_WIFI_NAME ? AbsApi.DEV_LOGIN_MODIFY_AUTH_USER : AbsApi.DEV_LOGIN_MODIFY_AUTH_PWD;
                return RemoteOptor.synSendCtrlCmd(mDevice, api, parm).faultNo;
            }

            @Override
            protected void onPostExecute(Object o) {
                // The waiting dialog is closed before the result is checked, so it goes away on
                // both success and failure.
                waitingDialog.dismiss();
                if ((Integer) o != 0) {
                    VToast.makeShort(R.string.comm_msg_save_failed);
                    return;
                }
                // The local Device is updated and saved through devDao only after the device
                // accepted the change (fault 0); on failure both copies keep the old value.
                if (saveType == SAVE_WIFI_NAME) {
                    mDevice.ssid = pwsStr;
                } else {
                    mDevice.wifiPwd = pwsStr;
                }
                mDevMgr.devDao.update(mDevice);
                VToast.makeShort(R.string.comm_msg_save_success);
            }
        });
    }

    /**
     * Opens the name dialog with an empty preset. An empty entry is ignored here; any other entry
     * is sent as the new SSID.
     */
    private void showWifiDialog() {
        wifiModifyDialog = new WifiModifyDialog(MoreFunctionActivity.this, "");
        wifiModifyDialog.show();
        wifiModifyDialog.setOnConfirmClickListener(new WifiModifyDialog.OnConfirmClickListener() {
            @Override
            public void onConfirmBtnClick(String ssidStr) {
                if (TextUtils.isEmpty(ssidStr))
                    return;
                saveWifiInfo(MoreFunctionActivity.SAVE_WIFI_NAME, ssidStr);
            }
        });
    }
    /**
     * Kept as a field because the confirm listener is attached after show().
     */
    private WifiModifyDialog wifiModifyDialog;

    /**
     * Maps parking_status to a wheel row: "timelapse" 0, "normal" 1, "hibernate" 2; any other
     * string, including the "" stored when the key is missing, gives 0. onConfirm and onSaveResult
     * hold the reverse mapping.
     */
    private int getCarStallMode() {
        switch (mInfo.parkingModeACC) {
            case "timelapse":
                return 0;
            case "normal":
                return 1;
            case "hibernate":
                return 2;
            default:
                return 0;
        }
    }

    private void initData() {
        // The device is shared with P2PManager, so params changed here are seen by other screens
        // that read the same object.
        mDevice = P2PManager.getInstance().device;
        // Registration happens before the connection check; when the screen finishes right away,
        // onDestroy still unregisters all three.
        DeviceConnectStateUtil.getInstance().registerDeviceStateListener(this);
        mDevMgr.register(263171, this);
        mDevMgr.register(263170, this);
        // Draws the cached params at once so the screen is not empty, then the query task
        // refreshes them from the device.
        if (mDevice != null && mDevice.isConnected) {
            updateViews();
            // 参数信息刷新一次
            SystemUtils.asyncTaskExec(new QueryDeviceParamTask(this));
        } else {
            VLog.i(TAG, "mDevice is null or mDevice is disconnected");
            finish();
        }
    }

    private void initListener() {
        videoRelateLayout.setOnClickListener(this);
        collisionSensityLayout.setOnClickListener(this);
        recordModeLayout.setOnClickListener(this);
        rlModifyPassword.setOnClickListener(this);
        recordDurationSelectLayout.setOnClickListener(this);
        rlRecordResolution.setOnClickListener(this);
        rlAdasDriverIntelligentAuxliary.setOnClickListener(this);
        rlDeviceStorageInfo.setOnClickListener(this);
        rlAdasEffectOfReset.setOnClickListener(this);
        batteryProtectLayout.setOnClickListener(this);
        wifiLayout.setOnClickListener(this);
        wifiPswLayout.setOnClickListener(this);
        // The handlers read isChecked() from the widget itself, and onSaveResult later copies that
        // same widget state into params.
        timeWaterMarkSbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                modifyDeviceParam(ACTION_DATE_WATERMARK, new GeneralParam.Builder().param("osd_switch", timeWaterMarkSbtn.isChecked() ? "on" : "off").build(), 0);
            }
        });
        microImg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the mic on is refused when the SD card state is not OK. Because the
                // listener is still attached, setChecked(false) re-enters this method with the
                // switch off, and that call goes on to send mic_switch off.
                if (microImg.isChecked() && !mDevice.isSdcardStatsOK()) {
                    microImg.setChecked(false);
                    VToast.makeShort(getString(R.string.fault_info_title_sdcard));
                    return;
                }
                modifyDeviceParam(ACTION_MICRO, new GeneralParam.Builder().param("mic_switch", microImg.isChecked() ? "on" : "off").build(), 0);
            }
        });

        switchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Speaker on is sent as 100 and off as 0, which is why updateViews treats any
                // positive sound as on.
                modifyDeviceParam(ACTION_SPEAKER_TURN, new GeneralParam.Builder().param("speaker_turn", switchSound.isChecked() ? 100 : 0).build(), 0);
            }
        });

        autoPowrBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching auto shutdown on is sent immediately; switching it off needs
                // confirmation in showAutoPowerOffDlg().
                if (isChecked) {
                    // Only reached when isChecked is true, so the value sent here is "on".
                    modifyDeviceParam(ACTION_AUTO_POWR, new GeneralParam.Builder().param("autoStaticShutdown", autoPowrBtn.isChecked() ? "on" : "off").build(), 0);
                }else{
                    showAutoPowerOffDlg();
                }
            }
        });
    }

    /**
     * Confirms turning auto shutdown off. The switch is already unchecked when this opens, so
     * confirm sends "off", and any other way of closing puts the switch back on.
     */
    private void showAutoPowerOffDlg() {
        View view = View.inflate(this, R.layout.layout_setting_bottom_dialog, null);
        TextView textViewConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        TextView textViewCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvTitle.setVisibility(View.GONE);
        tvContent.setText(getString(R.string.title_auto_power_tips));
        textViewConfirm.setText(getString(R.string.comm_ok));
        final BottomDialog bottomDialog = new BottomDialog(this, view, true);
        bottomDialog.setOutsideTouchDismiss(true);
        // A one-element array so the anonymous listeners can set and read the flag.
        final boolean[] confirmed = {false};
        bottomDialog.setOnDisplayListener(new BottomDialog.OnDisplayListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
                // Closing it any other way than confirm (an outside touch, back) cancels as well.
                if (!confirmed[0]) {
                    // The switch listener is attached, so going from off back to checked fires it
                    // with true and sends autoStaticShutdown "on" to the device.
                    autoPowrBtn.setChecked(true);
                }
            }
        });
        bottomDialog.show();
        textViewConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed[0] = true;
                // The switch is unchecked at this point, so "off" is what gets sent.
                modifyDeviceParam(ACTION_AUTO_POWR, new GeneralParam.Builder().param("autoStaticShutdown", autoPowrBtn.isChecked() ? "on" : "off").build(), 0);
                bottomDialog.dismiss();
            }
        });
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking here first means the dismiss that follows finds the switch already on;
                // its setChecked(true) changes nothing and sends no second command.
                autoPowrBtn.setChecked(true);
                bottomDialog.dismiss();
            }
        });
    }

    /**
     * Fills the shared wheel for one action, preselects the current value, and opens a new dialog.
     * On confirm it turns the chosen row into a device parameter, skipping the send when the row
     * equals the stored value.
     */
    private void showParamDialog(final int actionType) {
        // Saved so a configuration change can rebuild this same dialog.
        actionIndex = actionType;
        switch (actionType) {
            case ACTION_CAPTURE_RELATION_VIDEO:
                titleTv.setText(getString(R.string.related_video_title_text));
                int select = NumUtil.initFetchVideoModeNew(mDevice.params);
                String[] videoModes = getResources().getStringArray(R.array.fetch_video_modes);
                List<String> breakPointList = Arrays.asList(videoModes);
                wheelView.setItems(breakPointList);
                wheelView.setSeletion(select);
                break;
            case ACTION_COLLSION_SENSITY:
                titleTv.setText(getString(R.string.title_setting_collision_ajust));
                int sensitySelect = gsensorGetPosition();
                String[] sensityArr = getResources().getStringArray(R.array.gravity_sensor_mode);
                List<String> sensityList = Arrays.asList(sensityArr);
                wheelView.setItems(sensityList);
                wheelView.setSeletion(sensitySelect);
                break;
            case ACTION_RECORD_MODE:
                titleTv.setText(getString(R.string.title_setting_record_mode));
                String[] parkingVideoModes = getResources().getStringArray(R.array.parking_video_mode_acc);
                wheelView.setItems(Arrays.asList(parkingVideoModes));
                wheelView.setSeletion(getCarStallMode());
                break;
            case ACTION_RECORD_DURATION:
                titleTv.setText(getString(R.string.title_setting_record_duration_select));
                String[] parkingPowerModes = getRecordDurationStrings();
                wheelView.setItems(Arrays.asList(parkingPowerModes));
                wheelView.setSeletion(getRecordDuration());
                break;
            case ACTION_BATTERY_PROTECT:
                titleTv.setText(getString(R.string.title_battery_protect));
                // The float is truncated to pick the row; a stored -1 ("na") is passed on as the
                // selection as it is.
                int powerGuardValue = (int) mDevice.params.powerGuardValue;
                String[] powerGuardModes = getResources().getStringArray(R.array.power_guard_mode);
                wheelView.setItems(Arrays.asList(powerGuardModes));
                wheelView.setSeletion(powerGuardValue);
                break;
            case ACTION_RECORD_RESOLUTION:
                titleTv.setText(getString(R.string.record_resolution_title));
                wheelView.setItems(Arrays.asList(getResolutionString()));
                wheelView.setSeletion(mInfo.graphicQC);
                break;
            case ACTION_ADAS_DRIVER_INTELLIGENT_AUXILIARY:
                titleTv.setText(getString(R.string.adas_driver_Intelligent_auxiliary_title));
                wheelView.setItems(getAdasString(), getAdasTipString());
                wheelView.setSeletion(mInfo.aiAlgorithmSensitivity);
                break;
        }

        // A dialog already showing, for example during onConfigurationChanged, is closed so only
        // one is attached to the shared content view.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new FunctionParamDialog(this, view, true);
        dialog.setOutsideTouchDismiss(true);
        dialog.show();
        dialog.setOnClickListener(new FunctionParamDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(int position, String select) {
                VLog.v(TAG, "position" + position + "select" + select);
                GeneralParam param = null;
                switch (actionType) {
                    case ACTION_CAPTURE_RELATION_VIDEO:
                        // Picking the row already in effect returns without sending anything.
                        if (position == NumUtil.initFetchVideoModeNew(mDevice.params)) {
                            return;
                        }
                        // NumUtil gives the before/after pair for the row, sent as two keys in one
                        // param; onSaveResult recomputes the same pair from the position.
                        int[] fetch = NumUtil.getFetchVideoModeValueNew(position);
                        String[] key = new String[] { "event_before_time", "event_after_time" };
                        Integer[] values = new Integer[] { fetch[0], fetch[1] };
                        param = new GeneralParam.Builder().params(key, values).build();
                        break;
                    case ACTION_COLLSION_SENSITY:
                        if (position == gsensorGetPosition()) {
                            return;
                        }
                        // Reverses the row back to the device value, for example row 0 sends
                        // gsensor_mode 3.
                        param = new GeneralParam.Builder().param("gsensor_mode", positionGetGsensor(position)).build();
                        break;
                    case ACTION_RECORD_MODE:
                        if (position == getCarStallMode()) {
                            return;
                        }
                        // Row to parking_status string, the inverse of getCarStallMode; a row
                        // outside 0 to 2 keeps "timelapse".
                        String mode = "timelapse";
                        switch (position) {
                            case 0:
                                mode = "timelapse";
                                break;
                            case 1:
                                mode = "normal";
                                break;
                            case 2:
                                mode = "hibernate";
                                break;
                            default:
                                break;
                        }
                        param = new GeneralParam.Builder().param("parking_status", mode).build();
                        break;
                    case ACTION_RECORD_DURATION:
                        // Without ACC, row 4 stands for device value 5 when a parking mode is
                        // known. With stored 5, picking row 4 returns early; with stored 2, it
                        // sends parking_power_mgr 5, and position 5 also becomes the value stored
                        // after a successful save.
                        if (!isAAC()&&position==4) {
                            if(!StringUtils.isEmpty(mInfo.parkingModeACC)){
                                if(mDevice.params.parkingPower==5){
                                    return;
                                }
                                position=5;
                            }else {
                                if (position == mDevice.params.parkingPower) {
                                    return;
                                }
                            }
                        } else {
                            if (position == mDevice.params.parkingPower) {
                                return;
                            }
                        }
                        // Any other row is sent as its own index, for example row 2 sends 2.
                        param = new GeneralParam.Builder().param("parking_power_mgr", position).build();
                        break;
                    case ACTION_BATTERY_PROTECT:
                        // The int row is compared with the float field, so stored 1.0 matches row
                        // 1.
                        if (position == mDevice.params.powerGuardValue) {
                            return;
                        }
                        // Row to power_guard_value string: 0 "high", 1 "mid", 2 "low"; the query
                        // task maps these back to 0, 1 and 2.
                        String powerGuard = "mid";
                        switch (position) {
                            case 0:
                                powerGuard = "high";
                                break;
                            case 1:
                                powerGuard = "mid";
                                break;
                            case 2:
                                powerGuard = "low";
                                break;
                            default:
                                break;
                        }
                        param = new GeneralParam.Builder().param("power_guard_value", powerGuard).build();
                        break;
                    case ACTION_RECORD_RESOLUTION:
                        if (position == mDevice.params.graphicQC) {
                            return;
                        }
                        // Row to image_quality string: 0 "high", 1 "middle", 2 "low"; a row
                        // outside 0 to 2 leaves "mid".
                        String value = "mid";
                        switch (position) {
                            case 0:
                                value = "high";
                                break;
                            case 1:
                                value = "middle";
                                break;
                            case 2:
                                value = "low";
                                break;
                            default:
                                break;
                        }
                        param = new GeneralParam.Builder().param("image_quality", value).build();
                        break;
                    case ACTION_ADAS_DRIVER_INTELLIGENT_AUXILIARY:
                        if (position == mDevice.params.aiAlgorithmSensitivity) {
                            return;
                        }
                        // Row to ai_algorithm_sensitivity string: 0 "high", 1 "low", 2 "off",
                        // which is the inverse of the query table that gives high 0, low 1, off 2.
                        String sensitivity = "off";
                        switch (position) {
                            case 0:
                                sensitivity = "high";
                                break;
                            case 1:
                                sensitivity = "low";
                                break;
                            case 2:
                                sensitivity = "off";
                                break;
                            default:
                                break;
                        }
                        param = new GeneralParam.Builder().param("ai_algorithm_sensitivity", sensitivity).build();
                        break;
                }
                // The position goes along as the value so onSaveResult can store it in params
                // without reading the device again.
                modifyDeviceParam(actionType, param, position);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Unlike most methods here it checks mDevice for null before reading the ACC flag.
     */
    private boolean isAAC() {
        return mDevice!=null&&mDevice.isConnectACC;
    }

    /**
     * Maps a row to a duration value: 0→3, 1→2, 2→4, any other row→0.
     */
    private int getRecordDurationByPosition(int position){
        switch (position) {
            case 0:
                return 3;
            case 1:
                return 2;
            case 2:
                return 4;
            default:
                return 0;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void modifyDeviceParam(final int type, final GeneralParam param, final int value) {
        if (!mDevice.isConnected) return;

        SystemUtils.asyncTaskExec(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return doSaveParams(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onSaveResult((Integer) o);
            }

            @Override
            protected void onPreExecute() {
                if (waitingDialog == null) {
                    waitingDialog = WaitingDialog.createGeneralDialog(MoreFunctionActivity.this, getString(R.string.comm_waiting));
                    waitingDialog.getWindow().setDimAmount(0f);
                }
                waitingDialog.show(800);
            }

            protected Integer doSaveParams(Object[] params) {
                // generalSaveParams runs synchronously on the background thread, and only its
                // faultNo is passed on to onSaveResult.
                return mDevMgr.generalSaveParams(mDevice, param).faultNo;
            }

            protected void onSaveResult(Integer faultNo) {
                waitingDialog.dismiss();
                super.onPostExecute(faultNo);
                // On success, type selects the params field to update; the switch cases copy the
                // widget's current state and the wheel cases use value.
                if (faultNo == 0) {
                    switch (type) {
                        case ACTION_DATE_WATERMARK:
                            mDevice.params.videoOsd = timeWaterMarkSbtn.isChecked() ? 1 : 0;
                            break;
                        case ACTION_SPEAKER_TURN:
                            mDevice.params.sound = switchSound.isChecked() ? 100 : 0;
                            break;
                        case ACTION_MICRO:
                            mDevice.params.isOpenMIC = microImg.isChecked();
                            break;
                        case ACTION_CAPTURE_RELATION_VIDEO:
                            // The event times are computed again from the row, so params hold the
                            // same pair that was sent.
                            int[] fetch = NumUtil.getFetchVideoModeValueNew(value);
                            mDevice.params.eventBefore = fetch[0];
                            mDevice.params.eventAfter = fetch[1];
                            break;
                        case ACTION_AUTO_POWR:
                            mDevice.params.autoStaticShutdown = autoPowrBtn.isChecked() ? 1 : 0;
                            break;
                        case ACTION_COLLSION_SENSITY:
                            // Stores the device value, not the row, for example row 0 stores
                            // gSensor 3.
                            mDevice.params.gSensor = positionGetGsensor(value);
                            break;
                        case ACTION_RECORD_MODE:
                            String mode = "timelapse";
                            switch (value) {
                                case 0:
                                    mode = "timelapse";
                                    break;
                                case 1:
                                    mode = "normal";
                                    break;
                                case 2:
                                    mode = "hibernate";
                                    break;
                                default:
                                    break;
                            }
                            mDevice.params.parkingModeACC = mode;
                            break;
                        case ACTION_RECORD_DURATION:
                            // Stores the value that was sent, which is 5 in the no-ACC row-4 case.
                            mDevice.params.parkingPower = value;
                            break;
                        case ACTION_BATTERY_PROTECT:
                            // The row becomes the float field directly, for example row 2 stores
                            // 2.0, which updateViews reads back as row 2.
                            mDevice.params.powerGuardValue = value;
                            break;
                        case ACTION_ADAS_DRIVER_INTELLIGENT_AUXILIARY:
                            mDevice.params.aiAlgorithmSensitivity = value;
                            break;
                        case ACTION_RECORD_RESOLUTION:
                            mDevice.params.graphicQC = value;
                            break;
                        default:
                            break;
                    }
                    // Redrawing also re-attaches the listeners that updateViews detached.
                    updateViews();
                } else {
                    VToast.makeShort(R.string.comm_msg_save_failed);
                    // params still hold the device's values; updateViews() puts the switch back
                    // with its listener detached, so nothing is sent again.
                    updateViews();
                }
            }
        });
    }

    /**
     * Turns a label row back into a device value. The reversal is its own inverse (0↔3, 1↔2), so
     * it matches gsensorGetPosition; any other row gives 0.
     */
    private int positionGetGsensor(int position) {
        switch (position) {
            case 0:
                return 3;
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 0;
            default:
                return 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button closes the screen; the call still goes on to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void disconnected(Device device) {
        finish();
    }

    @Override
    public void connected(Device device) {

    }

    /**
     * Reads the full parameter set from the device on a background thread and copies it into the
     * shared params object. Its result code decides in onResult whether the screen redraws or
     * closes.
     */
    private static final class QueryDeviceParamTask extends WAysnTask<MoreFunctionActivity> {
        QueryDeviceParamTask(MoreFunctionActivity p) {
            super(p);
        }

        protected Integer queryDeviceParams(Object... param) {
            MoreFunctionActivity p = getT();
            // Every key requested in one query; missing keys fall back to the defaults used below.
            String[] keys = new String[] {
                    "parking_power_mgr", "button_match",
                    "record_split_time", "vertical_mirror",
                    "horizontal_mirror", "power_guard_value",
                    "scam_vertical_mirror", "scam_horizontal_mirror",
                    "wdr_enable", "gsensor_mode", "cycle_record_space",
                    "speaker_turn", "default_user", "ldc_switch",
                    "anti_fog", "is_need_update", "event_after_time",
                    "event_before_time", "mic_switch", "image_quality",
                    "display_mode", "osd_switch", "osd_speedswitch",
                    "start_sound_switch", "delay_poweroff_time", "edog_switch",
                    "parking_mode_switch", "timelapse_rec_switch", "quick_report",
                    "ifcan_set_eventTime", "video_codec", "iov_bind",
                    "parking_status", "bat_gwakeup_switch",
                    "upload_video_switch", "iov_bind", "ctrlscreen_info",
                    "auto_upload", "ai_algorithm_switch", "ai_algorithm_sensitivity", "boot_tone",
                        "fm_enable", "fm_channel", "aispeech_support",
                        "car_bindtype", "autoStaticShutdown",
            };

            // One failed query is retried once; a second failure makes the task return -1.
            RspMsg msg = p.mDevMgr.generalQueryParams(p.mDevice, keys);
            if (msg.faultNo != 0)
                msg = p.mDevMgr.generalQueryParams(p.mDevice, keys);

            if (msg.faultNo == 0) {
                JSONObject data = JsonUtils.unpackGeneralRes2Comm(((JsonRspMsg) msg).jsonRstData);
                VLog.v(TAG, "QueryDeviceParamTask" + data.toString());
                // The reply is accepted only if it is non-empty and has at least one of anti_fog,
                // ldc_switch or osd_switch; otherwise -1 closes the screen.
                if (StringUtils.isEmpty(data.toString())
                        || (!data.has("anti_fog") && !data.has("ldc_switch") && !data.has("osd_switch")))
                    return -1;
                p.mInfo = p.mDevice.params;
                // A changed default_user is written to the device and announced with message
                // 262401, carrying the device.
                String defaultUser = data.optString("default_user", " ");
                if (!defaultUser.equals(p.mDevice.bindedPhoneFlag)) {
                    p.mDevice.bindedPhoneFlag = defaultUser;
                    p.mDevMgr.notifyMessage(262401, p.mDevice);
                }
                p.mInfo.recordIntervalTime = data.optInt("record_split_time", -1);
                // turnString2Int maps the string by position in the first array to the second, for
                // example "on" gives 1 and "off" gives 2.
                p.mInfo.verticalMirrorMode = JsonUtils.turnString2Int(data, "vertical_mirror",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.horizontalMirrorMode = JsonUtils.turnString2Int(data, "horizontal_mirror",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.realVerticalMirrorMode = JsonUtils.turnString2Int(data, "scam_vertical_mirror",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.realHorizontalMirrorMode = JsonUtils.turnString2Int(data, "scam_horizontal_mirror",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.ldcState = JsonUtils.turnString2Int(data, "ldc_switch",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.videoOsd = JsonUtils.turnString2Int(data, "osd_switch",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.speedOsd = JsonUtils.turnString2Int(data, "osd_speedswitch",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.pushVideo = JsonUtils.turnString2Int(data, "upload_video_switch",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                // optInt without a fallback stores 0 when the key is missing.
                p.mInfo.displayMode = data.optInt("display_mode");
                p.mInfo.graphicQC = JsonUtils.turnString2Int(data, "image_quality",
                        new String[] { "high", "middle", "low" },
                        new int[] { 0, 1, 2 });
                p.mInfo.ridFog = data.optInt("anti_fog");
                p.mInfo.sound = data.optInt("speaker_turn");
                // A missing boot_tone is stored as -1.
                p.mInfo.bootTone = Long.valueOf(data.optString("boot_tone", "-1"));
                p.mInfo.fmEnable = JsonUtils.turn2Boolean(data, "fm_enable", "on");
                // The channel comes in tenths, for example 1015 becomes 101.5; a missing value
                // becomes -0.1.
                p.mInfo.fmChannel = data.optInt("fm_channel", -1)/10f;
                p.mInfo.bootSound = JsonUtils.turnString2Int(data, "start_sound_switch",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.edogStatus = JsonUtils.turnString2Int(data, "edog_switch",
                        new String[] { "na", "on", "off",
                                "on_no_data", "off_no_data" },
                        new int[] { 0, 1, 2,
                                3, 4 });
                p.mInfo.isOpenMIC = JsonUtils.turn2Boolean(data, "mic_switch", "on");
                p.mInfo.video_codec = JsonUtils.turnString2Int(data, "video_codec",
                        new String[] { "na", "h265", "h264" },
                        new int[] { 0, 1, 2 });
                p.mInfo.aiAlgorithmSwitch = JsonUtils.turnString2Int(data, "ai_algorithm_switch",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.btnMatch = JsonUtils.turnString2Int(data, "button_match", new String[] { "na",
                        "on", "off" }, new int[] { 0, 1, 2 });
                p.mInfo.gSensor = data.optInt("gsensor_mode", -1);
                // Reversed so the value is the ADAS row: "high" 0, "low" 1, "off" 2, and "na" -1,
                // which updateViews leaves undrawn.
                p.mInfo.aiAlgorithmSensitivity = JsonUtils.turnString2Int(data, "ai_algorithm_sensitivity",
                        new String[] { "na", "off", "low", "high" },
                        new int[] { -1, 2, 1, 0 });
                p.mInfo.eventBefore = data.optInt("event_before_time");
                p.mInfo.eventAfter = data.optInt("event_after_time");
                p.mInfo.ifcan_set_eventTime = data.optInt("ifcan_set_eventTime");
                // -1 marks a missing value, which updateViews uses to hide the duration row and
                // keep its label.
                p.mInfo.parkingPower = data.optInt("parking_power_mgr", -1);
                p.mInfo.parkingMode = JsonUtils.turnString2Int(data, "parking_mode_switch",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.timelapseRecMode = JsonUtils.turnString2Int(data, "timelapse_rec_switch",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                // A missing parking_status becomes "", which getCarStallMode draws as row 0.
                p.mInfo.parkingModeACC = data.optString("parking_status", "");
                p.mInfo.collisionAwaken = JsonUtils.turnString2Int(data, "bat_gwakeup_switch",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                p.mInfo.aispeechSupport = JsonUtils.turnString2Int(data, "aispeech_support",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                // auto_upload is only read when present and non-null; otherwise cloudAlbumMode
                // keeps its earlier value.
                if (!data.isNull("auto_upload")) {
                    p.mInfo.cloudAlbumMode = JsonUtils.turnString2Int(data, "auto_upload",
                            new String[] { "na", "on", "off" },
                            new int[] { 0, 1, 2 });
                }
                p.mInfo.autoStaticShutdown = JsonUtils.turnString2Int(data, "autoStaticShutdown",
                        new String[] { "na", "on", "off" },
                        new int[] { 0, 1, 2 });
                // The delay is grouped into five steps: up to 10→0, 11–30→1, 31–60→2, 61–180→3,
                // 181–300→4; for example 45 gives 2. Missing gives -1, and a value above 300
                // leaves powerTime as it was.
                int delayPowerOffTime = data.optInt("delay_poweroff_time", -1);
                if (delayPowerOffTime < 0) {
                    p.mInfo.powerTime = -1;
                } else if (delayPowerOffTime <= 10) {
                    p.mInfo.powerTime = 0;
                } else if (delayPowerOffTime <= 30) {
                    p.mInfo.powerTime = 1;
                } else if (delayPowerOffTime <= 60) {
                    p.mInfo.powerTime = 2;
                } else if (delayPowerOffTime <= 180) {
                    p.mInfo.powerTime = 3;
                } else if (delayPowerOffTime <= 300) {
                    p.mInfo.powerTime = 4;
                }
                // Named levels map to 0, 1, 2 or -1; any other non-empty string is parsed as a
                // float, for example "1" gives 1.0. An empty or missing value keeps the previous
                // powerGuardValue.
                String powerGuardValue = data.optString("power_guard_value");
                if (!StringUtils.isEmpty(powerGuardValue)) {
                    p.mInfo.powerGuardValue = JsonUtils.turnString2Int(
                            data, "power_guard_value",
                            new String[]{
                                    "high", "mid",
                                    "low", "na" },
                            new int[]{0, 1, 2, -1});
                    if(!powerGuardValue.equals("high") &&
                            !powerGuardValue.equals("mid") &&
                            !powerGuardValue.equals("low") &&
                            !powerGuardValue.equals("na"))
                        p.mInfo.powerGuardValue = Float.valueOf(powerGuardValue);
                }
                p.mInfo.cycleRecordSpace = data.optInt("cycle_record_space");
                p.mInfo.wdrSwitch = JsonUtils.turn2Boolean(data, "wdr_enable", "on");
                p.mInfo.onekeyTrafficReport = JsonUtils.turnString2Int(data, "quick_report", new String[] {
                        "na", "on", "off" }, new int[] {
                        0, 1, 2 });
                // With ctrlscreen_info present, pairing data comes from its nested JSON. iov_bind
                // is read first with getInt, so a missing iov_bind drops into the empty catch and
                // leaves all pairing fields as they were.
                if (!data.isNull("ctrlscreen_info")) {
                    String js = data.optString("ctrlscreen_info");
                    try {
                        JSONObject screenInfo = new JSONObject(js);
                        p.mInfo.iovBind = data.getInt("iov_bind");
                        p.mInfo.pairInfo.deviceType = screenInfo.optInt("device_type", -1);
                        // A last_state other than 1 forces the paired device type to 0; a missing
                        // last_state counts as 1.
                        if (screenInfo.optInt("last_state", 1) != 1) {
                            p.mInfo.pairInfo.deviceType = 0;
                        }
                        p.mInfo.pairInfo.deviceSsid = screenInfo.optString("device_ssid", "");
                    } catch (Exception e) {}
                } else {
                    // Without screen info, iovIsBind is true only for iov_bind 1; a missing key
                    // sets iovBind to -1 and leaves iovIsBind unchanged.
                    try {
                        p.mInfo.iovBind = data.getInt("iov_bind");
                        p.mInfo.iovIsBind = (p.mInfo.iovBind != 1) ? false : true;
                    } catch (Exception e) {
                        p.mInfo.iovBind = -1;
                    }
                }
            } else {
                return -1;
            }
            return 0;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return queryDeviceParams(objects);
        }

        @Override
        protected void onResult(Object result) {
            if (!(result instanceof Integer))
                return;

            Integer faultNo = (Integer) result;
            MoreFunctionActivity p = getT();
            if (faultNo == 0) {
                p.updateViews();
            } else {
                VLog.i(TAG, "query mDevice param failed");
                p.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        DeviceConnectStateUtil.getInstance().unRegisterDeviceStateListener(this);
        mDevMgr.unRegister(263171,this);
        mDevMgr.unRegister(263170,this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (dialog != null && dialog.isShowing()) {
            showParamDialog(actionIndex);
        }
    }

    @Override
    public boolean msgArrival(int globalMsgID, Object object) {
        VLog.v(TAG,"msgArrival;globalMsgID"+globalMsgID);
        switch (globalMsgID) {
            case 263170:
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The failure id shows the failure toast and closes the waiting dialog
                        // that storageFormat left open.
                        VToast.makeShort(R.string.storage_msg_dev_sdcard_format_fail);
                        waitingDialog.dismiss();
                    }
                });
                break;
            case 263171:
                post(new Runnable() {
                    @Override
                    public void run() {
                        VToast.makeShort(R.string.storage_msg_dev_sdcard_format_and_reset_ok_emmc);
                        waitingDialog.dismiss();
                        // After a successful format the toast is shown and P2PManager is told the
                        // connection ended.
                        P2PManager.getInstance().onDisconnection();
                    }
                });
                break;
        }
        return false;
    }
}
