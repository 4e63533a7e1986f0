package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * One sign-in to the camera: by which phone, when and where.
 */
public class LogonInfo {
    public String devName;
    public String imei;
    public String logonTime;
    public String logonPostion;
}
