/*
 * Stand-in for the JERV server, which cannot be had here: a small working server of the endpoints
 * that NativeApi calls, its state in memory; chat replies are computed from the request.
 * Run: java stubs/JervServer.java PORT EMAIL:PASSWORD...  (port 0 picks a free one; it is printed)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JervServer {
    private final Map<String, String> passwords = new HashMap<>();
    /** Access token to email, and refresh token to the access token issued with it. */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<String> conversations = new HashSet<>();

    public static void main(String[] args) throws IOException {
        JervServer server = new JervServer();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            server.passwords.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/api/native/auth", exchange -> server.serve(exchange, "auth"));
        http.createContext("/api/native/conversations", exchange -> server.serve(exchange, "conversations"));
        http.createContext("/api/chat", exchange -> server.serve(exchange, "chat"));
        http.start();
        System.out.println(http.getAddress().getPort());
    }

    private synchronized void serve(HttpExchange exchange, String endpoint) throws IOException {
        try {
            if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
                send(exchange, 415, "{\"error\":\"Send the body as JSON.\"}");
                return;
            }
            Map<String, Object> body = cast(parse(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), new int[1]));
            if (endpoint.equals("auth")) {
                auth(exchange, cast(body));
                return;
            }
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            String email = accessTokens.get(String.valueOf(bearer).replaceFirst("^Bearer ", ""));
            if (email == null) {
                send(exchange, 401, "{\"error\":\"Your session is not valid.\"}");
            } else if (endpoint.equals("conversations")) {
                String id = UUID.randomUUID().toString();
                conversations.add(id);
                send(exchange, 200, "{\"id\":" + quote(id) + "}");
            } else if (body.containsKey("conversationId") && !conversations.contains(body.get("conversationId"))) {
                send(exchange, 404, "{\"error\":\"Unknown conversation.\"}");
            } else {
                stream(exchange, reply(body));
            }
        } finally {
            exchange.close();
        }
    }

    private void auth(HttpExchange exchange, Map<String, String> body) throws IOException {
        String action = String.valueOf(body.get("action"));
        String email = body.get("email");
        if (action.equals("sign_out")) {
            accessTokens.remove(body.get("access_token"));
            refreshTokens.remove(body.get("refresh_token"));
            send(exchange, 200, "{}");
        } else if (action.equals("sign_in")) {
            boolean known = passwords.containsKey(email) && passwords.get(email).equals(body.get("password"));
            send(exchange, known ? 200 : 401, known ? issue(email) : "{\"error\":\"The email or password is wrong.\"}");
        } else {
            // refresh: the old pair is revoked, its refresh token and the access token issued with it.
            email = accessTokens.remove(refreshTokens.remove(body.get("refresh_token")));
            send(exchange, email != null ? 200 : 401, email != null ? issue(email) : "{\"error\":\"Unknown refresh token.\"}");
        }
    }

    private String issue(String email) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, email);
        refreshTokens.put(refresh, access);
        return "{\"access_token\":" + quote(access) + ",\"refresh_token\":" + quote(refresh)
                + ",\"expires_at\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"user\":{\"email\":" + quote(email) + "}}";
    }

    /** Answers the last user message: its text, its file parts, and how many messages came. */
    private static String reply(Map<String, Object> body) {
        List<Map<String, Object>> messages = cast(body.get("messages"));
        List<Map<String, Object>> parts = List.of();
        for (Map<String, Object> message : messages) {
            if ("user".equals(message.get("role"))) parts = cast(message.get("parts"));
        }
        StringBuilder text = new StringBuilder();
        StringBuilder files = new StringBuilder();
        for (Map<String, Object> part : parts) {
            if ("text".equals(part.get("type"))) text.append(part.get("text"));
            if ("file".equals(part.get("type"))) {
                String url = String.valueOf(part.get("url"));
                int size = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)).length;
                files.append(" You sent the file ").append(part.get("filename")).append(" (")
                        .append(part.get("mediaType")).append(", ").append(size).append(" bytes).");
            }
        }
        return "You said: \"" + text + "\"." + files + " I received " + messages.size() + " messages.";
    }

    /** Sends the reply as server-sent events, a word per text-delta, then [DONE]. */
    private static void stream(HttpExchange exchange, String reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (String word : reply.split("(?<= )")) {
                String event = "data: {\"type\":\"text-delta\",\"delta\":" + quote(word) + "}\n\n";
                out.write(event.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\t", "\\t") + '"';
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /** Reads the JSON that NativeApi sends: objects become maps, arrays lists, other values text. */
    private static Object parse(String text, int[] at) {
        char c = skip(text, at);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (skip(text, at) != (c == '{' ? '}' : ']')) {
                if (c == '[') {
                    list.add(parse(text, at));
                } else {
                    String key = (String) parse(text, at);
                    if (skip(text, at) != ':') throw new IllegalArgumentException("':' expected at " + at[0]);
                    at[0]++;
                    map.put(key, parse(text, at));
                }
                if (skip(text, at) == ',') at[0]++;
            }
            at[0]++;
            return c == '{' ? map : list;
        }
        StringBuilder out = new StringBuilder();
        if (c != '"') {
            while (",}] \n".indexOf(text.charAt(at[0])) < 0) out.append(text.charAt(at[0]++));
            return out.toString();
        }
        at[0]++;
        for (char next; (next = text.charAt(at[0]++)) != '"'; ) {
            if (next != '\\') {
                out.append(next);
            } else if ((next = text.charAt(at[0]++)) == 'u') {
                out.append((char) Integer.parseInt(text.substring(at[0], at[0] += 4), 16));
            } else {
                int escape = "bfnrt".indexOf(next);
                out.append(escape >= 0 ? "\b\f\n\r\t".charAt(escape) : next);
            }
        }
        return out.toString();
    }

    private static char skip(String text, int[] at) {
        while (Character.isWhitespace(text.charAt(at[0]))) at[0]++;
        return text.charAt(at[0]);
    }
}
