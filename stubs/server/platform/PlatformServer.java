// Stand-in for the shop platform and its push relay (neither can be had here), on this machine:
// HTTP GET /index.php?ctrl=app&action=applogin|appbaidu|apporderinfo answers from stubs/server/data.json,
// checking the name and password it is given; the relay keeps each app's push connection by uid
// (its first line: {"uid":…,"key":…}) and POST /push?uid=… sends the body to it as
// {"userid":<key>,"message":<body>}. Run alone: PlatformServer.main.
package platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PlatformServer {
    public static final int WEB_PORT = 18080, PUSH_PORT = 18081;
    private static PlatformServer running;
    private final JsonObject data;
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Map<String, Writer> connections = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ServerSocket relay;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("platform on http://127.0.0.1:" + WEB_PORT + ", push relay on 127.0.0.1:" + PUSH_PORT);
    }

    public static synchronized void start() throws IOException {
        if (running == null) {
            running = new PlatformServer();
        }
    }

    // the platform out of reach, until the next start
    public static synchronized void stop() throws IOException {
        running.http.stop(0);
        running.relay.close();
        running = null;
    }

    private PlatformServer() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), WEB_PORT), 0);
        http.createContext("/index.php", ex -> answer(ex, platform(query(ex))));
        http.createContext("/push", ex -> answer(ex, push(query(ex).get("uid"), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        relay = new ServerSocket(PUSH_PORT, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket socket = relay.accept();
                    JsonObject hello = JsonParser.parseString(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine()).getAsJsonObject();
                    String uid = hello.get("uid").getAsString();
                    keys.put(uid, hello.get("key").getAsString());
                    connections.put(uid, new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    if (!relay.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private JsonObject platform(Map<String, String> q) {
        String action = q.get("action");
        String name = "applogin".equals(action) ? q.get("uname") : q.get("uid");
        for (JsonElement element : data.getAsJsonArray("shops")) {
            JsonObject shop = element.getAsJsonObject();
            if (shop.get("username").getAsString().equals(name) && shop.get("pwd").getAsString().equals(q.get("pwd"))) {
                if ("applogin".equals(action)) {
                    JsonObject msg = shop.deepCopy();
                    msg.remove("pwd");
                    return result("false", msg);
                } else if ("appbaidu".equals(action)) {
                    return result("false", new JsonPrimitive("ok"));
                }
                for (JsonElement order : data.getAsJsonArray("orders")) {
                    if (order.getAsJsonObject().get("dno").getAsString().equals(q.get("dno"))
                            && order.getAsJsonObject().get("uid").equals(shop.get("uid"))) {
                        return result("false", order);
                    }
                }
                return result("true", new JsonPrimitive("订单不存在"));
            }
        }
        return result("true", new JsonPrimitive("帐号或密码错误"));
    }

    private JsonObject push(String uid, String message) throws IOException {
        Writer connection = uid == null ? null : connections.get(uid);
        if (connection == null) {
            return result("true", new JsonPrimitive("不在线"));
        }
        JsonObject line = new JsonObject();
        line.addProperty("userid", keys.get(uid));
        line.addProperty("message", message);
        synchronized (connection) {
            connection.write(line + "\n");
            connection.flush();
        }
        return result("false", new JsonPrimitive("ok"));
    }

    private static JsonObject result(String error, JsonElement msg) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.add("msg", msg);
        return json;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void answer(HttpExchange exchange, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
