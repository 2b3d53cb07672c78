/*
 * Keeps the single shared copy of this phone's account and remote-viewing state: the login token,
 * the server's device list and access ticket, open view sessions, the control group that receives
 * input, audio routing and remote wake-up of peer computers. A daemon account thread calls hello()
 * whenever it is due, and UI and network callbacks set refreshSoon to make that happen sooner. One
 * lock guards the account, ticket, session, control and wake maps. Each method copies what it
 * needs under that lock, then makes network calls, calls into sessions and logs outside it. Every
 * state change ends in changed(), which merges listener callbacks into one main-thread post.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 墙的登录状态、设备列表、会话和控制组. 进程里唯一的实例, 所有界面和服务看到的是同一份.
 */
final class Wall {

    /** 状态变了, 通知界面. */
    interface Listener {
        /**
         * Runs on the main looper from changed(), at most once per 50 ms burst; nothing is passed,
         * so listeners read state back through Wall's getters.
         */
        void onWallChanged();
    }

    /** 定时重新报到的间隔. */
    private static final long HELLO_INTERVAL_MS = 6L * 60 * 60 * 1000;

    /** 报到失败后的重试间隔. */
    private static final long RETRY_MS = 15000;

    /**
     * Email-probe gaps used by emailProbeSoon: 15 s when the caller passes now=true, 3 minutes
     * otherwise, and 30 minutes once the server has been judged not to support email login.
     */
    private static final long EMAIL_ONLINE_RETRY_MS = 15000;
    private static final long EMAIL_RETRY_MS = 3 * 60 * 1000;
    private static final long EMAIL_RECHECK_MS = 30 * 60 * 1000;

    /** 同时开着的会话上限. */
    static final int MAX_OPEN = 6;

    /**
     * Built lazily by get() under the class monitor, so every caller shares one instance that
     * holds the application context.
     */
    private static Wall instance;

    static volatile String wakeTestTo = "";

    /**
     * The method is static synchronized, so two threads starting at once cannot build two
     * instances; any context passed after the first call is ignored.
     */
    static synchronized Wall get(Context context) {
        if (instance == null) instance = new Wall(context);
        return instance;
    }

    private final Context app;
    final Store store;
    private final Clip clip;
    private final Api api;
    private final Rendezvous rv;
    /**
     * Main-looper handler: it carries listener notifications and refresh results, and on API 26+
     * it is also where audio focus changes are delivered.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so changed() can iterate on the main thread while other threads add or remove
     * listeners without the lock.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    // 账号、设备、门票、会话和控制组的状态都由这把锁保护; 耗时的 I/O 都在锁外做.
    private final Object lock = new Object();

    /**
     * An empty token means logged out; loggedIn(), ticket(), auth() and accountLoop all test for
     * that.
     */
    private String token = "";
    private long userId;
    private String nickname = "";
    /**
     * Volatile because error(), onForeground and the network callback read it without taking the
     * lock.
     */
    private volatile String error = "";
    private Plan plan = Plan.NONE;
    /**
     * hello() always swaps in a new unmodifiable list and never edits the old one, so devices()
     * can hand out the reference without copying.
     */
    private List<Device> devices = Collections.emptyList();

    // 接入门票
    private String ticket = "";
    private String channelKey = "";
    private List<String> hosts = Collections.emptyList();
    /**
     * ticketAt is when the current ticket arrived and ticketTtlMs is its lifetime in ms; a ttl of
     * 0 makes accountLoop treat a hello as due and ticket() return null.
     */
    private long ticketAt;
    private long ticketTtlMs;
    /**
     * Bumped by every successful hello and by forget, so each Ticket records which state it came
     * from; relayRestartGen is the generation at which the relay rate changed, and 0 means no
     * restart is pending.
     */
    private int generation;
    private int relayRestartGen;

    /**
     * 0 means no successful hello since login or startup, which makes accountLoop call hello at
     * once.
     */
    private long helloAt;
    /**
     * Only counted for debugState.
     */
    private int manualRefreshes;
    private boolean refreshingDevices;
    /**
     * Volatile because UI and network threads set it without the lock while the account thread
     * clears it.
     */
    private volatile boolean refreshSoon;
    /**
     * Time of the last refresh triggered by onlineListed, used to allow at most one every 10 s.
     */
    private long unknownRefreshAt;
    /**
     * True from the moment changed() posts until that post runs; further changes in between are
     * merged into it.
     */
    private boolean notifyQueued;

    // 局域网 / 打洞直连的调试开关.
    private boolean started;
    /**
     * Volatile: set from debug toggles and read from connection code on other threads.
     */
    private volatile boolean allowLan = true;
    private volatile boolean allowP2p = true;

    // 会话 & 控制
    //
    // sessions 是开着的会话, controlled 是主控设备, takenAway 是被别人接走操作的设备 (值是接走它的设备名).
    private final Map<String, ViewSession> sessions = new LinkedHashMap<>();
    /**
     * Peer id of the primary device; the empty string means nothing is being controlled.
     */
    private String controlled = "";
    private final Map<String, String> takenAway = new LinkedHashMap<>();
    /**
     * Peers the user asked to take control back on; applyControl lets them take over even when
     * someone else is operating, and the mark is dropped once control has been sent.
     */
    private final Set<String> fresh = new HashSet<>();

    /** 同步设备的集合: 控制其中一台时, 其余几台一起动. */
    private final Set<String> synced = new HashSet<>();

    /** 用识别码连上的临时对端. 不在账号的设备表里, 不持久化. */
    private final Map<String, Device> guests = new LinkedHashMap<>();

    /** 开着声音的对端. */
    private final Set<String> audible = new HashSet<>();

    /** 只放这一台的声音; 空 = 开着声音的都放. */
    private String audioSolo = "";

    /** App 在前台. 退到后台就暂停声音. */
    private volatile boolean appVisible = true;

    private final SuperScreen superScreen = new SuperScreen(this);

    /** 每台设备一份远程工具. */
    private final Map<String, RemoteTools> tools = new LinkedHashMap<>();

    // 后台省资源: 在后台待够 backgroundCloseMs 后收掉看画面的会话, 回来时据 unpark() 重开.
    private volatile boolean parked;
    /**
     * Only counts how many times parkForBackground ran, for display.
     */
    private volatile int parkedTimes;

    /**
     * Kept only in memory, so a stored privacy-mode preference takes effect only after it has been
     * switched on during this process.
     */
    private final Set<String> privacyModeArmed = Collections.synchronizedSet(new HashSet<>());

    /** 正在叫醒的设备 → 发出叫醒的时间. */
    private final Map<String, Long> waking = new HashMap<>();
    /** 叫不醒(或等超时了)的解释. */
    private final Map<String, String> wakeNote = new HashMap<>();
    /** 这次叫醒, 手机自己也发了唤醒包. */
    private final Set<String> wakeSelf = new HashSet<>();
    /** 服务器报回来的同局域网帮手数. */
    private final Map<String, Integer> wakeHelpers = new HashMap<>();
    /** 这次叫醒只能靠在线手机. */
    private final Set<String> wakeViaPhone = new HashSet<>();

    /**
     * noteWake replaces the whole object, so debugWake readers never see one that is half written.
     */
    private volatile JSONObject wakeLast = new JSONObject();

    /**
     * Only used here in parkForBackground's log line; volatile so other threads can change it.
     */
    volatile long backgroundCloseMs = 60000;

    /**
     * The application context is kept so the singleton does not hold an Activity; the saved sync
     * set is restored from its JSON array text.
     */
    private Wall(Context context) {
        app = context.getApplicationContext();
        store = new Store(context);
        clip = new Clip(app, this);
        api = new Api("https://service.example/gt-captcha-api");
        rv = new Rendezvous(this);
        // Reading the saved token lets a logged-in phone resume without logging in again; helloAt
        // is still 0, so accountLoop reports at once.
        token = store.token();
        allowLan = store.bool("debugLan", true);
        allowP2p = store.bool("debugP2p", true);
        try {
            // Example: a stored value of ["a","b"] gives synced={a,b}; malformed text leaves the
            // set empty.
            JSONArray saved = new JSONArray(store.str("synced", "[]"));
            for (int i = 0; i < saved.length(); i++) synced.add(saved.optString(i));
        } catch (JSONException ignored) { }
    }

    /**
     * addIfAbsent keeps one listener from being called twice for the same change.
     */
    void addListener(Listener listener) { listeners.addIfAbsent(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }

    /** 起账号线程、会合连接和网络监听. 重复调不生效. */
    synchronized void start() {
        // The started flag makes a second call return before another account thread can be
        // spawned.
        if (started) return;
        started = true;
        // Daemon, since accountLoop never returns and must not keep the process alive.
        Thread t = new Thread(this::accountLoop, "gtwall-account");
        t.setDaemon(true);
        t.start();
        rv.start();
        // Registered after rv.start(), so network callbacks nudge a rendezvous link that is
        // already running.
        watchNetwork();
    }

    /**
     * Audio resumes even when logged out; when logged in, an early hello is forced if the last one
     * failed, the ticket is unusable, or the last hello is over 30 s old; then the link is nudged
     * without forcing a reconnect.
     */
    void onForeground() {
        appVisible = true;
        regainAudioFocus();
        applyAudioPause();
        if (!loggedIn()) return;
        // ticket() takes the lock itself, so it is called before entering the synchronized block.
        if (!error.isEmpty() || ticket() == null) refreshSoon = true;
        synchronized (lock) {
            if (helloAt > 0 && System.currentTimeMillis() - helloAt > 30000) refreshSoon = true;
        }
        rv.nudge(false, "回到前台");
    }

    /** 在线名单里有设备表里没有的设备时, 重新报到拉一次设备表 (最多 10 秒一次). */
    void onlineListed(List<String> online) {
        // The phone itself and guests never appear in the account's device table, so they are
        // skipped. Example: an unknown id at t=0 sets refreshSoon; another at t=4 s does nothing;
        // one at t=12 s triggers again.
        String self = store.deviceId();
        synchronized (lock) {
            boolean unknown = false;
            for (String did : online) {
                if (did.equals(self) || guests.containsKey(did)) continue;
                boolean known = false;
                for (Device device : devices) {
                    if (device.id.equals(did)) { known = true; break; }
                }
                if (!known) { unknown = true; break; }
            }
            long now = System.currentTimeMillis();
            if (!unknown || now - unknownRefreshAt < 10000) return;
            unknownRefreshAt = now;
            refreshSoon = true;
        }
        Log.info("[账号] 在线名单里有设备表里没有的设备：重新报到");
    }

    /**
     * The callback remembers the last default network and whether it was lost. changed is true
     * when a network returns after onLost, or when a different Network object becomes the default.
     * In both cases the link is nudged with reconnect=true.
     */
    private void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                private Network last;
                private boolean lost;
                @Override public void onAvailable(Network n) {
                    boolean changed = lost || (last != null && !n.equals(last));
                    last = n; lost = false;
                    if (!loggedIn()) return;
                    if (!error.isEmpty() || ticket() == null) refreshSoon = true;
                    rv.nudge(changed, changed ? "网络换了 / 回来了" : "网络在");
                }
                @Override public void onLost(Network n) { lost = true; }
            });
        } catch (RuntimeException e) { Log.info("[网络] 听不了网络变化：" + e); }
    }

    Rendezvous rendezvous() { return rv; }

    boolean allowLan() { return allowLan; }
    /**
     * Both setters also persist the flag in the store under a debug key.
     */
    void setAllowLan(boolean on) { allowLan = on; store.put("debugLan", on); }
    boolean allowP2p() { return allowP2p; }
    void setAllowP2p(boolean on) { allowP2p = on; store.put("debugP2p", on); }

    Context app() { return app; }

    /**
     * These getters take the lock so callers see values written by hello or forget on other
     * threads.
     */
    boolean loggedIn() {
        synchronized (lock) { return !token.isEmpty(); }
    }
    String nickname() {
        synchronized (lock) { return nickname; }
    }
    long userId() {
        synchronized (lock) { return userId; }
    }
    String error() { return error; }
    Plan plan() {
        synchronized (lock) { return plan; }
    }

    /** 速率简写: 1000K 及以上写成 "xM", 其余写 "xK", 0 为空. */
    static String rateText(int kbps) {
        // Example: 2500 → round(2.5f)=3 → "3M"; 999 → "999K"; 0 or a negative value → "".
        if (kbps >= 1000) return Math.round(kbps / 1000f) + "M";
        return kbps > 0 ? kbps + "K" : "";
    }

    /** 中继那颗键的字: 有限速档写「中继 3M」, 没有就只写「中继」. */
    String relayLabel() {
        Plan p = plan();
        // The rate appears only when the plan is active or on sale; example: active with kbps 3000
        // gives "中继 3M", and kbps 0 gives just "中继".
        String rate = p.shown() ? rateText(p.kbps) : "";
        return rate.isEmpty() ? "中继" : "中继 " + rate;
    }

    List<Device> devices() {
        // Returns the shared unmodifiable list; a later hello swaps the field rather than editing
        // it, so iterating the returned list stays consistent.
        synchronized (lock) { return devices; }
    }

    /** 按设备识别码找设备: 账号设备、临时对端、局域网发现的. 找不到返回 null. */
    Device device(String did) {
        // Lookup order is account devices, then guests, then LanHub, so an id present in more than
        // one place resolves to the account entry.
        for (Device device : devices()) if (device.id.equals(did)) return device;
        synchronized (lock) { Device g = guests.get(did); if (g != null) return g; }
        return LanHub.device(did);
    }

    /** 临时对端, 后连上的排在前面. */
    List<Device> guests() {
        // guests keeps insertion order; reversing a copy puts the newest first, and connectGuest
        // removes before it puts, so a reconnect counts as newest.
        synchronized (lock) { List<Device> l = new ArrayList<>(guests.values()); Collections.reverse(l); return l; }
    }

    boolean isGuest(String did) {
        synchronized (lock) { return guests.containsKey(did); }
    }

    /** 用识别码 + 密码连接. 阻塞, 要在后台线程调. 成功返回 {识别码, null},
     *  失败返回 {null, 人话} 或 {null, 人话, 错误码}. */
    String[] connectGuest(String code, String password) {
        // Blocks on the HTTP post. Unauthorized means the stored token is dead, so forget() wipes
        // the login and the error text it sets is returned.
        if (!loggedIn()) return new String[]{null, "还没有登录"};
        JSONObject reply;
        try {
            JSONObject body = new JSONObject().put("code", code).put("password", password);
            String a = auth();
            reply = api.post("/api/wall/access/connect", body, a);
        } catch (Api.Unauthorized e) {
            forget("凭证已失效，请重新扫码"); return new String[]{null, error};
        } catch (IOException | JSONException e) {
            return new String[]{null, "连不上服务器，检查一下网络"};
        }
        if (!reply.optBoolean("success", false)) {
            // The server's code comes from "error", falling back to "code". It is passed back as
            // the third element so callers can branch on it rather than on the display text.
            String err = reply.optString("error", reply.optString("code", ""));
            return new String[]{null, guestErrorText(err, reply.optString("message", "")), err};
        }
        String did = reply.optString("did", "");
        String pairKey = reply.optString("key", "");
        String grant = reply.optString("grant", "");
        // Nothing is stored unless the reply has a 32-hex did, a 64-hex pair key and a non-empty
        // grant.
        if (!Crypto.isHex(did, 32) || !Crypto.isHex(pairKey, 64) || grant.isEmpty()) {
            return new String[]{null, "服务器回的东西不对，稍后再试"};
        }
        // The server could hand back this phone's own id; that is refused before a guest entry is
        // made.
        if (did.equals(store.deviceId())) return new String[]{null, "不能连自己"};
        String name = reply.optString("name", "");
        // The label falls back to "识别码 " plus the code typed; a missing expires_at becomes 0.
        Device gd = Device.guest(did, name.isEmpty() ? "识别码 " + code : name, pairKey, grant,
                reply.optLong("expires_at", 0));
        // 已停下的旧会话要换掉, 好用新凭证重连.
        ViewSession old;
        synchronized (lock) {
            // LinkedHashMap.put on an existing key keeps its old position, so removing first is
            // what moves a reconnected guest to the end.
            guests.remove(did); // 重新放入, 排到最后
            guests.put(did, gd);
            old = sessions.get(did);
            // Only a halted session is taken out for replacement; a running one stays (old is
            // reset to null) so it is not closed. The close itself happens outside the lock.
            if (old != null && old.halted()) { sessions.remove(did); } else { old = null; }
        }
        if (old != null) old.close();
        Log.info("[连接] 用识别码连上了 " + gd.label() + "（临时）");
        changed();
        return new String[]{did, null};
    }

    /** 识别码连接失败的人话. */
    static String guestErrorText(String code, String message) {
        // Unknown codes fall through to the server's message, and an empty or null message to the
        // generic "没连上".
        switch (code) {
            case "wrong": return "识别码或密码不对";
            case "locked": return "错太多次了，10 分钟后再试";
            case "expired": return "密码过期了，让对方刷新一个";
            case "used": return "密码用过了，让对方刷新一个";
            case "off": return "对方关了密码连接";
            case "self": return "不能连自己";
            case "rate": return "太频繁了，稍等一会儿再试";
        }
        return message == null || message.isEmpty() ? "没连上" : message;
    }

    // ---- 手机屏幕参数 ----

    /** 手机屏刷新率, 0 = 不知道. 限制在 30..500. */
    private volatile int phoneHz;
    int phoneHz() { return phoneHz; }
    /**
     * Example: 20 → 30, 144 → 144, 1000 → 500, and 0 or a negative value → 0 (unknown).
     */
    void setPhoneHz(int hz) { phoneHz = hz <= 0 ? 0 : Math.max(30, Math.min(500, hz)); }

    /** 手机物理像素 (长边, 短边). */
    private volatile int[] phonePixels;
    /**
     * The getter copies the array, and the setter always stores a new one, so a reader of the
     * volatile field gets a consistent pair that callers cannot change.
     */
    int[] phonePixels() { int[] p = phonePixels; return p == null ? null : new int[]{p[0], p[1]}; }
    void setPhonePixels(int w, int h) {
        // Orientation does not matter: setPhonePixels(1080, 2400) and (2400, 1080) both store
        // {2400, 1080}.
        phonePixels = new int[]{Math.max(w, h), Math.min(w, h)};
    }

    /** 手机屏密度, 0 = 不知道. */
    private volatile float phoneDensity;
    float phoneDensity() { return phoneDensity; }
    /**
     * A value that is not positive, NaN included, is stored as 0.
     */
    void setPhoneDensity(float dpi) { phoneDensity = dpi > 0.0f ? dpi : 0.0f; }

    /** 用户给这台对端选的画法, 默认 auto. */
    String renderPref(String peer) {
        // DrawNegotiate.mode normalises the stored value; it is kept under the key "render:" plus
        // the peer id.
        return DrawNegotiate.mode(store.str("render:" + peer, "auto"));
    }
    void setRenderPref(String peer, String mode) {
        String m = DrawNegotiate.mode(mode);
        // "auto" is stored as the absence of the key, so reading it back falls to the default
        // again.
        if ("auto".equals(m)) store.remove("render:" + peer);
        else store.put("render:" + peer, m);
    }

    int[] phoneSafe() { int[] s = phoneSafe; return s == null ? null : new int[]{s[0], s[1]}; }
    void setPhoneSafe(int bottom, int chin) {
        // Negative insets are clamped to 0.
        phoneSafe = new int[]{Math.max(0, bottom), Math.max(0, chin)};
    }
    private volatile int[] phoneSafe;

    /** 避开屏幕四角, 默认开着. */
    boolean avoidCorners() { return store.bool("avoidCorners", true); }
    void setAvoidCorners(boolean on) { store.put("avoidCorners", on); }

    /** 隐私模式默认要不要开, 按对端识别码记. 本次运行里开过才生效. */
    boolean privacyModePref(String did) {
        // True only when the preference is stored as on and it has been armed during this run.
        return privacyModeArmed.contains(did) && store.bool("privacyMode:" + did, false);
    }
    /**
     * Switching off both disarms the peer and deletes the stored key, so the next read returns
     * false.
     */
    void setPrivacyModePref(String did, boolean on) {
        if (on) {
            privacyModeArmed.add(did);
            store.put("privacyMode:" + did, true);
        } else {
            privacyModeArmed.remove(did);
            store.remove("privacyMode:" + did);
        }
    }

    SuperScreen superScreen() { return superScreen; }

    /**
     * The key may still hold a boolean. Reading it as a string then throws ClassCastException, so
     * it is read as a boolean, removed, and stored again as "on" if it was true. Example: a stored
     * true returns "on"; a stored false removes the key and returns "".
     */
    String privacyPref(String did) {
        String k = "privacy:" + did;
        try { return store.str(k, ""); } catch (ClassCastException e) { /* 旧值是布尔, 下面迁成字符串 */ }
        boolean was = false;
        try { was = store.bool(k, false); } catch (ClassCastException ignored) { }
        store.remove(k);
        if (was) store.put(k, "on");
        return was ? "on" : "";
    }

    void setPrivacyPref(String did, String mode) {
        // A null or empty mode deletes the key, which privacyPref then reads back as "".
        if (mode == null || mode.isEmpty()) store.remove("privacy:" + did);
        else store.put("privacy:" + did, mode);
    }

    /**
     * Guests never get automatic privacy; other peers get it while SuperScreen is on for them.
     */
    boolean privacyAutoOn(String did) {
        return !isAssist(did) && superScreen.on(did);
    }

    /** 是不是能代发唤醒包的安卓手机 (版本 1.6 及以上). */
    static boolean wakePhone(Device device) {
        // Only the first two dot-separated numbers count. Example: "1.6.3" → true, "1.5.9" →
        // false, "2" → true, and "1.x" throws NumberFormatException → false.
        if (!device.os.toLowerCase(Locale.ROOT).contains("android")) return false;
        String[] parts = device.version.split("\\.");
        try {
            int major = parts.length > 0 ? Integer.parseInt(parts[0].trim()) : 0;
            int minor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            return major > 1 || (major == 1 && minor >= 6);
        } catch (NumberFormatException e) { return false; }
    }

    /** 对端报的叫不醒原因, 写成人话. */
    static String wakeWhyText(String why) {
        switch (why) {
            case "nowired": return "连的是 Wi-Fi，关机后叫不醒，要插网线";
            case "nomagic": return "它的网卡没打开「魔术包唤醒」";
            case "unprepared": return "它要用管理员身份运行一次 GT远程";
            case "faststartup": return "它开着 Windows「快速启动」";
            case "off": return "它关掉了远程开机";
            default: return "它还没准备好";
        }
    }

    /** 叫醒计划: 能不能叫、为什么、同局域网帮手数、手机自己在不在那个局域网、可能帮忙的在线手机数. */
    static final class WakePlan {
        final boolean can;
        final String why;
        final int helpers;
        final boolean self;
        final int phones;
        /**
         * The four-argument form leaves phones at 0.
         */
        WakePlan(boolean can, String why, int helpers, boolean self) { this(can, why, helpers, self, 0); }
        WakePlan(boolean can, String why, int helpers, boolean self, int phones) {
            this.can = can; this.why = why; this.helpers = helpers; this.self = self; this.phones = phones;
        }
    }

    /**
     * First the target must be known and able to wake; a target that is not ready because it is on
     * Wi-Fi is given up at once. The rest counts who could send the packet for it.
     */
    WakePlan wakePlan(String did) {
        Device target = device(did);
        if (target == null || !target.canWake())
            return new WakePlan(false, "它要先装 1.7.0 以上并登录一次", 0, false);
        JSONObject info = target.wake;
        if (!info.optBoolean("ready", false)) {
            // 用 Wi-Fi 的电脑关机后谁也叫不醒.
            String why = info.optString("why", "");
            if ("nowired".equals(why)) return new WakePlan(false, wakeWhyText(why), 0, false);
        }
        // The phone's gateway is only compared when NetInfo says it is on a local network; the
        // phone's own Wi-Fi or Ethernet IPv4 addresses are matched against the target's NIC
        // subnets.
        NetInfo self = NetInfo.read(app);
        List<int[]> mine = localNets();
        List<Integer> myIps = new ArrayList<>();
        for (int[] net : mine) myIps.add(net[0]);
        // 手机自己和它在同一个局域网, 自己也算一个帮手.
        boolean wired = !mine.isEmpty() && sameLan(self.local ? self.gw : "", myIps, info);
        int helpers = wired ? 1 : 0;
        // 其余在线设备: 同局域网的算帮手; 看不出在不在那儿的安卓手机另计.
        int phones = 0;
        for (Device other : devices()) {
            // The target itself, this phone's own entry and offline devices cannot help, so they
            // are skipped.
            if (other.id.equals(did) || other.self || !rv.isOnline(other.id)) continue;
            boolean there = false;
            if (other.wake != null) {
                List<Integer> ips = new ArrayList<>();
                JSONArray nics = other.wake.optJSONArray("nics");
                for (int i = 0; nics != null && i < nics.length(); i++) {
                    JSONObject nic = nics.optJSONObject(i);
                    int ip = nic == null ? 0 : NetInfo.ipv4(nic.optString("ip", ""));
                    if (ip != 0) ips.add(ip);
                }
                // Another device counts as a helper when its reported gateway matches the
                // target's, or one of its NIC addresses falls in a target subnet.
                there = sameLan(other.wake.optString("gw", ""), ips, info);
            }
            if (there) helpers++;
            else if (wakePhone(other)) phones++;
        }
        // Example: the target is ready, this phone is on its Wi-Fi, and one online PC shares the
        // LAN → helpers=2, self=true, why "". With only an unplaced phone online → can=true,
        // helpers=0, why=WAKE_VIA_PHONE.
        if (helpers == 0 && phones == 0) return new WakePlan(false, WAKE_NO_HELPER, 0, false);
        if (helpers == 0) return new WakePlan(true,
                info.optBoolean("ready", false) ? WAKE_VIA_PHONE
                        : "可能叫不醒：" + wakeWhyText(info.optString("why", "")), 0, false, phones);
        return new WakePlan(true,
                info.optBoolean("ready", false) ? "" : "可能叫不醒：" + wakeWhyText(info.optString("why", "")),
                helpers, wired, phones);
    }

    /** 两边是不是同一个局域网: 网关相同, 或某个地址落在它某块网卡的网段里. */
    static boolean sameLan(String myGw, List<Integer> myIps, JSONObject info) {
        // A gateway match counts only when this side's gateway is non-empty; otherwise each NIC's
        // ip and mask are ANDed with every local address, and NICs whose ip or mask converts to 0
        // are skipped.
        String theirGw = info.optString("gw", "");
        if (myGw != null && !myGw.isEmpty() && myGw.equals(theirGw)) return true;
        JSONArray nics = info.optJSONArray("nics");
        for (int i = 0; nics != null && i < nics.length(); i++) {
            JSONObject nic = nics.optJSONObject(i);
            if (nic == null) continue;
            int ip = NetInfo.ipv4(nic.optString("ip", ""));
            int mask = NetInfo.ipv4(nic.optString("mask", ""));
            if (ip == 0 || mask == 0) continue;
            for (int myIp : myIps) if ((myIp & mask) == (ip & mask)) return true;
        }
        return false;
    }

    /** 手机 Wi-Fi / 有线网络的 IPv4 地址和前缀长度. */
    private List<int[]> localNets() {
        // Only Wi-Fi and Ethernet networks count. Each usable IPv4 address, excluding loopback and
        // link-local, becomes {address int, prefix length}. A missing ConnectivityManager gives an
        // empty list.
        List<int[]> nets = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return nets;
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps == null || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
                LinkProperties props = cm.getLinkProperties(net);
                if (props == null) continue;
                for (LinkAddress la : props.getLinkAddresses()) {
                    InetAddress addr = la.getAddress();
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()
                            || addr.isLinkLocalAddress()) continue;
                    int prefix = la.getPrefixLength();
                    // Prefixes of 0 and 32 are dropped, since sendMagic derives a directed
                    // broadcast from each entry.
                    if (prefix > 0 && prefix < 32)
                        nets.add(new int[]{NetInfo.ipv4(addr.getAddress()), prefix});
                }
            }
        } catch (RuntimeException ignored) { /* 读不了就当没网络 */ }
        return nets;
    }

    /** 叫醒对端电脑: 请服务器找同局域网的设备代发, 手机能发时自己也发一波. 成功返回 null, 否则返回人话. */
    String wake(String did) {
        // The plan is computed first, and its explanation is returned whenever it says the wake
        // cannot be done.
        Device target = device(did);
        WakePlan plan = wakePlan(did);
        if (!plan.can) return plan.why;
        JSONArray nics = target.wake.optJSONArray("nics");
        JSONObject body = new JSONObject();
        try {
            // The request carries the target's NICs; the gateway is added only when it is 16 hex
            // characters.
            body.put("t", "wake").put("to", did).put("nics", nics);
            String gw = target.wake.optString("gw", "");
            if (Crypto.isHex(gw, 16)) body.put("gw", gw);
            // send returning false means the rendezvous link is not up, so nothing is recorded as
            // waiting.
            if (!rv.send(body)) return "还没连上服务，稍等一下";
        } catch (JSONException e) { return "发不出去"; }
        // The waiting start time is recorded and the old note and helper count cleared. It is also
        // noted whether the phone sends itself and whether only phones can help; onWakeResult and
        // selfSendFailed read these later.
        synchronized (lock) {
            waking.put(did, System.currentTimeMillis());
            wakeNote.remove(did);
            wakeHelpers.remove(did);
            if (plan.self) wakeSelf.add(did); else wakeSelf.remove(did);
            if (plan.helpers == 0 && plan.phones > 0) wakeViaPhone.add(did); else wakeViaPhone.remove(did);
        }
        Log.info("[开机] 叫醒 " + target.name + "（同一个局域网里开着的 "
                + plan.helpers + " 台" + (plan.self ? "，含手机自己" : "")
                + (plan.phones > 0 ? "；看不出在不在那儿的在线手机 " + plan.phones + " 部" : "") + "）");
        // The phone sends its own packets on a separate thread, since sendMagic sleeps between
        // waves. No local network, or zero packets sent, goes to selfSendFailed.
        if (!localNets().isEmpty()) new Thread(() -> {
            if (sendMagic(nics, "自己叫醒 " + target.name) == 0) selfSendFailed(did);
        }, "gtwall-wake").start(); else selfSendFailed(did);
        changed();
        return null;
    }

    /** 手机自己没发出去: 服务器已报没有帮手时, 就此放弃并写下原因. */
    private void selfSendFailed(String did) {
        // The wait ends here only if the server has already reported 0 helpers. If its answer is
        // still on the way, clearing wakeSelf lets onWakeResult end the wait when it arrives.
        boolean busted;
        synchronized (lock) {
            wakeSelf.remove(did);
            Integer h = wakeHelpers.get(did);
            busted = waking.containsKey(did) && h != null && h == 0;
            if (busted) {
                waking.remove(did);
                wakeNote.put(did, wakeViaPhone.contains(did)
                        ? WAKE_NO_PHONE : WAKE_NO_HELPER);
            }
        }
        if (busted) changed();
    }

    /** 本机发魔术包: 全局广播、各网段的定向广播和网卡自己的地址, 端口 9 和 7, 发三波. 返回发出的包数. */
    int sendMagic(JSONArray nics, String who) {
        // The broadcast destinations come first: the global broadcast, then each local subnet's
        // directed broadcast, then each target NIC's directed broadcast. Target unicast addresses
        // not already listed are appended last.
        List<String> dests = new ArrayList<>();
        dests.add("255.255.255.255");
        List<int[]> mine = localNets();
        for (int[] net : mine) {
            // Setting every host bit gives the subnet's directed broadcast: ip | ~mask.
            int dir = net[0] | ~NetInfo.maskOf(net[1]);
            String d = NetInfo.ipv4Text(dir);
            if (!dests.contains(d)) dests.add(d);
        }
        List<String> unicast = new ArrayList<>();
        for (int i = 0; nics != null && i < nics.length(); i++) {
            JSONObject n = nics.optJSONObject(i);
            if (n == null) continue;
            int ip = NetInfo.ipv4(n.optString("ip", ""));
            int mask = NetInfo.ipv4(n.optString("mask", ""));
            if (ip == 0) continue;
            if (mask != 0) { // 定向广播
                String d = NetInfo.ipv4Text(ip | ~mask);
                if (!dests.contains(d)) dests.add(d);
            }
            String host = NetInfo.ipv4Text(ip);
            if (!unicast.contains(host) && !dests.contains(host)) unicast.add(host);
        }
        dests.addAll(unicast);
        // Destinations are worked out even when there is no local network, so the debug record
        // still lists them.
        if (mine.isEmpty()) {
            // 没连 Wi-Fi / 有线, 本地广播发不出去.
            Log.info("[开机] " + who + "：手机没连 Wi-Fi / 有线，发了也出不去");
            noteWake(who, dests, 0, "");
            return 0;
        }
        int sent = 0;
        // try-with-resources closes the socket even when the sleep is interrupted.
        try (DatagramSocket sock = new DatagramSocket()) {
            sock.setBroadcast(true);
            // 每波之间隔 400ms.
            for (int burst = 0; burst < 3; burst++) {
                if (burst > 0) Thread.sleep(400);
                for (int i = 0; nics != null && i < nics.length(); i++) {
                    JSONObject n = nics.optJSONObject(i);
                    byte[] pkt = magicPacket(n == null ? "" : n.optString("mac", ""));
                    if (pkt == null) continue;
                    // Each wave sends every valid MAC's packet to every destination on ports 9 and
                    // 7. Example: 2 valid MACs and 4 destinations give 2×4×2 = 16 packets per
                    // wave, 48 in all if every send succeeds.
                    for (String d : dests) for (int port : new int[]{9, 7}) {
                        try { sock.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName(d), port)); sent++; }
                        catch (IOException ignored) { /* 某个地址不通就算了 */ }
                    }
                }
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            Log.info("[开机] " + who + "：发唤醒包没成 " + e);
        }
        Log.info("[开机] " + who + "：发了 " + sent + " 个唤醒包（" + dests.size() + " 个地址）");
        noteWake(who, dests, sent, "");
        return sent;
    }

    /** 记下最近一次发唤醒包的结果, 调试用. */
    private void noteWake(String who, List<String> dests, int sent, String test) {
        // The whole result is built as a new object and then assigned, so debugWake never returns
        // a half-filled record.
        try { wakeLast = new JSONObject().put("who", who).put("targets", new JSONArray(dests))
                .put("packets", sent).put("test", test).put("at", System.currentTimeMillis()); }
        catch (JSONException ignored) { }
    }
    JSONObject debugWake() { return wakeLast; }

    /** 服务器请这台手机替同局域网的设备代发唤醒包. */
    void onWakeSend(JSONObject body) {
        // An empty or missing NIC list is ignored. The log label is the device's label, or else
        // the first 6 characters of its id.
        JSONArray nics = body.optJSONArray("nics");
        String fromDid = body.optString("for", "");
        if (nics == null || nics.length() == 0) return;
        Device target = device(fromDid);
        String who = target != null ? target.label() : fromDid.length() >= 6 ? fromDid.substring(0, 6) : fromDid;
        // Runs on its own thread because sendMagic blocks for about a second with its sleeps and
        // sends.
        new Thread(() -> sendMagic(nics, "替同局域网的 " + who), "gtwall-wake-help").start();
    }

    /** 魔术包: FF×6 + MAC×16, 共 102 字节. MAC 不是 12 个十六进制字符时返回 null. */
    static byte[] magicPacket(String mac) {
        // Colons and dashes are stripped first. Example: "AA:BB:CC:DD:EE:FF" → 12 hex characters →
        // 6 bytes. The packet has 0xFF in bytes 0–5, then the MAC repeated at offsets 6, 12, …,
        // 96.
        String hex = mac.replace(":", "").replace("-", "").toLowerCase(Locale.ROOT);
        if (hex.length() != 12) return null;
        byte[] mac6 = new byte[6];
        try {
            // A pair that is not hex makes parseInt throw, which returns null, so sendMagic skips
            // that NIC.
            for (int i = 0; i < 6; i++) mac6[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        } catch (NumberFormatException e) { return null; }
        byte[] pkt = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) pkt[i] = (byte) 0xFF;
        for (int i = 0; i < 16; i++) System.arraycopy(mac6, 0, pkt, 6 + i * 6, 6);
        return pkt;
    }

    /** 服务器报回叫醒的结果: 帮手数, 或失败原因. */
    void onWakeResult(JSONObject body) {
        // Results for a target that is no longer waited on are dropped. no_helper keeps waiting
        // while the phone's own send is in flight; any other failure ends the wait; a non-failure
        // reply only records the helper count.
        String did = body.optString("to", "");
        String reason = body.optString("reason", "");
        synchronized (lock) {
            if (!waking.containsKey(did)) return; // 已经不在等了
            if ("wake_fail".equals(body.optString("t"))) {
                if ("no_helper".equals(reason)) {
                    // 手机自己还在发时继续等, 否则就此放弃.
                    wakeHelpers.put(did, 0);
                    if (!wakeSelf.contains(did)) {
                        waking.remove(did);
                        wakeNote.put(did, wakeViaPhone.contains(did)
                                ? WAKE_NO_PHONE : WAKE_NO_HELPER);
                    }
                } else {
                    // Any other failure ends the wait at once, with the reason turned into text by
                    // wakeFailText.
                    waking.remove(did);
                    wakeNote.put(did, wakeFailText(reason));
                }
            } else {
                wakeHelpers.put(did, body.optInt("helpers", 0));
            }
        }
        Log.info("[开机] " + body.optString("t") + " " + reason + " 帮手 " + body.optInt("helpers", 0));
        changed();
    }

    /** 唤醒失败原因 → 人话. */
    static String wakeFailText(String reason) {
        // Unknown reasons are shown in brackets after a generic "没能开机".
        switch (reason) {
            case "online": return "它已经在线了";
            case "no_mac": return "没有它的网卡信息";
            case "no_helper": return WAKE_NO_HELPER;
            case "rate": return "点得太快了，过一会儿再试";
            default: return "没能开机（" + reason + "）";
        }
    }

    static final String WAKE_NO_HELPER = "同一局域网里没有能叫醒它的设备";
    static final String WAKE_VIA_PHONE = "要有和它连着同一个 Wi-Fi 的手机开着 GT远程";
    static final String WAKE_NO_PHONE = "没有和它同一个 Wi-Fi、开着 GT远程的手机，家里那部手机打开 GT远程再试";

    /** 还在等它上线: 没上线且没超过 3 分钟. 超时没上线时写下解释. */
    boolean isWaking(String did) {
        synchronized (lock) {
            Long at = waking.get(did);
            if (at == null) return false;
            if (rv.isOnline(did) || System.currentTimeMillis() - at > WAKE_WAIT_MS) {
                waking.remove(did);
                wakeSelf.remove(did);
                if (!rv.isOnline(did)) wakeNote.put(did, "3 分钟没上线，可能没开网络唤醒");
                return false;
            }
            return true;
        }
    }

    /** 叫不醒 / 等超时的解释, 没有时为空. */
    String wakeNote(String did) {
        // Notes are never removed here; wake() clears a device's note when a new attempt starts.
        synchronized (lock) {
            String note = wakeNote.get(did);
            return note == null ? "" : note;
        }
    }
    private static final long WAKE_WAIT_MS = 3 * 60 * 1000;

    /** 是不是用识别码连上的临时对端. */
    boolean isAssist(String did) {
        // Assist status here is decided by guest membership alone.
        return isGuest(did);
    }

    /** 会话连上后按需关掉对端的自动隐私. */
    void privacyFor(ViewSession session) {
        // A guest session gets automatic privacy turned off only when its welcome display has no
        // closeGen. An account peer gets it turned off when SuperScreen is off or paused for it.
        if (isAssist(session.peer)) {
            JSONObject display = session.welcome.optJSONObject("display");
            if (session.canPrivacyAuto() && display != null && !display.has("closeGen"))
                session.sendPrivacyAuto(false);
            return;
        }
        if (session.canPrivacyAuto() && (!superScreen.on(session.peer) || superScreen.paused(session.peer)))
            session.sendPrivacyAuto(false);
    }

    /** 会话连上后重放副屏设置: 副屏优先; 否则只对能操作的主控会话发显示设置和隐私模式. */
    void superFor(ViewSession session) {
        // Second-screen configuration wins and ends the method. Otherwise only a primary session
        // that can operate gets display settings, and then privacy mode if it is display3, not a
        // guest, and the preference is on.
        if (superScreen.secondOn(session.peer)) {
            JSONObject configure = superScreen.secondCommand(session.peer, session, false);
            if (configure != null) session.sendDisplay(configure, true);
            return;
        }
        if (!isPrimary(session.peer)) return;
        if (session.viewerOnly()) return;
        JSONObject configure = superScreen.command(session.peer, session, false);
        if (configure != null) session.sendDisplay(configure);
        if (session.display3() && !isAssist(session.peer) && privacyModePref(session.peer)) {
            session.sendPrivacyMode(true, configure != null);
        }
    }

    /** 这台对端的显示设置. 读不出来时为空对象. */
    JSONObject displayPref(String did) {
        // Stored as JSON text under "display:" plus the id; a parse error or a value of another
        // type gives an empty object.
        try { return new JSONObject(store.str("display:" + did, "{}")); }
        catch (JSONException | ClassCastException e) { return new JSONObject(); }
    }

    /** 存显示设置; 空的就删掉. */
    void setDisplayPref(String did, JSONObject display) {
        // A null or empty object deletes the key instead of storing "{}".
        if (display == null || display.length() == 0) store.remove("display:" + did);
        else store.put("display:" + did, display.toString());
    }

    /** 改账号里一台设备的名字 (最多 32 字). 成功返回 null, 否则返回人话. */
    String renameDevice(String did, String name) {
        // Example: "  abc  " → "abc"; a 40-character name keeps its first 32 UTF-16 units. A blank
        // name fails before any network call.
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return "名字不能是空的";
        String cut = trimmed.length() > 32 ? trimmed.substring(0, 32) : trimmed;
        try {
            JSONObject reply = api.post("/api/wall/device/rename",
                    new JSONObject().put("id", did).put("name", cut), auth());
            if (!reply.optBoolean("success", false))
                return reply.optString("message", "没改成");
        } catch (IOException | JSONException e) {
            return "连不上服务器";
        }
        // hello() runs on the calling thread to pull the new name into the device list; its result
        // is ignored.
        hello();
        changed();
        return null;
    }

    /** 把一台设备从账号里移除. 成功返回 null, 否则返回人话. */
    String removeDevice(String did) {
        // The session is closed and sync removed before the server call, so a failed removal still
        // leaves the device closed and unsynced.
        close(did);
        if (isSynced(did)) setSynced(did, false);
        try {
            JSONObject reply = api.post("/api/wall/device/remove", new JSONObject().put("id", did), auth());
            if (!reply.optBoolean("success", false))
                return reply.optString("message", "移除失败");
        } catch (IOException | JSONException e) {
            return "连不上服务器";
        }
        Log.info("[设备] 从账号移除了 " + (did.length() > 6 ? did.substring(0, 6) : did));
        // Cached frames are cleared only after the server confirms the removal.
        LastFrames.forget(app, did);
        hello();
        changed();
        return null;
    }

    // ---- 远程工具 ----

    /** 这台设备的远程工具, 没有就建一份. */
    RemoteTools tools(String did) {
        // Created under the lock, so two threads cannot build two tool sets for one device.
        synchronized (lock) {
            RemoteTools t = tools.get(did);
            if (t == null) { t = new RemoteTools(this, did); tools.put(did, t); }
            return t;
        }
    }

    private List<RemoteTools> allTools() {
        synchronized (lock) { return new ArrayList<>(tools.values()); }
    }

    /** 丢掉一个临时对端: 关会话、关声音、关远程工具. */
    void forgetGuest(String did) {
        // close() takes the lock and calls into the session, so it runs between two locked steps.
        // Tools are shut down after leaving the lock.
        boolean known;
        synchronized (lock) { known = guests.containsKey(did); }
        if (!known) return;
        close(did);
        RemoteTools removed;
        synchronized (lock) {
            guests.remove(did);
            audible.remove(did);
            removed = tools.remove(did);
        }
        if (removed != null) removed.shutdown();
        updateAudioFocus();
        changed();
    }

    // ---- 声音 ----

    boolean audioOn(String did) {
        synchronized (lock) { return audible.contains(did); }
    }

    /**
     * Per-session playback is recalculated first, then audio focus is taken or released to match
     * whether anything is still listening.
     */
    void setAudio(String did, boolean on) {
        synchronized (lock) {
            if (on) audible.add(did); else audible.remove(did);
        }
        refreshAudio();
        updateAudioFocus();
        changed();
    }

    /**
     * An unchanged value returns early; no changed() is sent, since only playback is affected.
     */
    void setAudioSolo(String did) {
        synchronized (lock) {
            if (did.equals(audioSolo)) return;
            audioSolo = did;
        }
        refreshAudio();
    }

    /** 按开关和独听重算每个会话放不放声音. 同一台电脑的多路会话只放一路, 主控优先. */
    void refreshAudio() {
        List<ViewSession> snapshot;
        Set<String> heard;
        String solo;
        String primary;
        synchronized (lock) {
            snapshot = new ArrayList<>(sessions.values());
            heard = new HashSet<>(audible);
            solo = audioSolo;
            primary = controlled;
        }
        // false sorts before true, so the primary session comes first and wins the same-PC check
        // below; Java's sort is stable, so the rest keep their opening order.
        snapshot.sort((a, b) -> Boolean.compare(!a.peer.equals(primary), !b.peer.equals(primary)));
        Set<String> signatures = new HashSet<>();
        for (ViewSession session : snapshot) {
            // Example: audible={A,B}, solo "", A and B report the same pcSignature, and B is
            // primary → B plays and A is muted. An empty signature is never treated as a
            // duplicate.
            boolean want = heard.contains(session.peer) && (solo.isEmpty() || solo.equals(session.peer));
            boolean play = want;
            if (want) {
                String signature = session.pcSignature();
                if (!signature.isEmpty() && !signatures.add(signature)) {
                    play = false;
                    if (session.audioOn())
                        Log.line("[声音] " + deviceLabel(session.peer) + " 和另一路是同一台电脑，只放一路");
                }
            }
            if (session.audioOn() != play) session.setAudio(play);
        }
    }

    JSONObject debugAudio() {
        JSONObject out = new JSONObject();
        List<ViewSession> snapshot;
        Set<String> heard;
        String solo;
        synchronized (lock) {
            snapshot = new ArrayList<>(sessions.values());
            heard = new HashSet<>(audible);
            solo = audioSolo;
        }
        try {
            // Peers are keyed by the first 6 characters of their id to keep the dump short.
            out.put("solo", solo.isEmpty() ? "" : solo.substring(0, 6));
            out.put("paused", audioPaused());
            for (ViewSession session : snapshot) {
                if (!heard.contains(session.peer)) continue;
                JSONObject stats = session.audioStats();
                if (stats == null) stats = new JSONObject();
                stats.put("want", session.audioOn());
                out.put(session.peer.substring(0, 6), stats);
            }
        } catch (JSONException ignored) { }
        return out;
    }

    boolean audioPaused() {
        // Paused while the app is in the background or another app holds audio focus.
        return !appVisible || focusLost;
    }

    void onBackground() {
        appVisible = false;
        applyAudioPause();
    }

    boolean parked() { return parked; }
    int parkedTimes() { return parkedTimes; }

    /** App 在后台待久了: 收掉 keep 以外的会话. 返回收掉的个数. */
    int parkForBackground(Set<String> keep) {
        parked = true;
        parkedTimes++;
        int dropped = 0;
        for (String peer : openPeers()) {
            if (keep.contains(peer)) continue;
            close(peer);
            dropped++;
        }
        Log.line("[连接] App 在后台 " + (backgroundCloseMs / 1000)
                + " 秒了：收掉看画面的会话 " + dropped + " 个"
                + (keep.isEmpty() ? "" : "（副屏那台留着）"));
        return dropped;
    }

    /** 回到前台, 返回之前是不是被收过会话. */
    boolean unpark() {
        // Returns the previous flag and clears it, so only the first call after parking reports
        // true.
        boolean parked = this.parked;
        this.parked = false;
        return parked;
    }

    private void applyAudioPause() {
        // 离开 App 或被别的声音抢走焦点时, 所有会话一起暂停声音.
        boolean pause = audioPaused();
        List<ViewSession> snapshot;
        synchronized (lock) { snapshot = new ArrayList<>(sessions.values()); }
        for (ViewSession session : snapshot) session.setAudioPaused(pause);
    }

    /** 回到 App 时, 若在听声音且焦点丢过, 重新申请音频焦点. */
    private void regainAudioFocus() {
        // Acts only when something is listening, focus was lost and a focus listener exists; a
        // granted request clears focusLost, and onForeground then reapplies the pause state.
        boolean listening; synchronized (lock) { listening = !audible.isEmpty(); }
        if (!listening || !focusLost || focusListener == null) return;
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        boolean granted;
        // On API 26+ the stored request is reused; older systems use the listener with the music
        // stream.
        if (Build.VERSION.SDK_INT >= 26 && focusRequest instanceof AudioFocusRequest) {
            granted = audioManager.requestAudioFocus(
                    (AudioFocusRequest) focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            granted = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        if (granted) focusLost = false;
    }

    private AudioManager.OnAudioFocusChangeListener focusListener;
    private Object focusRequest; // API 26+ 才有 AudioFocusRequest
    private volatile boolean focusLost;

    /** 开始听声音时申请音频焦点, 全关了就放掉. */
    private void updateAudioFocus() {
        boolean listening;
        synchronized (lock) { listening = !audible.isEmpty(); }
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        // The first time anything is listened to, a listener is created and focus requested. A
        // loss or transient loss pauses every session and a gain resumes them. Other changes leave
        // focusLost as it is but still reapply the pause state.
        if (listening && focusListener == null) {
            focusListener = change -> {
                if (change == AudioManager.AUDIOFOCUS_LOSS
                        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) focusLost = true;
                else if (change == AudioManager.AUDIOFOCUS_GAIN) focusLost = false;
                applyAudioPause();
            };
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setOnAudioFocusChangeListener(focusListener, main).build();
                focusRequest = request;
                audioManager.requestAudioFocus(request);
            } else {
                audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // The result of the request is not checked; focusLost starts as false and the pause
            // state is applied once.
            focusLost = false; applyAudioPause();
        } else if (!listening && focusListener != null) {
            if (Build.VERSION.SDK_INT >= 26 && focusRequest instanceof AudioFocusRequest)
                audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            else audioManager.abandonAudioFocus(focusListener);
            focusRequest = null; focusListener = null; focusLost = false;
        }
    }

    String deviceLabel(String id) {
        Device device = device(id);
        // Unknown ids fall back to their first 6 characters.
        return device == null ? id.substring(0, 6) : device.label();
    }

    /** 这台设备的配对密钥, 不知道时为空. */
    String pairKey(String did) {
        Device device = device(did);
        return device == null ? "" : device.pairKey;
    }
    String deviceId() { return store.deviceId(); }
    /**
     * A name the user set wins. Otherwise the model is used, with the manufacturer put in front
     * unless the model already starts with it, ignoring case. Example: brand "B", model "M1" → "B
     * M1"; model "B M1" stays as is.
     */
    String deviceName() {
        String user = store.str("name", "");
        if (!user.isEmpty()) return user;
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        if (!brand.isEmpty() && !model.toLowerCase().startsWith(brand.toLowerCase()))
            model = brand + " " + model;
        return model.isEmpty() ? "安卓手机" : model;
    }
    static String osName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    private String auth() {
        // Header value is "Wall ", then the device id, a dot and the token.
        synchronized (lock) { return "Wall " + store.deviceId() + "." + token; }
    }

    // ---- hello ----

    /** 当前的接入门票. 剩余寿命不到 min(10 分钟, 寿命的 1/4) 时不给, 等刷新. */
    Ticket ticket() {
        // Example: ttl 2 h = 7,200,000 ms → reserve min(600,000, 1,800,000) = 600,000, so the
        // ticket is handed out for 110 minutes. ttl 20 min → reserve 5 min → usable for 15. A ttl
        // of 0 always gives null.
        synchronized (lock) {
            if (token.isEmpty() || ticket.isEmpty() || !Crypto.isHex(channelKey, 64)) return null;
            long reserve = Math.min(10 * 60 * 1000, ticketTtlMs / 4);
            if (System.currentTimeMillis() - ticketAt >= ticketTtlMs - reserve) return null;
            return new Ticket(ticket, channelKey, hosts, userId, generation);
        }
    }

    /** 手动刷新设备表, 结果在主线程回调 (null = 成功或已在刷新). */
    void refreshDevices(RefreshDone done) {
        // A request made while another refresh runs gets null on the main thread at once and does
        // not start a second hello.
        synchronized (lock) {
            if (refreshingDevices) {
                main.post(() -> done.done(null));
                return;
            }
            refreshingDevices = true;
            manualRefreshes++;
        }
        new Thread(() -> {
            String error = "刷新失败，请稍后重试";
            // The default text is only used if hello throws; otherwise its own result, which is
            // null on success, is passed to the callback.
            try { error = hello(); } catch (RuntimeException ignored) { }
            synchronized (lock) { refreshingDevices = false; }
            final String result = error;
            main.post(() -> done.done(result));
        }, "gtwall-device-refresh").start();
    }

    void refreshSoon() { refreshSoon = true; }

    /** 账号线程: 登录着时按需报到, 没登录时探测邮箱登录. */
    private void accountLoop() {
        // Each pass checks whether a hello is due: a request is pending, there has been no hello
        // yet, 6 hours have passed, or the ticket is near expiry. After a failure it waits up to
        // 15 s in 500 ms steps, cut short by refreshSoon. Every pass ends with a 1 s sleep.
        while (true) {
            boolean due;
            synchronized (lock) {
                due = !token.isEmpty() && (refreshSoon
                        || helloAt == 0
                        || System.currentTimeMillis() - helloAt >= HELLO_INTERVAL_MS
                        || ticketTtlMs == 0
                        // 门票剩余寿命不够了
                        || System.currentTimeMillis() - ticketAt
                        >= ticketTtlMs - Math.min(10 * 60 * 1000, ticketTtlMs / 4));
            }
            if (due) {
                // Cleared before hello runs, so a request that arrives during the call triggers
                // another round.
                refreshSoon = false;
                String error;
                try { error = hello(); } catch (RuntimeException e) { error = "报到出错：" + e; }
                if (error != null) {
                    Log.info("[账号] 报到没成：" + error);
                    long waited = 0;
                    while (waited < RETRY_MS && !refreshSoon) { sleep(500); waited += 500; }
                }
            }
            // While logged out the loop instead asks for an email-login probe; emailProbeSoon
            // applies its own gaps.
            if (!loggedIn()) emailProbeSoon(false);
            sleep(1000);
        }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    /** 报到: 拿用户信息、套餐、设备表和接入门票. 成功返回 null, 否则返回人话. */
    String hello() {
        // On success the user, plan, devices and ticket are replaced under one lock hold, so
        // readers never see a new ticket with an old generation. Every failure sets error and
        // notifies, so the UI shows it.
        if (!loggedIn()) return "还没有登录";
        JSONObject reply;
        try {
            JSONObject body = new JSONObject()
                    .put("name", deviceName())
                    .put("os", osName())
                    .put("version", "1.15.47");
            reply = api.post("/api/wall/hello", body, auth());
        } catch (Api.Unauthorized e) {
            forget("凭证已失效，请重新扫码");
            return error;
        } catch (IOException | JSONException e) {
            error = "连不上服务器，稍后自动重试";
            changed();
            return error;
        }
        if (!reply.optBoolean("success", false)) {
            error = reply.optString("message", "服务暂时不可用");
            changed();
            return error;
        }
        synchronized (lock) {
            JSONObject user = reply.optJSONObject("user");
            if (user != null) {
                userId = user.optLong("id", 0);
                nickname = user.optString("nickname", "");
            }
            // Taken before the plan is replaced, for the rate-change check below.
            int oldKbps = plan.kbps;
            // The plan changes only when the key is present; a present key that is not an object
            // resets it to NONE.
            if (reply.has("plan")) {
                JSONObject planJson = reply.optJSONObject("plan");
                plan = planJson == null ? Plan.NONE : new Plan(planJson);
            }
            JSONArray deviceArray = reply.optJSONArray("devices");
            // A reply without a device array keeps the old list; entries that are not objects are
            // skipped.
            if (deviceArray != null) {
                List<Device> fresh = new ArrayList<>();
                for (int i = 0; i < deviceArray.length(); i++) {
                    JSONObject d = deviceArray.optJSONObject(i);
                    if (d != null) fresh.add(new Device(d));
                }
                devices = Collections.unmodifiableList(fresh);
            }
            JSONObject rendezvous = reply.optJSONObject("rendezvous");
            if (rendezvous != null) {
                ticket = rendezvous.optString("ticket", "");
                channelKey = rendezvous.optString("channel_key", "");
                JSONArray hostArray = rendezvous.optJSONArray("hosts");
                List<String> hostList = new ArrayList<>();
                if (hostArray != null) {
                    for (int i = 0; i < hostArray.length(); i++) hostList.add(hostArray.optString(i));
                }
                hosts = Collections.unmodifiableList(hostList);
                // expires_in is in seconds, 7200 by default; ticketAt is stamped with the local
                // clock when the reply is handled.
                ticketTtlMs = rendezvous.optLong("expires_in", 7200) * 1000;
                ticketAt = System.currentTimeMillis();
            }
            helloAt = System.currentTimeMillis();
            generation++;
            // 中继限速变了: 记下这一代门票, 用上新门票后走中继的会话重连一次 (见 ticketApplied).
            if (oldKbps != 0 && plan.kbps != 0 && plan.kbps != oldKbps) {
                relayRestartGen = generation;
                Log.info("[账号] 中继限速变了，走中继的会话重连一次");
            }
            error = "";
        }
        changed();
        return null;
    }

    /** 会合连接用上了第 gen 代门票: 若限速变了, 走中继的会话重连. */
    void ticketApplied(int gen) {
        // Relay sessions restart once, when a ticket of that generation or newer is used;
        // relayRestartGen is then reset to 0.
        List<ViewSession> pending;
        synchronized (lock) {
            int needed = relayRestartGen;
            if (needed == 0 || gen < needed) return;
            relayRestartGen = 0;
            pending = new ArrayList<>(sessions.values());
        }
        for (ViewSession session : pending) session.restartIfRelay();
    }

    /** 扫码登录. 成功返回 null, 否则返回人话. */
    String loginApp(String code) {
        JSONObject reply;
        try {
            JSONObject body = new JSONObject()
                    .put("code", code)
                    .put("device_id", store.deviceId())
                    .put("name", deviceName())
                    .put("os", osName())
                    .put("version", "1.15.47");
            // Sent without an auth header, since there is no token yet.
            reply = api.post("/api/wall/login/app", body, null);
        } catch (IOException | JSONException e) {
            return "连不上服务器，检查一下网络";
        }
        // On failure the server's error code picks the message; unknown codes show the server
        // message.
        if (adopt(reply)) return null;
        switch (reply.optString("error", "")) {
            case "expired": return "码过期了，在电脑上刷新再扫";
            case "used": return "这个码用过了，在电脑上刷新再扫";
            case "rate_limited": return "太频繁了，稍等一会儿再扫";
            default: return reply.optString("message", "登录没成功");
        }
    }

    /** 登录回复里有有效凭证时存下并报到. */
    private boolean adopt(JSONObject reply) {
        String deviceToken = reply.optString("device_token", "");
        // A token is accepted only with success=true and exactly 64 hex characters.
        if (!reply.optBoolean("success", false) || !Crypto.isHex(deviceToken, 64)) return false;
        store.setToken(deviceToken);
        synchronized (lock) {
            token = deviceToken;
            // helloAt is reset to 0 so accountLoop also sees a hello as due; adopt still calls
            // hello() itself on this thread.
            helloAt = 0;
        }
        error = "";
        // The rendezvous link is resumed before the first hello, which then supplies its ticket.
        rv.resume();
        hello();
        changed();
        return true;
    }

    private static JSONObject failure(String error, String message) {
        JSONObject o = new JSONObject();
        try { o.put("success", false).put("error", error).put("message", message); }
        catch (JSONException ignored) { }
        return o;
    }

    /**
     * String.valueOf turns a null message into "null", so the prefix test cannot throw.
     */
    private static JSONObject failure(IOException e) {
        // HTTP 404 说明服务器没有邮箱登录接口.
        return String.valueOf(e.getMessage()).startsWith("HTTP 404")
                ? failure("unsupported", "服务器不支持邮箱登录，请扫码")
                : failure("network", "连不上服务器，检查一下网络");
    }

    /** 给邮箱发一次性登录码. */
    JSONObject loginEmailCode(String email) {
        // The status is read after the post; a 404 maps to "unsupported" even when post returns
        // normally.
        try {
            JSONObject reply = api.post("/api/wall/login/email/code",
                    new JSONObject().put("email", email), null);
            emailLearn(Api.lastStatus(), reply, "发码");
            return Api.lastStatus() == 404
                    ? failure("unsupported", "服务器不支持邮箱登录，请扫码") : reply;
        } catch (IOException e) {
            emailLearn(Api.lastStatus(), null, "发码");
            return failure(e);
        }
        catch (JSONException e) { return failure("bad_email", "邮箱格式不正确"); }
    }

    /**
     * Volatile so emailSupported() and emailProbeSoon can read it without the lock.
     */
    private volatile int emailState; // 1=支持 -1=不支持 0=不知道
    boolean emailSupported() { return emailState == 1; }

    /** 没登录且还不知道支持邮箱登录时, 在后台探测一次. 间隔按上次结论定. */
    void emailProbeSoon(boolean now) {
        // The emailProbing flag allows one probe at a time. Example: a probe 1 minute ago gave
        // "unknown", and now=false → the 3-minute gap is not over, so it returns.
        if (emailState == 1 || loggedIn()) return;
        synchronized (lock) {
            if (emailProbing) return;
            if (emailProbeAt > 0) {
                long gap = emailState == -1 ? EMAIL_RECHECK_MS
                        : (now ? EMAIL_ONLINE_RETRY_MS : EMAIL_RETRY_MS);
                if (System.currentTimeMillis() - emailProbeAt < gap) return;
            }
            emailProbing = true;
        }
        Thread probe = new Thread(() -> {
            try {
                // An empty address is posted only to learn from the status and reply whether the
                // endpoint exists.
                JSONObject reply = api.post("/api/wall/login/email/code",
                        new JSONObject().put("email", ""), null);
                emailLearn(Api.lastStatus(), reply, "探测");
            } catch (IOException | JSONException e) {
                emailLearn(Api.lastStatus(), null, "探测");
            } finally {
                synchronized (lock) {
                    emailProbeAt = System.currentTimeMillis();
                    emailProbing = false;
                }
            }
        }, "gtwall-email-probe");
        probe.setDaemon(true);
        probe.start();
    }

    private String emailLast = "";
    private boolean emailProbing;
    private long emailProbeAt;

    /** 从邮箱登录接口的回复判断支不支持: 404 = 不支持, 200 且有 success 字段 = 支持, 其余不知道. */
    private void emailLearn(int status, JSONObject reply, String label) {
        // Example: status 200 with {success:false, error:"bad_email"} → 1; status 500 → 0. An
        // unknown verdict never overwrites a known one.
        String error = reply == null ? "" : reply.optString("error", "");
        int verdict;
        if (status == 404) verdict = -1;
        else if (status == 200 && reply != null && reply.has("success")
                && (reply.optBoolean("success", false) || !error.isEmpty())) verdict = 1;
        else verdict = 0;
        String signature = verdict + " " + status + " " + error;
        int last;
        int now;
        boolean first;
        synchronized (lock) {
            last = emailState;
            if (verdict != 0) emailState = verdict;
            now = emailState;
            // Compared with the previous signature, so repeated identical outcomes are logged
            // once.
            first = !signature.equals(emailLast);
            emailLast = signature;
        }
        // 结论变了才写日志
        if (first) Log.info("[账号] 邮箱登录（" + label + "，HTTP " + status + " "
                + error + "）：9093 " + (verdict == 1 ? "支持"
                : verdict == -1 ? "不支持（老 9093）" : "不知道（连不上 / 回的不对，过一会儿再探）"));
        // changed() fires only when "supported" flips on or off.
        if ((last == 1) != (now == 1)) changed();
    }

    /** 邮箱 + 验证码登录. */
    JSONObject loginEmail(String email, String code) {
        JSONObject reply;
        try {
            JSONObject b = new JSONObject().put("email", email)
                    .put("code", code)
                    .put("device_id", store.deviceId())
                    .put("name", deviceName())
                    .put("os", osName()).put("version", "1.15.47");
            reply = api.post("/api/wall/login/email", b, null);
        } catch (IOException e) {
            return failure(e);
        }
        catch (JSONException e) { return failure("bad_email", "邮箱格式不正确"); }
        // After a successful adopt the caller gets a fixed login_ready object instead of the raw
        // reply.
        return adopt(reply) ? okReply() : reply;
    }

    private static JSONObject okReply() {
        JSONObject o = new JSONObject();
        try { o.put("success", true).put("status", "login_ready"); }
        catch (JSONException ignored) { }
        return o;
    }

    /** 退出账号: 通知服务器, 清掉本地状态. */
    void logout() {
        // A network failure on the logout call does not stop the local logout.
        try { api.post("/api/wall/logout", new JSONObject(), auth()); }
        catch (IOException ignored) { /* 服务器没收到也照样退出 */ }
        forget("");
    }

    /** 换一个新的设备识别码, 并退出账号. */
    void newDevice() {
        // A new device id is made first, so the token cleared by forget is never used with it; the
        // link is then resumed.
        store.newDeviceId();
        forget("");
        rv.resume();
    }

    /** 清掉账号状态和会话, 把 reason 作为错误显示. */
    private void forget(String reason) {
        // closeAll takes the lock itself and closes sessions, so it runs before the locked reset.
        closeAll();
        synchronized (lock) {
            guests.clear();
            audible.clear();
            token = "";
            userId = 0; nickname = "";
            plan = Plan.NONE;
            relayRestartGen = 0;
            devices = Collections.emptyList();
            ticket = ""; channelKey = "";
            hosts = Collections.emptyList();
            ticketAt = 0; ticketTtlMs = 0; helloAt = 0;
            // Bumped so any Ticket from before the logout has an older generation than anything
            // issued later.
            generation++;
            synced.clear();
        }
        // Both the sync set and the recent list are also deleted from the store, and the saved
        // token is blanked.
        store.remove("synced");
        store.remove("recent");
        store.setToken("");
        updateAudioFocus();
        error = reason;
        // The rendezvous link reconnects after the ticket fields have been emptied.
        rv.reconnect();
        changed();
    }

    /** 改这台手机的名字 (最多 32 字), 并同步到服务器. */
    String rename(String name) {
        // The name is saved locally before the server call, so deviceName() uses it even if the
        // rename fails; an empty name makes deviceName() fall back to the model.
        name = name.trim();
        if (name.length() > 32) name = name.substring(0, 32);
        store.put("name", name);
        try {
            JSONObject body = new JSONObject()
                    .put("id", store.deviceId())
                    .put("name", deviceName());
            JSONObject reply = api.post("/api/wall/device/rename", body, auth());
            if (!reply.optBoolean("success", false))
                return reply.optString("message", "没改成");
        } catch (IOException | JSONException e) {
            return "连不上服务器";
        }
        hello();
        return null;
    }

    // ---- 会话 ----

    ViewSession open(String did) {
        // An existing session is reused only while wanted(); otherwise a new one takes its map
        // slot. Audio is recalculated before start, so the new session's playback is settled
        // first.
        ViewSession opened;
        boolean created;
        synchronized (lock) {
            ViewSession existing = sessions.get(did);
            if (existing == null || !existing.wanted()) {
                opened = new ViewSession(this, did);
                sessions.put(did, opened);
                created = true;
            } else { opened = existing; created = false; }
        }
        if (created) { refreshAudio(); opened.start(); }
        changed();
        return opened;
    }

    ViewSession session(String did) {
        synchronized (lock) {
            ViewSession found = sessions.get(did);
            // A session that is no longer wanted is treated as absent.
            return found != null && found.wanted() ? found : null;
        }
    }

    /** 关掉会话, 先松开所有按着的键. */
    void close(String did) {
        ViewSession removed;
        synchronized (lock) {
            // takenAway is cleared too, so a reopened session can take control again.
            removed = sessions.remove(did);
            takenAway.remove(did);
        }
        if (removed != null) {
            Log.info("[连接] 关掉 " + deviceLabel(did));
            // The same 12-byte event that releaseAll sends goes out before close, so no key stays
            // held on the remote side.
            removed.input(new byte[]{7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 12);
            removed.close();
            refreshAudio();
        }
        changed();
    }

    /**
     * No changed() here; forget, the caller, sends it after the rest of its reset.
     */
    void closeAll() {
        List<ViewSession> pending;
        List<RemoteTools> sets;
        synchronized (lock) {
            pending = new ArrayList<>(sessions.values());
            sessions.clear();
            takenAway.clear(); fresh.clear();
            controlled = "";
            sets = new ArrayList<>(tools.values());
            tools.clear();
        }
        for (ViewSession session : pending) session.close();
        for (RemoteTools set : sets) set.shutdown();
    }

    /** 开着的会话的对端. */
    List<String> openPeers() {
        synchronized (lock) { return new ArrayList<>(sessions.keySet()); }
    }

    /** 各会话和远程工具当前的 sid (不含空的). */
    List<String> activeSids() {
        // Session sids are read under the lock; tool sids come from the allTools snapshot.
        List<String> sids = new ArrayList<>();
        synchronized (lock) {
            for (ViewSession session : sessions.values()) {
                String sid = session.sid();
                if (!sid.isEmpty()) sids.add(sid);
            }
        }
        for (RemoteTools t : allTools()) {
            String sid = t.sid();
            if (!sid.isEmpty()) sids.add(sid);
        }
        return sids;
    }

    /** 服务器关掉了 sid 这条会话, 转告所有会话和远程工具. */
    void sessionClosed(String sid) {
        List<ViewSession> snapshot;
        synchronized (lock) { snapshot = new ArrayList<>(sessions.values()); }
        for (ViewSession session : snapshot) session.closedByServer(sid);
        for (RemoteTools t : allTools()) t.closedByServer(sid);
    }

    /** 这台是不是同步设备. */
    boolean isSynced(String did) { synchronized (lock) { return synced.contains(did); } }

    /**
     * The whole set is written back as a JSON array while the lock is held, so the stored copy
     * matches memory.
     */
    void setSynced(String did, boolean on) {
        synchronized (lock) {
            if (on) synced.add(did); else synced.remove(did);
            store.put("synced", new JSONArray(synced).toString());
        }
        refreshControl();
        refreshClipWant();
        changed();
    }

    /** 同步设备数. */
    int syncedCount() { synchronized (lock) { return synced.size(); } }

    Set<String> syncedPeers() { synchronized (lock) { return new HashSet<>(synced); } }

    /** 切换主控设备 ("" = 不控制). 离开控制组的会话先松开所有按键. */
    void setControlled(String did) {
        // Sessions in the old group are collected, controlled is switched, and any still in the
        // new group are dropped; only the rest get the key release. Example: synced {A,B,C},
        // switching A → B ejects nobody; switching to unsynced D releases A, B and C.
        List<ViewSession> eject = new ArrayList<>();
        synchronized (lock) {
            if (did.equals(controlled)) return;
            for (ViewSession session : sessions.values()) if (inGroupLocked(session.peer)) eject.add(session);
            // The old primary loses its take-back mark once it stops being primary.
            fresh.remove(controlled);
            controlled = did;
            eject.removeIf(session -> inGroupLocked(session.peer)); // 还在新控制组里的不用松
        }
        for (ViewSession session : eject) session.input(new byte[]{7,0,0,0,0,0,0,0,0,0,0,0}, 0, 12);
        refreshControl();
        refreshClipWant();
    }

    String controlled() { synchronized (lock) { return controlled; } }

    /** 按控制组重算每个会话能不能操作. */
    void refreshControl() {
        // Membership is worked out under the lock, while setControl runs outside it.
        List<ViewSession> snapshot;
        List<Boolean> wants = new ArrayList<>();
        synchronized (lock) {
            snapshot = new ArrayList<>(sessions.values());
            for (ViewSession session : snapshot) wants.add(inGroupLocked(session.peer));
        }
        for (int i = 0; i < snapshot.size(); i++) applyControl(snapshot.get(i), wants.get(i));
    }

    /** 新会话连上后设置控制. */
    void controlFor(ViewSession session) {
        boolean want;
        synchronized (lock) { want = inGroupLocked(session.peer); }
        applyControl(session, want);
    }

    private void applyControl(ViewSession session, boolean want) {
        // A live session that has not yet sent control and sees another operator takes over only
        // when the user asked for it (fresh); otherwise it is marked taken and only watches.
        if (want && session.live() && !session.controlSent() && session.operatorOther()) {
            boolean retaking;
            synchronized (lock) { retaking = fresh.contains(session.peer); }
            if (!retaking) {
                // 连上时对端已有别人在操作, 用户又没要求拿回: 只看不抢.
                noteTaken(session, session.operatorName(), "连上时 " + session.operatorName() + " 正在操作，不去抢");
                want = false;
            }
        }
        session.setControl(want);
        // The take-back mark is dropped only once control has actually been sent.
        if (want && session.controlSent()) synchronized (lock) { fresh.remove(session.peer); }
    }

    /** 操作被别的设备接走了. */
    void onTaken(ViewSession session, JSONObject body) {
        // Without a name the log shows the "by" field, or "?" if that is missing too.
        String name = body.optString("name", "");
        noteTaken(session, name.isEmpty() ? "另一台设备" : name,
                "被 " + (name.isEmpty() ? body.optString("by", "?") : name) + " 接管了操作，只能看了");
    }

    private void noteTaken(ViewSession session, String name, String tail) {
        synchronized (lock) { takenAway.put(session.peer, name); fresh.remove(session.peer); }
        session.dropControl();
        Log.info("[操作] " + deviceLabel(session.peer) + " " + tail);
        refreshClipWant();
        changed();
    }

    /** 接走这台操作的设备名, 没被接走时为 null. */
    String taken(String did) { synchronized (lock) { return takenAway.get(did); } }

    /** 拿回操作. 同步设备一起拿回. */
    void takeBack(String did) {
        // Only the chosen device is marked fresh; when it is synced, every other synced peer also
        // leaves takenAway and rejoins the group.
        synchronized (lock) { takenAway.remove(did); fresh.add(did);
        if (synced.contains(did)) for (String p : synced) if (!p.equals(did)) takenAway.remove(p); }
        refreshControl();
        refreshClipWant();
        changed();
    }

    Clip clip() { return clip; }

    /** 这台是不是主控. */
    boolean isPrimary(String did) { synchronized (lock) { return !did.isEmpty() && did.equals(controlled); } }

    /** 控制组里连着的会话. */
    List<ViewSession> groupSessions() {
        List<ViewSession> out = new ArrayList<>();
        synchronized (lock) {
            for (ViewSession session : sessions.values())
                if (inGroupLocked(session.peer) && session.live()) out.add(session);
        }
        return out;
    }

    /** 剪贴板同步: 开着剪贴板且在控制组里的会话才要. */
    void refreshClipWant() {
        List<ViewSession> snapshot;
        List<Boolean> wanted = new ArrayList<>();
        boolean enabled = clip.enabled();
        synchronized (lock) {
            snapshot = new ArrayList<>(sessions.values());
            for (ViewSession session : snapshot)
                wanted.add(enabled && inGroupLocked(session.peer));
        }
        for (int i = 0; i < snapshot.size(); i++) snapshot.get(i).setClipWant(wanted.get(i));
    }

    /** 新会话连上后设置剪贴板同步. */
    void clipWantFor(ViewSession session) {
        boolean want;
        synchronized (lock) { want = clip.enabled() && inGroupLocked(session.peer); }
        session.setClipWant(want);
    }

    /** 是不是控制组成员: 主控本身, 或主控是同步设备时的其余同步设备. 被接走的不算. 要持锁调. */
    private boolean inGroupLocked(String peer) {
        // Example: controlled A, synced {A,B} → A and B are members unless taken away, C is not.
        // With controlled C not synced, C alone is a member.
        if (controlled.isEmpty()) return false;
        if (takenAway.containsKey(peer)) return false;
        if (peer.equals(controlled)) return true;
        return synced.contains(controlled) && synced.contains(peer);
    }

    /** 控制组里除主控外连着的会话数. */
    int syncLive() {
        synchronized (lock) {
            int live = 0;
            for (ViewSession s : sessions.values())
                if (!s.peer.equals(controlled) && inGroupLocked(s.peer) && s.live()) live++;
            return live;
        }
    }

    // ---- 输入 ----

    /** 把输入事件发给控制组里的所有会话. */
    void input(byte[] body, int off, int len) {
        // The clipboard sees every event before it is fanned out to the group.
        clip().beforeInput(body, off, len);
        List<ViewSession> pending = new ArrayList<>();
        synchronized (lock) {
            for (ViewSession session : sessions.values()) if (inGroupLocked(session.peer)) pending.add(session);
        }
        for (ViewSession session : pending) session.input(body, off, len);
    }

    /** 松开控制组里所有按着的键. */
    void releaseAll() {
        input(new byte[]{7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 12);
    }

    /** 手柄输入, 只发给控制组里支持手柄的会话. */
    void padInput(byte[] body, int off, int len) {
        List<ViewSession> pending = new ArrayList<>();
        synchronized (lock) {
            for (ViewSession session : sessions.values()) if (inGroupLocked(session.peer)) pending.add(session);
        }
        // Group sessions that do not support the pad are skipped.
        for (ViewSession session : pending) if (session.canPad()) session.input(body, off, len);
    }

    /** 把一段文字打到控制组里连着的会话. 返回没能完整打出的会话数. */
    int typeText(String text) {
        List<ViewSession> pending = new ArrayList<>();
        synchronized (lock) {
            for (ViewSession session : sessions.values()) if (inGroupLocked(session.peer)) pending.add(session);
        }
        int notTyped = 0;
        // Sessions that are not live are skipped and not counted as failures.
        for (ViewSession session : pending) if (session.live() && !typeTo(session, text)) notTyped++;
        return notTyped;
    }

    /** 按键能打的字发按键; 其余字符用文本事件, 不支持时走剪贴板粘贴. 有字符打不出时返回 false. */
    private boolean typeTo(ViewSession session, String text) {
        boolean handles = session.hasCap("text1"), clips = session.canClip();
        // 支持文本事件且不止一个字符时, 除回车和 Tab 外都走文本事件.
        boolean textOnly = handles && text.codePointCount(0, text.length()) > 1;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        StringBuilder paste = new StringBuilder();
        boolean success = true;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // CR LF collapses to one newline, and a lone CR becomes a newline.
            if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') continue;
            if (ch == '\r') ch = '\n';
            int[] k = Keys.forChar(ch);
            if (k != null && textOnly && ch != '\n' && ch != '\t') k = null;
            if (k != null) {
                // 先把攒着的粘贴发掉, 保持顺序.
                pasteNow(session, pending, paste);
                byte[] events = k[1] != 0 ? Input.tapEvents(k[0], 16) : Input.tapEvents(k[0]); // 16 = Shift
                pending.write(events, 0, events.length);
            } else if (ch >= 0x20 && ch != 0x7f) {
                if (handles)
                    pending.write(Input.event(9, 0, ch, 0, 0), 0, 12);
                else if (clips) paste.append(ch);
                else success = false;
            }
        }
        pasteNow(session, pending, paste);
        sendTyped(session, pending);
        return success;
    }

    /** 把攒着的文字放进对端剪贴板, 再按 Ctrl+V. */
    private void pasteNow(ViewSession session, ByteArrayOutputStream pending, StringBuilder paste) {
        // Events already queued go first, so earlier keys land before the paste. If sendClip
        // fails, the text is dropped without a Ctrl+V; noteSent records what was placed on the
        // remote clipboard.
        if (paste.length() == 0) return;
        sendTyped(session, pending);
        String text = paste.toString();
        paste.setLength(0);
        if (!session.sendClip(text)) return;
        clip.noteSent(text);
        byte[] events = Input.tapEvents(86, 17); // V + Ctrl
        pending.write(events, 0, events.length);
    }

    /**
     * The buffer is copied out and reset before sending, so the same events are never sent twice.
     */
    private void sendTyped(ViewSession session, ByteArrayOutputStream pending) {
        if (pending.size() == 0) return;
        byte[] events = pending.toByteArray();
        pending.reset();
        session.input(events, 0, events.length);
    }

    /** 给这些设备里能看、在线的开会话. */
    void ensureOpen(Set<String> onlineNow) {
        // Only devices that can be viewed and are online get a session; open() reuses any that is
        // already running.
        for (String did : onlineNow) {
            Device device = device(did);
            if (device != null && device.viewable() && rv.isOnline(did)) open(did);
        }
    }

    /** 调试用的状态快照. */
    Map<String, Object> debugState() {
        // Peer ids are cut to 6 characters; each session line is state/path/fps/error/x plus its
        // connect count.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("loggedIn", loggedIn());
        map.put("manualRefreshes", manualRefreshes);
        map.put("emailLogin", emailSupported());
        map.put("rv", rv.state());
        map.put("online", rv.online());
        Plan p = plan();
        map.put("plan", p.active ? p.type + " " + p.mbit + (p.pending ? " pending" : "") : "free");
        map.put("kbps", p.kbps);
        map.put("sale", p.sale);
        map.put("mode", p.mode);
        map.put("udp", rv.udpState());
        map.put("rv6", new JSONObject(rv.debug6()));
        map.put("rvConnects", rv.connections());
        long notOnlineSince = rv.notOnlineSince();
        map.put("rvDownMs", notOnlineSince != 0 ? System.currentTimeMillis() - notOnlineSince : 0L);
        synchronized (lock) {
            for (ViewSession session : sessions.values()) {
                map.put(session.peer.substring(0, 6),
                        session.state + "/" + session.path + "/" + session.liveFps() + "fps/" + session.error + "/x"
                                + session.connects);
            }
            Map<String, String> takenShort = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : takenAway.entrySet()) {
                takenShort.put(entry.getKey().substring(0, 6), entry.getValue());
            }
            map.put("taken", new JSONObject(takenShort));
            List<String> freshShort = new ArrayList<>();
            for (String peer : fresh) freshShort.add(peer.substring(0, 6));
            map.put("fresh", freshShort);
            map.put("controlled", controlled);
            map.put("synced", new ArrayList<>(synced));
        }
        for (RemoteTools t : allTools()) {
            map.put("tools:" + t.did.substring(0, 6), t.debugLine());
        }
        map.put("phoneHz", phoneHz);
        return map;
    }

    /** 套餐. */
    static final class Plan {
        /**
         * Built from an empty object: inactive, all zeros, mode "mixed".
         */
        static final Plan NONE = new Plan(new JSONObject());

        final boolean active;
        final String type, expiresAt;
        final int mbit, kbps;
        final boolean pending, sale;
        /** relay / p2p / mixed (其余值都算 mixed) */
        final String mode;

        Plan(JSONObject plan) {
            active = plan.optBoolean("active", false);
            type = plan.optString("type", "");
            // Negative rates from the server are clamped to 0.
            mbit = Math.max(0, plan.optInt("mbit", 0));
            kbps = Math.max(0, plan.optInt("kbps", 0));
            pending = plan.optBoolean("pending", false);
            expiresAt = plan.optString("expires_at", "");
            sale = plan.optBoolean("sale", false);
            String m = plan.optString("mode", "");
            // Only "p2p" and "relay" are kept as is; any other value, empty included, becomes
            // "mixed".
            mode = "p2p".equals(m) || "relay".equals(m) ? m : "mixed";
        }

        /** 界面该不该显示限速. */
        boolean shown() { return sale || active; }
    }

    /** 一张接入门票. */
    static final class Ticket {
        /**
         * An unchanging snapshot of the ticket fields; generation lets the rendezvous side report
         * through ticketApplied which ticket it is using.
         */
        final String ticket, channelKey;
        final List<String> hosts;
        final long userId;
        final int generation;

        Ticket(String ticket, String channelKey, List<String> hosts, long userId, int generation) {
            this.ticket = ticket; this.channelKey = channelKey;
            this.hosts = hosts; this.userId = userId; this.generation = generation;
        }
    }

    interface RefreshDone { void done(String error); }

    /** 通知界面状态变了; 50ms 内的多次合并成一次. */
    void changed() {
        // The first call in a window sets the flag and posts; later calls return at once. The flag
        // is cleared before listeners run, so a change made inside a listener schedules a new
        // round.
        synchronized (lock) {
            if (notifyQueued) return;
            notifyQueued = true;
        }
        main.postDelayed(() -> {
            synchronized (lock) { notifyQueued = false; }
            for (Listener l : listeners) l.onWallChanged();
        }, 50);
    }
}
