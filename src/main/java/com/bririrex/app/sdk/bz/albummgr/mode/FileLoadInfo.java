/*
 * Carries one camera download's file, paths and byte counts for listeners.
 */
package com.bririrex.app.sdk.bz.albummgr.mode;

import com.bririrex.app.sdk.bz.devmgr.model.Device;

/**
 * 文件下载信息: one transfer from the camera, as the download listeners see it.
 */
public class FileLoadInfo {
    public Device dev;
    /** 文件类型(VBaseFile.getType) */
    public int type;
    public String localPath = "";
    /** 设备端路径, equals VBaseFile.getName() */
    public String remotePath = "";
    public long size;
    public long downSize;
    /** 设备端加锁(保护)的文件 */
    public boolean isLock;

    public FileLoadInfo() {
    }

    public FileLoadInfo(Device dev, VBaseFile file) {
        this.dev = dev;
        this.type = file.getType();
        this.localPath = file.getLocalUrl();
        this.remotePath = file.getName();
        this.isLock = file.isLock;
    }

    public boolean isLockFile() {
        return isLock;
    }

    /** 0..100 */
    public int getProgress() {
        // Integer percent: with size 2000 and downSize 500 this gives 25. Before onStart sets size
        // it stays 0, which gives 0. The product is a long, so large files do not overflow.
        return size > 0 ? (int) (downSize * 100 / size) : 0;
    }
}
