package com.bririrex.app.sdk.bz.albummgr.mode;

import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;

/**
 * 相册文件: a file of a device's album, one row of the album database. name is the file's path on
 * the camera's card; the downloaded copy is localUrl. Two objects for the same file of the same
 * album are equal, so clones and fresh query results can be matched. The natural order is the
 * display order, newest first.
 * Types: 0 urgent (G-sensor), 1 and 2 events and snapshots, 4 loop recording, 8 parking.
 */
public class VBaseFile implements Cloneable, Comparable<VBaseFile> {
    private static final String TAG = "VBaseFile";
    /** 前摄/后摄标记: the camera ends the name with _F or _R */
    private static final String TAG_FRONT = "_F";
    private static final String TAG_REAR = "_R";

    /** 数据库行id, 0 before the row exists */
    public long id;
    public long albumsId;
    public String name;
    public String localUrl;
    public int type;
    public long createTime;
    public long size;
    /** 设备端缩略图路径(文件列表给出) */
    public String thumbUrl = "";
    /** 设备端加锁(保护) */
    public boolean isLock;
    public boolean isDownFinish;
    public boolean isDeleted;
    public boolean isFave;
    public boolean isAssociateFile;
    /** 已加入下载 */
    public boolean isCheck;
    public int section;
    public String datetime;
    public String cacheImgUrl;

    public VBaseFile() {
    }

    public VBaseFile(long albumsId, String name, int type) {
        this.albumsId = albumsId;
        this.name = name;
        this.type = type;
        this.localUrl = StorageMgr.ALBUM_PATH + albumsId + "/" + FileUtils.getFileName(name);
        this.createTime = SportUtils.getVideoCreateTimeByName(SportUtils.getVideoNameNoExByPath(name));
    }

    /**
     * A camera file: a video unless the name ends like a picture.
     */
    public static VBaseFile create(long albumsId, String name, int type) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
            return new VImage(albumsId, name, type);
        }
        return new VVideo(albumsId, name, type);
    }

    /** 文件带前后摄标记 */
    public static boolean isTagFile(String path) {
        String name = SportUtils.getVideoNameNoExByPath(path);
        return name.endsWith(TAG_FRONT) || name.endsWith(TAG_REAR);
    }

    /** 后摄文件 */
    public static boolean isRearCamFile(String path) {
        return SportUtils.getVideoNameNoExByPath(path).endsWith(TAG_REAR);
    }

    public boolean isVideoFile() {
        return false;
    }

    public long getAlbumsId() {
        return albumsId;
    }

    public String getName() {
        return name;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public int getType() {
        return type;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean getIsDownFinish() {
        return isDownFinish;
    }

    public void setIsDownFinish(boolean isDownFinish) {
        this.isDownFinish = isDownFinish;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean getIsFave() {
        return isFave;
    }

    public void setIsFave(boolean isFave) {
        this.isFave = isFave;
    }

    public boolean getIsAssociateFile() {
        return isAssociateFile;
    }

    public void setIsAssociateFile(boolean isAssociateFile) {
        this.isAssociateFile = isAssociateFile;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    /** 缩略图缓存路径 */
    public String getThumbPath() {
        return StorageMgr.THUMB_PATH + albumsId + "/" + SportUtils.getVideoNameNoExByPath(name) + ".jpg";
    }

    /**
     * The cover: the thumbnail fetched from the camera, else the downloaded file itself.
     */
    public void updateCacheImgUrl() {
        File thumb = new File(getThumbPath());
        cacheImgUrl = thumb.exists() ? thumb.getPath() : localUrl;
    }

    public String getCacheImgUrl() {
        if (cacheImgUrl == null) {
            updateCacheImgUrl();
        }
        return cacheImgUrl;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            VLog.e(TAG, e);
            return null;
        }
    }

    @Override
    public int compareTo(VBaseFile another) {
        if (createTime != another.createTime) {
            return createTime > another.createTime ? -1 : 1;
        }
        return another.name.compareTo(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VBaseFile)) {
            return false;
        }
        VBaseFile other = (VBaseFile) o;
        return albumsId == other.albumsId && name != null && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return (int) (albumsId ^ (albumsId >>> 32)) * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + ", type=" + type + ", album=" + albumsId
                + ", down=" + isDownFinish + ", deleted=" + isDeleted + '}';
    }
}
