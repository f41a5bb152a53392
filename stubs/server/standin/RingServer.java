/*
 * Stand-in for the ring/media server (http://203.0.113.10:18040 and .20:18040) and the order
 * server (http://203.0.113.10:8080/v1/weixin/query), which these machines cannot reach. It listens
 * on 127.0.0.1 and points the JVM's standard proxy properties at itself, so the app's fixed URLs
 * stay as written and reach it through OkHttp's and HttpURLConnection's proxy support; https
 * requests (the WeChat API) come here too and fail, as it does not tunnel.
 * - GET of any path serves the file of stubs/server/files named like the path's last segment,
 *   404 when there is none.
 * - POST /v1/weixin/query with orderId answers the order's state: NOTPAY unless markPaid was
 *   called for it (only a test's own call does that); queriedOrders lists the ids asked for.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RingServer {

    public static final File FILES = new File("stubs/server/files");

    private final HttpServer server;
    private final Map<String, String[]> paidOrders = new ConcurrentHashMap<>();
    public final List<String> queriedOrders = new CopyOnWriteArrayList<>();

    public RingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/v1/weixin/query", this::queryOrder);
    }

    /** Starts listening and points the JVM's HTTP and HTTPS proxy at this server; returns the port. */
    public int start() {
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop(0);
    }

    /** Marks an order paid with its fee in cents and its trade number. */
    public void markPaid(String orderId, String totalFee, String outTradeNo) {
        paidOrders.put(orderId, new String[]{totalFee, outTradeNo});
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(FILES, path.substring(path.lastIndexOf('/') + 1));
        if (path.endsWith("/") || !file.isFile()) {
            reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private void queryOrder(HttpExchange exchange) throws IOException {
        String orderId = "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("orderId")) {
                orderId = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        queriedOrders.add(orderId);
        String[] paid = paidOrders.get(orderId);
        String json = "{\"return_code\":\"SUCCESS\",\"result_code\":\"SUCCESS\",\"trade_state\":\""
                + (paid == null ? "NOTPAY" : "SUCCESS") + "\""
                + (paid == null ? "" : ",\"total_fee\":\"" + paid[0] + "\",\"out_trade_no\":\"" + paid[1] + "\"")
                + "}";
        reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
