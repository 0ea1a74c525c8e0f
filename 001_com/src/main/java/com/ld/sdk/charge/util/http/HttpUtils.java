/*
 * Static helpers for the pay HTTP calls: httpPost hands the request to HttpRequester, and the
 * others are null-safe checks.
 */
package com.ld.sdk.charge.util.http;

import java.io.Reader;
import java.util.Map;

public class HttpUtils {

    /**
     * Null when the request cannot be sent; an error status comes back with its code and body.
     */
    public static HttpResponse httpPost(HttpRequest request) {
        return HttpRequester.sendRequest(request);
    }

    public static void closeQuietly(Reader reader) {
        if (reader != null) {
            try {
                // A failing close is swallowed; nothing more can be done with the reader.
                reader.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
