package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the crash reporting service: the config service answers a game's remote config
 * for a service from crash-config.properties (keys "gameCode.service.name"; 404 for none), and
 * the report receiver keeps every report it is sent (gzipped or plain JSON) in {@link #reports}.
 */
public final class CrashService {
    static final String DATA_FILE = "stubs/standin/crash-config.properties";

    /** The received reports' JSON texts, in arrival order. */
    public static final List<String> reports = new CopyOnWriteArrayList<>();

    private CrashService() {
    }

    static void mount(HttpServer server) {
        server.createContext("/crash/config", CrashService::config);
        server.createContext("/crash/report", CrashService::report);
    }

    private static void config(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        String prefix = query.get("gameCode") + "." + query.get("service") + ".";
        StringBuilder json = new StringBuilder();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                json.append(json.length() == 0 ? "{" : ",").append(quote(key.substring(prefix.length())))
                        .append(':').append(quote(data.getProperty(key)));
            }
        }
        if (json.length() == 0) {
            StandInServer.reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, "{\"error\":\"no config for " + prefix + "\"}");
        } else {
            StandInServer.reply(exchange, HttpURLConnection.HTTP_OK, json.append('}').toString());
        }
    }

    private static void report(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, HttpURLConnection.HTTP_BAD_METHOD, "{\"error\":\"POST only\"}");
            return;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            in = new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        }
        reports.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        StandInServer.reply(exchange, HttpURLConnection.HTTP_OK, "{\"result\":0}");
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
