/*
 * Holds the three values that make a download and its id. build hands itself to the
 * package-private DownloadRequest constructor, which copies them.
 */
package com.ld.sdk.common.downloader.request;

/**
 * What PRDownloader.download gives: the url of the file, and the folder and name it is saved as.
 */
public class DownloadRequestBuilder {
    final String url;
    final String dirPath;
    final String fileName;

    public DownloadRequestBuilder(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest build() {
        return new DownloadRequest(this);
    }
}
