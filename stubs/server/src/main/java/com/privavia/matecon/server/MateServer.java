// The stand-in replacement of the app's server (the real one cannot be had), written from the app's
// own calls (see /work/shared/API.md). It keeps everything in memory and listens on this machine only:
// HTTP on 127.0.0.1:8181 (/api/<call>, /public/...) and the chat WebSocket on 127.0.0.1:8182.
package com.privavia.matecon.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/** Entry point, HTTP transport (encryption as the app's ServiceHandler does it) and file serving. */
public final class MateServer {
    static final String HOST = "127.0.0.1";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Api api;

    private MateServer(Api api) {
        this.api = api;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(System.getProperty("matecon.http.port", "8181"));
        int wsPort = Integer.parseInt(System.getProperty("matecon.ws.port", "8182"));
        Api api = new Api();
        Path seed = findSeed();
        if (seed != null) {
            api.seed(new JSONObject(Files.readString(seed, StandardCharsets.UTF_8)));
        } else {
            System.err.println("matecon server: no seed.json found, starting empty");
        }
        MateServer server = new MateServer(api);
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/api/", server::handleApi);
        http.createContext("/public/", server::handlePublic);
        http.setExecutor(Executors.newCachedThreadPool());
        ChatSocket ws = new ChatSocket(new InetSocketAddress(HOST, wsPort), api);
        ws.setReuseAddr(true);
        ws.start();
        http.start();
        ws.awaitStart();
        System.out.println("matecon server listening on " + HOST + ":" + httpPort + " (ws " + wsPort + ")");
        Thread.currentThread().join();
    }

    private static Path findSeed() {
        String given = System.getProperty("matecon.seed");
        if (given != null) return Path.of(given);
        for (String p : new String[]{"stubs/server/seed.json", "seed.json"}) {
            if (Files.isRegularFile(Path.of(p))) return Path.of(p);
        }
        return null;
    }

    // ---- crypto (AES/CBC/PKCS5Padding, key and iv are the bytes of 16-character strings) ----

    static String randomString(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return sb.toString();
    }

    private static byte[] aes(int mode, byte[] data, String key, String iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return c.doFinal(data);
    }

    /** What the app sends: HEX of the cipher text. */
    static String decryptHex(String hex, String key, String iv) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(hex.trim()), key, iv), StandardCharsets.UTF_8);
    }

    /** What the app reads: BASE64 of the cipher text. */
    static String encryptBase64(String text, String key, String iv) {
        try {
            return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key, iv));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            String call = ex.getRequestURI().getRawPath().substring("/api/".length());
            String body = readBody(ex);
            if (call.equals("login")) {
                send(ex, 200, api.login(parseOrEmpty(body)).toString(), "application/json");
                return;
            }
            String uuid = ex.getRequestHeaders().getFirst("uuid");
            String token = ex.getRequestHeaders().getFirst("token");
            String key;
            synchronized (api) {
                Api.Member me = api.member(uuid);
                key = me == null ? null : me.hash1;
                if (call.equals("checkLogin")) {
                    send(ex, 200, api.checkLogin(me, token).toString(), "application/json");
                    return;
                }
                if (me == null || key == null) {
                    send(ex, 401, "{\"status\":401}", "application/json");
                    return;
                }
                if (me.token == null || !me.token.equals(token)) {
                    sendEncrypted(ex, new JSONObject().put("status", 401), key);
                    return;
                }
            }
            JSONObject in = new JSONObject();
            JSONObject out;
            try {
                queryInto(ex.getRequestURI().getRawQuery(), in);
                if (!body.isBlank()) {
                    JSONObject raw = new JSONObject(body);
                    if (call.equals("uploadImage") || call.equals("uploadMedia") || !raw.has("data")) {
                        merge(raw, in);
                    } else if (!raw.isNull("data") && !"null".equals(raw.optString("data"))) {
                        merge(new JSONObject(decryptHex(raw.getString("data"), key, raw.getString("tokenv"))), in);
                    }
                }
                out = api.call(call, uuid, in);
            } catch (Exception e) {
                System.err.println("matecon server: bad request to " + call + ": " + e);
                out = new JSONObject().put("status", 400);
            }
            synchronized (api) {
                Api.Member me = api.member(uuid);
                if (me != null && me.hash1 != null) key = me.hash1;
            }
            sendEncrypted(ex, out, key);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "{\"status\":500}", "application/json");
        } finally {
            ex.close();
        }
    }

    private void handlePublic(HttpExchange ex) throws IOException {
        try {
            String name = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring("/public".length());
            if (name.equals("/privacy-policy.html")) {
                send(ex, 200, page("Privacy Policy", "Matecon keeps your profile, photos, likes and messages only to run the service.",
                        "Your messages are seen only by you and the member you talk to.",
                        "You can deactivate or delete your account at any time from Settings."), "text/html; charset=utf-8");
                return;
            }
            if (name.equals("/terms-of-use.html")) {
                send(ex, 200, page("Terms of Use", "You must be 18 or older to use Matecon.",
                        "Be respectful: harassment, fake profiles and spam lead to removal.",
                        "Report or block anyone who makes you uncomfortable."), "text/html; charset=utf-8");
                return;
            }
            byte[] data = api.file(name);
            if (data == null) {
                send(ex, 404, "not found", "text/plain");
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(data);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static String page(String title, String... lines) {
        StringBuilder sb = new StringBuilder("<html><body><h1>").append(title).append("</h1>");
        for (String l : lines) sb.append("<p>").append(l).append("</p>");
        return sb.append("</body></html>").toString();
    }

    private static void sendEncrypted(HttpExchange ex, JSONObject answer, String key) throws IOException {
        String iv = randomString(16);
        JSONObject wrapped = new JSONObject().put("data", encryptBase64(answer.toString(), key, iv)).put("tokenv", iv);
        send(ex, 200, wrapped.toString(), "application/json");
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject parseOrEmpty(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void merge(JSONObject from, JSONObject into) {
        for (String k : from.keySet()) into.put(k, from.get(k));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static void queryInto(String raw, JSONObject into) {
        query(raw).forEach(into::put);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
