package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * What the camera can do, as it reported.
 */
public class DeviceCapacity {
    /** The camera serves thumbnails of its files. */
    public boolean isSupportThumb;
    /** Wi-Fi mode: 1 station, 2 access point and station, 0 none. */
    public int wifiMode;
    public int networkType;
}
