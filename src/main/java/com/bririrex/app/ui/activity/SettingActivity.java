/*
 * Settings screen for the plugin's current device, with rows that rename it, change its room, pick
 * a local storage limit, toggle auto download, delete it, or open other info pages. onCreate binds
 * the views, takes the device from PluginOauthMgr.pluginDevice, then wires listeners and fills the
 * rows, in that order. onClick sends each row to a helper, and most helpers open a dialog whose
 * confirm callback either calls PluginAIDLManager or updates P2PManager.getInstance().device and
 * saves it through devMgr.devDao. Rename and delete first run startInternetConnectTask and act
 * only when its listener reports a connection. The rename and delete dialogs are kept in fields so
 * onConfigurationChanged can rebuild whichever one is showing.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.huawei.smarthome.plugin.communicate.IPluginAIDLResultCallback;
import com.huawei.smarthome.plugin.communicate.PluginAIDLManager;
import com.huawei.smarthome.plugin.communicate.PluginDevice;
import com.huawei.smarthome.plugin.communicate.PluginOauthMgr;
import com.bririrex.app.VApplication;
import com.bririrex.app.WheelView;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.contast.CommContast;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.NetworkConnectListener;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.FunctionParamDialog;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.CheckBoxDlg;
import com.bririrex.app.ui.widget.dialog.DevicePlaceSelectDialog;
import com.bririrex.app.ui.widget.dialog.SimpleDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.dialog.WifiModifyDialog;

import java.util.Arrays;
import java.util.List;

/**
 * 设置页面
 */
public class SettingActivity extends AbsActionbarActivity implements View.OnClickListener,
                                                             IMsgObserver {
    private static final String TAG = "SettingActivity";
    /**
     * Assigned from PluginOauthMgr.pluginDevice in onCreate, so it refers to the same object that
     * the rename success callback later updates through that static field.
     */
    private PluginDevice device;
    private RelativeLayout deviceNameLayout;
    private RelativeLayout devicePlaceLayout;
    private RelativeLayout deviceInfoLayout;
    private RelativeLayout deviceNetInfoLayout;
    private RelativeLayout delDeviceLayout;
    private CompoundButton autoDownloadBtn;
    private CompoundButton autoDownloadBtnUpdateFile;
    private RelativeLayout aboutLayout;
    private RelativeLayout serviceInfoLayout;
    private TextView deviceNameTv;
    private TextView devicePlaceTv;
    private TextView storageTv;
    private View storageLayout;
    /**
     * Delete-confirmation dialog; it is kept so delDevice can dismiss an old instance, the connect
     * callback can read its checkbox, and onConfigurationChanged can tell if it is showing.
     */
    private CheckBoxDlg bottomDialog;
    /**
     * Rename dialog, kept for the same reasons as bottomDialog: it can be replaced without
     * stacking and rebuilt after a configuration change.
     */
    private WifiModifyDialog wifiModifyDialog;
    private RelativeLayout userTipsLayout;
    private RelativeLayout rlVersionInfo;
    /**
     * Page code passed to openHostView when the network-info row is tapped.
     */
    public final int OPEN_DEVICE_NET_INFO_PAGE = 10003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView looks up views, and device must be set before
        // initData reads its name and room.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(getString(R.string.title_device_setting));
        initView();
        device = PluginOauthMgr.pluginDevice;
        initListener();
        initData();
    }

    private void initData() {
        // Name and room come from the plugin device, while the switch and storage row come from
        // P2PManager's device, so the two objects together fill the screen.
        deviceNameTv.setText(device.deviceName);
        devicePlaceTv.setText(device.roomName);
        // The switch is set before the listener is attached, so this initial value does not
        // trigger a save.
        autoDownloadBtn.setChecked(P2PManager.getInstance().device.isAutoDown);
        autoDownloadBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag is inverted rather than copied from isChecked, then saved
                // through devDao and announced with notifyMessage so other parts of the app pick
                // up the change.
                P2PManager.getInstance().device.isAutoDown = !P2PManager.getInstance().device.isAutoDown;
                AppLib.getInstance().devMgr.devDao.update(P2PManager.getInstance().device);
                VLog.i(TAG, "目前开关状态:" + (P2PManager.getInstance().device.isAutoDown?"已开启自动下载":"关闭自动下载"));
                AppLib.getInstance().liveMgr.notifyMessage(393473, null);
            }
        });
        String[] storageInfos = getResources().getStringArray(R.array.setting_storage_mode);
        // localMaxStorage is used directly as an index into setting_storage_mode; a value outside
        // the array's range throws ArrayIndexOutOfBoundsException here.
        int storageIndex = P2PManager.getInstance().device.localMaxStorage;
        storageTv.setText(storageInfos[storageIndex]);
    }

    private void initView() {
        // Every view looked up here is used without a null check in initListener and initData, so
        // each id must exist in activity_setting.
        deviceNameLayout = (RelativeLayout) findViewById(R.id.rl_device_name);
        devicePlaceLayout = (RelativeLayout) findViewById(R.id.rl_device_place);
        deviceInfoLayout = (RelativeLayout) findViewById(R.id.rl_device_info);
        deviceNetInfoLayout = (RelativeLayout) findViewById(R.id.rl_net_info);
        delDeviceLayout = (RelativeLayout) findViewById(R.id.rl_del_device);
        storageLayout = findViewById(R.id.rl_storage_info);
        autoDownloadBtn = (CompoundButton) findViewById(R.id.btn_auto_download);
        deviceNameTv = (TextView) findViewById(R.id.tv_device_name);
        devicePlaceTv = (TextView) findViewById(R.id.tv_device_place);
        storageTv = (TextView) findViewById(R.id.tv_storage_info_value);
        aboutLayout = (RelativeLayout) findViewById(R.id.rl_about_device);
        serviceInfoLayout = (RelativeLayout) findViewById(R.id.rl_service_info);
        userTipsLayout = (RelativeLayout) findViewById(R.id.user_tip_info);
        rlVersionInfo = (RelativeLayout) findViewById(R.id.rl_version_info);
    }

    private void initListener() {
        // The activity handles all row clicks itself, and onClick tells them apart by view id.
        deviceNameLayout.setOnClickListener(this);
        devicePlaceLayout.setOnClickListener(this);
        delDeviceLayout.setOnClickListener(this);
        storageLayout.setOnClickListener(this);
        deviceInfoLayout.setOnClickListener(this);
        deviceNetInfoLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        serviceInfoLayout.setOnClickListener(this);
        userTipsLayout.setOnClickListener(this);
        rlVersionInfo.setOnClickListener(this);
    }

    /**
     * actionBar的点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is handled; the item is still passed to super, whose result is
        // returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.rl_device_name: // 设备名称
                modifyDeviceName();
                break;
            case R.id.rl_device_place:// 摆放位置
                updateDevicePlace();
                break;

            case R.id.rl_device_info: // 设备信息
                startActivity(new Intent(this, DeviceInfoActivity.class));
                break;

            case R.id.rl_net_info:// 网络信息
                // The network-info page is opened by the host app through AIDL, using the device's
                // accessId and deviceId; both outcomes are only logged.
                PluginAIDLManager.getInstance().openHostView(PluginOauthMgr.pluginDevice.accessId, OPEN_DEVICE_NET_INFO_PAGE,
                        PluginOauthMgr.pluginDevice.deviceId, this, new IPluginAIDLResultCallback() {

                            @Override
                            public void onSuccess(int errCode, String errMsg, String response) {
                                VLog.v(TAG, "onSuccess"+errMsg);
                            }

                            @Override
                            public void onFailure(int errCode, String errMsg, String response) {
                                VLog.i(TAG, "onFailure"+errMsg);
                            }
                        });
                break;

            case R.id.rl_version_info:
                startActivity(new Intent(this, VersionInfoActivity.class));
                break;
            case R.id.rl_storage_info:
                showStorageDlg();
                break;

            case R.id.rl_service_info:
                startActivity(new Intent(this, ServiceInfoActivity.class));
                break;
            case R.id.user_tip_info:
                // Opens a web page with a title and content that both come from string resources.
                WebActivity.startWebActivity(this, getString(R.string.user_tips), getString(R.string.title_user_info));
                break;
            case R.id.rl_about_device:
                startActivity(new Intent(this, AboutDeviceActivity.class));
                break;

            case R.id.rl_del_device:
                delDevice(); // 删除设备
                break;
        }
    }

    /**
     * 自动下载图片和视频
     */
    private void autoDownloadImgVideo() {
        View view = View.inflate(this, R.layout.layout_setting_bottom_dialog, null);
        TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvTitle.setVisibility(View.GONE);
        tvContent.setText(getString(R.string.title_download_img_video_tips));
        tvConfirm.setText(getString(R.string.comm_ok));
        final BottomDialog dialog = new BottomDialog(this, view, true);
        dialog.setOutsideTouchDismiss(true);
        dialog.show();
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P2PManager.getInstance().device.isAutoDown = !P2PManager.getInstance().device.isAutoDown;
                VLog.i(TAG, P2PManager.getInstance().device.isAutoDown?"开启了自动下载了...":"关闭了自动下载了...");
                AppLib.getInstance().devMgr.devDao.update(P2PManager.getInstance().device);
                AppLib.getInstance().liveMgr.notifyMessage(393473, null);
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoDownloadBtn.setChecked(!autoDownloadBtn.isChecked());
                dialog.dismiss();
            }
        });
    }

    /**
     * 存储空间的dialog
     */
    private void showStorageDlg() {
        // The wheel lists the same setting_storage_mode strings that initData shows, so a wheel
        // position and localMaxStorage share one index space.
        View view = View.inflate(this, R.layout.layout_functionparam_dialog, null);
        WheelView wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.title_select_storage_info));
        String[] storageInfos = getResources().getStringArray(R.array.setting_storage_mode);
        List<String> dataList = Arrays.asList(storageInfos);
        wheelView.setItems(dataList);
        // The wheel opens on the current limit.
        wheelView.setSeletion(P2PManager.getInstance().device.localMaxStorage);

        final FunctionParamDialog functionParamDialog = new FunctionParamDialog(this, view, true);
        functionParamDialog.setOutsideTouchDismiss(true);
        functionParamDialog.show();
        functionParamDialog.setOnClickListener(new FunctionParamDialog.OnDialogClickListener() {

            @Override
            public void onConfirm(int index, String content) {
                // Shrinking the limit asks for confirmation first, while an equal or larger index
                // applies at once. For example, with a current value of 2, picking 1 opens
                // showStorageChangeDlg, and picking 2 or 3 calls updateMaxStorage directly.
                if (index < P2PManager.getInstance().device.localMaxStorage) {
                    showStorageChangeDlg(index, content);
                } else {
                    updateMaxStorage(index, content);
                }
            }

            // Cancelling leaves the limit and the label unchanged.
            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Confirmation step used only when the storage limit is being lowered. Only onConfirm applies
     * the change; close and cancel just dismiss.
     */
    private void showStorageChangeDlg(final int index, final String content) {
        final SimpleDialog dlg = new SimpleDialog(this);
        dlg.setSimpleDes(getString(R.string.title_storage_change));
        dlg.setSimpleDialogClickListener(new SimpleDialog.OnSimpleDialogClickListener() {
            @Override
            public void onClose(SimpleDialog simpleDialog) {
                dlg.dismiss();
            }

            @Override
            public void onCancel(SimpleDialog simpleDialog) {
                dlg.dismiss();
            }

            @Override
            public void onConfirm(SimpleDialog simpleDialog) {
                // The update runs before the dismiss, so the new value is applied even though the
                // dialog then closes.
                updateMaxStorage(index, content);
                dlg.dismiss();
            }
        });
        dlg.show();

    }

    /**
     * Applies a storage choice: the label text, the stored index and the saved record all change,
     * and then deleteLocalFile is passed the device, which by then holds the new limit.
     */
    private void updateMaxStorage(int index, String content) {
        storageTv.setText(content);
        P2PManager.getInstance().device.localMaxStorage = index;
        AppLib.getInstance().devMgr.devDao.update(P2PManager.getInstance().device);
        AppLib.getInstance().localResMgr.deleteLocalFile(P2PManager.getInstance().device);
    }

    /**
     * 修改名称
     */
    private void modifyDeviceName() {
        // Any rename dialog already open is dismissed, so a repeat tap or a rebuild after rotation
        // never leaves two stacked.
        if (wifiModifyDialog != null && wifiModifyDialog.isShowing()) {
            wifiModifyDialog.dismiss();
        }
        // The dialog opens with the current name, and the confirm listener gets the edited value.
        wifiModifyDialog = new WifiModifyDialog(SettingActivity.this, device.deviceName);
        wifiModifyDialog.setTitle(getString(R.string.title_device_name));// 修改名称
        wifiModifyDialog.show();
        wifiModifyDialog
                .setOnConfirmClickListener(new com.bririrex.app.ui.widget.dialog.WifiModifyDialog.OnConfirmClickListener() {

                    @Override
                    public void onConfirmBtnClick(final String value) {
                        // Renaming needs an internet connection, so the AIDL call runs only inside
                        // onConnectResult when connected is true; otherwise a network-failure
                        // toast is shown.
                        NetworkConnectListener netListener = new NetworkConnectListener() {
                            WaitingDialog waitingDialog;
                            @Override
                            public boolean onPreConn(boolean toast, boolean shortConn) {
                                // The waiting dialog is created on first use and reused if
                                // onPreConn runs again; it is shown with an argument of 60 and
                                // without dimming the screen.
                                if (waitingDialog == null) {
                                    waitingDialog = WaitingDialog.createGeneralDialog(SettingActivity.this,
                                            getString(R.string.comm_waiting));
                                    waitingDialog.getWindow().setDimAmount(0);
                                }
                                waitingDialog.show(60);
                                return false;
                            }

                            @Override
                            public boolean onConnecting() {
                                return false;
                            }

                            @Override
                            public void onConnectResult(boolean connected, boolean shortConn) {
                                // Relies on onPreConn having run first, since that is where
                                // waitingDialog is created.
                                waitingDialog.dismiss();
                                if(connected){
                                    /**设置设备名称**/
                                    PluginAIDLManager.getInstance().setDeviceName(device.accessId, device.deviceId, value,
                                        SettingActivity.this, new IPluginAIDLResultCallback() {
                                            @Override
                                            public void onSuccess(int code, String errMsg, String returnValue) {
                                                VLog.i(TAG, "onSuccess:"+errMsg);
                                                // The cached plugin device, which is also this
                                                // activity's device field, gets the new name only
                                                // after the host reports success, and devMgr
                                                // observers are notified.
                                                PluginOauthMgr.pluginDevice.deviceName = value;
                                                AppLib.getInstance().devMgr.notifyMessage(143411, null);
                                                // The label is updated through a Runnable posted to
                                                // globalHandler instead of directly inside the AIDL
                                                // callback.
                                                AppLib.getInstance().globalHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        deviceNameTv.setText(value);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(int code, String errMsg, String returnValue) {
                                                // On failure the old name stays in the label and in
                                                // the cache, and only a log line is written.
                                                VLog.i(TAG, "onFailure:"+errMsg);
                                            }
                                        });

                                }else{
                                    VToast.makeShort(getString(R.string.network_fial));
                                }
                            }

                            @Override
                            public void onException(int step) {
                                // A connect exception just closes the waiting dialog, with no
                                // toast.
                                waitingDialog.dismiss();
                            }
                        };
                        P2PManager.getInstance().netMgr.startInternetConnectTask(netListener);
                    }
                });
    }

    /**
     * 修改摆放位置
     */
    private void updateDevicePlace() {
        // Lets the user pick a room from setting_device_room, starting from the current roomName.
        View view = View.inflate(this, R.layout.layout_setting_place_dialog, null);
        // 摆放位置dialog
        final DevicePlaceSelectDialog dialog = new DevicePlaceSelectDialog(this, view, true);
        dialog.setOutsideTouchDismiss(true);
        dialog.setSelectItem(device.roomName);
        dialog.show();
        dialog.setOnConfirmClickListener(new DevicePlaceSelectDialog.OnConfirmClickListener() {

            @Override
            public void onConfirm(int selectIndex) {
                VLog.v(TAG, "selectIndex:"+selectIndex);
                // selectIndex is used to index setting_device_room, so the dialog's list order has
                // to match that array.
                String[] roomNames = getResources().getStringArray(R.array.setting_device_room);
                // Once the host takes the new room, device.roomName and the place label show it;
                // a failure is only logged.
                PluginAIDLManager.getInstance().setDeviceRoomName(device.accessId, device.deviceId, roomNames[selectIndex],
                        SettingActivity.this, new IPluginAIDLResultCallback() {

                            @Override
                            public void onSuccess(int errCode, String errMsg, String response) {
                                VLog.v(TAG, "setRoom success");
                                device.roomName = roomNames[selectIndex];
                                AppLib.getInstance().globalHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        devicePlaceTv.setText(device.roomName);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int errCode, String errMsg, String response) {
                                VLog.i(TAG, "setRoom fail");
                            }
                        });
                // The dialog closes as soon as the request is sent, without waiting for the
                // callback.
                dialog.dismiss();
            }
        });
    }

    /**
     * Shared result handler for deletion; delData calls it directly for the local outcome or
     * passes it to the host's deleteDevice.
     */
    IPluginAIDLResultCallback deleteDeviceCallback = new IPluginAIDLResultCallback() {
        @Override
        public void onSuccess(int errCode, String errMsg, String response) {
            // After a successful delete, the app drops its connection to the device.
            VApplication.getApplication().disConnectDevice();// 断开连接
        }

        @Override
        public void onFailure(int errCode, String errMsg, String response) {
            VLog.i(TAG, "deleteDevice errcode = "+errCode +",errMsg = "+errMsg +",response = "+response);
            // The failure toast is skipped while CommContast.notSportJourneyData is set; the log
            // line is written either way.
            if (!CommContast.notSportJourneyData) {
                VToast.makeLong(R.string.delete_device_fail);
            }
        }
    };

    /**
     * Deletes the device's local data first, choosing by isDelCamera, and then reports the result.
     * If the local delete succeeds and deletePlugin is false, the success path runs at once; if
     * deletePlugin is true, the host is asked to delete the device too. A false result goes
     * straight to onFailure with code 0 and empty strings.
     */
    private void delData(final boolean isDelCamera, final boolean deletePlugin) {
        AppLib.getInstance().localResMgr.deleteDevice(P2PManager.getInstance().device, isDelCamera,
                new VCallBack() {
                    @Override
                    public Object callBack(Object param) {
                        // The callback parameter must be a Boolean; the cast throws if anything
                        // else is passed.
                        boolean result = ((Boolean) param).booleanValue();
                        if (result) {
                            if (!deletePlugin){
                                deleteDeviceCallback.onSuccess(0, "", "");
                            } else {
                                PluginAIDLManager.getInstance().deleteDevice(device.accessId, device.deviceId, SettingActivity.this, deleteDeviceCallback);
                            }
                        } else {
                            deleteDeviceCallback.onFailure(0, "", "");
                        }
                        return null;
                    }
                });
    }

    /**
     * 删除设备
     */
    private void delDevice() {
        // Same single-instance rule as the rename dialog: an old delete dialog is dismissed before
        // a new one is made.
        if (bottomDialog != null && bottomDialog.isShowing()) {
            bottomDialog.dismiss();
        }
        bottomDialog = new CheckBoxDlg(this);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        // Deletion only starts after a successful internet connect, because the flow always ends
        // with the host-side deleteDevice call.
        bottomDialog.confrimTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkConnectListener netListener = new NetworkConnectListener() {
                    WaitingDialog waitingDialog;
                    @Override
                    public boolean onPreConn(boolean toast, boolean shortConn) {
                        if (waitingDialog == null) {
                            waitingDialog = WaitingDialog.createGeneralDialog(SettingActivity.this,
                                    getString(R.string.comm_waiting));
                            waitingDialog.getWindow().setDimAmount(0);
                        }
                        waitingDialog.show(60);
                        return false;
                    }

                    @Override
                    public boolean onConnecting() {
                        return false;
                    }

                    @Override
                    public void onConnectResult(boolean connected, boolean shortConn) {
                        waitingDialog.dismiss();
                        if(connected){
                            // The checkbox decides whether local data is deleted along with the
                            // device, and deletePlugin is always true from this screen.
                            delData(bottomDialog.checkBox.isChecked(), true);
                            // The dialog is closed only when connected, so after a failed connect
                            // it stays open and the user can retry.
                            bottomDialog.dismiss();
                        }else{
                            VToast.makeShort(getString(R.string.network_fial));
                        }
                    }

                    @Override
                    public void onException(int step) {
                        waitingDialog.dismiss();
                    }
                };
                P2PManager.getInstance().netMgr.startInternetConnectTask(netListener);
            }
        });
        bottomDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Unregisters this activity as an observer from devMgr and updateMgr when the screen is
        // destroyed.
        AppLib.getInstance().devMgr.unRegister(this);
        AppLib.getInstance().updateMgr.unRegister(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds whichever tracked dialog is showing after a configuration change. The rename
        // dialog is checked first, so if both were open only it would be rebuilt; each helper
        // dismisses the old instance before showing a new one.
        if (wifiModifyDialog != null && wifiModifyDialog.isShowing()) {
            modifyDeviceName();
        } else if (bottomDialog != null && bottomDialog.isShowing()) {
            delDevice();
        }
    }
}
