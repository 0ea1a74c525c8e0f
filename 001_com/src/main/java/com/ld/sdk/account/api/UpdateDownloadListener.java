/*
 * Listener reporting download progress with byte counts, the final file path, or an error.
 */
package com.ld.sdk.account.api;

/**
 * Progress and end of a DownloadMgr download, called on the main thread. complete gets the path of
 * the downloaded file, or null when no file came of it.
 */
public interface UpdateDownloadListener {

    void complete(String path);

    void progress(int progress, long contentLength, long currentLength);

    void error();
}
