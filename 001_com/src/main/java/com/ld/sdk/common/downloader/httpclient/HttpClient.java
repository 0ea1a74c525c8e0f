/*
 * The calls DownloadRunnable makes to one server: it clones the shared client, connects, reads the
 * code, headers and body stream, and closes the clone on every path out of a run.
 */
package com.ld.sdk.common.downloader.httpclient;

import com.ld.sdk.common.downloader.request.DownloadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One HTTP exchange of a download. Each run of a download works on its own clone, so the answer of
 * one run is never seen by another.
 */
public interface HttpClient {

    HttpClient clone();

    /**
     * Sends the GET for the request, asking for the bytes from getDownloadedBytes() on.
     */
    void connect(DownloadRequest request) throws IOException;

    int getResponseCode();

    InputStream getInputStream() throws IOException;

    /**
     * A negative value means the length is unknown; DownloadRunnable then records a total of -1.
     */
    long getContentLength();

    String getResponseHeader(String name);

    void close();

    Map<String, List<String>> getHeaderFields();

    InputStream getErrorStream();
}
