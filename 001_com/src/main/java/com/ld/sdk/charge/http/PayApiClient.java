/*
 * Builds and sends payment HTTP requests for charge placement, order creation, third-party and QR
 * orders, and order queries, then hands each outcome to a ResultCallback. Each public request
 * method copies ChargeInfo fields into a JSONObject and turns it into a JSON RequestBody with
 * buildRequestBody. It then gets a Call from the Retrofit PayNetApiService and enqueues it through
 * enqueueWithRetry. A single shared instance from getInstance owns the service and a lazily built
 * OkHttpClient. Callbacks receive the parsed body on HTTP 200, a parsed error body on other codes,
 * and null on failure, and placeChargeOrder and createOrder get one delayed resend after network
 * errors.
 */
package com.ld.sdk.charge.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ld.sdk.charge.PayApiImpl;
import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.http.bean.ApiResponse;
import com.ld.sdk.charge.http.bean.ChargePlaceAnOrderBean;
import com.ld.sdk.charge.http.bean.CreateOrderBean;
import com.ld.sdk.charge.http.bean.CreateOtherOrderBean;
import com.ld.sdk.charge.http.bean.QueryOrderBean;
import com.ld.sdk.report.http.OkHttpConfigurer;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PayApiClient {
    private static PayApiClient instance;
    private final PayNetApiService apiService;
    private OkHttpClient httpClient;

    /**
     * Reads payHost from PayApiImpl's current ChargeInfo only here, so charge info must already be
     * set when the first instance is made; apiService is final, so later host changes never reach
     * it.
     */
    public PayApiClient() {
        apiService = createApiService(PayApiImpl.getInstance().getChargeInfo().payHost);
    }

    /**
     * Double-checked creation: only a caller that still finds instance null under the class lock
     * builds it, and every later call returns that same object with its fixed base URL.
     */
    public static PayApiClient getInstance() {
        if (instance == null) {
            synchronized (PayApiClient.class) {
                if (instance == null) {
                    instance = new PayApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the client once with 10-second timeouts, no proxy and OkHttp's own connection-failure
     * retry. RequestInterceptor runs before RetryInterceptor because application interceptors run
     * in the order they are added, and OkHttpConfigurer gets the builder and PayApiImpl context
     * before build, so its changes reach the final client.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)  // 连接超时
                    .readTimeout(10, TimeUnit.SECONDS)     // 读取超时
                    .writeTimeout(10, TimeUnit.SECONDS)    // 写入超时
                    .proxy(Proxy.NO_PROXY)
                    .retryOnConnectionFailure(true)        // 重试功能
                    .addInterceptor(new RequestInterceptor())
                    .addInterceptor(new RetryInterceptor()); // 自定义重试拦截器

            OkHttpConfigurer.configure(builder, PayApiImpl.getInstance().getContext());
            httpClient = builder.build();
        }
        return httpClient;
    }

    // 创建 Retrofit 实例
    private PayNetApiService createApiService(String url) {
        // Retrofit requires the base URL to end with a slash, and the relative paths in
        // PayNetApiService are resolved against it.
        Retrofit retrofit = new Retrofit.Builder()
                .client(getHttpClient())
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(PayNetApiService.class);
    }

    // 封装支付下单请求
    public void placeChargeOrder(ChargeInfo info, final ResultCallback<ApiResponse<ChargePlaceAnOrderBean>> resultCallback) {
        // Any exception while building the body or call, such as a null info, is caught and
        // reported as a null result before anything is sent.
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("gameId", info.gameId);
            jsonObject.put("gameOrderId", info.orderId);
            jsonObject.put("amount", info.amount);
            jsonObject.put("roleId", info.roleId);
            jsonObject.put("channel", info.channel);
            jsonObject.put("subChannel", info.sunChannel);
            jsonObject.put("deviceId", info.deviceId);
            jsonObject.put("serverId", info.serverId);
            jsonObject.put("version", "1");            // 固定版本号字段
            jsonObject.put("productName", info.productName);
            jsonObject.put("token", info.token);
            jsonObject.put("uid", info.uid);
            // Concatenation with an empty string sends isYunGame as text rather than its original
            // JSON type.
            jsonObject.put("isYunGame", info.isYunGame + "");
            jsonObject.put("timestamp", currentTimestamp()); // 时间戳字段

            RequestBody body = buildRequestBody(jsonObject);
            Call<ApiResponse<ChargePlaceAnOrderBean>> responseCall = apiService.chargePlaceAnOrder(body);

            // Retry is enabled, so a network failure gets a single resend after a delay.
            enqueueWithRetry(responseCall, resultCallback, true);
        } catch (Exception e) {
            resultCallback.onResult(null);
            Log.d("ld-pay", "chargePlaceAnOrder : " + e);
        }
    }

    // 封装创建订单请求
    public void createOrder(ChargeInfo info, String packageName, final ResultCallback<ApiResponse<CreateOrderBean>> resultCallback) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("appId", info.gameId);
            jsonObject.put("openUid", info.uid);
            jsonObject.put("mainChannelId", info.channel);
            jsonObject.put("subChannelId", info.sunChannel);
            jsonObject.put("amount", info.amount);
            // The same amount fills both amount and realAmount, and orderId fills both orderId and
            // appOrderId.
            jsonObject.put("realAmount", info.amount);
            jsonObject.put("productDesc", info.productDesc);
            jsonObject.put("orderId", info.orderId);
            jsonObject.put("appOrderId", info.orderId);
            jsonObject.put("productId", info.productId);
            jsonObject.put("productName", info.productName);
            jsonObject.put("pltType", "AndroidSdk");
            jsonObject.put("source", "1");
            jsonObject.put("returnUrl", info.callbackUrl);
            jsonObject.put("productType", "1");
            jsonObject.put("packageName", packageName);
            jsonObject.put("attach", info.attach);

            RequestBody body = buildRequestBody(jsonObject);
            Call<ApiResponse<CreateOrderBean>> responseCall = apiService.createOrder(body);

            enqueueWithRetry(responseCall, resultCallback, true);
        } catch (Exception e) {
            resultCallback.onResult(null);
            Log.d("ld-pay", "createOrder : " + e);
        }
    }


    // 封装创建订单请求
    public void createThirdPartyOrder(ChargeInfo info, final ResultCallback<ApiResponse<CreateOtherOrderBean>> resultCallback) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("orderId", info.orderId);
            jsonObject.put("appId", info.gameId);
            // A payWay of "2" or "4" maps to ALIPAY and any other value maps to WECHAT; a null
            // payWay throws into the catch, and the callback then gets null.
            jsonObject.put("payChannelType", info.payWay.equals("2") || info.payWay.equals("4") ? "ALIPAY" : "WECHAT");
            jsonObject.put("payChannelCode", info.payWay);
            jsonObject.put("isLdBitPay", 0);
            jsonObject.put("userCouponId", 0);
            jsonObject.put("isCashCouponPay", 0);
            jsonObject.put("isDiscount", 0);
            jsonObject.put("gameId", info.gameId);
            // JSONObject.put replaces an existing key, so the userCouponId sent is
            // info.userCouponId rather than the 0 put above.
            jsonObject.put("userCouponId",info.userCouponId);

            RequestBody body = buildRequestBody(jsonObject);
            Call<ApiResponse<CreateOtherOrderBean>> responseCall = apiService.createThirdPartyOrder(body);

            // Sent without retry, so a network failure yields null at once.
            enqueue(responseCall, resultCallback);
        } catch (Exception e) {
            resultCallback.onResult(null);
            Log.d("ld-pay", "createOtherOrder : " + e);
        }
    }

    // 封装创建订单请求
    public void createScanOrder(ChargeInfo info, final ResultCallback<ApiResponse<CreateOtherOrderBean>> resultCallback) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("orderCode", info.orderCode);
            jsonObject.put("appId", info.gameId);
            jsonObject.put("isLdBitPay", 0);
            jsonObject.put("userCouponId", 0);
            jsonObject.put("isDiscount", 0);
            jsonObject.put("ldBitAuth", "");
            // As in createThirdPartyOrder, this later put replaces the 0 written for userCouponId.
            jsonObject.put("userCouponId",info.userCouponId);

            RequestBody body = buildRequestBody(jsonObject);
            Call<ApiResponse<CreateOtherOrderBean>> responseCall = apiService.createScanOrder(body);
            enqueue(responseCall, resultCallback);
        } catch (Exception e) {
            resultCallback.onResult(null);
            Log.d("ld-pay", "createScanOrder : " + e);
        }
    }

    // 查询订单
    public void queryOrder(ChargeInfo info, final ResultCallback<ApiResponse<QueryOrderBean>> resultCallback) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("orderId", info.orderId);

            RequestBody body = buildRequestBody(jsonObject);
            Call<ApiResponse<QueryOrderBean>> responseCall = apiService.queryOrder(body);
            enqueue(responseCall, resultCallback);
        } catch (Exception e) {
            // Unlike the other request methods, an exception here is only printed and
            // resultCallback is not called.
            e.printStackTrace();
        }
    }

    // ============================
    // 统一异步请求处理 + 重试机制
    // ============================
    private <T> void enqueue(Call<T> call, final ResultCallback<T> resultCallback) {
        enqueueWithRetry(call, resultCallback, false);
    }

    /**
     * Maps each outcome of call to onResult: the body on HTTP 200, a parsed error body on other
     * codes, and null on failure. When enableRetry is set, a retryable network failure goes to
     * retryRequest instead, and its resend runs with retry off, so this path makes at most one
     * extra attempt.
     */
    private <T> void enqueueWithRetry(final Call<T> call,
                                      final ResultCallback<T> resultCallback,
                                      final boolean enableRetry) {
        call.enqueue(new EnqueueCallback<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Call<T> call, Response<T> response) {
                // Only exactly 200 counts as success; other 2xx codes such as 204 take the error
                // branch.
                if (response.code() == 200) {
                    resultCallback.onResult(response.body());
                } else {
                    try {
                        // The error body is parsed as a raw ApiResponse without its type argument
                        // and passed on through an unchecked cast. A null error body or malformed
                        // JSON throws, and the callback then gets null.
                        String errorBodyResults = response.errorBody().string();
                        Object errorResponse =
                                new Gson().fromJson(errorBodyResults,
                                        new TypeToken<ApiResponse>() {
                                        }.getType());
                        resultCallback.onResult((T) errorResponse);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultCallback.onResult(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Canceled calls and non-network errors get null without a retry, as does every
                // failure when enableRetry is false.
                if (enableRetry && !call.isCanceled() && isRetryableError(t)) {
                    retryRequest(call, resultCallback);
                } else {
                    resultCallback.onResult(null);
                }
            }
        });
    }

    // 重试逻辑
    private <T> void retryRequest(final Call<T> call,
                                  final ResultCallback<T> resultCallback) {
        // A Retrofit Call can run only once, so the resend uses call.clone(). It is posted to the
        // main looper 500 ms later and enqueued with retry off.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                enqueueWithRetry(call.clone(), resultCallback, false);
            }
        }, 500); // 延迟 500ms 再重试，避免立即占满资源
    }

    // 根据异常判断是否可重试
    private boolean isRetryableError(Throwable t) {
        // Walks the cause chain, so wrapped errors count too: an IOException whose cause is a
        // SocketTimeoutException returns true. Other SocketExceptions count only when their
        // message contains one of the four phrases, for example "Connection reset by peer".
        Throwable e = t;
        while (e != null) {
            if (e instanceof SocketTimeoutException ||
                    e instanceof ConnectException ||
                    e instanceof UnknownHostException ||
                    e instanceof NoRouteToHostException) {
                return true;
            }
            if (e instanceof SocketException) {
                String message = e.getMessage();
                if (message != null) {
                    if (message.contains("Connection reset")
                            || message.contains("Software caused connection abort")
                            || message.contains("Network is unreachable")
                            || message.contains("Connection refused")) {
                        return true;
                    }
                }
            }
            e = e.getCause();
        }
        return false;
    }


    // ============================
    // 构建 Unicode 转义后的请求体
    // ============================
    private RequestBody buildRequestBody(JSONObject jsonObject) {
        Gson gson;
        if (jsonObject.toString().contains("=")) {
            gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .create();
        } else {
            gson = new Gson();
        }

        // Round-tripping through Gson's JsonObject re-serializes every string, so the escaping
        // chosen above applies throughout the body.
        JsonObject fromJson = gson.fromJson(jsonObject.toString(), JsonObject.class);
        String jsonString = gson.toJson(fromJson);

        return RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonString
        );
    }

    // 获取当前时间戳 (yyyyMMddHHmmss)
    private String currentTimestamp() {
        // Formats the current time as 14 digits, from year down to seconds, in the device's
        // default time zone. A new SimpleDateFormat is made per call because that class is not
        // thread-safe.
        long now = System.currentTimeMillis();
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now));
    }

    /**
     * Returns the string produced by a getSignHeader method found by reflection, with the class
     * chosen by chargeInfo.isYunPhonePay. When it is true, game id, channel, sub channel, app
     * secret, device id and json are passed; otherwise only json is passed. If a class or method
     * is missing or any call throws, the error is printed and json is returned unchanged.
     */
    public String signRequest(String json) {
        String header = json;
        try {
            ChargeInfo chargeInfo = PayApiImpl.getInstance().getChargeInfo();
            if (chargeInfo.isYunPhonePay) {
                // 获取 AccountMgr 类
                Class<?> clazzMgr = Class.forName("com.ld.sdk.account.api.AccountMgr");
                // 获取单例实例
                Method getInstanceMethod = clazzMgr.getMethod("getInstance");
                Object instance = getInstanceMethod.invoke(clazzMgr);
                // 获取 getSignHeader 方法
                Method getSignHeaderMethod = clazzMgr.getMethod("getSignHeader", String.class, String.class, String.class, String.class, String.class, String.class);
                // 设置方法可访问
                getSignHeaderMethod.setAccessible(true);
                // 调用方法
                header = (String) getSignHeaderMethod.invoke(instance, chargeInfo.gameId, chargeInfo.channel, chargeInfo.sunChannel, chargeInfo.appSecret, chargeInfo.deviceId, json);
            } else {
                // 获取 AccountApiImpl 类
                Class<?> clazzLdAccountApi = Class.forName("com.ld.sdk.account.AccountApiImpl");
                // 获取单例实例
                Method getInstanceMethod = clazzLdAccountApi.getMethod("getInstance");
                Object instance = getInstanceMethod.invoke(clazzLdAccountApi);
                // 获取 getSignHeader 方法
                Method getSignHeaderMethod = clazzLdAccountApi.getMethod("getSignHeader", String.class);
                // 设置方法可访问
                getSignHeaderMethod.setAccessible(true);
                // 调用方法
                header = (String) getSignHeaderMethod.invoke(instance, json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return header;
    }
}
