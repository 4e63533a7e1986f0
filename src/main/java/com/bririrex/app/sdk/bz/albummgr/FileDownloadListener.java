package com.bririrex.app.sdk.bz.albummgr;

import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;

/**
 * 文件下载监听
 * dev null listens to every device, type -1 to every file type.
 */
public abstract class FileDownloadListener {
    public Device dev;
    public int type = -1;

    public abstract void onStart(FileLoadInfo loadInfo);

    public abstract void onFinish(FileLoadInfo loadInfo);

    public abstract void onDownloadSizeChanged(FileLoadInfo loadInfo);

    public abstract void onDownError(FileLoadInfo loadInfo);

    public abstract void onCanceled(FileLoadInfo loadInfo);
}
