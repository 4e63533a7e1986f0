/*
 * Runs the camera firmware update flow on background threads. On message 143412 it asks the camera
 * for its package state, then posts the model and displayed version to the cloud check endpoint.
 * It stores any offer as allNeedDownInfos and updateInfo and announces it with 459009; a check
 * that gets a successful reply ends with 459011. Downloads walk the offers in order, verify size
 * and MD5, and report through uiUpdateFileDownListener. uploadDeviceFw sends the MD5 and
 * update-info commands before streaming the file, reporting through listener, and the volatile
 * stop flags let destroy or the UI cancel transfers already running.
 */
package com.bririrex.app.sdk.bz.update.service;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devnet.api.ServerRst;
import com.bririrex.app.sdk.bz.phone.bs.AbsMgr;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.impl.http.HttpRequest;
import com.bririrex.app.sdk.transport.listener.AbsDownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.UploadProgressListener;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @类描述：设备固件升级：连接设备后查询云端新版本，下载升级包，传给设备
 */
public class UpdateService extends AbsMgr implements IMsgObserver {

    private static final String TAG = "UpdateService";

    /** 升级包下载进度（界面） */
    public AbsDownloadProgressListener uiUpdateFileDownListener;
    /** 升级包上传进度（界面） */
    public UploadProgressListener listener;
    /** 云端比设备新的升级包 */
    public List<UpdateInfo> allNeedDownInfos = new CopyOnWriteArrayList<UpdateInfo>();
    /** 已弹过升级提示的设备 */
    public List<String> updateDialogIsShowList = new CopyOnWriteArrayList<String>();
    /** 设备上升级包的描述与大版本升级耗时 */
    public String des;
    public int bigUpdateTime;

    /**
     * Never null: it starts empty and, after each successful check, is replaced by the first offer
     * or by an empty info carrying the device's displayed version.
     */
    private volatile UpdateInfo updateInfo = new UpdateInfo();
    /**
     * Prevents two download loops at once; it is set before the thread starts and cleared in that
     * thread's finally block.
     */
    private volatile boolean isDownloading;
    /**
     * Both stop flags are read by the isInterrupt callbacks and reset to false when a new transfer
     * starts, so a stop affects only the transfer in progress.
     */
    private volatile boolean stopDown;
    private volatile boolean stopUp;

    @Override
    public void init() {
        // 设备连接成功后检查新版本
        register(143412, this);
    }

    @Override
    public void destroy() {
        // Drops this observer from every id on the shared registry, then flags any running
        // transfer to stop at its next interrupt check.
        unRegister(this);
        stopDownload();
        stopUpload();
    }

    @Override
    public boolean msgArrival(int msgId, Object msgObj) {
        if (msgId == 143412) {
            // The device is read on the notifying thread before the check thread starts, so the
            // check uses the device that was connected when 143412 arrived.
            final Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
            new VRunnable("check_fw_update") {
                @Override
                public void vrun() {
                    checkUpdate(dev);
                }
            }.start();
        }
        return false;
    }

    /**
     * 查询云端是否有比设备新的固件，有则通知 459009，结束后通知 459011
     */
    private void checkUpdate(Device dev) {
        if (dev == null) {
            return;
        }
        // 设备上已有升级包的版本(dev.version)
        RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_GET_UPD_INFO, null);
        // Built fresh for each check, so a failed check leaves allNeedDownInfos and updateInfo as
        // they were.
        List<UpdateInfo> infos = new CopyOnWriteArrayList<UpdateInfo>();
        try {
            JSONObject param = new JSONObject();
            param.put("model", dev.model);
            param.put("version", dev.displayVersion);
            HttpRequest req = HttpRequest.post(ServerApiV1.CHECK_FIRMWARE_VERSION);
            req.contentType("application/json");
            req.send(param.toString());
            int code = req.code();
            String body = req.body();
            VLog.v(TAG, String.format("url:%s|rsp:%s", ServerApiV1.CHECK_FIRMWARE_VERSION, code));
            ServerRst rst = ServerRst.makeJson(code, body);
            // A failed reply is logged through handleErrRsp and ends the check without sending
            // 459009 or 459011.
            if (!rst.isSuccess()) {
                ServerUtils.handleErrRsp(body);
                return;
            }
            // A result that is not a JSON object is treated as empty, which means no update.
            JSONObject result = rst.result instanceof JSONObject ? (JSONObject) rst.result : new JSONObject();
            // Only a result carrying a version counts as an offer, so a check yields at most one
            // package.
            if (result.has("version")) {
                UpdateInfo info = new UpdateInfo();
                info.version = result.optString("version");
                info.des = result.optString("des");
                info.fileName = result.optString("fileName");
                info.fileSize = result.optLong("fileSize");
                info.md5Code = result.optString("md5");
                info.downUrl = result.optString("url");
                info.bigUpdateTime = result.optInt("bigUpdateTime");
                // The local path joins the temp folder and the server's file name, e.g.
                // CACHE_PATH_TEMP + "fw.bin".
                info.localFilePath = StorageMgr.CACHE_PATH_TEMP + info.fileName;
                infos.add(info);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return;
        }
        allNeedDownInfos = infos;
        updateInfo = infos.isEmpty() ? new UpdateInfo() : infos.get(0);
        if (infos.isEmpty()) {
            // 没有更新时界面显示设备当前版本
            updateInfo.version = dev.displayVersion;
        }
        VLog.i(TAG, "checkUpdate " + dev.displayVersion + " -> " + updateInfo);
        if (!infos.isEmpty()) {
            notifyMessage(459009, updateInfo);
            // 后台自动下载
            if (dev.isAutoDownFileOnBgRun && !isUpdateFwCorrect(updateInfo, 1)) {
                // The background download starts only when the device allows it and a verified
                // copy is not already on disk; startAsynDownloadAllUpdate ignores the call while a
                // download is running.
                startAsynDownloadAllUpdate();
            }
        }
        notifyMessage(459011, null);
    }

    /**
     * 当前的升级包信息，从不为 null
     */
    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /**
     * 版本 cur 是否低于 target（按数字逐段比较，cur 为空视为更低）
     */
    public boolean isLower(String cur, String target) {
        // An empty target is never newer; an empty cur with a non-empty target is always lower.
        if (StringUtils.isEmpty(target)) {
            return false;
        }
        if (StringUtils.isEmpty(cur)) {
            return true;
        }
        String[] curParts = cur.replaceAll("[^0-9.]", "").split("\\.");
        String[] targetParts = target.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(curParts.length, targetParts.length); i++) {
            long x = i < curParts.length && !curParts[i].isEmpty() ? Long.parseLong(curParts[i]) : 0;
            long y = i < targetParts.length && !targetParts[i].isEmpty() ? Long.parseLong(targetParts[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        // All parts equal, e.g. "1.0" against "1", means not lower.
        return false;
    }

    /**
     * 本地升级包是否完整：文件存在且大小一致，mode 为 1 时再校验 MD5
     */
    public boolean isUpdateFwCorrect(UpdateInfo info, int mode) {
        if (info == null || StringUtils.isEmpty(info.localFilePath)) {
            return false;
        }
        File file = new File(info.localFilePath);
        // Existence and size are checked before hashing, so a partial file fails without being
        // read.
        if (!file.isFile() || file.length() != info.fileSize) {
            return false;
        }
        // Any mode other than 1 accepts the file on existence and size alone.
        return mode != 1 || md5(file).equalsIgnoreCase(info.md5Code);
    }

    /**
     * 设备是否上报有待安装的升级
     */
    public boolean isDevNedUpdate(Device dev) {
        // updateStatus 1 is the only value treated as a pending update.
        return dev != null && dev.updateStatus == 1;
    }

    /**
     * 异步下载所有升级包，进度回调 uiUpdateFileDownListener
     */
    public void startAsynDownloadAllUpdate() {
        // A second call while the loop runs is ignored, even if allNeedDownInfos has changed since
        // the loop started.
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        stopDown = false;
        // Takes a snapshot of the list, so a check that replaces allNeedDownInfos mid-download
        // does not change this loop.
        final List<UpdateInfo> infos = new ArrayList<UpdateInfo>(allNeedDownInfos);
        new VRunnable("download_fw_update") {
            @Override
            public void vrun() {
                try {
                    for (UpdateInfo info : infos) {
                        // Packages download in list order, and the first non-zero result stops the
                        // rest.
                        if (downloadUpdate(info) != 0) {
                            break;
                        }
                    }
                } finally {
                    // Cleared in finally, so an exception inside a download still allows a later
                    // start.
                    isDownloading = false;
                }
            }
        }.start();
    }

    private int downloadUpdate(final UpdateInfo info) {
        if (StringUtils.isEmpty(info.localFilePath)) {
            info.localFilePath = StorageMgr.CACHE_PATH_TEMP + info.fileName;
        }
        // An already verified file is not downloaded again; the UI still gets onFinish for it
        // below.
        if (!isUpdateFwCorrect(info, 1)) {
            File dest = new File(info.localFilePath);
            // Creates the temp folder on first use, since StorageMgr only builds the path string.
            dest.getParentFile().mkdirs();
            int ret = RemoteOptor.downloadFile(info.downUrl, dest, new AbsDownloadProgressListener() {
                @Override
                public void onStart(long fileSize) {
                    AbsDownloadProgressListener l = uiUpdateFileDownListener;
                    if (l != null) l.onStart(fileSize);
                }

                @Override
                public boolean isInterrupt() {
                    AbsDownloadProgressListener l = uiUpdateFileDownListener;
                    // Stops on stopDown or when the UI listener asks. The UI listener is read
                    // afresh on each callback, so it can be swapped mid-transfer.
                    return stopDown || (l != null && l.isInterrupt());
                }

                @Override
                public void onStopped(String stoppedFile) {
                    AbsDownloadProgressListener l = uiUpdateFileDownListener;
                    if (l != null) l.onStopped(stoppedFile);
                }

                @Override
                public void onFinish(String downedFile) {
                    // 校验后再回调
                }

                @Override
                public void onDownError(TransportException exception) {
                    AbsDownloadProgressListener l = uiUpdateFileDownListener;
                    if (l != null) l.onDownError(exception);
                }

                @Override
                public void onDownloadSize(long size) {
                    // Bytes received so far are kept on the info as a decimal string, e.g.
                    // "1048576", as well as being forwarded to the UI.
                    info.blockDownSize = String.valueOf(size);
                    AbsDownloadProgressListener l = uiUpdateFileDownListener;
                    if (l != null) l.onDownloadSize(size);
                }
            });
            if (ret != 0) {
                return ret;
            }
            // The finished file must pass the size and MD5 check. Otherwise it is deleted and
            // blockDownSize is reset to "", so the next attempt starts over, and -1 stops the
            // download loop.
            if (!isUpdateFwCorrect(info, 1)) {
                VLog.e(TAG, "download md5 error:" + info);
                new File(info.localFilePath).delete();
                info.blockDownSize = "";
                AbsDownloadProgressListener l = uiUpdateFileDownListener;
                if (l != null) l.onDownError(new TransportException("update file md5 error"));
                return -1;
            }
        }
        AbsDownloadProgressListener l = uiUpdateFileDownListener;
        if (l != null) l.onFinish(info.localFilePath);
        return 0;
    }

    public void stopDownload() {
        stopDown = true;
    }

    /**
     * 异步把升级包传给设备：先发 MD5 与升级信息，再上传文件，进度回调 listener
     */
    public void uploadDeviceFw(final Device dev) {
        stopUp = false;
        // The info is captured now, so a check that finishes during the upload does not change
        // which package is sent.
        final UpdateInfo info = updateInfo;
        new VRunnable("upload_fw_update") {
            @Override
            public void vrun() {
                uploadUpdate(dev, info);
            }
        }.start();
    }

    private void uploadUpdate(Device dev, UpdateInfo info) {
        File file = new File(info.localFilePath);
        try {
            // Any failure before streaming (missing file, or a non-zero faultNo from either
            // command) reaches the UI as onUpError, and the file is not sent.
            if (!file.isFile()) {
                throw new TransportException("update file not exist:" + info.localFilePath);
            }
            // The MD5 command goes first, then the update info; both must succeed before
            // uploadFile runs.
            RspMsg rsp = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SEND_MD5_CODE, info);
            if (rsp.faultNo != 0) {
                throw new TransportException("send md5 failed:" + rsp.faultNo);
            }
            rsp = RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_SEND_SET_UPD_INFO, info);
            if (rsp.faultNo != 0) {
                throw new TransportException("send update info failed:" + rsp.faultNo);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            UploadProgressListener l = listener;
            if (l != null) l.onUpError(e);
            return;
        }
        RemoteOptor.uploadFile(dev, file.getName(), file, new UploadProgressListener() {
            @Override
            public void onStart(long fileSize) {
                UploadProgressListener l = listener;
                if (l != null) l.onStart(fileSize);
            }

            @Override
            public boolean isInterrupt() {
                UploadProgressListener l = listener;
                // Same rule as the download: stopUp or the current UI listener can interrupt the
                // upload.
                return stopUp || (l != null && l.isInterrupt());
            }

            @Override
            public void onUploadSize(long size) {
                UploadProgressListener l = listener;
                if (l != null) l.onUploadSize(size);
            }

            @Override
            public void onFinish(String uploadFile) {
                UploadProgressListener l = listener;
                if (l != null) l.onFinish(uploadFile);
            }

            @Override
            public void onUpError(Exception ex) {
                UploadProgressListener l = listener;
                if (l != null) l.onUpError(ex);
            }
        });
    }

    public void stopUpload() {
        stopUp = true;
    }

    private static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    digest.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each digest byte becomes two lowercase hex digits, giving 32 characters; the
                // caller compares them case-insensitively with md5Code.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            VLog.e(TAG, e);
            // A read or hash error yields an empty string, so isUpdateFwCorrect then fails
            // whenever md5Code is non-empty.
            return "";
        }
    }
}
