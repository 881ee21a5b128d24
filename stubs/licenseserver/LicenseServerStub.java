// Stand-in for the licence server, which can't be had here: a loopback HTTP server that,
// like a licence server that knows no key, refuses every request. It is not the real server.
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers every POST under {@code /license} ({@code /validate}, {@code /activate},
 * {@code /deactivate}, {@code /heartbeat}) with a 200 JSON refusal.
 */
public final class LicenseServerStub {

    private static final String REFUSAL = "{\"valid\":false,\"success\":false,\"message\":\"License refused\"}";

    private final HttpServer server;

    private LicenseServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on the loopback address and the given port (0 for a free one). */
    public static LicenseServerStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/license", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new LicenseServerStub(server);
    }

    /** The URL to hand to {@code EnterpriseLicenseManager(String licenseServerUrl)}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
    }

    public void stop() {
        server.stop(0);
    }
}
