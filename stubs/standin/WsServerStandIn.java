// Stand-in for the SDK's own server (ws_config.json base.server_address): a plain local HTTP server
// for runs and tests. Request and reply shapes follow the callers in com.bribetec.wssdk.base and .purchase.
// It keeps users in memory: one per activation identifier, found again by the tokens it issued.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

public final class WsServerStandIn {

    public static final int DEFAULT_PORT = 18080;

    /** One received request: method, path, the x-auth-token header (null if absent) and the body text. */
    public static final class Received {
        private final String method;
        private final String path;
        public final String authToken;
        public final String body;

        private Received(String method, String path, String authToken, String body) {
            this.method = method;
            this.path = path;
            this.authToken = authToken;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " token=" + authToken + " body=" + body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger userSeq = new AtomicInteger();
    private final Map<String, ArrayDeque<Object[]>> nextAnswers = new HashMap<>();
    /** identifier -> user_id; token -> user_id; user_id -> the ids last bound (the bind request's body). */
    private final Map<String, String> userOfIdentifier = new HashMap<>();
    private final Map<String, String> userOfToken = new HashMap<>();
    private final Map<String, JSONObject> boundIds = new HashMap<>();

    private WsServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port; port 0 takes any free port. */
    public static WsServerStandIn start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WsServerStandIn s = new WsServerStandIn(http);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ws-server-standin");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return s;
    }

    /** A copy of the requests received so far, oldest first. */
    private List<Received> requests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The requests received so far on one path, oldest first. */
    public List<Received> requests(String path) {
        List<Received> out = new ArrayList<>();
        for (Received r : requests()) {
            if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    /** Test setting: the next request on path gets this status and body instead of the usual reply (queued, once each). */
    public synchronized void answerNext(String path, int status, String body) {
        nextAnswers.computeIfAbsent(path, k -> new ArrayDeque<>()).add(new Object[] {status, body});
    }

    /** Drops the answers set by answerNext that no request has taken. */
    public synchronized void clearAnswers() {
        nextAnswers.clear();
    }

    private synchronized Object[] takeAnswer(String path) {
        ArrayDeque<Object[]> queue = nextAnswers.get(path);
        return queue == null ? null : queue.poll();
    }

    /** The user's id and a new token, remembered for that user, as Activator reads them. */
    private synchronized String activated(String userId) {
        String token = "standin-token-" + Long.toHexString(System.nanoTime());
        userOfToken.put(token, userId);
        long now = System.currentTimeMillis() / 1000;
        return "{\"err_code\":2000,\"err_msg\":\"ok\",\"data\":{\"user_id\":\"" + userId + "\",\"token\":\""
                + token + "\",\"exp_date\":0,\"activation_info\":{\"activate_timestamp\":" + now + "}}}";
    }

    private synchronized String userOfToken(String token) {
        return token == null ? null : userOfToken.get(token);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String token = ex.getRequestHeaders().getFirst("x-auth-token");
            received.add(new Received(method, path, token, body));
            System.out.println("[WsServerStandIn] " + method + " " + path);

            int status = 200;
            String reply;
            Object[] answer = takeAnswer(path);
            if (answer != null) {
                status = (Integer) answer[0];
                reply = (String) answer[1];
            } else try {
                switch (path) {
                    case "/app/activate": {
                        // Activator reads err_code, err_msg and data.{user_id, token, exp_date, activation_info.activate_timestamp}.
                        String identifier = new JSONObject(body).optString("identifier");
                        String userId;
                        synchronized (this) {
                            userId = userOfIdentifier.computeIfAbsent(identifier, k -> "standin-user-" + userSeq.incrementAndGet());
                        }
                        reply = activated(userId);
                        break;
                    }
                    case "/app/upgrade": {
                        // An unknown token is err_code 1001: Activator clears it and activates anew.
                        String userId = userOfToken(token);
                        reply = userId != null ? activated(userId) : "{\"err_code\":1001,\"err_msg\":\"invalid token\"}";
                        break;
                    }
                    case "/app/account/bind": {
                        // BindAccountCallback reads only the HTTP status (200 = bound).
                        String userId = userOfToken(token);
                        if (userId == null) {
                            status = 401;
                            reply = "{\"err_code\":1001,\"err_msg\":\"invalid token\"}";
                        } else {
                            synchronized (this) {
                                boundIds.put(userId, new JSONObject(body));
                            }
                            reply = "{\"err_code\":2000,\"err_msg\":\"ok\"}";
                        }
                        break;
                    }
                    case "/app/get_attribution": {
                        // UserPropertyManager reads err_code and data.{imp_campaigns, install_*}. No attribution
                        // source feeds this stand-in, so a known user has none.
                        boolean known;
                        synchronized (this) {
                            known = userOfIdentifier.containsValue(new JSONObject(body).optString("uid"));
                        }
                        reply = known
                                ? "{\"err_code\":2000,\"err_msg\":\"ok\",\"data\":{\"imp_campaigns\":[],\"install_campaign\":\"\","
                                    + "\"install_media_source\":\"\",\"install_media_adgroup_name\":\"\",\"install_media_ad_name\":\"\"}}"
                                : "{\"err_code\":1002,\"err_msg\":\"unknown user\"}";
                        break;
                    }
                    case "/purchase/google/transaction/verify":
                        // Always refused. VerifyPurchaseCallback reads err_code (74003 = invalid order, no retry),
                        // err_msg and data.
                        reply = "{\"err_code\":74003,\"err_msg\":\"invalid order\"}";
                        break;
                    case "/purchase/google/transaction/query":
                        // Always not active. CheckSubsStatusCallback reads err_code, err_msg and
                        // data.{latestOrderId, subscriptionState, lineItems[].expiryTime}.
                        reply = "{\"err_code\":2000,\"err_msg\":\"ok\",\"data\":{\"subscriptionState\":\"SUBSCRIPTION_STATE_EXPIRED\"}}";
                        break;
                    default:
                        status = 404;
                        reply = "{\"err_code\":1000,\"err_msg\":\"unknown path\"}";
                }
            } catch (JSONException e) {
                status = 400;
                reply = "{\"err_code\":1000,\"err_msg\":\"bad request\"}";
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }
}
