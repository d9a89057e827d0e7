// Stand-in for the weather megafeed (weather.feeds.example/feeds/mobile/mega2.php): answers the
// forecast for the asked LAT/LON as an XML plist (units, location, current, daily, hourly), from
// the nearest place of stubs/data/weather.json, with every time relative to now in that place's
// time zone.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;

public class WeatherFeedService implements HttpHandler {
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final DateTimeFormatter OB_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter SUMMARY_DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    private final JsonObject data;

    public WeatherFeedService() {
        try {
            data = JsonParser.parseString(new String(StubServer.data("weather.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("LAT"));
            lon = Double.parseDouble(query.get("LON"));
        } catch (RuntimeException e) {
            StubServer.reply(exchange, 400, "text/plain", "LAT and LON are required");
            return;
        }
        StubServer.reply(exchange, 200, "text/xml", plist(nearest(lat, lon), lat, lon, ZonedDateTime.now()));
    }

    private JsonObject nearest(double lat, double lon) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (var element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            double dLat = place.get("lat").getAsDouble() - lat;
            double dLon = place.get("lon").getAsDouble() - lon;
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    /** The forecast for the place, built for the asked point at the given time. */
    String plist(JsonObject place, double lat, double lon, ZonedDateTime now) {
        ZonedDateTime local = now.withZoneSameInstant(ZoneId.of(place.get("timezone").getAsString()));
        JsonArray days = place.getAsJsonArray("days");
        double base = place.get("temp_F").getAsDouble();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
        string(xml, "units", "us");

        xml.append("<key>location</key>\n<dict>\n");
        real(xml, "lat", lat);
        real(xml, "lon", lon);
        string(xml, "city", place.get("city").getAsString());
        string(xml, "timezone", place.get("timezone").getAsString());
        string(xml, "region", place.get("region").getAsString());
        string(xml, "country", "US");
        string(xml, "zipcode", place.get("zipcode").getAsString());
        xml.append("</dict>\n");

        // Observed a quarter of an hour ago.
        ZonedDateTime observed = local.minusMinutes(15).truncatedTo(ChronoUnit.MINUTES);
        JsonObject today = condition(days, 0, isDay(observed));
        xml.append("<key>current</key>\n<dict>\n");
        string(xml, "ob_time", OB_TIME.format(observed));
        string(xml, "sunrise", OB_TIME.format(sunrise(local)));
        string(xml, "sunset", OB_TIME.format(sunset(local)));
        string(xml, "stn", "K" + place.get("region").getAsString() + "X");
        string(xml, "wnd_dir", COMPASS[windDegrees(observed) / 23 % 16]);
        string(xml, "wx", today.get("wx").getAsString());
        string(xml, "sky_cover", today.get("sky_cover").getAsString());
        string(xml, "wx_icon_text", today.get("wx").getAsString());
        string(xml, "icon_code", today.get("icon_code").getAsString());
        real(xml, "temp_F", temperature(base, 0, observed));
        real(xml, "apparent_temp_F", temperature(base, 0, observed) + 2);
        real(xml, "dewp_F", place.get("dewp_F").getAsDouble());
        real(xml, "rh", 55);
        real(xml, "wnd_spd_mph", windSpeed(observed));
        real(xml, "wnd_gst_mph", windSpeed(observed) + 8);
        real(xml, "sfc_pres_in", 29.92);
        real(xml, "pres_trend_3hr", -0.02);
        real(xml, "visibility_ft", 52800);
        string(xml, "day_night", isDay(observed) ? "D" : "N");
        string(xml, "day", "D");
        xml.append("</dict>\n");

        xml.append("<key>daily</key>\n<array>\n");
        for (int i = 0; i < days.size(); i++) {
            ZonedDateTime day = local.plusDays(i);
            JsonObject condition = condition(days, i, true);
            double max = temperature(base, i, day.toLocalDate().atTime(15, 0).atZone(day.getZone()));
            xml.append("<dict>\n");
            string(xml, "summary_date", SUMMARY_DATE.format(day));
            string(xml, "sunrise", CLOCK.format(sunrise(day)));
            string(xml, "sunset", CLOCK.format(sunset(day)));
            string(xml, "wnd_dir", COMPASS[(i * 3) % 16]);
            string(xml, "wx", condition.get("wx").getAsString());
            string(xml, "text_description", condition.get("wx").getAsString() + ", with a high near " + Math.round(max) + ".");
            string(xml, "wx_icon_text", condition.get("wx").getAsString());
            string(xml, "icon_code", condition.get("icon_code").getAsString());
            real(xml, "max_temp_F", max);
            real(xml, "min_temp_F", max - 20);
            real(xml, "apparent_temp_F", max + 2);
            real(xml, "wnd_spd_mph", 8 + i);
            real(xml, "max_wnd_spd_mph", 14 + i);
            real(xml, "min_wnd_spd_mph", 3);
            real(xml, "pop", condition.get("pop").getAsDouble());
            xml.append("</dict>\n");
        }
        xml.append("</array>\n");

        // 48 hours from the current hour.
        xml.append("<key>hourly</key>\n<array>\n");
        ZonedDateTime hour = local.truncatedTo(ChronoUnit.HOURS);
        for (int i = 0; i < 48; i++, hour = hour.plusHours(1)) {
            int dayIndex = (int) ChronoUnit.DAYS.between(local.toLocalDate(), hour.toLocalDate());
            JsonObject condition = condition(days, dayIndex, isDay(hour));
            int degrees = windDegrees(hour);
            xml.append("<dict>\n");
            integer(xml, "epoch_UTC", hour.toEpochSecond());
            string(xml, "summary_date", SUMMARY_DATE.format(hour));
            string(xml, "day_valid", SUMMARY_DATE.format(hour));
            string(xml, "wnd_dir", COMPASS[degrees / 23 % 16]);
            string(xml, "sky_cover", condition.get("sky_cover").getAsString());
            string(xml, "wx", condition.get("wx").getAsString());
            string(xml, "icon_code", condition.get("icon_code").getAsString());
            real(xml, "temp_F", temperature(base, dayIndex, hour));
            real(xml, "apparent_temp_F", temperature(base, dayIndex, hour) + 2);
            real(xml, "dewp_F", place.get("dewp_F").getAsDouble());
            real(xml, "rh", 55);
            real(xml, "pop_pct", condition.get("pop").getAsDouble());
            real(xml, "wnd_spd_mph", windSpeed(hour));
            real(xml, "wnd_dir_deg", degrees);
            real(xml, "sky_cover_pct", condition.get("pop").getAsDouble() + 20);
            string(xml, "day_night", isDay(hour) ? "D" : "N");
            string(xml, "day", "D");
            xml.append("</dict>\n");
        }
        xml.append("</array>\n</dict>\n</plist>\n");
        return xml.toString();
    }

    /** The day's condition, with its index in the conditions list as icon code; clear nights get the night icon. */
    private JsonObject condition(JsonArray days, int dayIndex, boolean daytime) {
        int index = days.get(Math.min(dayIndex, days.size() - 1)).getAsInt();
        if (index == 0 && !daytime) {
            index = 1;
        }
        JsonObject condition = data.getAsJsonArray("conditions").get(index).getAsJsonObject().deepCopy();
        condition.addProperty("icon_code", String.valueOf(index));
        return condition;
    }

    /**
     * Sunrise and sunset are the same clock times here for every place and every date, whereas
     * real ones shift with both.
     */
    private static ZonedDateTime sunrise(ZonedDateTime day) {
        return day.toLocalDate().atTime(6, 42).atZone(day.getZone());
    }

    private static ZonedDateTime sunset(ZonedDateTime day) {
        return day.toLocalDate().atTime(20, 17).atZone(day.getZone());
    }

    private static boolean isDay(ZonedDateTime time) {
        return !time.isBefore(sunrise(time)) && time.isBefore(sunset(time));
    }

    /**
     * Warmest at 3 pm and coolest at 3 am, 10 degrees either side of the place's mean; each day
     * runs a little warmer or cooler than the last.
     */
    private static double temperature(double base, int dayIndex, ZonedDateTime time) {
        double hours = time.getHour() + time.getMinute() / 60.0;
        return Math.round(base + 2 * (dayIndex % 3) - 2 + 10 * Math.cos((hours - 15) / 24 * 2 * Math.PI));
    }

    private static double windSpeed(ZonedDateTime time) {
        return 5 + time.getHour() % 7;
    }

    private static int windDegrees(ZonedDateTime time) {
        return (time.getHour() * 15) % 360;
    }

    private static void string(StringBuilder xml, String key, String value) {
        xml.append("<key>").append(key).append("</key><string>").append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</string>\n");
    }

    private static void real(StringBuilder xml, String key, double value) {
        xml.append("<key>").append(key).append("</key><real>").append(value).append("</real>\n");
    }

    private static void integer(StringBuilder xml, String key, long value) {
        xml.append("<key>").append(key).append("</key><integer>").append(value).append("</integer>\n");
    }
}
