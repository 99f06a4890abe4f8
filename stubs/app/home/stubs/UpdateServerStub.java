package app.home.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Stands in for the app's update server, https://app-host.example/updates/ (UpdateChecker). It
 * serves the files of one folder on this machine over plain HTTP on 127.0.0.1: the manifest
 * {@code <channel>.json} ({"versionCode", "sha256", "changes"}) and the APKs
 * {@code <channel>-<version>.apk}, each under /updates/. Any other path, or a missing file, gets
 * 404. UpdateChecker reads its base address from the system property "evrozo.update.base", so a
 * run or a test points it here with
 * {@code System.setProperty("evrozo.update.base", server.baseUrl())}.
 *
 * <p>From the command line: {@code java app.home.stubs.UpdateServerStub <folder> [port]}.
 */
public final class UpdateServerStub implements AutoCloseable {
    public final File folder;
    public final HttpServer server;

    /** Starts serving folder on the given port of 127.0.0.1; port 0 picks a free one. */
    public UpdateServerStub(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/updates/", this::serve);
        server.start();
    }

    /** The base address to give UpdateChecker, ending in "/updates/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/updates/";
    }

    /**
     * Puts one release into the folder: the APK as {@code <channel>-<versionCode>.apk} and the
     * manifest {@code <channel>.json} naming its SHA-256. Returns that SHA-256.
     */
    public static String publish(File folder, String channel, int versionCode, byte[] apk, String changes)
            throws IOException, NoSuchAlgorithmException {
        String sha256 = sha256Hex(apk);
        Files.write(new File(folder, channel + "-" + versionCode + ".apk").toPath(), apk);
        String manifest = "{\"versionCode\":" + versionCode + ",\"sha256\":\"" + sha256 + "\",\"changes\":"
                + org.json.JSONObject.quote(changes) + "}";
        Files.write(new File(folder, channel + ".json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        return sha256;
    }

    public static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return result.toString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/updates/".length());
            File file = new File(folder, name);
            // Only plain file names of the folder are served.
            if (!"GET".equals(exchange.getRequestMethod()) || !name.matches("[A-Za-z0-9._-]+")
                    || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type",
                    name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, body.length);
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
        UpdateServerStub stub = new UpdateServerStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(stub.baseUrl());
    }
}
