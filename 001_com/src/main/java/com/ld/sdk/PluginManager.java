/*
 * A lazily created singleton whose three getters always return null, so any caller must handle
 * null for resources, assets and the class loader.
 */
package com.ld.sdk;

import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * Holds what a loaded resource plug-in supplies to the SDK activities. No plug-in is loaded, so
 * each getter answers null and the activities keep their own.
 */
public class PluginManager {
    private static PluginManager sInstance;

    private PluginManager() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized PluginManager getInstance() {
        if (sInstance == null) {
            sInstance = new PluginManager();
        }
        return sInstance;
    }

    public Resources getResources() {
        return null;
    }

    public AssetManager getAssetManager() {
        return null;
    }

    public ClassLoader getDexClassLoader() {
        return null;
    }
}
