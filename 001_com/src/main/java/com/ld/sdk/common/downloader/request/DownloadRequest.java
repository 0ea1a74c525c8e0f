/*
 * Holds one download's fixed parameters, its progress and its lifecycle. The progress fields are
 * volatile and are set by the run thread. The status, run number and active flag change only in
 * synchronized methods: queue and begin gate each run, shouldStop and end close it, and pause,
 * resume and cancel come from the queue. Callbacks go to the main-thread executor and are dropped
 * there if the request has been cancelled by then. The id is derived from url, folder and name, so
 * a restart finds the saved row.
 */
package com.ld.sdk.common.downloader.request;

import com.ld.sdk.common.downloader.Error;
import com.ld.sdk.common.downloader.OnDownloadListener;
import com.ld.sdk.common.downloader.OnProgressListener;
import com.ld.sdk.common.downloader.Progress;
import com.ld.sdk.common.downloader.internal.ComponentHolder;
import com.ld.sdk.common.downloader.internal.DownloadRequestQueue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One download. Its state moves QUEUED -> RUNNING -> COMPLETED or FAILED, with PAUSED and CANCELLED
 * set from outside. Each queuing gets a new run number, so a run queued before a pause never starts
 * after a resume has queued the next one; a resume that comes while the paused run is still in its
 * transfer loop lets that run go on instead.
 */
public class DownloadRequest {
    private static final String USER_AGENT = "PRDownloader";

    public enum Status {
        QUEUED, RUNNING, PAUSED, COMPLETED, CANCELLED, FAILED
    }

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final int downloadId;
    private final int readTimeout;
    private final int connectTimeout;
    /**
     * Volatile because the run thread writes these fields while other threads read them outside
     * the lock, for example getHeaders and new Progress objects.
     */
    private volatile long downloadedBytes;
    private volatile long totalBytes;
    private volatile String eTag;
    /**
     * Set by the queue before the run is submitted.
     */
    private int sequenceNumber;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;

    // guarded by this
    private Status status;
    /**
     * The latest run number; 0 before the first queue.
     */
    private int run;
    /**
     * True from begin until the run stops through shouldStop or end; cancel and resume use it to
     * tell whether a run is still going.
     */
    private boolean active;

    DownloadRequest(DownloadRequestBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        // The same url, folder and name always give the same id. That is how a restart finds its
        // saved row and how a second start replaces the first in the queue.
        downloadId = (url + File.separator + dirPath + File.separator + fileName).hashCode();
        // Read once when the request is built; a later init does not change this request.
        readTimeout = ComponentHolder.getInstance().getConfig().getReadTimeout();
        connectTimeout = ComponentHolder.getInstance().getConfig().getConnectTimeout();
    }

    public DownloadRequest setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
        return this;
    }

    /**
     * Queues the download and gives its id, for PRDownloader.pause/resume/cancel.
     */
    public int start(OnDownloadListener onDownloadListener) {
        // Set before the request is queued, so a run that ends quickly still finds its listener.
        this.onDownloadListener = onDownloadListener;
        DownloadRequestQueue.getInstance().addRequest(this);
        return downloadId;
    }

    public String getUrl() {
        return url;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getUserAgent() {
        return USER_AGENT;
    }

    /**
     * When the rest of a tagged file is asked for, If-Range makes the server send the whole file
     * instead if it has changed since.
     */
    public Map<String, List<String>> getHeaders() {
        String tag = eTag;
        // Example: 2,000 bytes on disk and a known tag add an If-Range header with that tag. A
        // download starting from 0, or one with no tag, sends no extra header.
        if (downloadedBytes > 0 && tag != null) {
            return Collections.singletonMap("If-Range", Collections.singletonList(tag));
        }
        return null;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Marks the request queued and gives the number of the new run.
     */
    public synchronized int queue() {
        status = Status.QUEUED;
        // The first queue gives 1, and a resume after a stopped pause gives 2. A runnable still
        // waiting with 1 is then refused by begin.
        return ++run;
    }

    /**
     * True if the run may start: it is the latest run and nothing paused or cancelled it meanwhile.
     */
    public synchronized boolean begin(int run) {
        // Refused when a newer run exists, or when the status moved from QUEUED to PAUSED or
        // CANCELLED while the run waited.
        if (run != this.run || status != Status.QUEUED) {
            return false;
        }
        status = Status.RUNNING;
        active = true;
        return true;
    }

    /**
     * Asked by the running run between blocks: true if it must stop (paused or cancelled), and from
     * then on it counts as stopped.
     */
    public synchronized boolean shouldStop() {
        if (status == Status.RUNNING) {
            return false;
        }
        // Clearing active makes a later resume queue a new run instead of waiting on this one.
        active = false;
        return true;
    }

    public synchronized void pause() {
        // Only queued or running requests pause; a paused queued run is then refused by begin.
        if (status == Status.QUEUED || status == Status.RUNNING) {
            status = Status.PAUSED;
        }
    }

    /**
     * Gives the number of a new run to queue, or 0 when there is none to queue (not paused, or the
     * paused run has not stopped yet and simply goes on).
     */
    public synchronized int resume() {
        if (status != Status.PAUSED) {
            return 0;
        }
        if (active) {
            // Back to RUNNING, so the loop's next shouldStop gives false and the same run carries
            // on.
            status = Status.RUNNING;
            return 0;
        }
        return queue();
    }

    /**
     * True when no run is active, so the caller has to drop the partial file itself; otherwise the
     * run drops it as it stops.
     */
    public synchronized boolean cancel() {
        // Set from any state, so later callbacks are skipped in post and end reports false.
        status = Status.CANCELLED;
        return !active;
    }

    public synchronized boolean isCancelled() {
        return status == Status.CANCELLED;
    }

    /**
     * Ends the run with COMPLETED or FAILED; false if the request was cancelled, whose listener is not
     * told.
     */
    public synchronized boolean end(Status end) {
        // active is cleared even for a cancelled request, so nothing else counts on this run
        // afterwards.
        active = false;
        if (status == Status.CANCELLED) {
            return false;
        }
        status = end;
        return true;
    }

    public void deliverProgress() {
        // The listener is copied to a local, so the posted task uses the one set at the time of
        // the call.
        final OnProgressListener listener = onProgressListener;
        if (listener == null) {
            return;
        }
        // Built on the calling thread, so it carries the numbers of this moment, not those when
        // the main thread runs.
        final Progress progress = new Progress(downloadedBytes, totalBytes);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(progress);
            }
        });
    }

    public void deliverSuccess() {
        post(new Runnable() {
            @Override
            public void run() {
                // Uses the listener given to start; it is not checked for null.
                onDownloadListener.onDownloadComplete();
            }
        });
    }

    public void deliverError(final Error error) {
        post(new Runnable() {
            @Override
            public void run() {
                onDownloadListener.onError(error);
            }
        });
    }

    /**
     * Runs on the main thread, unless the request is cancelled by then.
     */
    private void post(final Runnable runnable) {
        ComponentHolder.getInstance().getExecutorSupplier().forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread when the task runs, so a cancel that came after
                // posting still stops the callback.
                if (!isCancelled()) {
                    runnable.run();
                }
            }
        });
    }
}
