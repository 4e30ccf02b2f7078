/*
 * Stand-in for the app's ingest server, which is not part of this project. Written from the app's
 * own callers (PhotoUploader, the health check, LogReporter) so that the app can run against it here.
 *
 *   java stubs/IngestServer.java PORT KEY DIR
 *
 * Listens on 127.0.0.1. A wrong or missing X-Camera-Key gets 401 on every path. POST /ingest stores
 * the multipart part "photo" under its file name in DIR (400 without it); GET /health answers 200;
 * POST /logs stores the JSON body in DIR. One line is printed per request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IngestServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String key = args[1];
        Path dir = Files.createDirectories(Path.of(args[2]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String post = exchange.getRequestMethod().equals("POST") ? path : "";
            byte[] body = exchange.getRequestBody().readAllBytes();
            String fileName = "";
            int status = 404;
            if (!key.equals(exchange.getRequestHeaders().getFirst("X-Camera-Key"))) {
                status = 401;
            } else if (path.equals("/health")) {
                status = 200;
            } else if (post.equals("/logs")) {
                Files.write(dir.resolve("logs-" + System.currentTimeMillis() + ".json"), body);
                status = 200;
            } else if (post.equals("/ingest")) {
                fileName = storePhoto(exchange, body, dir);
                status = fileName == null ? 400 : 200;
            }
            System.out.printf("%s %s -> %d %s %s%n", exchange.getRequestMethod(), path, status,
                    fileName == null ? "" : fileName,
                    String.valueOf(exchange.getRequestHeaders().getFirst("X-Customer-Code")));
            byte[] reply = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("Ingest stand-in on http://127.0.0.1:" + port + "/ingest, storing in " + dir);
    }

    /** Stores the multipart part named "photo" and returns its file name, or null without one. */
    private static String storePhoto(HttpExchange exchange, byte[] body, Path dir) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) return null;
        // ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern header = Pattern.compile("name=\"photo\"; filename=\"([^\"]+)\"");
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher m = end < 0 ? null : header.matcher(part.substring(0, end));
            if (m == null || !m.find()) continue;
            String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            name = Path.of(name).getFileName().toString();
            byte[] data = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Files.write(dir.resolve(name), data);
            return name;
        }
        return null;
    }
}
