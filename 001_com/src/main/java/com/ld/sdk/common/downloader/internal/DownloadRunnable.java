/*
 * Carries out one attempt of a download on a download thread. It takes up saved state, connects
 * through a clone of the shared client, checks the response and records the row, then copies the
 * body into the partial file while posting progress and saving the count. Between blocks it asks
 * the request whether to stop. It finishes through DownloadRequest.end, which decides whether the
 * listener hears of the result. The queue shares discard for cancelled downloads, and
 * ComponentHolder's cleanup uses tempFile.
 */
package com.ld.sdk.common.downloader.internal;

import com.ld.sdk.common.downloader.Error;
import com.ld.sdk.common.downloader.database.DbHelper;
import com.ld.sdk.common.downloader.database.DownloadModel;
import com.ld.sdk.common.downloader.httpclient.HttpClient;
import com.ld.sdk.common.downloader.request.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * One run of a download: asks for the bytes not yet on disk, writes them to "name.temp" in the
 * folder, and renames that to the file's name once it is whole. A pause stops it between blocks and
 * keeps the partial file; the next run resumes from there with a Range request.
 */
public class DownloadRunnable implements Runnable {
    private static final int BUFFER_SIZE = 8192;
    /**
     * Progress is posted at most once per 100 ms, however small the blocks.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;
    /**
     * The count is saved every 2 s, so after a crash the row may lag the file; the next run cuts
     * the file back to the saved count.
     */
    private static final long SYNC_INTERVAL_MS = 2000;
    private static final int MAX_ERROR_TEXT = 1024;
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

    private final DownloadRequest request;
    /**
     * The run number this runnable was queued with; begin refuses it once a newer run has been
     * queued.
     */
    private final int run;

    public DownloadRunnable(DownloadRequest request, int run) {
        this.request = request;
        this.run = run;
    }

    public int getSequenceNumber() {
        return request.getSequenceNumber();
    }

    /**
     * The same naming serves discard and ComponentHolder's cleanup, so all of them find the same
     * partial file.
     */
    static File tempFile(String dirPath, String fileName) {
        return new File(dirPath, fileName + ".temp");
    }

    /**
     * Drops what a cancelled download left: its partial file and its saved state.
     */
    static void discard(DownloadRequest request) {
        tempFile(request.getDirPath(), request.getFileName()).delete();
        ComponentHolder.getInstance().getDbHelper().remove(request.getDownloadId());
    }

    @Override
    public void run() {
        // Paused or cancelled while waiting, or queued again since.
        if (!request.begin(run)) {
            return;
        }
        int id = request.getDownloadId();
        DbHelper dbHelper = ComponentHolder.getInstance().getDbHelper();
        // A clone per run, so one run's connection and stream are never touched by another.
        HttpClient httpClient = ComponentHolder.getInstance().getHttpClient().clone();
        File tempFile = tempFile(request.getDirPath(), request.getFileName());
        RandomAccessFile out = null;
        try {
            DownloadModel model = dbHelper.find(id);
            // The saved state is taken only when the request has no bytes counted yet; a resumed
            // request keeps its own in-memory count.
            if (request.getDownloadedBytes() == 0 && model != null) {
                // Started again after a failure or a restart: take up the saved state.
                request.setDownloadedBytes(model.downloadedBytes);
                request.setTotalBytes(model.totalBytes);
                request.setETag(model.eTag);
            }
            // Example: saved 5,000,000 bytes but the file holds 3,000,000, so the run starts from
            // 0. A longer file is kept and cut back by setLength below.
            if (!tempFile.isFile() || tempFile.length() < request.getDownloadedBytes()) {
                request.setDownloadedBytes(0);
            }
            // connect asks for bytes from getDownloadedBytes() on, and adds If-Range through
            // getHeaders when a tag is known.
            httpClient.connect(request);
            // Catches a pause or cancel that came during connect, before any status is read.
            if (stopped(dbHelper)) {
                return;
            }
            int code = httpClient.getResponseCode();
            // Anything other than 200 or 206 fails the run. Example: 404 fails with the error
            // text, and the partial file and row stay for the next try.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                if (code == HTTP_RANGE_NOT_SATISFIABLE) {
                    // The saved part does not fit the file any more: the next try starts afresh.
                    request.setDownloadedBytes(0);
                    discard(request);
                }
                // At most 1,024 bytes of the error body go into the message.
                fail(Error.serverError("HTTP " + code + " " + readText(httpClient.getErrorStream())));
                return;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                // The whole file comes (no range support, or the file changed).
                request.setDownloadedBytes(0);
            }
            long length = httpClient.getContentLength();
            // Example: resumed at 1,000,000 with a 206 of length 500,000 gives a total of
            // 1,500,000. After a 200 the count is 0, so the total is the length. An unknown length
            // gives -1.
            request.setTotalBytes(length < 0 ? -1 : request.getDownloadedBytes() + length);
            request.setETag(httpClient.getResponseHeader("ETag"));
            // A row that already existed is updated whole, since the tag and total may have
            // changed; otherwise a new row is inserted.
            boolean saved = model != null;
            if (model == null) {
                model = new DownloadModel();
                model.id = id;
                model.url = request.getUrl();
                model.dirPath = request.getDirPath();
                model.fileName = request.getFileName();
            }
            model.eTag = request.getETag();
            model.totalBytes = request.getTotalBytes();
            model.downloadedBytes = request.getDownloadedBytes();
            model.lastModifiedAt = System.currentTimeMillis();
            if (saved) {
                dbHelper.update(model);
            } else {
                dbHelper.insert(model);
            }

            File dir = tempFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // "rw" creates the file if it is missing.
            out = new RandomAccessFile(tempFile, "rw");
            // setLength drops any bytes beyond the resume point, such as those written after the
            // last save, or all of them after a 200. seek then writes from that point.
            out.setLength(request.getDownloadedBytes());
            out.seek(request.getDownloadedBytes());
            InputStream in = httpClient.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            long lastSync = now();
            // Starting a full interval back makes the first block post progress at once.
            long lastProgress = lastSync - PROGRESS_INTERVAL_MS;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                request.setDownloadedBytes(request.getDownloadedBytes() + n);
                long now = now();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    request.deliverProgress();
                    lastProgress = now;
                }
                if (now - lastSync >= SYNC_INTERVAL_MS) {
                    dbHelper.updateProgress(id, request.getDownloadedBytes(), request.getTotalBytes());
                    lastSync = now;
                }
                // Checked after every block, so a pause or cancel takes effect within one read of
                // up to 8,192 bytes.
                if (stopped(dbHelper)) {
                    return;
                }
            }
            // Closed before the rename so the handle is released; setting it to null keeps finally
            // from closing it twice.
            out.close();
            out = null;
            request.deliverProgress();
            File file = new File(request.getDirPath(), request.getFileName());
            // An existing target is deleted first, since renameTo can fail onto an existing file.
            // Any failure becomes an IOException, which the catch below turns into a failure.
            if ((file.exists() && !file.delete()) || !tempFile.renameTo(file)) {
                throw new IOException("cannot rename " + tempFile + " to " + file);
            }
            // The row goes before the end is reported, so a finished download never resumes from
            // saved state.
            dbHelper.remove(id);
            // false only when a cancel came in the last steps; the listener then hears nothing.
            if (request.end(DownloadRequest.Status.COMPLETED)) {
                DownloadRequestQueue.getInstance().finish(request);
                request.deliverSuccess();
            }
        } catch (Exception e) {
            // Every exception, including IO errors from connect, read or write, ends in fail,
            // which keeps the partial file.
            fail(Error.connectionError(e));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // Runs on every path, the early returns included.
            httpClient.close();
        }
    }

    /**
     * True if the download was paused (its progress is saved) or cancelled (its partial file goes).
     */
    private boolean stopped(DbHelper dbHelper) {
        // false while RUNNING, including after a resume that came during the loop and set the
        // status back.
        if (!request.shouldStop()) {
            return false;
        }
        if (request.isCancelled()) {
            discard(request);
        } else {
            // Saves the count, so the run after a resume knows where this one stopped.
            dbHelper.updateProgress(request.getDownloadId(), request.getDownloadedBytes(), request.getTotalBytes());
        }
        return true;
    }

    /**
     * The partial file and saved state stay, so starting the download again resumes it.
     */
    private void fail(Error error) {
        // false means a cancel came while this run was active; cancel then left the cleanup to
        // this run, so it discards here.
        if (request.end(DownloadRequest.Status.FAILED)) {
            DownloadRequestQueue.getInstance().finish(request);
            request.deliverError(error);
        } else {
            discard(request);
        }
    }

    private static long now() {
        // nanoTime is monotonic, so the intervals are not upset by wall-clock changes.
        return System.nanoTime() / 1_000_000;
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        byte[] buffer = new byte[MAX_ERROR_TEXT];
        int length = 0;
        int n;
        // Stops at 1,024 bytes or at the end of the stream; a longer body is cut off.
        while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1) {
            length += n;
        }
        // A multi-byte character cut at the limit decodes as a replacement character; trim drops
        // surrounding whitespace.
        return new String(buffer, 0, length, StandardCharsets.UTF_8).trim();
    }
}
