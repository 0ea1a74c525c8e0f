/*
 * Detects the user returning from WeChat. A pause of the dialog's activity class sets
 * returnedFromWx. The next resume of that class clears the flag, asks the page to show its WeChat
 * status check, and unregisters these callbacks, so the check fires only once per registration.
 */
package com.ld.sdk.charge.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class WxLifecycleCallbacks implements Application.ActivityLifecycleCallbacks{
    final PayDialog dialog;
    WxLifecycleCallbacks(PayDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Matches by activity class rather than by instance, so a recreated activity of the same
        // type also counts.
        if (activity.getClass().equals(this.dialog.activity.getClass()) && this.dialog.returnedFromWx) {
            this.dialog.returnedFromWx = false;
            this.dialog.callJs("showWxCheckStatusModal()");
            this.dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Any pause of this activity class sets the flag, not only a pause caused by opening
        // WeChat.
        if (activity.getClass().equals(this.dialog.activity.getClass())) {
            this.dialog.returnedFromWx = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
