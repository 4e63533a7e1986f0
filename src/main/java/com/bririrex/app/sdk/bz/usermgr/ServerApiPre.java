package com.bririrex.app.sdk.bz.usermgr;

/**
 * @类描述：云服务地址前缀，根地址取自设置 dashcam.cloud.url
 */
public class ServerApiPre {

    /** 云服务根地址，如 http://host:port */
    public static final String SERVER_URL = System.getProperty("dashcam.cloud.url", "").replaceAll("/+$", "");

    /** 微服务接口前缀 */
    public static final String SERVER_MICRO_URL_PRE = SERVER_URL + "/micro/";
}
