// Stand-in for the control server, which can't be had here: pairs a push token with a code it was
// given (400 otherwise), records heartbeats, and stores each uploaded photo in a folder with its
// fields (4xx without a token field). One line per request.
// Start: java stubs/servers/ControlServer.java PORT UPLOAD_FOLDER CODE...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlServer {
    public static void main(String[] args) throws IOException {
        List<String> codes = Arrays.asList(args).subList(2, args.length);
        Path folder = Files.createDirectories(Path.of(args[1]));
        Map<String, String> paired = new ConcurrentHashMap<>();
        AtomicInteger uploads = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/device/register", exchange -> {
            String body = text(exchange), token = field(body, "fcm_token"), code = field(body, "code");
            if (token == null || !codes.contains(code)) {
                send(exchange, 400, "{\"error\":\"invalid or expired code\"}", body);
            } else {
                paired.put(token, code);
                send(exchange, 200, "{\"status\":\"paired\"}", body);
            }
        });
        server.createContext("/api/device/heartbeat", exchange -> {
            String body = text(exchange);
            send(exchange, 200, "{\"status\":\"ok\",\"paired\":" + paired.containsKey(String.valueOf(field(body, "fcm_token"))) + "}", body);
        });
        server.createContext("/api/photos", exchange -> {
            // Bytes as ISO-8859-1 chars, one for one, so that the file part comes back unchanged.
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> fields = new LinkedHashMap<>();
            byte[] file = null;
            for (String part : body.split("--" + type.replaceAll(".*boundary=", ""))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(part);
                if (split < 0 || !name.find()) continue;
                String content = part.substring(split + 4, part.length() - 2);
                if (name.group(2) != null) file = content.getBytes(StandardCharsets.ISO_8859_1);
                else fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            String summary = fields + (file == null ? ", no file" : ", file " + file.length + " B");
            if (file == null || fields.getOrDefault("upload_token", fields.getOrDefault("fcm_token", "")).isBlank()) {
                send(exchange, 400, "{\"error\":\"file and token required\"}", summary);
                return;
            }
            String name = fields.getOrDefault("point_id", fields.getOrDefault("job_type", "photo")) + "-" + uploads.incrementAndGet();
            Files.write(folder.resolve(name + ".jpg"), file);
            Files.writeString(folder.resolve(name + ".txt"), fields.toString());
            send(exchange, 200, "{\"status\":\"stored\",\"name\":\"" + name + ".jpg\"}", summary);
        });
        server.start();
        System.out.println("control server on http://127.0.0.1:" + args[0] + ", codes " + codes + ", uploads in " + folder);
    }

    static String text(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static void send(HttpExchange exchange, int code, String json, String request) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request + " -> " + code);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
