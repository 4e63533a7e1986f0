package com.bririrex.app.ui.util;

import com.bririrex.app.sdk.UCode;

/**
 * 网络连接监听器
 */
public abstract class NetworkConnectListener implements UCode {

    /**
     * 错误信息码
     * 
     * @see {@link UCode}
     */
    private int uCode = 0;

    /**
     * Holds a UCode value; NetworkMgr sets it before onException and onConnectResult run, and 0
     * means it has not been set.
     */
    public void setUCode(int uCode) {
        this.uCode = uCode;
    }

    /**
     * 获取连接错误码
     */
    public int getUCode() {
        return uCode;
    }

    /**
     * 网络连接结果
     * 
     * @param hasInternetNet
     *            内网是否正常
     * @param hasWifiConnected
     *            是否连接了WIFI
     */
    public abstract void onConnectResult(boolean hasInternetNet, boolean hasWifiConnected);

    /**
     * 是否正在连接
     *
     * @return 返回true表示正在连接，否则未连接
     */
    public abstract boolean onConnecting();

    /**
     * 网络连接错误回调
     * 
     * @param retCode
     *            错误码
     * @see {@link UCode}
     */
    public abstract void onException(int retCode);

    /**
     * 网络连接预处理
     * 
     * @param hasInternetNet
     *            内网环境
     * @param hasWifiConnected
     *            是否连接了WIFI
     * @return 返回true表示不再继续进行联网处理，否则继续
     */
    public abstract boolean onPreConn(boolean hasInternetNet, boolean hasWifiConnected);
}
