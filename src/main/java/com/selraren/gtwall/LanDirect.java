/*
 * Finds peer computers by UDP probe or by a typed address, then opens a TCP link authenticated by
 * an eight-character connection code or by a remembered credential. connect and ipConnect choose
 * credential or code. dial then runs a framed JSON hello, an ECDH key swap, a PBKDF2 or HMAC key
 * over a hash of both messages, MACs in both directions, an optional wrapped new credential and
 * PeerLink.derive. The open socket and keys come back in a Result, and keep files any new
 * credential in memory or in the remembered list. Device id, remembered devices, recent addresses
 * and carrier choices are JSON text in Storage, touched under lock.
 */
package com.selraren.gtwall;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 局域网直连：UDP 发现对方、用连接码或凭证认证、协商密钥，然后把连好的 socket
 * 交给 {@link PeerLink} 那一层。
 *
 * <p>存储和日志都通过 {@link Storage} / {@link Logger} 注入。
 *
 * <p>所有会碰 {@link #sessions} / {@link #known} / {@link Storage} 的地方都持 {@link #lock}。
 */
final class LanDirect {

    // ==================== 常量 ====================

    static final String KEY_ID = "lanId";
    /**
     * Storage keys. KEY_KNOWN holds one JSON object keyed by peer id, KEY_IP_RECENT holds
     * {"list":[...]}, and KEY_CARRIER holds a flat id-to-carrier object. Each reader treats text
     * it cannot parse as empty.
     */
    static final String KEY_KNOWN = "lanKnown";
    static final String KEY_IP_RECENT = "lanIpRecent";
    static final String KEY_CARRIER = "lanCarrier";

    /**
     * UDP discovery ports. Each scan and probeTcp round sends one probe to every port in the ports
     * field, which starts as a clone of this array.
     */
    static final int[] PORTS = {47777, 47778, 47779};

    static final int CODE_LENGTH = 8;
    /**
     * validCode rejects any character not in this string. normalizeCode lowercases first, so
     * uppercase input still passes.
     */
    static final String ALPHABET = "23456789abcdefghjkmnpqrstuvwxyz";

    // 对方给的 PBKDF2 轮数必须落在这个范围里。
    static final int ITER_MIN = 100_000;
    /**
     * Checked only in dial and only for code authentication. A reply with an "iter" outside this
     * range, or with no "iter" at all (read as -1), is refused with E_UNSAFE before any PBKDF2
     * work is done.
     */
    static final int ITER_MAX = 2_000_000;

    static final int MAX_J = 4 * 1024;

    /**
     * Connect timeouts: CONNECT_MS for peers found by scanning, IP_CONNECT_MS for IP-direct dials.
     * READ_MS then bounds every frame read, and a read that times out ends as E_DROP.
     */
    static final int CONNECT_MS = 2_000;
    static final int IP_CONNECT_MS = 4_000;
    static final int READ_MS = 5_000;

    // PBKDF2-HMAC-SHA256(pw="passwd", salt="salt", iter=1, dkLen=64) 的测试向量。
    static final String RFC7914_1 =
            "55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc"
                    + "49ca9cccf179b645991664b39d77ef317c71b845b1e30bd509112041d3a19783";

    static final int SCAN_MS = 1_500;
    private static final int IP_PROBE_MS = 900;
    /**
     * Offsets from the start of a scan at which each probe round is sent. Three entries means at
     * most three rounds per scan, however long the timeout.
     */
    private static final int[] ROUNDS_MS = {0, 400, 800};

    // TCP hello 帧前面的魔串 "GTL1"。
    static final byte[] OPEN_LAN = {'G', 'T', 'L', '1'};

    /**
     * The most entries addRecent keeps, counting the new one.
     */
    static final int IP_RECENT = 8;

    /**
     * Limit applied by clip to names, os and ver taken from peers, to stored recent names, and to
     * this device's own name in the hello.
     */
    private static final int MAX_NAME = 40;

    // ==================== 错误码 ====================

    static final String E_OFF = "off";
    static final String E_BUSY = "busy";
    static final String E_CODE = "code";
    static final String E_LOCKED = "locked";
    static final String E_GONE = "gone";
    static final String E_NEEDCODE = "needcode";
    static final String E_BAD = "bad";
    static final String E_MAC = "mac";
    static final String E_BADCODE = "badcode";
    static final String E_NET = "net";
    static final String E_PROTO = "proto";

    static final String E_IPOFF = "ipoff";
    static final String E_ADDR = "addr";
    static final String E_NOPORT = "noport";

    static final String E_NOCRED = "nocred";

    static final String E_REVOKED = "revoked";

    static final String E_DROP = "drop";
    static final String E_UNSAFE = "unsafe";

    // ==================== 数据结构 ====================

    /** {@link #connect} / {@link #ipConnect} 的结果。 */
    static final class Result {
        /**
         * Set to true only at the very end of a successful dial; every fail path leaves it false.
         */
        boolean ok;

        String error = "";
        String reason = "";
        int left = -1;    // 还能试几次，-1 表示对方没说
        int wait = -1;    // 多少秒后能重试，-1 表示对方没说
        boolean stop;     // 不要自动重试

        String sid = "";
        String peerName = "";
        String auth = "";  // "cred" | "code"

        Peer peer;
        /**
         * The three arrays returned by PeerLink.derive, in that order. socket is the open
         * connection, which the Result owns after success.
         */
        byte[] c2a, a2c, p2p;
        Socket socket;

        long at;

        String kid = "";   // 对方新发的凭证 id

        String cred = "";  // 对方新发的凭证（hex）
        /**
         * Whether the new credential should be persisted. It comes from the peer's "keep" when
         * present, otherwise from the remember flag that was requested.
         */
        boolean keep;

        void close() {
            // The field is cleared before closing, so a second call finds null and does nothing.
            // IOException on close is swallowed.
            Socket s = socket;
            socket = null;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignore) { }
            }
        }

        String describe() {
            // On success this gives for example "成功（连接码，记住了）". On failure tail stays empty, so a
            // code error with left=2 renders as reason plus "（code left=2）", and a stopping error
            // adds "，停".
            String tail = "";
            if (ok) {
                StringBuilder b = new StringBuilder("成功（")
                        .append("cred".equals(auth) ? "凭证" : "连接码");
                if (!kid.isEmpty()) tail = keep ? "，记住了" : "，这次的凭证";
                return b.append(tail).append("）").toString();
            }
            return new StringBuilder().append(reason).append("（").append(error)
                    .append(left >= 0 ? " left=" + left : "")
                    .append(wait >= 0 ? " wait=" + wait : "")
                    .append(stop ? "，停" : tail).append("）").toString();
        }
    }

    /** 连接参数 */
    static final class Request {
        Peer peer;

        String code;    // 连接码，可为 null

        /**
         * When false, connect ignores stored credentials and goes straight to the connection code.
         */
        boolean tryCred = true;

        // 连接码连上以后，要不要让对方记住这台手机。
        boolean remember;

        /**
         * Sent as "mode" in the hello; dial turns null into "view".
         */
        String mode = "view";

        // 连上后是否发 "GTW1" 魔串加 sid 前缀。
        boolean preamble = true;
    }

    /** 发现的对方 */
    static final class Peer {
        /**
         * Empty for a first IP-direct dial through codeDial. dial then skips the identity check
         * and takes the id from the peer's reply.
         */
        final String id;
        final String name;

        final String ip;
        final int tcp;
        final String os;

        final String ver;

        final String addr;   // IP 直连时的地址文本，局域网发现时为空

        Peer(String id, String name, String ip, int tcp, String os, String ver) {
            this(id, name, ip, tcp, os, ver, "");
        }

        Peer(String id, String name, String ip, int tcp, String os, String ver, String addr) {
            // Every text field except ip turns null into "", so callers can use isEmpty and equals
            // without null checks.
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.ip = ip;
            this.tcp = tcp;
            this.os = os == null ? "" : os;
            this.ver = ver == null ? "" : ver;
            this.addr = addr == null ? "" : addr;
        }

        /** 返回换了名字的副本；名字为空或没变就返回自己。 */
        Peer withName(String newName) {
            if (newName == null || newName.isEmpty() || newName.equals(name)) return this;
            return new Peer(id, newName, ip, tcp, os, ver, addr);
        }

        /** 是不是 IP 直连来的。 */
        boolean viaIp() { return !addr.isEmpty(); }

        /** 显示用：优先 name，其次 id 前 6 位，再次地址。 */
        String label() {
            if (!name.isEmpty()) return name;
            // With an empty name the first six characters of the id are shown. A peer with a
            // shorter or empty id, as in a first IP dial, falls back to its address text.
            return id.length() >= 6 ? id.substring(0, 6) : addr;
        }
    }

    /** 记住的设备 */
    static final class Known {
        final String id;
        /**
         * kid and cred are hex text. knownLocked drops entries whose kid fails Crypto.isHex(…, 16)
         * or whose cred fails Crypto.isHex(…, 64).
         */
        final String kid;
        final String cred;
        final String name;
        final String ip;
        final int tcp;
        final String addr;

        Known(String id, String kid, String cred, String name, String ip, int tcp, String addr) {
            this.id = id;
            this.kid = kid;
            this.cred = cred;
            this.name = name == null ? "" : name;
            this.ip = ip == null ? "" : ip;
            this.tcp = tcp;
            this.addr = addr == null ? "" : addr;
        }

        Peer peer() {
            // os and ver are not stored for remembered devices, so the rebuilt Peer carries empty
            // ones.
            return new Peer(id, name, ip, tcp, "", "", addr);
        }
    }

    /** 手里的凭证；known 表示是记住的，不是只在内存里的会话凭证。 */
    static final class Cred {
        final String kid;
        final byte[] secret;
        /**
         * Passed as the remember flag when dialling with this credential. A known credential
         * therefore stays remembered after keep, and a session credential only updates memory.
         */
        final boolean known;

        Cred(String kid, byte[] secret, boolean known) {
            this.kid = kid;
            this.secret = secret;
            this.known = known;
        }
    }

    // ==================== 状态 ====================

    /** 极简 key/value 存储 */
    interface Storage {
        /**
         * Callers treat a null or empty result as "nothing stored".
         */
        String get(String key);
        void put(String key, String value);
    }

    interface Logger {
        void line(String text);
    }

    /**
     * Guards sessions, known, selfId and every read-modify-write of Storage. Methods ending in
     * Locked expect the caller to hold it. Java monitors are reentrant, so nested calls such as
     * dropCred into knownLocked do not block.
     */
    private final Object lock = new Object();

    private final Storage storage;
    private final Logger log;

    /** 只在内存里的会话凭证，按对方 id。 */
    private final Map<String, Cred> sessions = new HashMap<>();

    /** 记住的设备，按对方 id；懒加载。 */
    private Map<String, Known> known;

    volatile String name = "";

    volatile String os = "Android";

    volatile String ver = "";

    /**
     * Replacing the array is how callers change discovery ports. The clone keeps edits away from
     * PORTS.
     */
    volatile int[] ports = PORTS.clone();

    /**
     * Resolved again on every scan with InetAddress.getByName; names that fail are logged and
     * skipped.
     */
    volatile List<String> extraTargets = Collections.emptyList();

    /**
     * When false, scan probes only extraTargets, with no interface or limited broadcasts.
     */
    volatile boolean broadcast = true;
    volatile int scanMs = SCAN_MS;

    /**
     * Cached by id() after the first call, so Storage is read for the id only once.
     */
    private String selfId;

    LanDirect(Storage storage, Logger log) {
        this.storage = storage;
        // A null logger becomes a no-op, so log.line can be called everywhere without a null
        // check.
        this.log = log == null ? (s) -> {} : log;
    }

    // ==================== id ====================

    String id() {
        synchronized (lock) {
            // The stored value is trimmed and lowercased and kept only if Crypto.isHex(…, 32)
            // accepts it; otherwise Crypto.randomHex(16) replaces it and is written back. The
            // result lets scan ignore this device's own answers and lets dial refuse a peer that
            // claims the same id.
            if (selfId != null) return selfId;
            String got = storage.get(KEY_ID);
            if (got != null) got = got.trim().toLowerCase(Locale.ROOT);
            if (!Crypto.isHex(got, 32)) {
                got = Crypto.randomHex(16);
                storage.put(KEY_ID, got);
            }
            selfId = got;
            return selfId;
        }
    }

    // ==================== 连接码 ====================

    /** 去掉空格、横杠、全角空格、制表符，转小写。 */
    static String normalizeCode(String raw) {
        if (raw == null) return "";
        // Example: " AB2C-D3EF " becomes "ab2cd3ef". Spaces, hyphens, tabs and U+3000 are dropped
        // and every other character is lowercased. A null input gives "".
        StringBuilder b = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == ' ' || c == '-' || c == '\u3000' || c == '\t') continue;
            b.append(Character.toLowerCase(c));
        }
        return b.toString();
    }

    static boolean validCode(String code) {
        // True only for exactly CODE_LENGTH (8) characters, all found in ALPHABET. Null or any
        // other length gives false.
        if (code == null || code.length() != CODE_LENGTH) return false;
        for (int i = 0; i < code.length(); i++) {
            if (ALPHABET.indexOf(code.charAt(i)) < 0) return false;
        }
        return true;
    }

    // ==================== known ====================

    private Map<String, Known> knownLocked() {
        // Loads once and caches the map, even when empty. Entries whose id, kid or cred fail their
        // hex checks are skipped one by one. A parse failure logs and leaves the map empty, and
        // the next saveKnownLocked then overwrites the stored text with the in-memory map.
        if (known != null) return known;
        known = new LinkedHashMap<>();
        String raw = storage.get(KEY_KNOWN);
        if (raw == null || raw.isEmpty()) return known;
        try {
            Json base = Json.parse(raw.getBytes(StandardCharsets.UTF_8));
            if (base == null) return known;
            for (String id : base.keys()) {
                Json o = base.obj(id);
                if (o == null || !Crypto.isHex(id, 32)) continue;
                String kid = o.str("kid"), cred = o.str("cred");
                if (!Crypto.isHex(kid, 16) || !Crypto.isHex(cred, 64)) continue;
                known.put(id, new Known(id, kid, cred,
                        o.str("name"), o.str("ip"), (int) o.num("tcp", 0), o.str("addr")));
            }
        } catch (IllegalArgumentException e) {
            log.line("[局域网] 记住的设备读不出来，当没有");
        }
        return known;
    }

    private void saveKnownLocked() {
        Json.Writer base = new Json.Writer();
        // Rewrites the whole map each time. addr is written only when non-empty, and the loader
        // turns a missing addr back into "".
        for (Known k : knownLocked().values()) {
            Json.Writer o = new Json.Writer()
                    .put("kid", k.kid)
                    .put("cred", k.cred)
                    .put("name", k.name)
                    .put("ip", k.ip)
                    .put("tcp", k.tcp);
            if (!k.addr.isEmpty()) o.put("via", "ip").put("addr", k.addr);
            base.put(k.id, o);
        }
        storage.put(KEY_KNOWN, base.toString());
    }

    List<Known> known() {
        // A copy, so callers can iterate without holding the lock.
        synchronized (lock) { return new ArrayList<>(knownLocked().values()); }
    }

    boolean isKnown(String fullId) {
        synchronized (lock) { return knownLocked().containsKey(fullId); }
    }

    // ==================== 凭证 ====================

    boolean hasCred(String id) {
        return cred(id) != null;
    }

    /** 先找会话凭证，再找记住的；都没有返回 null。 */
    Cred cred(String id) {
        synchronized (lock) {
            // A session credential wins over a remembered one for the same id. A remembered one is
            // returned as a new Cred whose secret is unhexed on each call.
            Cred s = sessions.get(id);
            if (s != null) return s;
            Known k = knownLocked().get(id);
            if (k != null) return new Cred(k.kid, Crypto.unhex(k.cred), true);
            return null;
        }
    }

    void forget(String id) {
        synchronized (lock) {
            sessions.remove(id);
            // The session entry is always removed; storage is rewritten only when a remembered
            // entry actually existed.
            if (knownLocked().remove(id) != null) saveKnownLocked();
        }
    }

    /** 只删 kid 对得上的那份凭证。 */
    private void dropCred(String id, String kid) {
        synchronized (lock) {
            Cred s = sessions.get(id);
            // Both stores are checked against the kid that was used. A credential saved meanwhile
            // under a different kid is left in place.
            if (s != null && s.kid.equals(kid)) sessions.remove(id);
            Known k = knownLocked().get(id);
            if (k != null && k.kid.equals(kid)) {
                knownLocked().remove(id);
                saveKnownLocked();
            }
        }
    }

    /** 连上以后保存新凭证，或更新记住的设备信息。 */
    private void keep(Result r, boolean remember) {
        String id = r.peer.id;
        synchronized (lock) {
            // Two cases. If the peer sent a new credential (r.kid set), it is stored once and the
            // method returns. Otherwise an existing remembered entry that was used to connect is
            // refreshed when its ip, tcp port, name or addr changed.
            Map<String, Known> base = knownLocked();
            Known old = base.get(id);
            // A peer found by scanning has an empty addr. Keeping the old addr stops a LAN
            // connection from erasing an address remembered from IP-direct dialling.
            String addr = r.peer.addr.isEmpty() && old != null ? old.addr : r.peer.addr;
            if (!r.kid.isEmpty()) {
                // Persisted only when this side asked to be remembered and the peer agreed.
                // Persisting also removes any session credential, so cred() finds the remembered
                // one. Otherwise the secret stays in sessions and is lost when this object goes.
                if (remember && r.keep) {
                    base.put(id, new Known(id, r.kid, r.cred,
                            r.peer.name, r.peer.ip, r.peer.tcp, addr));
                    sessions.remove(id);
                    saveKnownLocked();
                } else {
                    sessions.put(id, new Cred(r.kid, Crypto.unhex(r.cred), false));
                }
                return;
            }
            // 用记住的凭证连上且地址、端口或名字变了：更新记录。
            if (old != null && "cred".equals(r.auth)
                    && (!old.ip.equals(r.peer.ip) || old.tcp != r.peer.tcp
                    || !old.name.equals(r.peer.name) || !old.addr.equals(addr))) {
                base.put(id, new Known(id, old.kid, old.cred,
                        r.peer.name, r.peer.ip, r.peer.tcp, addr));
                saveKnownLocked();
            }
        }
    }

    // ==================== 探测 ====================

    List<Peer> scan() {
        // Reads the volatile settings once and passes them on, so one scan uses a consistent set.
        return scan(ports, extraTargets, broadcast, scanMs);
    }

    /** 按 ROUNDS_MS 分几轮发 UDP 探测包，收集超时前的应答。 */
    List<Peer> scan(int[] probePorts, List<String> targets, boolean useBroadcast, int timeoutMs) {
        String myId = id();
        // Targets are de-duplicated with InetAddress.equals, so an interface broadcast that equals
        // an extra target is probed only once per port.
        List<InetAddress> toScan = new ArrayList<>();
        if (useBroadcast) {
            for (InetAddress b : broadcasts()) if (!toScan.contains(b)) toScan.add(b);
            try {
                // The four -1 bytes form the all-ones IPv4 limited broadcast, added after the
                // per-interface broadcasts.
                InetAddress global = InetAddress.getByAddress(new byte[]{-1, -1, -1, -1});
                if (!toScan.contains(global)) toScan.add(global);
            } catch (IOException ignore) { }
        }
        if (targets != null) {
            for (String t : targets) {
                try {
                    InetAddress a = InetAddress.getByName(t);
                    if (!toScan.contains(a)) toScan.add(a);
                } catch (IOException e) {
                    log.line("[局域网] 探测目标写得不对：" + t);
                }
            }
        }

        Map<String, Peer> found = new LinkedHashMap<>();
        // The probe is {"t":"lan?","v":1}. parseAnswer accepts only replies whose "t" is "lan!".
        byte[] probe = new Json.Writer().put("t", "lan?").put("v", 1L).bytes();
        // DatagramSocket.receive truncates any datagram longer than this buffer to its 2048 bytes.
        byte[] buf = new byte[2048];
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Required for sending to broadcast addresses; without it those sends fail and are
            // silently ignored below.
            socket.setBroadcast(true);
            // The deadline is at least 100 ms after start, even for a zero or negative timeout.
            long start = System.currentTimeMillis(), deadline = start + Math.max(100, timeoutMs);
            int openCount = 0;
            while (System.currentTimeMillis() < deadline) {
                long now = System.currentTimeMillis();
                // Trace with 1500 ms: at 0 ms round one goes out and openCount becomes 1; the loop
                // receives until 400 ms, sends round two, receives until 800 ms, sends round
                // three, then receives until 1500 ms.
                if (openCount < ROUNDS_MS.length && now >= start + ROUNDS_MS[openCount]) {
                    for (InetAddress b : toScan)
                        for (int p : probePorts) try {
                            socket.send(new DatagramPacket(probe, probe.length, b, p));
                        } catch (IOException ignore) { }
                    openCount++;
                }
                // The receive wait ends at the next round time or at the deadline, whichever comes
                // first, so rounds are not delayed by a quiet network.
                long wait = Math.min(deadline, openCount < ROUNDS_MS.length
                        ? start + ROUNDS_MS[openCount] : deadline) - System.currentTimeMillis();
                // Zero or less means a round time or the deadline was reached; the loop re-checks
                // both instead of receiving.
                if (wait <= 0) continue;
                // Clamped to at least 1 ms, because setSoTimeout(0) would block without limit.
                socket.setSoTimeout((int) Math.max(1, wait));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException silent) {
                    continue;
                }
                Peer peer = parseAnswer(p);
                // The first answer per id wins, and this device's own answer to the broadcast is
                // dropped.
                if (peer == null || peer.id.equals(myId) || found.containsKey(peer.id)) continue;
                found.put(peer.id, peer);
            }
        } catch (IOException e) {
            // A socket error ends the scan early, but peers found so far are still returned.
            log.line("[局域网] 扫描出错：" + e);
        } finally {
            if (socket != null) socket.close();
        }
        return new ArrayList<>(found.values());
    }

    /** 解析 {@code {t:"lan!", …}} 应答；不合格返回 null。 */
    static Peer parseAnswer(DatagramPacket p) {
        // Copies only the received region, honouring the packet's offset, so the shared 2048-byte
        // buffer's leftovers are never parsed.
        if (p.getLength() <= 0 || p.getLength() > 4096) return null;
        byte[] raw = new byte[p.getLength()];
        System.arraycopy(p.getData(), p.getOffset(), raw, 0, raw.length);

        Json j;
        try {
            j = Json.parse(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (j == null || !"lan!".equals(j.str("t"))) return null;
        // "v" is optional, but when present it must be at least 1.
        if (j.has("v") && j.num("v", 0) < 1) return null;

        String id = j.str("id").toLowerCase(Locale.ROOT);
        long tcp = j.num("tcp", 0);
        if (!Crypto.isHex(id, 32) || tcp <= 0 || tcp > 65535) return null;
        // The dial address is the datagram's source address; the reply body supplies only the id,
        // tcp port, name, os and ver.
        InetAddress from = p.getAddress();
        if (from == null) return null;
        return new Peer(id, clip(j.str("name"), MAX_NAME), from.getHostAddress(), (int) tcp,
                clip(j.str("os"), MAX_NAME), clip(j.str("ver"), MAX_NAME));
    }

    /** 本机所有开着的、非回环、非点对点 IPv4 网卡的广播地址。 */
    static List<InetAddress> broadcasts() {
        List<InetAddress> out = new ArrayList<>();
        try {
            // An interface whose status cannot be read is skipped. A SocketException while listing
            // interfaces returns what was collected so far.
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all == null) return out;
            for (NetworkInterface nic : Collections.list(all)) {
                try {
                    if (!nic.isUp() || nic.isLoopback() || nic.isPointToPoint()) continue;
                } catch (SocketException ignore) {
                    continue;
                }
                for (InterfaceAddress a : nic.getInterfaceAddresses()) {
                    InetAddress addr = a.getAddress();
                    if (!(addr instanceof Inet4Address)) continue;
                    int prefix = a.getNetworkPrefixLength();
                    // Prefixes 31 and 32 have no broadcast address, so only 1 to 30 are used,
                    // matching broadcastOf.
                    if (prefix < 1 || prefix > 30) continue;
                    InetAddress b = a.getBroadcast();
                    // Some interfaces report no broadcast address; it is then computed from the
                    // address and prefix.
                    if (b == null) b = broadcastOf(addr, prefix);
                    if (b != null && !out.contains(b)) out.add(b);
                }
            }
        } catch (SocketException ignore) { }
        return out;
    }

    /** IPv4 地址 + 前缀长度 → 广播地址。 */
    static InetAddress broadcastOf(InetAddress ip, int prefix) {
        if (!(ip instanceof Inet4Address) || prefix < 1 || prefix > 30) return null;
        byte[] a = ip.getAddress();
        int addr = ((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff);
        // The shift is done on a long and then cast, giving prefix 24 a mask of 0xffffff00. OR-ing
        // the address with ~mask sets the host bits: for prefix 24 the last octet becomes 255, and
        // for prefix 30 the last two bits become 1.
        int mask = (int) (0xffff_ffffL << (32 - prefix));
        int b = addr | ~mask;
        try {
            return InetAddress.getByAddress(new byte[]{(byte) (b >>> 24), (byte) (b >>> 16), (byte) (b >>> 8), (byte) b});
        } catch (IOException e) {
            return null;
        }
    }

    // ==================== 按 id 连接 ====================

    Peer find(String fullId) {
        // Runs a full scan with the current settings, so it takes about scanMs even when the peer
        // answers at once.
        for (Peer p : scan()) if (p.id.equals(fullId)) return p;
        return null;
    }

    Result connect(Request r) {
        Peer p = r.peer;
        String code = null;
        // A code is normalized and validated before any network work; a bad one returns E_BADCODE
        // with stop set.
        if (r.code != null) {
            code = normalizeCode(r.code);
            if (!validCode(code)) return fail(E_BADCODE, "连接码是 8 位（4 位一组）", true, p);
        }

        // The credential attempt comes first. Success calls keep with cred.known, so a remembered
        // credential stays remembered and a session one stays in memory.
        Cred cred = r.tryCred ? cred(p.id) : null;
        if (cred != null) {
            Result a = dialFollowing(p, null, cred, cred.known, r);
            log.line("[局域网] 用凭证连 " + p.label() + "：" + a.describe());
            if (a.ok) {
                keep(a, cred.known);
                return a;
            }

            // Only nocred or revoked makes the used credential disposable; other failures such as
            // net or busy keep it for a later try.
            if (E_NOCRED.equals(a.error) || E_REVOKED.equals(a.error)) dropCred(p.id, cred.kid);
            // 只有 nocred 且给了连接码时才改用连接码。
            if (!E_NOCRED.equals(a.error) || code == null) return a;
            // After a re-scan in dialFollowing, a.peer holds the fresh address, so the code
            // attempt dials where the peer actually is.
            if (a.peer != null) p = a.peer;
        }
        // Reached when there was no credential, tryCred was off, or the credential failed with
        // nocred and no code was given.
        if (code == null) return fail(E_NEEDCODE, "要输入电脑上显示的连接码", true, p);
        Result b = dialFollowing(p, code, null, r.remember, r);
        log.line("[局域网] 用连接码连 " + p.label() + "：" + b.describe());
        if (b.ok) keep(b, r.remember);
        return b;
    }

    /** 局域网发现来的对方连不上时，重新扫一次再试（对方地址可能变了）。 */
    private Result dialFollowing(Peer p, String code, Cred cred, boolean remember, Request r) {
        Result a = dial(p, code, cred, remember, r.mode, r.preamble);
        // Only a network failure to a peer found by scanning is retried, once, after a new scan
        // for the same id. IP-direct peers are not retried because scanning cannot locate them.
        if (!E_NET.equals(a.error) || p.viaIp()) return a;
        Peer fresh = find(p.id);
        // E_GONE is returned without stop, so a caller may try again later.
        return fresh == null ? fail(E_GONE, "找不到这台电脑", false, p)
                : dial(fresh, code, cred, remember, r.mode, r.preamble);
    }

    /** 连上对方：hello 交换、ECDH、双向 MAC 确认，成功后派生会话密钥。 */
    Result dial(Peer p, String code, Cred cred, boolean remember, String mode, boolean preamble) {
        // Created before the try so every failure path can close it through failClose.
        Socket socket = new Socket();
        Result r = new Result();
        r.peer = p;
        r.auth = cred != null ? "cred" : "code";

        try {
            try {
                socket.setTcpNoDelay(true);
                // An unresolvable or invalid host throws IllegalArgumentException, and that is
                // reported as E_NET like a refused connection.
                socket.connect(new InetSocketAddress(p.ip, p.tcp), p.viaIp() ? IP_CONNECT_MS : CONNECT_MS);
            } catch (IOException | IllegalArgumentException e) {
                return failClose(socket, E_NET, p.viaIp()
                        ? "连不上 " + p.addr : "连不上这台电脑", false, p);
            }
            // Applies to each readInt and readFully below; a silent peer ends as E_DROP after
            // READ_MS.
            socket.setSoTimeout(READ_MS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            // A new ECDH key pair and a new sid are made per dial. The preamble below uses the
            // first 8 characters of sid.
            Crypto.Ecdh ec = new Crypto.Ecdh();
            String sid = Crypto.randomHex(8);
            Json.Writer hello = new Json.Writer()
                    .put("v", 1)
                    .put("sid", sid)
                    .put("cid", id())
                    .put("name", clip(name, MAX_NAME))
                    .put("os", os)
                    .put("ver", ver)
                    .put("mode", mode == null ? "view" : mode)
                    .put("pub", Crypto.hex(ec.publicKey()))
                    .put("nc", Crypto.randomHex(16));
            // "kid" tells the peer which credential to check; "via":"ip" marks an IP-direct dial,
            // which the peer may refuse with ipoff.
            if (cred != null) hello.put("kid", cred.kid);
            if (p.viaIp()) hello.put("via", "ip");

            byte[] hello2 = hello.bytes();
            // Only this first frame carries the OPEN_LAN prefix; later frames are a length and a
            // body.
            writeFrame(out, OPEN_LAN, hello2);

            // The raw reply bytes are kept, because the transcript must hash exactly what arrived,
            // not a re-serialisation.
            byte[] pong = readFrame(in);
            Json pong2 = Json.parse(pong);
            if (pong2 == null) return failClose(socket, E_PROTO, "对方回的东西不对", true, p);
            // An error reply is turned into a Result by remoteError and the socket is closed; its
            // stop, left and wait fields come from that mapping.
            if (pong2.has("error")) return failClose(socket, remoteError(pong2, cred != null), p);

            String peerName = clip(pong2.str("name"), MAX_NAME);
            if (pong2.has("v") && pong2.num("v", 0) < 1)
                return failClose(socket, E_PROTO, "对方回的东西不对", true, p);

            String id = pong2.str("id").toLowerCase(Locale.ROOT);
            // The reply must carry a valid id, and it must not be this device's own id.
            if (!Crypto.isHex(id, 32) || id.equals(id()))
                return failClose(socket, E_PROTO, "对方回的东西不对", true, p);

            // When an id is expected, from a scan or a remembered device, a different one aborts
            // with E_UNSAFE. An empty expected id, as in a first IP dial, accepts any peer.
            if (!p.id.isEmpty() && !p.id.equals(id))
                return failClose(socket, E_UNSAFE, p.viaIp()
                        ? "对方不是记住的那台电脑" : "对方不是扫到的那台电脑", true, p);

            String authWanted = cred != null ? "cred" : "code";
            // "auth" is optional, but when present it must name the method this side is using.
            if (pong2.has("auth") && !authWanted.equals(pong2.str("auth")))
                return failClose(socket, E_PROTO, "对方回的东西不对", true, p);
            long iter = pong2.num("iter", -1);
            // A credential dial ignores "iter". Example: a code dial whose reply says 50000 is
            // refused here.
            if (cred == null && (iter < ITER_MIN || iter > ITER_MAX))
                return failClose(socket, E_UNSAFE, "对方的参数不安全，已断开", true, p);
            // A public key that Crypto.Ecdh.shared cannot use gives null and aborts with E_UNSAFE.
            byte[] shared = ec.shared(Crypto.unhex(pong2.str("pub")));
            if (shared == null) return failClose(socket, E_UNSAFE, "对方的参数不安全，已断开", true, p);

            // Both frames enter the key. A change to either hello or reply gives a different
            // transcript and so a MAC mismatch on one side.
            byte[] mix = transcript(hello2, pong);
            // For a code the transcript is the PBKDF2 salt and iter is the peer's round count; for
            // a credential it is the HMAC message.
            byte[] key = cred != null ? credSecret(cred.secret, mix) : codeSecret(code, mix, (int) iter);
            byte[] b = base(key, shared);
            // The client MAC covers the remember flag, so the flag the peer acts on is the one
            // this side sent.
            writeFrame(out, null, new Json.Writer().put("mac", Crypto.hex(macC(b, remember))).put("remember", remember).bytes());

            Json last = Json.parse(readFrame(in));
            if (last == null) return failClose(socket, E_PROTO, "对方回的东西不对", true, p);
            if (last.has("error")) return failClose(socket, remoteError(last, cred != null), p);
            byte[] sa = Crypto.unhex(last.str("mac"));
            // MessageDigest.isEqual compares without early exit. A missing or non-hex "mac" gives
            // null here and is treated as a mismatch.
            if (sa == null || !MessageDigest.isEqual(sa, macA(b)))
                return failClose(socket, E_MAC, "对方身份不对，已断开", true, p);

            // 新凭证解不开只记日志，这次照样连上。
            String kid = last.str("kid"), cred2 = last.str("cred");
            // A new credential is optional. It needs a kid accepted by Crypto.isHex(…, 16) and a
            // non-empty "cred", and is decrypted with a key derived from b.
            if (Crypto.isHex(kid, 16) && !cred2.isEmpty()) {
                byte[] secret = unwrapCred(wrapKey(b), kid, Crypto.unhex(cred2.toLowerCase(Locale.ROOT)));
                if (secret != null) {
                    r.kid = kid;

                    r.cred = Crypto.hex(secret);
                    // 对方回了 keep 就听对方的，没回就用自己请求的。
                    if (last.has("keep")) remember = last.bool("keep", false);
                    r.keep = remember;
                } else {
                    log.line("[局域网] 对方发的新凭证解不开，不存（这次照样连上）");
                }
            }

            // pairKey's result, as hex, together with the ECDH secret and sid, feeds
            // PeerLink.derive. A null result aborts with E_PROTO.
            byte[] p2p = pairKey(b);
            byte[][] keys = PeerLink.derive(Crypto.hex(p2p), shared, sid);
            if (keys == null) return failClose(socket, E_PROTO, "密钥协商失败", true, p);

            // ipConnect always passes false here; connect passes Request.preamble.
            if (preamble) {
                // 魔串 "GTW1" 加 sid 前 8 位。
                out.write(Crypto.unhex("47545731" + sid.substring(0, 8)));
                out.flush();
            }

            r.ok = true;
            r.socket = socket;
            r.sid = sid;
            r.c2a = keys[0];
            r.a2c = keys[1];
            r.p2p = keys[2];
            r.peerName = peerName;
            // A peer dialled without an id gets one built from the reply's id and name. Otherwise
            // only the name is refreshed.
            r.peer = p.id.isEmpty()
                    ? new Peer(id, peerName, p.ip, p.tcp, p.os, p.ver, p.addr)
                    : p.withName(peerName);
            r.at = System.currentTimeMillis();
            return r;
        } catch (SocketTimeoutException e) {
            // Timeouts, EOF and other I/O errors end as E_DROP without stop, so they may be
            // retried. Malformed frames or JSON end as E_PROTO with stop.
            return failClose(socket, E_DROP, "对方没有响应", false, p);
        } catch (EOFException e) {
            return failClose(socket, E_DROP, "连接断了", false, p);
        } catch (IOException e) {
            return failClose(socket, E_DROP, "连接断了", false, p);
        } catch (IllegalArgumentException e) {
            // 帧长度、JSON 不对等。
            return failClose(socket, E_PROTO, "对方回的东西不对", true, p);
        }
    }

    // ==================== IP 直连 ====================

    static final class Addr {
        /**
         * null means parsing succeeded. host includes any IPv6 zone; port 0 means none was
         * written; addr is the display text from addrText.
         */
        String error;
        String host = "";
        int port;
        boolean v6;
        String addr = "";
    }

    /** 解析用户填的 "主机[:端口]" 或 "[IPv6]:端口"。 */
    static Addr parseAddr(String raw) {
        Addr r = new Addr();
        String s = raw == null ? "" : raw.trim();
        // The overall length check comes before any splitting; the host alone is capped at 253
        // later.
        if (s.isEmpty() || s.length() > 260) { r.error = "填对方的 IP 或域名"; return r; }

        String host, port;
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            // end below 2 covers a missing "]" and an empty "[]", both rejected.
            if (end < 2) { r.error = "IPv6 地址写成 [2402::1]:端口"; return r; }
            host = s.substring(1, end);
            String rest = s.substring(end + 1);
            if (rest.isEmpty()) {
                port = "";
            } else if (rest.startsWith(":")) {
                port = rest.substring(1);
            } else {
                r.error = "IPv6 地址写成 [2402::1]:端口";
                return r;
            }
        } else {
            int first = s.indexOf(':');
            // One colon means host:port. Several colons mean an unbracketed IPv6 address, taken
            // whole with no port.
            if (first >= 0 && first == s.lastIndexOf(':')) {
                // 只有一个冒号才当作端口分隔；多个冒号是不带括号的 IPv6。
                host = s.substring(0, first);
                port = s.substring(first + 1);
            } else {
                host = s;
                port = "";
            }
        }

        // IPv6 的 %zone 部分
        int zoneAt = host.indexOf(':') >= 0 ? host.indexOf('%') : -1;
        String zone = "";
        if (zoneAt >= 0) {
            zone = host.substring(zoneAt);
            host = host.substring(0, zoneAt);
            // Only a host containing ':' can have a zone. The zone keeps its '%' and must be 2 to
            // 33 characters long, and after '%' only letters, digits, '.', '-' and '_' are
            // allowed.
            if (zone.length() < 2 || zone.length() > 33) { r.error = "地址里有不认识的字符"; return r; }
            for (int i = 1; i < zone.length(); i++) {
                char c = zone.charAt(i);
                if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
                        && c != '.' && c != '-' && c != '_') {
                    r.error = "地址里有不认识的字符";
                    return r;
                }
            }
        }
        host = host.toLowerCase(Locale.ROOT);
        boolean v6 = host.indexOf(':') >= 0;
        if (host.isEmpty() || host.length() > 253) { r.error = "填对方的 IP 或域名"; return r; }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            // IPv6 hosts allow hex digits, ':' and '.'. Other hosts allow lowercase letters,
            // digits, '.' and '-', so an underscore is rejected.
            boolean ok = c >= '0' && c <= '9'
                    || (v6 ? (c >= 'a' && c <= 'f') || c == ':' || c == '.'
                    : (c >= 'a' && c <= 'z') || c == '.' || c == '-');
            if (!ok) { r.error = "地址里有不认识的字符"; return r; }
        }
        int n = 0;
        if (!port.isEmpty()) {
            try {
                n = Integer.parseInt(port);
            } catch (NumberFormatException ignore) {
                n = -1;
            }
            // Comparing the text with String.valueOf(n) rejects forms that parse but differ.
            // Example: "080" and "+80" both parse to 80 but are refused.
            if (n < 1 || n > 65535 || !String.valueOf(n).equals(port)) {
                r.error = "端口是 1–65535 的数字";
                return r;
            }
        }
        // The zone is rejoined after validation, so it keeps its original case while the host is
        // lowercased.
        r.host = host + zone;
        r.port = n;
        r.v6 = v6;

        r.addr = addrText(r.host, n);
        return r;
    }

    /** 主机含冒号时加方括号；端口为 0 时不带端口。 */
    static String addrText(String host, int port) {
        // Example: an IPv6 host with port 5000 becomes "[host]:5000"; a host name with port 0
        // stays bare.
        String h = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        return port > 0 ? h + ":" + port : h;
    }

    /** 从地址文本里取端口，取不到返回 0。 */
    static int portOf(String addr) {
        int at = addr == null ? -1 : addr.lastIndexOf(':');
        // Returns 0 for null, for text without a colon, and for bracketed IPv6 without a port,
        // where the text ends in ']'. A non-numeric or out-of-range tail also gives 0.
        if (at <= 0 || addr.endsWith("]")) return 0;
        try {
            int p = Integer.parseInt(addr.substring(at + 1));
            return p > 0 && p <= 65535 ? p : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 是不是点分十进制的 IPv4 字面量。 */
    private static boolean ipv4Literal(String s) {
        // The -1 limit keeps empty trailing parts, so "1.2.3." yields an empty fourth part and
        // fails. Each part is 1 to 3 digits, at most 255.
        String[] p = s.split("\\.", -1);
        if (p.length != 4) return false;
        for (String x : p) {
            if (x.isEmpty() || x.length() > 3) return false;
            for (int i = 0; i < x.length(); i++)
                if (x.charAt(i) < '0' || x.charAt(i) > '9') return false;
            if (Integer.parseInt(x) > 255) return false;
        }
        return true;
    }

    /** 向 IPv4 地址的各个发现端口发 UDP 探测，拿对方的 TCP 端口；拿不到返回 0。 */
    int probeTcp(String host) {
        // Host names and IPv6 return 0 without sending anything. Replies are read in 50 ms slices
        // within IP_PROBE_MS.
        if (!ipv4Literal(host)) return 0;
        byte[] probe = new Json.Writer().put("t", "lan?").put("v", 1L).bytes();
        byte[] buf = new byte[2048];
        try (DatagramSocket s = new DatagramSocket()) {
            InetAddress to = InetAddress.getByName(host);
            long start = System.currentTimeMillis(), deadline = start + IP_PROBE_MS;
            int round = 0;
            while (System.currentTimeMillis() < deadline) {
                long now = System.currentTimeMillis();
                // Two probe rounds are sent, at 0 and 400 ms, each to every configured port.
                if (round < 2 && now >= start + round * 400L) {
                    for (int port : ports)
                        try {
                            s.send(new DatagramPacket(probe, probe.length, to, port));
                        } catch (IOException ignore) { }
                    round++;
                }
                // The short receive timeout lets the loop notice both the second round time and
                // the overall deadline.
                s.setSoTimeout(50);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                } catch (SocketTimeoutException ignore) {
                    continue;
                }
                if (!to.equals(p.getAddress())) continue;   // 只认目标地址的应答

                Peer peer = parseAnswer(p);
                if (peer == null || peer.id.equals(id())) continue;
                return peer.tcp;
            }
        } catch (IOException e) {
            log.line("[IP 直连] 探测端口出错：" + e);
        }
        return 0;
    }

    private String knownByAddrLocked(String addr, String host, int port) {
        // Matches either the full address text or the same ip with the same non-zero tcp port. The
        // first match in insertion order wins, and port 0 disables the ip match.
        for (Known k : knownLocked().values()) {
            if (!addr.isEmpty() && k.addr.equals(addr)) return k.id;
            if (k.ip.equals(host) && port > 0 && k.tcp == port) return k.id;
        }
        return "";
    }

    /** 按地址直连：有凭证先用凭证，否则或凭证被拒时用连接码。 */
    Result ipConnect(String rawAddr, String rawCode, boolean keep) {
        Addr a = parseAddr(rawAddr);
        // Address errors return E_ADDR with stop set and no peer.
        if (a.error != null) return fail(E_ADDR, a.error, true, null);

        // An empty or null code becomes null, meaning "no code".
        String code = normalizeCode(rawCode);
        if (!code.isEmpty()) {
            if (!validCode(code)) return fail(E_BADCODE, "连接码是 8 位数字和小写字母", true, null);
        } else {
            code = null;
        }

        String host = a.host;
        int port = a.port;
        String knownId;

        synchronized (lock) {
            // 没写端口：先从连过的地址里找。
            if (port == 0) {
                // Without a typed port, the newest recent entry for the same host supplies one,
                // because the list is newest first. The trailing ':' keeps "host:" from matching a
                // longer host name that merely starts the same.
                String pre = addrText(host, 0) + ":";
                for (Recent r : recentLocked())
                    if (r.addr.startsWith(pre)) {
                        port = portOf(r.addr);
                        break;
                    }
            }
            // The first lookup may run with port 0, which matches by address text alone.
            knownId = knownByAddrLocked(addrText(host, port), host, port);

            // 还没有端口：用记住的设备的端口。
            if (port == 0 && !knownId.isEmpty()) port = knownLocked().get(knownId).tcp;
        }

        // Probing runs outside the lock because it can block for up to IP_PROBE_MS. Failing here
        // returns E_NOPORT.
        if (port == 0) port = probeTcp(host);
        if (port == 0)
            return fail(E_NOPORT, "要写端口（地址:端口）", true, null);

        String shown = addrText(host, port);

        synchronized (lock) {
            // Repeated with the final port. A recent entry for the exact address supplies the id
            // only when it is a well-formed 32-character hex id.
            if (knownId.isEmpty()) knownId = knownByAddrLocked(shown, host, port);
            if (knownId.isEmpty())
                for (Recent r : recentLocked())
                    if (r.addr.equals(shown) && Crypto.isHex(r.id, 32)) {
                        knownId = r.id;
                        break;
                    }
        }

        Cred cred = knownId.isEmpty() ? null : cred(knownId);
        // 想让对方记住且给了连接码时，不用只在内存里的会话凭证。
        if (cred != null && !cred.known && keep && code != null) cred = null;
        if (cred == null && code == null)
            return fail(E_NEEDCODE, "要输对方屏幕上的局域网连接码", true, null);

        Result r;
        if (cred != null) {
            // The Peer carries the remembered id, so a different machine at that address fails
            // with E_UNSAFE instead of authenticating. Mode is "view" with no preamble.
            r = dial(new Peer(knownId, "", host, port, "", "", shown), null, cred, cred.known, "view", false);
            log.line("[IP 直连] 用凭证连 " + shown + "：" + r.describe());
            if (r.ok) keep(r, cred.known);
            else if (E_NOCRED.equals(r.error) || E_REVOKED.equals(r.error)) {
                // Only nocred or revoked switch to the code, and only when one was given; other
                // failures are returned as they are.
                dropCred(knownId, cred.kid);
                if (code != null) r = codeDial(host, port, shown, code, keep);
            }
        } else {
            r = codeDial(host, port, shown, code, keep);
        }
        // For network failures the reason names the address that was dialled, including the
        // resolved port.
        if (!r.ok && E_NET.equals(r.error)) r.reason = "连不上 " + shown;

        // Recent addresses change only after a successful dial, and they record the id the peer
        // actually reported.
        if (r.ok) addRecent(shown, r.peer.id, r.peer.name);
        return r;
    }

    private Result codeDial(String host, int port, String shown, String code, boolean keep) {
        // The empty id lets dial accept whichever peer answers; the code proves the peer is the
        // intended one.
        Result r = dial(new Peer("", "", host, port, "", "", shown), code, null, keep, "view", false);
        log.line("[IP 直连] 用连接码连 " + shown + "：" + r.describe());
        if (r.ok) keep(r, keep);
        return r;
    }

    // ==================== 连过的 IP 地址 ====================

    static final class Recent {
        final String addr;
        final String id;
        final String name;
        /**
         * Seconds since the epoch, from addRecent's currentTimeMillis divided by 1000.
         */
        final long at;

        Recent(String addr, String id, String name, long at) {
            this.addr = addr;
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.at = at;
        }

        String label() {
            return name.isEmpty() ? addr : name;
        }
    }

    /** 连过的地址，最近连的在前。 */
    private List<Recent> recentLocked() {
        List<Recent> out = new ArrayList<>();
        // Not cached: every call re-reads Storage. The order is the stored order, newest first as
        // written by addRecent.
        String raw = storage.get(KEY_IP_RECENT);
        if (raw == null || raw.isEmpty()) return out;
        try {
            Json base = Json.parse(raw.getBytes(StandardCharsets.UTF_8));
            if (base == null) return out;
            for (Json o : base.objs("list")) {
                String addr = o.str("addr");
                // Entries whose address no longer passes parseAddr are dropped while reading.
                if (!addr.isEmpty() && parseAddr(addr).error == null)
                    out.add(new Recent(addr, o.str("id"), clip(o.str("name"), MAX_NAME), o.num("at", 0)));
            }
        } catch (IllegalArgumentException e) {
            log.line("[IP 直连] 连过的地址读不出来，当没有");
        }
        return out;
    }

    private void saveRecentLocked(List<Recent> list) {
        List<Json.Writer> arr = new ArrayList<>();
        for (Recent r : list)
            arr.add(new Json.Writer().put("addr", r.addr).put("id", r.id).put("name", r.name).put("at", r.at));
        // The list is stored as {"list":[...]}, the shape recentLocked reads back.
        storage.put(KEY_IP_RECENT, new Json.Writer().put("list", arr).toString());
    }

    List<Recent> ipRecent() {
        synchronized (lock) { return recentLocked(); }
    }

    /** 把地址放到最前（去掉同地址的旧记录），最多留 IP_RECENT 条。 */
    void addRecent(String addr, String id, String name) {
        synchronized (lock) {
            List<Recent> next = new ArrayList<>();
            // Example with eight stored entries A…H: adding C gives C, A, B, D, E, F, G, H, and
            // adding a new X gives X plus A…G, dropping H.
            next.add(new Recent(addr, id, name, System.currentTimeMillis() / 1000));
            for (Recent r : recentLocked()) {
                if (r.addr.equals(addr) || next.size() >= IP_RECENT) continue;
                next.add(r);
            }
            saveRecentLocked(next);
        }
    }

    void dropRecent(String addr) {
        synchronized (lock) {
            List<Recent> list = recentLocked();
            List<Recent> next = new ArrayList<>();
            for (Recent r : list) if (!r.addr.equals(addr)) next.add(r);
            // Storage is written only when something was removed.
            if (next.size() != list.size()) saveRecentLocked(next);
        }
    }

    // ==================== 载体选择 ====================

    /** 某台设备存下的载体；没有或不合法时为 "auto"。 */
    String carrierOf(String id) {
        synchronized (lock) {
            // Missing storage, bad JSON, a missing id or an unknown value all give "auto". The id
            // is not validated here.
            String raw = storage.get(KEY_CARRIER);
            String v = "";
            if (raw != null && !raw.isEmpty()) {
                try {
                    Json base = Json.parse(raw.getBytes(StandardCharsets.UTF_8));
                    v = base == null ? "" : base.str(id);
                } catch (IllegalArgumentException ignore) {
                    v = "";
                }
            }
            return carrierOk(v) ? v : "auto";
        }
    }

    static boolean carrierOk(String c) {
        return "auto".equals(c) || "tcp".equals(c) || "mix".equals(c) || "udp".equals(c);
    }

    /** 存某台设备的载体；id 或值不合法时返回 false。 */
    boolean setCarrier(String id, String value) {
        // The id must pass Crypto.isHex(…, 32) and the value must be one of the four carriers
        // before anything is read or written.
        if (!Crypto.isHex(id, 32) || !carrierOk(value)) return false;
        synchronized (lock) {
            Json.Writer out = new Json.Writer();
            String raw = storage.get(KEY_CARRIER);
            if (raw != null && !raw.isEmpty()) {
                try {
                    Json base = Json.parse(raw.getBytes(StandardCharsets.UTF_8));
                    if (base != null) {
                        // Existing entries are copied only if valid, so invalid ones are dropped
                        // on each save. The entry for id is left out here and then appended at the
                        // end.
                        for (String k : base.keys())
                            if (!k.equals(id) && Crypto.isHex(k, 32) && carrierOk(base.str(k)))
                                out.put(k, base.str(k));
                    }
                } catch (IllegalArgumentException ignore) { }
            }
            out.put(id, value);
            storage.put(KEY_CARRIER, out.toString());
        }
        return true;
    }

    // ==================== 错误 ====================

    /** 把对方回的 error 翻译成 Result。 */
    private static Result remoteError(Json r, boolean wasCred) {
        // The peer's error string becomes Result.error. Each known code gets its own message and
        // stop flag; only busy leaves stop false.
        String err = r.str("error");
        Result out = new Result();
        out.error = err;
        switch (err) {
            case "locked":
                // Clamped so a huge or negative number cannot overflow the int. Anything below -1
                // becomes -1, meaning "not given".
                out.wait = (int) Math.max(-1, Math.min(Integer.MAX_VALUE, r.num("wait", -1)));
                out.reason = "连接码错太多次，" + waitText(out.wait) + "再试";
                out.stop = true;
                break;
            case "code":
                // Limited to -1…99. Zero gives the fixed ten-minute message, which does not come
                // from a "wait" value.
                out.left = (int) Math.max(-1, Math.min(99, r.num("left", -1)));
                out.reason = out.left > 0 ? "连接码不对，还能试 " + out.left + " 次"
                        : out.left == 0 ? "连接码不对，错太多次，10 分钟后再试" : "连接码不对";
                out.stop = true;
                break;
            case "bad":
                out.reason = "对方不认这个请求（版本不对？）";
                out.stop = true;
                break;
            case "nocred":
                out.reason = "对方不认这台手机了，重新输入连接码";
                out.stop = true;
                break;
            case "revoked":
                out.reason = "对方断开了你的连接";
                out.stop = true;
                break;
            case "ipoff":
                out.reason = "对方没开「允许 IP 直连」";
                out.stop = true;
                break;
            case "off":
                out.reason = "对方没开局域网直连";
                out.stop = true;
                break;
            case "busy":
                out.reason = "对方正忙，稍后再试";
                out.stop = false;
                break;
            default:
                // An empty error string is reported as E_PROTO; any other unknown string is kept
                // as it is.
                out.error = err.isEmpty() ? E_PROTO : err;
                out.reason = "对方拒绝了连接";
                out.stop = true;
                break;
        }
        return out;
    }

    private static String waitText(int wait) {
        // Example: 45 gives "45 秒后", 60 gives "1 分钟后", 61 rounds up to "2 分钟后". Zero or -1 gives
        // "稍后".
        if (wait <= 0) return "稍后";
        if (wait < 60) return wait + " 秒后";
        int m = (wait + 59) / 60;
        return m + " 分钟后";
    }

    private static Result fail(String code, String reason, boolean stop, Peer p) {
        // ok stays false, and left and wait stay -1.
        Result r = new Result();
        r.error = code;
        r.reason = reason;
        r.stop = stop;
        r.peer = p;
        return r;
    }

    private static Result failClose(Socket s, String code, String reason, boolean stop, Peer p) {
        closeQuietly(s);
        return fail(code, reason, stop, p);
    }

    private static Result failClose(Socket s, Result r, Peer p) {
        // Keeps the error, reason, stop, left and wait set by remoteError, and only attaches the
        // peer.
        closeQuietly(s);
        r.peer = p;
        return r;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignore) { }
    }

    /** 截到最多 n 个字符；null 变空串。 */
    static String clip(String s, int n) {
        if (s == null) return "";
        // Counts Java chars, not bytes.
        return s.length() > n ? s.substring(0, n) : s;
    }

    // ==================== 帧与密钥 ====================

    /** 写一帧：可选前缀 + 4 字节大端长度 + 内容。 */
    static void writeFrame(OutputStream out, byte[] prefix, byte[] body) throws IOException {
        int n = prefix == null ? 0 : prefix.length;
        // Example: a 4-byte prefix and a 100-byte body make a 108-byte buffer with the length at
        // offset 4. A single write sends all of it.
        byte[] buf = new byte[n + 4 + body.length];
        if (prefix != null) System.arraycopy(prefix, 0, buf, 0, n);
        Crypto.putU32(buf, n, body.length);
        System.arraycopy(body, 0, buf, n + 4, body.length);
        out.write(buf);
        out.flush();
    }

    static byte[] readFrame(DataInputStream in) throws IOException {
        int len = in.readInt();
        // readInt is big-endian, matching writeFrame. A length outside 1…4096 throws
        // IllegalArgumentException, which dial maps to E_PROTO; a stream ending mid-frame throws
        // EOFException instead.
        if (len <= 0 || len > 4096) throw new IllegalArgumentException("帧长度不对：" + len);
        byte[] buf = new byte[len];
        in.readFully(buf);
        return buf;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] u32(long v) {
        byte[] b = new byte[4];
        Crypto.putU32(b, 0, v);
        return b;
    }

    static byte[] transcript(byte[] hello, byte[] reply) {
        // Each part is preceded by its 4-byte length, so the boundary between hello and reply is
        // unambiguous in the hash.
        return Crypto.sha256(ascii("gtwall-lan/v1"), u32(hello.length), hello, u32(reply.length), reply);
    }

    static byte[] codeSecret(String code, byte[] mix, int iter) {
        // The code's ASCII bytes are the password and the transcript is the salt; the output is 32
        // bytes.
        return pbkdf2(ascii(code), mix, iter, 32);
    }

    static byte[] credSecret(byte[] secret, byte[] mix) {
        return Crypto.hmac(secret, mix);
    }

    static byte[] base(byte[] key, byte[] shared) {
        // Mixes the code- or credential-derived key with the ECDH secret; every later key and MAC
        // is derived from this result.
        return Crypto.hmac(key, ascii("gtwall-lan-base"), shared);
    }

    static byte[] macC(byte[] b, boolean remember) {
        // macC, macA, wrapKey and pairKey use distinct labels on the same b, so the client's MAC
        // cannot pass as the peer's and neither equals a key. macC also covers the remember flag.
        return Crypto.hmac(b, ascii("confirm-c"), ascii(remember ? "1" : "0"));
    }

    static byte[] macA(byte[] b) {
        return Crypto.hmac(b, ascii("confirm-a"));
    }

    static byte[] wrapKey(byte[] b) {
        return Crypto.hmac(b, ascii("cred-wrap"));
    }

    static byte[] pairKey(byte[] b) {
        return Crypto.hmac(b, ascii("pair"));
    }

    static byte[] credAad(String kid) {
        // The kid is authenticated data, so a wrapped secret decrypts only under the kid it was
        // sent with.
        return ascii("gtwall-lan-cred/v1|" + kid);
    }

    /** 解开对方发来的新凭证；不是 32 字节或解不开返回 null。 */
    static byte[] unwrapCred(byte[] key, String kid, byte[] data) {
        // 48 bytes is a 32-byte secret plus the 16-byte GCM tag. A wrong key, a wrong kid or
        // altered bytes make doFinal throw, which gives null.
        if (data == null || data.length != 48) return null;
        try {
            byte[] out = gcm(Cipher.DECRYPT_MODE, key, credAad(kid), data);
            return out.length == 32 ? out : null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    static byte[] wrapCred(byte[] key, String kid, byte[] secret) throws GeneralSecurityException {
        return gcm(Cipher.ENCRYPT_MODE, key, credAad(kid), secret);
    }

    // 每个会话的包装密钥都不同，所以用全零 nonce。
    private static byte[] gcm(int opMode, byte[] key, byte[] aad, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag with a 12-byte IV. The AAD must be supplied before doFinal.
        c.init(opMode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
        c.updateAAD(aad);
        return c.doFinal(data);
    }

    // ==================== PBKDF2 ====================

    /** 系统实现可用且密码是可打印 ASCII 时用系统实现，否则用纯 Java 实现。 */
    static byte[] pbkdf2(byte[] password, byte[] salt, int iter, int dkLen) {
        // Printable ASCII maps each byte to the same char in pbkdf2Factory, so both paths derive
        // from the same password bytes. Any factory failure falls back to pbkdf2Mac.
        if (isAscii(password) && factoryUsable()) {
            try {
                return pbkdf2Factory(password, salt, iter, dkLen);
            } catch (GeneralSecurityException | RuntimeException e) {
                // 退回纯 Java 实现。
            }
        }
        return pbkdf2Mac(password, salt, iter, dkLen);
    }

    /**
     * null until the first check; afterwards it holds the cached test result.
     */
    private static volatile Boolean factoryOk;

    /** 用测试向量确认系统 PBKDF2 实现可用，结果缓存。 */
    private static boolean factoryUsable() {
        if (factoryOk != null) return factoryOk;
        boolean ok;
        try {
            // One iteration, 64 bytes, compared as hex with RFC7914_1. Any exception or mismatch
            // caches false, so later calls skip the factory.
            ok = Crypto.hex(pbkdf2Factory(ascii("passwd"), ascii("salt"), 1, 64))
                    .equals(RFC7914_1);
        } catch (GeneralSecurityException | RuntimeException e) {
            ok = false;
        }
        factoryOk = ok;
        return ok;
    }

    private static boolean isAscii(byte[] b) {
        boolean any = false;
        for (byte c : b) {
            // Bytes are signed, so anything at or above 0x80 is negative and also fails the first
            // test. An empty array returns false.
            if (c < 0x20 || c >= 0x7f) return false;
            any = true;
        }
        return any;
    }

    static byte[] pbkdf2Factory(byte[] password, byte[] salt, int iter, int dkLen) throws GeneralSecurityException {
        char[] pw = new char[password.length];
        // Each byte widens to a char through & 0xff. The key length is given in bits, hence dkLen
        // * 8.
        for (int i = 0; i < pw.length; i++) pw[i] = (char) (password[i] & 0xff);
        PBEKeySpec spec = new PBEKeySpec(pw, salt, iter, dkLen * 8);
        try {
            // An output of the wrong length is treated as a failure, which makes pbkdf2 fall back.
            byte[] out = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            if (out == null || out.length != dkLen) throw new GeneralSecurityException("长度不对");
            return out;
        } finally {
            spec.clearPassword();
        }
    }

    /** 纯 Java 的 PBKDF2-HMAC-SHA256。 */
    static byte[] pbkdf2Mac(byte[] password, byte[] salt, int iter, int dkLen) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password, "HmacSHA256"));
            int hLen = mac.getMacLength();
            // Blocks round up. With HMAC-SHA256 (32-byte output), dkLen 32 needs one block and
            // dkLen 64 needs two. With iter 1 the inner loop does not run, so each block is just
            // U1.
            int blocks = (dkLen + hLen - 1) / hLen;
            byte[] out = new byte[dkLen];
            byte[] u = new byte[hLen];
            byte[] t = new byte[hLen];
            for (int i = 1; i <= blocks; i++) {
                // U1 = PRF(P, S || INT_32_BE(i))
                mac.update(salt);
                mac.update(u32(i));
                mac.doFinal(u, 0);
                System.arraycopy(u, 0, t, 0, hLen);

                // Uj = PRF(P, U(j-1))，T ^= Uj
                for (int j = 1; j < iter; j++) {
                    mac.update(u);
                    mac.doFinal(u, 0);
                    for (int k = 0; k < hLen; k++) t[k] ^= u[k];
                }
                // The last block is cut to what remains of dkLen.
                System.arraycopy(t, 0, out, (i - 1) * hLen, Math.min(hLen, dkLen - (i - 1) * hLen));
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    // ==================== JSON ====================

    /** 只认顶层对象的极简 JSON。 */
    static final class Json {
        /**
         * JSON null is stored as this sentinel, so has() is true for it while str, num, bool and
         * obj return their defaults.
         */
        private static final Object NULL = new Object();
        private final Map<String, Object> map;

        private Json(Map<String, Object> map) {
            this.map = map;
        }

        /** 解析；顶层不是对象返回 null，格式错抛 IllegalArgumentException。 */
        static Json parse(byte[] data) {
            String text = new String(data, StandardCharsets.UTF_8);
            Parser p = new Parser(text);
            Object v = p.value(0);
            p.skipSpace();
            // Anything after the first value except whitespace is an error. A top-level array,
            // string or number parses but returns null.
            if (p.pos != text.length()) throw new IllegalArgumentException("JSON 后面还有东西");
            return v instanceof Json ? (Json) v : null;
        }

        Set<String> keys() {
            return map.keySet();
        }

        boolean has(String key) {
            return map.containsKey(key);
        }

        String str(String key) {
            // A missing key and a non-string value both give "", so callers cannot tell them
            // apart.
            Object v = map.get(key);
            return v instanceof String ? (String) v : "";
        }

        long num(String key, long def) {
            Object v = map.get(key);
            // Whole numbers come back as Long. A finite Double is truncated, so 2.9 gives 2.
            // Anything else gives def.
            if (v instanceof Long) return (Long) v;
            if (v instanceof Double) {
                double d = (Double) v;
                if (!Double.isNaN(d) && !Double.isInfinite(d)) return (long) d;
            }
            return def;
        }

        boolean bool(String key, boolean def) {
            Object v = map.get(key);
            return v instanceof Boolean ? (Boolean) v : def;
        }

        Json obj(String key) {
            Object v = map.get(key);
            return v instanceof Json ? (Json) v : null;
        }

        List<Json> objs(String key) {
            List<Json> out = new ArrayList<>();
            Object v = map.get(key);
            if (v instanceof List) {
                // Non-object elements are skipped; a missing key or a non-array gives an empty
                // list.
                for (Object e : (List<?>) v) {
                    if (e instanceof Json) out.add((Json) e);
                }
            }
            return out;
        }

        double real(String key, double def) {
            Object v = map.get(key);
            if (v instanceof Long) return (Long) v;
            if (v instanceof Double) {
                double d = (Double) v;
                if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
            }
            return def;
        }

        private static final class Parser {
            int pos;
            final String text;

            Parser(String text) {
                this.text = text;
            }

            void skipSpace() {
                while (pos < text.length()) {
                    char c = text.charAt(pos);
                    if (c != ' ' && c != '\t' && c != '\n' && c != '\r') break;
                    pos++;
                }
            }

            IllegalArgumentException bad(String why) {
                return new IllegalArgumentException("JSON 不对（" + why + "，位置 " + pos + "）");
            }

            Object value(int depth) {
                // Nesting deeper than 32 levels is rejected before recursing further.
                if (depth > 32) throw bad("嵌套太深");
                skipSpace();
                if (pos >= text.length()) throw bad("没写完");
                switch (text.charAt(pos)) {
                    case '"': return string();
                    case '[': return array(depth);
                    case 'f': return word("false", Boolean.FALSE);
                    case 'n': return word("null", NULL);
                    case 't': return word("true", Boolean.TRUE);
                    case '{': return object(depth);
                    // Any other leading character goes to number, which throws "要数字" when no digit
                    // follows.
                    default: return number();
                }
            }

            Object word(String w, Object v) {
                if (!text.startsWith(w, pos)) throw bad("不认识的词");
                pos += w.length();
                return v;
            }

            Json object(int depth) {
                pos++;
                Map<String, Object> m = new LinkedHashMap<>();
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == '}') {
                    pos++;
                    return new Json(m);
                }
                char c;
                do {
                    skipSpace();
                    if (pos >= text.length() || text.charAt(pos) != '"') throw bad("要键名");
                    String key = string();
                    skipSpace();
                    if (pos >= text.length() || text.charAt(pos) != ':') throw bad("要冒号");
                    pos++;
                    // A repeated key overwrites its earlier value while keeping its first position
                    // in the map.
                    m.put(key, value(depth + 1));
                    skipSpace();
                    if (pos >= text.length()) throw bad("没写完");
                    c = text.charAt(pos++);
                    if (c == '}') return new Json(m);
                } while (c == ',');
                // After a comma the loop requires a quoted key, so a trailing comma such as
                // {"a":1,} fails.
                throw bad("要逗号");
            }

            List<Object> array(int depth) {
                pos++;
                List<Object> list = new ArrayList<>();
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                char c;
                do {
                    list.add(value(depth + 1));
                    skipSpace();
                    if (pos >= text.length()) throw bad("没写完");
                    c = text.charAt(pos++);
                    if (c == ']') return list;
                } while (c == ',');
                throw bad("要逗号");
            }

            String string() {
                pos++;
                StringBuilder b = new StringBuilder();
                while (pos < text.length()) {
                    char c = text.charAt(pos++);
                    if (c == '"') return b.toString();
                    // Raw control characters below U+0020 must be escaped.
                    if (c < ' ') throw bad("字符串里有控制字符");
                    if (c != '\\') {
                        b.append(c);
                        continue;
                    }
                    if (pos >= text.length()) throw bad("转义没写完");
                    char e = text.charAt(pos++);
                    switch (e) {
                        case '"': b.append('"'); break;
                        case '/': b.append('/'); break;
                        case '\\': b.append('\\'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'n': b.append('\n'); break;
                        case 'r': b.append('\r'); break;
                        case 't': b.append('\t'); break;
                        case 'u': {
                            if (pos + 4 > text.length()) throw bad("\\u 没写完");
                            int v = 0;
                            for (int i = 0; i < 4; i++) {
                                int d = Character.digit(text.charAt(pos++), 16);
                                if (d < 0) throw bad("\\u 不对");
                                v = v << 4 | d;
                            }
                            b.append((char) v);
                            break;
                        }
                        default:
                            throw bad("不认识的转义");
                    }
                }
                throw bad("字符串没写完");
            }

            Object number() {
                // Lenient scanning: digits, '.', 'e', 'E' and a sign after the first character are
                // collected, then parsed as a whole.
                int start = pos;
                if (start < text.length() && text.charAt(pos) == '-') pos++;
                int digits = 0;
                boolean real = false;
                while (pos < text.length()) {
                    char c = text.charAt(pos);
                    if (c >= '0' && c <= '9') {
                        digits++;
                    } else if (c == '.' || c == 'e' || c == 'E' || ((c == '+' || c == '-') && pos > start)) {
                        real = true;
                    } else {
                        break;
                    }
                    pos++;
                }
                if (digits == 0) throw bad("要数字");
                String s = text.substring(start, pos);
                // Integer text becomes Long. Text that overflows a long, such as 20 digits, falls
                // back to Double.
                if (!real) {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException ignore) { }
                }
                try {
                    return Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    throw bad("数字不对");
                }
            }
        }

        /** 拼一个 JSON 对象。 */
        static final class Writer {
            private final StringBuilder out = new StringBuilder("{");

            private Writer key(String k) {
                // Any content after the opening "{" means a comma is needed before the next key.
                if (out.length() > 1) out.append(',');
                quote(out, k);
                out.append(':');
                return this;
            }

            Writer put(String k, String v) {
                key(k);
                quote(out, v == null ? "" : v);
                return this;
            }

            Writer put(String k, long v) {
                key(k).out.append(v);
                return this;
            }

            Writer put(String k, boolean v) {
                key(k).out.append(v ? "true" : "false");
                return this;
            }

            Writer put(String k, Writer v) {
                key(k).out.append(v.toString());
                return this;
            }

            Writer put(String k, List<Writer> list) {
                key(k).out.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) out.append(',');
                    out.append(list.get(i).toString());
                }
                out.append(']');
                return this;
            }

            @Override
            public String toString() {
                // The closing brace is appended to a copy, so the Writer can still be extended or
                // printed again; nested Writers are embedded the same way.
                return out.toString() + "}";
            }

            byte[] bytes() {
                return toString().getBytes(StandardCharsets.UTF_8);
            }

            static void quote(StringBuilder b, String s) {
                b.append('"');
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    switch (c) {
                        case '\t': b.append("\\t"); break;
                        case '\n': b.append("\\n"); break;
                        case '\r': b.append("\\r"); break;
                        case '"': b.append("\\\""); break;
                        case '\\': b.append("\\\\"); break;
                        default:
                            if (c >= ' ' && c != '\u2028' && c != '\u2029') {
                                b.append(c);
                            } else {
                                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                            }
                    }
                }
                b.append('"');
            }
        }
    }
}
