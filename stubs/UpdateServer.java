/*
 * A stand-in for the vendor's update server, for trying the app's update check locally.
 * It is not the real server: it answers GET /v1/app-update (the path AppUpdate.endpoint builds)
 * with the JSON in FILE, read again on each request so the file can be edited while it runs,
 * and 404 for everything else. It listens on 127.0.0.1 only.
 *
 * Run:  java stubs/UpdateServer.java PORT FILE
 * Then: BRADANIA_RESPOND_API=http://127.0.0.1:PORT (in a non-release run of the app).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    static final String PATH = "/v1/app-update";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/UpdateServer.java PORT FILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
                if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(path)) {
                    send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    byte[] body;
                    try {
                        body = Files.readAllBytes(file);
                    } catch (IOException e) {
                        send(exchange, 500, "text/plain", ("cannot read " + file + "\n").getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    send(exchange, 200, "application/json; charset=utf-8", body);
                }
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                    + exchange.getResponseCode() + " (" + exchange.getRequestHeaders().getFirst("User-Agent") + ")");
            }
        });
        server.start();
        System.out.println("Update server stand-in on http://127.0.0.1:" + port + PATH + " serving " + file);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
