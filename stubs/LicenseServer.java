/*
 * Stand-in for a license domain, which can't be had here. It binds 127.0.0.1 on the given port,
 * answers every /track request with {"authorized": false} (a license server's stand-in always
 * refuses) and keeps the query of each request it received.
 *
 * Run on its own: java stubs/LicenseServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenseServer {

    private static final byte[] ANSWER = "{\"authorized\": false}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final List<String> queries = new CopyOnWriteArrayList<>();

    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/track", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("GET /track?" + query);
            queries.add(query);
            exchange.sendResponseHeaders(200, ANSWER.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(ANSWER);
            }
        });
        server.start();
    }

    /**
     * The query of each request received, in order.
     */
    public List<String> queries() {
        return queries;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LicenseServer(Integer.parseInt(args[0]));
    }
}
