/*
 * Keeps one encrypted control connection to a rendezvous service alive and a UDP socket that lets
 * the service see this device's public mappings for hole punching. `mainLoop` chooses a state from
 * login, kick and ticket status and runs `session()`, which dials the ticket's hosts, swaps plain
 * hello frames, derives a per-connection key, then decrypts control frames and dispatches them
 * through `handle()`. Each session starts a ping thread for heartbeats, info updates and ticket
 * renewals, while a watchdog thread closes stuck or silent sockets and restarts the main loop.
 * Callers use `connect()`, whose reply arrives through a per-sid queue, and
 * `relayJoin`/`relayJoin2`, which open separate relay sockets. `send()` and `relayJoin()` share
 * the session's socket, stream, cipher and key under `sendLock`.
 */
package com.selraren.gtwall;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟会合服务的控制连接：登记本机、收在线列表、转发连接请求、中继入场，顺带 UDP 打洞探测。
 */
final class Rendezvous {

    /**
     * State strings returned by state(); they change only through setState, from the main loop and
     * from a welcome handled inside session().
     */
    static final String OFF = "off";
    static final String WAITING = "waiting";
    static final String CONNECTING = "connecting";
    static final String ONLINE = "online";
    static final String KICKED = "kicked";

    /** 多久没收到东西就值得探一下控制连接。 */
    private static final int STUCK_MS = 20_000;
    /** 一次写超过这么久就当卡死，断开重连。 */
    private static final int WRITE_STUCK_MS = 10_000;
    /** 心跳和 info 的间隔。 */
    private static final int PING_MS = 15_000;
    /** 这么久没收到任何东西就自己断开。 */
    private static final int SILENT_MS = 50_000;
    /** 探针等回音的时间。 */
    private static final int PROBE_MS = 6000;

    /**
     * Upper bound on the length field of a frame in the read loop; a larger value ends the
     * session.
     */
    private static final int MAX_FRAME = 1_048_576;

    /** 00 client_hello(JSON)，client → server。 */
    private static final int FRAME_HELLO = 0;
    /** 01 加密的控制帧：类型 + seq(8) + GCM 密文。 */
    private static final int FRAME_CTRL = 0x01;
    /** 02 server_hello(JSON)，server → client。 */
    private static final int FRAME_HELLO_ACK = 0x02;
    /** 03 relay_join(JSON)，client → relay：sid + probe + HMAC 入场。 */
    private static final int FRAME_RELAY_JOIN = 0x03;
    /** 04 relay_join2(JSON)，client → relay：sid + side + grant + mac 入场。 */
    private static final int FRAME_RELAY_JOIN2 = 0x04;
    /** 7f error，server → client */
    private static final int FRAME_ERROR = 0x7f;

    /** connect 请求等回复的最长时间。 */
    private static final int CONNECT_WAIT_MS = 15_000;

    static volatile String debugOnline = "";
    /**
     * When set, IPv6 probing is skipped and emulatorHost returns addresses unchanged.
     */
    private static volatile boolean natSim;

    private final Wall wall;

    /**
     * Set as soon as a dial succeeds, before the handshake, so the watchdog, stop() and nudge()
     * can close a connection stuck mid-handshake; cleared when the session ends.
     */
    private volatile Socket liveSocket;
    private volatile Rudp udp;
    private UdpTtl udpTtl;
    private volatile boolean running;
    /**
     * Raised by nudge() and the watchdog; it cuts the main loop's backoff wait short and resets
     * the backoff to one second.
     */
    private volatile boolean wake;
    /**
     * Set by a kick with reason "replaced"; it ends the read loop and keeps the main loop in
     * KICKED until resume() clears it.
     */
    private volatile boolean kicked;
    private volatile String state = OFF;
    /**
     * Counts welcome messages, so it rises once per successful login to the service.
     */
    private volatile int connections;
    private volatile List<String> online = Collections.emptyList();
    /**
     * Probe code from the latest welcome; UDP probing runs only while it is exactly 32 characters,
     * and session end clears it.
     */
    private volatile String probe = "";
    private volatile String host = "";
    private volatile int port;
    /**
     * Public IPv4 mapping as "a.b.c.d:port", filled from 0x81 replies and cleared when the session
     * ends.
     */
    private volatile String udpSeen = "";
    private volatile String probe4 = "";
    private volatile String probe6 = "";
    private volatile String udp6Seen = "";
    private volatile List<String> ctrlHosts = Collections.emptyList();
    /**
     * JSON text of the last info message sent; the ping loop resends info only when a fresh one
     * differs from it.
     */
    private volatile String sentInfo = "";
    /**
     * Alternative probe ports from the welcome, at most 64 kept, each within 1..65535.
     */
    private volatile int[] alt = new int[0];
    /**
     * Counts 8-byte 0x83 UDP replies; natProbe resets it before sending its 0x03 probes and waits
     * for two.
     */
    private final AtomicInteger natGot = new AtomicInteger();
    /** 上次从控制连接收到东西的时刻，看门狗盯着它。 */
    private volatile long lastRecvAt;
    /** 探针发出时的 lastRecvAt —— 之后没再收到东西就算没回音。 */
    private volatile long probeFrom;
    /** 最近一次上线的时刻。 */
    private volatile long onlineSince;
    /** 探针截止时刻，0 表示没在探。 */
    private volatile long probeUntil;
    /** 刚上线这么久之内不必一直等 UDP 投影。 */
    private static final long UDP_SETTLE_MS = 4000;
    /**
     * True when the current control connection runs over IPv6; relayJoin2 passes it to
     * RvAddr.relayOrder to order relay addresses.
     */
    private volatile boolean ctrl6;
    /**
     * Recomputed by every infoMessage call: true when a LAN address exists, or an IPv6 one on a
     * dual-stack UDP socket.
     */
    private volatile boolean reachable;
    /** 最近一次离开在线态的时刻。 */
    private volatile long notOnlineSince = System.currentTimeMillis();
    /**
     * Read and written only in watchdogLoop; it spaces the "not online yet" nudges 20 seconds
     * apart.
     */
    private long lastNag;
    private volatile int ticketGeneration;
    /** 正在写的起始时刻，0 表示没在写。 */
    private volatile long writeSince;

    private volatile boolean debugDeaf;
    private volatile boolean debugStall;

    private Thread loop;
    private Thread watchdog;

    /**
     * Guards socket, out, sendGcm, sendCtr and connKey; session() installs and clears them
     * together under it, and pingLoop compares socket against its own socket under it to know when
     * to exit.
     */
    private final Object sendLock = new Object();
    private Socket socket;
    private OutputStream out;
    private Crypto.Gcm sendGcm;
    private long sendCtr;
    private byte[] connKey;

    /**
     * Maps a connect sid to a one-slot queue that handle() fills with connect_ok/connect_fail, or
     * session end fills with an "offline" failure.
     */
    private final Map<String, ArrayBlockingQueue<JSONObject>> waiters = new HashMap<>();

    Rendezvous(Wall wall) {
        this.wall = wall;
    }

    String state() {
        return state;
    }

    boolean kicked() {
        return kicked;
    }

    List<String> online() {
        return online;
    }

    boolean isOnline(String device) {
        return online.contains(device);
    }

    private void setState(String s) {
        // Repeating the current state does nothing, so no log line or wall.changed() fires.
        if (state.equals(s)) return;
        String old = state;
        // Leaving ONLINE records the time, so the next return to ONLINE can log how long it was
        // away; before the first ONLINE the start point is construction time.
        if (ONLINE.equals(state)) notOnlineSince = System.currentTimeMillis();
        state = s;
        // Only transitions that touch ONLINE, KICKED or OFF are logged. For example, leaving
        // ONLINE at 100000 ms and returning at 130000 ms gives off = 30000 and logs "30 秒".
        if (ONLINE.equals(s) || ONLINE.equals(old) || KICKED.equals(s) || OFF.equals(s)) {
            long off = ONLINE.equals(s) ? System.currentTimeMillis() - notOnlineSince : 0;
            Log.info("[会合] " + old + " → " + s + (off > 0 ? "（没连上 " + off / 1000 + " 秒）" : ""));
        }
        wall.changed();
    }

    synchronized void start() {
        // start is synchronized, so a second call while running does nothing and no duplicate
        // threads are started.
        if (running) return;
        running = true;
        // The UDP socket is opened on the calling thread before the threads start; on failure udp
        // stays null and the UDP loop just idles.
        openUdp();
        loop = new Thread(this::mainLoop, "gtwall-rendezvous");
        loop.setDaemon(true);
        loop.start();
        Thread ud = new Thread(this::udpLoop, "gtwall-udp-probe");
        ud.setDaemon(true);
        ud.start();
        watchdog = new Thread(this::watchdogLoop, "gtwall-rv-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** 主循环线程不在了就重开。 */
    private synchronized void ensureLoop() {
        // Synchronized like start(), so the watchdog and nudge() cannot both spawn a replacement
        // loop thread.
        if (!running) return;
        Thread t = loop;
        if (t != null && t.isAlive()) return;
        Log.info("[会合] 主循环不在了，重新起");
        loop = new Thread(this::mainLoop, "gtwall-rendezvous");
        loop.setDaemon(true);
        loop.start();
    }

    /**
     * 叫醒主循环；在线时如果要求或者静默过久，发一个 ping 探一下控制连接，没回音由看门狗断开。
     */
    void nudge(boolean forceBreak, String why) {
        // Restarts a dead main loop and wakes it before deciding whether to probe, so offline
        // calls still trigger an immediate reconnect attempt.
        ensureLoop();
        wake = true;
        Socket s = liveSocket;
        long now = System.currentTimeMillis();
        // Probing needs an ONLINE state, a live socket and no probe already pending; probeUntil !=
        // 0 means the watchdog is still timing an earlier probe.
        if (!ONLINE.equals(state) || s == null || probeUntil != 0) return;
        // Without forceBreak, a connection that received anything in the last 20 seconds is left
        // alone.
        if (!forceBreak && now - lastRecvAt <= STUCK_MS) return;
        // The watchdog later compares lastRecvAt against this snapshot; if nothing newer arrived
        // by probeUntil, it closes the socket.
        probeFrom = lastRecvAt;
        probeUntil = now + PROBE_MS;
        Log.info("[会合] " + why + "：探一下控制连接还活着没有");
        // The ping is sent on its own thread because send() can block on sendLock or a stuck
        // write, and nudge's caller must not wait.
        Thread t = new Thread(() -> {
            try { send(new JSONObject().put("t", "ping").put("sids", new JSONArray(wall.activeSids()))); }
            catch (JSONException ignored) {}
        }, "gtwall-rv-probe");
        t.setDaemon(true);
        t.start();
    }

    private void watchdogLoop() {
        while (running) {
            // Every half second, checks four things in turn: a stuck write, an expired probe, 60
            // seconds of silence, and a login that has not reached ONLINE.
            sleep(500);
            try {
                long now = System.currentTimeMillis();
                Socket s = liveSocket;
                long ws = writeSince;
                // Closing the socket makes the blocked write in send() throw, which releases
                // sendLock and ends the session's read loop.
                if (s != null && ws != 0 && now - ws > WRITE_STUCK_MS) {
                    Log.info("[会合] 往控制连接写卡住了 " + (now - ws) / 1000 + " 秒，断开重连");
                    closeQuietly(s);
                }
                // 探针超时：发出之后一直没收到东西就断开
                if (probeUntil != 0 && now > probeUntil) {
                    probeUntil = 0;
                    // lastRecvAt <= probeFrom means nothing at all arrived after the ping went
                    // out.
                    if (s != null && lastRecvAt <= probeFrom) {
                        Log.info("[会合] 控制连接没回音，断开重连");
                        closeQuietly(s);
                        wake = true;
                    }
                }
                // Hard limit of 60 seconds with nothing received, checked independently of the
                // ping loop's 50-second silence check.
                if (s != null && now - lastRecvAt > 60_000) {
                    Log.info("[会合] 控制连接 " + (now - lastRecvAt) / 1000 + " 秒没收到东西，断开重连");
                    closeQuietly(s);
                }
                // 登录了却迟迟没上线：叫醒主循环，缺票就去刷新
                if (!ONLINE.equals(state) && !kicked && wall.loggedIn() && now - notOnlineSince > 20_000
                        && now - lastNag > 20_000) {
                    // lastNag limits this branch to once per 20 seconds; a missing ticket
                    // additionally asks the wall for a refresh.
                    lastNag = now;
                    wake = true;
                    if (wall.ticket() == null) wall.refreshSoon();
                    Log.info("[会合] " + (now - notOnlineSince) / 1000 + " 秒没连上（" + state + "），催一下");
                }
                // Runs on every pass, so a main loop that died is restarted within about half a
                // second.
                ensureLoop();
            } catch (RuntimeException e) {
                Log.info("[会合] 看门狗出错：" + e);
            }
        }
    }

    // ---------- UDP ----------

    /** 定期往会合服务的探测端口发 0x01 包，好让服务端看到本机的 UDP 公网映射。 */
    private void udpLoop() {
        String lastProbe = "";
        int burst = 0;
        long lastSend = 0;
        long minGap = 15000;
        String lastKey = "";
        InetSocketAddress tgt4 = null;
        InetSocketAddress tgt6 = null;
        while (running) {
            // Polls every 50 ms until a public IPv4 mapping is known, then every 300 ms.
            sleep(udpSeen.isEmpty() ? 50 : 300);
            Rudp u = udp;
            String p = probe;
            String h = host;
            int port = this.port;
            // Nothing is sent until a welcome has supplied a 32-character probe and a session has
            // set the rendezvous host and port.
            if (u == null || p.length() != 32 || h.isEmpty() || port <= 0) continue;
            long now = System.currentTimeMillis();
            // A new probe code starts a burst of four sends 300 ms apart, then one every 15 s. For
            // a welcome at t0, sends go at about t0, +300, +600 and +900, and the next at +15900.
            if (!p.equals(lastProbe)) {
                lastProbe = p;
                burst = 4;
                lastSend = 0;
            }
            if (now - lastSend < (burst > 0 ? 300 : minGap)) continue;
            if (burst > 0) burst--;
            // 目标只在登记信息或会合端点变了才重新解析
            String key = p + "|" + probe4 + "|" + probe6 + "|" + h + ":" + port;
            if (tgt4 == null || !key.equals(lastKey)) {
                tgt4 = null;
                // A resolution failure leaves tgt4 null, and the tgt4 == null test re-resolves it
                // on the next round.
                try { tgt4 = probe4Target(); } catch (Exception ignored) {}
                try {
                    tgt6 = probe6Target(u);
                } catch (Exception ignored) { tgt6 = null; }
                lastKey = key;
            }
            // The packet is the byte 0x01 followed by the 16 bytes decoded from the probe hex, 17
            // bytes in all.
            byte[] probe01 = Crypto.unhex("01" + p);
            if (tgt4 != null) {
                // A failed IPv4 send drops the target so the next round resolves it again.
                try { u.rawSend(tgt4, probe01, 0, probe01.length); } catch (Exception e) { tgt4 = null; }
            }
            if (tgt6 != null && !natSim) {
                try { u.rawSend(tgt6, probe01, 0, probe01.length); } catch (Exception e) {}
            }
            lastSend = now;
        }
    }

    private void openUdp() {
        try {
            Rudp u = Rudp.open(0);
            u.setRawHandler((a, b, n) -> {
                // Replies are told apart by length and first byte. 8-byte 0x83 replies count
                // alt-port hits, 19-byte 0x86 replies carry an IPv6 mapping parsed by RvAddr, and
                // anything else not matching these three shapes is ignored.
                if (n == 8 && (b[0] & 0xff) == 0x83) { natGot.incrementAndGet(); return; }
                if (n == 19 && (b[0] & 0xff) == 0x86) { noteUdp6(RvAddr.parse86(b, n)); return; }
                if (n == 7 && (b[0] & 0xff) == 0x81) {
                    String seen = (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff) + "."
                            + (b[4] & 0xff) + ":" + (((b[5] & 0xff) << 8) | (b[6] & 0xff));
                    if (!seen.equals(udpSeen)) {
                        udpSeen = seen;
                    }
                }
            });
            // UdpTtl.of may return null, in which case no TTL setter is installed and udpState
            // omits "ttl".
            udpTtl = UdpTtl.of(u.channel());
            if (udpTtl != null) u.setTtlSetter(udpTtl);
            udp = u;
            Log.info("[打洞] UDP 已开" + (u.dual() ? "（IPv4 + IPv6）" : "（只有 IPv4）") + (udpTtl == null ? "，设不了 TTL" : ""));
        } catch (Exception e) {
            // On failure udp stays null, so udpLoop, natProbe and udpReachable all treat UDP as
            // unavailable.
            udp = null;
            Log.info("[打洞] UDP 开不了，只走局域网和中继：" + e.getMessage());
        }
    }

    Rudp udp() { return udp; }

    private void noteUdp6(String addr) {
        if (addr != null && !addr.equals(udp6Seen)) {
            udp6Seen = addr;
        }
    }

    boolean udpReachable() {
        // Counts as reachable once any public mapping was seen, or when the last info message
        // found a LAN or IPv6 address.
        return udp != null && (!udpSeen.isEmpty() || !udp6Seen.isEmpty() || reachable);
    }

    /** 等 UDP 投影回来，最多等 ms，且不超过上线后 UDP_SETTLE_MS。 */
    void awaitUdpSeen(int ms) {
        if (udp == null || !udpSeen.isEmpty()) return;
        // The deadline is the sooner of ms from now and four seconds after the last welcome. For
        // example, online at 1000 and called at 3000 with ms = 5000 gives min(8000, 5000) = 5000,
        // so it waits at most two seconds.
        long deadline = Math.min(System.currentTimeMillis() + ms, onlineSince + UDP_SETTLE_MS);
        // The wait also ends early when the mapping arrives, UDP closes, running stops or the
        // state leaves ONLINE.
        while (running && udp != null && udpSeen.isEmpty() && ONLINE.equals(state())
                && System.currentTimeMillis() < deadline) sleep(30);
    }

    /** 发 0x01 探测包，有备用端口时再随机挑两个发 0x03，然后等回音。 */
    void natProbe(int ms) {
        // Fields are snapshotted once, so a welcome arriving mid-probe cannot mix old and new
        // values.
        Rudp u = udp;
        String p = probe;
        String h = host;
        int port = this.port;
        int[] step = alt;
        if (u == null || p.length() != 32 || h.isEmpty() || port <= 0) return;
        try {
            InetSocketAddress tgt = probe4Target();
            if (tgt == null) return;
            InetAddress base = tgt.getAddress();
            byte[] p1 = Crypto.unhex("01" + p);
            u.rawSend(tgt, p1, 0, p1.length);
            if (step.length > 0) {
                Random rnd = new Random();
                int i1 = rnd.nextInt(step.length);
                // i2 adds an offset of 1..len-1 modulo the length, so it always differs from i1
                // when there are two or more ports. For example, len 5, i1 = 3 and an offset of 2
                // give i2 = (3+1+2)%5 = 1. With one port, both probes go to the same port.
                int i2 = step.length > 1 ? (i1 + 1 + rnd.nextInt(step.length - 1)) % step.length : i1;
                // Reset before sending, so the wait below counts 0x83 replies from this round on.
                natGot.set(0);
                for (int k = 1; k <= 2; k++) {
                    // 0x03, then the 16 probe bytes, then 0x01 or 0x02 marking the first or second
                    // probe: 18 bytes.
                    byte[] p0 = Crypto.unhex("03" + p + "0" + k);
                    int idx = k == 1 ? i1 : i2;
                    // Alternative probes go to the same address as the 0x01 probe, but on the
                    // chosen alt ports.
                    u.rawSend(new InetSocketAddress(base, step[idx]), p0, 0, p0.length);
                }
            }
        } catch (Exception ignored) { return; }
        long now = System.currentTimeMillis();
        long endAt = now + ms;
        // Without a mapping, the wait is capped at four seconds after the welcome, but never
        // before now. The welcome's natProbe(0) gets endAt = now, so it only sends.
        if (udpSeen.isEmpty())
            endAt = Math.min(endAt, Math.max(now, onlineSince + UDP_SETTLE_MS));
        while (running && this.udp != null && ONLINE.equals(state()) && System.currentTimeMillis() < endAt) {
            // Stops once the mapping is known and, if alt probes went out, both 0x83 replies have
            // been counted.
            if (!udpSeen.isEmpty() && (step.length == 0 || natGot.get() >= 2)) return;
            sleep(20);
        }
    }

    // ---------- 会合端点解析 ----------

    private InetSocketAddress probe4Target() throws UnknownHostException {
        // Returns null unless the resolved address, after emulator rewriting, is IPv4.
        InetSocketAddress rv = RvAddr.probe4Target(probe4, host, port, ctrlHosts, RvAddr.DNS);
        if (rv == null) return null;
        InetAddress addr = emulatorHost(rv.getAddress());
        return (addr instanceof Inet4Address) ? new InetSocketAddress(addr, rv.getPort()) : null;
    }

    private InetSocketAddress probe6Target(Rudp u) throws UnknownHostException {
        InetSocketAddress rv = RvAddr.probe6Target(probe6);
        // No IPv6 target unless the UDP socket is dual-stack and natSim is off.
        if (rv == null || u == null || !u.dual() || natSim) return null;
        InetAddress addr = emulatorHost(rv.getAddress());
        return (addr instanceof Inet6Address) ? new InetSocketAddress(addr, rv.getPort()) : null;
    }

    /** 从连接回复里读打洞方案：v2 齐全就用 v2，否则 fan / spray；都没有返回 null。 */
    static Rudp.Plan p2pPlan(JSONObject m) {
        JSONObject punch = m.optJSONObject("punch");
        // A reply without a "punch" object has no plan and yields null.
        if (punch == null) return null;
        Rudp.Plan plan = new Rudp.Plan();
        JSONObject v2 = punch.optJSONObject("v2");
        if (v2 != null) {
            String token = v2.optString("token", "");
            JSONArray probes = v2.optJSONArray("probes");
            List<InetSocketAddress> out = new ArrayList<>();
            // Reads at most the first four entries, and invalid entries still use up one of the
            // four. Splitting at the last colon keeps colons in an IPv6 host, and cut <= 0 skips
            // entries with an empty host.
            for (int i = 0; probes != null && i < probes.length() && i < 4; i++) {
                String raw = probes.optString(i, "");
                int cut = raw.lastIndexOf(':');
                if (cut <= 0) continue;
                try { addCandidate(out, raw.substring(0, cut), Integer.parseInt(raw.substring(cut + 1)), false); }
                catch (NumberFormatException ignored) {}
            }
            // v2 is used only with an 80-character lowercase hex token and exactly four valid
            // probes; otherwise parsing falls through to fan and spray.
            if (token.matches("[0-9a-f]{80}") && out.size() == 4) {
                plan.punchToken = new byte[40];
                // Each pair of hex digits becomes one byte, giving the 40-byte token.
                for (int i = 0; i < plan.punchToken.length; i++) {
                    int j = i * 2;
                    plan.punchToken[i] = (byte) Integer.parseInt(token.substring(j, j + 2), 16);
                }
                plan.probes = out;
                return plan;
            }
        }
        JSONObject fan = punch.optJSONObject("fan");
        if (fan != null) {
            List<InetSocketAddress> to = new ArrayList<>();
            JSONArray ta = fan.optJSONArray("to");
            // Unlike v2, the loop stops on four valid targets, so skipped entries do not use up
            // slots.
            for (int i = 0; ta != null && i < ta.length() && to.size() < 4; i++) {
                String raw = ta.optString(i, "");
                int cut = raw.lastIndexOf(':');
                if (cut <= 0) continue;
                try { addCandidate(to, raw.substring(0, cut), Integer.parseInt(raw.substring(cut + 1)), false); }
                catch (NumberFormatException ignored) {}
            }
            if (!to.isEmpty()) {
                // The fan count is clamped to 0..512; with 0, the fan part cannot make the plan
                // usable.
                plan.fan = Math.max(0, Math.min(512, fan.optInt("n", 0)));
                plan.fanTo = to;
            }
        }
        JSONObject spray = punch.optJSONObject("spray");
        String ip = spray == null ? "" : spray.optString("ip", "");
        // Spray needs a dotted IPv4 text; the regex checks shape only, not octet ranges.
        if (spray != null && ip.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            JSONObject seq = spray.optJSONObject("seq");
            JSONObject rand = spray.optJSONObject("rand");
            // Missing sub-objects default to no sequential ports (step 1) and no random ports
            // (range 1024..65535).
            plan.spray = Rudp.Plan.sprayTargets(ip,
                    seq == null ? 0 : seq.optInt("from", 0),
                    seq == null ? 1 : seq.optInt("step", 1),
                    seq == null ? 0 : seq.optInt("n", 0),
                    rand == null ? 0 : rand.optInt("n", 0),
                    rand == null ? 1024 : rand.optInt("lo", 1024),
                    rand == null ? 65535 : rand.optInt("hi", 65535));
            // Spray duration is clamped to 100..10000 ms (default 2000) and passes to 1..4
            // (default 1).
            plan.sprayMs = Math.max(100, Math.min(10000, spray.optInt("ms", 2000)));
            plan.passes = Math.max(1, Math.min(4, spray.optInt("passes", 1)));
        }
        // The plan is returned only with a positive fan count plus targets, or a non-empty spray;
        // otherwise the result is null.
        return (plan.fan > 0 && plan.fanTo != null) || (plan.spray != null && !plan.spray.isEmpty()) ? plan : null;
    }

    /** 把这次连接走的路径上报给会合服务。 */
    void reportPath(String sid, String via, long ms, String why) {
        try {
            JSONObject p = new JSONObject().put("t", "path").put("sid", sid).put("via", via).put("ms", ms);
            // The reason is cut to 300 characters; send() returns false and nothing goes out when
            // no session is up.
            if (why != null && !why.isEmpty()) p.put("why", why.length() > 300 ? why.substring(0, 300) : why);
            send(p);
        } catch (JSONException ignored) {}
    }

    /** 诊断 */
    String udpState() {
        Rudp u = udp;
        if (u == null) return OFF;
        String pub6 = udp6Seen.isEmpty() ? "-" : "yes";
        // One diagnostic line: local port, "dual" or "v4", "ttl" when TTL can be set, seen
        // mappings, and the last info JSON.
        return "port " + u.localPort() + (u.dual() ? " dual" : " v4")
                + (udpTtl == null ? "" : " ttl") + " seen " + (udpSeen.isEmpty() ? "-" : udpSeen)
                + " seen6 " + pub6 + " info " + sentInfo;
    }

    Map<String, Object> debug6() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("probe4", probe4); m.put("probe6", probe6); m.put("seen", udpSeen); m.put("seen6", udp6Seen); m.put("ctrl6", ctrl6);
        return m;
    }

    /** 模拟器调试时把 loopback 换成宿主机地址（10.0.2.2 / fec0::2），否则原样返回。 */
    private static InetAddress emulatorHost(InetAddress a)
            throws UnknownHostException {
        // Only loopback addresses are rewritten, and only while emulatorDebug() is true and natSim
        // is off.
        if (!emulatorDebug() || natSim || !a.isLoopbackAddress()) return a;
        return InetAddress.getByName(a instanceof Inet6Address ? "fec0::2" : "10.0.2.2");
    }

    String debugNat(String name) {
        return OFF;
    }

    static List<InetSocketAddress> p2pCandidates(JSONObject m, boolean sameLan) {
        // Builds peer candidates from the reply's udp, udp6, v6, lan and udp_port fields through
        // RvAddr, rewriting addresses with emulatorHost.
        return RvAddr.candidates(m.optString("udp", ""), m.optString("udp6", ""),
                strings(m.optJSONArray("v6")), strings(m.optJSONArray("lan")), m.optInt("udp_port", 0),
                sameLan, Rendezvous::emulatorHost);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optString(i, ""));
        }
        return out;
    }

    private static void addCandidate(List<InetSocketAddress> out, String host, int port, boolean lan) {
        RvAddr.add(out, host, port, lan, Rendezvous::emulatorHost);
    }

    void stop() {
        // Loops see running == false on their next check; closing the socket unblocks the
        // session's pending read.
        running = false;
        closeSocket();
    }

    void resume() {
        // Clears the kick flag so the main loop leaves KICKED and connects again.
        kicked = false;
    }

    void reconnect() {
        // Closing the socket ends the current session; the main loop then waits out its backoff
        // before redialing.
        closeSocket();
    }

    private void closeSocket() {
        Socket s = liveSocket;
        if (s != null) closeQuietly(s);
    }

    /**
     * 明文帧 —— 四字节长度 + 类型字节 + 正文。
     */
    private static void writePlain(OutputStream o, int type, String text) throws IOException {
        byte[] body = Crypto.utf8(text);
        byte[] frame = new byte[4 + 1 + body.length];
        // The length field counts the type byte plus the body. For example, a 10-byte body gives a
        // 15-byte frame with length 11.
        Crypto.putU32(frame, 0, 1 + body.length);
        frame[4] = (byte) type;
        System.arraycopy(body, 0, frame, 5, body.length);
        o.write(frame);
        o.flush();
    }

    boolean send(JSONObject message) {
        synchronized (sendLock) {
            // Returns false until session() has installed a cipher, i.e. until after the
            // handshake.
            if (socket == null || sendGcm == null) return false;
            try {
                byte[] plain = Crypto.utf8(message.toString());
                // The counter is reset to 0 per session and incremented before use, so the first
                // frame carries sequence 1.
                sendCtr++;
                // IV = "C2S\0"(4) + 发送计数(8)
                byte[] iv = new byte[12];
                Crypto.putU32(iv, 0, 0x43325300L);
                Crypto.putU64(iv, 4, sendCtr);
                // Layout: 4-byte length, type byte, 8-byte sequence, then ciphertext with a
                // 16-byte tag.
                byte[] frame = new byte[4 + 1 + 8 + plain.length + 16];
                frame[4] = (byte) FRAME_CTRL;
                Crypto.putU64(frame, 5, sendCtr);
                int n = sendGcm.seal(iv, plain, 0, plain.length, frame, 13);
                // The length is written after sealing because it depends on the ciphertext size n
                // returned by seal.
                Crypto.putU32(frame, 0, 1 + 8 + n);
                // Lets the watchdog detect a write that has been blocked for more than 10 seconds.
                writeSince = System.currentTimeMillis();
                out.write(frame, 0, 4 + 1 + 8 + n);
                out.flush();
                return true;
            } catch (Exception e) {
                // Any failure closes the socket, which ends the session's read loop and triggers
                // its cleanup.
                try { socket.close(); } catch (IOException ignored) {}
                return false;
            } finally {
                // Reset even on failure, so the watchdog never acts on a write that has already
                // finished.
                writeSince = 0;
            }
        }
    }

    private JSONObject infoMessage() throws JSONException {
        JSONObject m = new JSONObject();
        m.put("t", "info");
        m.put("name", wall.deviceName());
        Rudp u = udp;
        // Network info is read only while UDP exists; without it the lan and v6 lists are sent
        // empty.
        NetInfo info = u == null ? null : NetInfo.read(wall.app());
        m.put("lan", info == null ? new JSONArray() : new JSONArray(info.lan));
        // IPv6 addresses are advertised only when the UDP socket is dual-stack.
        m.put("v6", info != null && u.dual() ? new JSONArray(info.v6) : new JSONArray());
        m.put("tcp", 0);
        m.put("udp", u == null ? 0 : u.localPort());
        m.put("accept", false);
        JSONArray caps = new JSONArray().put("relay2").put("punch1").put("punch2").put("probe6");
        // "wake1" and a "gw" value of 16 hex characters are added only when the network info is
        // local and has nets.
        if (info != null && info.local && !info.nets.isEmpty()) {
            caps.put("wake1");
            if (Crypto.isHex(info.gw, 16)) m.put("gw", info.gw);
        }
        m.put("caps", caps);
        // Computed as a side effect, so reachability follows the info message from the latest ping
        // round.
        reachable = info != null && (!info.lan.isEmpty() || (u.dual() && !info.v6.isEmpty()));
        return m;
    }

    String sentInfo() {
        return sentInfo == null ? "" : sentInfo;
    }

    JSONObject connect(String target, String sid, String pub, String mode) {
        return connect(target, sid, pub, mode, null);
    }

    JSONObject connect(String target, String sid, String pub, String mode, String guest) {
        return connect(target, sid, pub, mode, guest, false);
    }

    JSONObject connect(String target, String sid, String pub, String mode, String guest, boolean up) {
        // The one-slot queue is registered before the request is sent, so even an immediate reply
        // finds it.
        ArrayBlockingQueue<JSONObject> box = new ArrayBlockingQueue<>(1);
        synchronized (waiters) {
            waiters.put(sid, box);
        }
        try {
            JSONObject connect = new JSONObject();
            connect.put("t", "connect");
            connect.put("to", target);
            connect.put("sid", sid);
            connect.put("pub", pub);
            connect.put("mode", mode);
            if (guest != null && !guest.isEmpty()) connect.put("guest", guest);
            if (up) connect.put("up", true);
            // Without an established session, the caller gets an "offline" failure at once.
            if (!send(connect)) return fail("offline");
            // Waits up to 15 s; session end puts an "offline" failure into the queue, which wakes
            // this wait early.
            JSONObject reply = box.poll(CONNECT_WAIT_MS, TimeUnit.MILLISECONDS);
            return reply != null ? reply : fail("timeout");
        } catch (JSONException e) {
            return fail("offline");
        } catch (InterruptedException e) {
            return fail("offline");
        } finally {
            // The sid is unregistered in every case, so later replies for it are dropped.
            synchronized (waiters) {
                waiters.remove(sid);
            }
        }
    }

    private static JSONObject fail(String reason) {
        JSONObject j = new JSONObject();
        try {
            j.put("t", "connect_fail");
            j.put("reason", reason);
        } catch (JSONException ignored) {}
        return j;
    }

    void close(String sid) {
        if (sid == null || sid.isEmpty()) return;
        try {
            send(new JSONObject().put("t", "close").put("sid", sid));
        } catch (JSONException ignored) {}
    }

    /** 中继入场（旧路径）：连控制连接所在的端点，用本次连接密钥给 sid 签名。 */
    Socket relayJoin(String token) {
        byte[] key;
        // connKey is set and cleared under sendLock by session(), so it is read under the same
        // lock.
        synchronized (sendLock) {
            key = connKey;
        }
        // With no session key there is no proof, so no relay entry is attempted.
        if (key == null) return null;
        // Proof is the hex HMAC, under the current connection key, of "relay|" plus the token.
        String proof = Crypto.hex(Crypto.hmac(key, new byte[][]{Crypto.utf8("relay|" + token)}));
        String host = this.host;
        int port = this.port;
        String p = probe;
        // Needs the control endpoint and a probe code from the current session.
        if (host.isEmpty() || p.isEmpty()) return null;
        try {
            JSONObject j = new JSONObject()
                    .put("sid", token)
                    .put("probe", p)
                    .put("mac", proof);
            return relayEnter(Collections.singletonList(new RvAddr.HostPort(host, port)), FRAME_RELAY_JOIN, j.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** 中继入场 2：用会合服务给的 host/host6、side、grant、mac 入场。 */
    Socket relayJoin2(String sid, JSONObject seq) {
        if (seq == null) return null;
        // Relay addresses come from host and host6, ordered by RvAddr.relayOrder using whether the
        // control connection is IPv6.
        List<RvAddr.HostPort> hosts = RvAddr.relayOrder(
                seq.optString("host", ""), seq.optString("host6", ""), ctrl6);
        int side = seq.optInt("side", -1);
        String grant = seq.optString("grant", "");
        String mac = seq.optString("mac", "");
        // Entry requires side 0 or 1, a non-empty grant and a 64-character hex mac.
        if (hosts.isEmpty() || (side != 0 && side != 1) || grant.isEmpty() || !Crypto.isHex(mac, 64)) {
            Log.info("[中继] 入场没成：会合服务给的入场信息不全");
            return null;
        }
        try {
            JSONObject j = new JSONObject()
                    .put("sid", sid).put("side", side).put("grant", grant).put("mac", mac);
            return relayEnter(hosts, FRAME_RELAY_JOIN2, j.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** 连中继口 → 发入场帧 → 等放行字节 0x01。 */
    private static Socket relayEnter(List<RvAddr.HostPort> addrs, int frameType, String payload) {
        // Tries the addresses in order; dialed.index reports which one connected, and dialed.tried
        // how many were tried.
        RvAddr.Dialed dialed = RvAddr.dialInOrder(addrs, Rendezvous::dialTcp, RvAddr.WALL);
        Socket s = dialed.socket;
        if (s == null) {
            Log.info("[中继] 入场没成：连不上"
                    + (dialed.tried > 1 ? "（IPv4、IPv6 都试了）" : ""));
            return null;
        }
        if (dialed.index > 0) {
            Log.info("[中继] 第一个地址没连上，换 " + (addrs.get(dialed.index).six() ? "IPv6" : "IPv4") + " 连上了");
        }
        try {
            s.setTcpNoDelay(true);
            // 12 seconds to receive the single admit byte; afterwards the timeout goes back to 0
            // (none) because the caller keeps the socket long-term.
            s.setSoTimeout(12_000);
            writePlain(s.getOutputStream(), frameType, payload);
            // Any byte other than 0x01, including end of stream (-1), counts as refused.
            if (s.getInputStream().read() != 0x01) throw new IOException("relay refused");
            s.setSoTimeout(0);
            return s;
        } catch (IOException | RuntimeException e) {
            Log.info("[中继] 入场没成：没放行（被拒绝，或者对方没到）");
            try { s.close(); } catch (IOException ignored) {}
            return null;
        }
    }

    private void handle(JSONObject m) {
        switch (m.optString("t", "")) {
            case "welcome":
                // A welcome replaces all probe settings and restarts the four-second settle window
                // used by awaitUdpSeen and natProbe.
                probe4 = m.optString("probe4", "");
                probe6 = m.optString("probe6", "");
                probe = m.optString("probe", "");
                onlineSince = System.currentTimeMillis();
                JSONArray ja = m.optJSONArray("alt");
                int n = 0;
                // At most 64 entries are examined; out-of-range ports are skipped, and copyOf
                // trims the array to the n that were kept.
                int[] buf = new int[ja == null ? 0 : Math.min(ja.length(), 64)];
                for (int i = 0; i < buf.length; i++) {
                    int port = ja.optInt(i, 0);
                    if (port > 0 && port < 65536) buf[n++] = port;
                }
                alt = Arrays.copyOf(buf, n);
                {
                    // natProbe(0) only sends probes and returns; it runs off the read thread so
                    // target resolution cannot stall frame reading.
                    Thread renew = new Thread(() -> natProbe(0), "gtwall-nat-probe");
                    renew.setDaemon(true);
                    renew.start();
                }
                online = list(m.optJSONArray("online"));
                connections++;
                setState(ONLINE);
                wall.onlineListed(online);
                wall.changed();
                // Tells the wall which ticket generation this login used.
                wall.ticketApplied(ticketGeneration);
                break;
            case "incoming":
                // 手机不接受别人连进来，一律拒绝
                try {
                    send(new JSONObject().put("t", "reject").put("sid", m.optString("sid", ""))
                            .put("reason", "disabled"));
                } catch (JSONException ignored) {}
                break;
            // The reply goes to the waiter with the same sid; unknown sids are dropped, and offer
            // on an already-filled queue fails quietly, so only the first result is kept.
            case "connect_ok":
            case "connect_fail":
                ArrayBlockingQueue<JSONObject> box;
                synchronized (waiters) {
                    box = waiters.get(m.optString("sid", ""));
                }
                if (box != null) box.offer(m);
                break;
            case "wake_send":
                wall.onWakeSend(m);
                break;
            case "wake_ok":
            case "wake_fail":
                wall.onWakeResult(m);
                break;
            case "online":
                online = list(m.optJSONArray("online"));
                wall.onlineListed(online);
                wall.changed();
                break;
            case "kick":
                // "replaced" sets kicked, which ends the read loop after this frame and keeps the
                // main loop in KICKED. Other reasons only request a ticket refresh and leave the
                // connection open.
                if ("replaced".equals(m.optString("reason", ""))) {
                    kicked = true;
                    Log.info("[会合] 这台设备在别处上线了，本机下线");
                } else {
                    Log.info("[会合] 被请下线：" + m.optString("reason", ""));
                    wall.refreshSoon();
                }
                break;
            case "refresh":
                wall.refreshSoon();
                break;
            case "udp6":
                // An IPv6 mapping reported over the control channel is normalized and recorded
                // like a 0x86 UDP reply.
                noteUdp6(RvAddr.normalize6(m.optString("addr", "")));
                break;
            case "closed":
                wall.sessionClosed(m.optString("sid", ""));
                break;
        }
    }

    private static List<String> list(JSONArray a) {
        List<String> out = new ArrayList<>();
        // A missing array gives an empty list; otherwise an unmodifiable copy of its strings.
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i, ""));
        return Collections.unmodifiableList(out);
    }

    /**
     * 连一次控制连接并一直读到断开。
     * @return 是否至少解开过一帧控制消息 —— 主循环据此决定退避。
     */
    private boolean session() {
        Wall.Ticket ticket = wall.ticket();
        // Without a ticket there is nothing to dial, and the main loop backs off.
        if (ticket == null) return false;
        Socket s = null;
        // Ticket hosts are tried in order with an 8-second dial timeout each; the first success
        // wins and sets the endpoint used for UDP probes and relayJoin.
        for (String h : ticket.hosts) {
            RvAddr.HostPort hp = RvAddr.HostPort.parse(h);
            if (hp == null) continue;
            try {
                s = dialTcp(hp, 8000);
                host = hp.host;
                port = hp.port;
                ctrlHosts = ticket.hosts;
                ctrl6 = s.getInetAddress() instanceof Inet6Address;
                if (ctrl6) Log.info("[会合] 控制连接走的 IPv6");
                lastRecvAt = System.currentTimeMillis();
                liveSocket = s;
                debugDeaf = false;
                break;
            } catch (IOException | RuntimeException ignored) {}
        }
        // Every host failed: return false so the main loop backs off.
        if (s == null) return false;

        boolean alive = false;
        Crypto.Gcm gcm;
        long recvCtr = 0;
        try {
            s.setTcpNoDelay(true);
            // A 10-second read timeout covers the handshake only; it is raised to SILENT_MS once
            // keys are set.
            s.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream o = s.getOutputStream();

            // client_hello：{ v, ticket, cn }，cn 为 16 字节随机数的十六进制
            String cn = Crypto.randomHex(16);
            JSONObject clientHello = new JSONObject();
            clientHello.put("v", 1);
            clientHello.put("ticket", ticket.ticket);
            clientHello.put("cn", cn);
            writePlain(o, FRAME_HELLO, clientHello.toString());

            // server_hello：4 字节长度 + 类型字节 + JSON{ sn }
            int len = in.readInt();
            // The hello reply must hold at least the type byte plus one JSON byte, and at most
            // 4096 bytes.
            if (len < 2 || len > 4096) throw new IOException("bad hello ack");
            byte[] body2 = new byte[len];
            in.readFully(body2);
            String helloJson = new String(body2, 1, len - 1, "UTF-8");
            // An error frame means the ticket was refused, so a new one is requested before the
            // session fails.
            if ((body2[0] & 0xff) == FRAME_ERROR) {
                JSONObject err = new JSONObject(helloJson);
                Log.info("[会合] 被拒绝：" + err.optString("error", ""));
                wall.refreshSoon();
                throw new IOException("rejected");
            }
            if ((body2[0] & 0xff) != FRAME_HELLO_ACK) throw new IOException("bad hello ack");
            JSONObject serverHello = new JSONObject(helloJson);
            String sn = serverHello.optString("sn", "");
            // sn must be 32 hex characters, 16 bytes, because it is decoded into the key
            // derivation input.
            if (!Crypto.isHex(sn, 32)) throw new IOException("bad sn");

            // 连接密钥 = HMAC(票里的 channelKey, "gtwall-ctrl/v1", cn || sn)
            byte[] channelKey = Crypto.hmac(Crypto.unhex(ticket.channelKey),
                    Crypto.utf8("gtwall-ctrl/v1"), Crypto.unhex(cn + sn));
            // The receive cipher stays local to this thread; send() gets its own instance below.
            gcm = new Crypto.Gcm(channelKey);
            // From here on send() works, and relayJoin can sign with connKey.
            synchronized (sendLock) {
                socket = s;
                out = o;
                sendGcm = new Crypto.Gcm(channelKey);   // 收发各用一个 GCM 实例
                sendCtr = 0;
                connKey = channelKey;
            }
            ticketGeneration = ticket.generation;
            // A read blocked longer than 50 seconds throws and ends the session.
            s.setSoTimeout(SILENT_MS);
            lastRecvAt = System.currentTimeMillis();

            // Info is the first encrypted message; sentInfo lets the ping loop skip identical
            // resends.
            JSONObject info = infoMessage();
            sentInfo = info.toString();
            send(info);
            // The ping thread is tied to this exact socket and exits once sendLock's socket no
            // longer matches it.
            Socket bound = s;
            Thread ping = new Thread(() -> pingLoop(bound, ticket), "gtwall-rv-ping");
            ping.setDaemon(true);
            ping.start();

            // 读循环 —— IV = "S2C\0"(4) + seq(8)，seq 必须递增
            byte[] iv = new byte[12];
            Crypto.putU32(iv, 0, 0x53324300L);
            while (running && !kicked) {
                len = in.readInt();
                // A length outside 1..MAX_FRAME ends the session instead of allocating the buffer.
                if (len < 1 || len > MAX_FRAME) break;
                byte[] body = new byte[len];
                in.readFully(body);
                // Any received frame counts as life for the watchdog and ping loop, even one that
                // later fails to decrypt.
                lastRecvAt = System.currentTimeMillis();
                int frameType = body[0] & 0xff;
                // Only control frames longer than 25 bytes (type, sequence and tag) carry
                // ciphertext; anything else ends the session.
                if (frameType != FRAME_CTRL || len <= 1 + 8 + 16) {
                    if (frameType == FRAME_ERROR) {
                        Log.info("[会合] 被拒绝：" + new String(body, 1, len - 1, "UTF-8"));
                        wall.refreshSoon();
                    }
                    break;
                }
                long seq = Crypto.u64(body, 1);
                // Sequence numbers must strictly increase but may skip. With recvCtr 5, seq 5 ends
                // the session and seq 9 is accepted.
                if (seq <= recvCtr) break;
                Crypto.putU64(iv, 4, seq);
                // A failed tag check throws, which is caught below and ends the session.
                byte[] plain = gcm.open(iv, body, 9, len - 9);
                // 解开一帧就算连上过，即使这帧内容处理失败
                alive = true;
                handle(new JSONObject(new String(plain, "UTF-8")));
                // recvCtr advances only after handle() returns; if handle throws, the session ends
                // anyway.
                recvCtr = seq;
            }
        } catch (Exception e) {
            // 链路断了正常
        }
        // Cleanup runs however the session ended; clearing the shared state under sendLock makes
        // send() fail and the ping thread exit.
        liveSocket = null;
        probeUntil = 0;
        closeQuietly(s);
        synchronized (sendLock) {
            socket = null;
            out = null;
            sendGcm = null;
            connKey = null;
        }
        // Clearing the probe and mappings stops UDP probing until the next welcome, and makes
        // udpReachable rely on the reachable flag.
        online = Collections.emptyList();
        probe = "";
        udpSeen = "";
        probe4 = "";
        probe6 = "";
        udp6Seen = "";
        ctrl6 = false;
        // 还在等回复的连接请求一律告诉它们掉线了
        synchronized (waiters) {
            for (ArrayBlockingQueue<JSONObject> waiter : waiters.values()) {
                waiter.offer(fail("offline"));
            }
        }
        wall.changed();
        // The main loop resets its backoff only when at least one frame decrypted.
        return alive;
    }

    private void pingLoop(Socket bound, Wall.Ticket ticket) {
        long waited = 0;
        int generation = ticket.generation;
        long who = ticket.userId;
        while (running) {
            synchronized (sendLock) {
                // Exits once the session it was started for is gone or replaced.
                if (socket != bound) return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            waited += 500;
            // Fifty seconds with nothing received closes the bound socket, ending its session.
            if (System.currentTimeMillis() - lastRecvAt > SILENT_MS) {
                closeQuietly(bound);
                return;
            }
            // 登出或换了账号就断开
            if (!wall.loggedIn() || wall.userId() != who) {
                closeQuietly(bound);
                return;
            }
            Wall.Ticket t = wall.ticket();
            // When the wall holds a ticket of a new generation, it is sent as a renew on this
            // connection, and the wall is told only if the send succeeded.
            if (t != null && t.generation != generation) {
                generation = t.generation;
                JSONObject renew = new JSONObject();
                try {
                    renew.put("t", "renew");
                    renew.put("ticket", t.ticket);
                    if (send(renew)) {
                        ticketGeneration = generation;
                        wall.ticketApplied(generation);
                    }
                } catch (JSONException ignored) {}
            }
            // Every 15 seconds (30 ticks of 500 ms), sends info if it changed, then a ping listing
            // the active sids.
            if (waited >= PING_MS) {
                waited = 0;
                try {
                    JSONObject info = infoMessage();
                    if (!info.toString().equals(sentInfo)) {
                        sentInfo = info.toString();
                        send(info);
                    }
                    send(new JSONObject().put("t", "ping").put("sids", new JSONArray(wall.activeSids())));
                } catch (JSONException ignored) {}
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) {}
    }

    private static Socket dialTcp(RvAddr.HostPort hp, int timeout) throws IOException {
        // With emulatorDebug() true, an IPv6 loopback host is dialed at fec0::2 instead.
        if (hp.six() && emulatorDebug()
                && ("::1".equals(hp.host) || "0:0:0:0:0:0:0:1".equals(hp.host))) {
            hp = new RvAddr.HostPort("fec0::2", hp.port);
        }
        return RvAddr.TCP.dial(hp, timeout);
    }

    private static boolean emulatorDebug() {
        return false;
    }

    /** 按登录状态和票据决定状态；连接失败时指数退避，被叫醒就立刻重来。 */
    private void mainLoop() {
        long backoff = 1000;
        while (running) {
            try {
                // Checks run in priority order: kicked, then logged out, then no ticket; each
                // waits one second and looks again.
                if (kicked) {
                    setState(KICKED);
                    sleep(1000);
                    continue;
                }
                if (!wall.loggedIn()) {
                    setState(OFF);
                    sleep(1000);
                    continue;
                }
                if (wall.ticket() == null) {
                    setState(WAITING);
                    sleep(1000);
                    continue;
                }

                setState(CONNECTING);
                // Cleared before the session, so only wakes raised during or after it shorten the
                // wait below.
                wake = false;
                if (session()) backoff = 1000;
                else {
                    // Failed sessions double the wait up to 30 s: 2000, 4000, 8000, 16000, then
                    // min(32000, 30000) = 30000 ms.
                    backoff = Math.min(backoff * 2, 30_000);
                }
                // After a session ends, the state drops from ONLINE back to CONNECTING, unless the
                // loop is stopping or was kicked.
                if (running && !kicked) setState(CONNECTING);
                // Waits in 200 ms steps and stops early on wake or logout.
                for (long waited = 0; running && waited < backoff && wall.loggedIn() && !wake; waited += 200) sleep(200);
                if (wake) {
                    wake = false;
                    // A wake retries immediately with the backoff reset to one second.
                    backoff = 1000;
                    continue;
                }
            } catch (RuntimeException e) {
                Log.info("[会合] 主循环出错，1 秒后再来：" + e);
                sleep(1000);
            }
        }
        // Reached only after stop(), so the final state is OFF.
        setState(OFF);
    }

    int connections() {
        return connections;
    }

    /** 在线时返回 0，否则返回最近一次离开在线态的时刻。 */
    long notOnlineSince() {
        return ONLINE.equals(state) ? 0 : notOnlineSince;
    }

    private static void sleep(long ms) {
        // Interrupts are swallowed, so threads that use this helper end only when running turns
        // false.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {}
    }

    void debugDeaf() {}

    void debugStall() {}
}
