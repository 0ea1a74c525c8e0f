/*
 * Hands out executors for background work, download tasks and main-thread tasks.
 */
package com.ld.sdk.common.downloader.core;

import java.util.concurrent.Executor;

public interface ExecutorSupplier {

    Executor forBackgroundTasks();

    DownloadExecutor forDownloadTasks();

    Executor forMainThreadTasks();

}
