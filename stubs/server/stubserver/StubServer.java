// Stand-in for the servers the app talks to (push service, config, store, geocoder, weather,
// alert, storm-report, lightning and tile feeds, media). One small server answers every host
// that the app names, chosen by the request's Host header, on 127.0.0.1 ports 80 (HTTP) and 443
// (HTTPS, with the self-signed key in stubs/stubs.p12). stubs/hosts points those hosts here.
// Each service does its work from the request and its own state, kept in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** Host name → path prefix → the service that answers it. */
    private static final Map<String, Map<String, HttpHandler>> services = new LinkedHashMap<>();

    private static HttpServer http;
    private static HttpsServer https;

    static {
        // Each service registers the hosts and paths it answers here, e.g.
        // register("mobile.api.pushservice.example", "/v1/", new PushService());
        register("tiles.example", "/swarmweb/", new TileService());
        register("weather.feeds.example", "/feeds/mobile/lsrbb", new StormReportService());
        register("weather.feeds.example", "/feeds/lightning/", new LightningService());
        register("media.feeds.example", "/", new MediaService());
        register("weather.example", "/clients/brand/app/", new MediaService());
        register("mobile.api.pushservice.example", "/v1/", PushService.PRODUCTION);
        register("staging.pushservice.example", "/v1/", new PushService());
        register("content.acme.example", "/clients/ACME/", new ConfigService());
        register("mobile.api.store.example", "/v1/apps/", new StoreService());
        register("weather.feeds.example", "/feeds/mobile/mega2.php", new WeatherFeedService());
        register("weather.alerts-provider.example", "/feeds/mwr/alertlist", new AlertFeedService());
        register("content.alerts-provider.example", "/feeds/mwr/alerttext", new AlertFeedService());
        register("ws.geonames.net", "/", new GeoNamesService());
    }

    private StubServer() {
    }

    /** Makes the service answer requests for the host whose path starts with the prefix. */
    public static synchronized void register(String host, String pathPrefix, HttpHandler service) {
        services.computeIfAbsent(host, h -> new LinkedHashMap<>()).put(pathPrefix, service);
    }

    /** Starts listening on 127.0.0.1:80 and :443, once per process. */
    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", 0);
        http = HttpServer.create(new InetSocketAddress(loopback.getAddress(), 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback.getAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stubs.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now, with the JDK's own providers only: Robolectric puts
        // Conscrypt first, which can't take every curve the JDK's TLS names.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (!provider.getClass().getName().matches("(sun|com\\.sun|jdk)\\..*")) {
                Security.removeProvider(provider.getName());
            }
        }
        try {
            context.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (Security.getProvider(providers[i].getName()) == null) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
        return context;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = (host == null) ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            HttpHandler service = null;
            String matched = null;
            synchronized (StubServer.class) {
                for (Map.Entry<String, HttpHandler> entry : services.getOrDefault(host, Map.of()).entrySet()) {
                    if (path.startsWith(entry.getKey()) && (matched == null || entry.getKey().length() > matched.length())) {
                        matched = entry.getKey();
                        service = entry.getValue();
                    }
                }
            }
            if (service == null) {
                reply(exchange, 404, "text/plain", "nothing here: " + host + path);
            } else {
                service.handle(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // Helpers for the services.

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void replyJson(HttpExchange exchange, int status, Object json) throws IOException {
        reply(exchange, status, "application/json", String.valueOf(json));
    }

    public static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The query parameters of the request, decoded; the last of a repeated name wins. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = (eq < 0) ? pair : pair.substring(0, eq);
                String value = (eq < 0) ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** A file of stubs/data. */
    public static byte[] data(String name) throws IOException {
        return Files.readAllBytes(Paths.get("stubs/data", name));
    }
}
