/*
 * Activity that forwards every lifecycle call, event and resource getter to the ActivityImpl fixed
 * at construction. Lifecycle callbacks run the framework's part first and then the
 * implementation's, while key, touch, back and finish let the implementation act first.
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
 * An activity that hands every call on to its ActivityImpl; LoginActivity and ChargeActivity only
 * choose the implementation.
 */
public abstract class ImplActivity extends Activity {
    /**
     * Set once in the constructor, so it is already present whenever the framework calls a getter.
     */
    private final ActivityImpl mImpl;

    /**
     * Android creates activities through their no-argument constructor, so subclasses choose the
     * implementation there, as ChargeActivity does.
     */
    protected ImplActivity(ActivityImpl impl) {
        mImpl = impl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImpl.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mImpl.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mImpl.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mImpl.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mImpl.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mImpl.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mImpl.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImpl.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mImpl.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mImpl.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The implementation only observes the key; the result returned is always the framework's.
        mImpl.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when the implementation returns true.
        if (mImpl.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mImpl.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        // Clean-up runs first, before the framework marks the activity as finishing.
        mImpl.finish();
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The implementation may hand the framework a different configuration from the one it
        // received.
        super.onConfigurationChanged(mImpl.onConfigurationChanged(newConfig));
    }

    @Override
    public Resources getResources() {
        return mImpl.getResources(super.getResources());
    }

    @Override
    public AssetManager getAssets() {
        return mImpl.getAssets(super.getAssets());
    }

    @Override
    public Resources.Theme getTheme() {
        return mImpl.getTheme(super.getTheme());
    }

    @Override
    public ClassLoader getClassLoader() {
        // Whatever comes back is what callers of getClassLoader on this activity receive.
        return mImpl.getClassLoader(super.getClassLoader());
    }
}
