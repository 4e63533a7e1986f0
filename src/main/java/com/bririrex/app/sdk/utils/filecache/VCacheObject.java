package com.bririrex.app.sdk.utils.filecache;

import java.io.File;

/**
 * A disk cache of objects in its own folder (made on creation).
 */
public class VCacheObject {
    public VCacheObject(String dirPath) {
        new File(dirPath).mkdirs();
    }
}
