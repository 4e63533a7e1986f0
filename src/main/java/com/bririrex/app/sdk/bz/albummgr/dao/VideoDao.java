/*
 * Reads and writes album videos in the "video" table; rows also carry start_time and end_time.
 */
package com.bririrex.app.sdk.bz.albummgr.dao;

import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;

import java.util.List;

/**
 * 视频表
 */
public class VideoDao extends FileDao<VVideo> {
    static final String TABLE = "video";

    public VideoDao(AlbumDb db) {
        super(db, TABLE);
    }

    @Override
    protected VVideo newFile() {
        return new VVideo();
    }

    public List<VVideo> queryVideoByAlbumIdAndType(long albumId, int type) {
        return queryByAlbumIdAndType(albumId, type);
    }

    /** 已下载的某类视频 */
    public List<VVideo> queryTopSizeByAlbumIdAndTypeDownloadEnd(long albumId, int type) {
        // The arguments are swapped, because queryAllExistByType takes type first.
        return queryAllExistByType(type, albumId);
    }
}
