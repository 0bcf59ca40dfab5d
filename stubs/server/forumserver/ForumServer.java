// Stand-in for the forum server that the app talks to (plain Java, JDK only). Its data file gives the
// site's settings and the users; sign-in checks the password and issues a fresh token and cookie, the
// user call answers for a live session only, sign-out ends the session, and it serves the avatar
// images that its users name from the data file's folder.
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer {
    private final Properties data = new Properties();
    private final Path folder;
    private final HttpServer server;
    /** Live sessions: token to the user name and the session cookie. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    public ForumServer(Path dataFile, int port) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile)) {
            data.load(in);
        }
        folder = dataFile.getParent();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replace("Bearer ", "");
        String[] session = sessions.get(token);
        if (session != null && !session[1].equals(exchange.getRequestHeaders().getFirst("Cookie")))
            session = null;
        if (path.equals("/site")) {
            StringBuilder json = new StringBuilder();
            for (String key : data.stringPropertyNames())
                if (key.startsWith("site."))
                    json.append(json.length() == 0 ? "{" : ",").append(quote(key.substring(5))).append(':').append(quote(data.getProperty(key)));
            reply(exchange, 200, json.append('}').toString());
        } else if (path.equals("/signin")) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = form.get("username");
            String password = data.getProperty("user." + name + ".password");
            if (password == null || !password.equals(form.get("password"))) {
                reply(exchange, 401, "{}");
                return;
            }
            String newToken = UUID.randomUUID().toString();
            String cookie = "forum_session=" + UUID.randomUUID();
            sessions.put(newToken, new String[] {name, cookie});
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; HttpOnly");
            reply(exchange, 200, "{\"token\":" + quote(newToken) + "}");
        } else if (path.equals("/user") && session != null) {
            String name = session[0];
            String avatar = "http://localhost:" + server.getAddress().getPort() + data.getProperty("user." + name + ".avatar");
            reply(exchange, 200, "{\"userName\":" + quote(name) + ",\"userId\":" + data.getProperty("user." + name + ".id")
                    + ",\"avatarUrl\":" + quote(avatar) + "}");
        } else if (path.equals("/signout") && session != null) {
            sessions.remove(token);
            reply(exchange, 200, "{}");
        } else if (data.containsValue(path) && path.endsWith(".png")) {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            send(exchange, 200, Files.readAllBytes(folder.resolve(path.substring(1))));
        } else {
            reply(exchange, path.equals("/user") || path.equals("/signout") ? 401 : 404, "{}");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2)
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
