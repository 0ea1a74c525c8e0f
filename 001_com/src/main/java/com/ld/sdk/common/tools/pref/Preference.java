/*
 * Reads and writes values in one SharedPreferences file, chosen by the name given to the
 * constructor. Every accessor goes through getSharedPreferences, which uses the application
 * context when there is one. When the context is null, getters return their default (null for the
 * string set), hasKey returns false and setters do nothing. Strings, string sets and removePre
 * write with apply, which does not wait. The boolean, int, float and long setters, clearPreference
 * and clearKey use commit, which blocks until the write ends. The class also holds shared key-name
 * constants.
 */
package com.ld.sdk.common.tools.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

/**
 * 封装SharedPreferences
 */
public class Preference {

    private static final String TAG = "Preference";

    /**
     * Name of the preferences file. Two instances built with the same name read and write the same
     * stored data.
     */
    private String name;

    public Preference(String name) {
        this.name = name;
    }

    /**
     * Returns defaultValue both when the context is null and when the key is absent, so callers
     * cannot tell these cases apart.
     */
    public String getPrefString(Context context, final String key,
            final String defaultValue) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return defaultValue;
        }
        return prf.getString(key, defaultValue);
    }

    /**
     * apply() returns before the write reaches disk.
     */
    public void setPrefString(Context context, final String key,
            final String value) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return;
        }
        prf.edit().putString(key, value).apply();
    }

    /**
     * Returns null both for a null context and for a missing key.
     */
    public Set getPrefStringSet(Context context,final String key){
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return null;
        }
        return prf.getStringSet(key,null);
    }

    public void setPrefStringSet(Context context,final String key,Set values){
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return;
        }
        prf.edit().putStringSet(key,values).apply();
    }

    /**
     * Removes the key the same way as clearKey, but applies without waiting, while clearKey blocks
     * on commit.
     */
    public void removePre(Context context,String key){
        SharedPreferences prf = getSharedPreferences(context);
        if(null==prf){
            return;
        }
        prf.edit().remove(key).apply();
    }

    public boolean getPrefBoolean(Context context, final String key,
            final boolean defaultValue) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return defaultValue;
        }
        return prf.getBoolean(key, defaultValue);
    }

    public boolean hasKey(Context context, final String key) {
        SharedPreferences prf = getSharedPreferences(context);
        return prf != null && prf.contains(key);
    }

    /**
     * Only setter that catches Throwable. A failure inside commit is printed and dropped, so the
     * caller never sees it.
     */
    public void setPrefBoolean(Context context, final String key,
            final boolean value) {
    	try {
    		 SharedPreferences prf = getSharedPreferences(context);
             if (prf == null) {
                 return;
             }
             prf.edit().putBoolean(key, value).commit();
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
        
    }

    public void setPrefInt(Context context, final String key, final int value) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return;
        }
        // commit blocks until the write ends. Its boolean result is discarded, so a failed write
        // goes unnoticed here.
        prf.edit().putInt(key, value).commit();
    }

    public int getPrefInt(Context context, final String key,
            final int defaultValue) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return defaultValue;
        }
        return prf.getInt(key, defaultValue);
    }

    public void setPrefFloat(Context context, final String key, final float value) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return;
        }
        prf.edit().putFloat(key, value).commit();
    }

    public float getPrefFloat(Context context, final String key,
                                    final float defaultValue) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return defaultValue;
        }
        return prf.getFloat(key, defaultValue);
    }

    public void setPrefLong(Context context, final String key, final long value) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return;
        }
        prf.edit().putLong(key, value).commit();
    }

    public long getPrefLong(Context context, final String key,
            final long defaultValue) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return defaultValue;
        }
        return prf.getLong(key, defaultValue);
    }

    public void clearPreference(Context context) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return;
        }
        final SharedPreferences.Editor editor = prf.edit();
        // Clears every key in this file only. Files with other names are untouched.
        editor.clear();
        editor.commit();
    }

    public void clearKey(Context context, String key) {
        SharedPreferences prf = getSharedPreferences(context);
        if (prf == null) {
            return;
        }
        final SharedPreferences.Editor editor = prf.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Every accessor resolves the file here. A null context logs a warning that names the file and
     * yields null. MODE_PRIVATE keeps the file private to the app.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        final Context safeContext = getSafeContext(context);
        if (safeContext == null) {
            Log.w(TAG, "getSharedPreferences skipped because context is null for " + name);
            return null;
        } else {
            return safeContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    private Context getSafeContext(Context context) {
        if (context == null) {
            return null;
        }
        final Context applicationContext = context.getApplicationContext();
        // Uses the given context when getApplicationContext returns null.
        return applicationContext != null ? applicationContext : context;
    }

    /**
     * Key-name constants. The key a value is stored under is only this string, so the same
     * constant reads back the same entry from any instance with the same file name.
     */
    public static final String LOGIN_TIME = "need_alarm_login_time";

    public static final String USER_IS_LOGIN_RECORD = "user_is_login_record";

    public static final String PHONE_STATE_PERMISSION = "phone_state_permission";

    public static final String GIFT_TAG = "giftSet";

    public static final String MSG_TAG = "msgSet";

    public static final String COUPON_TAG = "couponSet";

    public static final String MY_GIFT_TAG = "myGiftSet";

    public static final String DIALOG_MSG_TAG = "dialogMsgSet";

    public static final String DIALOG_COUPON_TAG = "dialogCouponSet";

    public static final String DIALOG_ERERYDAY_MSG_TAG = "dialogEveryDayMsgSet";

    public static final String INVISIBLE_USERINFO = "Invisible_UserInfo";

    public static final String DATA_REPORT_STRATEGY = "data_report_strategy";
}
