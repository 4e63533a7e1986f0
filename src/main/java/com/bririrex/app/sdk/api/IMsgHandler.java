package com.bririrex.app.sdk.api;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;

import org.json.JSONObject;

/**
 * What RemoteOptor asks of the command layer: the wire command, the body to send, the reading of
 * a reply, and the handling of a message the camera pushed.
 */
public interface IMsgHandler {
    String getRealCmd(AbsApi apiType);

    String getSendCmdDetail(AbsApi apiType, SendMsg sendMsg);

    void handleSynMsg(AbsApi apiType, RspMsg rspMsg);

    void handleMailMsg(Device dev, Object mailMsg, JSONObject jsonObj);
}
