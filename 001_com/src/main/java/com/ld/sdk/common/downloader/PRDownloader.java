/*
 * A static façade. initialize passes the context and config to the ComponentHolder singleton, and
 * download returns a fresh request builder. pause, resume and cancel forward only the id to the
 * DownloadRequestQueue singleton, so a download is controlled through the id and not through its
 * request object.
 */
package com.ld.sdk.common.downloader;

import android.content.Context;

import com.ld.sdk.common.downloader.internal.ComponentHolder;
import com.ld.sdk.common.downloader.internal.DownloadRequestQueue;
import com.ld.sdk.common.downloader.request.DownloadRequestBuilder;

/**
 * Entry point of the downloader. A download is identified by an id made from its url, folder and
 * file name, so starting the same download again gives the same id and resumes what is on disk.
 * Without initialize the defaults of PRDownloaderConfig apply.
 */
public final class PRDownloader {

    /**
     * Cannot be instantiated; every member is static.
     */
    private PRDownloader() {
    }

    public static void initialize(Context context, PRDownloaderConfig config) {
        ComponentHolder.getInstance().init(context, config);
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        // Returns a new builder on each call and changes no state here.
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /**
     * Stops the download after the block being read; what was downloaded stays for resume.
     */
    public static void pause(int downloadId) {
        DownloadRequestQueue.getInstance().pause(downloadId);
    }

    /**
     * Continues a paused download from the bytes already on disk.
     */
    public static void resume(int downloadId) {
        DownloadRequestQueue.getInstance().resume(downloadId);
    }

    /**
     * Drops the download and its partial file; its listeners are not called any more.
     */
    public static void cancel(int downloadId) {
        DownloadRequestQueue.getInstance().cancel(downloadId);
    }
}
