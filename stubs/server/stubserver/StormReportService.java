// Stand-in for the local storm report feed (weather.feeds.example/feeds/mobile/lsrbb): the reports
// of stubs/data/storm_reports.csv from the last HOURS hours within BB (south, west, north, east),
// dated relative to now.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

public final class StormReportService implements HttpHandler {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final String[] FIELDS = {"ID", "LAT", "LON", "EVENT", "MAG", "MEAS_EST", "SITE", "LOCATION", "COUNTY", "STATE", "UNITS", "SOURCE", "COMMENTS"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String[] box = query.getOrDefault("BB", "").split(",");
        if (!query.getOrDefault("HOURS", "").matches("\\d+") || box.length != 4) {
            StubServer.reply(exchange, 400, "text/plain", "HOURS and BB=south,west,north,east are needed");
            return;
        }
        double south = Double.parseDouble(box[0]), west = Double.parseDouble(box[1]);
        double north = Double.parseDouble(box[2]), east = Double.parseDouble(box[3]);
        long maxMinutes = Long.parseLong(query.get("HOURS")) * 60;
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);

        StringBuilder json = new StringBuilder("{\"OUTPUT\":[");
        int count = 0;
        for (String line : new String(StubServer.data("storm_reports.csv"), StandardCharsets.UTF_8).split("\n")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] values = line.split(",", -1);
            double lat = Double.parseDouble(values[2]), lon = Double.parseDouble(values[3]);
            long minutesAgo = Long.parseLong(values[0]);
            if (minutesAgo <= maxMinutes && south <= lat && lat <= north && west <= lon && lon <= east) {
                json.append(count++ > 0 ? "," : "").append("{\"EVENT_DATE\":\"")
                        .append(DATE.format(now.minus(minutesAgo, ChronoUnit.MINUTES))).append('"');
                for (int i = 0; i < FIELDS.length; i++) {
                    // ID is a number, the rest strings, as the feed sends them.
                    String value = values[i + 1];
                    json.append(",\"").append(FIELDS[i]).append("\":").append(i == 0 ? value : "\"" + value + "\"");
                }
                json.append('}');
            }
        }
        StubServer.replyJson(exchange, 200, json.append("]}"));
    }
}
