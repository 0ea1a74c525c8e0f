/*
 * Two callbacks. The Error type here is this package's class, not java.lang.Error.
 */
package com.ld.sdk.common.downloader;

/**
 * The end of a download, called on the main thread: either the file is in place or the download
 * failed. A paused or cancelled download calls neither.
 */
public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
