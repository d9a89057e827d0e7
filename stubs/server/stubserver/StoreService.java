// Stand-in for the store's redeem service (host mobile.api.store.example, paths
// /v1/apps/<package>/iapredeem and /v1/apps/<package>/iapredeemconfirm), which restores a purchase
// by e-mail. It answers unpaid: a redeem request is recorded and "mails" an activation link, and
// confirming that link finds no purchase for the e-mail (an error), as no purchase is ever made
// here. Tests read the recorded requests and the mailed links.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StoreService implements HttpHandler {
    /** The scheme of the app's activation links (the config's urlSchemes). */
    private static final String LINK = "mwrstrike://store/activate?";

    private static final List<JsonObject> requests = new ArrayList<>();
    private static final List<String> mailedLinks = new ArrayList<>();
    /** Activation code → the e-mail it was mailed to. */
    private static final Map<String, String> codes = new LinkedHashMap<>();

    /** The bodies of the requests received, redeem and confirm, in order. */
    public static synchronized List<JsonObject> requests() {
        return new ArrayList<>(requests);
    }

    /** The activation links mailed so far, in order. */
    public static synchronized List<String> mailedLinks() {
        return new ArrayList<>(mailedLinks);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches("/v1/apps/[^/]+/iapredeem(confirm)?")) {
            StubServer.reply(exchange, 404, "text/plain", "no such endpoint: " + path);
            return;
        }
        if (auth == null || !auth.startsWith("Basic ") || auth.length() <= "Basic ".length()) {
            StubServer.reply(exchange, 401, "text/plain", "authorization required");
            return;
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServer.reply(exchange, 400, "text/plain", "body is not a JSON object");
            return;
        }
        String email = body.has("email") ? body.get("email").getAsString() : null;
        if (email == null || email.isEmpty() || !body.has("requestId")) {
            StubServer.reply(exchange, 400, "text/plain", "email and requestId are required");
            return;
        }
        synchronized (StoreService.class) {
            requests.add(body);
            if (path.endsWith("/iapredeem")) {
                String code = UUID.randomUUID().toString().replace("-", "");
                codes.put(code, email);
                mailedLinks.add(LINK + code);
                JsonObject reply = new JsonObject();
                reply.addProperty("email", email);
                reply.addProperty("sent", true);
                StubServer.replyJson(exchange, 200, reply);
                return;
            }
        }
        String code = body.has("activationCode") ? body.get("activationCode").getAsString() : "";
        String mailedTo;
        synchronized (StoreService.class) {
            mailedTo = codes.remove(code);
        }
        if (!email.equals(mailedTo)) {
            StubServer.reply(exchange, 400, "text/plain", "unknown or used activation code");
        } else {
            StubServer.reply(exchange, 404, "text/plain", "no purchase found for " + email);
        }
    }
}
