/*
 * Validates a JSON pay parameter string once and keeps its config, orderBody, payBody and
 * queryBody as JSON text. parse is the only way to build an instance. newChargeInfo, getOrderBody,
 * getPayBody and getQueryBody then read those texts, reparsing them on each call, so callers get
 * fresh objects and the stored state never changes. payWay "4" switches which order identifier
 * getPayBody treats as primary.
 */
package com.ld.sdk.charge.entry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

import okhttp3.HttpUrl;

public final class JsonPayRequest {
    /**
     * Held as strings so that later edits to returned objects cannot alter the validated request.
     */
    private final String config;
    private final String orderBody;
    private final String payBody;
    private final String queryBody;

    private JsonPayRequest(JsonObject config, JsonObject orderBody, JsonObject payBody, JsonObject queryBody) {
        this.config = config.toString();
        this.orderBody = orderBody.toString();
        this.payBody = payBody.toString();
        this.queryBody = queryBody.toString();
    }

    /**
     * debug only relaxes the https requirement on payHost; every other check still applies.
     */
    public static JsonPayRequest parse(String payParam, boolean debug) {
        try {
            final JsonObject json = new JsonParser().parse(payParam).getAsJsonObject();
            final JsonObject config = json.getAsJsonObject("config");
            final JsonObject orderBody = requiredBody(json, "orderBody");
            final JsonObject payBody = requiredBody(json, "payBody");
            final JsonObject queryBody = optionalBody(json, "queryBody");
            if (config == null) {
                throw new IllegalArgumentException();
            }
            final String payWay = required(config, "payWay");
            // payWay must read as "1", "2" or "4" and must not be a boolean, so the number 1
            // passes as well as the string "1".
            if (!"1".equals(payWay) && !"2".equals(payWay) && !"4".equals(payWay)) {
                throw new IllegalArgumentException();
            }
            for (String field : new String[]{"gameId", "channel", "sunChannel", "appSecret", "deviceId"}) {
                required(config, field);
            }
            // Rejects a URL that fails to parse, is not https outside debug, or has user info, a
            // query, a fragment or any path other than "/". A host followed by "/api/" therefore
            // fails.
            final HttpUrl payHost = HttpUrl.parse(required(config, "payHost"));
            if (payHost == null || (!debug && !"https".equals(payHost.scheme()))
                    || !payHost.username().isEmpty() || !payHost.password().isEmpty()
                    || payHost.query() != null || payHost.fragment() != null || !"/".equals(payHost.encodedPath())) {
                throw new IllegalArgumentException();
            }
            // Stores the normalized form. A bare https host has encoded path "/", so it passes and
            // is saved with a trailing "/", which ApiClient needs when it appends paths.
            config.addProperty("payHost", payHost.toString());
            required(orderBody, "orderId");
            required(orderBody, "openUid");
            required(orderBody, "amount");
            final JsonElement useVirtualCurrency = payBody.get("useVirtualCurrency");
            // Applies only when payWay is not "4": useVirtualCurrency must be a number or a
            // string. A value numerically equal to 1, such as 1, "1" or 1.0, makes currencyCode
            // required, and a non-numeric string throws and becomes the fixed error.
            if (!"4".equals(payWay) && useVirtualCurrency != null && !useVirtualCurrency.isJsonNull()) {
                if (!useVirtualCurrency.isJsonPrimitive() || useVirtualCurrency.getAsJsonPrimitive().isBoolean()) {
                    throw new IllegalArgumentException();
                }
                if (useVirtualCurrency.getAsBigDecimal().compareTo(BigDecimal.ONE) == 0) {
                    required(payBody, "currencyCode");
                }
            }
            return new JsonPayRequest(config, orderBody, payBody, queryBody);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("JSON支付参数错误，请检查config、orderBody和payBody");
        }
    }

    /**
     * Package-private so JsonPayDefaults applies the same rule. An absent member throws, and so
     * does one that is not an object, JSON null included.
     */
    static JsonObject requiredBody(JsonObject parent, String name) {
        final JsonElement value = parent.get(name);
        if (value == null || !value.isJsonObject()) {
            throw new IllegalArgumentException();
        }
        return value.getAsJsonObject();
    }

    /**
     * An absent section gives an empty object, so getQueryBody works without one; a section that
     * is present but not an object throws.
     */
    static JsonObject optionalBody(JsonObject parent, String name) {
        return parent.has(name) ? requiredBody(parent, name) : new JsonObject();
    }

    /**
     * Accepts non-blank strings and numbers and returns their text, e.g. amount 6 becomes "6".
     * Null, booleans, arrays and objects throw.
     */
    private static String required(JsonObject object, String field) {
        final JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || value.getAsJsonPrimitive().isBoolean()
                || value.getAsString().trim().isEmpty()) {
            throw new IllegalArgumentException();
        }
        return value.getAsString();
    }

    /**
     * Rebuilds a ChargeInfo from the stored config and orderBody. uid comes from openUid, and
     * isYunPhonePay is always set to true.
     */
    public ChargeInfo newChargeInfo() {
        final JsonObject config = new JsonParser().parse(this.config).getAsJsonObject();
        final JsonObject orderBody = new JsonParser().parse(this.orderBody).getAsJsonObject();
        final ChargeInfo chargeInfo = new ChargeInfo();
        chargeInfo.payWay = required(config, "payWay");
        chargeInfo.payHost = required(config, "payHost");
        chargeInfo.gameId = required(config, "gameId");
        chargeInfo.channel = required(config, "channel");
        chargeInfo.sunChannel = required(config, "sunChannel");
        chargeInfo.appSecret = required(config, "appSecret");
        chargeInfo.deviceId = required(config, "deviceId");
        chargeInfo.device_id = optional(config, "device_id");
        chargeInfo.token = optional(config, "token");
        chargeInfo.username = optional(config, "username");
        chargeInfo.originalGameId = optional(config, "originalGameId");
        chargeInfo.payH5Host = optional(config, "payH5Host");
        // Left at 0 when absent or JSON null. getAsInt throws here, outside any catch, for a value
        // that is not numeric.
        if (config.has("app_sdk_version") && !config.get("app_sdk_version").isJsonNull()) {
            chargeInfo.app_sdk_version = config.get("app_sdk_version").getAsInt();
        }
        chargeInfo.uid = required(orderBody, "openUid");
        chargeInfo.orderId = required(orderBody, "orderId");
        chargeInfo.amount = required(orderBody, "amount");
        chargeInfo.isYunPhonePay = true;
        return chargeInfo;
    }

    /**
     * Returns null for an absent field or JSON null; an object or array value throws from
     * getAsString.
     */
    private static String optional(JsonObject object, String field) {
        final JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public String getOrderBody() {
        return orderBody;
    }

    /**
     * payWay "4" makes orderCode the primary field; other values make it orderId. The primary
     * value must be non-blank and always overwrites. The secondary field is touched only if
     * payBody already has it: a blank value removes it, and any other value overwrites it.
     * Example: payWay "1", orderId "A1", orderCode null and a payBody holding orderCode "x" gives
     * orderId "A1" with orderCode removed.
     */
    public String getPayBody(String orderId, String orderCode) {
        final JsonObject payBody = new JsonParser().parse(this.payBody).getAsJsonObject();
        final JsonObject config = new JsonParser().parse(this.config).getAsJsonObject();
        final boolean payWay4 = "4".equals(config.get("payWay").getAsString());
        final String primaryField = payWay4 ? "orderCode" : "orderId";
        final String primaryValue = payWay4 ? orderCode : orderId;
        if (primaryValue == null || primaryValue.trim().isEmpty()) {
            throw new IllegalArgumentException("平台订单标识为空");
        }
        payBody.addProperty(primaryField, primaryValue);
        final String secondaryField = payWay4 ? "orderId" : "orderCode";
        final String secondaryValue = payWay4 ? orderId : orderCode;
        if (payBody.has(secondaryField)) {
            if (secondaryValue == null || secondaryValue.trim().isEmpty()) {
                payBody.remove(secondaryField);
            } else {
                payBody.addProperty(secondaryField, secondaryValue);
            }
        }
        return payBody.toString();
    }

    /**
     * orderId must be non-blank and overwrites any orderId already in queryBody; other queryBody
     * fields pass through.
     */
    public String getQueryBody(String orderId) {
        if (orderId == null || orderId.trim().isEmpty()) {
            throw new IllegalArgumentException("平台订单号为空");
        }
        final JsonObject queryBody = new JsonParser().parse(this.queryBody).getAsJsonObject();
        queryBody.addProperty("orderId", orderId);
        return queryBody.toString();
    }
}
