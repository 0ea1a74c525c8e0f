/*
 * Fills gaps in a JSON pay parameter string and returns the completed JSON text. config is topped
 * up from a Source first, then orderBody and payBody take defaults derived from config. Every step
 * adds a field only when it is absent, so values supplied by the caller always win. The section
 * checks reuse the requiredBody and optionalBody that JsonPayRequest.parse uses, and any
 * RuntimeException is rethrown as one IllegalArgumentException with a fixed message.
 */
package com.ld.sdk.charge.entry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public final class JsonPayDefaults {

    /**
     * Supplies a default by name. addProperty stores a null result as JSON null, and that field
     * still counts as present afterwards.
     */
    public interface Source {
        String get(String name);
    }

    public static String merge(String payParam, Source source) {
        try {
            final JsonObject json = new JsonParser().parse(payParam).getAsJsonObject();
            final JsonObject config = json.getAsJsonObject("config");
            final JsonObject orderBody = JsonPayRequest.requiredBody(json, "orderBody");
            final JsonObject payBody = JsonPayRequest.requiredBody(json, "payBody");
            // The result is discarded; the call only makes a queryBody that exists but is not an
            // object fail.
            JsonPayRequest.optionalBody(json, "queryBody");
            if (config == null) {
                throw new IllegalArgumentException();
            }
            // Runs before the Source defaults, so an openUid in orderBody becomes the uid in place
            // of the Source value.
            if (!config.has("uid") && orderBody.has("openUid")) {
                config.add("uid", orderBody.get("openUid"));
            }

            final String[] configProperties = {
                    "gameId", "channel", "sunChannel", "appSecret", "deviceId",
                    "device_id", "uid", "username", "token", "originalGameId", "payHost", "payH5Host",
            };
            for (String property : configProperties) {
                if (!config.has(property)) {
                    config.addProperty(property, source.get(property));
                }
            }
            if (!config.has("app_sdk_version")) {
                // Integer.parseInt throws on a null or non-numeric Source value, and the catch
                // turns that into the fixed error.
                config.addProperty("app_sdk_version", Integer.parseInt(source.get("app_sdk_version")));
            }
            final JsonElement gameId = config.get("gameId");
            // A gameId of "3244" becomes "10000" for orderBody.appId and, unless payWay is "4",
            // for payBody.appId; config.gameId itself is left unchanged.
            final JsonElement effectiveGameId = gameId != null && gameId.isJsonPrimitive()
                    && "3244".equals(gameId.getAsString()) ? new JsonPrimitive("10000") : gameId;
            putMissing(orderBody, "appId", effectiveGameId);
            putMissing(orderBody, "openUid", config.get("uid"));
            putMissing(orderBody, "mainChannelId", config.get("channel"));
            putMissing(orderBody, "subChannelId", config.get("sunChannel"));
            if (!orderBody.has("packageName")) {
                orderBody.addProperty("packageName", source.get("packageName"));
            }
            if (!orderBody.has("pltType")) {
                orderBody.addProperty("pltType", "AndroidSdk");
            }
            if (!orderBody.has("source")) {
                orderBody.addProperty("source", "1");
            }
            if (!orderBody.has("productType")) {
                orderBody.addProperty("productType", "1");
            }
            // Copies orderId to appOrderId and amount to realAmount only when those are missing,
            // so an explicit realAmount is kept.
            putMissing(orderBody, "appOrderId", orderBody.get("orderId"));
            putMissing(orderBody, "realAmount", orderBody.get("amount"));

            // payWay has no default. If config lacks it, get returns null and this call throws,
            // ending in the fixed error.
            final String payWay = config.get("payWay").getAsString();
            final JsonElement payBodyAppId = "4".equals(payWay) ? config.get("gameId") : effectiveGameId;
            putMissing(payBody, "appId", payBodyAppId);
            for (String property : new String[]{"isLdBitPay", "userCouponId", "isDiscount"}) {
                if (!payBody.has(property)) {
                    payBody.addProperty(property, 0);
                }
            }
            // payWay "4" gets only ldBitAuth; other values get gameId, channel type, channel code
            // and isCashCouponPay.
            if ("4".equals(payWay)) {
                if (!payBody.has("ldBitAuth")) {
                    payBody.addProperty("ldBitAuth", "");
                }
            } else {
                putMissing(payBody, "gameId", config.get("gameId"));
                if (!payBody.has("payChannelType")) {
                    // Example: payWay "2" gives "ALIPAY"; "1" or any other value gives "WECHAT".
                    payBody.addProperty("payChannelType", "2".equals(payWay) ? "ALIPAY" : "WECHAT");
                }
                putMissing(payBody, "payChannelCode", config.has("payChannelCode")
                        ? config.get("payChannelCode") : config.get("payWay"));
                if (!payBody.has("isCashCouponPay")) {
                    payBody.addProperty("isCashCouponPay", 0);
                }
            }
            return json.toString();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("JSON支付参数错误，请检查config、orderBody和payBody");
        }
    }

    /**
     * Skips a field that is already present and a value that is Java null, such as config.get on
     * an absent key. A JSON null value is still copied.
     */
    private static void putMissing(JsonObject object, String name, JsonElement value) {
        if (!object.has(name) && value != null) {
            object.add(name, value);
        }
    }
}
