/*
 * Mutable holder for one row of the downloads table: AppDbHelper fills it when reading and writes
 * it back whole, and DownloadRunnable creates and updates it.
 */
package com.ld.sdk.common.downloader.database;

/**
 * The saved state of a download that can be resumed: where it goes, what the server called the file
 * (ETag), how much is on disk, and when it was last written (ms since the epoch).
 */
public class DownloadModel {
    public int id;
    public String url;
    public String eTag;
    public String dirPath;
    public String fileName;
    public long totalBytes;
    public long downloadedBytes;
    public long lastModifiedAt;
}
