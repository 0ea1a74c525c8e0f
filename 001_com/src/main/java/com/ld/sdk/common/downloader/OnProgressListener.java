/*
 * Receives a Progress whose totalBytes may be -1, so check it before dividing.
 */
package com.ld.sdk.common.downloader;

/**
 * Download progress, called on the main thread.
 */
public interface OnProgressListener {

    void onProgress(Progress progress);
}
