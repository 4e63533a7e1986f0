/*
 * Logs the error code and message from a cloud reply body and returns that code; it parses the
 * body with a fixed status of 200.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import com.bririrex.app.sdk.bz.devnet.api.ServerRst;
import com.bririrex.app.sdk.utils.VLog;

/**
 * @类描述：云服务应答处理
 */
public class ServerUtils {

    private static final String TAG = "ServerUtils";

    /**
     * 记录失败应答的错误码与信息
     *
     * @return 错误码
     */
    public static int handleErrRsp(String body) {
        ServerRst rst = ServerRst.makeJson(200, body);
        VLog.e(TAG, "server error code:" + rst.code + ",msg:" + rst.msg);
        return rst.code;
    }
}
