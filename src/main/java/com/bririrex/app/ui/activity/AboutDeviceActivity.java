/*
 * Shows the About page, where two rows open web pages and a third opens a dialog for refusing the
 * terms. Confirming that dialog first runs an internet check through P2PManager's network manager.
 * Only if the network is reachable does delData delete the device's data and then remove the
 * plugin device. A waiting dialog covers the check and is dismissed on both the result and the
 * exception callbacks, and resultCallback handles the outcome of the deletion.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.huawei.smarthome.plugin.communicate.IPluginAIDLResultCallback;
import com.huawei.smarthome.plugin.communicate.PluginAIDLManager;
import com.huawei.smarthome.plugin.communicate.PluginOauthMgr;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.NetworkConnectListener;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

/**
 * 
 * 关于设备页面<br> 
 */
public class AboutDeviceActivity extends AbsActionbarActivity {
    private RelativeLayout refuseServicePrivacyLayout;
    private String TAG = "AboutDeviceActivity";
    public static final String IS_NET_INFO = "is_net_info";
    private boolean isNetInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_net_info);
        setTitle(getString(R.string.title_about));
        refuseServicePrivacyLayout = (RelativeLayout) findViewById(R.id.rl_refuse_clause);
        refuseServicePrivacyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refuseClause();
            }
        });
        findViewById(R.id.rl_privcay_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    // Opens WebActivity with the URL and page title taken from string resources;
                    // the open-source row below works the same way with its own resources.
                    WebActivity.startWebActivity(AboutDeviceActivity.this, getString(R.string.app_treaty_address_url), getString(R.string.title_about_privacy));
            }
        });
        findViewById(R.id.rl_open_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    WebActivity.startWebActivity(AboutDeviceActivity.this, getString(R.string.app_source_code_address_url), getString(R.string.title_source_open_tips));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 拒绝条款弹框，确认后删除数据
     */
    private void refuseClause() {
        View dialogView = View.inflate(this, R.layout.layout_setting_bottom_dialog_1, null);
        TextView btnNext = (TextView) dialogView.findViewById(R.id.tv_confirm);
        TextView closeFolder = (TextView) dialogView.findViewById(R.id.tv_cancel);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) dialogView.findViewById(R.id.tv_content);
        tvTitle.setText(getString(R.string.title_refuse_clause));
        tvContent.setText(getString(R.string.title_refuse_clause_tips));
        closeFolder.setTextColor(getResources().getColor(R.color.control_activated_text));
        BottomDialog bottomDialog = new BottomDialog(this, dialogView, true);
        bottomDialog.setOutsideTouchDismiss(true);
        bottomDialog.show();
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P2PManager.getInstance().netMgr.startInternetConnectTask(new NetworkConnectListener() {
                    // Created on the first onPreConn and reused for later checks run through this
                    // same listener.
                    WaitingDialog waitingDialog;

                    @Override
                    public boolean onPreConn(boolean isNetOk, boolean isWifi) {
                        if (waitingDialog == null) {
                            waitingDialog = WaitingDialog.createGeneralDialog(AboutDeviceActivity.this, getString(R.string.comm_waiting));
                            waitingDialog.getWindow().setDimAmount(0f);
                        }
                        waitingDialog.show(60);
                        return false;
                    }

                    @Override
                    public void onConnectResult(boolean isNetOk, boolean isWifi) {
                        // On failure the bottom dialog stays open, so the user can confirm again
                        // and retry the check.
                        waitingDialog.dismiss();
                        if (isNetOk) {
                            // Asks for deletion on the SD card and device side and for unbinding,
                            // so the plugin device is removed as well.
                            delData(true, true);
                            bottomDialog.dismiss();
                        } else {
                            VToast.makeShort(getString(R.string.network_fial));
                        }
                    }
                    @Override
                    public void onException(int status) {
                        // An exception only dismisses the waiting dialog; no toast is shown and
                        // the bottom dialog stays open.
                        waitingDialog.dismiss();
                    }
                    @Override
                    public boolean onConnecting() {
                        return false;
                    }
                });
            }
        });
        closeFolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
            }
        });


    }

    /**
     * 因隐私条款而删除插件数据接口回调
     */
    IPluginAIDLResultCallback resultCallback = new IPluginAIDLResultCallback() {
        @Override
        public void onSuccess(int errcode, String errMsg, String response) {
            VApplication.getApplication().disConnectDevice();
        }

        @Override
        public void onFailure(int errcode, String errMsg, String response) {
            VLog.v(TAG, "deleteDevice errcode = " + errcode + ",errMsg = " + errMsg + ",response = " + response);
            VToast.makeLong(R.string.comm_file_del_failed);
        }
    };

    /**
     * @param delWifiCmd 是否发送删除sd卡及设备端数据 true:是
     * @param isAPUnbind 是否解绑设备
     */
    final void delData(final boolean delWifiCmd, final boolean isAPUnbind) {
        // localResMgr reports the outcome as an Object that is cast to boolean, so it must be a
        // non-null Boolean. With true and isAPUnbind false, onSuccess runs directly. With true and
        // isAPUnbind true, the plugin device is deleted and the same callback receives that
        // result. With false, onFailure runs with code 0.
        AppLib.getInstance().localResMgr.deleteDevice(P2PManager.getInstance().device, delWifiCmd, new VCallBack() {
            @Override
            public Object callBack(Object result) {
                if ((boolean) result) {
                    if (!isAPUnbind) {
                        resultCallback.onSuccess(0, "", "");
                    } else {
                        // Reads accessId and deviceId from PluginOauthMgr.pluginDevice, so that
                        // static field must be set before this path runs.
                        PluginAIDLManager.getInstance().deleteDevice(PluginOauthMgr.pluginDevice.accessId, PluginOauthMgr.pluginDevice.deviceId, AboutDeviceActivity.this, resultCallback);
                    }
                } else {
                    // Passes code 0 and empty strings, so the failure log shows no detail for a
                    // local deletion failure.
                    resultCallback.onFailure(0, "", "");
                }
                return null;
            }
        });
    }

}
