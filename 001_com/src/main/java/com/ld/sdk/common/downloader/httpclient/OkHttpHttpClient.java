/*
 * Fetches a download over OkHttp, resuming from the request's downloaded byte count, and exposes
 * the response code, headers, length and body streams. connect must run before the getters: it
 * closes any earlier response, derives a per-request client from one lazily built base client,
 * sends the request synchronously and keeps the Response and its body as state. close releases
 * that state, and clone shares the context and base client but carries over no response.
 */
package com.ld.sdk.common.downloader.httpclient;

import android.content.Context;

import com.ld.sdk.common.downloader.request.DownloadRequest;
import com.ld.sdk.common.http.OkHttpDnsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpHttpClient implements HttpClient {
    private final Context context;
    private OkHttpClient client;
    private Response response;
    private ResponseBody responseBody;
    public OkHttpHttpClient(Context context) {
        // Keeps the application context rather than the caller's context; a null context stays
        // null.
        this.context = context == null ? null : context.getApplicationContext();
    }

    private OkHttpHttpClient(Context context, OkHttpClient client) {
        this.context = context;
        this.client = client;
    }

    @Override
    public HttpClient clone() {
        // The base client is shared only if it has already been built, so a clone made before the
        // first connect builds its own.
        return new OkHttpHttpClient(context, client);
    }

    @Override
    public void connect(DownloadRequest request) throws IOException {
        // Closing first means that reconnecting this instance leaves no earlier connection open.
        close();
        OkHttpClient client = getClient(request);

        // Build the request
        final Request.Builder builder = new Request.Builder()
                .url(request.getUrl())
                .header("Range", "bytes=" + request.getDownloadedBytes() + "-")
                .header("User-Agent", request.getUserAgent())
                .header("Accept-Encoding", "identity");
        // With 1024 bytes already downloaded, the Range header reads bytes=1024-, asking for byte
        // 1024 through the end, and identity encoding asks for an uncompressed body. Custom
        // headers are added with addHeader, so a custom header named like one above adds a second
        // value instead of replacing it.
        addHeaders(builder, request);
        final Request okHttpRequest = builder.build();

        // Connect using OkHttp
        final Call call = client.newCall(okHttpRequest);
        // Blocks until the headers arrive; connection failures throw IOException, while HTTP error
        // statuses return normally.
        response = call.execute();
        responseBody = response.body();
    }

    @Override
    public int getResponseCode() {
        return response == null ? 0 : response.code();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (responseBody == null) {
            throw new IOException("Response body is null");
        }
        return responseBody.byteStream();
    }

    @Override
    public long getContentLength() {
        return responseBody == null ? -1 : responseBody.contentLength();
    }

    @Override
    public String getResponseHeader(String name) {
        return response == null ? null : response.header(name);
    }

    @Override
    public void close() {
        if (responseBody != null) {
            responseBody.close();
            responseBody = null;
        }
        if (response != null) {
            response.close();
            response = null;
        }
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public InputStream getErrorStream() {
        // This is the same body stream that getInputStream returns, offered only for status 400
        // and above, so the body can be read only once.
        if (response != null && response.code() >= 400 && responseBody != null) {
            return responseBody.byteStream();
        }
        return null;
    }

    private OkHttpClient getClient(final DownloadRequest request) {
        // The base client, with its DNS setting, is built once per instance. newBuilder then
        // derives a client that shares its connection pool but uses this request's timeouts, with
        // the write timeout reusing the read timeout.
        if (client == null) {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true);
            // Optional: set CustomDns via reflection if available in runtime classpath
            OkHttpDnsHelper.setDnsByReflection(builder, context);
            client = builder.build();
        }

        // Configure the per-request parameters
        return client.newBuilder()
                .connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS)
                .build();
    }

    private void addHeaders(final Request.Builder builder, final DownloadRequest request) {
        final Map<String, List<String>> headers = request.getHeaders();
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, List<String>> item : headers.entrySet()) {
            final String name = item.getKey();
            final List<String> values = item.getValue();
            if (name == null || values == null) {
                continue;
            }
            for (String value : values) {
                if (value == null) {
                    continue;
                }
                builder.addHeader(name, value);
            }
        }
    }
}
