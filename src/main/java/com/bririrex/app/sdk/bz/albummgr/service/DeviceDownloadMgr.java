package com.bririrex.app.sdk.bz.albummgr.service;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.AbsDownloadProgressListener;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 设备下载管理: the download queue of one device's album. Files wait in the queue; the handler
 * downloads one image and one video at a time from the camera into their local paths, marks them
 * downloaded in the album and reports through the listener. running is the automatic queue:
 * while it runs, every file of the device's event list that is not downloaded yet is queued.
 */
public class DeviceDownloadMgr {
    private static final String TAG = "DeviceDownloadMgr";

    /** 手动下载中: the automatic queue takes no new files meanwhile */
    public static boolean isManualDownload;

    public Device device;
    public final long albumId;
    /** 自动下载 */
    public boolean running;
    public final DownloadHandler handler = new DownloadHandler();

    private final LocalResService localResMgr;
    private final FileDownloadListener listener;
    private final LinkedList<VBaseFile> downList = new LinkedList<VBaseFile>();
    private volatile boolean destroyed;

    public DeviceDownloadMgr(LocalResService localResMgr, Device device, long albumId, FileDownloadListener listener) {
        this.localResMgr = localResMgr;
        this.device = device;
        this.albumId = albumId;
        this.listener = listener;
    }

    /**
     * 设备已连接: the automatic queue starts when the device downloads automatically.
     */
    public void connected(Device dev) {
        if (dev == null) {
            return;
        }
        device = dev;
        if (dev.isAutoDown) {
            start();
        }
    }

    public void start() {
        running = true;
        if (!isManualDownload) {
            download(localResMgr.queryUndownFiles(albumId), 0L);
        }
    }

    /**
     * Stops the automatic queue: the waiting files leave the queue, the ones downloading finish.
     */
    public void stop() {
        running = false;
        synchronized (downList) {
            for (VBaseFile file : downList) {
                file.setIsCheck(false);
            }
            downList.clear();
        }
    }

    public void destory() {
        destroyed = true;
        stop();
        handler.cancel(null);
    }

    public boolean isOnDownList(VBaseFile file) {
        synchronized (downList) {
            if (downList.contains(file)) {
                return true;
            }
        }
        return handler.isDownloading(file);
    }

    /**
     * The device's new event list (already in the album): the automatic queue takes the files
     * not downloaded yet.
     */
    public void updateFiles(List<VBaseFile> files, boolean isChanged, boolean isNeedActiveNotify) {
        if (isChanged || isNeedActiveNotify) {
            localResMgr.notifyMessage(197892, null);
        }
        if (running && !isManualDownload) {
            List<VBaseFile> undown = new ArrayList<VBaseFile>();
            for (VBaseFile file : files) {
                if (!file.getIsDownFinish()) {
                    undown.add(file);
                }
            }
            download(undown, 0L);
        }
    }

    /**
     * 同步文件列表到设备相册: a list the device sent on its own goes into the album.
     */
    public void syncData2Device(List<VBaseFile> files) {
        if (localResMgr.syncFiles(files)) {
            localResMgr.notifyMessage(197892, null);
        }
    }

    /**
     * Queues the files (not those queued or downloading already); the handler starts after delay ms.
     */
    public void download(List<VBaseFile> files, long delay) {
        synchronized (downList) {
            for (VBaseFile file : files) {
                if (!downList.contains(file) && !handler.isDownloading(file)) {
                    file.setIsCheck(true);
                    downList.add(file);
                }
            }
        }
        handler.next(delay);
    }

    /**
     * 取消下载: the files leave the queue (each reported canceled), a download in progress stops.
     */
    public void canel(List<VBaseFile> files) {
        List<VBaseFile> removed = new ArrayList<VBaseFile>();
        synchronized (downList) {
            for (VBaseFile file : files) {
                if (downList.remove(file)) {
                    file.setIsCheck(false);
                    removed.add(file);
                }
            }
        }
        for (VBaseFile file : removed) {
            listener.onCanceled(new FileLoadInfo(device, file));
        }
        handler.cancel(files);
    }

    /**
     * The files leave the queue without a report; with cancelLoading a download in progress stops.
     */
    public void remove(List<VBaseFile> files, boolean cancelLoading) {
        synchronized (downList) {
            downList.removeAll(files);
        }
        if (cancelLoading) {
            handler.cancel(files);
        }
    }

    /**
     * 删除: the download stops and the files leave the album on the phone.
     */
    public void delete(List<VBaseFile> files) {
        remove(files, true);
        localResMgr.deleteFiles(files, null);
    }

    /**
     * 删除设备端文件: deletes the files on the camera; their not downloaded or deleted rows leave the album.
     * isNotify sends 198401 (the deleted files) or 198402 (the camera refused).
     */
    public void deleteDeviceFiles(List<VBaseFile> files, boolean isNotify) {
        remove(files, true);
        JSONArray names = new JSONArray();
        for (VBaseFile file : files) {
            names.put(file.getName());
        }
        JSONObject param = new JSONObject();
        try {
            param.put("files", names);
        } catch (JSONException e) {
            VLog.e(TAG, e);
        }
        RspMsg rsp = RemoteOptor.synSendCtrlCmd(device, AbsApi.RES_FILE_DELETE, param);
        if (rsp.faultNo != 0) {
            VLog.w(TAG, "deleteDeviceFiles faultNo:" + rsp.faultNo);
            if (isNotify) {
                localResMgr.notifyMessage(198402, null);
            }
            return;
        }
        ArrayList<VBaseFile> deleted = new ArrayList<VBaseFile>(files);
        for (VBaseFile file : deleted) {
            if (!file.getIsDownFinish() || file.getIsDeleted()) {
                localResMgr.deleteRow(file);
            }
        }
        if (isNotify) {
            localResMgr.notifyMessage(198401, deleted);
        }
    }

    /**
     * 下载处理: one lane for images, one for videos; each downloads one file at a time.
     * imageLoadInfo / videoLoadInfo describe the lane's current (or last) transfer.
     */
    public class DownloadHandler {
        public volatile FileLoadInfo imageLoadInfo = new FileLoadInfo();
        public volatile FileLoadInfo videoLoadInfo = new FileLoadInfo();
        private final Lane imageLane = new Lane(false);
        private final Lane videoLane = new Lane(true);

        public boolean isDownloading(VBaseFile file) {
            return file != null && (file.equals(imageLane.current) || file.equals(videoLane.current));
        }

        void next(long delay) {
            imageLane.next(delay);
            videoLane.next(delay);
        }

        /** null cancels whatever is downloading */
        void cancel(List<VBaseFile> files) {
            imageLane.cancel(files);
            videoLane.cancel(files);
        }
    }

    private class Lane {
        private final boolean isVideo;
        volatile VBaseFile current;
        private volatile boolean interrupt;
        private boolean busy;

        Lane(boolean isVideo) {
            this.isVideo = isVideo;
        }

        void cancel(List<VBaseFile> files) {
            VBaseFile file = current;
            if (file != null && (files == null || files.contains(file))) {
                interrupt = true;
            }
        }

        void next(final long delay) {
            final VBaseFile file;
            synchronized (this) {
                if (busy || destroyed) {
                    return;
                }
                file = take();
                if (file == null) {
                    return;
                }
                busy = true;
                current = file;
                interrupt = false;
            }
            new VRunnable(isVideo ? "down_video" : "down_image") {
                @Override
                public void vrun() {
                    if (delay > 0) {
                        TimeUtils.sleep(delay);
                    }
                    load(file);
                }

                @Override
                protected void onEnd() {
                    synchronized (Lane.this) {
                        busy = false;
                        current = null;
                    }
                    next(0L);
                }
            }.start();
        }

        private VBaseFile take() {
            synchronized (downList) {
                Iterator<VBaseFile> it = downList.iterator();
                while (it.hasNext()) {
                    VBaseFile file = it.next();
                    if (file.isVideoFile() == isVideo) {
                        it.remove();
                        return file;
                    }
                }
            }
            return null;
        }

        private void load(final VBaseFile file) {
            final FileLoadInfo info = new FileLoadInfo(device, file);
            if (isVideo) {
                handler.videoLoadInfo = info;
            } else {
                handler.imageLoadInfo = info;
            }
            listener.onStart(info);
            File dest = new File(file.getLocalUrl());
            File temp = new File(dest.getPath() + ".tmp");
            int ret = RemoteOptor.downloadFile(RemoteOptor.getFileUrl(device, file.getName()), temp,
                    new AbsDownloadProgressListener() {
                        @Override
                        public void onStart(long fileSize) {
                            info.size = fileSize;
                        }

                        @Override
                        public boolean isInterrupt() {
                            return interrupt || destroyed;
                        }

                        @Override
                        public void onStopped(String stoppedFile) {
                        }

                        @Override
                        public void onFinish(String downedFile) {
                        }

                        @Override
                        public void onDownError(TransportException exception) {
                            VLog.w(TAG, "download " + file.getName() + ": " + exception.getMessage());
                        }

                        @Override
                        public void onDownloadSize(long size) {
                            int progress = info.getProgress();
                            info.downSize = size;
                            if (info.getProgress() != progress) {
                                listener.onDownloadSizeChanged(info);
                            }
                        }
                    });
            file.setIsCheck(false);
            if (ret == 0 && temp.renameTo(dest)) {
                file.setIsDownFinish(true);
                file.setIsDeleted(false);
                file.size = dest.length();
                localResMgr.saveFile(file);
                VLog.i(TAG, "downloaded " + file.getName());
                listener.onFinish(info);
                localResMgr.notifyMessage(196611, info);
                localResMgr.deleteLocalFile(device);
            } else {
                temp.delete();
                if (interrupt || destroyed) {
                    listener.onCanceled(info);
                } else {
                    listener.onDownError(info);
                }
            }
        }
    }
}
