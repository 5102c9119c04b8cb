// A stand-in for the server UtilSdk talks to, not that server: it serves only UtilSdk's calls.
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.time.OffsetDateTime;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UtilServer {
    // url -> short code; the default executor runs one request at a time.
    static final Map<String, String> links = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/s/create", ex -> {
            String url = "";
            for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
                if (pair.startsWith("url=")) url = URLDecoder.decode(pair.substring(4), UTF_8);
            if (url.isBlank()) {
                send(ex, 400, "{\"error\": \"missing url\"}");
                return;
            }
            String code = links.computeIfAbsent(url, u -> Integer.toString(links.size() + 1, 36));
            send(ex, 200, "{\"shortUrl\": \"http://localhost:" + port + "/s/" + code + "\"}");
        });
        server.createContext("/s/clearCache", ex -> {
            int cleared = links.size();
            links.clear();
            send(ex, 200, "{\"message\": \"Cleared " + cleared + " links\"}");
        });
        server.createContext("/info", ex -> {
            StringJoiner headers = new StringJoiner(", ", "{", "}");
            ex.getRequestHeaders().forEach((name, values) ->
                headers.add(json(name) + ": " + json(String.join(", ", values))));
            send(ex, 200, "{\"headers\": " + headers
                + ", \"clientIp\": " + json(ex.getRemoteAddress().getAddress().getHostAddress())
                + ", \"serverTime\": " + json(OffsetDateTime.now().toString())
                + ", \"hostname\": " + json(InetAddress.getLocalHost().getHostName()) + "}");
        });
        server.start();
    }

    static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray())
            out.append(c < 0x20 || c == '"' || c == '\\' ? String.format("\\u%04x", (int) c) : c);
        return out.append('"').toString();
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
