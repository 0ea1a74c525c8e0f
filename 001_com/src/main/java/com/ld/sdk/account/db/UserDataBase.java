/*
 * SQLite store of login records, one row per userName, each holding the whole Session as Gson
 * JSON. update writes with REPLACE, which deletes the old row and inserts a new one with a higher
 * _id, so reading in _id DESC order lists the latest save first. Reads turn each row back into a
 * Session. getSessionByCursor instead builds Sessions from another cursor's named columns. The
 * record methods synchronize on the single shared instance.
 */
package com.ld.sdk.account.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.utils.ProviderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地登录记录（每个账号一条，最近登录的在前）
 */
public class UserDataBase extends SQLiteOpenHelper {
    private static final String DB_NAME = "ld_sdk_user.db";
    private static final String TABLE = "user_session";
    private static UserDataBase instance;
    private final Gson mGson = new Gson();

    private UserDataBase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized UserDataBase getInstance(Context context) {
        if (instance == null) {
            // Keeps only the application context, so the singleton does not hold on to an
            // activity.
            instance = new UserDataBase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on userName turns a second save of the same account into a
        // REPLACE. AUTOINCREMENT keeps _id rising even after rows are deleted, which the
        // newest-first ordering depends on.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userName TEXT UNIQUE, session TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 所有登录记录，最近保存的在前
     */
    public synchronized Session[] getAllSessions() {
        // An empty table gives an empty array, never null.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"session"}, null, null, null, null, "_id DESC");
        return readSessions(cursor);
    }

    public synchronized Session getSessionByUserName(String userName) {
        if (userName == null) {
            return null;
        }
        // userName is unique, so at most one row matches; that row is returned, or null if none
        // matches.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"session"}, "userName=?", new String[]{userName}, null, null, null);
        Session[] sessions = readSessions(cursor);
        return sessions.length > 0 ? sessions[0] : null;
    }

    /**
     * 保存登录记录，同一账号覆盖旧记录并排到最前
     */
    public synchronized void update(Session session) {
        // Records without a user name are skipped, since there is no key to replace them by.
        if (session == null || session.userName == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("userName", session.userName);
        values.put("session", mGson.toJson(session));
        // Example: with rows _id 1 to 5, saving the account stored at _id 3 deletes that row and
        // inserts it as _id 6, so it now comes first.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteByUserName(String userName) {
        getWritableDatabase().delete(TABLE, "userName=?", new String[]{userName});
    }

    /**
     * 读取雷电游戏中心共享的账号（列见 ProviderUtils）
     */
    public Session[] getSessionByCursor(Cursor cursor) {
        // A null cursor returns null, whereas a cursor with no rows returns an empty array. The
        // cursor is always closed here, so callers must not use it afterwards.
        if (cursor == null) {
            return null;
        }
        List<Session> sessions = new ArrayList<Session>();
        try {
            while (cursor.moveToNext()) {
                Session session = new Session();
                session.userName = ProviderUtils.getString(cursor, "userName");
                session.password = ProviderUtils.getString(cursor, "password");
                session.loginInfo = ProviderUtils.getString(cursor, "loginInfo");
                // The userid column becomes sessionId.
                session.sessionId = ProviderUtils.getString(cursor, "userid");
                session.avatarUrl = ProviderUtils.getString(cursor, "portrait_url");
                session.mobile = ProviderUtils.getString(cursor, "phoneNumber");
                String loginWay = ProviderUtils.getString(cursor, "loginWay");
                // A missing loginWay becomes 0; a non-numeric value throws NumberFormatException,
                // after the finally block has closed the cursor.
                session.loginWay = loginWay == null ? 0 : Integer.parseInt(loginWay);
                // Every record read this way is marked as allowed to auto-login.
                session.autoLogin = 1;
                sessions.add(session);
            }
        } finally {
            cursor.close();
        }
        return sessions.toArray(new Session[0]);
    }

    private Session[] readSessions(Cursor cursor) {
        List<Session> sessions = new ArrayList<Session>();
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the only selected column, session, and holds one Session as JSON.
                sessions.add(mGson.fromJson(cursor.getString(0), Session.class));
            }
        } finally {
            cursor.close();
        }
        return sessions.toArray(new Session[0]);
    }
}
