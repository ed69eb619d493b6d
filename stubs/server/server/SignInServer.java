package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app server's event sign-in endpoint, POST /CommunityEvents/Actual with the
 * form fields id, contact and phone. It records each sign-in per event and answers
 * {"success":true}, or {"success":false,"message":...} when a field is empty or the phone
 * has already signed in to that event. Start: java -cp target/test-classes server.SignInServer PORT
 */
public class SignInServer {

    /** event id to the phones signed in to it */
    public final Map<String, Set<String>> signIns = new HashMap<>();

    public static void main(String[] args) throws Exception {
        new SignInServer().start(Integer.parseInt(args[0]));
    }

    public HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/CommunityEvents/Actual", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String reply;
        String id = form.get("id"), contact = form.get("contact"), phone = form.get("phone");
        if (isEmpty(id) || isEmpty(contact) || isEmpty(phone)) {
            reply = "{\"success\":false,\"message\":\"签到信息不完整\"}";
        } else {
            synchronized (signIns) {
                if (signIns.computeIfAbsent(id, k -> new HashSet<>()).add(phone)) {
                    reply = "{\"success\":true}";
                } else {
                    reply = "{\"success\":false,\"message\":\"该手机号已签到\"}";
                }
            }
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
