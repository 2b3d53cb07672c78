/*
 * Stand-in for the app's HTTP API (not the real service): one HTTPS server for the five base URLs
 * written in the code — Wall (https://service.example/gt-captcha-api), DiagApi
 * (https://service.example/captcha-api, /api/wall/diag), Feedback (https://api.example/captcha-api,
 * /api/wall/chat), the media origin (https://www.feedback-api.example/gt-captcha-api) and the
 * Updater (https://dl.vendor.example/gtwall/android/). It keeps real state in DATA_DIR/state.json:
 * accounts by e-mail (login codes are "mailed" to DATA_DIR/outbox.txt, DATA_DIR/mail/<address>.txt and printed), device tokens
 * checked in the form "Wall <device id>.<token>", QR login codes issued for a PC and redeemed once,
 * devices with rename/remove, guest access by code + password, rendezvous tickets, the support chat
 * (long poll, read marks, search, issues, profile, avatar, moderation, multipart and
 * presign/PUT/commit uploads, signed media served back with Range), diagnostics tickets with their
 * zip upload, and update files (latest.json made from DATA_DIR/update/release.json and the APK it
 * names, sha256 computed).
 *
 *   java stubs/api/ApiStub.java DATA_DIR [key=value ...]
 *
 * Settings: DATA_DIR/settings.json (made on first start), key=value arguments override them for the run,
 * POST /stub/settings changes them while running. bind (127.0.0.1), port (443), rendezvous
 * (["127.0.0.1:8900"]: the hello reply's rendezvous hosts), rv_ttl (s), staff (owner
 * e-mails), email_domains, chat_limits, secret, hosts_ip (the address DATA_DIR/hosts gives the
 * host names; default bind); as argument only: stdin=exit (stop when stdin closes). The host names reach it through the run's setting
 * (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore=DATA_DIR/trust.p12, password changeit); when
 * DATA_DIR/server.p12 is missing it is made with keytool (SAN = the hosts below) and DATA_DIR/hosts
 * is written for the bind address.
 *
 * The stand-in's own paths (no such paths in the app; for the other stand-ins):
 *   POST /stub/pc/register {email, id?, name, os, version, wake?} → {id, token, pair_key, user}
 *        a PC joins the account of that e-mail; it then calls /api/wall/hello with "Wall id.token"
 *   POST /stub/pc/qr (PC auth) → {code "gwa-…", url "gtwall://login?c=…", expires_in}
 *   POST /stub/pc/access (PC auth) {password, once?, minutes?, off?} → {code}: guest access
 *   POST /stub/rv/ticket {ticket} → {device, user, kind, name, channel_key, expires_at, account[]}
 *   POST /stub/rv/grant {grant} → {did, user, device, key, expires_at}
 *   POST /stub/settings {key: value…} → settings
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class ApiStub {
    static final String[] HOSTS = {"service.example", "api.example", "www.feedback-api.example",
            "api.remote-service.example", "dl.vendor.example", "www.vendor.example"};
    static final String MEDIA = "https://www.feedback-api.example/gt-captcha-api";
    static final SecureRandom RND = new SecureRandom();

    final Path dir;
    final Map<String, Object> settings, saved;
    Map<String, Object> st;
    /** The account's plan, a paid service: always unpaid here; no argument, setting or path changes it. */
    Object plan = Json.parse("{\"active\":false,\"mode\":\"mixed\"}");

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/api/ApiStub.java DATA_DIR [key=value ...]");
            System.exit(2);
        }
        Map<String, Object> over = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) over.put(args[i].substring(0, eq), value(args[i].substring(eq + 1)));
        }
        ApiStub s = new ApiStub(Paths.get(args[0]), over);
        s.start();
    }

    static Object value(String v) {
        try { return Json.parse(v); } catch (RuntimeException e) { return v; }
    }

    ApiStub(Path dir, Map<String, Object> over) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
        Path sp = dir.resolve("settings.json");
        settings = Files.exists(sp) ? Json.map(Json.parse(Files.readString(sp))) : new LinkedHashMap<>();
        Map<String, Object> defaults = Json.map(Json.parse("{\"bind\":\"127.0.0.1\",\"port\":443,"
                + "\"rendezvous\":[\"127.0.0.1:8900\"],\"rv_ttl\":7200,"
                + "\"staff\":[],\"email_domains\":[\"qq.com\",\"foxmail.com\",\"163.com\",\"126.com\",\"yeah.net\","
                + "\"sina.com\",\"sina.cn\",\"sohu.com\",\"aliyun.com\",\"139.com\",\"189.cn\",\"wo.cn\",\"21cn.com\",\"tom.com\"],"
                + "\"chat_limits\":{\"image_max\":10485760,\"file_max\":20971520,\"text_max\":1000,\"send_interval_ms\":1000,"
                + "\"recall_seconds\":120,\"direct_upload\":true,\"voice\":true,\"voice_max\":3145728,\"voice_seconds\":60}}"));
        defaults.forEach(settings::putIfAbsent);
        settings.putIfAbsent("secret", hex(16));
        Files.writeString(sp, Json.str(settings));
        saved = new LinkedHashMap<>(settings);
        settings.putAll(over);
        Path state = dir.resolve("state.json");
        st = Files.exists(state) ? Json.map(Json.parse(Files.readString(state))) : new LinkedHashMap<>();
        for (String k : new String[]{"seq", "users", "devices", "codes", "qr", "grants", "tickets", "issues",
                "diag", "uploads", "chat"}) st.putIfAbsent(k, new LinkedHashMap<>());
        st.putIfAbsent("messages", new ArrayList<>());
    }

    void start() throws Exception {
        String bind = String.valueOf(settings.get("bind"));
        Path ks = dir.resolve("server.p12");
        if (!Files.exists(ks)) makeCert(dir);
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost\n::1 localhost\n"
                + settings.getOrDefault("hosts_ip", bind) + " " + String.join(" ", HOSTS) + "\n");
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { k.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, (int) num(settings.get("port"))), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        server.start();
        System.out.println("api stand-in on " + bind + ":" + settings.get("port") + ", data " + dir);
        System.out.flush();
        if ("exit".equals(settings.get("stdin"))) {
            // stdin=exit: ends with the process that started it (its stdin closes)
            Thread t = new Thread(() -> {
                try { while (System.in.read() >= 0) { } } catch (IOException ignored) { }
                System.exit(0);
            });
            t.setDaemon(true);
            t.start();
        }
    }

    /** The certificate for the code's host names (keytool of this JDK; server.p12 + trust.p12). */
    static void makeCert(Path dir) throws IOException, InterruptedException {
        String kt = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        String ks = dir.resolve("server.p12").toString(), crt = dir.resolve("api.crt").toString();
        Files.deleteIfExists(dir.resolve("trust.p12"));
        for (String[] cmd : new String[][]{
                {kt, "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=api stand-in", "-ext", san.toString(), "-keystore", ks, "-storetype", "PKCS12",
                        "-storepass", "changeit", "-keypass", "changeit"},
                {kt, "-exportcert", "-rfc", "-alias", "api", "-keystore", ks, "-storepass", "changeit", "-file", crt},
                {kt, "-importcert", "-noprompt", "-alias", "api", "-file", crt, "-keystore",
                        dir.resolve("trust.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit"}}) {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + cmd[1]);
        }
    }

    // ---- request plumbing ----

    static final class Req {
        HttpExchange x;
        String method, path;
        Map<String, String> q = new HashMap<>();
        byte[] body;
        Map<String, Object> json;
        Map<String, Object> dev;   // device of a valid Authorization
        Map<String, Object> user;

        String s(String k) { Object v = json.get(k); return v == null ? "" : String.valueOf(v); }
        long n(String k) { Object v = json.get(k); return v instanceof Number ? ((Number) v).longValue() : parseLong(String.valueOf(v)); }
        long qn(String k) { return parseLong(q.getOrDefault(k, "0")); }
    }

    static final class Reply extends RuntimeException {
        final int status;
        final Map<String, Object> body;
        Reply(int status, Map<String, Object> body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    static Reply fail(int status, String error, String message) {
        return new Reply(status, obj("success", false, "error", error, "message", message));
    }

    void handle(HttpExchange x) throws IOException {
        Req r = new Req();
        r.x = x;
        r.method = x.getRequestMethod();
        String raw = x.getRequestURI().getRawPath();
        String query = x.getRequestURI().getRawQuery();
        if (query != null) for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) r.q.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
        }
        int status;
        Object out;
        try {
            r.body = x.getRequestBody().readAllBytes();
            int api = raw.indexOf("/api/wall/");
            if (raw.startsWith("/gtwall/android/")) {
                update(r, raw.substring("/gtwall/android/".length()));
                return;
            }
            if (api >= 0 && (raw.startsWith("/gt-captcha-api/") || raw.startsWith("/captcha-api/"))) {
                r.path = raw.substring(api + "/api/wall".length());
            } else if (raw.startsWith("/stub/")) {
                r.path = raw;
            } else throw fail(404, "not_found", "没有这个接口");
            if (r.path.startsWith("/chat/media/") || r.path.startsWith("/chat/put/") || r.path.startsWith("/diag/put/")) {
                media(r);
                return;
            }
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            r.json = r.body.length > 0 && ct != null && ct.startsWith("application/json")
                    ? Json.map(Json.parse(new String(r.body, StandardCharsets.UTF_8))) : new LinkedHashMap<>();
            synchronized (this) {
                r.dev = auth(x.getRequestHeaders().getFirst("Authorization"));
                r.user = r.dev == null ? null : users().get(str(r.dev.get("user")));
                out = route(r);
                save();
            }
            status = 200;
        } catch (Reply e) {
            status = e.status;
            out = e.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 400;
            out = obj("success", false, "error", "bad_request", "message", String.valueOf(e.getMessage()));
        }
        System.out.println(r.method + " " + raw + " " + status);
        send(x, status, "application/json; charset=utf-8", Json.str(out).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    Map<String, Object> auth(String h) {
        if (h == null || !h.startsWith("Wall ")) return null;
        String v = h.substring(5);
        int dot = v.indexOf('.');
        if (dot <= 0) return null;
        Map<String, Object> d = devices().get(v.substring(0, dot));
        return d != null && v.substring(dot + 1).equals(d.get("token")) && !"".equals(d.get("token")) ? d : null;
    }

    Req need(Req r) {
        if (r.dev == null || r.user == null) throw fail(401, "auth", "登录状态失效了");
        return r;
    }

    Object route(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/stub/")) return stub(r, p);
        if (p.startsWith("/chat/")) return chat(need(r), p.substring(5));
        if (p.startsWith("/diag/")) return diag(need(r), p.substring(5));
        switch (p) {
            case "/login/email/code": return emailCode(r);
            case "/login/email": return emailLogin(r);
            case "/login/app": return appLogin(r);
            case "/hello": return hello(need(r));
            case "/logout": devices().remove(str(need(r).dev.get("id"))); return ok();
            case "/device/rename": {
                Map<String, Object> d = ownDevice(need(r), r.s("id"));
                String name = r.s("name").trim();
                if (name.isEmpty() || name.length() > 32) return obj("success", false, "message", "名字不对");
                d.put("name", name);
                d.put("named", true);   // the phone's name stays over the PC's own at its next hello
                return ok();
            }
            case "/device/remove": {
                devices().remove(str(ownDevice(need(r), r.s("id")).get("id")));
                return ok();
            }
            case "/access/connect": return guest(need(r));
        }
        throw fail(404, "not_found", "没有这个接口");
    }

    Map<String, Object> ownDevice(Req r, String id) {
        Map<String, Object> d = devices().get(id);
        if (d == null || !d.get("user").equals(r.dev.get("user"))) throw new Reply(200, obj("success", false, "message", "没有这台设备"));
        return d;
    }

    // ---- accounts ----

    Object emailCode(Req r) throws IOException {
        String email = r.s("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]+")) return obj("success", false, "error", "bad_email");
        List<?> domains = (List<?>) settings.get("email_domains");
        if (!domains.isEmpty() && !domains.contains(email.substring(email.indexOf('@') + 1)))
            return obj("success", false, "error", "bad_domain");
        Map<String, Object> c = sub(sub(st, "codes"), email);
        // one code a minute while the last one is still unused
        long now = System.currentTimeMillis(), wait = 60_000 - (now - num(c.getOrDefault("at", 0)));
        if (wait > 0 && c.get("code") != null) return obj("success", false, "error", "rate_limited", "retry_in", (wait + 999) / 1000);
        String code = String.format("%06d", RND.nextInt(1_000_000));
        c.put("code", code); c.put("at", now); c.put("tries", 0);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)) + " to " + email + " code " + code + "\n";
        Files.writeString(dir.resolve("outbox.txt"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Files.createDirectories(dir.resolve("mail"));
        Files.writeString(dir.resolve("mail").resolve(email + ".txt"), code); // the address's newest mail
        System.out.print("mail: " + line);
        return obj("success", true, "email", email, "interval", 60);
    }

    Object emailLogin(Req r) {
        String email = r.s("email").trim().toLowerCase(Locale.ROOT);
        Map<String, Object> c = sub(st, "codes").containsKey(email) ? sub(sub(st, "codes"), email) : null;
        if (c == null || c.get("code") == null || System.currentTimeMillis() - num(c.get("at")) > 10 * 60_000)
            return obj("success", false, "error", "bad_code");
        if (!c.get("code").equals(r.s("code"))) {
            c.put("tries", num(c.get("tries")) + 1);
            if (num(c.get("tries")) >= 5) { c.remove("code"); return obj("success", false, "error", "too_many"); }
            return obj("success", false, "error", "bad_code");
        }
        c.remove("code");
        if (!r.s("device_id").matches("[0-9a-f]{32}")) return obj("success", false, "error", "bad_request", "message", "设备 ID 不对");
        return obj("success", true, "device_token", join(account(email), r, "phone"));
    }

    Map<String, Object> account(String email) {
        for (Object u : users().values()) if (email.equals(((Map<?, ?>) u).get("email"))) return Json.map(u);
        long id = next("user");
        Map<String, Object> u = obj("id", id, "email", email, "nickname", email.substring(0, email.indexOf('@')),
                "code", "u" + id, "read", 0, "banned_until", 0);
        users().put(String.valueOf(id), u);
        return u;
    }

    /** Puts the requesting device on the account and gives it a new token. */
    String join(Map<String, Object> user, Req r, String kind) {
        String id = r.s("device_id").isEmpty() ? r.s("id") : r.s("device_id");
        Map<String, Object> d = devices().get(id);
        if (d == null || !d.get("user").equals(user.get("id"))) {
            d = obj("id", id, "pair_key", hex(32), "kind", kind);
            devices().put(id, d);
        }
        d.put("user", user.get("id"));
        d.put("name", r.s("name")); d.put("os", r.s("os")); d.put("version", r.s("version"));
        d.put("last_seen", now());
        if (r.json.get("wake") != null) d.put("wake", r.json.get("wake"));
        String token = hex(32);
        d.put("token", token);
        return token;
    }

    Object appLogin(Req r) {
        Map<String, Object> c = Json.map(sub(st, "qr").get(r.s("code")));
        if (c == null) return obj("success", false, "error", "bad_code", "message", "不认识这个登录码");
        if (Boolean.TRUE.equals(c.get("used"))) return obj("success", false, "error", "used");
        if (System.currentTimeMillis() > num(c.get("expires_at"))) return obj("success", false, "error", "expired");
        if (!r.s("device_id").matches("[0-9a-f]{32}")) return obj("success", false, "error", "bad_request");
        c.put("used", true);
        return obj("success", true, "device_token", join(users().get(str(c.get("user"))), r, "phone"));
    }

    Object hello(Req r) {
        Map<String, Object> d = r.dev;
        if (!r.s("name").isEmpty() && d.get("named") == null) d.put("name", r.s("name"));
        if (!r.s("os").isEmpty()) d.put("os", r.s("os"));
        if (!r.s("version").isEmpty()) d.put("version", r.s("version"));
        d.put("last_seen", now());
        List<Object> list = new ArrayList<>();
        for (Object o : devices().values()) {
            Map<String, Object> e = Json.map(o);
            if (!e.get("user").equals(d.get("user"))) continue;
            Map<String, Object> v = obj("id", e.get("id"), "name", e.get("name"), "os", e.get("os"),
                    "version", e.get("version"), "last_seen", e.get("last_seen"), "self", e == d, "pair_key", e.get("pair_key"));
            if (e.get("wake") != null) v.put("wake", e.get("wake"));
            list.add(v);
        }
        long ttl = num(settings.get("rv_ttl"));
        String ticket = hex(24), ck = hex(32);
        Map<String, Object> tickets = sub(st, "tickets");
        tickets.values().removeIf(t -> num(((Map<?, ?>) t).get("expires_at")) < System.currentTimeMillis());
        tickets.put(ticket, obj("device", d.get("id"), "user", d.get("user"), "channel_key", ck,
                "expires_at", System.currentTimeMillis() + ttl * 1000));
        return obj("success", true, "user", obj("id", r.user.get("id"), "nickname", r.user.get("nickname")),
                "plan", plan, "devices", list,
                "rendezvous", obj("ticket", ticket, "channel_key", ck, "hosts", settings.get("rendezvous"), "expires_in", ttl));
    }

    Object guest(Req r) {
        String code = r.s("code").trim();
        Map<String, Object> pc = null;
        for (Object o : devices().values()) {
            Map<String, Object> a = Json.map(Json.map(o).get("access"));
            if (a != null && code.equals(a.get("code"))) pc = Json.map(o);
        }
        if (pc == null) return obj("success", false, "error", "wrong");
        Map<String, Object> a = Json.map(pc.get("access"));
        long now = System.currentTimeMillis();
        if (pc == r.dev) return obj("success", false, "error", "self");
        if (num(a.getOrDefault("locked_until", 0)) > now) return obj("success", false, "error", "locked");
        if (Boolean.TRUE.equals(a.get("off")) || a.get("password") == null) return obj("success", false, "error", "off");
        if (!a.get("password").equals(r.s("password"))) {
            a.put("wrong", num(a.getOrDefault("wrong", 0)) + 1);
            if (num(a.get("wrong")) >= 5) { a.put("wrong", 0); a.put("locked_until", now + 10 * 60_000); return obj("success", false, "error", "locked"); }
            return obj("success", false, "error", "wrong");
        }
        if (num(a.getOrDefault("expires_at", 0)) > 0 && num(a.get("expires_at")) < now) return obj("success", false, "error", "expired");
        if (Boolean.TRUE.equals(a.get("once")) && Boolean.TRUE.equals(a.get("used"))) return obj("success", false, "error", "used");
        a.put("used", true);
        a.put("wrong", 0);
        String grant = hex(16), key = hex(32);
        long exp = now / 1000 + 12 * 3600;
        sub(st, "grants").put(grant, obj("did", pc.get("id"), "user", r.user.get("id"), "device", r.dev.get("id"),
                "key", key, "expires_at", exp));
        return obj("success", true, "did", pc.get("id"), "key", key, "grant", grant, "name", pc.get("name"), "expires_at", exp);
    }

    /** The stand-in's own paths, for the stand-in PC and the rendezvous stand-in. */
    Object stub(Req r, String p) throws IOException {
        switch (p) {
            case "/stub/pc/register": {
                String email = r.s("email").trim().toLowerCase(Locale.ROOT);
                if (!email.contains("@") || !r.s("id").matches("[0-9a-f]{32}")) throw fail(400, "bad_request", "email, id (32 hex)");
                Map<String, Object> u = account(email);
                String token = join(u, r, "pc");
                return obj("success", true, "id", r.s("id"), "token", token, "pair_key", devices().get(r.s("id")).get("pair_key"), "user", u.get("id"));
            }
            case "/stub/pc/qr": {
                need(r);
                String code = "gwa-" + hex(16);
                sub(st, "qr").put(code, obj("user", r.user.get("id"), "pc", r.dev.get("id"), "expires_at", System.currentTimeMillis() + 300_000));
                return obj("success", true, "code", code, "url", "gtwall://login?c=" + code, "expires_in", 300);
            }
            case "/stub/pc/access": {
                Map<String, Object> a = sub(need(r).dev, "access");
                a.putIfAbsent("code", String.valueOf(100_000_000 + RND.nextInt(900_000_000)));
                if (r.json.containsKey("password")) { a.put("password", r.s("password")); a.put("used", false); }
                a.put("once", Boolean.TRUE.equals(r.json.get("once")));
                a.put("off", Boolean.TRUE.equals(r.json.get("off")));
                a.put("expires_at", r.n("minutes") > 0 ? System.currentTimeMillis() + r.n("minutes") * 60_000 : 0);
                return obj("success", true, "code", a.get("code"));
            }
            case "/stub/rv/ticket": {
                Map<String, Object> t = Json.map(sub(st, "tickets").get(r.s("ticket")));
                if (t == null || num(t.get("expires_at")) < System.currentTimeMillis()) return obj("success", false, "error", "ticket");
                Map<String, Object> d = devices().get(str(t.get("device")));
                if (d == null) return obj("success", false, "error", "ticket");
                List<Object> account = new ArrayList<>();
                for (Object o : devices().values()) if (Json.map(o).get("user").equals(d.get("user"))) account.add(Json.map(o).get("id"));
                return obj("success", true, "device", d.get("id"), "user", d.get("user"), "kind", d.get("kind"), "name", d.get("name"),
                        "channel_key", t.get("channel_key"), "expires_at", t.get("expires_at"), "account", account);
            }
            case "/stub/rv/grant": {
                Map<String, Object> g = Json.map(sub(st, "grants").get(r.s("grant")));
                if (g == null || num(g.get("expires_at")) * 1000 < System.currentTimeMillis()) return obj("success", false, "error", "grant");
                Map<String, Object> out = new LinkedHashMap<>(g);
                out.put("success", true);
                return out;
            }
            case "/stub/settings": {
                r.json.forEach((k, v) -> { if (!k.equals("bind") && !k.equals("port")) { settings.put(k, v); saved.put(k, v); } });
                Files.writeString(dir.resolve("settings.json"), Json.str(saved));
                return obj("success", true, "settings", settings);
            }
        }
        throw fail(404, "not_found", "没有这个接口");
    }

    // ---- chat ----

    Map<String, Object> chatState() {
        Map<String, Object> c = sub(st, "chat");
        c.putIfAbsent("settings", obj("notice", "", "notice_time", 0, "mute_all", false, "mute_all_until", 0,
                "admin_media_only", false, "version", 1));
        c.putIfAbsent("issue_ver", 0);
        return c;
    }

    String role(Map<String, Object> u) {
        return ((List<?>) settings.get("staff")).contains(u.get("email")) ? "owner" : "";
    }

    Map<String, Object> profile(Map<String, Object> u) {
        return obj("sender", u.get("code"), "nickname", u.get("nickname"), "role", role(u),
                "avatar", u.get("avatar") == null ? "" : mediaUrl("/chat/media/" + u.get("avatar") + "/avatar.jpg"));
    }

    List<Map<String, Object>> msgs() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<?>) st.get("messages")) out.add(Json.map(o));
        return out;
    }

    /** A message as the requester sees it. */
    Map<String, Object> view(Map<String, Object> m, Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>(m);
        v.remove("user");
        Map<String, Object> from = users().get(str(m.get("user")));
        if (from != null) { v.put("nickname", from.get("nickname")); v.put("avatar", profile(from).get("avatar")); v.put("role", role(from)); }
        v.put("mine", u.get("id").equals(m.get("user")));
        List<?> men = (List<?>) m.get("mentions");
        Map<String, Object> quoted = m.get("reply") == null ? null : find(num(Json.map(m.get("reply")).get("id")));
        v.put("at_me", !Boolean.TRUE.equals(v.get("mine")) && (men != null && men.contains(u.get("code"))
                || quoted != null && u.get("id").equals(quoted.get("user"))));
        if (m.get("reply") != null) {
            Map<String, Object> rp = obj("id", Json.map(m.get("reply")).get("id"), "gone", quoted == null || quoted.get("deleted") != null);
            if (quoted != null && quoted.get("deleted") == null) { rp.put("text", quoted.get("text")); rp.put("sender", quoted.get("sender")); }
            v.put("reply", rp);
        }
        if (m.get("issue") != null) {
            Map<String, Object> is = Json.map(sub(st, "issues").get(str(m.get("issue"))));
            if (is != null) v.put("issue", obj("id", is.get("id"), "status", is.get("status"), "title", is.get("title"),
                    "count", ((List<?>) is.get("msg_ids")).size(), "version", is.get("version"), "fix_platform", is.get("fix_platform")));
        }
        return v;
    }

    Map<String, Object> find(long id) {
        for (Map<String, Object> m : msgs()) if (num(m.get("id")) == id) return m;
        return null;
    }

    boolean visible(Map<String, Object> m) {
        return m.get("deleted") == null && !"delete".equals(m.get("kind"));
    }

    List<Object> page(Map<String, Object> u, java.util.function.Predicate<Map<String, Object>> pick, boolean newest, int limit, boolean[] more) {
        List<Map<String, Object>> all = msgs();
        if (newest) Collections.reverse(all);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : all) {
            if (!pick.test(m)) continue;
            if (out.size() == limit) { more[0] = true; break; }
            out.add(view(m, u));
        }
        if (newest) Collections.reverse(out);
        return out;
    }

    Map<String, Object> post(Map<String, Object> u, String kind, String text) {
        long id = next("msg");
        Map<String, Object> m = obj("id", id, "time", System.currentTimeMillis(), "kind", kind, "text", text,
                "sender", u.get("code"), "user", u.get("id"));
        ((List<Object>) st.get("messages")).add(m);
        notifyAll();
        return m;
    }

    void canSend(Map<String, Object> u, boolean media) {
        long now = System.currentTimeMillis();
        Map<String, Object> s = Json.map(chatState().get("settings"));
        boolean staff = !role(u).isEmpty();
        if (num(u.get("banned_until")) > now) throw new Reply(200, obj("success", false, "error", "muted", "until", u.get("banned_until")));
        if (!staff && Boolean.TRUE.equals(s.get("mute_all")) && (num(s.get("mute_all_until")) <= 0 || num(s.get("mute_all_until")) > now))
            throw new Reply(200, obj("success", false, "error", "muted_all"));
        if (media && !staff && Boolean.TRUE.equals(s.get("admin_media_only"))) throw new Reply(200, obj("success", false, "error", "forbidden"));
        long gap = num(Json.map(settings.get("chat_limits")).get("send_interval_ms"));
        if (now - num(u.getOrDefault("sent_at", 0)) < gap) throw new Reply(200, obj("success", false, "error", "rate_limited"));
        u.put("sent_at", now);
    }

    void staff(Req r) {
        if (role(r.user).isEmpty()) throw new Reply(200, obj("success", false, "error", "forbidden"));
    }

    Object chat(Req r, String p) throws IOException {
        Map<String, Object> u = r.user, c = chatState(), cs = Json.map(c.get("settings"));
        Map<String, Object> limits = Json.map(settings.get("chat_limits"));
        switch (p) {
            case "/me": {
                long unread = 0; boolean atMe = false;
                for (Map<String, Object> m : msgs()) {
                    if (visible(m) && num(m.get("id")) > num(u.get("read")) && !u.get("id").equals(m.get("user"))) {
                        unread++;
                        atMe |= Boolean.TRUE.equals(view(m, u).get("at_me"));
                    }
                }
                return obj("success", true, "latest_id", seq("msg"),
                        "profile", profile(u), "role", role(u), "settings", cs, "limits", limits, "unread", unread, "at_me", atMe,
                        "convs", List.of(obj("peer", "", "unread", unread, "at_me", atMe)),
                        "ai", obj("sender", "issues", "nickname", "问题记录", "features", List.of("issues"), "quick", List.of(),
                                "issue_counts", counts(u, false), "issue_ver", c.get("issue_ver")),
                        "banned_until", u.get("banned_until"));
            }
            case "/messages": {
                if (r.method.equals("POST")) {
                    String text = r.s("text").trim();
                    if (text.isEmpty() || text.length() > num(limits.get("text_max"))) return obj("success", false, "error", "bad_request", "message", "文字太长或是空的");
                    canSend(u, false);
                    Map<String, Object> m = post(u, "text", text);
                    if (r.json.get("mentions") != null) m.put("mentions", r.json.get("mentions"));
                    if (r.n("reply_id") > 0) m.put("reply", obj("id", r.n("reply_id")));
                    return obj("success", true, "id", m.get("id"), "message", view(m, u));
                }
                boolean[] more = {false};
                if (r.q.containsKey("around")) {
                    long id = r.qn("around"), half = Math.max(1, r.qn("limit") / 2);
                    boolean[] mb = {false}, ma = {false};
                    List<Object> out = page(u, m -> visible(m) && num(m.get("id")) < id, true, (int) half, mb);
                    out.addAll(page(u, m -> visible(m) && num(m.get("id")) >= id, false, (int) half, ma));
                    return obj("success", true, "messages", out, "more_before", mb[0], "more_after", ma[0]);
                }
                if (r.q.containsKey("before")) {
                    long before = r.qn("before");
                    return obj("success", true, "messages", page(u, m -> visible(m) && num(m.get("id")) < before, true, 50, more));
                }
                if (!r.q.containsKey("after")) return obj("success", true, "messages", page(u, this::visible, true, 50, more), "latest_id", seq("msg"));
                long after = r.qn("after");
                long deadline = System.currentTimeMillis() + 20_000;
                boolean wait = "1".equals(r.q.get("wait"));
                while (wait && seq("msg") <= after && num(cs.get("version")) == r.qn("v")
                        && (!r.q.containsKey("iv") || num(c.get("issue_ver")) == r.qn("iv"))) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) break;
                    try { wait(left); } catch (InterruptedException e) { break; }
                }
                Map<String, Object> out = obj("success", true, "messages",
                        page(u, m -> num(m.get("id")) > after && m.get("deleted") == null, false, (int) Math.max(1, r.q.containsKey("limit") ? r.qn("limit") : 100), more),
                        "typing_ver", 0, "typing", List.of());
                if (num(cs.get("version")) != r.qn("v")) out.put("settings", cs);
                out.put("issue_ver", c.get("issue_ver"));
                if (r.q.containsKey("iv")) {
                    long iv = r.qn("iv");
                    boolean[] im = {false};
                    out.put("issues", issueList(u, i -> num(i.get("ver")) > iv, Long.MAX_VALUE, 30, im));
                    out.put("issues_more", im[0]);
                }
                return out;
            }
            case "/read":
                u.put("read", Math.max(num(u.get("read")), r.n("id")));
                return ok();
            case "/members": {
                List<Object> out = new ArrayList<>();
                for (Object o : users().values()) {
                    Map<String, Object> m = Json.map(o), pr = profile(m);
                    pr.put("code", m.get("code"));
                    pr.put("banned_until", m.get("banned_until"));
                    out.add(pr);
                }
                return obj("success", true, "members", out);
            }
            case "/search": {
                String q = r.q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                long before = r.q.containsKey("before") ? r.qn("before") : Long.MAX_VALUE;
                boolean[] more = {false};
                List<Object> out = page(u, m -> visible(m) && num(m.get("id")) < before && !q.isEmpty()
                        && (str(m.get("text")).toLowerCase(Locale.ROOT).contains(q)
                        || m.get("file") != null && str(Json.map(m.get("file")).get("name")).toLowerCase(Locale.ROOT).contains(q)),
                        true, (int) Math.max(1, r.qn("limit")), more);
                Collections.reverse(out);
                return obj("success", true, "messages", out, "more", more[0]);
            }
            case "/profile": {
                String name = r.s("nickname").trim();
                if (name.isEmpty() || name.length() > 20) return obj("success", false, "error", "bad_request", "message", "昵称不对");
                u.put("nickname", name);
                return obj("success", true, "profile", profile(u));
            }
            case "/avatar": {
                Map<String, Object> f = store(multipart(r).get("file"), "avatar.jpg", "image/jpeg", 2 << 20);
                u.put("avatar", f.get("id"));
                return obj("success", true, "profile", profile(u));
            }
            case "/delete": {
                Map<String, Object> m = find(r.n("id"));
                if (m == null || !visible(m)) return obj("success", false, "error", "not_found");
                boolean own = u.get("id").equals(m.get("user"))
                        && System.currentTimeMillis() - num(m.get("time")) < num(limits.get("recall_seconds")) * 1000;
                if (!own) staff(r);
                m.put("deleted", true);
                post(u, "delete", "").put("delete_id", m.get("id"));
                return ok();
            }
            case "/ban": case "/unban": {
                staff(r);
                Map<String, Object> who = null;
                for (Object o : users().values()) if (r.s("user").equals(Json.map(o).get("code"))) who = Json.map(o);
                if (who == null) return obj("success", false, "error", "not_found");
                long until = p.equals("/ban") ? System.currentTimeMillis() + r.n("minutes") * 60_000 : 0;
                who.put("banned_until", until);
                return obj("success", true, "until", until);
            }
            case "/mute_all": case "/notice": {
                staff(r);
                if (p.equals("/notice")) { cs.put("notice", r.s("text")); cs.put("notice_time", System.currentTimeMillis()); }
                else {
                    cs.put("mute_all", Boolean.TRUE.equals(r.json.get("on")));
                    cs.put("mute_all_until", r.n("minutes") > 0 ? System.currentTimeMillis() + r.n("minutes") * 60_000 : 0);
                }
                cs.put("version", num(cs.get("version")) + 1);
                notifyAll();
                return obj("success", true, "settings", cs);
            }
            case "/upload": {
                Map<String, Map<String, Object>> parts = multipart(r);
                Map<String, Object> fields = parts.get("");
                String kind = str(fields.get("kind"));
                canSend(u, true);
                Map<String, Object> file = parts.get("file");
                if (file == null) return obj("success", false, "error", "bad_file");
                Map<String, Object> f = store(file, str(file.get("filename")), str(file.get("type")), max(kind, limits));
                Map<String, Object> thumb = parts.get("thumb") == null ? null : store(parts.get("thumb"), "thumb.webp", "image/webp", 1 << 20);
                return fileMessage(u, kind, f, thumb, parseLong(str(fields.get("w"))), parseLong(str(fields.get("h"))), parseLong(str(fields.get("duration"))));
            }
            case "/upload/presign": {
                if (!Boolean.TRUE.equals(limits.get("direct_upload"))) return obj("success", false, "error", "direct_unavailable");
                String kind = r.s("kind");
                if (r.n("size") > max(kind, limits)) return obj("success", false, "error", "too_large");
                canSend(u, true);
                Map<String, Object> up = slot(u, r.s("name"), r.s("type"), r.n("size"), r.s("sha256"), "/chat/put/");
                up.put("kind", kind);
                up.put("duration", r.n("duration"));
                Map<String, Object> out = obj("success", true, "upload", slotReply(up, "/chat/put/"));
                Map<String, Object> th = Json.map(r.json.get("thumb"));
                if (th != null) out.put("thumb", slotReply(slot(u, "thumb.webp", "image/webp", num(th.get("size")), "", "/chat/put/"), "/chat/put/"));
                return out;
            }
            case "/upload/commit": {
                Map<String, Object> up = Json.map(sub(st, "uploads").get(r.s("id")));
                if (up == null || !u.get("id").equals(up.get("user")) || !Boolean.TRUE.equals(up.get("done")))
                    return obj("success", false, "error", "bad_file");
                Map<String, Object> th = Json.map(sub(st, "uploads").get(r.s("thumb_id")));
                sub(st, "uploads").remove(r.s("id"));
                return fileMessage(u, str(up.get("kind")), up, th != null && Boolean.TRUE.equals(th.get("done")) ? th : null,
                        r.n("w"), r.n("h"), num(up.get("duration")));
            }
            case "/issues": {
                if (r.q.containsKey("id")) {
                    Map<String, Object> is = Json.map(sub(st, "issues").get(r.q.get("id")));
                    if (is == null) return obj("success", false, "error", "not_found");
                    List<Object> links = new ArrayList<>();
                    for (Object id : (List<?>) is.get("msg_ids")) {
                        Map<String, Object> m = find(num(id));
                        if (m == null) continue;
                        Map<String, Object> v = view(m, u);
                        links.add(obj("msg_id", id, "kind", v.get("kind"), "text", v.get("text"), "nickname", v.get("nickname"),
                                "time", v.get("time"), "gone", m.get("deleted") != null, "role", v.get("role"), "sender", v.get("sender")));
                    }
                    return obj("success", true, "issue", is, "links", links);
                }
                String status = r.q.getOrDefault("status", "all"), q = r.q.getOrDefault("q", "");
                boolean mine = "1".equals(r.q.get("mine"));
                long before = r.q.containsKey("before") ? r.qn("before") : Long.MAX_VALUE;
                boolean[] more = {false};
                List<Object> list = issueList(u, i -> (status.equals("all") || status.equals(i.get("status"))
                        || status.equals("active") && ("open".equals(i.get("status")) || "doing".equals(i.get("status"))))
                        && (!mine || mineIssue(i, u)) && str(i.get("title")).contains(q), before, (int) Math.max(1, r.qn("limit")), more);
                return obj("success", true, "issues", list, "counts", counts(u, mine), "more", more[0]);
            }
            case "/issues/create": case "/issues/update": case "/issues/link": return issuePost(r, p, c);
        }
        throw fail(404, "not_found", "没有这个接口");
    }

    static long max(String kind, Map<String, Object> limits) {
        return num(limits.get("image".equals(kind) ? "image_max" : "voice".equals(kind) ? "voice_max" : "file_max"));
    }

    Map<String, Object> fileMessage(Map<String, Object> u, String kind, Map<String, Object> f, Map<String, Object> thumb, long w, long h, long duration) {
        Map<String, Object> m = post(u, "image".equals(kind) ? "image" : "file", "");
        Map<String, Object> file = obj("name", f.get("name"), "url", mediaUrl("/chat/media/" + f.get("id") + "/" + safe(str(f.get("name")))),
                "type", f.get("type"), "size", f.get("size"));
        if (thumb != null) file.put("thumb", mediaUrl("/chat/media/" + thumb.get("id") + "/thumb.webp"));
        if (w > 0 && h > 0) { file.put("w", w); file.put("h", h); }
        if ("voice".equals(kind)) { file.put("voice", true); file.put("duration", duration); }
        m.put("file", file);
        return obj("success", true, "id", m.get("id"), "message", view(m, u));
    }

    boolean mineIssue(Map<String, Object> i, Map<String, Object> u) {
        for (Object id : (List<?>) i.get("msg_ids")) { Map<String, Object> m = find(num(id)); if (m != null && u.get("id").equals(m.get("user"))) return true; }
        return false;
    }

    Map<String, Object> counts(Map<String, Object> u, boolean mine) {
        Map<String, Object> out = obj("open", 0, "doing", 0, "solved", 0, "closed", 0);
        for (Object o : sub(st, "issues").values()) {
            Map<String, Object> i = Json.map(o);
            if (!mine || mineIssue(i, u)) out.merge(str(i.get("status")), 1L, (a, b) -> num(a) + num(b));
        }
        return out;
    }

    List<Object> issueList(Map<String, Object> u, java.util.function.Predicate<Map<String, Object>> pick, long before, int limit, boolean[] more) {
        List<Object> out = new ArrayList<>();
        List<Object> all = new ArrayList<>(sub(st, "issues").values());
        Collections.reverse(all);
        for (Object o : all) {
            Map<String, Object> i = Json.map(o);
            if (num(i.get("id")) >= before || !pick.test(i)) continue;
            if (out.size() == limit) { more[0] = true; break; }
            out.add(i);
        }
        return out;
    }

    Object issuePost(Req r, String p, Map<String, Object> c) {
        staff(r);
        Map<String, Object> issues = sub(st, "issues"), is;
        long now = System.currentTimeMillis();
        if (p.equals("/issues/create")) {
            Map<String, Object> m = find(r.n("msg_id"));
            if (m == null || !visible(m)) return obj("success", false, "error", "not_found");
            String title = r.s("title").isEmpty() ? str(m.get("text")) : r.s("title");
            if (title.isEmpty()) title = "问题";
            Map<String, Object> from = users().get(str(m.get("user")));
            Map<String, Object> dev = null;
            for (Object o : devices().values()) if (Json.map(o).get("user").equals(m.get("user"))) dev = Json.map(o);
            long id = next("issue");
            is = obj("id", id, "status", "open", "title", title.length() > 40 ? title.substring(0, 40) : title, "version", "",
                    "fix_platform", "", "platform", dev == null ? "" : dev.get("os"), "client_version", dev == null ? "" : dev.get("version"),
                    "category", "", "source", "staff", "nickname", from == null ? "" : from.get("nickname"), "time", now, "dup_of", 0,
                    "msg_ids", new ArrayList<>(List.of(m.get("id"))));
            issues.put(String.valueOf(id), is);
            m.put("issue", id);
        } else {
            is = Json.map(issues.get(r.s("id")));
            if (is == null) return obj("success", false, "error", "not_found");
            if (p.equals("/issues/link")) {
                Map<String, Object> m = find(r.n("msg_id"));
                if (m == null) return obj("success", false, "error", "not_found");
                List<Object> ids = (List<Object>) is.get("msg_ids");
                if (!ids.contains(m.get("id")) && ids.size() < 200) ids.add(m.get("id"));
                m.put("issue", is.get("id"));
            } else {
                String status = r.s("status");
                if (!status.isEmpty() && !List.of("open", "doing", "solved", "closed").contains(status)) return obj("success", false, "error", "bad_request");
                for (String k : new String[]{"status", "title", "version", "fix_platform", "dup_of"})
                    if (r.json.containsKey(k)) is.put(k, r.json.get(k));
            }
        }
        c.put("issue_ver", num(c.get("issue_ver")) + 1);
        is.put("ver", c.get("issue_ver"));
        is.put("last_time", now);
        is.put("count", ((List<?>) is.get("msg_ids")).size());
        notifyAll();
        return obj("success", true, "issue", is);
    }

    // ---- files: uploads, media, PUT slots ----

    Map<String, Map<String, Object>> multipart(Req r) {
        String ct = r.x.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) throw fail(400, "bad_request", "not multipart");
        byte[] sep = ("--" + ct.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Map<String, Object>> out = new HashMap<>();
        Map<String, Object> fields = new LinkedHashMap<>();
        out.put("", fields);
        int at = indexOf(r.body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length;
            if (start + 2 > r.body.length || r.body[start] == '-') break;
            int headEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(r.body, sep, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(r.body, start + 2, headEnd - start - 2, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(r.body, headEnd + 4, next - 2);
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (filename == null) fields.put(name, new String(data, StandardCharsets.UTF_8));
            else {
                String type = "application/octet-stream";
                for (String line : head.split("\r\n")) if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) type = line.substring(13).trim();
                out.put(name, obj("filename", filename, "type", type, "data", data));
            }
            at = next;
        }
        return out;
    }

    /**
     * Finds only the quoted form with one space after the semicolon, as in ; name="file".
     * Multipart headers may also give a parameter as a bare token or with other spacing, and then
     * this returns null, so a part with an unquoted filename is kept as a text field.
     */
    static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 4;
        return head.substring(s, head.indexOf('"', s));
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Keeps an uploaded part under DATA_DIR/media. */
    Map<String, Object> store(Map<String, Object> part, String name, String type, long limit) throws IOException {
        if (part == null) throw new Reply(200, obj("success", false, "error", "bad_file"));
        byte[] data = (byte[]) part.get("data");
        if (data.length == 0) throw new Reply(200, obj("success", false, "error", "bad_file"));
        if (data.length > limit) throw new Reply(200, obj("success", false, "error", "too_large"));
        String id = hex(12);
        Files.createDirectories(dir.resolve("media"));
        Files.write(dir.resolve("media").resolve(id), data);
        Map<String, Object> f = obj("id", id, "name", name, "type", type, "size", data.length);
        sub(st, "media").put(id, f);
        return f;
    }

    Map<String, Object> slot(Map<String, Object> u, String name, String type, long size, String sha, String prefix) {
        String id = hex(12);
        Map<String, Object> up = obj("id", id, "user", u.get("id"), "name", name.isEmpty() ? "file" : name,
                "type", type.isEmpty() ? "application/octet-stream" : type, "size", size, "sha256", sha, "done", false);
        sub(st, "uploads").put(id, up);
        return up;
    }

    Map<String, Object> slotReply(Map<String, Object> up, String prefix) {
        return obj("url", MEDIA + mediaUrl(prefix + up.get("id")), "id", up.get("id"),
                "method", "PUT", "headers", obj("Content-Type", up.get("type")));
    }

    String mediaUrl(String path) {
        long e = System.currentTimeMillis() / 1000 + 24 * 3600;
        return "/api/wall" + path + "?e=" + e + "&s=" + sign(path + "|" + e);
    }

    String sign(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(str(settings.get("secret")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(s.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Signed GET of media (with Range), and the PUT slots of presign. */
    void media(Req r) throws IOException {
        String e = r.q.getOrDefault("e", "0");
        boolean good = sign(r.path + "|" + e).equals(r.q.get("s")) && parseLong(e) * 1000 > System.currentTimeMillis();
        String[] seg = r.path.split("/");
        if (!good) { send(r.x, 403, "text/plain", "forbidden".getBytes()); return; }
        String id = seg[3];
        if (r.path.startsWith("/chat/put/") || r.path.startsWith("/diag/put/")) {
            String why;
            synchronized (this) {
                Map<String, Object> up = Json.map(sub(st, r.path.startsWith("/chat") ? "uploads" : "diag").get(id));
                if (r.path.startsWith("/diag") && up != null) up = Json.map(up.get("upload"));
                why = up == null ? "gone" : r.body.length != num(up.get("size")) ? "size"
                        : !str(up.get("sha256")).isEmpty() && !str(up.get("sha256")).equalsIgnoreCase(hex(sha256(r.body))) ? "sha256" : null;
                if (why == null) {
                    Files.createDirectories(dir.resolve("media"));
                    Files.write(dir.resolve("media").resolve(id), r.body);
                    up.put("done", true);
                    sub(st, "media").put(id, obj("id", id, "name", up.get("name"), "type", up.get("type"), "size", r.body.length));
                    if (r.path.startsWith("/diag")) putDone(id);
                    save();
                }
            }
            System.out.println("PUT " + r.path + " " + (why == null ? 200 : 400));
            send(r.x, why == null ? 200 : 400, "text/plain", (why == null ? "ok" : why).getBytes());
            return;
        }
        Map<String, Object> f;
        synchronized (this) { f = Json.map(sub(st, "media").get(id)); }
        Path p = dir.resolve("media").resolve(id);
        if (f == null || !Files.exists(p)) { send(r.x, 404, "text/plain", "gone".getBytes()); return; }
        byte[] data = Files.readAllBytes(p);
        String range = r.x.getRequestHeaders().getFirst("Range");
        r.x.getResponseHeaders().set("Accept-Ranges", "bytes");
        // HTTP lets a client ask for several ranges in one header, but this reads only a single
        // first-last or suffix range. A list such as bytes=0-1,5-6 splits into 0, 1,5 and 6,
        // parseInt fails on 1,5, and handle's catch answers 400 with a JSON body.
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", -1);
            int a = ab[0].isEmpty() ? Math.max(0, data.length - Integer.parseInt(ab[1])) : Integer.parseInt(ab[0]);
            int b = ab[0].isEmpty() || ab[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(ab[1]));
            r.x.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + data.length);
            send(r.x, 206, str(f.get("type")), Arrays.copyOfRange(data, a, b + 1));
        } else send(r.x, 200, str(f.get("type")), data);
    }

    // ---- diagnostics ----

    Map<String, Object> ticketView(Map<String, Object> t, Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>(t);
        v.remove("upload"); v.remove("user"); v.remove("summary"); v.remove("events");
        v.put("mine", u.get("id").equals(t.get("user")));
        return v;
    }

    boolean sees(Map<String, Object> t, Map<String, Object> u) {
        return u.get("id").equals(t.get("user")) || !role(u).isEmpty();
    }

    Map<String, Object> diagSlot(Map<String, Object> t, long size, String sha) {
        t.put("upload", obj("size", size, "sha256", sha, "name", "diag-" + t.get("id") + ".zip", "type", "application/zip", "done", false));
        t.put("log_state", "waiting");
        return obj("url", mediaUrl("/diag/put/" + t.get("id")), "method", "PUT", "headers", obj("Content-Type", "application/zip"));
    }

    void putDone(String id) {
        Map<String, Object> t = Json.map(sub(st, "diag").get(id));
        t.put("file_size", Json.map(t.get("upload")).get("size"));
    }

    Object diag(Req r, String p) {
        Map<String, Object> u = r.user, all = sub(st, "diag");
        boolean staff = !role(u).isEmpty();
        Map<String, Object> t = r.q.containsKey("id") || r.json.containsKey("id") ? Json.map(all.get(r.q.containsKey("id") ? r.q.get("id") : r.s("id"))) : null;
        if ((t != null && !sees(t, u)) && !p.equals("/me")) return obj("success", false, "error", "forbidden");
        switch (p) {
            case "/me": {
                long pending = 0;
                for (Object o : all.values()) if ("pending".equals(Json.map(o).get("status"))) pending++;
                return obj("success", true, "enabled", true, "staff", staff, "role", role(u), "pending", staff ? pending : 0,
                        "limits", obj("text_max", 1000, "file_max", 20 << 20, "summary_max", 65536));
            }
            case "/create": {
                String text = r.s("description").trim();
                if (text.isEmpty() || text.length() > 1000) return obj("success", false, "error", "bad_request");
                long id = next("ticket");
                t = obj("id", id, "created_at", System.currentTimeMillis(), "status", "pending", "status_text", "",
                        "nickname", u.get("nickname"), "account", u.get("email"), "description", text, "brief", r.s("brief"),
                        "log_state", "none", "file_size", 0, "device", obj("name", r.dev.get("name"), "os", r.dev.get("os"), "version", r.dev.get("version")),
                        "handled_by", "", "staff_note", "", "user", u.get("id"), "summary", r.json.get("summary"),
                        "events", List.of(obj("time", System.currentTimeMillis(), "actor", u.get("nickname"), "from", "", "to", "pending", "note", "")));
                all.put(String.valueOf(id), t);
                Map<String, Object> logs = Json.map(r.json.get("logs"));
                Map<String, Object> out = obj("success", true);
                if (logs != null) {
                    if (num(logs.get("size")) > 20 << 20) out.put("upload_error", "日志太大了");
                    else out.put("upload", diagSlot(t, num(logs.get("size")), str(logs.get("sha256"))));
                }
                touch(t);
                out.put("ticket", ticketView(t, u));
                return out;
            }
            case "/presign":
                if (t == null) return obj("success", false, "error", "not_found");
                if (r.n("size") > 20 << 20) return obj("success", false, "error", "too_large");
                Map<String, Object> slot = diagSlot(t, r.n("size"), r.s("sha256"));
                touch(t);
                return obj("success", true, "upload", slot);
            case "/commit": {
                if (t == null) return obj("success", false, "error", "not_found");
                Map<String, Object> up = Json.map(t.get("upload"));
                if (up == null || !Boolean.TRUE.equals(up.get("done"))) return obj("success", false, "error", "not_uploaded");
                t.put("log_state", "ok");
                touch(t);
                return obj("success", true, "ticket", ticketView(t, u));
            }
            case "/feed": {
                long after = r.qn("after");
                List<Object> out = new ArrayList<>();
                for (Object o : all.values()) if (num(Json.map(o).get("ver")) > after && sees(Json.map(o), u)) out.add(ticketView(Json.map(o), u));
                return obj("success", true, "ver", seq("diag_ver"), "tickets", out);
            }
            case "/list": {
                String status = staff ? r.q.getOrDefault("status", "all") : "all", q = r.q.getOrDefault("q", "");
                long before = r.q.containsKey("before") ? r.qn("before") : Long.MAX_VALUE;
                List<Object> out = new ArrayList<>(), rev = new ArrayList<>(all.values());
                Collections.reverse(rev);
                boolean more = false;
                Map<String, Object> counts = obj("pending", 0, "doing", 0, "solved", 0, "closed", 0);
                for (Object o : rev) {
                    Map<String, Object> x = Json.map(o);
                    if (!sees(x, u)) continue;
                    counts.merge(str(x.get("status")), 1L, (a, b) -> num(a) + num(b));
                    if (num(x.get("id")) >= before || !(status.equals("all") || status.equals(x.get("status"))
                            || status.equals("open") && List.of("pending", "open", "doing").contains(x.get("status")))
                            || !(str(x.get("description")) + x.get("account") + x.get("id")).contains(q)) continue;
                    if (out.size() == r.qn("limit")) { more = true; continue; }
                    out.add(ticketView(x, u));
                }
                return obj("success", true, "tickets", out, "more", more, "counts", counts);
            }
            case "/detail":
                if (t == null) return obj("success", false, "error", "not_found");
                return obj("success", true, "ticket", ticketView(t, u), "summary", t.get("summary"), "events", t.get("events"));
            case "/link":
                if (t == null) return obj("success", false, "error", "not_found");
                if (!"ok".equals(t.get("log_state"))) return obj("success", false, "error", "not_uploaded");
                return obj("success", true, "url", mediaUrl("/chat/media/" + t.get("id") + "/diag-" + t.get("id") + ".zip"));
        }
        throw fail(404, "not_found", "没有这个接口");
    }

    void touch(Map<String, Object> t) {
        t.put("ver", next("diag_ver"));
    }

    // ---- update files ----

    void update(Req r, String name) throws IOException {
        Path up = dir.resolve("update"), rel = up.resolve("release.json");
        int status = 404;
        byte[] out = "not found".getBytes();
        String type = "text/plain";
        if (Files.exists(rel)) {
            Map<String, Object> info = Json.map(Json.parse(Files.readString(rel)));
            String file = str(info.get("file"));
            Path apk = up.resolve(file);
            if (name.equals("latest.json") && !file.isEmpty() && Files.isRegularFile(apk)) {
                byte[] data = Files.readAllBytes(apk);
                Map<String, Object> latest = new LinkedHashMap<>(info);
                latest.put("size", data.length);
                latest.put("sha256", hex(sha256(data)));
                status = 200;
                type = "application/json";
                out = Json.str(latest).getBytes(StandardCharsets.UTF_8);
            } else if (name.equals(file) && Files.isRegularFile(apk)) {
                status = 200;
                type = "application/vnd.android.package-archive";
                out = Files.readAllBytes(apk);
            }
        }
        System.out.println(r.method + " /gtwall/android/" + name + " " + status);
        send(r.x, status, type, out);
    }

    // ---- state ----

    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> users() { return (Map<String, Map<String, Object>>) (Map<?, ?>) sub(st, "users"); }
    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> devices() { return (Map<String, Map<String, Object>>) (Map<?, ?>) sub(st, "devices"); }

    long seq(String k) { return num(sub(st, "seq").getOrDefault(k, 0)); }
    long next(String k) { long v = seq(k) + 1; sub(st, "seq").put(k, v); return v; }

    void save() throws IOException {
        Path tmp = dir.resolve("state.json.tmp");
        Files.writeString(tmp, Json.str(st, (v) -> v instanceof byte[] ? null : v));
        Files.move(tmp, dir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static Map<String, Object> sub(Map<String, Object> m, String k) {
        return Json.map(m.computeIfAbsent(k, x -> new LinkedHashMap<String, Object>()));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok() { return obj("success", true); }
    static String str(Object o) { return o == null ? "" : String.valueOf(o); }
    static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : parseLong(str(o)); }
    static long parseLong(String s) { try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return 0; } }
    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    static String safe(String s) { String v = s.replaceAll("[^A-Za-z0-9._-]", "_"); return v.isEmpty() ? "file" : v; }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }
    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return hex(b); }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Just enough JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long/Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("JSON: trailing text");
            return v;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object o) {
            if (o != null && !(o instanceof Map)) throw new IllegalArgumentException("JSON: object expected");
            return (Map<String, Object>) o;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = (String) value();
                    ws();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException("JSON: ':' expected");
                    m.put(k, value());
                    ws();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw new IllegalArgumentException("JSON: ',' expected");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw new IllegalArgumentException("JSON: ',' expected");
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    // JSON forbids raw control characters inside strings and allows only its
                    // listed escapes. Here raw characters are kept as they are, and an unknown
                    // escape such as \x yields the bare x.
                    char d = s.charAt(i++);
                    if (d == '"') return b.toString();
                    if (d != '\\') { b.append(d); continue; }
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                }
            }
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            }
            // Unlike a parser held to the JSON grammar, this takes any run of sign, digit, dot and
            // exponent characters and hands it to Long or Double parsing, so +5 and 007 are
            // accepted as 5 and 7. A whole number past the long range throws
            // NumberFormatException, which handle turns into a 400 reply.
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: bad value at " + st);
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.parseDouble(n) : (Object) Long.parseLong(n);
        }

        static String str(Object o) { return str(o, v -> v); }

        static String str(Object o, java.util.function.UnaryOperator<Object> keep) {
            StringBuilder b = new StringBuilder();
            write(b, o, keep);
            return b.toString();
        }

        static void write(StringBuilder b, Object o, java.util.function.UnaryOperator<Object> keep) {
            o = keep.apply(o);
            if (o == null) b.append("null");
            else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (keep.apply(e.getValue()) == null && e.getValue() != null) continue;
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()), keep);
                    b.append(':');
                    write(b, e.getValue(), keep);
                }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object v : (Collection<?>) o) { if (!first) b.append(','); first = false; write(b, v, keep); }
                b.append(']');
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else b.append(o);
        }
    }
}
