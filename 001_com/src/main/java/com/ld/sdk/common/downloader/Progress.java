/*
 * A mutable pair of byte counts; e.g. 512 of 2048 bytes is 25%, while a totalBytes of -1 leaves
 * the share unknown.
 */
package com.ld.sdk.common.downloader;

/**
 * Bytes of the file downloaded so far and its whole size (-1 when the server gave no length).
 */
public class Progress {

    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
