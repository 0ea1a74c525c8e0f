/*
 * Calls PayNetApi directly against a PayServer started for each test, placing and querying orders
 * and checking both the replies and that they arrive on the main thread. setUp writes the
 * ChargeInfo into PayApiImpl's mChargeInfo by reflection so the client finds the server's host,
 * and tearDown clears both singletons so the next test binds anew. call turns each callback
 * request into a returned value by pumping the main looper.
 */
package com.ld.sdk.charge.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ld.sdk.charge.PayApiImpl;
import com.ld.sdk.charge.entry.ChargeInfo;
import com.ld.sdk.charge.http.bean.ApiResponse;
import com.ld.sdk.charge.http.bean.ChargePlaceAnOrderBean;
import com.ld.sdk.charge.http.bean.QueryOrderBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayNetApiTest {
    private PayServer server;
    private ChargeInfo chargeInfo;
    private PayNetApi payNetApi;

    @Before
    public void setUp() throws Exception {
        server = new PayServer();
        server.start();
        chargeInfo = new ChargeInfo();
        chargeInfo.payHost = server.url();
        chargeInfo.gameId = "3244";
        chargeInfo.channel = "1";
        chargeInfo.sunChannel = "1";
        chargeInfo.uid = "10086";
        chargeInfo.orderId = "game-order-1";
        chargeInfo.amount = "6";
        chargeInfo.productName = "60 gems";
        // showPay keeps the ChargeInfo that the client takes its payHost from; set it here
        // without opening the pay page.
        setField(PayApiImpl.class, PayApiImpl.getInstance(), "mChargeInfo", chargeInfo);
        // Taken only after mChargeInfo is set, so a freshly made instance picks up this test's
        // host.
        payNetApi = PayNetApi.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The singletons outlive the test in Robolectric's sandbox; later tests bind their own host.
        setField(PayNetApi.class, null, "mInstance", null);
        setField(PayApiImpl.class, null, "instance", null);
    }

    /**
     * A placed order has state 0 and a pay URL on this server; its status reads WAIT_BUYER_PAY
     * until markPaid, then SUCCESS.
     */
    @Test
    public void placedOrderStaysUnpaidUntilPaid() {
        ApiResponse<ChargePlaceAnOrderBean> placed = call(callback -> payNetApi.chargePlaceAnOrder(chargeInfo, callback));
        assertTrue(placed.isSuccess());
        assertEquals(0, placed.data.state);
        assertTrue(placed.data.url.startsWith(server.url()));

        // A query needs only the server's order id, so a bare ChargeInfo is enough.
        ChargeInfo query = new ChargeInfo();
        query.orderId = placed.data.orderId;
        ApiResponse<QueryOrderBean> unpaid = call(callback -> payNetApi.queryOrder(query, callback));
        assertEquals(PayServer.WAIT_BUYER_PAY, unpaid.data.orderStatus);
        server.markPaid(placed.data.orderId);
        ApiResponse<QueryOrderBean> paid = call(callback -> payNetApi.queryOrder(query, callback));
        assertEquals(PayServer.SUCCESS, paid.data.orderStatus);
    }

    @Test
    public void badAmountIsRefused() {
        // Amount 0 gets an unsuccessful reply that still carries a message.
        chargeInfo.amount = "0";
        ApiResponse<ChargePlaceAnOrderBean> reply = call(callback -> payNetApi.chargePlaceAnOrder(chargeInfo, callback));
        assertFalse(reply.isSuccess());
        assertNotNull(reply.msg);
    }

    /**
     * Runs the main looper until the reply arrives, and checks that it arrived on the main thread.
     */
    private <T> T call(Consumer<RequestCallback<T>> request) {
        // Atomics let the callback write from whichever thread runs it; onMainThread then records
        // which thread that was.
        AtomicReference<T> reply = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        AtomicBoolean onMainThread = new AtomicBoolean();
        request.accept(response -> {
            onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
            reply.set(response);
            done.set(true);
        });
        // Waits up to 20 seconds. Each round runs what is posted to the main looper, where the
        // reply is delivered, then sleeps 10 ms so the network side can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.get() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The missing reply is checked first, so a timeout is not reported as a thread error.
        assertTrue("no reply", done.get());
        assertTrue("reply off the main thread", onMainThread.get());
        assertNotNull(reply.get());
        return reply.get();
    }

    /**
     * A null target sets a static field, as tearDown does for the singletons.
     */
    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
