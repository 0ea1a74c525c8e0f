/*
 * The result of one request as the sender fills it in: body text, status code and headers.
 */
package com.ld.sdk.charge.util.http;

import java.util.HashMap;
import java.util.Map;

public class HttpResponse {
    private final String url;
    private final Map<String, String> headers = new HashMap<>();
    private String content;
    /**
     * Stays -1 until setResponseCode, which separates a response that has no status from a real
     * one.
     */
    private int responseCode = -1;

    public HttpResponse(String url) {
        this.url = url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getResponseBody() {
        return content;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * A later value for the same name replaces the earlier one, so only one value is kept per
     * header.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }
}
