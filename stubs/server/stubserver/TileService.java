// Stand-in for the radar tile server (host tiles.example, /swarmweb/): the valid frame times of
// each layer, every five minutes up to a minute ago, and plain generated PNG tiles whose colour
// follows the layers and times asked for, so each frame differs. It keeps the tiles it served.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class TileService implements HttpHandler {
    static final int FRAMES = 10;
    static final int FRAME_MINUTES = 5;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    /** The path and query of each tile served, oldest first. */
    public static final List<String> SERVED = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = StubServer.query(exchange);
        // path: "", "swarmweb", service, ...
        String service = path.length > 2 ? path[2] : "";
        if (service.equals("valid_frames") && query.containsKey("products")) {
            // An alert overlay names its layer twice; the reply names it once.
            replyFrames(exchange, new LinkedHashSet<>(Arrays.asList(query.get("products").split(","))));
        } else if (service.equals("tile") && path.length == 8 && isTile(path[5], path[6], path[7])) {
            // tile/<layer>/<time>/<z>/<x>/<y>.png
            SERVED.add(exchange.getRequestURI().toString());
            StubServer.reply(exchange, 200, "image/png", tile(path[3] + path[4]));
        } else if (service.equals("comptile") && path.length == 6 && isTile(path[3], path[4], path[5])
                && query.containsKey("LAYERS") && query.containsKey("TIMES")) {
            // comptile/<z>/<x>/<y>.png?LAYERS=&TIMES=
            SERVED.add(exchange.getRequestURI().toString());
            StubServer.reply(exchange, 200, "image/png", tile(query.get("LAYERS") + query.get("TIMES")));
        } else {
            StubServer.reply(exchange, 404, "text/plain", "no such tile service");
        }
    }

    /**
     * Each layer's times, oldest first, five minutes apart; the latest is the last five-minute mark
     * at least a minute old, as a frame takes that long to be made.
     */
    private static void replyFrames(HttpExchange exchange, Set<String> layers) throws IOException {
        Instant latest = Instant.now().minus(1, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
        latest = latest.minus(latest.atZone(ZoneOffset.UTC).getMinute() % FRAME_MINUTES, ChronoUnit.MINUTES);
        StringBuilder json = new StringBuilder("{");
        for (String layer : layers) {
            json.append(json.length() > 1 ? "," : "").append('"').append(layer).append("\":[");
            for (int i = FRAMES - 1; i >= 0; i--) {
                json.append('"').append(TIME.format(latest.minus((long) i * FRAME_MINUTES, ChronoUnit.MINUTES))).append('"');
                json.append(i > 0 ? "," : "");
            }
            json.append(']');
        }
        StubServer.replyJson(exchange, 200, json.append('}'));
    }

    private static boolean isTile(String z, String x, String yPng) {
        return z.matches("\\d+") && x.matches("\\d+") && yPng.matches("\\d+\\.png");
    }

    /** A 256 x 256 tile of one half-transparent colour taken from what it shows. */
    private static byte[] tile(String content) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        int argb = 0x80000000 | (content.hashCode() & 0xFFFFFF);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
