/*
 * An album image; it adds nothing to VBaseFile.
 */
package com.bririrex.app.sdk.bz.albummgr.mode;

/**
 * 图片文件
 */
public class VImage extends VBaseFile {
    public VImage() {
    }

    public VImage(long albumsId, String name, int type) {
        super(albumsId, name, type);
    }
}
