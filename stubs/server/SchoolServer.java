// Stand-in for the school's server, which can't be had here: a small HTTP server on this machine's
// loopback that answers the app's calls from a data file (see school.json beside it).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolServer {

    public static final int PORT = 18080;

    /** Serves the data file under /cau on 127.0.0.1:port until stopped. */
    public static HttpServer start(int port, File dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route(server, "/mobileXxfbckAction.do", (exchange, query) -> {
            JSONObject user = data.getJSONObject("users").optJSONObject(String.valueOf(query.get("username")));
            if ("getWebDataInService".equals(query.get("oper"))) {
                JSONArray list = new JSONArray();
                if (user != null) {
                    List<String> known = Arrays.asList(String.valueOf(query.get("tzids")).split(","));
                    JSONArray notices = data.getJSONArray("notices");
                    for (int i = 0; i < notices.length(); i++) {
                        if (!known.contains(notices.getJSONObject(i).getString("tzid"))) {
                            list.put(new JSONObject().put("id", notices.getJSONObject(i)));
                        }
                    }
                }
                send(exchange, "application/json", new JSONObject().put("xxList", list).toString());
            } else if ("queryInteractData".equals(query.get("oper"))) {
                boolean allowed = user != null && user.getString("password").equals(query.get("password"));
                send(exchange, "application/json", allowed ? user.getJSONArray("messages").toString() : "[]");
            } else {
                send(exchange, 404, "text/plain", "unknown oper".getBytes(StandardCharsets.UTF_8));
            }
        });
        route(server, "/version.js", (exchange, query) -> {
            JSONObject version = data.getJSONObject("version");
            send(exchange, "application/json", new JSONArray().put(new JSONObject()
                    .put("verCode", version.getInt("verCode")).put("verName", version.getString("verName"))).toString());
        });
        route(server, "/downLoadApp.do", (exchange, query) -> {
            File app = new File(dataFile.getParentFile(), data.getJSONObject("version").getString("app"));
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(app.toPath()));
        });
        server.start();
        return server;
    }

    private interface Handler {
        void handle(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException;
    }

    private static void route(HttpServer server, String path, Handler handler) {
        server.createContext("/cau" + path, exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                handler.handle(exchange, query(exchange));
            } catch (JSONException e) {
                send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The parameters of the query and, for a POST, of the form in its body. */
    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            raw = (raw == null ? "" : raw + "&") + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, 200, type + ";charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: the data file (default stubs/server/school.json) and the port (default 18080). */
    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/server/school.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        start(port, dataFile);
        System.out.println("School server stand-in on http://127.0.0.1:" + port + "/cau serving " + dataFile);
    }
}
