/*
 * Stand-in, for this machine only, for the three servers the app talks to: the site-list update
 * server (updates.example), the favicon service (www.google.com/s2/favicons) and the forms service
 * (docs.google.com/.../formResponse). The app keeps its addresses; the JVM that runs it is pointed
 * here with -Djdk.net.hosts.file=stubs/hosts and trusts this server's self-signed certificate with
 * -Djavax.net.ssl.trustStore=stubs/server/keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Run from the project root (port 443 needs root):
 *   java stubs/server/StubServer.java [folder]      (folder defaults to stubs/server/data)
 *
 * GET  /KosherWeb/main/sites.csv, /KosherWeb/main/kosherHosts.txt -> the file from the folder
 * GET  /s2/favicons?sz=128&domain_url=<site url> -> <folder>/favicons/<host>.png, or 404
 * POST .../formResponse -> decoded form fields appended as one line to <folder>/requests.txt
 *                          and printed, answered 200
 * anything else -> 404
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static Path folder;

    public static void main(String[] args) throws Exception {
        folder = Paths.get(args.length > 0 ? args[0] : "stubs/server/data").toAbsolutePath();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/server/keystore.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:443");
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            if (method.equals("GET") && (path.equals("/KosherWeb/main/sites.csv") || path.equals("/KosherWeb/main/kosherHosts.txt"))) {
                sendFile(ex, folder.resolve(path.substring(path.lastIndexOf('/') + 1)), "text/plain; charset=utf-8");
            } else if (method.equals("GET") && path.equals("/s2/favicons")) {
                String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
                int at = query.indexOf("domain_url=");
                // The app does not encode the site url, so everything after "domain_url=" is the url.
                String host = at < 0 ? null : hostOf(query.substring(at + "domain_url=".length()));
                sendFile(ex, host == null ? null : folder.resolve("favicons").resolve(host + ".png"), "image/png");
            } else if (method.equals("POST") && path.endsWith("/formResponse")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                List<String> fields = new ArrayList<>();
                for (String pair : body.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    fields.add(decode(key) + "=" + decode(value).replaceAll("[\t\r\n]", " "));
                }
                String line = String.join("\t", fields);
                synchronized (StubServer.class) {
                    Files.writeString(folder.resolve("requests.txt"), line + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    System.out.println(line);
                    System.out.flush();
                }
                send(ex, 200, "text/plain; charset=utf-8", "OK\n".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            System.err.println("error on " + ex.getRequestURI() + ": " + e);
            if (ex.getResponseCode() == -1) send(ex, 500, "text/plain; charset=utf-8", "Error\n".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String hostOf(String url) {
        try {
            String host = new URI(url.trim()).getHost();
            // Refuse anything that could step out of the favicons folder.
            return host == null || !host.matches("[A-Za-z0-9.-]+") ? null : host.toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, type, Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
