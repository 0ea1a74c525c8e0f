/*
 * Adds signing headers to each outgoing request, reading them from the JSON string that
 * PayNetApi.getSignHeader returns for the request body. With a ChargeInfo it signs strictly: a
 * missing or null header, a blank sign or any other failure aborts the call with an IOException.
 * Without one it signs through the PayNetApi singleton, and if signing fails it sends the request
 * unsigned.
 */
package com.ld.sdk.charge.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.ld.sdk.charge.entry.ChargeInfo;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONObject;

public class RequestInterceptor implements Interceptor {
    /**
     * Null selects the lenient singleton path; non-null selects strict signing with this
     * ChargeInfo.
     */
    private final ChargeInfo signingInfo;

    public RequestInterceptor() {
        this.signingInfo = null;
    }

    public RequestInterceptor(ChargeInfo signingInfo) {
        this.signingInfo = signingInfo;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        if (signingInfo != null) {
            Request request;
            try {
                // The body is copied into a buffer to be signed. A request with no body throws
                // here and ends in the generic IOException.
                Buffer buffer = new Buffer();
                originalRequest.body().writeTo(buffer);
                JSONObject headers = new JSONObject(
                        PayNetApi.getSignHeader(buffer.readUtf8(), signingInfo));
                Request.Builder builder = originalRequest.newBuilder();
                // All eleven headers are required. builder.header replaces any existing value,
                // unlike the addHeader calls on the lenient path, which append.
                String[] names = {"sdk_version", "protocol_version", "sdk_platform",
                        "mnq_version", "app_id", "channel_id", "sub_channel_id",
                        "request_id", "timestamp", "device_id", "sign"};
                for (String name : names) {
                    // isNull is true both for a missing key and for a JSON null value.
                    if (headers.isNull(name)) {
                        throw new IOException("Missing signing header");
                    }
                    builder.header(name, headers.getString(name));
                }
                // A sign made only of whitespace is rejected just like a missing one.
                if (headers.getString("sign").trim().isEmpty()) {
                    throw new IOException("Empty signature");
                }
                request = builder
                        .header("Cache-Control", "no-cache")
                        .build();
            } catch (Exception e) {
                // Every failure, including the two IOExceptions above, becomes this one
                // IOException. Retrofit then reports onFailure, and the caller's callback receives
                // null.
                throw new IOException("Payment request signing failed");
            }
            return chain.proceed(request);
        }
        //获取请求体的参数转换成json
        String bodyToString = getBody(originalRequest.body());
        Request authorised = addHeader(originalRequest, bodyToString);
        return chain.proceed(authorised);
    }

    /**
     * Re-serializes the body through org.json and Gson without HTML escaping. A null, empty or
     * non-JSON body yields "".
     */
    private String getBody(RequestBody body) {
        try {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            JSONObject bodyJson = new JSONObject(buffer.readUtf8());
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            return gson.toJson(gson.fromJson(bodyJson.toString(), JsonObject.class));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public Request addHeader(Request request, String body) {
        try {
            // A body without "/" is first reformatted through JSONObject. An empty string from
            // getBody throws here, and the request goes out unsigned.
            if (!body.contains("/")) {
                body = new JSONObject(body).toString();
            }

            String signHeader = PayNetApi.getInstance().getSignHeader(body);
            // A null sign header, a missing header key or any other Throwable leaves the request
            // returned unchanged and unsigned.
            if (signHeader != null) {
                JSONObject header = new JSONObject(signHeader);
                request = request.newBuilder()
                        .addHeader("sdk_version", header.getString("sdk_version"))
                        .addHeader("protocol_version", header.getString("protocol_version"))
                        .addHeader("sdk_platform", header.getString("sdk_platform"))
                        .addHeader("mnq_version", header.getString("mnq_version"))
                        .addHeader("app_id", header.getString("app_id"))
                        .addHeader("channel_id", header.getString("channel_id"))
                        .addHeader("sub_channel_id", header.getString("sub_channel_id"))
                        .addHeader("request_id", header.getString("request_id"))
                        .addHeader("timestamp", header.getString("timestamp"))
                        .addHeader("device_id", header.getString("device_id"))
                        .addHeader("sign", header.getString("sign"))
                        .addHeader("Cache-Control", "no-cache")
                        .build();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return request;
    }

}
