package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in, not part of the SDK: a plain local pay server in place of the SDK maker's billing
 * service (the SDK's payHost). It answers the endpoints of the SDK's pay client with replies
 * {code, msg, message, data}, code 200 meaning success. Requests must carry the sign header.
 * Orders are made from the request's fields and stay unpaid (WAIT_BUYER_PAY); only a test's own
 * {@link #markPaid} or {@link #markFailed} changes that. The cashier URL it hands out is a tiny
 * page it serves itself.
 */
public class PayServer extends LocalHttpServer {

    public static final String WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";

    private static class Order {
        final String orderId;
        final String orderCode;
        final String amount;
        volatile String status = WAIT_BUYER_PAY;

        Order(String orderId, String amount) {
            this.orderId = orderId;
            this.orderCode = "C" + orderId;
            this.amount = amount;
        }
    }

    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong nextOrderId = new AtomicLong(10001);

    public PayServer() throws IOException {
        route("/v3/pay/create-order", request -> signed(request, () -> placeOrder(request.json())));
        route("/service/pay/order/create", request -> signed(request, () -> createOrder(request.json())));
        route("/client/pay/other/create", request -> signed(request, () -> channelOrder(request.json())));
        route("/open/pay/qr/generate", request -> signed(request, () -> scanOrder(request.json())));
        route("/client/pay/order/query", request -> signed(request, () -> queryOrder(request.json())));
        route("/cashier/", request -> cashierPage(request.path.substring("/cashier/".length())));
    }

    /** Sets an order paid; queries answer SUCCESS from then on. */
    public void markPaid(String orderId) {
        order(orderId).status = SUCCESS;
    }

    /** Sets an order failed; queries answer FAIL from then on. */
    public void markFailed(String orderId) {
        order(orderId).status = FAIL;
    }

    /** The status of an order, or null when the server never made it. */
    public String orderStatus(String orderId) {
        Order order = orders.get(orderId);
        return order == null ? null : order.status;
    }

    private Order order(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        return order;
    }

    private interface Reply {
        Object get();
    }

    private Object signed(Request request, Reply reply) {
        String sign = request.headers.get("sign");
        return sign == null || sign.trim().isEmpty() ? reply(401, "missing sign header", null) : reply.get();
    }

    /** v3/pay/create-order: the order behind the H5 cashier. */
    private Object placeOrder(JsonObject body) {
        String missing = missing(body, "gameId", "uid", "channel", "subChannel");
        if (missing != null) {
            return reply(400, missing + " is required", null);
        }
        if (!positive(body.get("amount"))) {
            return reply(400, "amount must be a positive number", null);
        }
        Order order = newOrder(body.get("amount").getAsString());
        Map<String, Object> data = new HashMap<>();
        data.put("state", 0);
        data.put("orderId", order.orderId);
        data.put("url", cashierUrl(order));
        return reply(200, "ok", data);
    }

    /** service/pay/order/create: the platform order of the channel pay ways. */
    private Object createOrder(JsonObject body) {
        String missing = missing(body, "openUid");
        if (missing != null) {
            return reply(400, missing + " is required", null);
        }
        if (!positive(body.get("amount"))) {
            return reply(400, "amount must be a positive number", null);
        }
        Order order = newOrder(body.get("amount").getAsString());
        Map<String, Object> data = new HashMap<>();
        data.put("orderId", order.orderId);
        data.put("orderCode", order.orderCode);
        return reply(200, "ok", data);
    }

    /** client/pay/other/create: the channel page of a platform order. */
    private Object channelOrder(JsonObject body) {
        Order order = orders.get(text(body, "orderId"));
        if (order == null) {
            return reply(404, "unknown orderId", null);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("url", cashierUrl(order));
        data.put("domain", url());
        return reply(200, "ok", data);
    }

    /** open/pay/qr/generate: the QR content of a platform order, found by its orderCode. */
    private Object scanOrder(JsonObject body) {
        String orderCode = text(body, "orderCode");
        for (Order order : orders.values()) {
            if (order.orderCode.equals(orderCode)) {
                Map<String, Object> data = new HashMap<>();
                data.put("qrCodeUrl", cashierUrl(order));
                return reply(200, "ok", data);
            }
        }
        return reply(404, "unknown orderCode", null);
    }

    private Object queryOrder(JsonObject body) {
        Order order = orders.get(text(body, "orderId"));
        if (order == null) {
            return reply(404, "unknown orderId", null);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("orderStatus", order.status);
        return reply(200, "ok", data);
    }

    private Object cashierPage(String orderId) {
        Order order = orders.get(orderId);
        String text = order == null ? "Unknown order" : "Order " + order.orderId + ", amount " + order.amount + ": " + order.status;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Cashier</title></head><body><p>"
                + text + "</p></body></html>";
    }

    private Order newOrder(String amount) {
        Order order = new Order(String.valueOf(nextOrderId.getAndIncrement()), amount);
        orders.put(order.orderId, order);
        return order;
    }

    private String cashierUrl(Order order) {
        return url() + "cashier/" + order.orderId;
    }

    private static Map<String, Object> reply(int code, String message, Object data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("msg", message);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    private static String missing(JsonObject body, String... fields) {
        for (String field : fields) {
            if (text(body, field).isEmpty()) {
                return field;
            }
        }
        return null;
    }

    private static String text(JsonObject body, String field) {
        JsonElement value = body.get(field);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString().trim();
    }

    private static boolean positive(JsonElement amount) {
        try {
            return amount != null && new BigDecimal(amount.getAsString().trim()).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
