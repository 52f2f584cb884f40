/*
 * Stand-in for the app's backend (https://backend.example/datarecovery/), which can't be had here.
 * A small HTTP server on 127.0.0.1 that answers the app's three PHP endpoints with JSON, from the
 * accounts and tasks in stubs/backend/accounts.json and the request. Not part of the app.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
    private final JSONArray accounts;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    private BackendStub(JSONArray accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("u-r-lgn.php", this::login);
        serve("g-t-cr-dt.php", this::currentDate);
        serve("g-t-tsk-u-r.php", this::tasks);
        server.start();
    }

    /** Starts the stand-in on a free port with the accounts in stubs/backend/accounts.json. */
    public static BackendStub start() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/backend/accounts.json")), StandardCharsets.UTF_8);
        return new BackendStub(new JSONArray(data));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Stops answering one endpoint: its requests then get 404. */
    public void drop(String page) {
        server.removeContext("/datarecovery/" + page);
    }

    private JSONObject login(Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("mobile").equals(form.get("u_mb"))
                    && account.getString("password").equals(form.get("u_pw"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, account);
                return reply.put("success", true).put("message", "Welcome, " + account.getString("name"))
                        .put("token", token).put("name", account.getString("name"))
                        .put("user_mob", account.getString("mobile")).put("refer", account.getString("refer"))
                        .put("imei", form.get("send_imei")).put("date", LocalDate.now().toString());
            }
        }
        return reply.put("success", false).put("message", "Wrong mobile number or password");
    }

    private JSONObject currentDate(Map<String, String> form) throws Exception {
        if (!sessions.containsKey(form.get("u_tkn"))) {
            return new JSONObject().put("success", false);
        }
        return new JSONObject().put("success", true).put("currentdate", LocalDate.now().toString());
    }

    private JSONObject tasks(Map<String, String> form) throws Exception {
        JSONObject account = sessions.get(form.get("u_tkn"));
        if (account == null) {
            return new JSONObject().put("success", false);
        }
        return new JSONObject().put("success", true).put("task", account.getJSONArray("task"))
                .put("imp_rate", account.getDouble("imp_rate")).put("click_rate", account.getDouble("click_rate"))
                .put("install_rate", account.getDouble("install_rate")).put("isAdBlock", account.getBoolean("isAdBlock"));
    }

    // Form parameters as Volley posts them: a=1&b=2& (URL-encoded)
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private interface Endpoint {
        JSONObject reply(Map<String, String> form) throws Exception;
    }

    private void serve(String page, Endpoint endpoint) {
        server.createContext("/datarecovery/" + page, exchange -> {
            byte[] body;
            try {
                body = endpoint.reply(form(exchange)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
