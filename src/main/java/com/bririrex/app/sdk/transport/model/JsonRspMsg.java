package com.bririrex.app.sdk.transport.model;

import org.json.JSONObject;

/**
 * A device's answer with its JSON data.
 */
public class JsonRspMsg extends RspMsg {
    public JSONObject jsonRstData;
}
