/*
 * Runs the device firmware update screen. The update package is downloaded through AppLib's
 * updateMgr, uploaded to the device held by P2PManager, and then a countdown leads to an
 * upgrade-confirm control command. The UpdateLoadingView state is the shared state machine: the
 * click listener, the transfer callbacks, onBackPressed and msgArrival all read or set it.
 * Callbacks from updateMgr switch to the UI thread through runOnUi before they touch views.
 * initData installs the two progress listeners as fields on updateMgr, and onDestroy clears them;
 * initView must run before initData because initData writes into the views that initView looks up.
 */
package com.bririrex.app.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.AbsDownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.UploadProgressListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.util.NoDoubleClickListener;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.UpdateLoadingView;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.SimpleTipDialog;

import java.io.File;

public class UpdateDeviceActivity extends AbsActionbarActivity implements IMsgObserver {
    public static final String TAG = "UpdateDeviceActivity";
    /**
     * Intent extra read in initState; only when it is true does a package that is not yet valid
     * start downloading on entry.
     */
    public static final String IS_CLICK_MAIN_BOTTOM_CONFIRM = "is_click_main_bottom_confirm";
    private UpdateLoadingView updateLoadingView;
    private TextView tvNewVersion;
    private TextView tvNewVersionDes;
    private TextView tvNewVersionDesTitle;
    private TextView tvUpdateDeviceFlowTips;
    private UpdateInfo updateInfo;
    private SimpleTipDialog simpleTipDialog;
    private SimpleTipDialog simpleTipDialogError;
    private BottomDialog updatingDeviceBottomDialog;
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvDismiss;
    // 最多等待重启的时间
    private int waitingReboot = 6;
    /**
     * The only message code uiHandler handles; each delivery is one second of the reboot
     * countdown.
     */
    public static final int WAIT_REBOOT = 0;
    /**
     * Set false in onResume and true in onPause, so that upload completion can skip opening the
     * dialog while the screen is in the background.
     */
    private boolean isOnPause;
    private boolean isShowUpdatingDeviceBottomDialog;
    /**
     * The last texts shown in the two tip dialogs, kept so onConfigurationChanged can rebuild a
     * visible dialog with the same message.
     */
    private String tipDialogStr;
    private String tipDialogStrror;
    /**
     * Kept as a field so the download onFinish callback can call clickNow on the current listener;
     * initData replaces it on every call.
     */
    private UpdateClickListener updateClickListener;
    private WeakHandler<UpdateDeviceActivity> uiHandler = new WeakHandler<UpdateDeviceActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WAIT_REBOOT:
                    // waitingReboot-- is a post-decrement, so the text shows the value before it
                    // drops. Starting from 6, ticks one to six show 6 down to 1, and the seventh
                    // tick finds 0 and takes the else branch.
                    if (waitingReboot != 0) {
                        tvDismiss.setText(String.format(getResources().getString(R.string.waiting_reboot_device), waitingReboot--));
                        // Re-posting the same code chains the countdown;
                        // removeMessages(WAIT_REBOOT) in the dialog's dismiss paths breaks the
                        // chain.
                        uiHandler.sendEmptyMessageDelayed(WAIT_REBOOT, 1000);
                    } else {
                        // The dialog is closed before the confirm step; its onDismiss also clears
                        // any pending tick and resets the shown flag.
                        if (updatingDeviceBottomDialog != null && updatingDeviceBottomDialog.isShowing()) {
                            updatingDeviceBottomDialog.dismiss();
                        }
                        // Defines a VTask whose background step sends the upgrade-confirm command
                        // and whose post-execute step updates the UI from the result.
                        new VTask<Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void param) {
                                return confirmUpgrade(param);
                            }

                            @Override
                            protected void onPostExecute(Boolean param) {
                                onConfirmResult(param);
                            }

                            protected Boolean confirmUpgrade(Void param) {
                                // This is a synchronous call on the background step; faultNo 0 is
                                // the only value counted as success.
                                return RemoteOptor.synSendCtrlCmd(P2PManager.getInstance().device, AbsApi.DEV_TEST_UPGRADE_CONFIRM, null).faultNo == 0;
                            }

                            protected void onConfirmResult(Boolean result) {
                                if (result) {
                                    // On success the current connected device record gets the
                                    // package version as both version and displayVersion, and is
                                    // saved through devDao, so later isLower checks against it no
                                    // longer report an update.
                                    AppLib.getInstance().devMgr.notifyMessage(143408, null);
                                    AppLib.getInstance().devMgr.getCurConnectDev().displayVersion = updateInfo.version;
                                    AppLib.getInstance().devMgr.getCurConnectDev().version = updateInfo.version;
                                    AppLib.getInstance().devMgr.devDao.update(AppLib.getInstance().devMgr.getCurConnectDev());
                                    // Re-running initData rebuilds the texts and state from the
                                    // saved versions; when isLower now fails, initState hides the
                                    // progress view.
                                    initData();
                                    VToast.makeLong("设备升级中，将断开与车载智慧屏的连接");
                                } else {
                                    // On failure the view returns to the finished-upload state, so
                                    // the user can tap it and open the countdown dialog again.
                                    updateFinishShowView();
                                    VToast.makeLong("设备立即升级失败，等待下次车载智慧屏开机自动升级");
                                }
                            }
                        };
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initData sets texts on the views that initView looks up.
        initView();
        initData();
    }

    private void initView() {
        setTitle(R.string.device_update);
        setContentView(R.layout.activity_update_device);
        updateLoadingView = (UpdateLoadingView) findViewById(R.id.ulv);
        tvNewVersion = (TextView) findViewById(R.id.tv_new_version);
        tvNewVersionDes = (TextView) findViewById(R.id.tv_new_version_des);
        tvNewVersionDesTitle = (TextView) findViewById(R.id.tv_new_version_des_title);
        tvUpdateDeviceFlowTips = (TextView) findViewById(R.id.tv_update_device_flow_tips);
    }


    private void initData() {
        // These callbacks stay attached to updateMgr until onDestroy nulls them, and every later
        // initData call installs them again.
        AppLib.getInstance().updateMgr.uiUpdateFileDownListener = downListener;
        AppLib.getInstance().updateMgr.listener = upListener;
        updateLoadingView.setVisibility(View.VISIBLE);
        updateLoadingView.setOnClickListener(updateClickListener = new UpdateClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                VLog.i(TAG, "onNoDoubleClick");
                // 状态: 0 未下载, 1 下载中, 2 已下载, 3 上传中, 4 已上传
                switch (updateLoadingView.getState()) {
                    // State 0: tapping starts the server download, and downListener reports
                    // progress back to this screen.
                    case UpdateLoadingView.UPDATE_STATE_DOWNLOAD:
                        AppLib.getInstance().updateMgr.startAsynDownloadAllUpdate();
                        break;
                    case UpdateLoadingView.UPLOAD_STATE_DOWNLOAD:
                        // While P2PManager reports a connection in progress the tap is ignored
                        // with no message. When the device is not connected or its SD card check
                        // fails, an error dialog explains which check failed.
                        if (P2PManager.getInstance().isConnecting) {
                            return;
                        }
                        if (!P2PManager.getInstance().device.isConnected || !P2PManager.getInstance().device.isSdcardStatsOK()) {
                            showDlgError(null);
                            return;
                        }
                        // The upload goes to the P2PManager device, and upListener reports its
                        // progress.
                        AppLib.getInstance().updateMgr.uploadDeviceFw(P2PManager.getInstance().device);
                        break;
                    // Same checks as the upload case. The tap only reopens the countdown dialog,
                    // whose showing flag stops a second copy.
                    case UpdateLoadingView.UPLOADING_STATE_FINISH:
                        if (P2PManager.getInstance().isConnecting) {
                            return;
                        }
                        if (!P2PManager.getInstance().device.isConnected || !P2PManager.getInstance().device.isSdcardStatsOK()) {
                            showDlgError(null);
                            return;
                        }
                        showUpdatingDeviceBottomDialog();
                        break;
                    default:
                        break;
                }

            }
        });
        // The UI below reads updateInfo, and the transfer callbacks read it later for percent and
        // file-path checks.
        updateInfo = AppLib.getInstance().updateMgr.getUpdateInfo();
        VLog.i(TAG, updateInfo.toString());
        tvNewVersion.setText(String.format(getResources().getString(R.string.new_version), updateInfo.version));
        tvUpdateDeviceFlowTips.setText(String.format(getResources().getString(R.string.update_device_flow_tips), FileUtils.showFileSize(updateInfo.fileSize)));
        // The same isLower(displayVersion, version) test decides three things: the flow tips, the
        // description text and the description title. The description text is set to empty rather
        // than hidden.
        tvUpdateDeviceFlowTips.setVisibility(AppLib.getInstance().updateMgr.isLower(P2PManager.getInstance().device.displayVersion, updateInfo.version) ? View.VISIBLE : View.GONE);
        tvNewVersionDes.setText(AppLib.getInstance().updateMgr.isLower(P2PManager.getInstance().device.displayVersion, updateInfo.version) ?
                updateInfo.des : "");
        tvNewVersionDesTitle.setVisibility(AppLib.getInstance().updateMgr.isLower(P2PManager.getInstance().device.displayVersion, updateInfo.version) ? View.VISIBLE : View.GONE);
         // An empty local path is replaced with the temp cache path plus the file name, because
         // onUpError later builds a File from this path.
         if (StringUtils.isEmpty(updateInfo.localFilePath)) {
            updateInfo.localFilePath = StorageMgr.CACHE_PATH_TEMP + updateInfo.fileName;
        }
        // The view's state has to be settled before the event registration below can trigger a
        // refresh.
        initState();
        // 注册升级事件通知
        AppLib.getInstance().updateMgr.register(459011, this);
        AppLib.getInstance().updateMgr.notifyMessage(143408, null);


    }

    /**
     * 出现提示的dialog
     */
    private void initBottom() {
        // Built once and reused; tvTitle, tvContent and tvDismiss are assigned only here, so
        // showUpdatingDeviceBottomDialog must call this before setting their text.
        if (updatingDeviceBottomDialog == null) {
            View dialogView = View.inflate(this, R.layout.dialog_tip_bottom, null);
            tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
            tvContent = (TextView) dialogView.findViewById(R.id.tv_content);
            tvDismiss = (TextView) dialogView.findViewById(R.id.tv_dismiss);
            // 升级提示 Dialog
            updatingDeviceBottomDialog = new BottomDialog(this, dialogView
                    , true) {
                @Override
                public void onDismiss() {
                    super.onDismiss();
                    // Any dismissal, whether by button, outside touch or the countdown, stops the
                    // pending tick and lets the dialog be shown again.
                    uiHandler.removeMessages(WAIT_REBOOT);
                    isShowUpdatingDeviceBottomDialog = false;
                }
            };
            // 底部 DialogClick 事件
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    if (id == R.id.tv_dismiss) {
                        // The tick is removed before dismiss so the countdown cannot reach its
                        // confirm step after the user has closed the dialog.
                        uiHandler.removeMessages(WAIT_REBOOT);
                        updatingDeviceBottomDialog.dismiss();
                        // Puts the view back in the finished-upload state, or hides it when
                        // isLower(displayVersion) no longer holds.
                        updateFinishShowView();
                    }
                }
            };
            // 设置单击事件
            tvDismiss.setOnClickListener(onClickListener);
            // 点击空白处隐藏弹窗
            updatingDeviceBottomDialog.setOutsideTouchDismiss(true);
            updatingDeviceBottomDialog.setFocusable(true);
            updatingDeviceBottomDialog.setOnBackActionCancel(false);
        }
    }

    /**
     * Three separate ifs, not an else chain. When none matches, for example the package is not
     * valid, an update is pending and the intent extra is false, the view keeps whatever state it
     * already had.
     */
    private void initState() {
        // Package not valid yet while an update is pending: the state is set to download. The auto
        // tap starts the download only when the screen was opened with the extra true and the
        // device is not already downloading in the background.
        if (!AppLib.getInstance().updateMgr.isUpdateFwCorrect(updateInfo, 1) &&
                AppLib.getInstance().updateMgr.isLower(P2PManager.getInstance().device.version, updateInfo.version) && getIntent().getBooleanExtra(IS_CLICK_MAIN_BOTTOM_CONFIRM, false)) {
            updateLoadingView.setState(UpdateLoadingView.UPDATE_STATE_DOWNLOAD);
            if (!P2PManager.getInstance().device.isAutoDownFileOnBgRun) {
                updateLoadingView.performClick();
            }
        }
        // Valid package with an update pending: the state is set to upload, and the auto tap
        // starts the upload, subject to the connection checks in the click handler.
        if (AppLib.getInstance().updateMgr.isUpdateFwCorrect(updateInfo, 1) &&
                AppLib.getInstance().updateMgr.isLower(P2PManager.getInstance().device.version, updateInfo.version)) {
            updateLoadingView.setState(UpdateLoadingView.UPLOAD_STATE_DOWNLOAD);
            if (!P2PManager.getInstance().device.isAutoDownFileOnBgRun) {
                updateLoadingView.performClick();
            }
        }
        // Device version no longer lower: the progress view is finished or hidden. The "latest"
        // toast appears only when displayVersion is also current and isDevNedUpdate reports false.
        if (!AppLib.getInstance().updateMgr.isLower(P2PManager.getInstance().device.version, updateInfo.version)) {
            updateFinishShowView();
            if (!AppLib.getInstance().updateMgr.isLower(P2PManager.getInstance().device.displayVersion, updateInfo.version) &&
                    !AppLib.getInstance().updateMgr.isDevNedUpdate(P2PManager.getInstance().device)) {
                VToast.makeShort(R.string.is_the_latest);
            }
        }
    }

    /**
     * 显示一个简单的提示dialog
     */
    private void showDlg(String tipDialogStr) {
        // Only one plain tip dialog exists at a time; an old one still showing is closed before
        // the field is replaced.
        if (simpleTipDialog != null && simpleTipDialog.isShowing()) {
            simpleTipDialog.dismiss();
        }
        // The text is stored for onConfigurationChanged, which calls back here with it.
        this.tipDialogStr = tipDialogStr;
        simpleTipDialog = new SimpleTipDialog(this);
        simpleTipDialog.setSimpleTipText(tipDialogStr);
        simpleTipDialog.tvDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleTipDialog.dismiss();
            }
        });
        simpleTipDialog.show();
    }

    /**
     * Same single-instance rule as showDlg, but it has its own field, so a plain tip and an error
     * tip can be up at once.
     */
    private void showDlgError(String tipDialogStrror) {
        if (simpleTipDialogError != null && simpleTipDialogError.isShowing()) {
            simpleTipDialogError.dismiss();
        }
        simpleTipDialogError = new SimpleTipDialog(this);
        // A non-null message is reused as given; this is how onConfigurationChanged redisplays the
        // exact earlier text.
        if (tipDialogStrror != null) {
            this.tipDialogStrror = tipDialogStrror;
        } else {
            // With null, the cause is chosen in order: no connection first, then a generic upload
            // error when the SD card check passes (as after onUpError), otherwise the SD card
            // message.
            if (!P2PManager.getInstance().device.isConnected) {
                this.tipDialogStrror = getString(R.string.upload_device_update_package_error_isconnect_false_ap_tips);
            } else if (P2PManager.getInstance().device.isSdcardStatsOK()) {
                this.tipDialogStrror = getString(R.string.upload_device_update_package_error_tips);
            } else {
                this.tipDialogStrror = getString(R.string.upload_device_update_package_error_sd_tips);
            }
        }
        simpleTipDialogError.setSimpleTipText(this.tipDialogStrror);
        simpleTipDialogError.tvDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleTipDialogError.dismiss();
            }
        });
        simpleTipDialogError.show();
    }


    private void updateFinishShowView() {
        // Keyed on displayVersion, not version. Once the confirm step has written the new version,
        // the view disappears; before that it stays tappable in the finished state.
        if (!AppLib.getInstance().updateMgr.isLower(P2PManager.getInstance().device.displayVersion, updateInfo.version)) {
            updateLoadingView.setVisibility(View.GONE);
        } else {
            updateLoadingView.setState(UpdateLoadingView.UPLOADING_STATE_FINISH);
            updateLoadingView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Installed on updateMgr as the download listener; every view change inside it is sent to the
     * UI thread.
     */
    private AbsDownloadProgressListener downListener = new AbsDownloadProgressListener() {
        @Override
        public void onStart(long fileSize) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    updateLoadingView.setState(UpdateLoadingView.UPDATE_STATE_DOWNLOADING);
                }
            });
        }

        @Override
        public boolean isInterrupt() {
            // Always false, so this listener never asks to stop; the download is stopped only
            // through stopDownload in onDestroy.
            return false;
        }

        @Override
        public void onStopped(String stoppedFile) {

        }

        @Override
        public void onFinish(String downedFile) {
            VLog.i(TAG, "onFinish(String downedFile) " + downedFile);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    updateLoadingView.setState(UpdateLoadingView.UPLOAD_STATE_DOWNLOAD);
                    // After a finished download the view clicks itself in state 2, which begins
                    // the upload to the device without further input (past the 2 s double-click
                    // window, which the click that started the download may still hold).
                    updateClickListener.clickNow(updateLoadingView);
                }
            });
        }

        @Override
        public void onDownError(TransportException exception) {
            VLog.e(TAG, "onDownError:" + exception.toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showDlg(getResources().getString(R.string.update_device_download_error_tips));
                    // Returning to state 0 lets the next tap start the download again.
                    updateLoadingView.setState(UpdateLoadingView.UPDATE_STATE_DOWNLOAD);
                }
            });
        }

        @Override
        public void onDownloadSize(final long size) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    updateLoadingView.setState(UpdateLoadingView.UPDATE_STATE_DOWNLOADING);
                    // Progress is a fraction of updateInfo.fileSize: 512 KB of 2048 KB gives 0.25.
                    // A fileSize of 0 gives Infinity or NaN from float division rather than an
                    // exception.
                    updateLoadingView.setPercent(size * 1.0f / updateInfo.fileSize);
                }
            });
        }
    };

    /**
     * Installed on updateMgr as the upload listener; upload progress uses the same fraction as the
     * download.
     */
    private UploadProgressListener upListener = new UploadProgressListener() {
        @Override
        public void onStart(long fileSize) {
            VLog.i(TAG, " onStart：fileSize" + fileSize);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    updateLoadingView.setState(UpdateLoadingView.UPLOADING_STATE_DOWNLOAD);
                }
            });
        }

        @Override
        public boolean isInterrupt() {
            // Returns true once the activity is finishing, the only stop condition this listener
            // gives.
            if (isFinishing()) {
                VLog.i(TAG, "isInterrupt true");
                return true;
            }
            VLog.i(TAG, "isInterrupt false");
            return false;
        }


        @Override
        public void onUploadSize(final long size) {
            VLog.i(TAG, "upListener onUploadSize：size" + size);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // The state is set again on each size report, so a refresh that lands
                    // mid-transfer is corrected by the next report.
                    updateLoadingView.setState(UpdateLoadingView.UPLOADING_STATE_DOWNLOAD);
                    updateLoadingView.setPercent(size * 1.0f / updateInfo.fileSize);
                }
            });
        }


        @Override
        public void onFinish(String uploadFile) {
            VLog.i(TAG, "onFinish：uploadFile" + uploadFile);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    updateLoadingView.setState(UpdateLoadingView.UPLOADING_STATE_FINISH);
                    // When the upload finishes while paused, no dialog opens. The view is still
                    // left in the finished state, so a later tap opens it.
                    if (!isOnPause) {
                        showUpdatingDeviceBottomDialog();
                    }
                }
            });
        }

        @Override
        public void onUpError(Exception ex) {
            VLog.e(TAG, "onUpError" + ex);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // If the downloaded package has vanished, blockDownSize is cleared and the
                    // state goes back to 0, so the next tap downloads from scratch instead of
                    // retrying the upload.
                    if (!new File(updateInfo.localFilePath).exists()) {
                        showDlg(getResources().getString(R.string.device_update_package_delete_tips));
                        updateInfo.blockDownSize = "";
                        updateLoadingView.setState(UpdateLoadingView.UPDATE_STATE_DOWNLOAD);
                    } else {
                        // If the file is still there, the state goes back to upload so a tap
                        // retries with the same package, and the error dialog derives its cause
                        // from the current connection and SD status.
                        showDlgError(null);
                        updateLoadingView.setState(UpdateLoadingView.UPLOAD_STATE_DOWNLOAD);
                    }
                }
            });
        }


    };

    @Override
    protected void onResume() {
        super.onResume();
        isOnPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
    }

    /**
     * show升级等待弹出的框框
     */
    private void showUpdatingDeviceBottomDialog() {
        // The flag is set here and cleared in the dialog's onDismiss, so repeat calls from a tap
        // and from upload completion show one dialog and one countdown.
        if (isShowUpdatingDeviceBottomDialog) {
            return;
        }
        isShowUpdatingDeviceBottomDialog = true;
        initBottom();
        // The count is reset on every open, so a reopened dialog starts a fresh countdown of six.
        waitingReboot = 6;
        tvTitle.setText(getString(R.string.waiting_discover_install_info));
        tvDismiss.setText(String.format(getResources().getString(R.string.waiting_reboot_device), waitingReboot));
        updatingDeviceBottomDialog.show();
        uiHandler.sendEmptyMessageDelayed(WAIT_REBOOT, 1000);
    }

    /**
     * Builds a new exit-confirmation dialog on each call. Confirm dismisses it and finishes the
     * activity; cancel only dismisses.
     */
    private void showUpdatingDeviceBottomDialogNotBackPressed() {
        View dialogView = View.inflate(this, R.layout.layout_setting_bottom_dialog, null);
        TextView tvConfirm = (TextView) dialogView.findViewById(R.id.tv_confirm);
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) dialogView.findViewById(R.id.tv_content);
        tvTitle.setText(getString(R.string.device_update));
        tvContent.setText(getResources().getString(R.string.update_device_on_backpress_tips));
        tvCancel.setTextColor(getResources().getColor(R.color.color_007DFF));
        tvConfirm.setTextColor(getResources().getColor(R.color.color_007DFF));
        tvConfirm.setText(getResources().getString(R.string.continue_to_exit));
        final BottomDialog dialogNotBackDismiss = new BottomDialog(this, dialogView, true);
        dialogNotBackDismiss.setOutsideTouchDismiss(true);
        dialogNotBackDismiss.show();
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogNotBackDismiss.dismiss();
                // Finishing leads to onDestroy, which stops any foreground transfer.
                finish();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogNotBackDismiss.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back press is caught only while a foreground transfer is running (downloading or
        // uploading) and an update is still pending; otherwise the default back action runs.
        if (!P2PManager.getInstance().device.isAutoDownFileOnBgRun && AppLib.getInstance().updateMgr.isLower(P2PManager.getInstance().device.version, updateInfo.version)
                && (updateLoadingView.getState() == UpdateLoadingView.UPDATE_STATE_DOWNLOADING || updateLoadingView.getState() == UpdateLoadingView.UPLOADING_STATE_DOWNLOAD)) {
            showUpdatingDeviceBottomDialogNotBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button goes through the same transfer check as the back key; super
            // is still called, and its result is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLib.getInstance().updateMgr.unRegister(this);
        // Nulling both listeners stops later transfer callbacks from reaching this destroyed
        // screen.
        AppLib.getInstance().updateMgr.uiUpdateFileDownListener = null;
        AppLib.getInstance().updateMgr.listener = null;
        // Transfers are stopped only when they are not set to continue in the background.
        if (!P2PManager.getInstance().device.isAutoDownFileOnBgRun) {
            AppLib.getInstance().updateMgr.stopDownload();
            AppLib.getInstance().updateMgr.stopUpload();
        }
    }

    @Override
    public boolean msgArrival(int msgId, Object data) {
        // 459011 is the id registered in initData; any other id goes straight to super.
        if (msgId == 459011) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // The refresh is skipped during downloading or uploading, so initState cannot
                    // reset the state or start a second auto tap mid-transfer.
                    if (updateLoadingView.getState() != UpdateLoadingView.UPDATE_STATE_DOWNLOADING
                            && updateLoadingView.getState() != UpdateLoadingView.UPLOADING_STATE_DOWNLOAD) {
                        initData();
                    }
                }
            });
        }
        return super.msgArrival(msgId, data);
    }

    /**
     * Clicks the screen makes itself are not held back by the double-click window.
     */
    private abstract static class UpdateClickListener extends NoDoubleClickListener {
        /**
         * Calls onNoDoubleClick directly and skips NoDoubleClickListener's own click handling.
         */
        void clickNow(View v) {
            onNoDoubleClick(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A visible tip dialog is rebuilt after a configuration change with the stored text. The
        // plain tip wins when both are up, and only one is recreated.
        if (simpleTipDialog != null && simpleTipDialog.isShowing()) {
            showDlg(tipDialogStr);
        } else if (simpleTipDialogError != null && simpleTipDialogError.isShowing()) {
            showDlgError(tipDialogStrror);
        }
    }
}
