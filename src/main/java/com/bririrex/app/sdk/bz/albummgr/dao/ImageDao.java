/*
 * Reads and writes album images in the "image" table of album.db.
 */
package com.bririrex.app.sdk.bz.albummgr.dao;

import com.bririrex.app.sdk.bz.albummgr.mode.VImage;

import java.util.List;

/**
 * 图片表
 */
public class ImageDao extends FileDao<VImage> {
    /**
     * AlbumDb also uses this name when it creates the table.
     */
    static final String TABLE = "image";

    public ImageDao(AlbumDb db) {
        super(db, TABLE);
    }

    @Override
    protected VImage newFile() {
        return new VImage();
    }

    public List<VImage> queryImageByAlbumIdAndType(long albumId, int type) {
        return queryByAlbumIdAndType(albumId, type);
    }
}
