/*
 * Implements DbHelper over one SQLite table holding one row per download id, written from a
 * DownloadModel and read back into one. Every operation goes through run, which opens the writable
 * database when asked and turns any failure into a logged null, so a broken database acts like an
 * empty one. insert replaces any row with the same id. update and updateProgress change an
 * existing row only, and updateProgress also stamps the write time that getUnwantedModels later
 * compares with a cutoff.
 */
package com.ld.sdk.common.downloader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps download state in a SQLite table, so a download started again after a failure or a restart
 * resumes from what is on disk. Values go in as parameters.
 */
public class AppDbHelper implements DbHelper {
    private static final String TAG = "DownloaderDb";
    private static final String DATABASE_NAME = "ld_downloader.db";
    private static final String TABLE = "downloads";
    private static final String ID = "id";
    private static final String URL = "url";
    private static final String ETAG = "etag";
    private static final String DIR_PATH = "dir_path";
    private static final String FILE_NAME = "file_name";
    private static final String TOTAL_BYTES = "total_bytes";
    private static final String DOWNLOADED_BYTES = "downloaded_bytes";
    private static final String LAST_MODIFIED_AT = "last_modified_at";
    /**
     * Milliseconds in a day, 86,400,000. It is a long, so days * DAY_MS is computed in long: 30
     * days gives 2,592,000,000, which would not fit in an int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final SQLiteOpenHelper openHelper;

    public AppDbHelper(Context context) {
        // Version 1. The file is opened on the first getWritableDatabase call, not here, and
        // onCreate runs when that call finds no database.
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // id is an INTEGER PRIMARY KEY, so a second row with the same id is a conflict,
                // which insert settles by replacing the row.
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + URL + " TEXT, "
                        + ETAG + " TEXT, " + DIR_PATH + " TEXT, " + FILE_NAME + " TEXT, " + TOTAL_BYTES + " INTEGER, "
                        + DOWNLOADED_BYTES + " INTEGER, " + LAST_MODIFIED_AT + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public void insert(DownloadModel model) {
        // CONFLICT_REPLACE lets a download that starts again without finding its row write a fresh
        // row over any stale one.
        run(db -> db.insertWithOnConflict(TABLE, null, toValues(model), SQLiteDatabase.CONFLICT_REPLACE));
    }

    @Override
    public void update(DownloadModel model) {
        // Changes nothing if no row has this id: update never inserts.
        run(db -> db.update(TABLE, toValues(model), ID + " = ?", idArgs(model.id)));
    }

    @Override
    public void updateProgress(int id, long downloadedBytes, long totalBytes) {
        ContentValues values = new ContentValues();
        values.put(DOWNLOADED_BYTES, downloadedBytes);
        values.put(TOTAL_BYTES, totalBytes);
        // Every progress save renews the write time, so a download still being written or paused
        // recently stays out of getUnwantedModels.
        values.put(LAST_MODIFIED_AT, System.currentTimeMillis());
        run(db -> db.update(TABLE, values, ID + " = ?", idArgs(id)));
    }

    @Override
    public DownloadModel find(int id) {
        List<DownloadModel> models = query(ID + " = ?", idArgs(id));
        // null both when no row matched and when the database failed, so callers treat both as "no
        // saved state".
        return models == null || models.isEmpty() ? null : models.get(0);
    }

    @Override
    public void remove(int id) {
        run(db -> db.delete(TABLE, ID + " = ?", idArgs(id)));
    }

    @Override
    public void clear() {
        run(db -> db.delete(TABLE, null, null));
    }

    /**
     * The downloads not written for at least the given number of days; null if the database failed.
     */
    @Override
    public List<DownloadModel> getUnwantedModels(int days) {
        // Example: with days 30 at time N, rows written at or before N - 2,592,000,000 are
        // returned.
        long before = System.currentTimeMillis() - days * DAY_MS;
        // The cutoff is bound as text, but the column has INTEGER affinity, so SQLite compares the
        // two as numbers.
        return query(LAST_MODIFIED_AT + " <= ?", new String[]{String.valueOf(before)});
    }

    private List<DownloadModel> query(String selection, String[] selectionArgs) {
        return run(db -> {
            List<DownloadModel> models = new ArrayList<>();
            // try-with-resources closes the cursor even when getColumnIndexOrThrow throws; that
            // exception reaches run, and the whole query gives null.
            try (Cursor cursor = db.query(TABLE, null, selection, selectionArgs, null, null, null)) {
                while (cursor.moveToNext()) {
                    DownloadModel model = new DownloadModel();
                    model.id = cursor.getInt(cursor.getColumnIndexOrThrow(ID));
                    model.url = cursor.getString(cursor.getColumnIndexOrThrow(URL));
                    model.eTag = cursor.getString(cursor.getColumnIndexOrThrow(ETAG));
                    model.dirPath = cursor.getString(cursor.getColumnIndexOrThrow(DIR_PATH));
                    model.fileName = cursor.getString(cursor.getColumnIndexOrThrow(FILE_NAME));
                    model.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(TOTAL_BYTES));
                    model.downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DOWNLOADED_BYTES));
                    model.lastModifiedAt = cursor.getLong(cursor.getColumnIndexOrThrow(LAST_MODIFIED_AT));
                    models.add(model);
                }
            }
            // An empty list means nothing matched, which is not the same as null, the failed case.
            return models;
        });
    }

    /**
     * The saved state only lets a download resume, so a database that cannot be opened or written
     * (full disk, no SQLite library) is logged and treated as empty; the download goes on.
     */
    private <T> T run(Op<T> op) {
        try {
            // Called on every operation; SQLiteOpenHelper keeps the database it opened and hands
            // it back on later calls.
            return op.run(openHelper.getWritableDatabase());
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "download database failed", e);
            return null;
        }
    }

    /**
     * Lets each operation be a lambda on the open database. Results of insert, update and delete
     * come back boxed and are ignored.
     */
    private interface Op<T> {
        T run(SQLiteDatabase db);
    }

    /**
     * Writes every column, id included, so insert and update both store the whole row. Null
     * strings are stored as NULL.
     */
    private static ContentValues toValues(DownloadModel model) {
        ContentValues values = new ContentValues();
        values.put(ID, model.id);
        values.put(URL, model.url);
        values.put(ETAG, model.eTag);
        values.put(DIR_PATH, model.dirPath);
        values.put(FILE_NAME, model.fileName);
        values.put(TOTAL_BYTES, model.totalBytes);
        values.put(DOWNLOADED_BYTES, model.downloadedBytes);
        values.put(LAST_MODIFIED_AT, model.lastModifiedAt);
        return values;
    }

    private static String[] idArgs(int id) {
        // Ids are bound as text for the "id = ?" selections.
        return new String[]{String.valueOf(id)};
    }
}
