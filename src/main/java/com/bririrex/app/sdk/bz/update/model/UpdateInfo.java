/*
 * Describes one firmware package offered by the cloud. UpdateService fills it from the
 * version-check reply and updates it during download. localFilePath is built from the temp folder
 * plus fileName. blockDownSize tracks the bytes received as a decimal string and is reset to empty
 * when a finished file fails its check. toString leaves out des, downUrl and the part-file fields.
 */
package com.bririrex.app.sdk.bz.update.model;

/**
 * @类描述：云端固件升级包信息
 */
public class UpdateInfo {

    /** 固件版本 */
    public String version;
    /** 升级描述 */
    public String des;
    /** 升级包大小(字节) */
    public long fileSize;
    /** 升级包文件名 */
    public String fileName;
    /** 下载地址 */
    public String downUrl;
    /** 升级包本地路径 */
    public String localFilePath;
    /** 已下载大小，""为重新下载 */
    public String blockDownSize = "";
    /** 升级包MD5 */
    public String md5Code;
    /** 分段升级包本地路径 */
    public String localPartFilePath;
    /** 分段升级包MD5 */
    public String md5PartCode;
    /** 大版本升级耗时 */
    public int bigUpdateTime;

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "version='" + version + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", md5Code='" + md5Code + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                ", blockDownSize='" + blockDownSize + '\'' +
                ", bigUpdateTime=" + bigUpdateTime +
                '}';
    }
}
