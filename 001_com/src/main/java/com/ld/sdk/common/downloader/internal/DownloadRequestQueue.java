/*
 * Tracks requests by download id and hands each run to the download executor as a DownloadRunnable
 * carrying a run number. pause, resume and cancel look the request up by id and let its
 * synchronized state decide what happens. resume submits a new run only when the request gives a
 * non-zero number. A request leaves the map when cancelled or when it calls finish, and a later
 * start under the same id adds a new entry.
 */
package com.ld.sdk.common.downloader.internal;

import com.ld.sdk.common.downloader.request.DownloadRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The downloads that are queued, running or paused, by id. A download leaves when it completes,
 * fails or is cancelled, so starting it again (a retry) makes a new request under the same id.
 */
public class DownloadRequestQueue {
    private static final DownloadRequestQueue INSTANCE = new DownloadRequestQueue();

    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();

    public static DownloadRequestQueue getInstance() {
        return INSTANCE;
    }

    public void addRequest(DownloadRequest request) {
        // put replaces any older request with the same id, so pause, resume and cancel reach the
        // newest one.
        requests.put(request.getDownloadId(), request);
        // Set before submitting, so it is in place before the DownloadRunnable is created.
        request.setSequenceNumber(sequence.incrementAndGet());
        submit(request, request.queue());
    }

    public void pause(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        if (request != null) {
            request.pause();
        }
    }

    public void resume(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        if (request != null) {
            int run = request.resume();
            // 0 means nothing was paused, or the paused run was still active and simply carries
            // on, so nothing new is queued.
            if (run != 0) {
                submit(request, run);
            }
        }
    }

    public void cancel(int downloadId) {
        // Removed first, so a later start under this id adds a fresh request. discard runs only
        // when no run is active, since an active run cleans up itself, and it runs in the
        // background because it touches the disk and the database.
        final DownloadRequest request = requests.remove(downloadId);
        if (request != null && request.cancel()) {
            ComponentHolder.getInstance().getExecutorSupplier().forBackgroundTasks().execute(new Runnable() {
                @Override
                public void run() {
                    DownloadRunnable.discard(request);
                }
            });
        }
    }

    /**
     * Drops the finished request, unless the id already belongs to a newer one.
     */
    public void finish(DownloadRequest request) {
        // The two-argument remove drops the entry only while it still maps to this same request.
        requests.remove(request.getDownloadId(), request);
    }

    private void submit(DownloadRequest request, int run) {
        ComponentHolder.getInstance().getExecutorSupplier().forDownloadTasks().submit(new DownloadRunnable(request, run));
    }
}
