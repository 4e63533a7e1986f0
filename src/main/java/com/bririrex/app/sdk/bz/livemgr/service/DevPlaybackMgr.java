package com.bririrex.app.sdk.bz.livemgr.service;

import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备回放列表: the camera's loop recordings (type 4) as last listed, newest first, and their
 * thumbnails on the phone.
 */
public class DevPlaybackMgr {
    private final List<VBaseFile> playbackList = new ArrayList<VBaseFile>();

    public List<VBaseFile> getPlaybackList() {
        return playbackList;
    }

    /**
     * Drops the thumbnails of the listed files; with isDeleteFile their files on the phone go too.
     */
    public void clearThumb(boolean isDeleteFile) {
        synchronized (playbackList) {
            for (VBaseFile file : playbackList) {
                if (isDeleteFile) {
                    new File(file.getThumbPath()).delete();
                }
                file.cacheImgUrl = null;
            }
        }
    }
}
