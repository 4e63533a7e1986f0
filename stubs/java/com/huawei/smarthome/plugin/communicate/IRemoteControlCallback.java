// Stand-in for the smart-home host SDK's remote-control callback (an AIDL interface in the host):
// the plug-in answers the host's remote calls through it.
package com.huawei.smarthome.plugin.communicate;

import android.os.RemoteException;

public interface IRemoteControlCallback {

    void onSuccess(int code, String msg, String data) throws RemoteException;

    void onFailure(int code, String msg, String data) throws RemoteException;
}
