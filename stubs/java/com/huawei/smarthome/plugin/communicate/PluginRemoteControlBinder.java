// Stand-in for the smart-home host SDK's remote-control binder: the binder a plug-in service
// returns from onBind; the host calls call() with a JSON request.
package com.huawei.smarthome.plugin.communicate;

import android.os.Binder;
import android.os.RemoteException;

public abstract class PluginRemoteControlBinder extends Binder {

    public PluginRemoteControlBinder() {
    }

    public abstract void call(String paramJsonString, IRemoteControlCallback listener) throws RemoteException;
}
