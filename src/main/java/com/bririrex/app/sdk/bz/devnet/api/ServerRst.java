/*
 * Parses a cloud service reply body into code, msg and result, next to the HTTP status. Success
 * needs status 200 and code 0.
 */
package com.bririrex.app.sdk.bz.devnet.api;

import org.json.JSONObject;

/**
 * @类描述：云服务应答 {"code":0,"msg":"..","result":..}，code 为 0 且 http 200 为成功
 */
public class ServerRst {

    public int httpCode;
    public int code = -1;
    public String msg;
    public Object result;

    public static ServerRst makeJson(int httpCode, String body) {
        ServerRst rst = new ServerRst();
        rst.httpCode = httpCode;
        try {
            JSONObject json = new JSONObject(body);
            rst.code = json.optInt("code", -1);
            rst.msg = json.optString("msg");
            Object result = json.opt("result");
            // A JSON null result is stored as Java null.
            rst.result = result == JSONObject.NULL ? null : result;
        } catch (Exception e) {
            rst.msg = body;
        }
        return rst;
    }

    public boolean isSuccess() {
        return httpCode == 200 && code == 0;
    }
}
