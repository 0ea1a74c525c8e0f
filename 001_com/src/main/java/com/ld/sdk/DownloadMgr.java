/*
 * Fetches one APK through PRDownloader, turns byte progress into a percentage for an
 * UpdateDownloadListener, and keeps the running download's id so clearTask can cancel it. The id
 * goes back to 0 when the download finishes, fails or is cancelled.
 */
package com.ld.sdk;

import android.content.Context;

import com.ld.sdk.account.api.UpdateDownloadListener;
import com.ld.sdk.common.downloader.Error;
import com.ld.sdk.common.downloader.OnDownloadListener;
import com.ld.sdk.common.downloader.OnProgressListener;
import com.ld.sdk.common.downloader.PRDownloader;
import com.ld.sdk.common.downloader.Progress;

import java.io.File;

/**
 * Downloads an APK into the app's cache folder for the install dialogs and reports to their
 * listener. clearTask drops the download when the dialog goes.
 */
public class DownloadMgr {
    /**
     * The name is fixed, so every download targets the same file.
     */
    private static final String APK_FILE = "ld_download_apk.apk";
    private static DownloadMgr instance;

    // 当前下载标识，0 表示没有下载
    private int mDownloadId;

    public static synchronized DownloadMgr getInstance() {
        if (instance == null) {
            instance = new DownloadMgr();
        }
        return instance;
    }

    public void onDownload(Context context, String url, final UpdateDownloadListener listener) {
        File dir = context.getExternalCacheDir();
        // The external cache is null when shared storage is unavailable, so the app's internal
        // cache is used instead.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        final File file = new File(dir, APK_FILE);
        mDownloadId = PRDownloader.download(url, dir.getPath(), APK_FILE)
                .build()
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        // Example: 5,000,000 of 20,000,000 bytes gives 25; an unknown or zero
                        // total reports 0 instead of dividing by zero.
                        int percent = progress.totalBytes > 0 ? (int) (progress.currentBytes * 100 / progress.totalBytes) : 0;
                        listener.progress(percent, progress.totalBytes, progress.currentBytes);
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        mDownloadId = 0;
                        // Passes null when no regular file is found at the expected path.
                        listener.complete(file.isFile() ? file.getPath() : null);
                    }

                    @Override
                    public void onError(Error error) {
                        mDownloadId = 0;
                        listener.error();
                    }
                });
    }

    public void clearTask() {
        if (mDownloadId != 0) {
            PRDownloader.cancel(mDownloadId);
            mDownloadId = 0;
        }
    }
}
