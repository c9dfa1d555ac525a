/*
 * STAND-IN for the app's update host (updates.example), which cannot be had here.
 * A small HTTP server on 127.0.0.1 that serves a card-set file it is given and a version.json
 * computed from it at start (the file's SHA-256, cardsUrl and apkUrl on this server, the APK
 * version from the arguments).
 *
 *   java stubs/update-server/UpdateServer.java <cards.json> <apkVersionCode> <apkVersionName> [port]
 *
 * Port 0 (the default) picks a free port. The first line printed is the manifest URL; hand it to
 * the app with -Djalvavik.manifestUrl=<that URL>. The server runs until it is stopped.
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
import java.security.MessageDigest;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: UpdateServer <cards.json> <apkVersionCode> <apkVersionName> [port]");
            System.exit(2);
        }
        Path cards = Path.of(args[0]);
        int versionCode = Integer.parseInt(args[1]);
        String versionName = args[2];
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 0;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(cards))) {
            sha.append(String.format("%02x", b));
        }
        String manifest = "{\"apkVersionCode\":" + versionCode
            + ",\"apkVersionName\":\"" + versionName.replace("\"", "\\\"") + "\""
            + ",\"apkUrl\":\"" + base + "/jalvavik.apk\""
            + ",\"cardsSha256\":\"" + sha + "\""
            + ",\"cardsUrl\":\"" + base + "/cards.json\"}";

        server.createContext("/version.json", ex -> send(ex, manifest.getBytes(StandardCharsets.UTF_8)));
        // The file is read at each request, so a file changed after start no longer matches its SHA-256.
        server.createContext("/cards.json", ex -> send(ex, Files.readAllBytes(cards)));
        server.start();
        System.out.println(base + "/version.json");
        System.out.flush();
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
