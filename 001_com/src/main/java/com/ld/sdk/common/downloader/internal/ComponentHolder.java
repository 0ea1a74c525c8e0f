/*
 * Gives one process-wide set of the config, the DbHelper, the HttpClient and the executors,
 * reached through getInstance. init replaces them under the object's lock, and the synchronized
 * getters hand out whatever is current. A request reads the timeouts from the config when it is
 * built, and a run takes the database and client when it starts. A later init therefore does not
 * change a request or run already under way.
 */
package com.ld.sdk.common.downloader.internal;

import android.content.Context;

import com.ld.sdk.common.downloader.PRDownloaderConfig;
import com.ld.sdk.common.downloader.core.DefaultExecutorSupplier;
import com.ld.sdk.common.downloader.core.ExecutorSupplier;
import com.ld.sdk.common.downloader.database.AppDbHelper;
import com.ld.sdk.common.downloader.database.DbHelper;
import com.ld.sdk.common.downloader.database.DownloadModel;
import com.ld.sdk.common.downloader.database.NoOpsDbHelper;
import com.ld.sdk.common.downloader.httpclient.HttpClient;
import com.ld.sdk.common.downloader.httpclient.OkHttpHttpClient;

import java.util.List;

/**
 * What every download shares: the config, the database, the HTTP client and the threads. Until
 * PRDownloader.initialize runs, the config's defaults apply, with no database.
 */
public class ComponentHolder {
    // Saved downloads not written for this long are dropped with their partial files.
    private static final int UNWANTED_DAYS = 30;
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final ComponentHolder INSTANCE = new ComponentHolder();

    private final ExecutorSupplier executorSupplier = new DefaultExecutorSupplier();
    private Context context;
    /**
     * Default config, used for the timeouts of requests built before init.
     */
    private PRDownloaderConfig config = PRDownloaderConfig.newBuilder().build();
    private DbHelper dbHelper = new NoOpsDbHelper();
    /**
     * Client without a context until init gives one.
     */
    private HttpClient httpClient = new OkHttpHttpClient(null);

    public static ComponentHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Called again (each update page initializes), it keeps the client and database of the same
     * application.
     */
    public synchronized void init(Context context, PRDownloaderConfig config) {
        // The application context is kept, not an activity. The passed context is the fallback
        // when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Compared by reference: a repeat init from the same application gives false, so the
        // client and the open database are kept.
        boolean newContext = appContext != this.context;
        this.context = appContext;
        this.config = config;
        if (newContext) {
            httpClient = new OkHttpHttpClient(appContext);
        }
        if (!config.isDatabaseEnabled()) {
            dbHelper = new NoOpsDbHelper();
        } else if (newContext || !(dbHelper instanceof AppDbHelper)) {
            final DbHelper appDbHelper = new AppDbHelper(appContext);
            dbHelper = appDbHelper;
            // Cleanup runs on a background thread, once for each new helper, so init does not wait
            // on disk or database work.
            executorSupplier.forBackgroundTasks().execute(new Runnable() {
                @Override
                public void run() {
                    List<DownloadModel> models = appDbHelper.getUnwantedModels(UNWANTED_DAYS);
                    // null means the database failed, and there is nothing to clean.
                    if (models == null) {
                        return;
                    }
                    for (DownloadModel model : models) {
                        // Only the partial file goes. Rows are removed when a download completes,
                        // so a row here belongs to a download that never finished.
                        DownloadRunnable.tempFile(model.dirPath, model.fileName).delete();
                        appDbHelper.remove(model.id);
                    }
                }
            });
        }
    }

    public synchronized PRDownloaderConfig getConfig() {
        return config;
    }

    public synchronized DbHelper getDbHelper() {
        return dbHelper;
    }

    public synchronized HttpClient getHttpClient() {
        return httpClient;
    }

    public ExecutorSupplier getExecutorSupplier() {
        return executorSupplier;
    }
}
