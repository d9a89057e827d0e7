// Stand-in for the content server of the station configs:
// /clients/ACME/<app>/<stationId>/<stationId>_3.json, served from stubs/data/<stationId>_3.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ConfigService implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // "", clients, ACME, <app>, <stationId>, <stationId>_3.json
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 6 && parts[4].matches("[A-Za-z0-9]+") && parts[5].equals(parts[4] + "_3.json")
                && Files.exists(Paths.get("stubs/data", parts[5]))) {
            StubServer.reply(exchange, 200, "application/json", StubServer.data(parts[5]));
        } else {
            StubServer.reply(exchange, 404, "text/plain", "no config " + exchange.getRequestURI().getPath());
        }
    }
}
