package com.bririrex.app.sdk.bz.phone.bs;

import com.bririrex.app.sdk.AppLib;

/**
 * 存储路径及相册状态标记
 * The folders live in the app's files folder, so they are known once AppLib has its context.
 * Every path that names a folder ends with a separator.
 */
public class StorageMgr {
    /** 根目录 */
    public static final String ROOT_PATH;
    /** 下载的相册文件: ALBUM_PATH + albumId + "/" + 文件名 */
    public static final String ALBUM_PATH;
    /** 缩略图: THUMB_PATH + albumId + "/" + 文件名(无后缀) + ".jpg" */
    public static final String THUMB_PATH;
    /** 临时下载目录(升级包等) */
    public static final String CACHE_PATH_TEMP;
    /** 对象缓存目录 */
    public static final String CACHE_TEMP_CACHE;
    /** 行车数据文件前缀: DRIVE_DATA_FILE + VAlbum.ShortMac(dev) + ".txt" */
    public static final String DRIVE_DATA_FILE;
    /** 相机日志: CAMERA_LOG_PATH + VAlbum.ShortMac(dev) + "/" + 日志名 */
    public static final String CAMERA_LOG_PATH;

    /** 切换相册后需要重新向设备查询文件列表 */
    public static boolean changeAlbumNeedUpdate;
    /** 正在切换相册 */
    public static boolean isChangeAlbum;

    static {
        ROOT_PATH = AppLib.getInstance().appContext.getFilesDir().getPath() + "/";
        ALBUM_PATH = ROOT_PATH + "album/";
        THUMB_PATH = ROOT_PATH + "thumb/";
        CACHE_PATH_TEMP = ROOT_PATH + "temp/";
        CACHE_TEMP_CACHE = ROOT_PATH + "cache/";
        DRIVE_DATA_FILE = ROOT_PATH + "drive/drive_";
        CAMERA_LOG_PATH = ROOT_PATH + "cameralog/";
    }
}
