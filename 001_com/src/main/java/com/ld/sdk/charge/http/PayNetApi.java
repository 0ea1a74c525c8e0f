/*
 * Sends the payment calls (create order, third-party payment, scan order, pre-placement, query)
 * through a Retrofit client bound to the payment host, and hands each result to a RequestCallback
 * on the main thread. A null result means the call failed. There are two modes, chosen by whether
 * mJsonRequest is null. The singleton, built from PayApiImpl's ChargeInfo, assembles each JSON
 * body field by field and signs it through the lenient RequestInterceptor. An instance built from
 * a JsonPayRequest instead sends that request's prebuilt bodies, signs them strictly with the
 * request's own ChargeInfo, follows no redirects and can be shut down with closeJsonRequests.
 * Signing headers come from account-module classes reached by reflection in getSignHeader.
 */
package com.ld.sdk.charge.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ld.sdk.charge.PayApiImpl;
import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.entry.JsonPayRequest;
import com.ld.sdk.charge.http.bean.ApiResponse;
import com.ld.sdk.charge.http.bean.ChargePlaceAnOrderBean;
import com.ld.sdk.charge.http.bean.CreateOrderBean;
import com.ld.sdk.charge.http.bean.CreateOtherOrderBean;
import com.ld.sdk.charge.http.bean.QueryOrderBean;
import com.ld.sdk.common.http.OkHttpDnsHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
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
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PayNetApi {

    /**
     * Wait before the single retry that createOrder and chargePlaceAnOrder allow after a transient
     * network failure; retryCall posts the retry this long after the failure.
     */
    private static final long CREATE_ORDER_RETRY_DELAY_MS = 500;
    /**
     * Created once in a constructor; every request method enqueues its call through this proxy, so
     * all of them share one OkHttpClient.
     */
    private final PayNetApiService mPayNetApiService;
    /**
     * Holds only the default-mode instance; instances built from a JsonPayRequest are never stored
     * here.
     */
    private static PayNetApi mInstance;
    /**
     * Non-null selects the prebuilt-body mode in each request method except chargePlaceAnOrder,
     * and in getOkHttpClient and closeJsonRequests.
     */
    private final JsonPayRequest mJsonRequest;
    private final ChargeInfo mSigningInfo;
    private final Context mRequestContext;
    /**
     * Built on the first getOkHttpClient call and reused after that; closeJsonRequests acts only
     * once it exists.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * The default constructor reads PayApiImpl's ChargeInfo.payHost, so PayApiImpl must already
     * hold a ChargeInfo with a usable host before the first call.
     */
    public static PayNetApi getInstance() {
        if (mInstance == null) {
            synchronized (PayNetApi.class) {
                if (mInstance == null) {
                    mInstance = new PayNetApi();
                }
            }
        }
        return mInstance;
    }

    /**
     * The JSON-mode fields are nulled before getApiService runs, so getOkHttpClient builds the
     * default client: connection retry on, lenient interceptor, and PayApiImpl's context.
     */
    public PayNetApi() {
        this.mJsonRequest = null;
        this.mSigningInfo = null;
        this.mRequestContext = null;
        this.mPayNetApiService = getApiService(PayApiImpl.getInstance().getChargeInfo().payHost);
    }

    public PayNetApi(JsonPayRequest jsonPayRequest,Context context) {
        // All three fields must be set before getApiService, because getOkHttpClient reads
        // mJsonRequest, mSigningInfo and mRequestContext while it builds the client.
        this.mJsonRequest = jsonPayRequest;
        this.mSigningInfo = jsonPayRequest.newChargeInfo();
        this.mRequestContext = context.getApplicationContext();
        this.mPayNetApiService = getApiService(mSigningInfo.payHost);
    }

    /**
     * Every timeout is 10 seconds. In JSON mode OkHttp's own connection retry is off and the
     * interceptor signs with mSigningInfo. Application interceptors run in the order they are
     * added, so RetryInterceptor sees the request after signing.
     */
    private OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            Context hostContext = mJsonRequest == null ? PayApiImpl.getInstance().getContext() : mRequestContext;
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(mJsonRequest == null)
                    .addInterceptor(mJsonRequest == null ?
                            new RequestInterceptor() : new RequestInterceptor(mSigningInfo));
            okHttpClientBuilder.addInterceptor(new RetryInterceptor());
            // A non-debuggable host bypasses any system proxy; a debuggable one keeps the platform
            // proxy setting.
            if (!isHostDebuggable(hostContext)) {
                okHttpClientBuilder.proxy(Proxy.NO_PROXY);
            }
            if (mJsonRequest != null) {
                // Without redirects, a 3xx reply reaches toJsonCallData as a non-200 response, and
                // jsonHttpFailure turns it into an error ApiResponse.
                okHttpClientBuilder.followRedirects(false).followSslRedirects(false);
            }
            OkHttpDnsHelper.setDnsByReflection(okHttpClientBuilder, hostContext);
            mOkHttpClient = okHttpClientBuilder.build();
        }
        return mOkHttpClient;
    }

    /**
     * Returns true only when the ApplicationInfo carries FLAG_DEBUGGABLE. A null context, a null
     * info or a RuntimeException all count as not debuggable, which switches the proxy off.
     */
    private boolean isHostDebuggable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return applicationInfo != null
                    && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Retrofit rejects a malformed base URL with IllegalArgumentException, and that escapes from
     * the constructor that called this.
     */
    private PayNetApiService getApiService(String url) {
        Retrofit retrofit = new Retrofit.Builder()
                .client(getOkHttpClient())
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views, so they run on the main thread, also off Dalvik.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(PayNetApiService.class);
    }

    /**
     * 创建订单
     *
     * @param chargeInfo       用于支付的实体类
     */
    public void createOrder(ChargeInfo chargeInfo, String packageName, RequestCallback<ApiResponse<CreateOrderBean>> callback) {
        // Any failure while building the body, such as a null gameId or a JSONException, is
        // reported at once as callback(null) on the caller's thread, not through the main-thread
        // executor.
        try {
            // In JSON mode both chargeInfo and packageName are ignored; the request's own order
            // body is sent unchanged.
            if (mJsonRequest != null) {
                toJsonCallData(mPayNetApiService.createOrder(
                        rawBody(mJsonRequest.getOrderBody())), callback);
                return;
            }
            JSONObject json = new JSONObject();
            // A gameId of 3244 is sent as appId 10000; every other id passes through as is.
            String gameId = chargeInfo.gameId.equals("3244") ? "10000" : chargeInfo.gameId;
            json.put("appId", gameId);
            json.put("openUid", chargeInfo.uid);
            json.put("mainChannelId", chargeInfo.channel);
            json.put("subChannelId", chargeInfo.sunChannel);
            // The same amount goes out as both amount and realAmount, and the same orderId as both
            // orderId and appOrderId.
            json.put("amount", chargeInfo.amount);
            json.put("realAmount", chargeInfo.amount);
            json.put("productDesc", chargeInfo.productDesc);
            json.put("orderId", chargeInfo.orderId);
            json.put("appOrderId", chargeInfo.orderId);
            json.put("productId", chargeInfo.productId);
            json.put("productName", chargeInfo.productName);
            json.put("pltType", "AndroidSdk");
            json.put("source", "1");
            json.put("returnUrl", chargeInfo.callbackUrl);
            json.put("productType", "1");
            json.put("packageName", packageName);
            json.put("attach", chargeInfo.attach);
            // true allows one delayed retry when the failure is a transient network error.
            toCallData(mPayNetApiService.createOrder(getRequestBody(json)), callback, true);
        } catch (Exception e) {
            callback.callback(null);
            Log.d("ld-pay", "createOrder : " + e);
        }
    }

    public void createOtherOrder(ChargeInfo chargeInfo, RequestCallback<ApiResponse<CreateOtherOrderBean>> callback) {
        try {
            if (mJsonRequest != null) {
                // The JSON-mode body is built from chargeInfo.orderId and orderCode only.
                toJsonCallData(mPayNetApiService.createThirdPartyOrder(
                        rawBody(mJsonRequest.getPayBody(chargeInfo.orderId, chargeInfo.orderCode))), callback);
                return;
            }
            JSONObject json = new JSONObject();
            json.put("orderId", chargeInfo.orderId);
            String gameId = chargeInfo.gameId.equals("3244") ? "10000" : chargeInfo.gameId;
            json.put("appId", gameId);
            // payWay "2" or "4" gives ALIPAY, any other value gives WECHAT, and a null payWay
            // throws and ends in callback(null).
            json.put("payChannelType", (chargeInfo.payWay.equals("2") || chargeInfo.payWay.equals("4"))
                    ? "ALIPAY" : "WECHAT");
            // A null or blank payChannelCode falls back to payWay. For example, payWay "4" with
            // payChannelCode " " sends ALIPAY and payChannelCode "4".
            if (chargeInfo.payChannelCode == null || chargeInfo.payChannelCode.trim().isEmpty()) {
                json.put("payChannelCode", chargeInfo.payWay);
            } else {
                json.put("payChannelCode", chargeInfo.payChannelCode);
            }
            // These four flags default to 0 when null, so the server always receives all four
            // keys.
            json.put("isLdBitPay", chargeInfo.isLdBitPay == null ? 0 : chargeInfo.isLdBitPay);
            json.put("userCouponId", chargeInfo.userCouponId == null ? 0 : chargeInfo.userCouponId);
            json.put("isCashCouponPay", chargeInfo.isCashCouponPay == null ? 0 : chargeInfo.isCashCouponPay);
            json.put("isDiscount", chargeInfo.isDiscount == null ? 0 : chargeInfo.isDiscount);
            // gameId is sent unmapped beside appId, so 3244 goes out as appId 10000 together with
            // gameId 3244.
            json.put("gameId", chargeInfo.gameId);
            // These optional fields are left out entirely when null, and currencyCode also when
            // blank, rather than sent with defaults.
            if (chargeInfo.customUseLdBit != null) {
                json.put("customUseLdBit", chargeInfo.customUseLdBit);
            }
            if (chargeInfo.ldBitAmount != null) {
                json.put("ldBitAmount", chargeInfo.ldBitAmount);
            }
            if (chargeInfo.useVirtualCurrency != null) {
                json.put("useVirtualCurrency", chargeInfo.useVirtualCurrency);
            }
            if (chargeInfo.currencyCode != null && !chargeInfo.currencyCode.trim().isEmpty()) {
                json.put("currencyCode", chargeInfo.currencyCode);
            }
            if (chargeInfo.deductAmount != null) {
                json.put("deductAmount", chargeInfo.deductAmount);
            }
            // This overload calls toCallData with retry off, so a network failure yields null at
            // once.
            toCallData(mPayNetApiService.createThirdPartyOrder(getRequestBody(json)), callback);
        } catch (Exception e) {
            callback.callback(null);
            Log.d("ld-pay", "createOtherOrder : " + e);
        }
    }

    /**
     * The scan order is keyed by orderCode, and here appId carries the raw gameId without the 3244
     * mapping.
     */
    public void createScanOrder(ChargeInfo chargeInfo, RequestCallback<ApiResponse<CreateOtherOrderBean>> callback) {
        try {
            if (mJsonRequest != null) {
                toJsonCallData(mPayNetApiService.createScanOrder(
                        rawBody(mJsonRequest.getPayBody(chargeInfo.orderId, chargeInfo.orderCode))), callback);
                return;
            }
            JSONObject json = new JSONObject();
            json.put("orderCode", chargeInfo.orderCode);
            json.put("appId", chargeInfo.gameId);
            json.put("isLdBitPay", chargeInfo.isLdBitPay == null ? 0 : chargeInfo.isLdBitPay);
            json.put("userCouponId", chargeInfo.userCouponId == null ? 0 : chargeInfo.userCouponId);
            json.put("isDiscount", chargeInfo.isDiscount == null ? 0 : chargeInfo.isDiscount);
            json.put("ldBitAuth", "");
            toCallData(mPayNetApiService.createScanOrder(getRequestBody(json)), callback);
        } catch (Exception e) {
            callback.callback(null);
            Log.d("ld-pay", "createScanOrder : " + e);
        }
    }

    /**
     * 下单预占
     */
    public void chargePlaceAnOrder(ChargeInfo chargeInfo, RequestCallback<ApiResponse<ChargePlaceAnOrderBean>> callback) {
        // This method has no JSON-mode branch, so a JsonPayRequest instance also builds this body
        // from chargeInfo.
        try {
            JSONObject json = new JSONObject();
            json.put("gameId", chargeInfo.gameId);
            json.put("gameOrderId", chargeInfo.orderId);
            json.put("amount", chargeInfo.amount);
            json.put("roleId", chargeInfo.roleId);
            json.put("channel", chargeInfo.channel);
            json.put("subChannel", chargeInfo.sunChannel);
            json.put("deviceId", chargeInfo.deviceId);
            json.put("serverId", chargeInfo.serverId);
            json.put("version", "1");
            json.put("productName", chargeInfo.productName);
            json.put("token", chargeInfo.token);
            json.put("uid", chargeInfo.uid);
            // Appending "" turns the value into text, so true is sent as "true".
            json.put("isYunGame", chargeInfo.isYunGame + "");
            // A local wall-clock time in yyyyMMddHHmmss form; see getCurrentTime.
            json.put("timestamp", getCurrentTime());
            toCallData(mPayNetApiService.chargePlaceAnOrder(getRequestBody(json)), callback,true);
        } catch (Exception e) {
            callback.callback(null);
            Log.d("ld-pay", "chargePlaceAnOrder : " + e);
        }
    }

    /**
     * 查询订单
     */
    public void queryOrder(ChargeInfo chargeInfo, RequestCallback<ApiResponse<QueryOrderBean>> callback) {
        // Failures here are only printed before callback(null); this call has no retry.
        try {
            if (mJsonRequest != null) {
                toJsonCallData(mPayNetApiService.queryOrder(
                        rawBody(mJsonRequest.getQueryBody(chargeInfo.orderId))), callback);
                return;
            }
            JSONObject json = new JSONObject();
            json.put("orderId", chargeInfo.orderId);

            toCallData(mPayNetApiService.queryOrder(getRequestBody(json)), callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.callback(null);
        }
    }

    /**
     * Only HTTP 200 passes the parsed body through, which can still be null. Any other status
     * becomes an ApiResponse built by jsonHttpFailure. A transport failure gives null, with no
     * retry.
     */
    private <T> void toJsonCallData(Call<ApiResponse<T>> call, RequestCallback<ApiResponse<T>> callback) {
        call.enqueue(new EnqueueCallback<ApiResponse<T>>() {
            @Override
            public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {
                ApiResponse<T> body = response.code() == 200 ? response.body() : jsonHttpFailure(response);
                callback.callback(body);
            }

            @Override
            public void onFailure(Call<ApiResponse<T>> call, Throwable t) {
                callback.callback(null);
            }
        });
    }

    /**
     * The message starts as the HTTP fallback. If the error body is a JSON object, a non-empty
     * "message" wins, else "msg", and a numeric "code" other than 200 replaces the HTTP code. For
     * example, HTTP 400 with {"code":1002,"msg":"bad"} yields (1002, "bad").
     */
    private <T> ApiResponse<T> jsonHttpFailure(Response<?> response) {
        int code = response.code();
        String message = "网络错误（HTTP " + code + "）";
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                JsonElement element = new JsonParser().parse(errorBody.string());
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    String errorMessage = jsonErrorMessage(object.get("message"));
                    if (errorMessage == null) {
                        errorMessage = jsonErrorMessage(object.get("msg"));
                    }
                    if (errorMessage != null) {
                        message = errorMessage;
                    }
                    JsonElement codeElement = object.get("code");
                    if (codeElement != null && codeElement.isJsonPrimitive()
                            && !codeElement.getAsJsonPrimitive().isBoolean()) {
                        // intValueExact throws on fractions or out-of-int values. Because message
                        // was already set above, such a failure keeps the parsed message but
                        // leaves the HTTP code.
                        int remoteCode = codeElement.getAsBigDecimal().intValueExact();
                        if (remoteCode != 200) {
                            code = remoteCode;
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // The error body is closed on every path, including a parse failure.
                errorBody.close();
            }
        }
        return new ApiResponse<>(code, message);
    }

    /**
     * Returns a trimmed value only for a non-empty string primitive; numbers, objects, JSON null
     * and a missing key all give null.
     */
    private String jsonErrorMessage(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()) {
            return null;
        }
        String value = element.getAsString().trim();
        return value.isEmpty() ? null : value;
    }

    private <T> void toCallData(Call<T> call, RequestCallback<T> callback) {
        toCallData(call, callback, false);
    }

    /**
     * Only HTTP 200 passes response.body(). Any other status parses the error body with Gson as a
     * plain ApiResponse, whatever T is. A missing or unparsable error body gives null.
     */
    private <T> void toCallData(final Call<T> call, final RequestCallback<T> callback,
            boolean retryNetworkError) {
        call.enqueue(new EnqueueCallback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.code() == 200) {
                    callback.callback(response.body());
                } else {
                    try {
                        String json = response.errorBody().string();
                        Gson gson = new Gson();
                        Type type = new TypeToken<ApiResponse>() {
                        }.getType();
                        callback.callback(gson.fromJson(json, type));
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.callback(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // A retry needs the flag, an uncanceled call and a transient cause. The retry
                // itself runs with the flag off, so there is at most one retry.
                if (retryNetworkError && !call.isCanceled() && shouldRetryNetworkError(t)) {
                    retryCall(call, callback);
                    return;
                }
                callback.callback(null);
            }
        });
    }

    /**
     * A Retrofit Call can be enqueued only once, so a clone is sent. It is posted on the main
     * looper to start after CREATE_ORDER_RETRY_DELAY_MS.
     */
    private <T> void retryCall(final Call<T> call, final RequestCallback<T> callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toCallData(call.clone(), callback, false);
            }
        }, CREATE_ORDER_RETRY_DELAY_MS);
    }

    /**
     * Walks the cause chain. It matches the four listed exception types, or a SocketException
     * whose message holds one of the listed phrases. An IOException wrapping a ConnectException
     * matches on the second step.
     */
    private boolean shouldRetryNetworkError(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof SocketTimeoutException
                    || current instanceof ConnectException
                    || current instanceof UnknownHostException
                    || current instanceof NoRouteToHostException) {
                return true;
            }
            if (current instanceof SocketException) {
                String message = current.getMessage();
                if (message != null && (message.contains("Connection reset")
                        || message.contains("Software caused connection abort")
                        || message.contains("Network is unreachable")
                        || message.contains("Connection refused"))) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * 封装RequestBody
     */
    private RequestBody getRequestBody(JSONObject jsonObject) {
        Gson gson;
        if (jsonObject.toString().contains("=") || jsonObject.toString().contains("&"))
            gson = new GsonBuilder().disableHtmlEscaping().create();
        else gson = new Gson();
        String jsonStr = gson.toJson(gson.fromJson(jsonObject.toString(), JsonObject.class));
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
    }

    /**
     * Sends the string unchanged with a JSON content type; only the JSON-mode paths use it.
     */
    private RequestBody rawBody(String content) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
    }

    /**
     * Acts only in JSON mode once a client exists. It cancels queued and running calls, drops
     * pooled connections and shuts down the dispatcher's executor.
     */
    public void closeJsonRequests() {
        if (mJsonRequest == null || mOkHttpClient == null) {
            return;
        }
        mOkHttpClient.dispatcher().cancelAll();
        mOkHttpClient.connectionPool().evictAll();
        mOkHttpClient.dispatcher().executorService().shutdown();
    }

    /**
     * Uses a new formatter on each call, with the device's default time zone.
     */
    private String getCurrentTime() {
        long time = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(time);
        return formatter.format(date);
    }

    /**
     * Signs with PayApiImpl's ChargeInfo. On any exception it returns the body itself, and
     * addHeader then fails to read header fields from it.
     */
    public String getSignHeader(String body) {
        try {
            return getSignHeader(body, PayApiImpl.getInstance().getChargeInfo());
        } catch (Exception e) {
            e.printStackTrace();
            return body;
        }
    }

    /**
     * Static, so RequestInterceptor can sign with its own ChargeInfo. With isYunPhonePay,
     * AccountMgr.getSignHeader gets six strings ending with body; otherwise
     * AccountApiImpl.getSignHeader gets only body. Reflection errors propagate to the caller.
     */
    static String getSignHeader(String body, ChargeInfo chargeInfo) throws Exception {
        if (chargeInfo.isYunPhonePay) {
            Class<?> clazz = Class.forName("com.ld.sdk.account.api.AccountMgr");
            Method getInstanceMethod = clazz.getMethod("getInstance");
            Object instance = getInstanceMethod.invoke(clazz);
            Method getSignHeaderMethod = clazz.getMethod("getSignHeader", String.class, String.class, String.class, String.class, String.class, String.class);
            getSignHeaderMethod.setAccessible(true);
            return (String) getSignHeaderMethod.invoke(instance, chargeInfo.gameId, chargeInfo.channel, chargeInfo.sunChannel, chargeInfo.appSecret, chargeInfo.deviceId, body);
        }
        Class<?> clazz = Class.forName("com.ld.sdk.account.AccountApiImpl");
        Method getInstanceMethod = clazz.getMethod("getInstance");
        Object instance = getInstanceMethod.invoke(clazz);
        Method getSignHeaderMethod = clazz.getMethod("getSignHeader", String.class);
        getSignHeaderMethod.setAccessible(true);
        return (String) getSignHeaderMethod.invoke(instance, body);
    }
}
