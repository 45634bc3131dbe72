/*
 * Stand-in servers (test code, not part of the app): starts every stand-in of stubs/server once per JVM
 * on 127.0.0.1, at the ports the app's URLs name. stubs/hosts maps the host names to 127.0.0.1; a port that
 * several hosts share routes each request by its Host header to that host's handler.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.function.ThrowingRunnable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public final class StandInServers {
    /** Kept in the system properties: Robolectric loads this class anew in each sandbox, the ports stay one. */
    private static final String RUNNING = "standin.servers";

    private StandInServers() {
    }

    /** Starts all stand-ins unless they already run in this JVM. */
    public static synchronized void start() throws IOException {
        if (System.getProperties().get(RUNNING) != null) {
            return;
        }
        Map<Integer, Map<String, HttpHandler>> ports = new HashMap<>();
        route(ports, 80, new UpdateServer(), "updates.example");

        // tianyi store
        route(ports, 80, new TianyiServer(), "api.189read.com");

        // tx store
        route(ports, 21000, new TxStoreServer(), "bookstore.example", "books.example", "voicebook.example");

        // operator platform
        route(ports, 80, new OperatorServer(), "operator.example");

        Map<Integer, Runnable> running = new HashMap<>();
        try {
            for (Map.Entry<Integer, Map<String, HttpHandler>> port : ports.entrySet()) {
                running.put(port.getKey(), serve(port.getKey(), port.getValue()));
            }
        } catch (IOException e) {
            for (Runnable stop : running.values()) {
                stop.run();
            }
            throw e;
        }
        System.getProperties().put(RUNNING, running);
    }

    /** Stops all stand-ins, as when the servers are down; start() brings them back. */
    @SuppressWarnings("unchecked")
    public static synchronized void stop() {
        Map<Integer, Runnable> running = (Map<Integer, Runnable>) System.getProperties().remove(RUNNING);
        if (running != null) {
            for (Runnable stop : running.values()) {
                stop.run();
            }
        }
    }

    /** Runs the steps while the stand-ins are down, as when the servers can't be reached; they come back after. */
    public static void whileDown(ThrowingRunnable steps) throws Throwable {
        stop();
        try {
            steps.run();
        } finally {
            start();
        }
    }

    /** whileDown, for steps that hand back what they opened (a screen, say). */
    public static <T> T whileDown(Callable<T> steps) throws Exception {
        stop();
        try {
            return steps.call();
        } finally {
            start();
        }
    }

    /**
     * Runs the steps while this port answers every request with the body (an error page, say) in the stand-ins'
     * place, as a server in trouble may; the stand-ins come back after.
     */
    public static void whileAnswering(int port, String body, ThrowingRunnable steps) throws Throwable {
        whileDown(() -> {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> reply(exchange, 200, "text/html", body));
            server.start();
            try {
                steps.run();
            } finally {
                server.stop(0);
            }
        });
    }

    /** A file of the stand-ins' data, stubs/data. */
    public static File data(String name) {
        return new File("stubs/data", name);
    }

    /** Answers a request with the given status, type and body. */
    public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void route(Map<Integer, Map<String, HttpHandler>> ports, int port, HttpHandler handler,
            String... hosts) {
        Map<String, HttpHandler> byHost = ports.computeIfAbsent(port, p -> new HashMap<>());
        for (String host : hosts) {
            byHost.put(host, handler);
        }
    }

    private static Runnable serve(int port, Map<String, HttpHandler> byHost) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            HttpHandler handler = byHost.get(host);
            try {
                if (handler == null) {
                    reply(exchange, 404, "text/plain", "no stand-in for " + host);
                } else {
                    handler.handle(exchange);
                }
            } catch (IOException | RuntimeException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in :" + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return () -> server.stop(0);
    }

    /** Runs the stand-ins until the process is ended. */
    public static void main(String[] args) throws IOException, InterruptedException {
        start();
        System.out.println("stand-in servers running; see stubs/hosts");
        Thread.currentThread().join();
    }
}
