/*
 * Stand-in for the ring/media server (http://203.0.113.10:18040 and .20:18040), the order server
 * (http://203.0.113.10:8080/v1/weixin/query) and WeChat's sign-in API (https://api.weixin.qq.com),
 * which these machines cannot reach. It listens on 127.0.0.1 and points the JVM's standard proxy
 * properties at itself, so the app's fixed URLs stay as written and reach it through OkHttp's and
 * HttpURLConnection's proxy support. https requests arrive as CONNECT at its tunnel, which hands
 * them to its own TLS endpoint; that endpoint's certificate (stubs/server/wechat.p12, for
 * api.weixin.qq.com) is set as the JVM's trust store when the server starts.
 * - GET of any http path serves the file of stubs/server/files named like the path's last segment,
 *   404 when there is none.
 * - POST /v1/weixin/query with orderId answers the order's state: NOTPAY unless markPaid was
 *   called for it (only a test's own call does that); queriedOrders lists the ids asked for.
 * - WeChat: sns/oauth2/access_token trades a code that registerWechatUser registered for an access
 *   token (living the registered seconds), a refresh token and the openid; sns/auth says whether an
 *   access token is live; sns/oauth2/refresh_token gives a new access token (7200 s);
 *   sns/userinfo gives the user's nickname and avatar URL. Unknown codes and tokens get WeChat's
 *   error replies; wechatCalls lists the paths asked for.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RingServer {

    public static final File FILES = new File("stubs/server/files");
    private static final String KEYSTORE = "stubs/server/wechat.p12";
    private static final String KEYSTORE_PASSWORD = "standin";

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    private final Map<String, String[]> paidOrders = new ConcurrentHashMap<>();
    public final List<String> queriedOrders = new CopyOnWriteArrayList<>();

    /** A signed-in WeChat user: openid, nickname, avatar URL, and how long a first token lives. */
    private static class WechatUser {
        final String openid = "o" + UUID.randomUUID().toString().replace("-", "");
        String nickname, headimgurl;
        long firstTokenSeconds;
    }
    private final Map<String, WechatUser> authCodes = new ConcurrentHashMap<>();
    private final Map<String, WechatUser> refreshTokens = new ConcurrentHashMap<>();
    /** An access token's user and the time it stops being live. */
    private record AccessToken(WechatUser user, long endMillis) {
    }
    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<>();
    public final List<String> wechatCalls = new CopyOnWriteArrayList<>();

    public RingServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/v1/weixin/query", this::queryOrder);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
        // the first provider's TLS: under Robolectric that is Conscrypt, whose EC classes break SunJSSE's
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsServer.createContext("/sns/oauth2/access_token", this::wechatAccessToken);
        tlsServer.createContext("/sns/auth", this::wechatAuth);
        tlsServer.createContext("/sns/oauth2/refresh_token", this::wechatRefreshToken);
        tlsServer.createContext("/sns/userinfo", this::wechatUserInfo);
        tunnel = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Starts listening, points the JVM's HTTP proxy at this server and its HTTPS proxy at the
     * tunnel, and makes the JVM trust the TLS endpoint's certificate; returns the HTTP port.
     */
    public int start() {
        server.start();
        tlsServer.start();
        Thread accept = new Thread(this::acceptTunnels, "RingServer tunnel");
        accept.setDaemon(true);
        accept.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", new File(KEYSTORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return port;
    }

    public void stop() throws IOException {
        for (String key : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
                "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
            System.clearProperty(key);
        }
        tunnel.close();
        tlsServer.stop(0);
        server.stop(0);
    }

    /** Registers the user that WeChat signs in with this auth code; the first token lives the given seconds. */
    public void registerWechatUser(String code, String nickname, String headimgurl, long firstTokenSeconds) {
        WechatUser user = new WechatUser();
        user.nickname = nickname;
        user.headimgurl = headimgurl;
        user.firstTokenSeconds = firstTokenSeconds;
        authCodes.put(code, user);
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
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String orderId = form(body).getOrDefault("orderId", "");
        queriedOrders.add(orderId);
        String[] paid = paidOrders.get(orderId);
        String json = "{\"return_code\":\"SUCCESS\",\"result_code\":\"SUCCESS\",\"trade_state\":\""
                + (paid == null ? "NOTPAY" : "SUCCESS") + "\""
                + (paid == null ? "" : ",\"total_fee\":\"" + paid[0] + "\",\"out_trade_no\":\"" + paid[1] + "\"")
                + "}";
        reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers each CONNECT with 200 and then relays the bytes both ways to the TLS endpoint. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> openTunnel(client), "RingServer tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void openTunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            Socket endpoint = new Socket("127.0.0.1", tlsServer.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            new Thread(() -> relay(endpoint, client), "RingServer tunnel").start();
            relay(client, endpoint);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void wechatAccessToken(HttpExchange exchange) throws IOException {
        // Only the code is read: appid, secret and grant_type are never checked, whereas WeChat's
        // access_token call rejects a wrong appid or secret with its own errcode.
        WechatUser user = authCodes.remove(query(exchange).getOrDefault("code", ""));
        if (user == null) {
            wechatError(exchange, 40029, "invalid code");
            return;
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, user);
        // expires_in is the registered number of seconds, so a test can issue a short-lived first
        // token; WeChat's access tokens last 7200 seconds.
        wechatToken(exchange, user, refreshToken, user.firstTokenSeconds);
    }

    private void wechatRefreshToken(HttpExchange exchange) throws IOException {
        String refreshToken = query(exchange).getOrDefault("refresh_token", "");
        // A refresh token here never expires, whereas WeChat's refresh tokens lapse after thirty
        // days; appid and grant_type also go unchecked.
        WechatUser user = refreshTokens.get(refreshToken);
        if (user == null) {
            wechatError(exchange, 40030, "invalid refresh_token");
            return;
        }
        wechatToken(exchange, user, refreshToken, 7200);
    }

    /** Issues a new access token for the user and answers it with the refresh token. */
    private void wechatToken(HttpExchange exchange, WechatUser user, String refreshToken, long seconds) throws IOException {
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, new AccessToken(user, System.currentTimeMillis() + seconds * 1000));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("access_token", accessToken);
        json.put("expires_in", seconds);
        json.put("refresh_token", refreshToken);
        json.put("openid", user.openid);
        json.put("scope", "snsapi_userinfo");
        wechatReply(exchange, json);
    }

    private void wechatAuth(HttpExchange exchange) throws IOException {
        if (liveUser(exchange) != null) {
            wechatError(exchange, 0, "ok");
        }
    }

    private void wechatUserInfo(HttpExchange exchange) throws IOException {
        WechatUser user = liveUser(exchange);
        if (user != null) {
            // Only openid, nickname and headimgurl are returned; WeChat's userinfo reply also
            // carries fields such as sex, country and privilege.
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("openid", user.openid);
            json.put("nickname", user.nickname);
            json.put("headimgurl", user.headimgurl);
            wechatReply(exchange, json);
        }
    }

    /** The user of a live access token with its openid, else answers WeChat's error and gives null. */
    private WechatUser liveUser(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        AccessToken token = accessTokens.get(query.getOrDefault("access_token", ""));
        if (token == null) {
            wechatError(exchange, 40001, "invalid credential, access_token is invalid or not latest");
        } else if (System.currentTimeMillis() >= token.endMillis()) {
            wechatError(exchange, 42001, "access_token expired");
        } else if (!token.user().openid.equals(query.get("openid"))) {
            wechatError(exchange, 40003, "invalid openid");
        } else {
            return token.user();
        }
        return null;
    }

    private void wechatError(HttpExchange exchange, int errcode, String errmsg) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("errcode", errcode);
        json.put("errmsg", errmsg);
        wechatReply(exchange, json);
    }

    /** Answers UTF-8 JSON without a charset in the reply, as WeChat's API does. */
    private void wechatReply(HttpExchange exchange, Map<String, Object> json) throws IOException {
        wechatCalls.add(exchange.getRequestURI().getPath());
        reply(exchange, 200, new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return form(raw == null ? "" : raw);
    }

    /** The decoded values of an application/x-www-form-urlencoded text (a form body or a URL query). */
    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
