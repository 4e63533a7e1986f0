package com.bririrex.app.sdk.api;

/**
 * The camera's commands. cmdName is the command on the wire (RemoteOptor sends it as is).
 * DeviceMsgHandler.handleSynMsg dispatches replies on ordinal(): positions are fixed, a test pins
 * them. FREE_n lines hold free positions; a new command takes one of them.
 */
public enum AbsApi {
    /** 0 登录认证 */
    DEV_LOGIN_AUTH("API_LoginAuth"),
    /** 1 设备厂商、型号 */
    DEV_GET_DEV_INFO("API_GetDevInfo"),
    /** 2 修改登录用户名 */
    DEV_LOGIN_MODIFY_AUTH_USER("API_ModifyAuthUser"),
    /** 3 修改登录(Wi-Fi)密码 */
    DEV_LOGIN_MODIFY_AUTH_PWD("API_ModifyAuthPwd"),
    /** 4 重启设备Wi-Fi */
    DEV_REBOOT_WIFI("API_RebootWifi"),
    /** 5 获取会话 */
    DEV_LOGIN_SESSION_REQ("API_GetSession"),
    /** 6 PIN校验 */
    DEV_AUTHENTICATION("API_Authentication"),
    /** 7 同步时间 */
    DEV_SET_DATE("API_SyncDate"),
    /** 8 路由器认证状态 */
    DEV_GET_ROUTER_STATUS("API_GetRouterStatus"),
    /** 9 设置设备uuid */
    DEV_SET_UUID("API_SetUuid"),
    /** 10 绑定手机 */
    DEV_SEND_PHONE_IMEI("API_SetPhoneImei"),
    /** 11 设备基本信息 */
    DEV_GET_BASE_INFO("API_GetBaseInfo"),
    /** 12 码率 */
    DEV_GET_BITRATE_INFO("API_GetBitrateInfo"),
    /** 13 模块状态 */
    DEV_GET_MODULE_STATE("API_GetModuleState"),
    /** 14 查询相机参数 */
    DEV_GENERAL_QUERY_PARAM("API_GeneralQuery"),
    /** 15 保存相机参数 */
    DEV_GENERAL_SAVE_PARAM("API_GeneralSave"),
    /** 16 语音播报开关 */
    DEV_SPERAKER_TURN("API_SpeakerTurn"),
    /** 17 升级包md5 */
    DEV_SEND_MD5_CODE("API_CheckMd5"),
    /** 18 分段升级包md5 */
    DEV_SEND_MD5_CODE_FOR_DEPART("API_CheckPartMd5"),
    /** 19 确认升级 */
    DEV_TEST_UPGRADE_CONFIRM("API_UpgradeConfirm"),
    /** 20 极速下载 */
    DEV_SUPER_DOWNLOAD("API_SuperDownload"),
    /** 21 回应呼叫请求 */
    DEV_OPR_CALLREQUEST_ACTION("API_CallRequestAction"),
    /** 22 FM音频回路 */
    DEV_GET_EQUIPFMAUDIOLOOP("API_GetEquipFmAudioLoop"),
    /** 23 同步 */
    DEV_GET_BANMASYNC("API_GetBanmaSync"),
    /** 24 设置升级信息 */
    DEV_SEND_SET_UPD_INFO("API_SetUpdInfo"),
    /** 25 查询升级信息 */
    DEV_GET_UPD_INFO("API_GetUpdInfo"),
    /** 26 HiCar SDK版本 */
    DEV_GET_HICAR_INFO("API_GetHicarInfo"),
    /** 27 事件文件列表 */
    RES_EVENT_QUERY("API_EventQuery"),
    /** 28 后摄事件文件列表 */
    RES_EVENT_QUERY_REAR("API_EventQueryRear"),
    /** 29 回放文件列表 */
    RES_PLAYBACK_QUERY("API_PlaybackQuery"),
    /** 30 删除设备文件 */
    RES_FILE_DELETE("API_FileDelete"),
    /** 31 格式化SD卡 */
    DEV_FORMAT_SDCARD("API_FormatSdcard"),
    /** 32 预览状态 */
    DEV_PREVIEW_STATUS("API_PreviewStatus"),
    /** 33 心跳 */
    DEV_HEARTBEAT("API_Heartbeat"),
    /** 34 设备所连Wi-Fi信息 */
    DEV_GET_WIFI_NET_INFO("API_GetWifiNetInfo"),
    /** 35 行车数据 */
    DEV_QUERY_DRIVE_DATA("API_QueryDriveData"),
    /** 36 运行时间 */
    DEV_QUERY_RUN_TIME("API_QueryRunTime"),
    /** 37 轨迹信息 */
    DEV_QUERY_TRACK_INFO("API_QueryTrackInfo"),
    /** 38 登录记录 */
    DEV_SEND_LOGON_INFO("API_SetLogonInfo"),
    /** 39 查询登录记录 */
    DEV_GetLogonInfo("API_GetLogonInfo"),
    /** 40 设备日志 */
    DEV_QUERY_CAMERA_LOG("API_QueryCameraLog"),
    /** 41 free */
    FREE_41(""),
    /** 42 free */
    FREE_42(""),
    /** 43 free */
    FREE_43(""),
    /** 44 free */
    FREE_44(""),
    /** 45 free */
    FREE_45(""),
    /** 46 free */
    FREE_46(""),
    /** 47 free */
    FREE_47(""),
    /** 48 free */
    FREE_48(""),
    /** 49 free */
    FREE_49(""),
    /** 50 free */
    FREE_50(""),
    /** 51 存储统计 */
    DEV_GET_STORAGE_STATIS("API_GetStorageStatis"),
    /** 52 free */
    FREE_52(""),
    /** 53 free */
    FREE_53(""),
    /** 54 free */
    FREE_54(""),
    /** 55 free */
    FREE_55(""),
    /** 56 查询s3授权 */
    DEV_S3_BUCKET_AUTH_GET("API_GetS3Auth"),
    /** 57 s3授权 */
    DEV_S3_BUCKET_AUTH_SET("API_SetS3Auth"),
    /** 58 free */
    FREE_58(""),
    /** 59 free */
    FREE_59(""),
    /** 60 free */
    FREE_60(""),
    /** 61 free */
    FREE_61(""),
    /** 62 Wi-Fi模式 */
    DEV_GET_WIFI_CAPACITY("API_GetWifiCapacity"),
    /** 63 free */
    FREE_63(""),
    /** 64 free */
    FREE_64(""),
    /** 65 SIM状态 */
    DEV_GET_SIM_STATE("API_GetSimState"),
    /** 66 4G状态 */
    DEV_GET_4G_CAMERA_STATUS("API_Get4GCameraStatus"),
    /** 67 free */
    FREE_67(""),
    /** 68 SIM暂停状态 */
    DEV_GET_SIM_PAUSE_STATE("API_GetSimPauseState"),
    /** 69 流量 */
    DEV_QUERY_FLOW("API_QueryFlow"),
    /** 70 测试日期 */
    DEV_GET_TEST_DATE("API_GetTestDate"),
    /** 71 共享状态 */
    DEV_GET_VOD_STATUS("API_GetVodStatus"),
    /** 72 free */
    FREE_72(""),
    /** 73 free */
    FREE_73(""),
    /** 74 网络流量信息 */
    DEV_GET_NET_DATA_INFO("API_GetNetDataInfo"),
    /** 75 停车事件 */
    DEV_GET_PARKING_EVENT_LIST("API_GetParkingEventList"),
    /** 76 设备故障信息 */
    DEV_QUERY_DEVICE_WARNING_MSG("API_QueryWarningMsg"),
    /** 77 清除故障信息 */
    DEV_DEVICE_WARNING_MSG_CLEAR("API_ClearWarningMsg"),
    /** 78 BI信息 */
    DEV_DEVICE_BI_MSG("API_QueryBiMsg"),
    /** 79 清除BI信息 */
    DEV_DEVICE_BI_MSG_CLEAR("API_ClearBiMsg"),
    /** 80 free */
    FREE_80(""),
    /** 81 ACC状态 */
    DEV_GET_CONNECT_ACC_STATUS("API_GetConnectAccStatus"),
    /** 82 单个文件大小 */
    DEV_QUERY_STORAGE_FILE_SIZE("API_QueryStorageFileSize"),
    /** 83 事件数量 */
    DEV_QUERY_EVENT_NUM("API_QueryEventNum"),
    /** 84 GPS/G-sensor刷新 */
    DEV_GET_GPS_GSENSOR_REFRESH("API_GetGpsGsensorRefresh"),
    /** 85 Wi-Fi名称密码 */
    DEV_QUERY_WIFI_SSID_PWD("API_QueryWifiSsidPwd"),
    /** 86 free */
    FREE_86(""),
    /** 87 free */
    FREE_87(""),
    /** 88 AR状态 */
    DEV_QUERY_AR_STATE("API_QueryARState");

    public final String cmdName;

    AbsApi(String cmdName) {
        this.cmdName = cmdName;
    }
}
