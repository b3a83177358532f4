/*
 * Stand-in for the analytics collect service the app reports to (the COLLECT_SERVER string). It is not
 * the real service: a small local server for runs and tests. It takes the JSON bodies that
 * CollectRestClient posts to <base>session and <base>event, stores each under a new id, answers
 * {"value": "<id>", "errorCode": null} and tells what it stored; a request without the Basic
 * authorization of the configured user gets 401.
 * Start: java standin.CollectService <port|0> <user> <password> [base path, default /collect/]
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class CollectService {

    /** One stored body: kind is "session" or "event"; id is the value answered. */
    public static class Record {
        public final String kind, id;
        public final JsonObject body;
        Record(String kind, String id, JsonObject body) { this.kind = kind; this.id = id; this.body = body; }

        /** The value of a metadata item of the body, or null. */
        public String metadata(String key) {
            if (!body.has("metadataItems") || !body.get("metadataItems").isJsonArray()) return null;
            for (com.google.gson.JsonElement item : body.getAsJsonArray("metadataItems")) {
                JsonObject o = item.getAsJsonObject();
                if (o.has("key") && key.equals(o.get("key").getAsString()))
                    return o.get("value").isJsonNull() ? null : o.get("value").getAsString();
            }
            return null;
        }

        public String field(String name) {
            return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
        }
    }

    private final HttpServer server;
    private final String base, authorization;
    private final List<Record> received = new ArrayList<>();

    public CollectService(int port, String user, String password, String base) throws IOException {
        this.base = base.endsWith("/") ? base : base + "/";
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(this.base, this::handle);
    }

    public CollectService start() {
        server.start();
        return this;
    }

    public void stop() { server.stop(0); }
    public int getPort() { return server.getAddress().getPort(); }

    /** Everything stored, in the order it arrived. */
    public List<Record> received() { synchronized (received) { return new ArrayList<>(received); } }
    public List<Record> sessions() { return of("session"); }
    public List<Record> events() { return of("event"); }

    private List<Record> of(String kind) {
        List<Record> list = new ArrayList<>();
        for (Record record : received()) if (record.kind.equals(kind)) list.add(record);
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String kind = exchange.getRequestURI().getPath().substring(base.length());
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"value\": null, \"errorCode\": \"UNAUTHORIZED\"}");
            } else if (!"POST".equals(exchange.getRequestMethod()) || !(kind.equals("session") || kind.equals("event"))) {
                answer(exchange, 404, "{\"value\": null, \"errorCode\": \"NOT_FOUND\"}");
            } else {
                JsonObject body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    answer(exchange, 400, "{\"value\": null, \"errorCode\": \"BAD_REQUEST\"}");
                    return;
                }
                String id = UUID.randomUUID().toString();
                synchronized (received) { received.add(new Record(kind, id, body)); }
                answer(exchange, 200, "{\"value\": \"" + id + "\", \"errorCode\": null}");
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        CollectService service = new CollectService(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 ? args[3] : "/collect/").start();
        System.out.println("Collect service on http://127.0.0.1:" + service.getPort() + service.base);
    }
}
