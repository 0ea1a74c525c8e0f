/*
 * Creates threads that first set their Android thread priority to the value given at construction
 * and then run the pooled task.
 */
package com.ld.sdk.common.downloader.core;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {

    private final int mThreadPriority;

    PriorityThreadFactory(int threadPriority){
        this.mThreadPriority = threadPriority;
    }

    @Override
    public Thread newThread(final Runnable runnable){
        Runnable priorityRunnable = new Runnable() {
            @Override
            public void run() {
                // Any failure while setting the priority is swallowed, so the task still runs at
                // its inherited priority.
                try {
                    android.os.Process.setThreadPriority(mThreadPriority);
                } catch (Throwable t){
                }
                runnable.run();
            }
        };
        return new Thread(priorityRunnable);
    }
}
