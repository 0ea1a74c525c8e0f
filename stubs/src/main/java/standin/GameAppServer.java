package standin;

import com.dj.tools.utils.DJ_ResponseResultVO;
import com.dj.tools.utils.DJ_TransType;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in, not part of the SDK: the game's app server that the host framework's DJ_Constants.URL_LOGIN and
 * URL_PAY point at. It takes the form posts of DJ_HttpUtils and answers in the DJ_ResponseResultVO shape.
 * Login (CREATE_USER) gives the channel user it is given a user id (the same one each time) and a new token;
 * it refuses a request without channel user id or token. Pay (CREATE_ORDER) makes an order for a user and
 * token it gave out, with a whole positive amount; it refuses anything else. Users and orders are kept.
 */
public class GameAppServer extends LocalHttpServer {

    public static class User {
        public final String userId;
        public final String channelUserId;
        public volatile String channelUserName;
        public volatile String token;

        User(String userId, String channelUserId) {
            this.userId = userId;
            this.channelUserId = channelUserId;
        }
    }

    public static class Order {
        public final String orderId;
        public final String userId;
        public final int amount;
        public final String productId;
        public final String productName;
        public final String body;

        Order(String orderId, String userId, int amount, String productId, String productName, String body) {
            this.orderId = orderId;
            this.userId = userId;
            this.amount = amount;
            this.productId = productId;
            this.productName = productName;
            this.body = body;
        }
    }

    private final Map<String, User> usersByChannelId = new ConcurrentHashMap<>();
    private final Map<String, User> usersById = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(10001);

    public GameAppServer() throws IOException {
        route("/login", request -> login(request.form()));
        route("/pay", request -> pay(request.form()));
    }

    /** For DJ_Constants.URL_LOGIN. */
    public String loginUrl() {
        return url() + "login";
    }

    /** For DJ_Constants.URL_PAY. */
    public String payUrl() {
        return url() + "pay";
    }

    /** The user made for a channel user id, or null. */
    public User user(String channelUserId) {
        return usersByChannelId.get(channelUserId);
    }

    /** An order it made, or null. */
    public Order order(String orderId) {
        return orders.get(orderId);
    }

    private DJ_ResponseResultVO login(Map<String, String> form) {
        DJ_ResponseResultVO reply = reply(DJ_TransType.CREATE_USER);
        if (!DJ_TransType.CREATE_USER.toString().equals(form.get("transType"))) {
            return refuse(reply, 1, "transType must be CREATE_USER");
        }
        String channelUserId = form.get("channelUserId");
        if (isEmpty(channelUserId) || isEmpty(form.get("channelToken"))) {
            return refuse(reply, 2, "channel user or token missing");
        }
        User user = usersByChannelId.computeIfAbsent(channelUserId, id -> {
            User made = new User(String.valueOf(nextId.getAndIncrement()), id);
            usersById.put(made.userId, made);
            return made;
        });
        user.channelUserName = form.get("channelUserName");
        user.token = UUID.randomUUID().toString().replace("-", "");
        reply.msg = "ok";
        reply.userId = user.userId;
        reply.token = user.token;
        return reply;
    }

    private DJ_ResponseResultVO pay(Map<String, String> form) {
        DJ_ResponseResultVO reply = reply(DJ_TransType.CREATE_ORDER);
        if (!DJ_TransType.CREATE_ORDER.toString().equals(form.get("transType"))) {
            return refuse(reply, 1, "transType must be CREATE_ORDER");
        }
        User user = usersById.get(String.valueOf(form.get("userId")));
        if (user == null || isEmpty(user.token) || !user.token.equals(form.get("token"))) {
            return refuse(reply, 3, "unknown user or token");
        }
        int amount;
        try {
            amount = Integer.parseInt(String.valueOf(form.get("amount")));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return refuse(reply, 4, "bad amount");
        }
        Order order = new Order("GO" + nextId.getAndIncrement(), user.userId, amount, form.get("productId"),
                form.get("productName"), form.get("body"));
        orders.put(order.orderId, order);
        reply.msg = "ok";
        reply.orderId = order.orderId;
        return reply;
    }

    private static DJ_ResponseResultVO reply(DJ_TransType transType) {
        DJ_ResponseResultVO reply = new DJ_ResponseResultVO();
        reply.transType = transType.toString();
        return reply;
    }

    private static DJ_ResponseResultVO refuse(DJ_ResponseResultVO reply, int code, String msg) {
        reply.code = code;
        reply.msg = msg;
        return reply;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
