// Stand-in for the RePlugin plug-in framework's PluginProviderClient: provider calls go straight
// to the context's ContentResolver.
package com.qihoo360.replugin.loader.p;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class PluginProviderClient {

    public static Uri insert(Context c, Uri uri, ContentValues values) {
        return c.getContentResolver().insert(uri, values);
    }
}
