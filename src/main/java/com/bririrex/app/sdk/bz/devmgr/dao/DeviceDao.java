/*
 * Maps Device fields to one SQLite table whose schema is built from two column-name arrays.
 * onCreate turns them into TEXT and INTEGER columns, toValues fills them by position, and
 * fromCursor reads them back by name. Every lookup goes through the private query(), which orders
 * rows by _id, so the single-row finders return the oldest match. Writes and query() are
 * synchronized on the DAO.
 */
package com.bririrex.app.sdk.bz.devmgr.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored devices, SQLite "device.db". A device's row is found by its host device id, or by
 * its MAC address while it has none (as Device.equals).
 */
public class DeviceDao extends SQLiteOpenHelper {
    private static final String TAG = "DeviceDao";
    public static final String DB_NAME = "device.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the table as it is;
     * onCreate runs only when the database is new.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "device";

    /**
     * toValues pairs these names with its texts array by index, so a new column needs its field at
     * the same position there and a read in fromCursor.
     */
    private static final String[] TEXT_COLUMNS = {"device_id", "mac_addr", "dev_uuid", "ssid", "wifi_pwd",
            "ble_mac", "device_name", "model", "version", "display_version", "sn", "order_num", "emmc",
            "binded_phone", "hicar_sdk_version", "pin", "edog_version"};
    /**
     * Paired by index with the ints array in toValues, in the same way as the text columns.
     */
    private static final String[] INT_COLUMNS = {"is_auto_down", "is_auto_down_bg", "local_max_storage",
            "wifi_mode", "network_type", "gps_refresh", "gsensor_refresh"};

    public DeviceDao(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the autoincrement key that query() sorts by; the two arrays then add 17 TEXT and
        // 7 INTEGER columns.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String c : TEXT_COLUMNS) {
            sql.append(", ").append(c).append(" TEXT");
        }
        for (String c : INT_COLUMNS) {
            sql.append(", ").append(c).append(" INTEGER");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Device> queryAll() {
        return query(null, null);
    }

    public Device queryDeviceByDeviceId(String deviceId) {
        // Exact match; when several rows share the id, the first by _id wins.
        List<Device> list = query("device_id = ?", new String[]{deviceId});
        return list.isEmpty() ? null : list.get(0);
    }

    public Device queryDeviceByMac(String mac) {
        // COLLATE NOCASE ignores letter case, as Device.equals compares MACs with
        // equalsIgnoreCase.
        List<Device> list = query("mac_addr = ? COLLATE NOCASE", new String[]{mac});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Always adds a new row, even if the device already has one; returns the row id, or -1 on
     * error as SQLiteDatabase.insert does.
     */
    public synchronized long insert(Device dev) {
        return getWritableDatabase().insert(TABLE, null, toValues(dev));
    }

    /**
     * Writes the device over its row; 0 when it has no row.
     */
    public synchronized int update(Device dev) {
        // When an id is set it alone picks the row, so the MAC is never used for that device.
        if (!StringUtils.isEmpty(dev.deviceId)) {
            return getWritableDatabase().update(TABLE, toValues(dev), "device_id = ?", new String[]{dev.deviceId});
        }
        if (!StringUtils.isEmpty(dev.macAddr)) {
            // With no id, only rows that also have no id and carry this MAC in any letter case are
            // updated, matching the fallback in Device.equals.
            return getWritableDatabase().update(TABLE, toValues(dev), "(device_id IS NULL OR device_id = '') AND mac_addr = ? COLLATE NOCASE",
                    new String[]{dev.macAddr});
        }
        // With neither key set there is nothing to match, so no row is touched.
        return 0;
    }

    private synchronized List<Device> query(String selection, String[] args) {
        List<Device> list = new ArrayList<Device>();
        // Null columns selects every column; sorting by _id keeps results in insertion order.
        Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, "_id");
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            // Closing in finally releases the cursor even when fromCursor throws on a missing
            // column.
            c.close();
        }
        return list;
    }

    private ContentValues toValues(Device dev) {
        ContentValues v = new ContentValues();
        String[] texts = {dev.deviceId, dev.macAddr, dev.devUuid, dev.ssid, dev.wifiPwd, dev.bleMac, dev.deviceName,
                dev.model, dev.version, dev.displayVersion, dev.sn, dev.orderNum, dev.emmc, dev.bindedPhoneFlag,
                dev.hicarSdkVersion, dev.pin, dev.eDogVersion};
        for (int i = 0; i < texts.length; i++) {
            v.put(TEXT_COLUMNS[i], texts[i]);
        }
        // Booleans are stored as 1 or 0; fromCursor reads only 1 back as true.
        int[] ints = {dev.isAutoDown ? 1 : 0, dev.isAutoDownFileOnBgRun ? 1 : 0, dev.localMaxStorage,
                dev.capacity.wifiMode, dev.capacity.networkType, dev.gpsRefreshTime, dev.gsensorRefreshTime};
        for (int i = 0; i < ints.length; i++) {
            v.put(INT_COLUMNS[i], ints[i]);
        }
        return v;
    }

    private Device fromCursor(Cursor c) {
        Device dev = new Device();
        dev.deviceId = text(c, "device_id");
        dev.macAddr = text(c, "mac_addr");
        dev.devUuid = text(c, "dev_uuid");
        dev.ssid = text(c, "ssid");
        dev.wifiPwd = text(c, "wifi_pwd");
        dev.bleMac = text(c, "ble_mac");
        dev.deviceName = text(c, "device_name");
        dev.model = text(c, "model");
        dev.version = text(c, "version");
        dev.displayVersion = text(c, "display_version");
        dev.sn = text(c, "sn");
        dev.orderNum = text(c, "order_num");
        dev.emmc = text(c, "emmc");
        dev.bindedPhoneFlag = text(c, "binded_phone");
        dev.hicarSdkVersion = text(c, "hicar_sdk_version");
        dev.pin = text(c, "pin");
        dev.eDogVersion = text(c, "edog_version");
        dev.isAutoDown = integer(c, "is_auto_down") == 1;
        dev.isAutoDownFileOnBgRun = integer(c, "is_auto_down_bg") == 1;
        dev.localMaxStorage = integer(c, "local_max_storage");
        dev.capacity.wifiMode = integer(c, "wifi_mode");
        dev.capacity.networkType = integer(c, "network_type");
        dev.gpsRefreshTime = integer(c, "gps_refresh");
        dev.gsensorRefreshTime = integer(c, "gsensor_refresh");
        return dev;
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
        // table.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }
}
