/*
 * Creates its three executors when constructed and returns the same ones on every call, so each
 * instance owns its own download pool.
 */
package com.ld.sdk.common.downloader.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The downloader's threads: a pool of background-priority threads for downloads, one thread for
 * database upkeep, and the main thread for listener calls.
 */
public class DefaultExecutorSupplier implements ExecutorSupplier {

    /**
     * Fixed when the class loads: eight cores give 17 download threads.
     */
    private static final int DOWNLOAD_THREADS = Runtime.getRuntime().availableProcessors() * 2 + 1;

    private final DownloadExecutor downloadExecutor =
            new DownloadExecutor(DOWNLOAD_THREADS, new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND));
    /**
     * A single thread runs background tasks one at a time, in the order they are submitted.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor mainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Posting always defers the command, even when called on the main thread, so a
            // listener never runs inside the caller's own call.
            mainHandler.post(command);
        }
    };

    @Override
    public Executor forBackgroundTasks() {
        return backgroundExecutor;
    }

    @Override
    public DownloadExecutor forDownloadTasks() {
        return downloadExecutor;
    }

    @Override
    public Executor forMainThreadTasks() {
        return mainThreadExecutor;
    }
}
