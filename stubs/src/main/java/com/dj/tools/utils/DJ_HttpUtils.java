package com.dj.tools.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dj.tools.manager.DJ_PayParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host framework, not part of the SDK: posts to the game's app server. The request runs on
 * a background thread; the callback hears start, then end or exception, on the main thread.
 */
public class DJ_HttpUtils {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Login exchange for the channel user: transType, channelUserId, channelUserName, channelToken. */
    public static Map<String, String> getLoginInfoRequest(DJ_UserInfoVo info) {
        Map<String, String> params = new HashMap<>();
        params.put("transType", DJ_TransType.CREATE_USER.toString());
        params.put("channelUserId", info.getChannelUserId());
        params.put("channelUserName", info.getChannelUserName());
        params.put("channelToken", info.getChannelToken());
        return params;
    }

    /** Order for the pay params of the app server's user: transType, userId, token, amount, product fields. */
    public static Map<String, String> getPayInfoRequest(DJ_PayParams payParams, DJ_UserInfoVo info) {
        Map<String, String> params = new HashMap<>();
        params.put("transType", DJ_TransType.CREATE_ORDER.toString());
        params.put("userId", info.getUserId());
        params.put("token", info.getToken());
        params.put("amount", String.valueOf(payParams.getAmount()));
        params.put("productId", payParams.getProductId());
        params.put("productName", payParams.getProductName());
        params.put("body", payParams.getBody());
        return params;
    }

    /** Posts params form-encoded to url; end carries parser's reading of the reply in result.obj. */
    public void doPost(Context context, final String url, Map<String, String> params, final UrlRequestCallBack callBack,
                       final DJ_UserInfoParser parser) {
        final DJ_CallBackResult result = new DJ_CallBackResult();
        result.url = url;
        result.param = encode(params);
        mMainHandler.post(() -> callBack.urlRequestStart(result));
        new Thread(() -> {
            try {
                result.backString = post(url, result.param);
                result.obj = parser.parse(result.backString);
                mMainHandler.post(() -> callBack.urlRequestEnd(result));
            } catch (Exception e) {
                if (result.backString == null) {
                    result.backString = String.valueOf(e);
                }
                mMainHandler.post(() -> callBack.urlRequestException(result));
            }
        }, "DJ_HttpUtils").start();
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            String value = e.getValue() == null ? "" : e.getValue();
            form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return form.toString();
    }
}
