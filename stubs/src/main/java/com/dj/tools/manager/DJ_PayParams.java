package com.dj.tools.manager;

import com.dj.tools.utils.DJ_ResponseResultVO;

/**
 * Stand-in for the host framework, not part of the SDK: what the game wants to buy. The amount is a whole
 * number; the order id comes from the game's app server through {@link #handle}.
 */
public class DJ_PayParams {
    private String orderId;
    private String productId;
    private String productName;
    private String body;
    private int amount;

    /** Takes in the app server's order reply. */
    public void handle(DJ_ResponseResultVO result) {
        orderId = result.orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "DJ_PayParams{orderId=" + orderId + ", productId=" + productId + ", productName=" + productName
                + ", body=" + body + ", amount=" + amount + "}";
    }
}
