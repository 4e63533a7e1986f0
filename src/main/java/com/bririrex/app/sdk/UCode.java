package com.bririrex.app.sdk;

/**
 * Result codes of the network checks (NetworkMgr hands them to NetworkConnectListener).
 */
public interface UCode {
    int OK = 65792;
    int TIMEOUT = 65796;
    int CANCEL = 65801;
    int EXCEPTION = 65808;
}
