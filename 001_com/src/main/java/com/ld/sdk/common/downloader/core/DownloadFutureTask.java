/*
 * Wraps a DownloadRunnable so the pool can queue and order it.
 */
package com.ld.sdk.common.downloader.core;

import com.ld.sdk.common.downloader.internal.DownloadRunnable;

import java.util.concurrent.FutureTask;

/**
 * A download run as the pool queues it. Waiting runs are taken in the order their downloads were
 * started, so a resumed download goes before downloads started after it.
 */
public class DownloadFutureTask extends FutureTask<DownloadRunnable> implements Comparable<DownloadFutureTask> {

    private final DownloadRunnable runnable;

    DownloadFutureTask(DownloadRunnable runnable) {
        // The future carries no result.
        super(runnable, null);
        this.runnable = runnable;
    }

    @Override
    public int compareTo(DownloadFutureTask other) {
        // Integer.compare sorts ascending by sequence number without the overflow that subtraction
        // could cause; the lower number comes first.
        return Integer.compare(runnable.getSequenceNumber(), other.runnable.getSequenceNumber());
    }
}
