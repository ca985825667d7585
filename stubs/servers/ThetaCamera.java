// Stand-in for the 360° camera, which can't be had here: the part of its HTTP API that the app
// calls, for real. Digest auth (RFC 2617, MD5, qop=auth) on every path; GET /osc/info;
// camera.takePicture through /osc/commands/execute; /osc/commands/status, "inProgress" at the first
// poll and "done" with results.fileUrl after; that file, a JPEG made here. One line per request.
// Start: java stubs/servers/ThetaCamera.java ADDRESS USERNAME PASSWORD [PORT, 80 by default]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ThetaCamera {
    public static void main(String[] args) throws IOException {
        start(args);
    }

    /** Starts the camera on its own threads and returns it, so that a test can stop it. */
    public static HttpServer start(String... args) throws IOException {
        String address = args[0], username = args[1], password = args[2];
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 80;
        String realm = "camera", nonce = UUID.randomUUID().toString().replace("-", "");
        String base = "http://" + address + (port == 80 ? "" : ":" + port);
        AtomicInteger lastId = new AtomicInteger();
        Map<String, Integer> polls = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            Map<String, String> auth = params(exchange.getRequestHeaders().getFirst("Authorization"));
            String ha1 = md5(username + ":" + realm + ":" + password), ha2 = md5(method + ":" + exchange.getRequestURI());
            if (!username.equals(auth.get("username")) || !nonce.equals(auth.get("nonce"))
                    || !exchange.getRequestURI().toString().equals(auth.get("uri")) || !md5(ha1 + ":" + nonce + ":"
                    + auth.get("nc") + ":" + auth.get("cnonce") + ":" + auth.get("qop") + ":" + ha2).equals(auth.get("response"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate",
                    "Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5");
                send(exchange, 401, "text/plain", new byte[0]);
            } else if (path.equals("/osc/info")) {
                send(exchange, 200, "application/json", "{\"manufacturer\":\"stand-in\",\"model\":\"THETA stand-in\"}");
            } else if (path.equals("/osc/commands/execute") && body.contains("\"camera.takePicture\"")) {
                String next = String.valueOf(lastId.incrementAndGet());
                polls.put(next, 0);
                send(exchange, 200, "application/json", "{\"name\":\"camera.takePicture\",\"state\":\"inProgress\",\"id\":\"" + next + "\"}");
            } else if (path.equals("/osc/commands/status") && id.find() && polls.containsKey(id.group(1))) {
                // Any id turns done at its second poll, however soon that comes; the real camera
                // stays inProgress until the capture has finished.
                send(exchange, 200, "application/json", polls.merge(id.group(1), 1, Integer::sum) == 1
                    ? "{\"name\":\"camera.takePicture\",\"state\":\"inProgress\",\"id\":\"" + id.group(1) + "\"}"
                    : "{\"name\":\"camera.takePicture\",\"state\":\"done\",\"results\":{\"fileUrl\":\""
                        + base + "/files/" + id.group(1) + ".JPG\"}}");
            } else if (path.matches("/files/\\d+\\.JPG") && polls.getOrDefault(path.substring(7, path.length() - 4), 0) > 1) {
                BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.ORANGE);
                graphics.fillRect(0, 0, 64, 32);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                send(exchange, 200, "image/jpeg", jpeg.toByteArray());
            } else {
                // Other paths and commands, such as /osc/state or camera.setOptions, get 400 here,
                // though the camera's API answers them.
                send(exchange, 400, "application/json", "{\"error\":{\"code\":\"invalidParameterValue\"}}");
            }
        });
        server.start();
        System.out.println("camera on " + base + ", user " + username);
        return server;
    }

    static Map<String, String> params(String header) {
        Map<String, String> params = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header == null ? "" : header);
        while (m.find()) params.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        return params;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
