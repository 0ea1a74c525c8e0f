/*
 * Holds what a sender needs for one POST: the url, optional timeouts, the parameter map that
 * getBody turns into JSON, and the headers copied from a sign JSON. Nothing is sent here. Setters
 * fill the object, and a sender reads it back through the getters and configureConnection.
 */
package com.ld.sdk.charge.util.http;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON POST: the body is the parameter map as a JSON object, the headers are the fields of the
 * sign header JSON. A timeout below 0 keeps the connection's default.
 */
public class HttpRequest {
    private final String url;
    /**
     * Final, and getHeaders returns it as is, so headers build up across setRequestHeader calls
     * and a caller can add to them directly.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Null until setParamsMap. The map is kept by reference, so changing it after it is set
     * changes the body.
     */
    private Map<String, String> paramsMap;
    private int connectTimeout = -1;
    private int readTimeout = -1;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setParamsMap(Map<String, String> paramsMap) {
        this.paramsMap = paramsMap;
    }

    /**
     * The same text the sign header was made from, so the server sees the signed body.
     */
    public String getBody() {
        // Built anew from the current map on every call, e.g. a map {a=1} gives {"a":"1"}.
        return paramsMap == null ? null : new JSONObject(paramsMap).toString();
    }

    /**
     * A null or unparsable header JSON leaves the request unsigned.
     */
    public void setRequestHeader(String signHeader) {
        try {
            JSONObject json = new JSONObject(signHeader);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns every value into text, so a numeric field such as 1700 becomes
                // the header value "1700". A key that is already present is overwritten.
                headers.put(key, json.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Pay replies must never come from a cache.
     */
    public void configureConnection(HttpURLConnection connection) {
        connection.setUseCaches(false);
    }
}
