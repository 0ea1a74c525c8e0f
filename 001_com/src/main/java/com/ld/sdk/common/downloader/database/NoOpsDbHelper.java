/*
 * Implements DbHelper without any storage: writes are ignored and lookups find nothing.
 */
package com.ld.sdk.common.downloader.database;

import java.util.List;

public class NoOpsDbHelper implements DbHelper {
    @Override
    public void insert(DownloadModel model) {

    }

    @Override
    public void update(DownloadModel model) {

    }

    @Override
    public void updateProgress(int id, long downloadedBytes, long totalBytes) {

    }

    @Override
    public DownloadModel find(int id) {
        // Both lookups here return null rather than an empty result, so callers must check for
        // null.
        return null;
    }

    @Override
    public void remove(int id) {

    }

    @Override
    public void clear() {

    }

    @Override
    public List<DownloadModel> getUnwantedModels(int days) {
        return null;
    }
}
