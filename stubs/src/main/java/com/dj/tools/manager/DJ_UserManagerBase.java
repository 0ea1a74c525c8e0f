package com.dj.tools.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Stand-in for the host framework (the game aggregator that loads channel plug-ins), not part of the SDK:
 * the base class of a channel plug-in. The game calls the plug-in's jobs and sets the listener that hears
 * logouts and user switches.
 */
public abstract class DJ_UserManagerBase {
    private DJ_UserListener mUserListener;

    public DJ_UserListener getUserListener() {
        return mUserListener;
    }

    public void setUserListener(DJ_UserListener listener) {
        mUserListener = listener;
    }

    public abstract void appInit(Activity activity, boolean isLandscape, DJ_InitCallback callback);

    public abstract void doExitQuit(Activity activity, DJ_ExitCallback callback);

    public abstract void doLogin(Activity activity, DJ_LoginCallBack callback);

    public abstract void doLogout(Activity activity, Object param);

    public abstract void doStartPay(Activity activity, DJ_PayParams payParams, DJ_PayCallBack callback);

    public abstract void setRoleData(Activity activity, DJ_GameRoleInfo roleInfo);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onConfigurationChanged(Configuration configuration);

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Intent intent);

    public abstract void onPause(Activity activity);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public abstract void onRestart(Activity activity);

    public abstract void onRestoreInstanceState(Bundle savedInstanceState);

    public abstract void onResume(Activity activity);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onStart(Activity activity);

    public abstract void onStop(Activity activity);
}
