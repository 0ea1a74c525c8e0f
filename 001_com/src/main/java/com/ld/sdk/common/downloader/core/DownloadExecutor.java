/*
 * Runs download tasks on a fixed pool of noOfCores threads that never time out. Waiting tasks sit
 * in an unbounded PriorityBlockingQueue, which orders them by natural ordering, so queued tasks
 * must be Comparable.
 */
package com.ld.sdk.common.downloader.core;

import com.ld.sdk.common.downloader.internal.DownloadRunnable;

import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadExecutor extends ThreadPoolExecutor {

    DownloadExecutor(int noOfCores, ThreadFactory threadFactory){
        super(
                noOfCores,
                noOfCores,
                0L,
                TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(),
                threadFactory);
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Every submitted task is wrapped in a DownloadFutureTask, and the cast throws
        // ClassCastException for any Runnable that is not a DownloadRunnable.
        DownloadFutureTask futureTask = new DownloadFutureTask((DownloadRunnable) task);
        execute(futureTask);
        return futureTask;
    }
}
