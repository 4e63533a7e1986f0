package com.bririrex.app.sdk.api.mail;

/**
 * Messages the camera pushes ("mail"). On the wire the message is named as the constant.
 */
public enum VYMailMsg {
    MSG_TopvdnStatus,
    MSG_CallTopVdnMedia,
    MSG_IntoAlbum,
    MSG_MMCWarning,
    MSG_RecordSizeWarning,
    MSG_Report_Warning,
    MSG_PowerDown,
    MSG_ButtonMatch,
    MSG_ButtonBattery,
    MSG_CameraNeedUpdate,
    MSG_UpdateFailed,
    MSG_SetRouterAuth,
    MSG_RecordStatusChanged,
    MSG_EDogStatusChanged,
    MSG_OtherWifiStateChanged,
    MSG_BindWifiResult,
    MSG_BindWifiBegin,
    MSG_TrackInfoChanged,
    MSG_ModuleState,
    MSG_RearCamStateChanged,
    MSG_WiFi_To_Sta,
    MSG_4GStatusChange,
    MSG_4GPlugStatus,
    MSG_AR_State_Change,
    MSG_SimState_Change,
    MSG_DriveInfo
}
