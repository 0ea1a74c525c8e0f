/*
 * Pay request data with no validation beyond checkError.
 */
package com.ld.sdk;

/**
 * What the game wants paid: its order id and the amount, plus product, role and server for the pay page.
 */
public class LdPayInfo {
    public String orderId;
    public String amount;
    public String productId;
    public String productName;
    public String productDesc;
    public String roleId;
    public String roleName;
    public String serverId;
    public String serverName;

    /**
     * True when the game's order id or the amount is missing; the other fields are only shown.
     */
    public boolean checkError() {
        // Checks presence only: an amount of "" or null fails, while "0" or "abc" passes, because
        // the text is never parsed.
        return orderId == null || orderId.isEmpty() || amount == null || amount.isEmpty();
    }
}
