/*
 * Sends a JSON POST to an HTTP endpoint and reports either a status code or the code together with
 * the body, blocking the caller or on a new thread with the result posted to the main thread.
 * Every request first goes through HttpURLConnection; when that fails because cleartext HTTP is
 * blocked and the URL is plain http to a loopback host, it is retried over a raw Socket. On that
 * path an HTTP/1.1 request is written by hand and the status line, headers and body (chunked,
 * fixed length or read until close) are parsed with caps on line and body size. The public methods
 * catch every Throwable and report failure as code 0.
 */
package com.ld.sdk.common.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * @Desc 该类用来进行本地http请求
 * ---------------------------
 */
public class LocalHttpClientExample {

    private static final String TAG = "LocalHttpClient";
    /**
     * Bound to the main looper, so the async callbacks always run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both timeouts are in milliseconds and are applied on both the URLConnection and the socket
     * path.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 5_000;
    private static final int DEFAULT_READ_TIMEOUT = 10_000;
    /**
     * Caps any single status, header or chunk-size line read on the socket path.
     */
    private static final int MAX_RESPONSE_HEADER_LINE_BYTES = 16 * 1024;
    /**
     * 1 MiB cap on the socket path's body; the URLConnection path reads without a cap.
     */
    private static final int MAX_RESPONSE_BODY_BYTES = 1024 * 1024;

    /**
     * 发送POST请求到本地HTTP接口
     * @param urlString 目标URL地址（如：http://localhost:8080/api）
     * @param jsonData  要发送的JSON字符串
     * @return 服务器响应状态码，响应内容不含成功标记或请求失败时返回0
     */
    public static int postToLocalHttp(String urlString, String jsonData) {
        try {
            LocalHttpResponse response = executePost(urlString, jsonData);
            int responseCode = response.code;
            Log.d(TAG, "Response Code: " + responseCode);
            // The body is never null here, so the check reduces to the marker test: a 200 whose
            // body lacks the succeed marker, e.g. {"msg":"failed"}, is reported as 0, and the test
            // runs whatever the status code.
            if (response.body != null&&!response.body.contains("{\"msg\":\"succeed\"")) responseCode=0;
            Log.e(TAG,"请求返回 "+response.body);
            return responseCode;

        } catch (Throwable e) {
            Log.e(TAG, "HTTP请求失败", e);
            return 0;
        }
    }

    /**
     * Returns code and body without any marker check; any failure yields code 0 and an empty body.
     */
    public static BodyResponse postForBody(String urlString, String jsonData) {
        try {
            LocalHttpResponse response = executePost(urlString, jsonData);
            Log.d(TAG, "Response Code: " + response.code);
            Log.e(TAG, "请求返回 " + response.body);
            return new BodyResponse(response.code, response.body);
        } catch (Throwable e) {
            Log.e(TAG, "HTTP请求失败", e);
            return new BodyResponse(0, "");
        }
    }

    private static LocalHttpResponse executePost(String urlString, String jsonData) throws IOException {
        try {
            return executeUrlConnectionPost(urlString, jsonData);
        } catch (IOException e) {
            if (isCleartextTrafficBlocked(e) && isLoopbackHttpUrl(urlString)) {
                Log.w(TAG, "宿主禁止明文 HTTP，改用本机回环 Socket 请求");
                return executeLoopbackSocketPost(urlString, jsonData);
            }
            throw e;
        }
    }

    /**
     * The connection is disconnected in finally whether the write, the status read or the body
     * read fails.
     */
    private static LocalHttpResponse executeUrlConnectionPost(String urlString, String jsonData)
            throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = createPostConnection(urlString);
            writeRequestBody(connection, jsonData);
            int responseCode = connection.getResponseCode();
            return new LocalHttpResponse(responseCode, readResponseBody(connection, responseCode));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only configures the connection; it is opened later, when the body is written or the response
     * code is requested.
     */
    private static HttpURLConnection createPostConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    /**
     * Null or empty data sends no body at all even though doOutput is set; the stream is closed in
     * finally so a failed write still releases it.
     */
    private static void writeRequestBody(HttpURLConnection connection, String jsonData)
            throws IOException {
        if (jsonData == null || jsonData.isEmpty()) {
            return;
        }

        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            os.write(jsonData.getBytes(StandardCharsets.UTF_8));
            os.flush();
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * A 2xx status reads the normal stream and anything else reads the error stream; with neither
     * available the body is "".
     */
    private static String readResponseBody(HttpURLConnection connection, int responseCode)
            throws IOException {
        BufferedReader br = null;
        try {
            if (responseCode >= 200 && responseCode < 300) {
                br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
                );
            } else if (connection.getErrorStream() != null) {
                br = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8)
                );
            }

            if (br == null) {
                return "";
            }

            StringBuilder response = new StringBuilder();
            String responseLine;
            // readLine strips line terminators, so multi-line bodies come back joined with no
            // separators.
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine);
            }
            return response.toString();
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * Walks the whole cause chain and detects the block by message text, needing both phrases in
     * one message, compared case-insensitively under Locale.US.
     */
    private static boolean isCleartextTrafficBlocked(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message == null) {
                continue;
            }

            String lowerCaseMessage = message.toLowerCase(Locale.US);
            if (lowerCaseMessage.contains("cleartext http traffic")
                    && lowerCaseMessage.contains("not permitted")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only the http scheme and the host strings listed below; an unparsable URL counts as
     * not loopback.
     */
    private static boolean isLoopbackHttpUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            if (!"http".equalsIgnoreCase(url.getProtocol())) {
                return false;
            }

            String host = url.getHost();
            return "localhost".equalsIgnoreCase(host)
                    || "127.0.0.1".equals(host)
                    || "::1".equals(host)
                    || "0:0:0:0:0:0:0:1".equals(host);
        } catch (Throwable e) {
            return false;
        }
    }

    private static LocalHttpResponse executeLoopbackSocketPost(
            String urlString,
            String jsonData
    ) throws IOException {
        URL url = new URL(urlString);
        String host = url.getHost();
        int port = url.getPort() > 0 ? url.getPort() : 80;
        // getFile keeps the query string, e.g. "/api?x=1"; an empty path becomes "/".
        String path = url.getFile();
        if (path == null || path.isEmpty()) {
            path = "/";
        }

        // Content-Length must count UTF-8 bytes rather than characters, so the body is encoded
        // before the headers are built; null data gives an empty body and length 0.
        byte[] body = jsonData == null
                ? new byte[0]
                : jsonData.getBytes(StandardCharsets.UTF_8);

        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), DEFAULT_CONNECT_TIMEOUT);
            socket.setSoTimeout(DEFAULT_READ_TIMEOUT);

            BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
            // A host containing ':' is wrapped in brackets so the port separator after it stays
            // unambiguous.
            String hostHeader = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
            String requestHeaders = "POST " + path + " HTTP/1.1\r\n"
                    + "Host: " + hostHeader + ":" + port + "\r\n"
                    + "Content-Type: application/json; charset=UTF-8\r\n"
                    + "Accept: application/json\r\n"
                    + "Connection: close\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "\r\n";
            outputStream.write(requestHeaders.getBytes(StandardCharsets.ISO_8859_1));
            outputStream.write(body);
            outputStream.flush();

            BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
            return readSocketResponse(inputStream);
        } finally {
            try {
                // Closing the socket also closes both streams; a failure while closing is ignored
                // so it cannot hide the real result or exception.
                socket.close();
            } catch (Throwable ignore) {
            }
        }
    }

    private static LocalHttpResponse readSocketResponse(BufferedInputStream inputStream)
            throws IOException {
        // "HTTP/1.1 200 OK" splits into at most three parts and the second, "200", becomes the
        // code; a missing or non-numeric code is an IOException.
        String statusLine = readAsciiLine(inputStream);
        if (statusLine == null || statusLine.isEmpty()) {
            throw new IOException("Local HTTP response has no status line");
        }

        String[] statusParts = statusLine.split("\\s+", 3);
        if (statusParts.length < 2) {
            throw new IOException("Invalid local HTTP status line");
        }

        int responseCode;
        try {
            responseCode = Integer.parseInt(statusParts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid local HTTP response code", e);
        }

        Map<String, String> headers = new HashMap<>();
        String headerLine;
        // Headers end at the first empty line or at end of stream; lines without a name before ':'
        // are skipped.
        while ((headerLine = readAsciiLine(inputStream)) != null && !headerLine.isEmpty()) {
            int separator = headerLine.indexOf(':');
            if (separator <= 0) {
                continue;
            }
            // Header names are lowercased for lookup, and a repeated header keeps only its last
            // value.
            String name = headerLine.substring(0, separator).trim().toLowerCase(Locale.US);
            String value = headerLine.substring(separator + 1).trim();
            headers.put(name, value);
        }

        String transferEncoding = headers.get("transfer-encoding");
        byte[] rawBody;
        // Chunked encoding takes precedence over Content-Length; with neither header the body is
        // read until the server closes.
        if (transferEncoding != null && transferEncoding.toLowerCase(Locale.US).contains("chunked")) {
            rawBody = readChunkedBody(inputStream);
        } else {
            long contentLength = parseContentLength(headers.get("content-length"));
            if (contentLength >= 0) {
                rawBody = readFixedLengthBody(inputStream, contentLength);
            } else {
                rawBody = readUntilEnd(inputStream);
            }
        }

        return new LocalHttpResponse(responseCode, new String(rawBody, StandardCharsets.UTF_8));
    }

    /**
     * Reads bytes up to LF and drops every CR, returning null only when the stream ended before
     * any byte; a last line without LF is still returned, and a line over 16384 bytes throws.
     */
    private static String readAsciiLine(BufferedInputStream inputStream) throws IOException {
        ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
        int value;
        boolean readAnyByte = false;
        while ((value = inputStream.read()) != -1) {
            readAnyByte = true;
            if (value == '\n') {
                break;
            }
            if (value != '\r') {
                if (lineBuffer.size() >= MAX_RESPONSE_HEADER_LINE_BYTES) {
                    throw new IOException("Local HTTP response header is too large");
                }
                lineBuffer.write(value);
            }
        }
        if (!readAnyByte && value == -1) {
            return null;
        }
        return new String(lineBuffer.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * A missing header gives -1, meaning read until close; a negative value, one over 1 MiB or a
     * non-numeric value throws, so the later int cast cannot overflow.
     */
    private static long parseContentLength(String value) throws IOException {
        if (value == null || value.isEmpty()) {
            return -1;
        }
        try {
            long contentLength = Long.parseLong(value);
            if (contentLength < 0 || contentLength > MAX_RESPONSE_BODY_BYTES) {
                throw new IOException("Local HTTP response body is too large");
            }
            return contentLength;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid local HTTP content length", e);
        }
    }

    /**
     * read may return fewer bytes than asked, so this loops until the buffer is full; end of
     * stream before that throws.
     */
    private static byte[] readFixedLengthBody(BufferedInputStream inputStream, long contentLength)
            throws IOException {
        byte[] body = new byte[(int) contentLength];
        int offset = 0;
        while (offset < body.length) {
            int read = inputStream.read(body, offset, body.length - offset);
            if (read == -1) {
                throw new IOException("Unexpected end of local HTTP response body");
            }
            offset += read;
        }
        return body;
    }

    /**
     * Reads in 4 KiB blocks and checks the running total before each write, so the 1 MiB cap holds
     * without a Content-Length.
     */
    private static byte[] readUntilEnd(BufferedInputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            ensureBodySize(outputStream.size(), read);
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }

    /**
     * Each size line is hex with any extension after ';' dropped, e.g. "1a;x=y" is 26 bytes; a
     * zero size ends the body, and every chunk must be followed by an empty line.
     */
    private static byte[] readChunkedBody(BufferedInputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readAsciiLine(inputStream);
            if (sizeLine == null) {
                throw new IOException("Unexpected end of chunked local HTTP response");
            }

            int extensionStart = sizeLine.indexOf(';');
            if (extensionStart >= 0) {
                sizeLine = sizeLine.substring(0, extensionStart);
            }
            int chunkSize;
            try {
                chunkSize = Integer.parseInt(sizeLine.trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid local HTTP chunk size", e);
            }

            // parseInt with radix 16 accepts a leading minus, such as "-1a", so negative sizes are
            // rejected explicitly.
            if (chunkSize < 0) {
                throw new IOException("Invalid local HTTP chunk size");
            }
            if (chunkSize == 0) {
                break;
            }

            ensureBodySize(outputStream.size(), chunkSize);
            byte[] chunk = readFixedLengthBody(inputStream, chunkSize);
            outputStream.write(chunk, 0, chunk.length);

            String chunkTerminator = readAsciiLine(inputStream);
            if (chunkTerminator == null || !chunkTerminator.isEmpty()) {
                throw new IOException("Invalid local HTTP chunk terminator");
            }
        }

        String trailerLine;
        // Trailer lines are read and discarded until a blank line or end of stream.
        while ((trailerLine = readAsciiLine(inputStream)) != null && !trailerLine.isEmpty()) {
            // Ignore chunked response trailers.
        }
        return outputStream.toByteArray();
    }

    /**
     * Written as a subtraction so current + additional can never overflow int: 1,048,000 already
     * held plus 1,000 more gives 1,048,000 > 1,047,576, so it throws.
     */
    private static void ensureBodySize(int currentSize, int additionalSize) throws IOException {
        if (additionalSize < 0 || currentSize > MAX_RESPONSE_BODY_BYTES - additionalSize) {
            throw new IOException("Local HTTP response body is too large");
        }
    }


    /**
     * 异步请求版本（不阻塞主线程）
     */
    public static void postAsync(final String urlString,
                                 final String jsonData,
                                 final Callback callback) {
        // Starts a new unpooled thread per call; with a null callback the request still runs but
        // its result is dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Receives 0 for any failure or a missing success marker, as postToLocalHttp
                // reports it.
                final int responseCode = postToLocalHttp(urlString, jsonData);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(responseCode);
                        }
                    });
                }
            }
        }).start();
    }

    public static void postForBodyAsync(final String urlString,
                                        final String jsonData,
                                        final BodyCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Failures arrive as code 0 with an empty body rather than as an exception.
                final BodyResponse response = postForBody(urlString, jsonData);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 回调接口
     */
    public interface Callback {
        /**
         * Called on the main thread with the status code, or 0 on failure.
         */
        void onResponse(int responseCode);
    }

    public interface BodyCallback {
        /**
         * Called on the main thread; the body is never null.
         */
        void onResponse(BodyResponse response);
    }

    /**
     * Internal result of either transport path; a null body is stored as "".
     */
    private static class LocalHttpResponse {
        final int code;
        final String body;

        LocalHttpResponse(int code, String body) {
            this.code = code;
            this.body = body == null ? "" : body;
        }
    }

    public static class BodyResponse {
        public final int code;
        public final String body;

        public BodyResponse(int code, String body) {
            this.code = code;
            this.body = body == null ? "" : body;
        }

        /**
         * True only for 2xx, so the code 0 used for failures is never a success.
         */
        public boolean isSuccess() {
            return code >= 200 && code < 300;
        }
    }
}
