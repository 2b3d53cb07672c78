/*
 * Stand-in PC (not the real host program): answers the app's LAN scan, takes the GTL1 handshake with
 * its 8-character connection code or a credential it handed out before, and then serves the PeerLink
 * session (PcSession): welcome, pong, stand-in video frames, cursor, silent AAC audio, the input it is
 * sent (logged), clipboard, files over its own folder, a shell, a few programs, power and the UDP
 * carrier. With email=… it joins that account at the HTTP API stand-in, stays online at the
 * rendezvous stand-in and accepts sessions offered through it (LAN dial, relay). It uses the app's own
 * classes (Crypto, LanDirect's handshake and code helpers, PeerLink, Rudp, Carrier's keys, Keys).
 *
 *   java -cp target/classes:target/test-classes:<android-all.jar> com.selraren.gtwall.PcStandIn DATA_DIR [key=value ...]
 *   (stubs/standin.sh pc DATA_DIR [key=value ...] does the same after building)
 *
 * DATA_DIR holds id (this PC's id), creds.json (credentials it handed out), files/ (the folder it
 * serves as drive D:, uploads land in files/收到的文件 unless sent to a folder), clipboard.txt /
 * clipboard.png (its clipboard: written by the phone, sent to the phone when changed here) and
 * reg.json (its registration at the API stand-in).
 * Settings: name (Stand-in PC), code (random, printed), bind (0.0.0.0), tcp (47800), lan
 * (47777,47778,47779: discovery ports), ip (on: allow IP connect), wol (9: magic-packet port, 0 = none),
 * bcast (255.255.255.255: where magic packets for another device are broadcast; tests keep it on loopback),
 * email (join that account), api (https://service.example), password (guest access password),
 * carrier (on), audio (on).
 */
package com.selraren.gtwall;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcStandIn {
    static final String VERSION = "2.3.0";
    static final int ITER = 100_000;
    static final int CODE_TRIES = 5;
    static final long LOCK_MS = 10 * 60_000;

    final Map<String, String> settings = new LinkedHashMap<>();
    final Path dir, files;
    final String id;
    volatile String code;
    private final Map<String, JSONObject> creds = new ConcurrentHashMap<>();    // kid → {secret, cid, name}
    final Map<String, Offer> offers = new ConcurrentHashMap<>();                // sid prefix → rendezvous offer
    final List<PcSession> sessions = new CopyOnWriteArrayList<>();
    private int wrong;
    private long lockedUntil;
    private ServerSocket tcp;
    private final List<DatagramSocket> lan = new ArrayList<>();
    private DatagramSocket wol;
    volatile Rudp udp;
    volatile boolean on = true;
    private volatile boolean running = true;
    final PcClip clip;
    private final PcRv rv;

    PcStandIn(Path dir, Map<String, String> over) throws IOException {
        settings.put("name", "Stand-in PC");
        settings.put("code", "");
        settings.put("bind", "0.0.0.0");
        settings.put("tcp", "47800");
        settings.put("lan", "47777,47778,47779");
        settings.put("ip", "on");
        settings.put("wol", "9");
        settings.put("bcast", "255.255.255.255");
        settings.put("email", "");
        settings.put("api", "https://service.example");
        settings.put("password", "");
        settings.put("carrier", "on");
        settings.put("audio", "on");
        settings.putAll(over);
        this.dir = dir;
        files = dir.resolve("files");
        Files.createDirectories(files.resolve("收到的文件"));
        Path idFile = dir.resolve("id");
        String got = Files.exists(idFile) ? Files.readString(idFile).trim() : "";
        if (!Crypto.isHex(got, 32)) {
            got = Crypto.randomHex(16);
            Files.writeString(idFile, got);
        }
        id = got;
        Path cf = dir.resolve("creds.json");
        if (Files.exists(cf)) {
            try {
                JSONObject all = new JSONObject(Files.readString(cf));
                for (java.util.Iterator<String> k = all.keys(); k.hasNext(); ) {
                    String kid = k.next();
                    creds.put(kid, all.getJSONObject(kid));
                }
            } catch (JSONException e) {
                log("creds.json unreadable, starting without credentials");
            }
        }
        String c = LanDirect.normalizeCode(settings.get("code"));
        code = LanDirect.validCode(c) ? c : newCode();
        clip = new PcClip(this);
        rv = new PcRv(this);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: PcStandIn DATA_DIR [key=value ...]");
            System.exit(2);
        }
        Map<String, String> over = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) over.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        PcStandIn pc = new PcStandIn(Paths.get(args[0]), over);
        pc.start();
        // stdin: "qr" asks the API stand-in for a new QR login code, "quit" ends; with stdin=exit the
        // end of stdin ends it too (it goes with the process that started it), otherwise it keeps running
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if ("qr".equals(line.trim())) pc.rv.qr();
            else if ("quit".equals(line.trim())) System.exit(0);
        }
        if ("exit".equals(pc.settings.getOrDefault("stdin", ""))) System.exit(0);
        Thread.currentThread().join();
    }

    static String newCode() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < LanDirect.CODE_LENGTH; i++)
            b.append(LanDirect.ALPHABET.charAt(Crypto.RANDOM.nextInt(LanDirect.ALPHABET.length())));
        return b.toString();
    }

    static void log(String line) {
        System.out.println("[pc] " + line);
        System.out.flush();
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    String name() {
        return settings.get("name");
    }

    boolean yes(String key) {
        return "on".equals(settings.get(key));
    }

    boolean running() {
        return running;
    }

    int tcpPort() {
        return tcp.getLocalPort();
    }

    int[] lanPorts() {
        int[] out = new int[lan.size()];
        for (int i = 0; i < out.length; i++) out[i] = lan.get(i).getLocalPort();
        return out;
    }

    void start() throws IOException {
        InetAddress bind = InetAddress.getByName(settings.get("bind"));
        tcp = new ServerSocket(Integer.parseInt(settings.get("tcp")), 64, bind);
        for (String p : settings.get("lan").split(",")) {
            if (p.trim().isEmpty()) continue;
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(bind, Integer.parseInt(p.trim())));
            lan.add(s);
            daemon("pc-lan", () -> lanLoop(s));
        }
        int wolPort = Integer.parseInt(settings.get("wol"));
        if (wolPort > 0) {
            try {
                wol = new DatagramSocket(null);
                wol.setReuseAddress(true);
                wol.bind(new InetSocketAddress(bind, wolPort));
                daemon("pc-wol", this::wolLoop);
            } catch (IOException e) {
                log("no wake-on-LAN listener on port " + wolPort + ": " + e.getMessage());
            }
        }
        if (yes("carrier")) {
            try {
                udp = Rudp.open(0);
            } catch (IOException | RuntimeException e) {
                log("no UDP for the carrier: " + e);
            }
        }
        daemon("pc-accept", () -> {
            while (running) {
                try {
                    Socket s = tcp.accept();
                    daemon("pc-conn", () -> serve(s));
                } catch (IOException e) {
                    if (running) log("accept: " + e);
                }
            }
        });
        clip.start();
        log(name() + " (" + id + ") on tcp " + tcpPort() + ", lan " + java.util.Arrays.toString(lanPorts())
                + ", folder " + files);
        log("connection code: " + code.substring(0, 4) + " " + code.substring(4));
        rv.start();
    }

    void stop() {
        running = false;
        on = false;
        rv.stop();
        try { tcp.close(); } catch (IOException ignored) { }
        for (DatagramSocket s : lan) s.close();
        if (wol != null) wol.close();
        for (PcSession s : sessions) s.close();
        Rudp u = udp;
        if (u != null) u.close();
    }

    // ---------- LAN discovery ----------

    private void lanLoop(DatagramSocket s) {
        byte[] buf = new byte[4096];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                return;
            }
            if (!on) continue;
            try {
                JSONObject q = new JSONObject(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
                if (!"lan?".equals(q.optString("t"))) continue;
                byte[] a = Crypto.utf8(new JSONObject().put("t", "lan!").put("v", 1).put("id", id)
                        .put("tcp", tcpPort()).put("name", name()).put("os", "Windows").put("ver", VERSION).toString());
                s.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            } catch (JSONException | IOException ignored) {
                // not a probe
            }
        }
    }

    /** Magic packets for one of this machine's MAC addresses turn the stand-in back on. */
    private void wolLoop() {
        byte[] buf = new byte[1024];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                wol.receive(p);
            } catch (IOException e) {
                return;
            }
            if (p.getLength() < 102) continue;
            String mac = Crypto.hex(buf, 6, 6);
            boolean mine = false;
            for (JSONObject n : nics()) mine |= n.optString("mac").replace(":", "").equalsIgnoreCase(mac);
            log("magic packet from " + p.getAddress().getHostAddress() + " for " + mac + (mine ? "" : " (not mine)"));
            if (mine && !on) powerOn();
        }
    }

    // ---------- power ----------

    /** Shutdown: every session ends and the stand-in goes quiet until a magic packet; restart: back after 3 s. */
    void power(String action) {
        log("power: " + action);
        daemon("pc-power", () -> {
            try { Thread.sleep(500); } catch (InterruptedException ignored) { }
            on = false;
            for (PcSession s : sessions) s.close();
            rv.stop();
            if ("restart".equals(action)) {
                try { Thread.sleep(3000); } catch (InterruptedException ignored) { }
                powerOn();
            } else {
                log("off; a magic packet on port " + settings.get("wol") + " wakes it");
            }
        });
    }

    private void powerOn() {
        log("on again");
        on = true;
        rv.start();
    }

    // ---------- this machine's network ----------

    /** IPv4 NICs: ip, mask, mac. */
    static List<JSONObject> nics() {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp() || n.isLoopback()) continue;
                byte[] hw = n.getHardwareAddress();
                for (InterfaceAddress a : n.getInterfaceAddresses()) {
                    if (!(a.getAddress() instanceof Inet4Address)) continue;
                    int prefix = a.getNetworkPrefixLength();
                    int mask = prefix == 0 ? 0 : (int) (0xffff_ffffL << (32 - prefix));
                    StringBuilder mac = new StringBuilder();
                    for (int i = 0; hw != null && i < hw.length; i++)
                        mac.append(i > 0 ? ":" : "").append(Crypto.hex(hw, i, 1));
                    out.add(new JSONObject().put("ip", a.getAddress().getHostAddress())
                            .put("mask", (mask >>> 24) + "." + (mask >>> 16 & 255) + "." + (mask >>> 8 & 255) + "." + (mask & 255))
                            .put("mac", mac.toString()));
                }
            }
        } catch (IOException | JSONException ignored) {
            // no interfaces to report
        }
        return out;
    }

    /** The default gateway's fingerprint, as NetInfo makes it on the phone (Linux route table); "" without one. */
    static String gw() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 3 || !"00000000".equals(f[1]) || "00000000".equals(f[2])) continue;
                long g = Long.parseLong(f[2], 16);   // little-endian
                byte[] ip = {(byte) g, (byte) (g >> 8), (byte) (g >> 16), (byte) (g >> 24)};
                return Crypto.hex(Crypto.sha256(Crypto.utf8("gtwall-gw/v1"), ip), 0, 8);
            }
        } catch (IOException | RuntimeException ignored) {
            // no route table here
        }
        return "";
    }

    static List<String> lanIps() {
        List<String> out = new ArrayList<>();
        for (JSONObject n : nics()) out.add(n.optString("ip"));
        return out;
    }

    // ---------- TCP: GTL1 handshake or a GTW1 preamble ----------

    private void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!on) {
                s.close();
                return;
            }
            String m = new String(magic, StandardCharsets.US_ASCII);
            if ("GTL1".equals(m)) {
                lanHandshake(s, in);
            } else if ("GTW1".equals(m)) {
                byte[] sid4 = new byte[4];
                in.readFully(sid4);
                Offer o = offers.remove(Crypto.hex(sid4));
                if (o == null || System.currentTimeMillis() > o.until) {
                    log("GTW1 for a session nobody offered, closed");
                    s.close();
                    return;
                }
                runSession(PeerLink.tcp(s), s, "lan", o.sid, o.mode, o.name, o.c2a, o.a2c, false);
            } else {
                s.close();
            }
        } catch (IOException | RuntimeException e) {
            log("connection from " + s.getRemoteSocketAddress() + ": " + e);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    private static void reply(OutputStream out, JSONObject j) throws IOException {
        LanDirect.writeFrame(out, null, Crypto.utf8(j.toString()));
    }

    private void refuse(Socket s, OutputStream out, String error, String key, long value) throws IOException {
        try {
            JSONObject j = new JSONObject().put("error", error);
            if (key != null) j.put(key, value);
            reply(out, j);
        } catch (JSONException ignored) { }
        log("refused " + s.getRemoteSocketAddress() + ": " + error);
        s.close();
    }

    private void lanHandshake(Socket s, DataInputStream in) throws IOException {
        OutputStream out = s.getOutputStream();
        byte[] hello = LanDirect.readFrame(in);
        JSONObject h;
        try {
            h = new JSONObject(new String(hello, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            refuse(s, out, "bad", null, 0);
            return;
        }
        String sid = h.optString("sid"), pub = h.optString("pub"), kid = h.optString("kid", "");
        if (h.optInt("v", 0) != 1 || !Crypto.isHex(sid, 16) || !Crypto.isHex(h.optString("cid"), 32)
                || !Crypto.isHex(pub, 130) || !Crypto.isHex(h.optString("nc"), 32)) {
            refuse(s, out, "bad", null, 0);
            return;
        }
        if ("ip".equals(h.optString("via")) && !yes("ip")) {
            refuse(s, out, "ipoff", null, 0);
            return;
        }
        JSONObject cred = null;
        if (!kid.isEmpty()) {
            cred = creds.get(kid);
            if (cred == null) {
                refuse(s, out, "nocred", null, 0);
                return;
            }
        } else {
            synchronized (this) {
                long left = lockedUntil - System.currentTimeMillis();
                if (left > 0) {
                    refuse(s, out, "locked", "wait", (left + 999) / 1000);
                    return;
                }
            }
        }
        Crypto.Ecdh ec = new Crypto.Ecdh();
        byte[] shared = ec.shared(Crypto.unhex(pub));
        if (shared == null) {
            refuse(s, out, "bad", null, 0);
            return;
        }
        byte[] answer;
        try {
            JSONObject a = new JSONObject().put("v", 1).put("id", id).put("name", name())
                    .put("auth", cred != null ? "cred" : "code");
            if (cred == null) a.put("iter", ITER);
            answer = Crypto.utf8(a.put("pub", Crypto.hex(ec.publicKey())).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        LanDirect.writeFrame(out, null, answer);
        JSONObject confirm;
        try {
            confirm = new JSONObject(new String(LanDirect.readFrame(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            refuse(s, out, "bad", null, 0);
            return;
        }
        boolean remember = confirm.optBoolean("remember", false);
        byte[] mix = LanDirect.transcript(hello, answer);
        byte[] key = cred != null ? LanDirect.credSecret(Crypto.unhex(cred.optString("secret")), mix)
                : LanDirect.codeSecret(code, mix, ITER);
        byte[] b = LanDirect.base(key, shared);
        byte[] mac = Crypto.unhex(confirm.optString("mac"));
        if (mac == null || !MessageDigest.isEqual(mac, LanDirect.macC(b, remember))) {
            if (cred != null) {
                refuse(s, out, "nocred", null, 0);
                return;
            }
            int left;
            synchronized (this) {
                wrong++;
                left = Math.max(0, CODE_TRIES - wrong);
                if (left == 0) {
                    wrong = 0;
                    lockedUntil = System.currentTimeMillis() + LOCK_MS;
                }
            }
            refuse(s, out, "code", "left", left);
            return;
        }
        JSONObject last = new JSONObject();
        try {
            last.put("mac", Crypto.hex(LanDirect.macA(b)));
            if (cred == null) {
                synchronized (this) { wrong = 0; }
                if (remember) {
                    String newKid = Crypto.randomHex(8);
                    byte[] secret = Crypto.unhex(Crypto.randomHex(32));
                    creds.put(newKid, new JSONObject().put("secret", Crypto.hex(secret))
                            .put("cid", h.optString("cid")).put("name", h.optString("name")));
                    saveCreds();
                    last.put("kid", newKid).put("cred", Crypto.hex(LanDirect.wrapCred(LanDirect.wrapKey(b), newKid, secret)))
                            .put("keep", true);
                }
            }
        } catch (JSONException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        reply(out, last);
        byte[][] keys = PeerLink.derive(Crypto.hex(LanDirect.pairKey(b)), shared, sid);
        if (keys == null) {
            s.close();
            return;
        }
        log("LAN handshake with " + h.optString("name") + " (" + (cred != null ? "credential" : "code")
                + (remember && cred == null ? ", remembered" : "") + ", " + h.optString("mode") + ")");
        // the preamble follows: "GTW1" + the first 4 bytes of the sid
        s.setSoTimeout(30_000);
        byte[] pre = new byte[8];
        in.readFully(pre);
        if (!MessageDigest.isEqual(pre, Crypto.unhex("47545731" + sid.substring(0, 8)))) {
            log("no preamble after the handshake, closed");
            s.close();
            return;
        }
        runSession(PeerLink.tcp(s), s, "lan", sid, h.optString("mode"), h.optString("name"), keys[0], keys[1], true);
    }

    private void saveCreds() {
        try {
            JSONObject all = new JSONObject();
            for (Map.Entry<String, JSONObject> e : creds.entrySet()) all.put(e.getKey(), e.getValue());
            Files.writeString(dir.resolve("creds.json"), all.toString(2));
        } catch (IOException | JSONException e) {
            log("cannot save creds.json: " + e);
        }
    }

    void runSession(PeerLink.Wire wire, Socket socket, String via, String sid, String mode, String peer,
                    byte[] c2a, byte[] a2c, boolean lanPath) {
        PcSession session = new PcSession(this, wire, socket, via, sid, "file".equals(mode) ? "file" : "view",
                peer, c2a, a2c, lanPath);
        sessions.add(session);
        try {
            session.run();
        } finally {
            sessions.remove(session);
        }
    }

    // ---------- sessions offered through the rendezvous ----------

    static final class Offer {
        final String sid, mode, name;
        final byte[] c2a, a2c;
        final long until = System.currentTimeMillis() + 20_000;

        Offer(String sid, String mode, String name, byte[] c2a, byte[] a2c) {
            this.sid = sid;
            this.mode = mode;
            this.name = name;
            this.c2a = c2a;
            this.a2c = a2c;
        }
    }

    /** An incoming session from the rendezvous: keys from the pairing key, the phone's ECDH key and the sid. */
    String offer(String sid, String pairKey, String phonePub, String mode, String name) {
        Crypto.Ecdh ec = new Crypto.Ecdh();
        byte[][] keys = PeerLink.derive(pairKey, ec.shared(Crypto.unhex(phonePub)), sid);
        if (keys == null) return null;
        offers.put(sid.substring(0, 8), new Offer(sid, mode, name, keys[0], keys[1]));
        return Crypto.hex(ec.publicKey());
    }

    /** The relay socket of an offered session: it carries the same preamble. */
    void relayed(Socket s, String sid) {
        Offer o = offers.get(sid.substring(0, 8));
        if (o == null) {
            try { s.close(); } catch (IOException ignored) { }
            return;
        }
        try {
            s.setSoTimeout(15_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] pre = new byte[8];
            in.readFully(pre);
            if (!MessageDigest.isEqual(pre, Crypto.unhex("47545731" + sid.substring(0, 8))) || offers.remove(sid.substring(0, 8)) == null) {
                s.close();
                return;
            }
            runSession(PeerLink.tcp(s), s, "relay", o.sid, o.mode, o.name, o.c2a, o.a2c, false);
        } catch (IOException e) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    // ---------- HTTP to the API stand-in ----------

    JSONObject api(String path, String auth, JSONObject body) {
        return post(settings.get("api"), path, auth, body, PcStandIn::log);
    }

    /** A JSON POST to the API stand-in (the rendezvous stand-in uses it too); {} when it can't be had. */
    static JSONObject post(String api, String path, String auth, JSONObject body, java.util.function.Consumer<String> log) {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust != null && !new java.io.File(trust).exists()) {
            // the API stand-in makes its certificate when it first starts; the JVM's default trust is read once
            log.accept("api " + path + ": waiting for " + trust);
            return new JSONObject();
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(api + path).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            if (auth != null) c.setRequestProperty("Authorization", auth);
            try (OutputStream o = c.getOutputStream()) { o.write(Crypto.utf8(body.toString())); }
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            try (InputStream r = in) {
                return new JSONObject(new String(r.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            log.accept("api " + path + ": " + e);
            return new JSONObject();
        }
    }
}
