/*
 * Checks that a toast asked for from a background thread still shows. The worker calls
 * ToastMessage and finishes, join ensures the call has returned, and idling the main looper then
 * runs whatever it posted, so ShadowToast sees the text.
 */
package com.ld.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LdToastUitlTest {

    @Test
    public void toastFromAWorkerThreadShowsOnTheMainThread() throws Exception {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                LdToastUitl.ToastMessage(RuntimeEnvironment.getApplication(), "实名认证成功");
            }
        });
        worker.start();
        worker.join();
        // Without this idle, work posted to the main looper would not have run and no toast would
        // be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
    }
}
