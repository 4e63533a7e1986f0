package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * The camera's parameters as last read from it (base info, bitrates, general parameters).
 * Switches read as "na"/"on"/"off" are held as 0/1/2.
 */
public class DeviceParamInfo {
    // base info
    public int btnBattery;
    /** SD card size and free space, KB; 0 no card. */
    public int sdCapacity;
    public int sdSpare;
    public int hbBitrate;
    public int hsBitrate;
    public int mbBitrate;
    public int msBitrate;
    public int lbBitrate;
    public int lsBitrate;
    /** Seconds since the camera booted, and the boot time it gives (ms). */
    public int devRunTime;
    public long devBootTime;
    // data traffic of a 4G camera
    public int dataUnDirectVolume;
    public int dataUnDirectUsed;
    public int dataDirectVolume;
    public int dataDirectUsed;

    // general parameters
    public int recordIntervalTime;
    public int verticalMirrorMode;
    public int horizontalMirrorMode;
    public int realVerticalMirrorMode;
    public int realHorizontalMirrorMode;
    public int ldcState;
    public int videoOsd;
    public int speedOsd;
    public int pushVideo;
    public int displayMode;
    /** Image quality 0 high, 1 middle, 2 low. */
    public int graphicQC;
    public int ridFog;
    public int sound;
    public long bootTone;
    public boolean fmEnable;
    public float fmChannel;
    public int bootSound;
    public int edogStatus;
    public boolean isOpenMIC;
    public int video_codec;
    public int aiAlgorithmSwitch;
    public int btnMatch;
    public int gSensor;
    /** -1 na, 0 high, 1 low, 2 off. */
    public int aiAlgorithmSensitivity;
    /** Seconds of an event video before and after the event. */
    public int eventBefore;
    public int eventAfter;
    public int ifcan_set_eventTime;
    public int parkingPower;
    public int parkingMode;
    public int timelapseRecMode;
    /** Parking mode: "timelapse", "normal", "hibernate", or "" when unknown. */
    public String parkingModeACC = "";
    public int collisionAwaken;
    public int aispeechSupport;
    public int cloudAlbumMode;
    public int autoStaticShutdown;
    public int powerTime;
    /** 0 high, 1 mid, 2 low, -1 na, or the camera's number. */
    public float powerGuardValue;
    public int cycleRecordSpace;
    public boolean wdrSwitch;
    public int onekeyTrafficReport;
    public int iovBind;
    public boolean iovIsBind;
    public PairInfo pairInfo = new PairInfo();

    /**
     * The control screen paired with the camera.
     */
    public static class PairInfo {
        public int deviceType;
        public String deviceSsid;
    }
}
