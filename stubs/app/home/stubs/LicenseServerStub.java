package app.home.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the app's licence and payment server (tariffs, checkout, restore and purchase
 * links, payment status, licence refresh, premium updates), which the code reaches through
 * HomeModel. It always refuses: every request gets HTTP 403 with {"status":"refused"}, so no
 * tariff, link or licence is ever handed out and every licence check stays closed. HomeModel reads
 * its base address from the system property "evrozo.api.base", so a run or a test points it here
 * with {@code System.setProperty("evrozo.api.base", server.baseUrl())}.
 *
 * <p>From the command line: {@code java app.home.stubs.LicenseServerStub [port]}.
 */
public final class LicenseServerStub implements AutoCloseable {
    public final HttpServer server;
    /** Requests received so far. */
    public final AtomicInteger requests = new AtomicInteger();

    /** Starts on the given port of 127.0.0.1; port 0 picks a free one. */
    public LicenseServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    /** The base address to give HomeModel, ending in "/api/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    private void refuse(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
            requests.incrementAndGet();
            byte[] body = "{\"status\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStub stub = new LicenseServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.baseUrl());
    }
}
