/*
 * Answers the SDK's HTTP calls by matching the end of the request path and returning built JSON,
 * HTML or form-style text, with a bare 404 for any other path. Users, issued tokens, read message
 * ids and an order counter live only in memory and are touched only inside the synchronized
 * handle. A login with an unknown name registers that name. Several endpoints check the given
 * token against the issued ones and answer TOKEN_ERROR otherwise. The messages file is opened
 * through a path relative to the working directory.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the SDK's servers (portal API, billing, messages host): a JDK HttpServer on
 * 127.0.0.1 port 80, where the JVM's hosts file (jdk.net.hosts.file, set in pom.xml) points the
 * SDK's hosts, so the SDK's URLs stay as written. It keeps users and message read marks in
 * memory; the messages come from messages.txt beside this file.
 */
public final class SdkServer implements HttpHandler {
    public static final String MESSAGES_HOST = "http://msg.example/";
    public static final String TOKEN_ERROR = "{\"code\":1002,\"msg\":\"token error\"}";

    private final HttpServer server;
    private final Map<String, String[]> users = new HashMap<String, String[]>(); // name -> password, mid
    private final Map<String, String> tokens = new HashMap<String, String>(); // token -> name
    private final Set<String> readIds = new HashSet<String>();
    private final List<String[]> messages = new ArrayList<String[]>();
    private int orders;

    private SdkServer(HttpServer server) throws IOException {
        this.server = server;
        for (String line : Files.readAllLines(new File("stubs/sdkserver/messages.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] message = line.split("\\|", 5);
                messages.add(message);
                if (message[1].equals("1")) {
                    readIds.add(message[0]);
                }
            }
        }
    }

    /** Starts the server on port 80 of 127.0.0.1. */
    public static SdkServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        SdkServer sdkServer = new SdkServer(http);
        http.createContext("/", sdkServer);
        http.start();
        return sdkServer;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String body;
        if (path.endsWith("/api/common/init")) {
            body = "{\"code\":2000,\"fqcy_url\":\"" + MESSAGES_HOST + "\",\"tabs\":["
                    + "{\"type\":4,\"title\":\"Account\",\"url\":\"http://portal.example/account/home\"},"
                    + "{\"type\":4,\"title\":\"Gifts\",\"url\":\"http://portal.example/account/gifts\"}]}";
        } else if (path.endsWith("/api/user/login")) {
            body = login(new String(Base64.getUrlDecoder().decode(q.get("info")), StandardCharsets.UTF_8));
        } else if (path.endsWith("/api/user/logout")) {
            body = tokens.remove(q.get("access_token")) != null ? "{\"code\":2000}" : TOKEN_ERROR;
        } else if (path.startsWith("/account/")) {
            body = tokens.containsKey(q.get("access_token")) || !path.equals("/account/index") ? page(path) : TOKEN_ERROR;
        } else if (path.endsWith("/api/list_msg")) {
            body = tokens.containsKey(q.get("token")) ? messageList() : TOKEN_ERROR;
        } else if (path.endsWith("/api/update_msg_status")) {
            if (tokens.containsKey(q.get("token"))) {
                for (String id : q.get("ids").split(",")) {
                    readIds.add(id);
                }
                body = "{\"code\":2000}";
            } else {
                body = TOKEN_ERROR;
            }
        } else if (path.endsWith("/act/comsume.do")) {
            body = tokens.containsKey(q.get("token")) ? paymentPage(q) : TOKEN_ERROR;
        } else if (path.endsWith("/quickpay_alipay/")) {
            body = tokens.containsKey(q.get("token"))
                    ? "{\"code\":2000,\"order_no\":\"DJ" + (100000 + ++orders) + "\"}" : TOKEN_ERROR;
        } else if (path.endsWith("/alipayclient.do")) {
            body = "partner=\"stand-in\"&out_trade_no=\"" + q.get("order_no") + "\"&total_fee=\"" + q.get("money") + "\"";
        } else if (path.endsWith("/upmpclient.do")) {
            body = String.valueOf(Math.abs((long) q.get("order_no").hashCode()) + 201600000000L);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** info is "phone&password&username": the first login of a name registers it. */
    private String login(String info) {
        String[] parts = info.split("&", -1);
        String name = parts[2].isEmpty() ? parts[0] : parts[2];
        if (name.isEmpty() || parts[1].isEmpty()) {
            return "{\"code\":2001,\"msg\":\"Account and password are required\"}";
        }
        String[] user = users.get(name);
        if (user == null) {
            user = new String[]{parts[1], String.valueOf(10001 + users.size())};
            users.put(name, user);
        } else if (!user[0].equals(parts[1])) {
            return "{\"code\":2001,\"msg\":\"Wrong password\"}";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, name);
        return "{\"code\":2000,\"mid\":\"" + user[1] + "\",\"username\":\"" + json(name) + "\",\"nickname\":\""
                + json(name) + "\",\"access_token\":\"" + token + "\"}";
    }

    private String messageList() {
        StringBuilder sb = new StringBuilder("{\"code\":2000,\"data\":[");
        for (int i = 0; i < messages.size(); i++) {
            String[] m = messages.get(i);
            sb.append(i == 0 ? "" : ",").append("{\"id\":").append(m[0]).append(",\"read\":")
                    .append(readIds.contains(m[0]) ? 1 : 0).append(",\"date\":\"").append(m[2])
                    .append("\",\"title\":\"").append(json(m[3])).append("\",\"content\":\"").append(json(m[4]))
                    .append("\"}");
        }
        return sb.append("]}").toString();
    }

    private static String page(String path) {
        String name = path.substring("/account/".length());
        return "<html><head><title>" + name + "_Dorrevik</title></head><body><h1>" + name + "</h1>"
                + "<a href=\"http://billing.example/open/pay-async/alipayclient.do?order_no=UC" + name
                + "&money=10\">Alipay</a> <a href=\"http://billing.example/open/pay-async/upmpclient.do?order_no=UC"
                + name + "&money=10\">UnionPay</a></body></html>";
    }

    private static String paymentPage(Map<String, String> q) {
        String order = "order_no=" + q.get("transNo") + "&money=" + q.get("amount");
        return "<html><head><title>Payment_Dorrevik</title></head><body><p>" + q.get("subject") + ": "
                + q.get("amount") + "</p>"
                + "<a href=\"http://billing.example/open/pay-async/alipayclient.do?" + order + "\">Alipay</a> "
                + "<a href=\"http://billing.example/open/pay-async/upmpclient.do?" + order + "\">UnionPay</a> "
                + "<a href=\"djpaymentresult://unfinish?order_no=" + q.get("transNo") + "\">Cancel</a></body></html>";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
