/*
 * Contract between a host activity and the object that does its work; each method mirrors one
 * Activity callback or getter.
 */
package com.ld.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The body of an SDK activity. The host activity (LoginActivity, ChargeActivity) forwards each of
 * its lifecycle calls and events here, and lets the getters replace its resources, assets, theme
 * and class loader.
 */
public interface ActivityImpl {

    /**
     * The only call that receives the host activity; later callbacks get no activity argument.
     */
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onNewIntent(Intent intent);

    void onRestart();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Returns nothing: the host always goes on to its own handling afterwards, so this cannot
     * consume the event.
     */
    void onKeyDown(int keyCode, KeyEvent event);

    /**
     * @return true to let the host activity handle Back itself (it closes), false when handled
     */
    boolean onBackPressed();

    void onTouchEvent(MotionEvent event);

    /**
     * Called by the host activity's own finish(), before it closes: only the clean-up belongs here.
     */
    void finish();

    /**
     * The returned configuration is what the host passes to its super call, so returning newConfig
     * keeps the default.
     */
    Configuration onConfigurationChanged(Configuration newConfig);

    /**
     * Each getter receives the host's own value and returns the one the host uses; returning the
     * argument changes nothing.
     */
    Resources getResources(Resources resources);

    AssetManager getAssets(AssetManager assets);

    Resources.Theme getTheme(Resources.Theme theme);

    ClassLoader getClassLoader(ClassLoader classLoader);
}
