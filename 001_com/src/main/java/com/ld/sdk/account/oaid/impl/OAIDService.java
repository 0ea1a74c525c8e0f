/*
 * Passes an IBinder from the Android service-connection callback to a waiting thread through a
 * one-slot queue: prepare drops any stale binder, then awaitBinder blocks up to one second for the
 * one onServiceConnected delivers.
 */
package com.ld.sdk.account.oaid.impl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class OAIDService implements ServiceConnection {
    private static final long BINDER_TIMEOUT_MS = 1000L;

    private final LinkedBlockingQueue<IBinder> mBinderQueue = new LinkedBlockingQueue<>(1);

    void prepare() {
        mBinderQueue.clear();
    }

    /**
     * Returns null on timeout or interruption, restoring the interrupt flag.
     */
    IBinder awaitBinder() {
        try {
            return mBinderQueue.poll(BINDER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service == null) {
            return;
        }

        // Clearing first keeps offer from failing on the full one-slot queue, so the newest binder
        // replaces the old one.
        mBinderQueue.clear();
        mBinderQueue.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // no-op
    }
}
