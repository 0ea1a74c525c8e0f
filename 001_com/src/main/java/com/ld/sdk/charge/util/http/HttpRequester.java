/*
 * Sends a request as a JSON POST over HttpURLConnection and wraps the reply in an HttpResponse.
 * sendRequest opens the connection and applies the request's own headers and timeouts through
 * applyRequestConfig. It then sets fixed headers, lets the request adjust the connection, writes
 * the body and reads the whole reply as text. Finally fillResponse copies the status code and two
 * caching headers. The methods are static and keep no state between calls.
 */
package com.ld.sdk.charge.util.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HttpRequester {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    public HttpRequester() {
    }

    /**
     * Returns null for a null request and for any malformed URL or I/O error, so callers must
     * check for null before reading the response.
     */
    public static HttpResponse sendRequest(HttpRequest request) {
        if (request == null) {
            return null;
        }

        URL url = null;
        HttpURLConnection connection = null;
        HttpResponse response = null;
        BufferedReader reader = null;

        try {
            url = new URL(request.getUrl());
            response = new HttpResponse(request.getUrl());

            connection = (HttpURLConnection) url.openConnection();
            // Caller headers go in first, and the fixed headers below replace any with the same
            // name. configureConnection runs last, so the request can still change anything.
            applyRequestConfig(request, connection);


            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=UTF-8");
            connection.setRequestProperty("accept", "application/json");
            // setRequestProperty replaces the earlier value, so the Content-Type sent is this
            // plain application/json, not the charset form set just above.
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization",
                    "Bearer YOUR_ACCESS_TOKEN");


            request.configureConnection(connection);

            String requestBody = request.getBody();
            if (requestBody != null) {
                // The length counts encoded bytes, not characters: a body of "é" is one char but 2
                // bytes in UTF-8.
                connection.setRequestProperty("Content-Length", String.valueOf(requestBody.getBytes().length));
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(requestBody.getBytes());
                outputStream.flush();
                outputStream.close();
            }

            // 出错状态（4xx、5xx）读错误内容，响应码由 fillResponse 带回
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The error stream can be null, for example when an error reply has no body. In that
            // case the content stays unset, but the code is still filled in.
            if (in != null) {
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder content = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    content.append(buffer, 0, count);
                }
                response.setContent(content.toString());
            }
            // Runs after the body is read, so HttpURLConnection already holds the response code
            // and does not fetch it again.
            fillResponse(connection, response);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on the null-return paths too, so the reader and connection are always released.
            HttpUtils.closeQuietly(reader);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static void applyRequestConfig(HttpRequest request,
            HttpURLConnection connection) {
        if (request == null || connection == null) {
            return;
        }
        applyHeaders(request.getHeaders(), connection);

        // A negative timeout leaves the connection's default in place, while 0 is passed on and
        // means no timeout.
        if (request.getConnectTimeout() >= 0) {
            connection.setConnectTimeout(request.getConnectTimeout());
        }

        if (request.getReadTimeout() >= 0) {
            connection.setReadTimeout(request.getReadTimeout());
        }
    }

    public static void applyHeaders(Map<String, String> headers,
            HttpURLConnection connection) {
        if (HttpUtils.isEmpty(headers) || connection == null) {
            return;
        }

        Set<Entry<String, String>> entrySet = headers.entrySet();
        for (Entry<String, String> entry : entrySet) {
            // Entries with an empty key are skipped, and values are passed on as given.
            if (!HttpUtils.isEmpty(entry.getKey())) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    private static void fillResponse(HttpURLConnection connection,
            HttpResponse response) {
        if (response == null || connection == null) {
            return;
        }

        try {
            response.setResponseCode(connection.getResponseCode());
        } catch (IOException e) {
            // -1 marks a code that could not be read.
            response.setResponseCode(-1);
        }

        // Only these two headers are copied, and getHeaderField gives null when a header is
        // absent.
        response.setHeader("expires", connection.getHeaderField("Expires"));
        response.setHeader("cache-control", connection.getHeaderField("Cache-Control"));

    }

}
