package com.bririrex.app.sdk.transport.model;

/**
 * A device's answer: faultNo 0 is success; cusObj carries what a handler read out for the caller.
 */
public class RspMsg {
    public int faultNo;
    public Object device;
    public Object cusObj;
}
