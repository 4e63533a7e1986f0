/*
 * Builds the cloud endpoint strings from ServerApiPre's micro prefix plus "v1/", fixing them once
 * at class load; an empty base property yields paths starting with "/micro/v1/".
 */
package com.bririrex.app.sdk.bz.usermgr;

/**
 * @类描述：云服务接口 v1
 */
public class ServerApiV1 {

    private static final String V1 = ServerApiPre.SERVER_MICRO_URL_PRE + "v1/";

    /** 用授权码换取 openId 与 session */
    public static final String GET_HUAWEI_OPENID = V1 + "oauth/getOpenId";

    /** 最后一次上传的行程数据 */
    public static final String GET_LAST_JOURNEY_DATA = V1 + "journey/getLastData";

    /** 上传行程数据 */
    public static final String REPORT_JOURNEY_DATA = V1 + "journey/report";

    /** 查询设备固件新版本 */
    public static final String CHECK_FIRMWARE_VERSION = V1 + "firmware/checkVersion";
}
