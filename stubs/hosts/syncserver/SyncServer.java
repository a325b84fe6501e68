/*
 * Stand-in for the shop's sync server (not available). It registers devices and gives each
 * registration a pool of ids, keeps rows per synctype, serves them and takes uploads. Rows travel as
 * JSON objects, one per line. Seeded from stubs/hosts/syncserver/shop.txt (one small shop).
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {

    public static final Path SEED = Path.of("stubs/hosts/syncserver/shop.txt");
    static final long POOL_SIZE = 1_000_000;

    /** synctype -> id -> row */
    public final Map<String, Map<Long, String>> rows = new TreeMap<>();
    private final Map<String, Long> devices = new TreeMap<>();
    private long nextDeviceId = 1;
    private long pools;
    private HttpServer http;

    public SyncServer(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                put(line.substring(0, space), line.substring(space + 1).trim());
            }
        }
        // devices of the shop's data keep their ids
        for (String cashdesk : rows.getOrDefault("Cashdesk", Map.of()).values()) {
            nextDeviceId = Math.max(nextDeviceId, Long.parseLong(field(cashdesk, "device_id")) + 1);
        }
    }

    private synchronized void put(String synctype, String row) {
        rows.computeIfAbsent(synctype, t -> new TreeMap<>()).put(Long.parseLong(field(row, "id")), row);
    }

    private static String field(String row, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(row);
        return m.find() ? m.group(1).trim() : null;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = "POST".equals(exchange.getRequestMethod());
        String answer;
        int status = 200;
        synchronized (this) {
            if (post && path.equals("/register")) {
                String uid = field(body, "deviceuid");
                if (uid == null || uid.isEmpty()) {
                    status = 400;
                    answer = "{\"error\":\"deviceuid missing\"}";
                } else {
                    long deviceId = devices.computeIfAbsent(uid, u -> nextDeviceId++);
                    long start = ++pools * POOL_SIZE;
                    answer = "{\"device_id\":" + deviceId + ",\"deviceuid\":\"" + uid + "\",\"idpoolstart\":" + start
                            + ",\"idpoolend\":" + (start + POOL_SIZE - 1) + "}";
                }
            } else if (path.equals("/synctypes")) {
                answer = rows.isEmpty() ? "[]" : "[\"" + String.join("\",\"", rows.keySet()) + "\"]";
            } else if (path.startsWith("/rows/") && path.length() > 6) {
                String synctype = path.substring(6);
                if (post) {
                    for (String row : body.split("\n")) {
                        if (!row.isBlank()) put(synctype, row.trim());
                    }
                    answer = "{}";
                } else {
                    answer = String.join("\n", rows.getOrDefault(synctype, Map.of()).values());
                }
            } else {
                status = 404;
                answer = "{\"error\":\"unknown\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new SyncServer(SEED).start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("sync server on http://127.0.0.1:" + port);
    }
}
