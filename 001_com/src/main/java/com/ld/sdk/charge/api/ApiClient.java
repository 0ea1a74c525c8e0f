/*
 * Builds and posts signed payment requests to paths under ChargeInfo.payHost, and parses order
 * replies. getInstance creates the single client lazily and, on that first call, installs
 * process-wide HTTPS defaults for HttpsURLConnection. Each request method fills a string map and
 * gets a signature for the JSON text of that map from AccountApiImpl.getSignHeader, reached by
 * reflection. It then posts the same map with the signature as a header. A method returns the
 * response body only for HTTP 200; a null response, any other status or any exception gives null.
 * readJsonDataOrder turns such a body into an OrderBean.
 */
package com.ld.sdk.charge.api;

import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.entry.OrderBean;
import com.ld.sdk.charge.util.http.HttpRequest;
import com.ld.sdk.charge.util.http.HttpResponse;
import com.ld.sdk.charge.util.http.HttpUtils;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class ApiClient {
    /**
     * Set by the first getInstance call and never cleared, so later calls skip the HTTPS setup and
     * a failed setup is not retried.
     */
    private static ApiClient instance;


    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
            try {
                // The context uses the platform default trust managers and a new SecureRandom.
                // Making its factory the default changes every HttpsURLConnection opened
                // afterwards in the process, not only this client's.
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, getTrustManager(), new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                // getHostnameVerifier returns the verifier that is already the default, so this
                // call leaves hostname checking as it was.
                HttpsURLConnection.setDefaultHostnameVerifier(getHostnameVerifier());
            } catch (Exception e) {
                // A setup failure is only printed; the instance is still returned and the previous
                // defaults stay in place.
                e.printStackTrace();
            }
        }
        return instance;
    }

    private ApiClient() {

    }

    // 使用系统默认的证书校验
    private static TrustManager[] getTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The KeyStore cast selects the init(KeyStore) overload; a bare null would be ambiguous
        // with init(ManagerFactoryParameters).
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }

    // 使用系统默认的主机名校验
    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }



    /**
     * Posts to payHost + "v3/pay/create-order". The path is appended directly, so payHost needs
     * its trailing "/", which JsonPayRequest.parse enforces by requiring a path of exactly "/".
     */
    public String charge_place_an_order(ChargeInfo chargeInfo) {
        try {

            HttpRequest request = new HttpRequest(chargeInfo.payHost + "v3/pay/create-order");
            Map<String, String> map = new HashMap<>();
            map.put("gameId", chargeInfo.gameId);
            map.put("gameOrderId", chargeInfo.orderId);
            map.put("amount", chargeInfo.amount);
            map.put("roleId", chargeInfo.roleId);
            map.put("channel", chargeInfo.channel);
            // The sunChannel field is sent under the name subChannel.
            map.put("subChannel", chargeInfo.sunChannel);
            map.put("deviceId", chargeInfo.deviceId);
            map.put("serverId", chargeInfo.serverId);
            map.put("version", "1");
            map.put("productName", chargeInfo.productName);
            map.put("token", chargeInfo.token);
            map.put("uid", chargeInfo.uid);
            // Sent as the text "true" or "false".
            map.put("isYunGame", chargeInfo.isYunGame + "");
            // Second-precision local time, so requests made within the same second carry the same
            // timestamp.
            map.put("timestamp", getCurrentTime());
            // No compile-time reference to the account class is needed. If the class is absent,
            // the ClassNotFoundException lands in the catch and the method returns null.
            Class clazz  =Class.forName("com.ld.sdk.account.AccountApiImpl");
            Method getInstanceMethod=clazz.getMethod("getInstance");
            //获取该实例化对象
            Object account=getInstanceMethod.invoke(clazz);
            //获取需要调用的方法
            Method getSignHeaderMethod=clazz.getMethod("getSignHeader", String.class);
            //无论该方法是什么访问修饰符，都将允许调用
            getSignHeaderMethod.setAccessible(true);
            //调用此方法需传入参数值即可
            String signHeader =(String) getSignHeaderMethod.invoke(account,new JSONObject(map).toString());
            // Connect and read timeouts are 10000 ms, 10 s each.
            request.setConnectTimeout(10000);
            request.setReadTimeout(10000);
            // The map is signed before it is attached as the body. It must not change between the
            // getSignHeader call and here, or the signed text would differ from what is sent.
            request.setParamsMap(map);
            request.setRequestHeader(signHeader);
            HttpResponse httpResponse = HttpUtils.httpPost(request);

            // Only status 200 returns the body; every other outcome falls through to null.
            if (null != httpResponse && httpResponse.getResponseCode() == 200) {
                return httpResponse.getResponseBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Posts the order-create request to payHost + "service/pay/order/create" and returns the raw
     * body on 200, else null.
     */
    public String createOrder(ChargeInfo chargeInfo) {
        try {
            HttpRequest request = new HttpRequest(chargeInfo.payHost + "service/pay/order/create");
            Map<String, String> map = new HashMap<>();
            map.put("appId", chargeInfo.gameId);
            // openUid comes from device_id, a separate field from deviceId, which
            // charge_place_an_order sends.
            map.put("openUid", chargeInfo.device_id);
            map.put("mainChannelId", chargeInfo.channel);
            map.put("subChannelId", chargeInfo.sunChannel);
            map.put("amount", chargeInfo.amount);
            // amount and realAmount carry the same value; no discount is applied here.
            map.put("realAmount", chargeInfo.amount);
            map.put("productDesc", chargeInfo.productDesc);
            // attach, payCurrency and ip are sent as empty strings, and the entries below are
            // fixed constants rather than ChargeInfo values.
            map.put("attach", "");
            map.put("payCurrency", "");
            map.put("ip", "");
            map.put("orderId", chargeInfo.orderId);
            map.put("productId", "0");
            map.put("productName", chargeInfo.productName);
            map.put("pltType", "Android");
            map.put("source", "1");
            map.put("payCountryCode", "cn");
            map.put("returnUrl", "https://www.store.example");
            map.put("productType", "1");
            map.put("productLogo", "sdk");




            Class clazz  =Class.forName("com.ld.sdk.account.AccountApiImpl");
            Method getInstanceMethod=clazz.getMethod("getInstance");
            //获取该实例化对象
            Object account=getInstanceMethod.invoke(clazz);
            //获取需要调用的方法
            Method getSignHeaderMethod=clazz.getMethod("getSignHeader", String.class);
            //无论该方法是什么访问修饰符，都将允许调用
            getSignHeaderMethod.setAccessible(true);
            //调用此方法需传入参数值即可
            String signHeader =(String) getSignHeaderMethod.invoke(account,new JSONObject(map).toString());
            request.setConnectTimeout(10000);
            request.setReadTimeout(10000);
            request.setParamsMap(map);
            request.setRequestHeader(signHeader);
            HttpResponse httpResponse = HttpUtils.httpPost(request);
            if (null != httpResponse && httpResponse.getResponseCode() == 200) {
                return httpResponse.getResponseBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends only orderCode and appId to "client/pay/order/init-page". orderCode defaults to "" in
     * ChargeInfo, and that empty value is sent unchanged if it was never set.
     */
    public String initCashRegister(ChargeInfo chargeInfo) {
        try {
            HttpRequest request = new HttpRequest(chargeInfo.payHost + "client/pay/order/init-page");
            Map<String, String> map = new HashMap<>();
            map.put("orderCode", chargeInfo.orderCode);
            map.put("appId", chargeInfo.gameId);




            Class clazz  =Class.forName("com.ld.sdk.account.AccountApiImpl");
            Method getInstanceMethod=clazz.getMethod("getInstance");
            //获取该实例化对象
            Object account=getInstanceMethod.invoke(clazz);
            //获取需要调用的方法
            Method getSignHeaderMethod=clazz.getMethod("getSignHeader", String.class);
            //无论该方法是什么访问修饰符，都将允许调用
            getSignHeaderMethod.setAccessible(true);
            String signHeader =(String) getSignHeaderMethod.invoke(account,new JSONObject(map).toString());
            request.setConnectTimeout(10000);
            request.setReadTimeout(10000);
            request.setParamsMap(map);
            request.setRequestHeader(signHeader);
            HttpResponse httpResponse = HttpUtils.httpPost(request);
            if (null != httpResponse && httpResponse.getResponseCode() == 200) {
                return httpResponse.getResponseBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * wxCode comes from the parameter, not from chargeInfo.wxCode.
     */
    public  String aliWxPlaceAnOrder (ChargeInfo chargeInfo, String wxCode){
        try {
            HttpRequest request = new HttpRequest(chargeInfo.payHost + "client/pay/other/create");
            Map<String, String> map = new HashMap<>();
            map.put("gameId", chargeInfo.gameId);
            map.put("orderId", chargeInfo.orderId);
            // gameId and appId both carry chargeInfo.gameId.
            map.put("appId", chargeInfo.gameId);
            map.put("userCouponId", "0");
            map.put("payChannelType", chargeInfo.payWay);
            // Only a payWay of exactly "ALIPAY" maps to code "2"; any other value gives "1". A
            // null payWay throws inside the try, so the method returns null.
            map.put("payChannelCode", chargeInfo.payWay.equals("ALIPAY")?"2":"1");
            map.put("wechatCode", wxCode);

            Class clazz  =Class.forName("com.ld.sdk.account.AccountApiImpl");
            Method getInstanceMethod=clazz.getMethod("getInstance");
            //获取该实例化对象
            Object account=getInstanceMethod.invoke(clazz);
            //获取需要调用的方法
            Method getSignHeaderMethod=clazz.getMethod("getSignHeader", String.class);
            //无论该方法是什么访问修饰符，都将允许调用
            getSignHeaderMethod.setAccessible(true);
            String signHeader =(String) getSignHeaderMethod.invoke(account,new JSONObject(map).toString());
            request.setConnectTimeout(10000);
            request.setReadTimeout(10000);
            request.setParamsMap(map);
            request.setRequestHeader(signHeader);
            HttpResponse httpResponse = HttpUtils.httpPost(request);
            if (null != httpResponse && httpResponse.getResponseCode() == 200) {
                return httpResponse.getResponseBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats the current time as 14 digits, from year down to second, in the default time zone.
     * SimpleDateFormat is not thread-safe, and a fresh instance per call means none is shared.
     */
    public static String getCurrentTime() {
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(new Date(timestamp));
    }

    /**
     * Returns null for a null or empty response, and also when the text is not a JSON object.
     */
    public OrderBean readJsonDataOrder(String response) {
        OrderBean bean = null;
        try {
            if (response == null || "".equals(response))
                return bean;
            JSONObject json = new JSONObject(response);
            bean = new OrderBean();
            // optInt and optString fall back to 0 and "" when a key is missing.
            bean.code = json.optInt("code");
            bean.msg = json.optString("msg");
            bean.dataBean = new OrderBean.DataBean();
            // getJSONObject throws when data is absent or is not an object. The catch then returns
            // the bean with code and msg set and an empty dataBean.
            JSONObject data = json.getJSONObject("data");
            bean.dataBean.orderId = data.optString("orderId");
            bean.dataBean.url = data.optString("url");
            bean.dataBean.state = data.optInt("state");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }
}
