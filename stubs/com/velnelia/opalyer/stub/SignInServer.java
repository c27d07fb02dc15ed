/*
 * Stand-in for the anti-addiction kit's sign-in server, which can't be had: a plain HTTP server on
 * 127.0.0.1 (JDK HttpServer) that hands out random accounts for a device, logs them in, certifies
 * real names (age and birthday from the ID number) and keeps the accounts in memory. It also answers
 * the kit's server-time call and keeps the events DataReportManager sends. Every answer uses the
 * envelope BaseResult reads: success, code, message, errorResult, data. Point the kit at it with
 * CgAntiAddiction.getInstance().setEnv(SignInServer.start(0)).
 */
package com.velnelia.opalyer.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class SignInServer {
    private static final String API = "/apiuser/v1/independent/";
    private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    private static final Gson gson = new Gson();
    private static final SecureRandom random = new SecureRandom();
    private static final AtomicInteger nextUid = new AtomicInteger(10000001);
    private static final Map<String, Account> accountsByName = new ConcurrentHashMap<>();
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    static final class Account {
        int uid;
        int age;
        String loginName;
        String loginPassword;
        String birthday;
        String uuid;
    }

    private SignInServer() {
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port) and returns its base URL. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", SignInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The event bodies received, oldest first. */
    public static List<String> events() {
        return events;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        if (path.equals(API + "user/getLoginNameRandomNew")) {
            answer = register(query);
        } else if (path.equals(API + "user/login")) {
            answer = login(gson.fromJson(body, JsonObject.class));
        } else if (path.equals(API + "user/certificationUser")) {
            answer = certify(query);
        } else if (path.equals(API + "user/getNowDate")) {
            Map<String, Object> date = new HashMap<>();
            date.put("time", System.currentTimeMillis());
            date.put("holiday", false);
            answer = ok(date);
        } else if (path.equals(API + "data/report")) {
            events.add(body);
            answer = ok(null);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object register(Map<String, String> query) {
        String deviceId = query.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return fail(400, "设备号不能为空");
        }
        Account account = new Account();
        account.uid = nextUid.getAndIncrement();
        account.loginName = "mx" + account.uid;
        account.loginPassword = randomPassword();
        account.uuid = UUID.randomUUID().toString();
        accountsByName.put(account.loginName, account);
        Map<String, Object> data = user(account);
        data.put("loginPassword", account.loginPassword);
        return ok(data);
    }

    private static Object login(JsonObject request) {
        String name = request == null || !request.has("loginName") ? null : request.get("loginName").getAsString();
        String password = request == null || !request.has("loginPassword") ? null : request.get("loginPassword").getAsString();
        Account account = name == null ? null : accountsByName.get(name);
        if (account == null || !account.loginPassword.equals(password)) {
            return fail(401, "账号或密码错误");
        }
        return ok(user(account));
    }

    private static Object certify(Map<String, String> query) {
        String idCard = query.getOrDefault("idCard", "");
        String userName = query.getOrDefault("userName", "").trim();
        Account account = null;
        for (Account a : accountsByName.values()) {
            if (String.valueOf(a.uid).equals(query.get("uId"))) {
                account = a;
            }
        }
        if (account == null) {
            return fail(404, "用户不存在");
        }
        if (userName.isEmpty()) {
            return fail(400, "姓名不能为空");
        }
        LocalDate birthday;
        try {
            if (!idCard.matches("\\d{17}[0-9Xx]")) {
                throw new IllegalArgumentException();
            }
            birthday = LocalDate.parse(idCard.substring(6, 14),
                    DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
        } catch (RuntimeException e) {
            return fail(400, "身份证号无效");
        }
        LocalDate today = LocalDate.now(CHINA);
        if (birthday.isAfter(today)) {
            return fail(400, "身份证号无效");
        }
        // Age 0 means "not verified" to the kit, so a verified user is at least 1.
        account.age = Math.max(1, Period.between(birthday, today).getYears());
        account.birthday = birthday.toString();
        return ok(user(account));
    }

    private static Map<String, Object> user(Account account) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uid", account.uid);
        data.put("age", account.age);
        data.put("loginName", account.loginName);
        data.put("birthday", account.birthday);
        data.put("uuid", account.uuid);
        return data;
    }

    private static String randomPassword() {
        String letters = "abcdefghijkmnpqrstuvwxyz";
        StringBuilder sb = new StringBuilder().append(letters.charAt(random.nextInt(letters.length())));
        for (int i = 0; i < 7; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("code", 200);
        result.put("message", "ok");
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> fail(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errorCode", code);
        error.put("errorMsg", message);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("code", code);
        result.put("message", message);
        result.put("errorResult", error);
        return result;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
