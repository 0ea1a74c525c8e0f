package com.ld.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LdPayInfoTest {

    @Test
    public void checkErrorWantsOrderIdAndAmountOnly() {
        LdPayInfo payInfo = new LdPayInfo();
        payInfo.orderId = "GO10001";
        payInfo.amount = "6";
        assertFalse(payInfo.checkError());

        payInfo.amount = "";
        assertTrue(payInfo.checkError());

        payInfo.amount = "6";
        payInfo.orderId = null;
        assertTrue(payInfo.checkError());
    }
}
