package com.bririrex.app.sdk.bz.albummgr.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 相册数据库 "album.db": the tables image and video, one row per file of a device's album
 * (a file on the camera, downloaded or not).
 */
public class AlbumDb extends SQLiteOpenHelper {
    public static final String DB_NAME = "album.db";
    private static final int DB_VERSION = 1;

    public AlbumDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{ImageDao.TABLE, VideoDao.TABLE}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER,"
                    + " name TEXT, local_url TEXT, type INTEGER, create_time INTEGER, size INTEGER,"
                    + " is_down_finish INTEGER, is_deleted INTEGER, is_fave INTEGER, is_associate INTEGER,"
                    + " start_time INTEGER, end_time INTEGER, UNIQUE (album_id, name))");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
