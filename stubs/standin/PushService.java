package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDK's push server. It keeps the devices sent to /push/v3/devices, the allow
 * settings per player (/push/allow) and per player and world (/push/worlds), and the in-game
 * messages sent to /push/games/{gameCode}/messages, and answers from them. It cannot deliver to
 * devices.
 */
public final class PushService {
    private static final String[] ALLOW_KEYS = {"allowNoticePush", "allowGamePush", "allowNightNoticePush"};

    /** Devices by device key, as last sent. */
    private static final Map<String, JSONObject> devices = new HashMap<>();
    /** Allow settings by player; a player with none allows everything. */
    private static final Map<String, JSONObject> allows = new HashMap<>();
    /** Allow codes by player and world; 0 means the world follows the player's settings. */
    private static final Map<String, Map<String, Integer>> worlds = new HashMap<>();
    /** The in-game messages received, each {gameCode, userKey, to, message}. */
    public static final List<JSONObject> messages = new ArrayList<>();

    private PushService() {
    }

    static void mount(HttpServer server) {
        server.createContext("/push", PushService::handle);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            JSONObject request = post ? new JSONObject(StandInServer.body(exchange)) : query(exchange);
            JSONObject answer;
            if (path.equals("/push/v3/devices") && post) {
                answer = putDevice(request);
            } else if (path.startsWith("/push/v3/devices/")) {
                JSONObject device = devices.get(path.substring("/push/v3/devices/".length()));
                answer = device == null ? error("errorCode", 1002, "no such device") : new JSONObject().put("errorCode", 0).put("device", device);
            } else if (path.equals("/push/allow")) {
                answer = allow(request, post);
            } else if (path.equals("/push/worlds")) {
                answer = worlds(request, post);
            } else if (path.matches("/push/games/[^/]+/messages") && post) {
                answer = message(path.split("/")[3], request);
            } else {
                StandInServer.reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, "{\"error\":\"no such service\"}");
                return;
            }
            StandInServer.reply(exchange, HttpURLConnection.HTTP_OK, answer.toString());
        } catch (JSONException e) {
            StandInServer.reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}");
        }
    }

    private static JSONObject query(HttpExchange exchange) throws JSONException {
        JSONObject params = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static JSONObject error(String codeName, int code, String message) throws JSONException {
        return new JSONObject().put("success", false).put(codeName, code).put("errorMessage", message).put("resultData", message);
    }

    /** "U" keeps the device (and joins its player to the world given); "D" leaves the world given, or drops the device. */
    private static JSONObject putDevice(JSONObject device) throws JSONException {
        String deviceKey = device.optString("deviceKey");
        String userKey = device.optString("userKey");
        if (deviceKey.isEmpty() || userKey.isEmpty() || device.optString("registrationId").isEmpty()) {
            return error("errorCode", 1001, "deviceKey, userKey and registrationId are required");
        }
        String worldID = device.optString("worldID", null);
        Map<String, Integer> playerWorlds = worlds.computeIfAbsent(userKey, k -> new HashMap<>());
        if ("D".equalsIgnoreCase(device.optString("operateType"))) {
            if (worldID == null) {
                devices.remove(deviceKey);
            } else {
                playerWorlds.remove(worldID);
            }
        } else {
            devices.put(deviceKey, device);
            if (worldID != null) {
                playerWorlds.putIfAbsent(worldID, 0);
            }
        }
        return new JSONObject().put("errorCode", 0);
    }

    /** The player of the device with this registration id, or null. */
    private static String playerOf(String registrationId) {
        for (JSONObject device : devices.values()) {
            if (device.optString("registrationId").equals(registrationId)) {
                return device.optString("userKey");
            }
        }
        return null;
    }

    private static JSONObject allow(JSONObject request, boolean post) throws JSONException {
        String userKey = request.optString("userKey");
        if (playerOf(request.optString("registrationId")) == null || userKey.isEmpty()) {
            return error("errorCode", 2001, "unknown registrationId or userKey");
        }
        JSONObject settings = allows.get(userKey);
        if (settings == null) {
            settings = new JSONObject();
            for (String key : ALLOW_KEYS) {
                settings.put(key, true);
            }
            allows.put(userKey, settings);
        }
        if (!post) {
            return new JSONObject().put("success", true).put("resultData", settings);
        }
        for (String key : ALLOW_KEYS) {
            if (request.has(key)) {
                settings.put(key, request.getBoolean(key));
            }
        }
        return new JSONObject().put("success", true);
    }

    private static JSONObject worlds(JSONObject request, boolean post) throws JSONException {
        String player = playerOf(request.optString("registrationId"));
        if (player == null) {
            return error("errorCode", 2001, "unknown registrationId");
        }
        Map<String, Integer> playerWorlds = worlds.computeIfAbsent(player, k -> new HashMap<>());
        if (!post) {
            return new JSONObject().put("success", true).put("resultData", new JSONObject(playerWorlds));
        }
        JSONObject codes = request.getJSONObject("allowPush");
        for (Iterator<String> ids = codes.keys(); ids.hasNext(); ) {
            String worldID = ids.next();
            playerWorlds.put(worldID, codes.getInt(worldID));
        }
        return new JSONObject().put("success", true);
    }

    /** Keeps the message when each player it is sent to has a device. */
    private static JSONObject message(String gameCode, JSONObject request) throws JSONException {
        for (String to : request.optString("to").split(",")) {
            boolean known = false;
            for (JSONObject device : devices.values()) {
                known |= device.optString("userKey").equals(to.trim());
            }
            if (!known) {
                return error("errorCode", 3001, "no device for player " + to);
            }
        }
        messages.add(new JSONObject(request.toString()).put("gameCode", gameCode));
        return new JSONObject().put("errorCode", 0).put("errorMessage", "");
    }
}
