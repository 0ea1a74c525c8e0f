/*
 * Storage contract for DownloadModel records keyed by an int id, with progress updates and a
 * lookup of unwanted models for a given number of days.
 */
package com.ld.sdk.common.downloader.database;

import java.util.List;

public interface DbHelper {

    void insert(DownloadModel model);

    void update(DownloadModel model);

    void updateProgress(int id, long downloadedBytes, long totalBytes);

    DownloadModel find(int id);

    void remove(int id);

    void clear();

    List<DownloadModel> getUnwantedModels(int days);
}
