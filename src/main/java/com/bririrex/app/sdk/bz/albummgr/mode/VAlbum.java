package com.bririrex.app.sdk.bz.albummgr.mode;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * 相册: every device has one album, whose id keys its files in the album database and its
 * download manager. The id follows from the device's MAC (else its host id), so it stays the
 * same across starts.
 */
public class VAlbum {
    /** 未知相册 */
    public static final long NUKNOWN_ID = -1L;
    /** 无设备文件的相册 */
    private static final long OTHER_ID = -2L;

    private static final Set<Long> albumIds = new HashSet<Long>();

    public static long getIdByDevice(Device dev) {
        if (dev == null) {
            return NUKNOWN_ID;
        }
        String key = ShortMac(dev);
        if (StringUtils.isEmpty(key)) {
            key = dev.deviceId;
        }
        if (StringUtils.isEmpty(key)) {
            return NUKNOWN_ID;
        }
        CRC32 crc = new CRC32();
        crc.update(key.toLowerCase(Locale.US).getBytes());
        long id = crc.getValue();
        synchronized (albumIds) {
            albumIds.add(id);
        }
        return id;
    }

    public static long getOtherId() {
        return OTHER_ID;
    }

    /**
     * Whether the album of a known device has this id; includeOther also accepts the other album.
     */
    public static boolean isContain(long albumId, boolean includeOther) {
        if (albumId == NUKNOWN_ID) {
            return false;
        }
        if (includeOther && albumId == OTHER_ID) {
            return true;
        }
        synchronized (albumIds) {
            return albumIds.contains(albumId);
        }
    }

    /**
     * 短MAC: the hex digits of the MAC, "02:1a:2b:3c:4d:5e" gives "021A2B3C4D5E"; "" without one.
     */
    public static String ShortMac(Device dev) {
        if (dev == null || StringUtils.isEmpty(dev.macAddr)) {
            return "";
        }
        return dev.macAddr.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }
}
