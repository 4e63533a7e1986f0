package com.bririrex.app.sdk.transport.model;

/**
 * A command on its way to a device: the device and the caller's parameter (the handler turns it
 * into the body).
 */
public class SendMsg {
    public Object device;
    public Object paramObj;
}
