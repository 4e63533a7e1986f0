package com.bririrex.app.sdk.bz.albummgr.mode;

/**
 * 视频文件: startTime and endTime in seconds; the clip lasts endTime - startTime.
 */
public class VVideo extends VBaseFile {
    public long startTime;
    public long endTime;

    public VVideo() {
    }

    public VVideo(long albumsId, String name, int type) {
        super(albumsId, name, type);
        startTime = createTime / 1000;
        endTime = startTime;
    }

    @Override
    public boolean isVideoFile() {
        return true;
    }
}
