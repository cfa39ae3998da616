/*
 * Stand-in of the news API server that the app's Retrofit interface NewsService names
 * (the 26 endpoints under /api/v1), for local runs and tests; the real server cannot be had.
 * A JDK HTTP server with Gson. Every answer is the envelope {code, message, data} that NJResponse
 * reads (HTTP status 200; the envelope code carries 200 success, 401 not signed in, 402 missing or
 * expired access token, other codes with a message). Users, codes, follows and KN accounts are kept
 * in memory while it runs; seed data (channels, news, banners, KN accounts, config, pages) comes from
 * seed.json beside this file. Every URL it hands out points at itself, and it serves those too.
 *
 * Start: java newsserver.NewsServer [port, default 8765] [seed path, default stubs/newsserver/seed.json]
 * Tests: NewsServer.start(0) for a free port, then baseUrl(), lastSmsCode(..), lastEmailCode(..), stop().
 */
package newsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NewsServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_SEED = "stubs/newsserver/seed.json";

    /** Envelope codes besides 200. 401 and 402 are the two the app acts on (KNNetThrowable). */
    private static final int BAD_REQUEST = 400, NOT_SIGNED_IN = 401, TOKEN_INVALID = 402,
            SIGN_FAILED = 403, NOT_FOUND = 404, SERVER_ERROR = 500;

    /** SMS code types the app sends: 1 register, 2 sign in by SMS / KN application, 3 password reset. */
    private static final int SMS_REGISTER = 1, SMS_LOGIN = 2, SMS_RESET = 3;

    /** The 26 endpoints of NewsService. */
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList("token", "config", "news",
            "searchNews", "knhStatus", "hotNews", "followNews", "knhNews", "knhFollow", "v2drjMenu", "knhList",
            "sptjMenu", "drjNews", "drjBanner", "knhRegister", "kuainenghao", "loginSms", "login", "thirdLogin",
            "register", "emailCode", "mobile", "avatarbase64", "savefilebase64", "profile", "password"));
    /** Endpoints served without the access token: /token issues it, and the app asks for /config in
     * the same moment as /token at its start, before it has one. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("token", "config"));
    /** Endpoints that need a signed-in user (loginusertoken); /password in "sms" mode is the reset
     * of a forgotten password and needs none. */
    private static final Set<String> SIGNED_IN = new HashSet<>(Arrays.asList("followNews", "knhStatus",
            "knhFollow", "knhRegister", "kuainenghao", "profile", "password", "avatarbase64", "savefilebase64"));

    private static final class AccessToken {
        final String appid;
        long expiresAt;

        AccessToken(String appid, long expiresAt) {
            this.appid = appid;
            this.expiresAt = expiresAt;
        }
    }

    private static final class User {
        String id, mobile, passwordHash, nickname, avatar;
        int sex;
        final Set<String> follows = new LinkedHashSet<>();
        String knhEmail;
        Knh knh;
    }

    private static final class Knh {
        String knhid, id, name, image, info;
        int baseAttention;
        final Set<String> followers = new HashSet<>();
        User owner;          // null for seed accounts, which are approved from the start
        int type;            // 1 personal, 2 enterprise (KNSubmitDataBean.type)
        long submittedAt;
    }

    private static final class Code {
        final String code, serial;
        final long issuedAt;

        Code(String code, String serial, long issuedAt) {
            this.code = code;
            this.serial = serial;
            this.issuedAt = issuedAt;
        }
    }

    private static final class Upload {
        final byte[] bytes;
        final String contentType;

        Upload(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;

    private final String appId, appSecret;
    private final long tokenTtlSeconds, signWindowSeconds, codeTtlSeconds;
    private volatile long knhReviewSeconds;
    private final int defaultPageSize;
    private final JsonObject config, pages, docs;
    private final JsonArray drjMenu, sptjMenu, banners;
    private final List<JsonObject> news = new ArrayList<>();
    private final Map<String, JsonObject> newsById = new HashMap<>();
    private final Set<String> newsMenus = new HashSet<>();
    private final Map<String, Knh> knhById = new LinkedHashMap<>();

    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Set<String> usedNonces = new HashSet<>();
    private final Map<String, User> usersByMobile = new HashMap<>();
    private final Map<String, User> usersByThirdParty = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, User> usersByKnhEmail = new HashMap<>();
    private final Map<String, Code> smsCodes = new HashMap<>();
    private final Map<String, Code> emailCodes = new HashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private int userCount, knhCount, uploadCount, serialCount;
    /** Endpoints whose requests are dropped unanswered, as a lost connection would be. */
    private final Set<String> dropping = ConcurrentHashMap.newKeySet();

    private NewsServer(int port, String seedPath) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://localhost:" + http.getAddress().getPort() + "/";

        Path path = Paths.get(seedPath);
        if (!Files.isRegularFile(path)) {
            http.stop(0);
            throw new IllegalStateException("seed file not found: " + path.toAbsolutePath()
                    + " (run from the project folder, or pass the seed path)");
        }
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace("{base}", baseUrl);
        JsonObject seed = new JsonParser().parse(text).getAsJsonObject();

        JsonObject app = seed.getAsJsonObject("app");
        appId = app.get("appid").getAsString();
        appSecret = app.get("appsercet").getAsString();
        JsonObject settings = seed.getAsJsonObject("settings");
        tokenTtlSeconds = settings.get("token_ttl_seconds").getAsLong();
        signWindowSeconds = settings.get("sign_window_seconds").getAsLong();
        codeTtlSeconds = settings.get("code_ttl_seconds").getAsLong();
        knhReviewSeconds = settings.get("knh_review_seconds").getAsLong();
        defaultPageSize = settings.get("default_page_size").getAsInt();
        config = seed.getAsJsonObject("config");
        pages = seed.getAsJsonObject("pages");
        docs = seed.getAsJsonObject("docs");
        drjMenu = seed.getAsJsonArray("drjMenu");
        sptjMenu = seed.getAsJsonArray("sptjMenu");
        banners = seed.getAsJsonArray("banners");
        for (JsonElement e : seed.getAsJsonArray("knh")) {
            JsonObject o = e.getAsJsonObject();
            Knh k = new Knh();
            k.knhid = str(o, "knhid");
            k.id = str(o, "id");
            k.name = str(o, "name");
            k.image = str(o, "image");
            k.info = str(o, "info");
            k.baseAttention = o.get("attention").getAsInt();
            knhById.put(k.knhid, k);
        }
        for (JsonElement e : seed.getAsJsonArray("news")) {
            JsonObject o = e.getAsJsonObject();
            news.add(o);
            newsById.put(str(o, "id"), o);
            newsMenus.add(str(o, "menu_id"));
        }
        for (JsonArray menus : Arrays.asList(drjMenu, sptjMenu)) {
            for (JsonElement e : menus) {
                if ("news".equals(str(e.getAsJsonObject(), "menu_type"))) {
                    newsMenus.add(str(e.getAsJsonObject(), "menu_id"));
                }
            }
        }

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "newsserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- public API

    /** Starts the stand-in on the port (0 = a free port) with the seed file at the default path,
     * or at the path of the system property "newsserver.seed". */
    public static NewsServer start(int port) {
        return start(port, System.getProperty("newsserver.seed", DEFAULT_SEED));
    }

    public static NewsServer start(int port, String seedPath) {
        try {
            return new NewsServer(port, seedPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://localhost:&lt;port&gt;/" */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The SMS code last issued for the phone and code type (1 register, 2 sign in, 3 reset) and not yet used, or null. */
    public synchronized String lastSmsCode(String phone, int type) {
        Code c = smsCodes.get(phone + "#" + type);
        return c == null ? null : c.code;
    }

    /** The email code last issued for the address and not yet used, or null. */
    public synchronized String lastEmailCode(String email) {
        Code c = emailCodes.get(email.trim().toLowerCase(Locale.ROOT) + "#1");
        return c == null ? null : c.code;
    }

    /** Makes every access token issued so far expired, so the next call gets 402. */
    public synchronized void expireTokens() {
        for (AccessToken t : accessTokens.values()) {
            t.expiresAt = 0;
        }
    }

    /** While on, requests to the endpoint (e.g. "news") get no reply: the app sees a network error. */
    public void setDropping(String endpoint, boolean on) {
        if (on) dropping.add(endpoint); else dropping.remove(endpoint);
    }

    /** How long the review of a submitted KN account takes (seed: knh_review_seconds). */
    public void setKnhReviewSeconds(long seconds) {
        knhReviewSeconds = seconds;
    }

    /** Sets one value of the config that /config serves (seed: config), e.g. txt_welcome_ver. */
    public synchronized void setConfigValue(String key, String value) {
        config.addProperty(key, value);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String seed = args.length > 1 ? args[1] : System.getProperty("newsserver.seed", DEFAULT_SEED);
        NewsServer server = start(port, seed);
        log("news API stand-in listening on " + server.baseUrl() + " (seed " + seed + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/v1/")) {
                api(ex, path.substring("/api/v1/".length()));
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                String name = path.substring("/images/".length());
                byte[] png = pictures.computeIfAbsent(name, n -> Media.png(n, 160, 100));
                send(ex, 200, "image/png", png);
            } else if (path.startsWith("/files/")) {
                Upload u = uploads.get(path.substring("/files/".length()));
                if (u == null) notFound(ex);
                else send(ex, 200, u.contentType, u.bytes);
            } else if (path.startsWith("/news/") && path.endsWith(".html")) {
                newsPage(ex, path.substring("/news/".length(), path.length() - ".html".length()));
            } else if (path.startsWith("/pages/") && path.endsWith(".html")) {
                JsonObject page = pages.getAsJsonObject(path.substring("/pages/".length(), path.length() - 5));
                if (page == null) notFound(ex);
                else send(ex, 200, "text/html; charset=utf-8",
                        Media.html(str(page, "title"), null, null, str(page, "body")));
            } else if (path.startsWith("/docs/") && path.endsWith(".pdf")) {
                String name = path.substring("/docs/".length(), path.length() - 4);
                if (!docs.has(name)) notFound(ex);
                else send(ex, 200, "application/pdf", Media.pdf(docs.get(name).getAsString()));
            } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", Media.updatePackage());
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name) throws IOException {
        String bodyText = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        if (dropping.contains(name)) {
            log(ex.getRequestMethod() + " /api/v1/" + name + " -> dropped");
            return;
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        JsonObject envelope;
        synchronized (this) {
            try {
                envelope = route(name, query, bodyText, ex.getRequestHeaders());
            } catch (RuntimeException e) {
                e.printStackTrace();
                envelope = fail(SERVER_ERROR, "服务器错误");
            }
        }
        log(ex.getRequestMethod() + " /api/v1/" + name + " -> " + envelope.get("code").getAsInt()
                + " " + envelope.get("message").getAsString());
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject route(String name, Map<String, String> q, String bodyText, Headers headers) {
        if (!ENDPOINTS.contains(name)) return fail(NOT_FOUND, "接口不存在");
        JsonObject body = new JsonObject();
        if (!bodyText.trim().isEmpty()) {
            try {
                body = new JsonParser().parse(bodyText).getAsJsonObject();
            } catch (RuntimeException e) {
                return fail(BAD_REQUEST, "请求数据格式错误");
            }
        }
        if (!OPEN.contains(name) && !validAccessToken(headers.getFirst("authentication"))) {
            return fail(TOKEN_INVALID, "token无效或已过期");
        }
        User user = usersByToken.get(nz(headers.getFirst("loginusertoken")));
        boolean passwordReset = name.equals("password") && "sms".equals(str(body, "old_pwd"));
        if (SIGNED_IN.contains(name) && user == null && !passwordReset) {
            return fail(NOT_SIGNED_IN, "请先登录");
        }
        String userToken = headers.getFirst("loginusertoken");
        switch (name) {
            case "token": return token(q);
            case "config": return ok(config, "success");
            case "v2drjMenu": return ok(drjMenu, "success");
            case "sptjMenu": return ok(sptjMenu, "success");
            case "drjBanner": return ok(banners, "success");
            case "drjNews": return ok(newsPage(sorted(news, false), q), "success");
            case "hotNews": return hotNews(q);
            case "news": return channelNews(q);
            case "followNews": return followNews(user, q);
            case "knhNews": return knhNews(q);
            case "searchNews": return searchNews(q);
            case "knhList": return knhList(user, q);
            case "knhFollow": return knhFollow(user, q);
            case "knhStatus": return ok(new JsonPrimitive(knhStatus(user)), "success");
            case "mobile": return smsCode(body);
            case "register": return register(body);
            case "login": return login(body);
            case "loginSms": return loginSms(body);
            case "thirdLogin": return thirdLogin(body);
            case "profile": return profile(user, userToken, body);
            case "password": return passwordReset ? resetPassword(body) : changePassword(user, body);
            case "avatarbase64": return upload(user, body, true);
            case "savefilebase64": return upload(user, body, false);
            case "emailCode": return emailCode(body);
            case "knhRegister": return knhRegister(user, body);
            case "kuainenghao": return kuainenghao(user, body);
            default: return fail(NOT_FOUND, "接口不存在");
        }
    }

    // ---------------------------------------------------------------- access token

    /** Checks the sign NewsApi.buildSignedParams makes: lower-case MD5 of "k=v&..." over every other
     * parameter in ascending key order; then the app id and secret, the timestamp window and the nonce. */
    private JsonObject token(Map<String, String> q) {
        for (String k : new String[]{"appid", "appsercet", "nonce", "timestamp", "sign"}) {
            if (nz(q.get(k)).isEmpty()) return fail(SIGN_FAILED, "缺少参数 " + k);
        }
        TreeMap<String, String> signed = new TreeMap<>(q);
        signed.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            if (sb.length() > 0) sb.append("&");
            sb.append(e.getKey()).append("=").append(e.getValue());
        }
        if (!md5(sb.toString()).equals(q.get("sign").toLowerCase(Locale.ROOT))) return fail(SIGN_FAILED, "签名错误");
        if (!appId.equals(q.get("appid"))) return fail(SIGN_FAILED, "appid无效");
        if (!appSecret.equals(q.get("appsercet"))) return fail(SIGN_FAILED, "appsercet错误");
        long ts;
        try {
            ts = Long.parseLong(q.get("timestamp"));
        } catch (NumberFormatException e) {
            return fail(SIGN_FAILED, "timestamp无效");
        }
        long now = System.currentTimeMillis();
        if (Math.abs(now / 1000 - ts) > signWindowSeconds) return fail(SIGN_FAILED, "请求已过期，请校准时间");
        if (!usedNonces.add(q.get("nonce"))) return fail(SIGN_FAILED, "nonce已使用");

        String access = randomHex(16);
        long expires = now + tokenTtlSeconds * 1000;
        accessTokens.put(access, new AccessToken(appId, expires));
        JsonObject client = new JsonObject();
        client.addProperty("url", baseUrl);
        client.addProperty("appid", appId);
        client.add("appsercet", JsonNull.INSTANCE);
        client.addProperty("nonce", q.get("nonce"));
        client.addProperty("sign", q.get("sign"));
        client.addProperty("timestamp", q.get("timestamp"));
        client.addProperty("version", "v1");
        JsonObject data = new JsonObject();
        data.addProperty("refresh_expires_time", expires / 1000 + tokenTtlSeconds);
        data.addProperty("expires_time", expires / 1000);
        data.add("client", client);
        data.addProperty("refresh_token", randomHex(16));
        data.addProperty("access_token", access);
        return ok(data, "success");
    }

    /** The header is "Token " + base64(appid + ":" + access_token), as SessionStore.saveToken builds it. */
    private boolean validAccessToken(String header) {
        if (header == null || !header.startsWith("Token ")) return false;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) return false;
        AccessToken t = accessTokens.get(decoded.substring(colon + 1));
        if (t == null || !t.appid.equals(decoded.substring(0, colon))) return false;
        if (System.currentTimeMillis() >= t.expiresAt) {
            accessTokens.remove(decoded.substring(colon + 1));
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- codes

    private JsonObject smsCode(JsonObject body) {
        String mobile = str(body, "mobile");
        int type = num(body, "type", 0);
        if (!isMobile(mobile)) return fail(BAD_REQUEST, "请填写正确的手机号码");
        if (type < SMS_REGISTER || type > SMS_RESET) return fail(BAD_REQUEST, "验证码类型错误");
        if (type == SMS_RESET && !usersByMobile.containsKey(mobile)) return fail(BAD_REQUEST, "该手机号未注册");
        String code = digits(6);
        String serial = "SN" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%04d", ++serialCount);
        smsCodes.put(mobile + "#" + type, new Code(code, serial, System.currentTimeMillis()));
        log("SMS to " + mobile + " (type " + type + "): code " + code + ", serial " + serial);
        JsonObject data = new JsonObject();
        data.addProperty("captcha", "");
        data.addProperty("seria_no", serial);
        return ok(data, "验证码已发送");
    }

    /** Null when the code is right (it is then used up), else the message. serial null = not checked. */
    private String checkSms(String mobile, int type, String code, String serial) {
        String key = mobile + "#" + type;
        Code c = smsCodes.get(key);
        if (c == null || (serial != null && !serial.equals(c.serial))) return "请先获取验证码";
        if (System.currentTimeMillis() - c.issuedAt > codeTtlSeconds * 1000) {
            smsCodes.remove(key);
            return "验证码已过期，请重新获取";
        }
        if (!c.code.equals(code)) return "验证码错误";
        smsCodes.remove(key);
        return null;
    }

    private JsonObject emailCode(JsonObject body) {
        String email = str(body, "email").trim().toLowerCase(Locale.ROOT);
        int type = num(body, "type", 0);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(BAD_REQUEST, "请填写正确的邮箱");
        if (type != 1) return fail(BAD_REQUEST, "验证码类型错误");
        if (usersByKnhEmail.containsKey(email)) return fail(BAD_REQUEST, "该邮箱已注册");
        String code = digits(6);
        emailCodes.put(email + "#" + type, new Code(code, "", System.currentTimeMillis()));
        log("email to " + email + " (type " + type + "): code " + code);
        return ok(info("验证码已发送至邮箱"), "验证码已发送");
    }

    // ---------------------------------------------------------------- users

    private JsonObject register(JsonObject body) {
        String mobile = str(body, "mobile");
        String password = str(body, "password");
        int type = num(body, "type", 0);
        if (!isMobile(mobile)) return fail(BAD_REQUEST, "请填写正确的手机号码");
        if (password.length() < 6) return fail(BAD_REQUEST, "密码不能少于6位");
        String thirdKey = null;
        JsonObject extra = body.has("extra") && body.get("extra").isJsonObject() ? body.getAsJsonObject("extra") : null;
        if (type == 1 || type == 2) {
            String uid = extra == null ? "" : thirdPartyUid(extra);
            if (uid.isEmpty()) return fail(BAD_REQUEST, "第三方账号信息不完整");
            thirdKey = type + ":" + uid;
        } else if (type != 0) {
            return fail(BAD_REQUEST, "注册方式错误");
        }
        User user = usersByMobile.get(mobile);
        if (user != null && thirdKey == null) return fail(BAD_REQUEST, "该手机号已注册");
        User bound = thirdKey == null ? null : usersByThirdParty.get(thirdKey);
        if (bound != null && bound != user) return fail(BAD_REQUEST, "该第三方账号已绑定其他手机号");
        String error = checkSms(mobile, SMS_REGISTER, str(body, "code"), str(body, "seria_no"));
        if (error != null) return fail(BAD_REQUEST, error);
        if (user == null) {
            user = new User();
            user.id = String.valueOf(++userCount);
            user.mobile = mobile;
            user.passwordHash = sha256(password);
            user.nickname = "用户" + mobile.substring(7);
            user.avatar = baseUrl + "images/avatar-default.png";
            if (extra != null && thirdKey != null) {
                if (!str(extra, "screen_name").isEmpty()) user.nickname = str(extra, "screen_name");
                if (!str(extra, "iconurl").isEmpty()) user.avatar = str(extra, "iconurl");
                user.sex = sex(str(extra, "gender"));
            }
            usersByMobile.put(mobile, user);
        }
        if (thirdKey != null) usersByThirdParty.put(thirdKey, user);
        return ok(userJson(user, signIn(user)), thirdKey != null ? "绑定成功" : "注册成功");
    }

    private JsonObject login(JsonObject body) {
        User user = usersByMobile.get(str(body, "mobile"));
        if (user == null) return fail(BAD_REQUEST, "该手机号未注册");
        if (!user.passwordHash.equals(sha256(str(body, "password")))) return fail(BAD_REQUEST, "密码错误");
        return ok(userJson(user, signIn(user)), "登录成功");
    }

    private JsonObject loginSms(JsonObject body) {
        String mobile = str(body, "mobile");
        User user = usersByMobile.get(mobile);
        if (user == null) return fail(BAD_REQUEST, "该手机号未注册，请先注册");
        String error = checkSms(mobile, SMS_LOGIN, str(body, "code"), str(body, "seria_no"));
        if (error != null) return fail(BAD_REQUEST, error);
        return ok(userJson(user, signIn(user)), "登录成功");
    }

    /** By platform (1 WeChat, 2 QQ) and uid (unioinId, else openid). An account not yet bound to a
     * phone gets code 200 with data null: the app then goes on to register with the platform data. */
    private JsonObject thirdLogin(JsonObject body) {
        int type = num(body, "type", 0);
        if (type != 1 && type != 2) return fail(BAD_REQUEST, "不支持的登录方式");
        JsonObject extra = body.has("extra") && body.get("extra").isJsonObject() ? body.getAsJsonObject("extra") : null;
        String uid = extra == null ? "" : thirdPartyUid(extra);
        if (uid.isEmpty()) return fail(BAD_REQUEST, "第三方账号信息不完整");
        User user = usersByThirdParty.get(type + ":" + uid);
        if (user == null) return ok(JsonNull.INSTANCE, "该账号尚未绑定手机号，请先注册");
        return ok(userJson(user, signIn(user)), "登录成功");
    }

    private JsonObject profile(User user, String userToken, JsonObject body) {
        String nickname = str(body, "nickname").trim();
        if (nickname.isEmpty()) return fail(BAD_REQUEST, "请填写昵称");
        if (nickname.length() > 20) return fail(BAD_REQUEST, "昵称不能超过20个字");
        user.nickname = nickname;
        return ok(userJson(user, userToken), "修改成功");
    }

    /** Signed-in change: (old_pwd, new_pwd), the old one checked. */
    private JsonObject changePassword(User user, JsonObject body) {
        String newPassword = str(body, "new_pwd");
        if (!user.passwordHash.equals(sha256(str(body, "old_pwd")))) return fail(BAD_REQUEST, "原密码错误");
        if (newPassword.length() < 6) return fail(BAD_REQUEST, "新密码不能少于6位");
        user.passwordHash = sha256(newPassword);
        return ok(new JsonPrimitive("密码修改成功"), "密码修改成功");
    }

    /** Forgotten password: old_pwd "sms", new_pwd, code "&lt;phone&gt;_&lt;sms code of type 3&gt;". */
    private JsonObject resetPassword(JsonObject body) {
        String newPassword = str(body, "new_pwd");
        String phoneAndCode = str(body, "code");
        int cut = phoneAndCode.lastIndexOf('_');
        if (cut <= 0) return fail(BAD_REQUEST, "请填写验证码");
        String mobile = phoneAndCode.substring(0, cut);
        User user = usersByMobile.get(mobile);
        if (user == null) return fail(BAD_REQUEST, "该手机号未注册");
        if (newPassword.length() < 6) return fail(BAD_REQUEST, "新密码不能少于6位");
        String error = checkSms(mobile, SMS_RESET, phoneAndCode.substring(cut + 1), null);
        if (error != null) return fail(BAD_REQUEST, error);
        user.passwordHash = sha256(newPassword);
        return ok(new JsonPrimitive("密码重置成功"), "密码重置成功");
    }

    /** Saves the base64 file and answers its URL; for the avatar it becomes the user's picture. */
    private JsonObject upload(User user, JsonObject body, boolean avatar) {
        String file = str(body, "file");
        int comma = file.startsWith("data:") ? file.indexOf(',') : -1;
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(file.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            return fail(BAD_REQUEST, "文件内容无效");
        }
        if (bytes.length == 0) return fail(BAD_REQUEST, "文件内容为空");
        String type = Media.sniff(bytes);
        String name = "u" + user.id + "-" + (++uploadCount) + Media.extension(type);
        uploads.put(name, new Upload(bytes, type));
        String url = baseUrl + "files/" + name;
        if (avatar) user.avatar = url;
        log("saved upload " + url + " (" + bytes.length + " bytes, " + type + ")");
        return ok(info(url), "上传成功");
    }

    private String signIn(User user) {
        String token = "lg" + randomHex(16);
        usersByToken.put(token, user);
        return token;
    }

    private JsonObject userJson(User user, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("lguser_nickname", user.nickname);
        o.addProperty("lguser_avatar", user.avatar);
        o.addProperty("lguser_id", user.id);
        o.addProperty("lguser_token", token);
        o.addProperty("lguser_mobile", user.mobile);
        o.addProperty("sex", user.sex);
        return o;
    }

    // ---------------------------------------------------------------- KN accounts

    /**
     * "1" no KN account yet (also after the email step alone); "2" the application sent by
     * /kuainenghao is under review; once knh_review_seconds have passed the review is over:
     * "3" for a personal account (type 1), "4" for an enterprise account (type 2).
     */
    private String knhStatus(User user) {
        Knh k = user.knh;
        if (k == null) return "1";
        if (!approved(k)) return "2";
        return k.type == 2 ? "4" : "3";
    }

    private boolean approved(Knh k) {
        return k.owner == null || System.currentTimeMillis() >= k.submittedAt + knhReviewSeconds * 1000;
    }

    private JsonObject knhRegister(User user, JsonObject body) {
        String email = str(body, "email").trim().toLowerCase(Locale.ROOT);
        String password = str(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(BAD_REQUEST, "请填写正确的邮箱");
        if (password.length() < 6) return fail(BAD_REQUEST, "密码不能少于6位");
        User owner = usersByKnhEmail.get(email);
        if (owner != null && owner != user) return fail(BAD_REQUEST, "该邮箱已注册");
        if (user.knh != null) return fail(BAD_REQUEST, "已申请地热号");
        Code c = emailCodes.get(email + "#1");
        if (c == null) return fail(BAD_REQUEST, "请先获取邮箱验证码");
        if (System.currentTimeMillis() - c.issuedAt > codeTtlSeconds * 1000) {
            emailCodes.remove(email + "#1");
            return fail(BAD_REQUEST, "验证码已过期，请重新获取");
        }
        if (!c.code.equals(str(body, "code").trim())) return fail(BAD_REQUEST, "验证码错误");
        emailCodes.remove(email + "#1");
        if (user.knhEmail != null) usersByKnhEmail.remove(user.knhEmail);
        user.knhEmail = email;
        usersByKnhEmail.put(email, user);
        return ok(info("邮箱注册成功"), "邮箱注册成功");
    }

    private JsonObject kuainenghao(User user, JsonObject body) {
        String email = str(body, "email").trim().toLowerCase(Locale.ROOT);
        int type = num(body, "type", 1);
        String mobile = str(body, "mobile");
        if (user.knh != null) return fail(BAD_REQUEST, approved(user.knh) ? "已开通地热号" : "申请审核中，请勿重复提交");
        if (user.knhEmail == null || !user.knhEmail.equals(email)) return fail(BAD_REQUEST, "请先完成邮箱注册");
        if (type != 1 && type != 2) return fail(BAD_REQUEST, "账号类型错误");
        if (str(body, "author_name").trim().isEmpty()) return fail(BAD_REQUEST, "请填写名称");
        if (str(body, "author_id").trim().isEmpty()) return fail(BAD_REQUEST, "请填写证件号码");
        if (str(body, "image_url").isEmpty()) return fail(BAD_REQUEST, type == 2 ? "请先选择营业执照" : "请先选择身份证正面");
        if (type == 1 && str(body, "image_url2").isEmpty()) return fail(BAD_REQUEST, "请先选择身份证反面");
        if (!isMobile(mobile)) return fail(BAD_REQUEST, "请填写正确的手机号码");
        String error = checkSms(mobile, SMS_LOGIN, str(body, "code"), str(body, "seria_no"));
        if (error != null) return fail(BAD_REQUEST, error);
        Knh k = new Knh();
        k.knhid = "u" + (++knhCount);
        k.id = String.valueOf(100 + knhCount);
        k.name = str(body, "author_name").trim();
        k.image = user.avatar;
        k.info = type == 2 ? "企业地热号" : "个人地热号";
        k.owner = user;
        k.type = type;
        k.submittedAt = System.currentTimeMillis();
        knhById.put(k.knhid, k);
        user.knh = k;
        log("KN application " + k.knhid + " from user " + user.id + " under review for " + knhReviewSeconds + " s");
        return ok(new JsonObject(), "提交成功");
    }

    private JsonObject knhList(User user, Map<String, String> q) {
        List<JsonObject> items = new ArrayList<>();
        for (Knh k : knhById.values()) {
            if (!approved(k)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", k.id);
            o.addProperty("name", k.name);
            o.addProperty("image", k.image);
            o.addProperty("info", k.info);
            o.addProperty("attention", k.baseAttention + k.followers.size());
            o.addProperty("follow", user != null && user.follows.contains(k.knhid) ? "yes" : "no");
            o.addProperty("knhid", k.knhid);
            items.add(o);
        }
        JsonObject page = paged(items, q);
        page.remove("type");
        return ok(page, "success");
    }

    private JsonObject knhFollow(User user, Map<String, String> q) {
        Knh k = knhById.get(nz(q.get("knhid")));
        if (k == null || !approved(k)) return fail(BAD_REQUEST, "地热号不存在");
        user.follows.add(k.knhid);
        k.followers.add(user.id);
        return ok(new JsonPrimitive("关注成功"), "关注成功");
    }

    // ---------------------------------------------------------------- news

    private JsonObject hotNews(Map<String, String> q) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject n : news) {
            if (n.get("type").getAsInt() != 3) items.add(n); // no ads in the hot list
        }
        return ok(newsPage(sorted(items, true), q), "success");
    }

    private JsonObject channelNews(Map<String, String> q) {
        String menu = nz(q.get("menu_id"));
        if (!newsMenus.contains(menu)) return fail(BAD_REQUEST, "栏目不存在");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject n : news) {
            if (menu.equals(str(n, "menu_id"))) items.add(n);
        }
        return ok(newsPage(sorted(items, false), q), "success");
    }

    private JsonObject followNews(User user, Map<String, String> q) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject n : news) {
            if (user.follows.contains(str(n, "knhid"))) items.add(n);
        }
        return ok(newsPage(sorted(items, false), q), "success");
    }

    private JsonObject knhNews(Map<String, String> q) {
        Knh k = knhById.get(nz(q.get("knhid")));
        if (k == null || !approved(k)) return fail(BAD_REQUEST, "地热号不存在");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject n : news) {
            if (k.knhid.equals(str(n, "knhid"))) items.add(n);
        }
        return ok(newsPage(sorted(items, false), q), "success");
    }

    private JsonObject searchNews(Map<String, String> q) {
        String key = nz(q.get("key")).trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return fail(BAD_REQUEST, "请输入搜索内容");
        JsonArray list = new JsonArray();
        for (JsonObject n : sorted(news, false)) {
            if (str(n, "title").toLowerCase(Locale.ROOT).contains(key)) list.add(newsJson(n));
        }
        return ok(list, "success");
    }

    /** Newest first, or most viewed first (then newest). */
    private List<JsonObject> sorted(List<JsonObject> items, boolean byViews) {
        List<JsonObject> list = new ArrayList<>(items);
        Comparator<JsonObject> newest = Comparator.comparingLong((JsonObject n) -> n.get("addtime").getAsLong()).reversed();
        Comparator<JsonObject> views = Comparator.comparingInt((JsonObject n) -> n.get("viewer").getAsInt()).reversed();
        Collections.sort(list, byViews ? views.thenComparing(newest) : newest);
        return list;
    }

    private JsonObject newsPage(List<JsonObject> items, Map<String, String> q) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : items) out.add(newsJson(n));
        return paged(out, q);
    }

    /** HomeBean: type, total, per_page, current_page, last_page, page_data (the items of page `page`). */
    private JsonObject paged(List<JsonObject> items, Map<String, String> q) {
        int page = Math.max(1, parseInt(q.get("page"), 1));
        int size = parseInt(q.get("size"), defaultPageSize);
        if (size < 1) size = defaultPageSize;
        size = Math.min(size, 50);
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) data.add(items.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("type", 1);
        o.addProperty("total", items.size());
        o.addProperty("per_page", size);
        o.addProperty("current_page", page);
        o.addProperty("last_page", Math.max(1, (items.size() + size - 1) / size));
        o.add("page_data", data);
        return o;
    }

    /** HomeBean.PageData. */
    private JsonObject newsJson(JsonObject n) {
        JsonObject o = new JsonObject();
        o.addProperty("news_id", str(n, "id"));
        o.addProperty("news_title", str(n, "title"));
        o.addProperty("news_type", n.get("type").getAsInt());
        o.addProperty("news_author", str(n, "author"));
        o.addProperty("news_addtime", n.get("addtime").getAsLong());
        o.addProperty("news_viewer", n.get("viewer").getAsInt());
        o.addProperty("news_image", str(n, "image"));
        o.addProperty("news_url", baseUrl + "news/" + str(n, "id") + ".html");
        return o;
    }

    /** The news page; each view counts (hotNews orders by it). */
    private void newsPage(HttpExchange ex, String id) throws IOException {
        byte[] page;
        synchronized (this) {
            JsonObject n = newsById.get(id);
            if (n == null) {
                notFound(ex);
                return;
            }
            n.addProperty("viewer", n.get("viewer").getAsInt() + 1);
            String when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(n.get("addtime").getAsLong() * 1000));
            page = Media.html(str(n, "title"), str(n, "image"), str(n, "author") + " · " + when, str(n, "content"));
        }
        send(ex, 200, "text/html; charset=utf-8", page);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject ok(JsonElement data, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("message", message);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    private static JsonObject fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", JsonNull.INSTANCE);
        return o;
    }

    /** DefaultInfoBean / AvatarUrlBean: {info}. */
    private static JsonObject info(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("info", text);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key, int fallback) {
        try {
            return parseInt(str(o, key), fallback);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static boolean isMobile(String s) {
        return s.matches("\\d{11}");
    }

    private static String thirdPartyUid(JsonObject extra) {
        String union = str(extra, "unioinId");
        return union.isEmpty() ? str(extra, "openid") : union;
    }

    private static int sex(String gender) {
        return gender.equals("男") ? 1 : gender.equals("女") ? 2 : 0;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String md5(String s) {
        return hex(digest("MD5", s));
    }

    private static String sha256(String s) {
        return hex(digest("SHA-256", s));
    }

    private static byte[] digest(String algorithm, String s) {
        try {
            return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void log(String line) {
        System.out.println("[newsserver] " + line);
    }
}
