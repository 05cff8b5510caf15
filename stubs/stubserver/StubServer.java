// Stand-in for the app's API server and its pages, on this machine: it answers each path with
// the status and body it is given (get-config, get-click, client-register, client-starter,
// get-version, the update file, the link pages), 404 otherwise, and records every request it
// receives. As an HTTP proxy it serves the same answers.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final List<String> received = new ArrayList<>();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** From now on, requests for path (the query aside) get this status and body. */
    public void answer(String path, int status, String body) {
        statuses.put(path, status);
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The requests so far, each as "METHOD uri" and, when it has one, a space and its body. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (body.isEmpty() ? "" : " " + body));
        }
        String path = exchange.getRequestURI().getPath();
        byte[] answer = bodies.getOrDefault(path, new byte[0]);
        exchange.sendResponseHeaders(statuses.getOrDefault(path, 404), answer.length == 0 ? -1 : answer.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
