/*
 * Shows short or long toasts with the application context, on the calling thread when it is the
 * main one and otherwise through a handler on the main looper.
 */
package com.ld.sdk.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that may be asked for from any thread: off the main thread they are posted to it.
 */
public class LdToastUitl {

    /**
     * Bound to the main looper when the class loads, so it can be created and used from any
     * thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void ToastMessage(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void ToastMessageLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(Context context, final String msg, final int duration) {
        // The application context is used so a toast does not hold on to an activity; the passed
        // context is the fallback.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A thread without a looper has myLooper null and also takes the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, duration).show();
        } else {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, duration).show();
                }
            });
        }
    }
}
