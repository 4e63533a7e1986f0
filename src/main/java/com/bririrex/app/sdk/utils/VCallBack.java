package com.bririrex.app.sdk.utils;

/**
 * A result handed back to the caller; what param holds is set by each call.
 */
public interface VCallBack {
    Object callBack(Object param);
}
