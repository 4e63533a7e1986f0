package com.fennera.ddppluginmain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bririrex.app.sdk.utils.VLog;

public class RemoteControlService extends Service {

    private final String TAG="RemoteControlService";
    @Override
    public void onCreate() {
        super.onCreate();
        VLog.i(TAG,"onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        VLog.i(TAG,"onBind");
        return new PluginServiceBinder(this);
    }

    /**
     * Called when all clients have disconnected from a particular interface
     * published by the service.  The default implementation does nothing and
     * returns false.
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to {@link android.content.Context#bindService
     *               Context.bindService}.  Note that any extras that were included with
     *               the Intent at that point will <em>not</em> be seen here.
     * @return Return true if you would like to have the service's
     * {@link #onRebind} method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        VLog.i(TAG,"onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Called when new clients have connected to the service, after it had
     * previously been notified that all had disconnected in its
     * {@link #onUnbind(Intent)}.  This will only be called if the implementation
     * of {@link #onUnbind(Intent)} was overridden to return true.
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to {@link android.content.Context#bindService
     *               Context.bindService}.  Note that any extras that were included with
     *               the Intent at that point will <em>not</em> be seen here.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}
