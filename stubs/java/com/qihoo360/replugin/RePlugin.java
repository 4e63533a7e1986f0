// Stand-in for the RePlugin plug-in framework's RePlugin class: the plug-in's context is the
// application context here, since the plug-in runs as its own application.
package com.qihoo360.replugin;

import android.content.Context;

import com.bririrex.app.VApplication;

public class RePlugin {

    public static Context getPluginContext() {
        return VApplication.getContext().getApplicationContext();
    }
}
