// Stand-in host: a licence server on 127.0.0.1 that refuses every key.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers every request, whatever its path, method, key or channel, with 403 and
 * {@code {"valid":false,"reason":"Key not recognised."}}. It never approves.
 */
public final class LicenseServer {
    private static final byte[] REFUSAL =
            "{\"valid\":false,\"reason\":\"Key not recognised.\"}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;

    private LicenseServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 with an ephemeral port. */
    public static LicenseServer start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", LicenseServer::refuse);
            server.start();
            return new LicenseServer(server);
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the licence server stand-in", e);
        }
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        try (exchange) {
            try (InputStream body = exchange.getRequestBody()) {
                body.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REFUSAL);
            }
        }
    }

    /** The validation address, e.g. {@code http://127.0.0.1:PORT/validate}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/validate";
    }

    public void stop() {
        server.stop(0);
    }
}
