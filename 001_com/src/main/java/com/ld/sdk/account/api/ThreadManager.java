/*
 * Singleton around one cached thread pool for background Runnables. The pool reuses idle threads
 * and starts new ones when none are free, so tasks never wait in a queue.
 */
package com.ld.sdk.account.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadManager {
    private static ThreadManager instance;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private ThreadManager() {
    }

    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
