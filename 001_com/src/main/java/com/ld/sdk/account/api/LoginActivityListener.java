/*
 * Callback receiving an Activity instance through a single method.
 */
package com.ld.sdk.account.api;

import android.app.Activity;

public interface LoginActivityListener {
    void listener(Activity activity);
}
