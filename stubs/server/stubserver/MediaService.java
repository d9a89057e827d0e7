// Stand-in for the media stations' feeds (host media.feeds.example) and their brand images (host
// weather.example). From stubs/data/media.json, a station's clips become an RSS feed at
// /rss/<id>.xml, with publication times relative to now, thumbnails in two widths, an MP4 and an
// HLS source each, and an animation block for a clip with frames; /web/<id>.html is a web
// station's page; thumbnails, frames and brand images are plain generated PNGs in the station's
// colour. Live and clip video URLs are only handed to other apps, so they are not served.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MediaService implements HttpHandler {
    private static final String BASE = "http://media.feeds.example";
    private static final Pattern RSS = Pattern.compile("/rss/(\\w+)\\.xml");
    private static final Pattern WEB = Pattern.compile("/web/(\\w+)\\.html");
    private static final Pattern THUMB = Pattern.compile("/thumbs/(\\w+)/\\d+(?:_\\d+)?_(\\d+)\\.png");
    private static final Pattern BRAND = Pattern.compile("/clients/brand/app/(\\w+)/\\w+_brand2@2x\\.png");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject stations = JsonParser.parseString(new String(StubServer.data("media.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        if ((m = RSS.matcher(path)).matches() && stations.has(m.group(1))) {
            StubServer.reply(exchange, 200, "application/rss+xml", rss(m.group(1), stations.getAsJsonObject(m.group(1))));
        } else if ((m = WEB.matcher(path)).matches() && stations.has(m.group(1))) {
            StubServer.reply(exchange, 200, "text/html", web(stations.getAsJsonObject(m.group(1))));
        } else if ((m = THUMB.matcher(path)).matches() && stations.has(m.group(1))) {
            int width = Integer.parseInt(m.group(2));
            StubServer.reply(exchange, 200, "image/png", png(stations.getAsJsonObject(m.group(1)), width, width * 9 / 16));
        } else if ((m = BRAND.matcher(path)).matches() && stations.has(m.group(1))) {
            StubServer.reply(exchange, 200, "image/png", png(stations.getAsJsonObject(m.group(1)), 400, 120));
        } else {
            StubServer.reply(exchange, 404, "text/plain", "no such station or file: " + path);
        }
    }

    private static String rss(String id, JsonObject station) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns:anim=\"urn:x-valteno.com:rss-animation-extension-1.0\">\n<channel>\n<title>"
                + escape(station.get("title").getAsString()) + "</title>\n");
        JsonArray clips = station.getAsJsonArray("clips");
        for (int i = 0; i < clips.size(); i++) {
            JsonObject clip = clips.get(i).getAsJsonObject();
            String video = BASE + "/video/" + id + "/" + i;
            String thumb = BASE + "/thumbs/" + id + "/" + i;
            int seconds = clip.get("seconds").getAsInt();
            ZonedDateTime published = ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(clip.get("minutesAgo").getAsLong());
            xml.append("<item>\n<title>").append(escape(clip.get("title").getAsString())).append("</title>\n")
                    .append("<link>").append(video).append(".mp4</link>\n")
                    .append("<description>").append(escape("<p>" + clip.get("summary").getAsString() + "</p>")).append("</description>\n")
                    .append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(published)).append("</pubDate>\n")
                    .append("<guid>").append(id).append('-').append(i).append("</guid>\n")
                    .append("<enclosure type=\"video/mp4\" url=\"").append(video).append(".mp4\" length=\"0\"/>\n");
            for (int width : new int[]{320, 640}) {
                xml.append("<media:thumbnail url=\"").append(thumb).append('_').append(width).append(".png\" width=\"")
                        .append(width).append("\" height=\"").append(width * 9 / 16).append("\"/>\n");
            }
            xml.append("<media:content url=\"").append(video).append(".mp4\" type=\"video/mp4\" medium=\"video\" bitrate=\"800\" fileSize=\"")
                    .append(seconds * 100000).append("\" duration=\"").append(seconds).append("\" width=\"640\" height=\"360\"/>\n")
                    .append("<media:group><media:content url=\"").append(video).append(".m3u8\" type=\"application/x-mpegURL\" medium=\"video\" duration=\"")
                    .append(seconds).append("\" width=\"1280\" height=\"720\"/></media:group>\n");
            JsonElement frames = clip.get("frames");
            if (frames != null) {
                xml.append("<anim:animation width=\"640\" height=\"360\" cycles=\"3\" frameDuration=\"0.5\" pauseDuration=\"1.5\">\n");
                for (int f = 0; f < frames.getAsInt(); f++) {
                    xml.append("<anim:frame url=\"").append(thumb).append('_').append(f).append("_640.png\"/>\n");
                }
                xml.append("</anim:animation>\n");
            }
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static String web(JsonObject station) {
        return "<html><body><h1>" + escape(station.get("title").getAsString()) + "</h1>"
                + "<p>Latest video: <a href=\"" + BASE + "/video/latest.mp4\">watch</a></p></body></html>";
    }

    private static byte[] png(JsonObject station, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(station.get("color").getAsString()).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
