package com.bririrex.app.sdk.bz.devmgr.model;

import android.text.TextUtils;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.DistanceData;
import com.bririrex.app.sdk.utils.OSUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.List;

/**
 * A dash camera: what the host told about it, what the camera reported, and the link state.
 * Two devices are the same device when their host device ids match, or, while neither has one,
 * their MAC addresses.
 */
public class Device {
    // login to the camera
    public String userName = "admin";
    public String userPwd = "admin";
    public int loginLevel = 0;
    /** The camera's session id (DEV_LOGIN_SESSION_REQ); null until a session is open. */
    public String session;
    /** The camera's PIN, AES-encrypted (AESCrypt). */
    public String pin;

    // identity
    /** The host's id of the device. */
    public String deviceId;
    /** The camera's own uuid (its MAC when it reports none). */
    public String devUuid;
    /** The MAC address (the host hands it AES-encrypted). */
    public String macAddr;
    /** The address the Wi-Fi / Wi-Fi Direct code found for the camera. */
    public String ipAddr;
    public String ssid;
    public String wifiPwd;
    public String bleMac;
    public String mfgr;
    public int devType;
    public int devApiType;
    public String model;
    public String p2pUuid;
    public String deviceName;
    public String sn;
    public String orderNum;
    public String emmc;
    /** The imei of the phone the camera is bound to (its default_user). */
    public String bindedPhoneFlag;
    public int btnVersion;
    public String hicarSdkVersion;

    // versions and states
    public String displayVersion;
    public String version;
    public String eDogModel;
    public String eDogVersion;
    public int eDogStatus;
    public int runTime;
    public int supportSmallStream;
    public int updateStatus;
    /** 0 normal, 2 no card, 3 card error, 4 card back, 5 formatted; other codes are warnings. */
    public int sdcardState;
    public boolean isLegal;
    public boolean isRouterAuthVaild;
    public boolean isConnectACC;
    public boolean isConnected;
    public boolean isAutoDown;
    public boolean isAutoDownFileOnBgRun;
    /** Index into setting_storage_mode: the phone-side storage limit for this device. */
    public int localMaxStorage;

    // track
    public long matchTime;
    public long avgSpeed;
    public long totalTime;
    public long totalMileage;
    public int gpsRefreshTime;
    public int gsensorRefreshTime;

    public DeviceParamInfo params = new DeviceParamInfo();
    public RemoteResStatis resStatis = new RemoteResStatis();
    public DeviceCapacity capacity = new DeviceCapacity();
    public ModuleState moduleState = new ModuleState();
    public RecordInfo recordInfo = new RecordInfo();
    public DistanceData.SingleJourneyDistance singleJourneyDistance = new DistanceData.SingleJourneyDistance();
    /**
     * The cameras joined to this one by hardware (a rear camera sharing its SD card); filled on
     * the parent camera only, null when there are none.
     */
    public List<Device> associationdevList;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setHicarSdkVersion(String hicarSdkVersion) {
        this.hicarSdkVersion = hicarSdkVersion;
    }

    public String getSsid() {
        return ssid;
    }

    public String getWifiPwd() {
        return wifiPwd;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }

    public String getPin() {
        return pin;
    }

    /** The camera is asked over Bluetooth LE first (it has a Bluetooth address). */
    public boolean isBleDevice() {
        return !StringUtils.isEmpty(bleMac);
    }

    /** The SD card is usable: normal, back in, or freshly formatted. */
    public boolean isSdcardStatsOK() {
        return sdcardState == 0 || sdcardState == 4 || sdcardState == 5;
    }

    /** The device manager's current device. */
    public Device getCurConnectDev() {
        return AppLib.getInstance().devMgr.getCurConnectDev();
    }

    public boolean isAssociated() {
        return associationdevList != null && !associationdevList.isEmpty();
    }

    /** The list is filled on the parent only, so a device holding it is the parent. */
    public boolean isAssociaParentSelf() {
        return isAssociated();
    }

    public boolean isAssociateByHard() {
        return isAssociated();
    }

    /** The joined (slave) camera of a parent, or null. */
    public Device getSlaveDev() {
        return isAssociated() ? associationdevList.get(0) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        Device other = (Device) o;
        if (!StringUtils.isEmpty(deviceId) || !StringUtils.isEmpty(other.deviceId)) {
            return TextUtils.equals(deviceId, other.deviceId);
        }
        return !StringUtils.isEmpty(macAddr) && macAddr.equalsIgnoreCase(other.macAddr);
    }

    @Override
    public int hashCode() {
        if (!StringUtils.isEmpty(deviceId)) {
            return deviceId.hashCode();
        }
        return StringUtils.isEmpty(macAddr) ? 0 : macAddr.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return "Device{deviceId=" + OSUtils.getAnonymityLog(deviceId)
                + ", macAddr=" + OSUtils.getAnonymityLog(macAddr)
                + ", model=" + model
                + ", ssid=" + ssid
                + ", ipAddr=" + ipAddr
                + ", version=" + displayVersion
                + ", isConnected=" + isConnected
                + ", sdcardState=" + sdcardState + '}';
    }
}
