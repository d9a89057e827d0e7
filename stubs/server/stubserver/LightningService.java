// Stand-in for the lightning strike feed of one map tile (weather.feeds.example/feeds/lightning/tile,
// the request the app's tile LightningFeed makes): the strikes of stubs/data/lightning_strikes.csv
// within tile x, y at zoom z (XYZ tiles, y from the top), newest first and at most limit, timed
// relative to now.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class LightningService implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        for (String name : new String[]{"x", "y", "z", "limit"}) {
            if (!query.getOrDefault(name, "").matches("\\d+")) {
                StubServer.reply(exchange, 400, "text/plain", "x, y, z and limit are needed");
                return;
            }
        }
        int x = Integer.parseInt(query.get("x")), y = Integer.parseInt(query.get("y"));
        double tiles = Math.pow(2, Integer.parseInt(query.get("z")));
        int limit = Integer.parseInt(query.get("limit"));
        long now = System.currentTimeMillis();

        StringBuilder json = new StringBuilder("{\"generated\":" + now + ",\"strikes\":[");
        int count = 0;
        // The data file lists the strikes newest first.
        for (String line : new String(StubServer.data("lightning_strikes.csv"), StandardCharsets.UTF_8).split("\n")) {
            if (line.isBlank() || line.startsWith("#") || count == limit) {
                continue;
            }
            String[] values = line.split(",");
            double lat = Double.parseDouble(values[1]), lon = Double.parseDouble(values[2]);
            double sin = Math.sin(Math.toRadians(lat));
            int tileX = (int) Math.floor((lon + 180) / 360 * tiles);
            int tileY = (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * tiles);
            if (tileX == x && tileY == y) {
                long time = now - Long.parseLong(values[0]) * 1000;
                json.append(count++ > 0 ? "," : "").append("{\"lat\":").append(lat).append(",\"lon\":").append(lon)
                        .append(",\"time\":").append(time).append('}');
            }
        }
        StubServer.replyJson(exchange, 200, json.append("]}"));
    }
}
