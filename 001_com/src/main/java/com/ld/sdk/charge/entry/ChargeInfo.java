/*
 * Mutable, serializable bag of payment parameters. JsonPayRequest.newChargeInfo fills part of it,
 * and ApiClient reads its fields to build request maps. dump renders fifteen fields, one
 * "name:value" line each, with a null printed as "null".
 */
package com.ld.sdk.charge.entry;

import java.io.Serializable;

public class ChargeInfo implements Serializable {
    /**
     * Primitive, so it stays 0 when the JSON config has no app_sdk_version.
     */
    public int app_sdk_version;
    public String mobile;//用户手机号
    public Integer customUseLdBit;
    public String amount;
    /**
     * Distinct from deviceId: ApiClient.createOrder sends this one as openUid, while
     * charge_place_an_order sends deviceId.
     */
    public String device_id;
    public String username;
    public String serverId;
    public String idCard;//用户身份证
    public String realName;//用户实名
    public String payH5Host;
    public String payHost;
    public String productId;
    public String gameId;
    public String deviceId;
    public String orderId;
    public String roleName;
    public String uid;
    public String channel;
    /**
     * Sent by ApiClient as subChannel or subChannelId.
     */
    public String sunChannel;
    public String payChannelCode;
    public String currencyCode;
    public Integer ldBitAmount;
    public Integer useVirtualCurrency;
    public Integer deductAmount;
    public String wxCode = "";//支付宝或者微信调起支付的code
    /**
     * ApiClient compares it with "ALIPAY"; when JsonPayRequest fills it, it holds "1", "2" or "4".
     */
    public String payWay = "";

    public String roleId;
    public String serverName;
    public String productName;
    public String productDesc;
    public String token;
    public String originalGameId;
    public String appSecret;
    public boolean isHideCoupon = false;
    public boolean isHideLdBitPay = false;
    /**
     * Sent as "true" or "false" by charge_place_an_order.
     */
    public boolean isYunGame = false;
    /**
     * Defaults to ""; initCashRegister sends it unchanged.
     */
    public String orderCode = "";
    public String callbackUrl = "";
    public String attach = "";
    public boolean isYunPhonePay = false;
    public Integer isLdBitPay = 0;
    public Integer userCouponId = 0;
    public Integer isCashCouponPay = 0;
    public Integer isDiscount = 0;

    public String dump() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("gameId:" + gameId + "\n");
        buffer.append("channel:" + channel + "\n");
        buffer.append("sunChannel:" + sunChannel + "\n");
        buffer.append("appSecret:" + appSecret + "\n");
        buffer.append("uid:" + uid + "\n");
        buffer.append("username:" + username + "\n");
        buffer.append("orderId:" + orderId + "\n");
        buffer.append("amount:" + amount + "\n");
        buffer.append("productId:" + productId + "\n");
        buffer.append("productDesc:" + productDesc + "\n");
        buffer.append("productName:" + productName + "\n");
        buffer.append("roleId:" + roleId + "\n");
        buffer.append("roleName:" + roleName + "\n");
        buffer.append("serverId:" + serverId + "\n");
        buffer.append("serverName:" + serverName + "\n");

        return buffer.toString();
    }

}
