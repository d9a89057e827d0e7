// Stand-in for the GeoNames web service (ws.geonames.net) that GeoNamesGeocoder calls: place
// search (searchJSON with q=, or name_equals= and featureCode=AIRP for airports), postal code
// search (postalCodeSearchJSON) and reverse lookup (findNearbyPostalCodesJSON), answered from the
// place list in stubs/data/geonames-places.tsv. As GeoNames does, a search that finds nothing
// answers an empty array.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class GeoNamesService implements HttpHandler {

    private static final class Place {
        String feature, name, adminCode1, adminName1, countryCode, countryName, postalCode, iata;
        double lat, lng;
        long population;

        Set<String> words() {
            Set<String> words = new HashSet<>(tokens(name + " " + adminName1 + " " + countryName));
            words.add(adminCode1.toLowerCase(Locale.US));
            return words;
        }
    }

    private final List<Place> places = new ArrayList<>();

    public GeoNamesService() {
        try {
            for (String line : new String(StubServer.data("geonames-places.tsv"), StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                Place p = new Place();
                p.feature = f[0];
                p.name = f[1];
                p.adminCode1 = f[2];
                p.adminName1 = f[3];
                p.countryCode = f[4];
                p.countryName = f[5];
                p.postalCode = f[6];
                p.lat = Double.parseDouble(f[7]);
                p.lng = Double.parseDouble(f[8]);
                p.population = Long.parseLong(f[9]);
                p.iata = f[10];
                places.add(p);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        for (String token : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The username parameter is never read here, so a request without one still gets results;
        // GeoNames itself answers such a request with a status object instead of results.
        Map<String, String> query = StubServer.query(exchange);
        Set<String> countries = countries(exchange);
        int maxRows = Integer.parseInt(query.getOrDefault("maxRows", "100"));
        String path = exchange.getRequestURI().getPath();
        List<Place> found = new ArrayList<>();
        JsonObject reply = new JsonObject();
        JsonArray rows = new JsonArray();

        if (path.endsWith("/searchJSON")) {
            String featureCode = query.get("featureCode");
            String nameEquals = query.get("name_equals");
            List<String> q = tokens(query.getOrDefault("q", ""));
            for (Place p : places) {
                boolean matches = (nameEquals != null)
                        ? p.name.equalsIgnoreCase(nameEquals) || p.iata.equalsIgnoreCase(nameEquals)
                        : !q.isEmpty() && p.words().containsAll(q);
                // Of the featureClass values only P narrows the search here, and any other class,
                // such as S, is ignored and filters nothing; GeoNames itself filters by whichever
                // feature class is given.
                if (matches && (featureCode == null || featureCode.equals(p.feature))
                        && (!"P".equals(query.get("featureClass")) || p.feature.equals("P"))
                        && (countries.isEmpty() || countries.contains(p.countryCode))) {
                    found.add(p);
                }
            }
            found.sort(Comparator.comparingLong((Place p) -> -p.population));
            for (Place p : found.subList(0, Math.min(maxRows, found.size()))) {
                rows.add(toponym(p));
            }
            reply.addProperty("totalResultsCount", found.size());
            reply.add("geonames", rows);
        } else if (path.endsWith("/postalCodeSearchJSON")) {
            String placename = query.getOrDefault("placename", "");
            for (Place p : places) {
                if (p.feature.equals("P") && (p.postalCode.equals(placename) || p.name.equalsIgnoreCase(placename))
                        && (countries.isEmpty() || countries.contains(p.countryCode))) {
                    found.add(p);
                }
            }
            for (Place p : found.subList(0, Math.min(maxRows, found.size()))) {
                rows.add(postalCode(p));
            }
            reply.add("postalCodes", rows);
        } else if (path.endsWith("/findNearbyPostalCodesJSON")) {
            double lat = Double.parseDouble(query.get("lat"));
            double lng = Double.parseDouble(query.get("lng"));
            for (Place p : places) {
                if (p.feature.equals("P")) {
                    found.add(p);
                }
            }
            found.sort(Comparator.comparingDouble((Place p) -> distanceKm(lat, lng, p)));
            for (Place p : found.subList(0, Math.min(maxRows, found.size()))) {
                JsonObject row = postalCode(p);
                row.addProperty("distance", String.format(Locale.US, "%.5f", distanceKm(lat, lng, p)));
                rows.add(row);
            }
            reply.add("postalCodes", rows);
        } else {
            JsonObject status = new JsonObject();
            status.addProperty("message", "unknown service " + path);
            status.addProperty("value", 11);
            reply.add("status", status);
        }
        StubServer.replyJson(exchange, 200, reply);
    }

    /** The repeated country= parameters, which StubServer.query folds into one. */
    private static Set<String> countries(HttpExchange exchange) {
        Set<String> countries = new HashSet<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
            if (pair.startsWith("country=")) {
                countries.add(URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8));
            }
        }
        return countries;
    }

    private static double distanceKm(double lat, double lng, Place p) {
        double dLat = Math.toRadians(p.lat - lat);
        double dLng = Math.toRadians(p.lng - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A searchJSON row in style FULL: the postal code is among the alternate names. */
    private static JsonObject toponym(Place p) {
        JsonObject row = new JsonObject();
        row.addProperty("toponymName", p.name);
        row.addProperty("name", p.name);
        row.addProperty("lat", String.valueOf(p.lat));
        row.addProperty("lng", String.valueOf(p.lng));
        row.addProperty("countryCode", p.countryCode);
        row.addProperty("countryName", p.countryName);
        row.addProperty("adminCode1", p.adminCode1);
        row.addProperty("adminName1", p.adminName1);
        row.addProperty("fcl", p.feature.equals("P") ? "P" : "S");
        row.addProperty("fcode", p.feature.equals("P") ? "PPL" : "AIRP");
        row.addProperty("fcodeName", p.feature.equals("P") ? "populated place" : "airport");
        row.addProperty("population", p.population);
        JsonArray alternateNames = new JsonArray();
        for (String[] alternate : Arrays.asList(new String[]{p.postalCode, "post"}, new String[]{p.iata, "iata"})) {
            if (!alternate[0].isEmpty()) {
                JsonObject name = new JsonObject();
                name.addProperty("name", alternate[0]);
                name.addProperty("lang", alternate[1]);
                alternateNames.add(name);
            }
        }
        row.add("alternateNames", alternateNames);
        return row;
    }

    /** A postal code row, as postalCodeSearchJSON and findNearbyPostalCodesJSON give it. */
    private static JsonObject postalCode(Place p) {
        JsonObject row = new JsonObject();
        row.addProperty("postalCode", p.postalCode);
        row.addProperty("placeName", p.name);
        row.addProperty("countryCode", p.countryCode);
        row.addProperty("adminCode1", p.adminCode1);
        row.addProperty("adminName1", p.adminName1);
        row.addProperty("lat", p.lat);
        row.addProperty("lng", p.lng);
        return row;
    }
}
