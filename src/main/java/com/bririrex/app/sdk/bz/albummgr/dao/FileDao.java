/*
 * Maps the rows of one album.db table to file objects and back. A subclass names the table and
 * creates the empty object; every query goes through query, which turns its arguments into strings
 * and sorts the rows newest first. Writes find a row by album id and camera file name, the same
 * pair the table holds unique, and save runs update first and inserts only when no row changed.
 */
package com.bririrex.app.sdk.bz.albummgr.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册文件表: the rows of one table of album.db, newest first. A row is found by its album and
 * the file's name on the camera. "Exist" files are downloaded and still on the phone.
 */
public abstract class FileDao<T extends VBaseFile> {
    /**
     * Starts with " AND", so it can only follow another condition; it keeps rows that are
     * downloaded and not deleted.
     */
    private static final String EXIST = " AND is_down_finish = 1 AND is_deleted = 0";
    private final AlbumDb db;
    private final String table;

    protected FileDao(AlbumDb db, String table) {
        this.db = db;
        this.table = table;
    }

    protected abstract T newFile();

    public List<T> queryAllExistByType(int type, long albumId) {
        // The arguments go in placeholder order, albumId then type; swapping them would match the
        // wrong columns.
        return query("album_id = ? AND type = ?" + EXIST, albumId, type);
    }

    public List<T> queryAllExistFave(boolean fave, long albumId) {
        // Booleans are passed as 1 or 0, because query would turn true into the string "true",
        // which the integer column never matches.
        return query("album_id = ? AND is_fave = ?" + EXIST, albumId, fave ? 1 : 0);
    }

    public List<T> queryDownAndUnDelByAlbumId(long albumId) {
        return query("album_id = ?" + EXIST, albumId);
    }

    /** 未下载或已删除 */
    public List<T> queryUndownAndDelByAlbumId(long albumId) {
        return query("album_id = ? AND (is_down_finish = 0 OR is_deleted = 1)", albumId);
    }

    public List<T> queryUndownByAlbumId(long albumId) {
        return query("album_id = ? AND is_down_finish = 0", albumId);
    }

    public List<T> queryByAlbumId(long albumId) {
        return query("album_id = ?", albumId);
    }

    public T queryByName(long albumId, String name) {
        // UNIQUE (album_id, name) allows at most one row, so the first result is the only one;
        // null when there is none.
        List<T> list = query("album_id = ? AND name = ?", albumId, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** 未下载(或已删除)的某类文件: the album's "not downloaded" pages */
    protected List<T> queryByAlbumIdAndType(long albumId, int type) {
        return query("album_id = ? AND type = ? AND (is_down_finish = 0 OR is_deleted = 1)", albumId, type);
    }

    public synchronized long insert(T file) {
        // SQLiteDatabase.insert returns -1 when the row cannot be written, for example on a
        // duplicate album and name, so file.id then becomes -1.
        file.id = db.getWritableDatabase().insert(table, null, toValues(file));
        return file.id;
    }

    /** 按相册和文件名更新; 0 when the file has no row */
    public synchronized int update(T file) {
        return db.getWritableDatabase().update(table, toValues(file), "album_id = ? AND name = ?",
                new String[]{String.valueOf(file.getAlbumsId()), file.getName()});
    }

    /** 有则更新, 无则插入 */
    public synchronized void save(T file) {
        // update and insert lock the same object as save, so no other write on this DAO gets
        // between the failed update and the insert.
        if (update(file) == 0) {
            insert(file);
        }
    }

    public synchronized int delete(T file) {
        return db.getWritableDatabase().delete(table, "album_id = ? AND name = ?",
                new String[]{String.valueOf(file.getAlbumsId()), file.getName()});
    }

    /** 删除相册里未下载或已删除的文件 */
    public synchronized int deleteUndownByAlbumId(long albumId) {
        return db.getWritableDatabase().delete(table, "album_id = ? AND (is_down_finish = 0 OR is_deleted = 1)",
                new String[]{String.valueOf(albumId)});
    }

    private List<T> query(String where, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Each value goes through String.valueOf, so a long album id 42 binds as "42".
            values[i] = String.valueOf(args[i]);
        }
        List<T> list = new ArrayList<T>();
        // The order matches VBaseFile.compareTo: newer createTime first, and the larger name first
        // when times are equal.
        Cursor c = db.getReadableDatabase().query(table, null, where, values, null, null, "create_time DESC, name DESC");
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            // The cursor is closed even when fromCursor throws on a missing column.
            c.close();
        }
        return list;
    }

    private ContentValues toValues(T f) {
        ContentValues v = new ContentValues();
        v.put("album_id", f.albumsId);
        v.put("name", f.name);
        v.put("local_url", f.localUrl);
        v.put("type", f.type);
        v.put("create_time", f.createTime);
        v.put("size", f.size);
        v.put("is_down_finish", f.isDownFinish ? 1 : 0);
        v.put("is_deleted", f.isDeleted ? 1 : 0);
        v.put("is_fave", f.isFave ? 1 : 0);
        v.put("is_associate", f.isAssociateFile ? 1 : 0);
        // Only videos write start_time and end_time; image rows leave both columns null.
        if (f instanceof VVideo) {
            v.put("start_time", ((VVideo) f).startTime);
            v.put("end_time", ((VVideo) f).endTime);
        }
        return v;
    }

    private T fromCursor(Cursor c) {
        T f = newFile();
        f.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        f.albumsId = c.getLong(c.getColumnIndexOrThrow("album_id"));
        f.name = c.getString(c.getColumnIndexOrThrow("name"));
        f.localUrl = c.getString(c.getColumnIndexOrThrow("local_url"));
        f.type = c.getInt(c.getColumnIndexOrThrow("type"));
        f.createTime = c.getLong(c.getColumnIndexOrThrow("create_time"));
        f.size = c.getLong(c.getColumnIndexOrThrow("size"));
        // Flags are stored as 1 or 0; any other value reads back as false.
        f.isDownFinish = c.getInt(c.getColumnIndexOrThrow("is_down_finish")) == 1;
        f.isDeleted = c.getInt(c.getColumnIndexOrThrow("is_deleted")) == 1;
        f.isFave = c.getInt(c.getColumnIndexOrThrow("is_fave")) == 1;
        f.isAssociateFile = c.getInt(c.getColumnIndexOrThrow("is_associate")) == 1;
        if (f instanceof VVideo) {
            ((VVideo) f).startTime = c.getLong(c.getColumnIndexOrThrow("start_time"));
            ((VVideo) f).endTime = c.getLong(c.getColumnIndexOrThrow("end_time"));
        }
        return f;
    }
}
