package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in, not part of the SDK: the cloud phone's local agent, the device service the SDK reaches at
 * http://localhost:20201 (sync login tab, terminal pay). Requests are POSTs of {"action", "data"}.
 * "query_user" answers the users controlling the phone, as a test adds them. "push_msg" hands data to the
 * terminal of those users: with no user, or no data, it is refused; otherwise it is kept and answered
 * {"msg":"succeed"}, and the terminal's answer a test queued for the next message goes back to the SDK as a
 * broadcast on the given context. Other actions are refused.
 */
public class CloudPhoneAgent extends LocalHttpServer {

    /** The port the SDK names on localhost. */
    public static final int PORT = 20201;

    private final Context context;
    private final JsonArray users = new JsonArray();
    private final List<String> messages = new ArrayList<>();
    private final Deque<Intent> answers = new ArrayDeque<>();

    public CloudPhoneAgent(Context context) throws IOException {
        super(PORT);
        this.context = context;
        route("/", this::handle);
    }

    /** A user controlling the phone from a client of the given type (1: the store app's terminal). */
    public synchronized void addUser(String userId, int clientType) {
        JsonObject user = new JsonObject();
        user.addProperty("user_id", userId);
        user.addProperty("client_type", clientType);
        users.add(user);
    }

    /** The terminal's answer to the next message pushed: the broadcast the agent sends back. */
    public synchronized void answerNext(Intent broadcast) {
        answers.add(broadcast);
    }

    /** The data of the messages pushed to the terminal, in order. */
    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    private synchronized Object handle(Request request) {
        JsonObject in = request.json();
        String action = in.has("action") ? in.get("action").getAsString() : "";
        if ("query_user".equals(action)) {
            return users;
        }
        if (!"push_msg".equals(action)) {
            return msg("unknown action");
        }
        if (users.size() == 0 || !in.has("data")) {
            return msg(users.size() == 0 ? "no terminal" : "no data");
        }
        messages.add(in.get("data").getAsString());
        final Intent answer = answers.poll();
        if (answer != null) {
            new android.os.Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(answer));
        }
        return msg("succeed");
    }

    private static JsonObject msg(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", msg);
        return reply;
    }
}
