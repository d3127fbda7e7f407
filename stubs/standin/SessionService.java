package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SDK's session service: /session/config answers a game's config (its URL map,
 * pointing at this server's push service), /session/signin signs a device in. It keeps one player
 * per game and device key, with the country it joined from and its world, and gives each sign-in
 * a new game token.
 */
final class SessionService {
    private static final String REGION = "global";
    private static final String FIRST_WORLD = "1";

    /** Players by game code and device key: {playerID, joinedCountryCode, world}. */
    private static final Map<String, JSONObject> players = new HashMap<>();
    private static int lastPlayer = 10000;

    private SessionService() {
    }

    /** Mounts the session service and the push service that its config points at. */
    static void mount(HttpServer server) {
        PushService.mount(server);
        server.createContext("/session/config", SessionService::config);
        server.createContext("/session/signin", SessionService::signIn);
    }

    private static void config(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.matches("(.*&)?gameCode=[^&]+.*")) {
            StandInServer.reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"gameCode is required\"}");
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            JSONObject urls = new JSONObject().put("pushUrl", base + "/push").put("columbusPushUrl", base + "/push/worlds")
                    .put("customizedPush", "false").put("deadline", "60");
            StandInServer.reply(exchange, HttpURLConnection.HTTP_OK, new JSONObject().put("urls", urls).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static synchronized void signIn(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(StandInServer.body(exchange));
            String gameCode = request.optString("gameCode");
            String deviceKey = request.optString("deviceKey");
            if (gameCode.isEmpty() || deviceKey.isEmpty()) {
                StandInServer.reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"gameCode and deviceKey are required\"}");
                return;
            }
            String country = request.optString("countryCode");
            JSONObject player = players.get(gameCode + "/" + deviceKey);
            if (player == null) {
                player = new JSONObject().put("playerID", String.valueOf(++lastPlayer))
                        .put("joinedCountryCode", country).put("world", FIRST_WORLD);
                players.put(gameCode + "/" + deviceKey, player);
            }
            JSONObject answer = new JSONObject(player.toString()).put("gameToken", UUID.randomUUID().toString())
                    .put("countryCode", country).put("region", REGION);
            StandInServer.reply(exchange, HttpURLConnection.HTTP_OK, answer.toString());
        } catch (JSONException e) {
            StandInServer.reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"body is not JSON\"}");
        }
    }
}
