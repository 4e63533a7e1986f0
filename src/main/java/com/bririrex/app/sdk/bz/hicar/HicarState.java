package com.bririrex.app.sdk.bz.hicar;

/**
 * How the host started the plug-in: in HiCar (car screen) mode, and whether the runtime
 * permissions were granted (file work waits for them).
 */
public class HicarState {
    public static boolean isHiCarMode = false;
    public static boolean ispermissionsSuccess = false;
}
