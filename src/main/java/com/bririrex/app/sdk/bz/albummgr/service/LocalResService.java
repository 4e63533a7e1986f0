package com.bririrex.app.sdk.bz.albummgr.service;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.dao.AlbumDb;
import com.bririrex.app.sdk.bz.albummgr.dao.ImageDao;
import com.bririrex.app.sdk.bz.albummgr.dao.VideoDao;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.p2p.DeviceConnectStateUtil;
import com.bririrex.app.sdk.bz.phone.bs.AbsMgr;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地资源管理: the albums of the devices (album.db), their files on the phone, the camera's
 * event lists, thumbnails and the downloads (downMgr). A connected device gets a download
 * manager, a disconnected one loses it.
 */
public class LocalResService extends AbsMgr {
    private static final String TAG = "LocalResService";
    private static final long GB = 1024L * 1024 * 1024;

    public Context mContext;
    public ImageDao imageDao;
    public VideoDao videoDao;
    public DownloadMgr downMgr;
    public ThumbUtil thumbUtil;

    private AlbumDb albumDb;
    private final List<VBaseFile> localFileList = Collections.synchronizedList(new ArrayList<VBaseFile>());

    private final IDeviceStateListener deviceStateListener = new IDeviceStateListener() {
        @Override
        public void connected(Device device) {
            downMgr.createDeviceDownloadMgr(device);
            DeviceDownloadMgr mgr = downMgr.getDeviceDownloadMgr(device);
            if (mgr != null) {
                mgr.connected(device);
            }
        }

        @Override
        public void disconnected(Device device) {
            downMgr.destoryDeviceDownloadMgr(device);
        }
    };

    @Override
    public void init() {
        mContext = AppLib.getInstance().appContext;
        albumDb = new AlbumDb(mContext);
        imageDao = new ImageDao(albumDb);
        videoDao = new VideoDao(albumDb);
        thumbUtil = new ThumbUtil(this);
        downMgr = new DownloadMgr();
        DeviceConnectStateUtil.getInstance().registerDeviceStateListener(deviceStateListener);
    }

    @Override
    public void destroy() {
        DeviceConnectStateUtil.getInstance().unRegisterDeviceStateListener(deviceStateListener);
        thumbUtil.stop();
        albumDb.close();
    }

    /** 本地文件列表(首页加载的相册文件) */
    public List<VBaseFile> getLocalFileList() {
        return localFileList;
    }

    public void addALLLocalFileList(List<VBaseFile> files) {
        localFileList.addAll(files);
    }

    public void redothumbUtil() {
        thumbUtil.redo();
    }

    /**
     * 设备文件列表 (the reply to RES_EVENT_QUERY, or to RES_EVENT_QUERY_REAR with isRear): the
     * files join the device's album, the not downloaded or deleted ones the camera no longer lists
     * leave it, thumbnails are fetched and the download manager gets the list.
     */
    public void handleEventList(RspMsg rspMsg, boolean isRear) {
        Device dev = (Device) rspMsg.device;
        long albumId = VAlbum.getIdByDevice(dev);
        List<VBaseFile> files = parseFiles(albumId, ((JsonRspMsg) rspMsg).jsonRstData.optJSONArray("files"));
        for (VBaseFile file : files) {
            if (isRear) {
                file.setIsAssociateFile(true);
            }
        }
        boolean isChanged = syncFiles(files);
        Set<VBaseFile> listed = new HashSet<VBaseFile>(files);
        List<VBaseFile> rows = new ArrayList<VBaseFile>(imageDao.queryUndownAndDelByAlbumId(albumId));
        rows.addAll(videoDao.queryUndownAndDelByAlbumId(albumId));
        for (VBaseFile file : rows) {
            if (!listed.contains(file) && VBaseFile.isRearCamFile(file.getName()) == isRear) {
                deleteRow(file);
                isChanged = true;
            }
        }
        VLog.i(TAG, "event list " + files.size() + " isRear:" + isRear + " isChanged:" + isChanged);
        thumbUtil.add(dev, files);
        downMgr.updateFiles(dev, files, isChanged, true);
    }

    /**
     * Files of a camera list: {"name": path on the card, "type", "size", "thumb": path of its
     * thumbnail, "lock", "duration": seconds of a video}.
     */
    public static List<VBaseFile> parseFiles(long albumId, JSONArray array) {
        List<VBaseFile> files = new ArrayList<VBaseFile>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null || item.optString("name").isEmpty()) {
                continue;
            }
            VBaseFile file = VBaseFile.create(albumId, item.optString("name"), item.optInt("type"));
            file.size = item.optLong("size");
            file.thumbUrl = item.optString("thumb");
            file.isLock = item.optBoolean("lock");
            if (file instanceof VVideo) {
                ((VVideo) file).endTime = ((VVideo) file).startTime + item.optLong("duration");
            }
            files.add(file);
        }
        return files;
    }

    /**
     * Puts the files in the album: a file with a row takes the row's state, one without gets a
     * row. True when a row was added.
     */
    boolean syncFiles(List<VBaseFile> files) {
        boolean isChanged = false;
        for (VBaseFile file : files) {
            VBaseFile row = file.isVideoFile() ? videoDao.queryByName(file.getAlbumsId(), file.getName())
                    : imageDao.queryByName(file.getAlbumsId(), file.getName());
            if (row == null) {
                if (file.isVideoFile()) {
                    videoDao.insert((VVideo) file);
                } else {
                    imageDao.insert((VImage) file);
                }
                isChanged = true;
            } else {
                file.id = row.id;
                file.setIsDownFinish(row.getIsDownFinish());
                file.setIsDeleted(row.getIsDeleted());
                file.setIsFave(row.getIsFave());
                file.setIsAssociateFile(file.getIsAssociateFile() || row.getIsAssociateFile());
            }
        }
        return isChanged;
    }

    /** 未下载的文件 */
    List<VBaseFile> queryUndownFiles(long albumId) {
        List<VBaseFile> files = new ArrayList<VBaseFile>();
        files.addAll(imageDao.queryUndownByAlbumId(albumId));
        files.addAll(videoDao.queryUndownByAlbumId(albumId));
        return files;
    }

    void saveFile(VBaseFile file) {
        if (file.isVideoFile()) {
            videoDao.save((VVideo) file);
        } else {
            imageDao.save((VImage) file);
        }
    }

    void deleteRow(VBaseFile file) {
        if (file.isVideoFile()) {
            videoDao.delete((VVideo) file);
        } else {
            imageDao.delete((VImage) file);
        }
    }

    /**
     * 删除本地文件: each file leaves the phone; its row stays, marked deleted, so the camera's
     * lists do not download it again. callBack gets the count done so far.
     */
    public void deleteFiles(Collection<VBaseFile> files, VCallBack callBack) {
        int count = 0;
        for (VBaseFile file : files) {
            new File(file.getLocalUrl()).delete();
            file.setIsDeleted(true);
            saveFile(file);
            localFileList.remove(file);
            count++;
            if (callBack != null) {
                callBack.callBack(count);
            }
        }
    }

    /**
     * 本地存储上限: while the device's downloaded files take more than its limit (1, 2, 4 or 8 GB
     * for localMaxStorage 0..3, as setting_storage_mode lists them), the oldest are deleted.
     */
    public void deleteLocalFile(Device dev) {
        if (dev == null) {
            return;
        }
        long albumId = VAlbum.getIdByDevice(dev);
        List<VBaseFile> files = new ArrayList<VBaseFile>();
        files.addAll(imageDao.queryDownAndUnDelByAlbumId(albumId));
        files.addAll(videoDao.queryDownAndUnDelByAlbumId(albumId));
        Collections.sort(files);
        long total = 0;
        for (VBaseFile file : files) {
            total += new File(file.getLocalUrl()).length();
        }
        long limit = (1L << dev.localMaxStorage) * GB;
        List<VBaseFile> drop = new ArrayList<VBaseFile>();
        for (int i = files.size() - 1; i >= 0 && total > limit; i--) {
            total -= new File(files.get(i).getLocalUrl()).length();
            drop.add(files.get(i));
        }
        if (!drop.isEmpty()) {
            VLog.i(TAG, "storage limit, delete " + drop.size());
            deleteFiles(drop, null);
            notifyMessage(197892, null);
        }
    }

    /**
     * 设备文件已清空(SD卡格式化): the device's not downloaded or deleted files leave its album.
     */
    public void delAllDeviceFile(Device dev) {
        long albumId = VAlbum.getIdByDevice(dev);
        imageDao.deleteUndownByAlbumId(albumId);
        videoDao.deleteUndownByAlbumId(albumId);
        notifyMessage(197892, null);
    }

    /**
     * 删除设备: with alsoOnCamera the camera's card is formatted first; then the device's download
     * manager, album and thumbnails go. callBack gets true when done, false when the camera
     * refused. A null device has nothing to delete.
     */
    public void deleteDevice(final Device dev, final boolean alsoOnCamera, final VCallBack callBack) {
        new VRunnable("delete_device") {
            @Override
            public void vrun() {
                boolean result = true;
                if (dev != null) {
                    if (alsoOnCamera && AppLib.getInstance().devMgr.formatDeviceSDCard(dev).faultNo != 0) {
                        result = false;
                    } else {
                        long albumId = VAlbum.getIdByDevice(dev);
                        downMgr.destoryDeviceDownloadMgr(dev);
                        List<VBaseFile> files = new ArrayList<VBaseFile>();
                        files.addAll(imageDao.queryByAlbumId(albumId));
                        files.addAll(videoDao.queryByAlbumId(albumId));
                        for (VBaseFile file : files) {
                            deleteRow(file);
                            localFileList.remove(file);
                        }
                        deleteDir(new File(StorageMgr.THUMB_PATH + albumId));
                        deleteDir(new File(StorageMgr.ALBUM_PATH + albumId));
                    }
                }
                VLog.i(TAG, "deleteDevice result:" + result);
                if (callBack != null) {
                    callBack.callBack(result);
                }
            }
        }.start();
    }

    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }
}
