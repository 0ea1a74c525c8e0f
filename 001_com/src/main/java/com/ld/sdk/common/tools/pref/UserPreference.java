/*
 * Lazily builds one shared holder of three Preference objects, each bound to its own file name
 * (user, device and util data). The static getters hand out these objects, so all callers share
 * the same three files.
 */
package com.ld.sdk.common.tools.pref;

public class UserPreference {
    /**
     * Lock object guarding the one-time creation of instance.
     */
    private static final Object KEY = new Object();
    private static UserPreference instance;

    private String PREF_FILE_USER = "ldsdk_user_pref_file";

    private String PREF_FILE_DEVICE = "ldsdk_device_pref_file";

    private String PREF_FILE_SPUTIL = "ldsdk_sputil_pref_file";

    private Preference preferenceUser;

    private Preference preferenceDevice;

    private Preference preferenceSpUtils;

    private UserPreference() {
        preferenceUser = new Preference(PREF_FILE_USER);
        preferenceDevice = new Preference(PREF_FILE_DEVICE);
        preferenceSpUtils = new Preference(PREF_FILE_SPUTIL);
    }

    /**
     * 单例
     */
    private static UserPreference getInstance() {
        // The outer check skips locking once instance exists. The inner check stops a second
        // thread that waited on the lock from building another instance.
        if (instance == null) {
            synchronized (KEY) {
                if (instance == null) {
                    instance = new UserPreference();
                }
            }
        }
        return instance;
    }

    public static Preference getUserPreference() {
        return getInstance().preferenceUser;
    }

    public static Preference getDevicePreference() {
        return getInstance().preferenceDevice;
    }

    public static Preference getPreferenceSpUtils() {
        return getInstance().preferenceSpUtils;
    }
}
