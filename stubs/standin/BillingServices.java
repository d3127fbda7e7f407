package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the billing library's servers (net.zalvovan.m.billing.raven), which can't be had
 * here: on the HTTP server the billing gateway (regist hands out a transaction id and the item
 * info; verify answers each purchase paid (0) or unpaid, and nothing here marks one paid: only a
 * test can) and the NMS log server (keeps every log it is sent); on its own HTTPS listener, since
 * the app asks it at https://host, the SKU server (answers the products it holds per game and
 * kind). The HTTPS key is read from target/standin-keys.p12, which the build makes
 * (property standin.keystore names another file).
 */
public final class BillingServices {
    public static final int HTTPS_PORT = 18443;
    /** The verify result of a purchase that is not paid (the app's BILL_VERIFY_ERROR). */
    private static final int UNPAID = -2003;
    private static final char[] KEY_PASSWORD = "standin".toCharArray();

    /** Each NMS log body received, in order. */
    public static final List<String> nmsLogs = Collections.synchronizedList(new ArrayList<String>());

    /** The products held: game code -> kind type -> products. */
    private static final Map<String, Map<String, JSONArray>> products = new HashMap<>();

    /** The transactions handed out by regist, and those paid (only tests add to it). */
    private static final Map<Long, String> transactions = new HashMap<>();
    static final Set<Long> paid = Collections.synchronizedSet(new HashSet<Long>());

    private static HttpsServer httpsServer;

    private BillingServices() {
    }

    /** One service: answers the form fields of a request with a JSON text. */
    private interface Service {
        String answer(Map<String, String> request) throws Exception;
    }

    private static void serve(HttpServer server, String path, Service service) {
        server.createContext(path, exchange -> {
            try {
                StandInServer.reply(exchange, HttpURLConnection.HTTP_OK, service.answer(form(exchange)));
            } catch (Exception e) {
                StandInServer.reply(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "");
            }
        });
    }

    private static synchronized Map<String, JSONArray> kinds(String gameCode) throws Exception {
        if (products.isEmpty()) {
            Map<String, JSONArray> destiny = new HashMap<>();
            destiny.put("C", new JSONArray()
                    .put(product("destiny.gem.100", "Gem x100", "1.99"))
                    .put(product("destiny.gem.550", "Gem x550", "9.99")));
            destiny.put("S", new JSONArray().put(product("destiny.pass.month", "Monthly pass", "4.99")));
            products.put("destiny", destiny);
        }
        return products.get(gameCode);
    }

    private static JSONObject product(String itemId, String name, String dispAmount) throws Exception {
        return new JSONObject().put("itemId", itemId).put("itemName", name).put("dispAmount", dispAmount);
    }

    /** Mounts the NMS log server on the HTTP server and starts the HTTPS SKU listener. */
    static void mount(HttpServer server) throws IOException {
        serve(server, "/billing/nmslog", request -> {
            nmsLogs.add(request.get("body"));
            return new JSONObject().put("resCode", 0).toString();
        });
        serve(server, "/billing/v1/regist", BillingServices::regist);
        serve(server, "/billing/v1/verify", request -> {
            JSONArray purchases = new JSONArray(request.get("purchases"));
            JSONArray results = new JSONArray();
            for (int i = 0; i < purchases.length(); i++) {
                long id = purchases.getJSONObject(i).getLong("transactionId");
                results.put(new JSONObject().put("transactionId", id).put("result", paid.contains(id) ? 0 : UNPAID));
            }
            return new JSONObject().put("resCode", 0).put("results", results).toString();
        });
        startHttps();
        serve(httpsServer, "/product/product_list_select", request -> {
            Map<String, JSONArray> kinds = kinds(request.get("gameCode"));
            if (kinds == null) {
                return new JSONObject().put("resCode", 404).put("resMsg", "unknown game").toString();
            }
            JSONArray list = kinds.get(request.get("kindType"));
            return new JSONObject().put("resCode", 0).put("list", list == null ? new JSONArray() : list).toString();
        });
    }

    /** Hands out a transaction id (5... for anti-fraud, 6... else) for a product the game holds. */
    private static synchronized String regist(Map<String, String> request) throws Exception {
        Map<String, JSONArray> kinds = kinds(request.get("gameCode"));
        for (JSONArray list : kinds == null ? Collections.<JSONArray>emptyList() : kinds.values()) {
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("itemId").equals(request.get("itemId"))) {
                    long id = ("FR".equals(request.get("modeFlag")) ? 5 : 6) * 1000000000L + transactions.size() + 1;
                    transactions.put(id, request.get("itemId"));
                    JSONObject item = new JSONObject().put("applicationId", "com.zalvovan.destiny")
                            .put("productId", request.get("itemId"));
                    return new JSONObject().put("resCode", 0).put("transactionId", id).put("itemInfo", item).toString();
                }
            }
        }
        return new JSONObject().put("resCode", 404).put("resMsg", "unknown product").toString();
    }

    private static void startHttps() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin-keys.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEY_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        httpsServer.setExecutor(Executors.newCachedThreadPool());
        httpsServer.start();
    }

    /** The form-encoded request body as a map. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : StandInServer.body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
