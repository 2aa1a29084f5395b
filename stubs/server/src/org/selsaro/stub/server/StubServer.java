// Stand-in for Selsaro's backend (stubs/server): a small HTTP server on this machine. It serves the
// site JSON (Site), the back-api (Api), Google Drive v3 (Drive) and placeholder images from the
// JSON files in stubs/server/data (system property selsaro.stub.data), kept in memory as its state.
package org.selsaro.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StubServer {
    static final Gson GSON = new Gson();
    static final String STAMP = "yyyy-MM-dd HH:mm:ss";
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, job -> {
        Thread t = new Thread(job, "stub-server");
        t.setDaemon(true);
        return t;
    });
    final Path dataDir = Paths.get(System.getProperty("selsaro.stub.data", "stubs/server/data"));
    JsonArray comics, members;
    JsonObject social, config;
    final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, byte[]> imageCache = new HashMap<>();
    final Site site = new Site(this);
    final Api api = new Api(this);
    final Drive drive = new Drive();

    private StubServer(HttpServer server) throws IOException {
        this.server = server;
        reset();
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts on 127.0.0.1 at the port, or a free one for 0. */
    public static StubServer start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer s = new StubServer(server);
        server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Restores the initial state from the data files. */
    public synchronized void reset() throws IOException {
        comics = read("comics.json").getAsJsonArray();
        members = read("members.json").getAsJsonArray();
        social = read("social.json").getAsJsonObject();
        config = read("config.json").getAsJsonObject();
        uploads.clear();
        drive.reset();
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                res = route(r);
            }
        } catch (Exception e) {
            res = Res.json(500, status(false, "Server error: " + e));
        }
        res.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private Res route(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/back-api/")) return api.route(r, p.substring("/back-api/".length()).replaceAll("/+$", ""));
        if (p.matches("/(upload/|download/)?drive/v3/.*")) return drive.route(r);
        if (p.startsWith("/img/") || p.endsWith("/crash-img.jpg")) return image(p);
        return site.route(r);
    }

    // ---- requests and responses

    static final class Req {
        final String method, path, contentType;
        final List<String[]> query = new ArrayList<>();
        final Map<String, String> form = new LinkedHashMap<>();
        final byte[] body;
        final HttpExchange ex;
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = override != null ? override.toUpperCase() : ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
            body = (gzip ? new java.util.zip.GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = ct == null ? "" : ct;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) if (!kv.isEmpty()) query.add(pair(kv));
            if (contentType.startsWith("application/x-www-form-urlencoded"))
                for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) if (!kv.isEmpty()) {
                    String[] p = pair(kv);
                    form.put(p[0], p[1]);
                }
        }

        private static String[] pair(String kv) {
            int i = kv.indexOf('=');
            return new String[]{dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1))};
        }

        private static String dec(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        /** The last value of a query parameter, or null. */
        String q(String name) {
            String v = null;
            for (String[] p : query) if (p[0].equals(name)) v = p[1];
            return v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** "http://host" as the client addressed this server. */
        String base() {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host);
        }

        /** The JSON body, or an empty object. */
        JsonObject json() {
            if (json == null) {
                try {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (Exception e) {
                    json = new JsonObject();
                }
            }
            return json;
        }
    }

    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Res json(int code, JsonElement e) {
            return new Res(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Res ok(JsonElement e) {
            return json(200, e);
        }
    }

    /** One part of a multipart body. */
    static final class Part {
        final Map<String, String> headers = new HashMap<>();
        byte[] data;

        String header(String name) {
            return headers.getOrDefault(name.toLowerCase(), "");
        }
    }

    static List<Part> multipart(Req r) {
        List<Part> parts = new ArrayList<>();
        int b = r.contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = "--" + r.contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        int at = all.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf("\r\n" + boundary, start);
            if (next < 0) break;
            String chunk = all.substring(start, next);
            int split = chunk.indexOf("\r\n\r\n");
            Part part = new Part();
            for (String line : chunk.substring(0, Math.max(split, 0)).split("\r\n")) {
                int c = line.indexOf(':');
                if (c > 0) part.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
            }
            part.data = chunk.substring(split < 0 ? chunk.length() : split + 4).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
            at = next + 2;
        }
        return parts;
    }

    // ---- JSON helpers

    static JsonObject status(boolean status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    /** A JSON object from name, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JsonObject put(JsonObject o, String k, Object v) {
        if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof String) o.addProperty(k, (String) v);
        else if (v instanceof Number) o.addProperty(k, (Number) v);
        else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
        else if (v instanceof List) o.add(k, GSON.toJsonTree(v));
        return o;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String k) {
        Integer v = toInt(o.get(k));
        return v == null ? 0 : v;
    }

    /** A number or numeric string as an int, else null. */
    static Integer toInt(Object v) {
        if (v instanceof JsonElement) {
            JsonElement e = (JsonElement) v;
            if (!e.isJsonPrimitive()) return null;
            v = e.getAsString();
        }
        try {
            return v == null ? null : Integer.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int nextId(JsonArray list) {
        int max = 0;
        for (JsonElement e : list) max = Math.max(max, num(e.getAsJsonObject(), "id"));
        return max + 1;
    }

    static JsonObject byId(JsonArray list, Integer id) {
        if (id != null) for (JsonElement e : list) if (num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    /** A copy where every string starting with "/" is made absolute on base. */
    static JsonElement abs(JsonElement e, String base) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(abs(base, e.getAsString()));
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(abs(x, base));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) o.add(en.getKey(), abs(en.getValue(), base));
            return o;
        }
        return e;
    }

    /** A "/..." path made absolute on base; other values unchanged. */
    static String abs(String base, String s) {
        return s != null && s.startsWith("/") && s.length() > 1 ? base + s : s;
    }

    static String now() {
        return new SimpleDateFormat(STAMP).format(new Date());
    }

    static long millis(String stamp) {
        try {
            return new SimpleDateFormat(STAMP).parse(stamp).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** "5 menit lalu" style age of a stamp. */
    static String ago(String stamp) {
        long s = Math.max(0, (System.currentTimeMillis() - millis(stamp)) / 1000);
        if (s < 60) return "baru saja";
        if (s < 3600) return s / 60 + " menit lalu";
        if (s < 86400) return s / 3600 + " jam lalu";
        if (s < 86400L * 30) return s / 86400 + " hari lalu";
        if (s < 86400L * 365) return s / (86400L * 30) + " bulan lalu";
        return s / (86400L * 365) + " tahun lalu";
    }

    // ---- the app's SecurityUtil scheme

    private static SecretKeySpec key;

    private static synchronized Cipher cipher(int mode) throws Exception {
        if (key == null) {
            PBEKeySpec spec = new PBEKeySpec("YOUR_PBKDF2_PASSWORD".toCharArray(), "178".getBytes(StandardCharsets.UTF_8), 65536, 256);
            key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
        }
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) iv[i] = (byte) i;
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, key, new IvParameterSpec(iv));
        return c;
    }

    static String encrypt(String plain) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String encoded) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(encoded)), StandardCharsets.UTF_8);
    }

    // ---- placeholder images: /img/<kind>/... as a solid PNG, one hue per kind

    private Res image(String p) throws IOException {
        if (uploads.containsKey(p)) return new Res(200, "image/png", uploads.get(p));
        String[] s = p.split("/");
        String kind = p.endsWith("/crash-img.jpg") ? "crash" : s.length > 2 ? s[2] : "";
        byte[] png = imageCache.get(p);
        if (png == null) {
            int w = 96, h = 96;
            float hue = 0.8f, sat = 0.5f;
            switch (kind) {
                case "cover": w = 200; h = 300; hue = 0.6f; break;
                case "backdrop": w = 480; h = 240; hue = 0.65f; sat = 0.7f; break;
                case "preview": w = 240; h = 160; hue = 0.55f; break;
                case "page":
                    String q = s.length > 3 ? s[3] : "nor";
                    int scale = q.equals("hd") ? 4 : q.equals("low") ? 1 : 2;
                    w = 180 * scale; h = 260 * scale; hue = 0.12f; sat = 0.25f; break;
                case "avatar": hue = 0.33f; break;
                case "sticker": hue = 0.08f; sat = 0.8f; break;
                case "logo": hue = 0.05f; sat = 0.9f; break;
                case "banner": w = 480; h = 200; hue = 0.75f; break;
                case "crash": hue = 0f; sat = 0.8f; break;
                default: break;
            }
            int shade = Math.floorMod(p.hashCode(), 5);
            Color c = Color.getHSBColor(hue + shade * 0.02f, sat, 0.55f + shade * 0.1f);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            imageCache.put(p, png);
        }
        return new Res(200, "image/png", png);
    }
}
