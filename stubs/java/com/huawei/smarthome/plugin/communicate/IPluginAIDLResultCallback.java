// Stand-in for the smart-home host SDK's result callback (com.huawei.smarthome.plugin.communicate):
// the host answers every plug-in request through one of these two methods.
package com.huawei.smarthome.plugin.communicate;

public interface IPluginAIDLResultCallback {

    void onSuccess(int code, String msg, String data);

    void onFailure(int code, String msg, String data);
}
