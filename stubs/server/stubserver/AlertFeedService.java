// Stand-in for the alert provider: the alert list of an LLG tile
// (weather.alerts-provider.example/feeds/mwr/alertlist?TN=) and the text of one alert
// (content.alerts-provider.example/feeds/mwr/alerttext?ID=), from the alerts of
// stubs/data/alerts.json whose bounds hold the tile. Each alert ends a set number of minutes
// after the server started, and is issued again for as long when it ends.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class AlertFeedService implements HttpHandler {
    private static final DateTimeFormatter UNTIL = DateTimeFormatter.ofPattern("h:mm a z EEE MMM d", Locale.US).withZone(ZoneId.of("America/Chicago"));

    private final JsonArray alerts;
    private final long startSeconds = Instant.now().getEpochSecond();

    public AlertFeedService() {
        try {
            alerts = JsonParser.parseString(new String(StubServer.data("alerts.json"), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String tile = StubServer.query(exchange).get("TN");
        String id = StubServer.query(exchange).get("ID");
        if (path.endsWith("/alertlist") && tile != null) {
            StubServer.replyJson(exchange, 200, alertList(tile));
        } else if (path.endsWith("/alerttext") && find(id) != null) {
            StubServer.replyJson(exchange, 200, alertText(find(id)));
        } else {
            StubServer.reply(exchange, 404, "text/plain", "no such alert or tile");
        }
    }

    /** {"OUTPUT": [...]} with the alerts in effect over the tile; OUTPUT is empty for a tile with none or a bad name. */
    JsonObject alertList(String tile) {
        JsonArray output = new JsonArray();
        double[] point = decode(tile);
        for (JsonElement element : alerts) {
            JsonObject alert = element.getAsJsonObject();
            String[] bounds = alert.get("BOUNDS").getAsString().split(",");
            double left = Double.parseDouble(bounds[0]);
            double top = Double.parseDouble(bounds[1]);
            double right = Double.parseDouble(bounds[2]);
            double bottom = Double.parseDouble(bounds[3]);
            if (point != null && point[0] <= top && point[0] >= bottom && point[1] >= left && point[1] <= right) {
                JsonObject item = new JsonObject();
                item.addProperty("ID", alert.get("ID").getAsString());
                item.addProperty("TYPE", alert.get("TYPE").getAsString());
                item.addProperty("END", String.valueOf(end(alert)));
                item.addProperty("AUDIO", "");
                item.addProperty("ICON_CODE", alert.get("TYPE").getAsString().toLowerCase(Locale.US));
                item.addProperty("BOUNDS", alert.get("BOUNDS").getAsString());
                output.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("OUTPUT", output);
        return reply;
    }

    private JsonObject alertText(JsonObject alert) {
        String header = String.format("%s for %s until %s", alert.get("TITLE").getAsString(), alert.get("AREA").getAsString(),
                UNTIL.format(Instant.ofEpochSecond(end(alert))));
        JsonObject item = new JsonObject();
        item.addProperty("HEADER", header);
        item.addProperty("BODY", header + "\n\n" + alert.get("TEXT").getAsString());
        item.addProperty("ALERTBODY", header + ". " + alert.get("TEXT").getAsString());
        item.addProperty("AUDIO", "");
        item.addProperty("BOUNDS", alert.get("BOUNDS").getAsString());
        JsonArray output = new JsonArray();
        output.add(item);
        JsonObject reply = new JsonObject();
        reply.add("OUTPUT", output);
        return reply;
    }

    private JsonObject find(String id) {
        for (JsonElement element : alerts) {
            if (element.getAsJsonObject().get("ID").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private long end(JsonObject alert) {
        long period = alert.get("END_MINUTES").getAsLong() * 60;
        long issues = (Instant.now().getEpochSecond() - startSeconds) / period + 1;
        return startSeconds + issues * period;
    }

    /** An LLG tile name: "LLG", 5 digits of longitude minutes east (0-360 degrees), 5 of latitude minutes. */
    static double[] decode(String tile) {
        if (tile.length() != 13 || !tile.startsWith("LLG")) {
            return null;
        }
        try {
            double lon = Integer.parseInt(tile.substring(3, 8)) / 60.0;
            double lat = Integer.parseInt(tile.substring(8, 13)) / 60.0;
            return new double[]{lat, lon >= 180 ? lon - 360 : lon};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
