// Stand-in for the notification API server, which can't be had here: a small working replacement
// on this machine. It serves POST /api/register-device, /api/unregister-device,
// /api/log-message-clicked and /api/log-message-delivered, checks the api_token that the app sends,
// keeps the registered devices, answers {"success":true} or {"success":false} and prints each
// request. Start: java stubs/server/notificationapi/NotificationApiServer.java [port] [api_token]
package notificationapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NotificationApiServer {
    /** Each request taken: its form fields, and its path under "path". */
    public final BlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();
    private final Set<String> devices = new HashSet<>();
    private final String apiToken;
    private final HttpServer server;

    public NotificationApiServer(int port, String apiToken) throws IOException {
        this.apiToken = apiToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path + " " + form);
        boolean success = "POST".equals(exchange.getRequestMethod()) && apiToken.equals(form.get("api_token"))
                && answer(path, form);
        form.put("path", path);
        requests.add(form);
        byte[] body = ("{\"success\":" + success + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private synchronized boolean answer(String path, Map<String, String> form) {
        String device = form.get("user_id") + "/" + form.get("token");
        switch (path) {
            case "/api/register-device":
                if (form.get("user_id") == null || form.get("token") == null) return false;
                devices.add(device);
                return true;
            case "/api/unregister-device":
                return devices.remove(device);
            case "/api/log-message-clicked":
            case "/api/log-message-delivered":
                return form.get("id") != null;
            default:
                return false;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new NotificationApiServer(port, args.length > 1 ? args[1] : "NOTIFICATION_API_TOKEN_PLACEHOLDER");
        System.out.println("Notification API stand-in on http://127.0.0.1:" + port);
    }
}
