/*
 * Stands in for the config host and the IP lookup services over local HTTPS, serving files from a
 * data folder for one host and the caller's address for every other host, with per-path faults
 * that a real server would not offer.
 */
package com.obnevio.securevpn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that can't be had here: the server list and config host
 * (servers.example) and the IP lookup services (api.ipify.org, checkip.amazonaws.com, ifconfig.me).
 * One HTTPS server on 127.0.0.1:443; stubs/hosts points the four names here, and the trust store
 * that the build makes holds its certificate. For servers.example it serves the files of a data
 * folder that stands for the site's root (so the list is DATA_FOLDER/vpn/vpn-files.json); a missing
 * file is a 404. For the lookup hosts it answers the caller's address as one line.
 *
 * Run: java -Dstub.keystore=FILE -Dstub.password=PASS ... StubServer DATA_FOLDER
 */
public final class StubServer implements Closeable {
    private static final String LIST_HOST = "servers.example";

    /** Paths whose requests get this HTTP status instead of an answer, as a failing server gives. */
    public final Map<String, Integer> faults = new ConcurrentHashMap<>();
    /** Every request's host and path, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Path dataFolder;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public StubServer(Path dataFolder) throws IOException, GeneralSecurityException {
        this.dataFolder = dataFolder.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/sample");
        new StubServer(folder);
        System.out.println("Stub server on https://127.0.0.1:443 serving " + folder.toAbsolutePath().normalize());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        requests.add(host + path);
        // A fault is looked up by path alone, before the host is checked, so a faulted path fails
        // on the lookup hosts too.
        Integer fault = faults.get(path);
        if (fault != null) {
            send(exchange, fault, ("HTTP " + fault).getBytes(StandardCharsets.UTF_8));
        } else if (!LIST_HOST.equals(host)) {
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            send(exchange, 200, (caller + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = dataFolder.resolve(path.substring(1)).normalize();
            if (file.startsWith(dataFolder) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("stub.password", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/stub-server.p12")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdown();
    }
}
