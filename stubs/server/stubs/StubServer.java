/*
 * The stand-in servers' harness (tests and the start only): an HTTPS server on this machine that
 * answers for the placeholder hosts the app names. stubs/hosts maps those names to 127.0.0.1
 * (-Djdk.net.hosts.file) and the build makes the self-signed certificate it serves
 * (-Dstubs.keystore) and the trust store that accepts it (-Djavax.net.ssl.trustStore). Each part
 * registers handlers by host and path prefix; they compute their answers from the requests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private static final Map<Integer, StubServer> SERVERS = new HashMap<>();
    private final HttpsServer server;
    private final List<String[]> routes = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Handler> handlers = Collections.synchronizedMap(new HashMap<>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** The server on port 443, where https:// URLs without a port go. */
    public static StubServer https() {
        return on(443);
    }

    /** The one server of this JVM on the given loopback port, started on first use. */
    public static synchronized StubServer on(int port) {
        StubServer server = SERVERS.get(port);
        if (server == null) {
            try {
                server = new StubServer(port);
            } catch (Exception e) {
                throw new IllegalStateException("stub server on port " + port, e);
            }
            SERVERS.put(port, server);
        }
        return server;
    }

    private StubServer(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server-" + port);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Serves requests for host (without port) whose path starts with prefix; longer prefixes win. */
    public StubServer handle(String host, String prefix, Handler handler) {
        routes.removeIf(route -> route[0].equals(host) && route[1].equals(prefix));
        routes.add(new String[]{host, prefix});
        routes.sort((a, b) -> b[1].length() - a[1].length());
        handlers.put(host + " " + prefix, handler);
        return this;
    }

    /** Each request seen, as "METHOD host/path?query". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void clearLog() {
        log.clear();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        log.add(exchange.getRequestMethod() + " " + host + path + (query == null ? "" : "?" + query));
        Handler handler = null;
        synchronized (routes) {
            for (String[] route : routes) {
                if (route[0].equalsIgnoreCase(host) && path.startsWith(route[1])) {
                    handler = handlers.get(route[0] + " " + route[1]);
                    break;
                }
            }
        }
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", "no stand-in for " + host + path);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
