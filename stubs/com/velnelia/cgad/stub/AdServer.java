/*
 * Stand-in for the ad server, which can't be had here: a small HTTP server on 127.0.0.1 (the JDK's
 * HttpServer) answering the SDK's calls under /ad/ (server time, a random ad, the watch report, the
 * error log) and serving the media the ad names under /media/ (a small PNG for images, a few bytes
 * for videos). It decrypts the RSA "auth" parameter with the private half of the test key pair
 * whose public half is the cg_ad_public_key setting (an ad or a report whose auth does not decrypt
 * is answered success false), and keeps every request in {@link #received}.
 * {@link #fail} makes every /ad/ call answer HTTP 500; {@link #ad} is the ad it hands out.
 */
package com.velnelia.cgad.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public final class AdServer {
    private static final String PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBALj8KOO4hh/Dy9tlo7qqWCRPqisw7FL1w/a/H1JddjPnygvt2yh7xQjlGiiaBDg/9H/dyh6TmkXJcJCiR5aErhWe8G5zdl19mFXUrx+kqv9hACiX9jHevTxkBG9TQrom7TI4VjcTGhV0qkD6Hnwc5x02LZADO/KfudPcag/S2OFlAgMBAAECgYBjYv9pEfvl1yGQ9/PW16zRnYe0+u0NyYOG77qZWyOl0ZQpgprsDkuXctfyFoXL3vizNmtgsDcD5a2316iUwyZwB3ASvy5eDXtW3hx2QQuJwUN0W5QwRoy4A5BJqz7SYPcADO6SZqOkAkeS9vi0/Bd/5MLiJ9tXeIQjUhTMQycWAQJBAN94+z6Recp3dRSfGKujyteemWDtc4tV/S8SdI0AJhvFEIu67gnoQ3Ol1MyXz2IjrUSU2eIBkz9j4j8i7gncWuUCQQDT6Q6Lmciw6lUadCr3EQ7iaALWN4A1fETambFYo80yu/95eelXNM+gipb7eKwRw/QeZDRvHN+63socxY4wHYSBAkApXlgESSHmnR6LZrhGbdfK+o0iKFLPZGeuIxh4UaK8WUqq0zvlkZ2K9xPhm+jEHh6hJ3z+HZSIk5D6Zxjxsl0RAkAZZ7pvsBsoYp+bUUwJXMktCY01g2figah7kKt7Vf/20iUZuizoYJN3ysW5FkmCw7xTnG3Q2GRWMfmHI4QdbpyBAkAXVqPYp56GuyTjgv7zx6ddAOI21Q9tSiU/eu9y4ZWeQhnwystMe3a89HrhGdryThmW4MHe5/g7snYdDhlBw0e4";

    public static final class Request {
        public final String path;
        public final Map<String, String> params;
        /** The decrypted JSON of the "auth" parameter, or null. */
        public final String auth;

        Request(String path, Map<String, String> params, String auth) {
            this.path = path;
            this.params = params;
            this.auth = auth;
        }
    }

    public static final List<Request> received = new CopyOnWriteArrayList<>();
    public static final Map<String, Object> ad = new ConcurrentHashMap<>();
    public static volatile boolean fail;
    /** How far the server's clock runs ahead of this machine's, in milliseconds. */
    public static volatile long clockAheadMs;
    private static HttpServer server;

    /** Starts on 127.0.0.1 (port 0 picks a free one) with the default ad; returns the base URL. */
    public static synchronized String start(int port) throws IOException {
        stop();
        received.clear();
        fail = false;
        clockAheadMs = 0;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad/", AdServer::answer);
        server.createContext("/media/", AdServer::media);
        server.start();
        String media = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
        ad.clear();
        ad.put("applicationNo", 1);
        ad.put("advertisingNo", 1001);
        ad.put("videoHorizontalUrl", media + "h.mp4");
        ad.put("videoVerticalUrl", media + "v.mp4");
        ad.put("imageHorizontalUrl", media + "h.png");
        ad.put("imageVerticalUrl", media + "v.png");
        ad.put("imageDownloadUrl", media + "dl.png");
        ad.put("jumpAddress", "https://example.org/");
        ad.put("overTime", "5");
        ad.put("mute", false);
        ad.put("closeEveryTime", false);
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ad/";
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/ad/".length());
        String body = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            params.putAll(new Gson().<Map<String, String>>fromJson(body, new TypeToken<Map<String, String>>() {
            }.getType()));
        } else if (body != null && !body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String auth = decrypt(params.get("auth"));
        received.add(new Request(path, params, auth));
        if (fail) {
            send(exchange, 500, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("code", 200);
        result.put("message", "ok");
        switch (path) {
            case "advertisingInfo/getNowDate":
                result.put("data", System.currentTimeMillis() + clockAheadMs);
                break;
            case "advertisingInfo/getAdvertisingInfoRandom":
            case "v1/advertisementReport/reportInfo":
                if (auth == null) {
                    result.put("success", false);
                    result.put("message", "auth error");
                } else {
                    result.put("data", path.startsWith("v1/") ? "ok" : ad);
                }
                break;
            case "advertisingInfo/addAdvertisingLogInfo":
                result.put("data", true);
                break;
            default:
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(exchange, 200, "application/json", new Gson().toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    private static void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        if (name.endsWith(".png")) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    image.setRGB(x, y, Color.ORANGE.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            send(exchange, 200, "image/png", out.toByteArray());
        } else {
            send(exchange, 200, "video/mp4", new byte[256]);
        }
    }

    /** URL-decoded Base64 of RSA/ECB/PKCS1 blocks, one per key length, back to the JSON text. */
    private static String decrypt(String auth) {
        if (auth == null || auth.equals("null")) {
            return null;
        }
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] data = Base64.getMimeDecoder().decode(auth);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += 128) {
                out.write(cipher.doFinal(data, i, Math.min(128, data.length - i)));
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
