/*
 * Stand-in for the rendezvous service (not the real service): the TCP control channel that
 * Rendezvous.java speaks (plain hello frames, the HMAC connection key, AES-GCM control frames), the
 * UDP probe ports, and the relay that splices a phone's and a PC's sockets. Tickets are checked with
 * the HTTP API stand-in (POST /stub/rv/ticket, guest grants with /stub/rv/grant); presence, connect
 * forwarding, wake helpers and relay slots are kept in memory.
 *
 *   java -cp target/classes:target/test-classes:<android-all.jar> com.selraren.gtwall.RvStandIn [key=value ...]
 *   (stubs/standin.sh rv [key=value ...] does the same after building)
 *
 * Settings: bind (127.0.0.1), port (8900: control and relay), udp (8901: probe port), alt (8902,8903:
 * the two alternate probe ports), api (https://service.example: the API stand-in, reached through the
 * run's -Djdk.net.hosts.file / -Djavax.net.ssl.trustStore), host (the address written into probe4 and
 * relay grants; default: the address each client reached us on).
 */
package com.selraren.gtwall;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RvStandIn {
    private static final int FRAME_HELLO = 0, FRAME_CTRL = 1, FRAME_HELLO_ACK = 2, FRAME_RELAY_JOIN = 3,
            FRAME_RELAY_JOIN2 = 4, FRAME_ERROR = 0x7f;
    private static final int CONNECT_WAIT_MS = 12_000;
    private static final int RELAY_WAIT_MS = 12_000;

    final Map<String, String> settings = new LinkedHashMap<>();
    private final byte[] secret = Crypto.unhex(Crypto.randomHex(32));
    private final Map<String, Client> clients = new ConcurrentHashMap<>();     // device id → control link
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();    // sid → connect waiting for the PC
    private final Map<String, Client[]> sessions = new ConcurrentHashMap<>();  // sid → {asker, target}
    private final Map<String, Relay> relays = new ConcurrentHashMap<>();       // sid → relay slot
    private ServerSocket server;
    private DatagramSocket probe;
    private final List<DatagramSocket> alts = new ArrayList<>();
    private volatile boolean running = true;

    RvStandIn(Map<String, String> over) {
        settings.put("bind", "127.0.0.1");
        settings.put("port", "8900");
        settings.put("udp", "8901");
        settings.put("alt", "8902,8903");
        settings.put("api", "https://service.example");
        settings.put("host", "");
        settings.putAll(over);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        RvStandIn rv = new RvStandIn(args(args));
        rv.start();
        System.out.println("rendezvous stand-in on " + rv.settings.get("bind") + ":" + rv.port()
                + " (udp " + rv.probe.getLocalPort() + "), api " + rv.settings.get("api"));
        System.out.flush();
        // with stdin=exit it ends when stdin closes (it goes with the process that started it)
        if ("exit".equals(rv.settings.getOrDefault("stdin", ""))) {
            while (System.in.read() >= 0) { }
            System.exit(0);
        }
        Thread.currentThread().join();
    }

    static Map<String, String> args(String[] args) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) out.put(a.substring(0, eq), a.substring(eq + 1));
        }
        return out;
    }

    int port() {
        return server.getLocalPort();
    }

    void start() throws IOException {
        InetAddress bind = InetAddress.getByName(settings.get("bind"));
        server = new ServerSocket(Integer.parseInt(settings.get("port")), 64, bind);
        probe = new DatagramSocket(new InetSocketAddress(bind, Integer.parseInt(settings.get("udp"))));
        daemon("rv-udp", () -> udpLoop(probe, false));
        for (String p : settings.get("alt").split(",")) {
            if (p.trim().isEmpty()) continue;
            DatagramSocket a = new DatagramSocket(new InetSocketAddress(bind, Integer.parseInt(p.trim())));
            alts.add(a);
            daemon("rv-udp-alt", () -> udpLoop(a, true));
        }
        daemon("rv-accept", () -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    daemon("rv-conn", () -> serve(s));
                } catch (IOException e) {
                    if (running) log("accept: " + e);
                }
            }
        });
    }

    void stop() {
        running = false;
        try { server.close(); } catch (IOException ignored) { }
        probe.close();
        for (DatagramSocket a : alts) a.close();
        for (Client c : clients.values()) c.close();
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void log(String line) {
        System.out.println("[rv] " + line);
        System.out.flush();
    }

    // ---------- plain frames ----------

    static void writePlain(OutputStream o, int type, String text) throws IOException {
        byte[] body = Crypto.utf8(text);
        byte[] f = new byte[5 + body.length];
        Crypto.putU32(f, 0, 1 + body.length);
        f[4] = (byte) type;
        System.arraycopy(body, 0, f, 5, body.length);
        o.write(f);
        o.flush();
    }

    static byte[] readFrame(DataInputStream in, int max) throws IOException {
        int len = in.readInt();
        if (len < 1 || len > max) throw new IOException("frame length " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    private void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] first = readFrame(in, 4096);
            JSONObject j = new JSONObject(new String(first, 1, first.length - 1, StandardCharsets.UTF_8));
            switch (first[0] & 0xff) {
                case FRAME_HELLO: control(s, in, j); return;
                case FRAME_RELAY_JOIN: relayJoin(s, j, false); return;
                case FRAME_RELAY_JOIN2: relayJoin(s, j, true); return;
                default: writePlain(s.getOutputStream(), FRAME_ERROR, "{\"error\":\"frame\"}");
            }
        } catch (IOException | JSONException | RuntimeException e) {
            log("connection from " + s.getRemoteSocketAddress() + " ended: " + e);
        }
        close(s);
    }

    static void close(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }

    // ---------- API stand-in ----------

    JSONObject api(String path, JSONObject body) {
        return PcStandIn.post(settings.get("api"), path, null, body, RvStandIn::log);
    }

    // ---------- control channel ----------

    final class Client {
        final Socket socket;
        final OutputStream out;
        final Crypto.Gcm sendGcm, recvGcm;
        final byte[] key;
        final String device, user, name, kind, probe;
        /** The account's devices and the ticket they were last read by. */
        volatile List<String> account = new ArrayList<>();
        volatile String ticket;
        volatile JSONObject info = new JSONObject();
        volatile InetSocketAddress udpSeen;
        private long sendSeq;

        Client(Socket socket, byte[] key, String ticket, JSONObject t) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.key = key;
            sendGcm = new Crypto.Gcm(key);
            recvGcm = new Crypto.Gcm(key);
            device = t.optString("device", "");
            user = String.valueOf(t.opt("user"));
            name = t.optString("name", "");
            kind = t.optString("kind", "");
            probe = Crypto.randomHex(16);
            account(ticket, t);
        }

        /** Takes the account's devices from a ticket check of the API stand-in. */
        void account(String ticket, JSONObject t) {
            List<String> now = new ArrayList<>();
            JSONArray a = t.optJSONArray("account");
            for (int i = 0; a != null && i < a.length(); i++) now.add(a.optString(i, ""));
            this.ticket = ticket;
            account = now;
        }

        /** Whether the device is on the account as the API stand-in has it now (a PC may have joined since). */
        boolean knows(String device) throws JSONException {
            if (account.contains(device)) return true;
            JSONObject t = api("/stub/rv/ticket", new JSONObject().put("ticket", ticket));
            if (t.optBoolean("success", false)) account(ticket, t);
            return account.contains(device);
        }

        /** One AES-GCM control frame, IV = "S2C\0" + seq. */
        synchronized boolean send(JSONObject m) {
            try {
                byte[] plain = Crypto.utf8(m.toString());
                sendSeq++;
                byte[] iv = new byte[12];
                Crypto.putU32(iv, 0, 0x53324300L);
                Crypto.putU64(iv, 4, sendSeq);
                byte[] f = new byte[13 + plain.length + 16];
                f[4] = FRAME_CTRL;
                Crypto.putU64(f, 5, sendSeq);
                int n = sendGcm.seal(iv, plain, 0, plain.length, f, 13);
                Crypto.putU32(f, 0, 1 + 8 + n);
                out.write(f, 0, 13 + n);
                out.flush();
                return true;
            } catch (Exception e) {
                close();
                return false;
            }
        }

        void close() {
            RvStandIn.close(socket);
        }

        boolean sameAccount(Client o) {
            return o != null && user.equals(o.user);
        }

        String lanText() {
            JSONArray lan = info.optJSONArray("lan");
            return lan == null ? "[]" : lan.toString();
        }
    }

    private void control(Socket s, DataInputStream in, JSONObject hello) throws IOException, JSONException {
        String cn = hello.optString("cn", "");
        OutputStream o = s.getOutputStream();
        JSONObject t = api("/stub/rv/ticket", new JSONObject().put("ticket", hello.optString("ticket", "")));
        if (hello.optInt("v", 0) != 1 || !Crypto.isHex(cn, 32) || !t.optBoolean("success", false)
                || !Crypto.isHex(t.optString("channel_key", ""), 64)) {
            writePlain(o, FRAME_ERROR, new JSONObject().put("error", "ticket").toString());
            close(s);
            return;
        }
        String sn = Crypto.randomHex(16);
        writePlain(o, FRAME_HELLO_ACK, new JSONObject().put("sn", sn).toString());
        byte[] key = Crypto.hmac(Crypto.unhex(t.optString("channel_key")), Crypto.utf8("gtwall-ctrl/v1"),
                Crypto.unhex(cn + sn));
        Client c = new Client(s, key, hello.optString("ticket", ""), t);
        Client old = clients.put(c.device, c);
        if (old != null) {
            old.send(new JSONObject().put("t", "kick").put("reason", "replaced"));
            old.close();
        }
        log("online: " + c.kind + " " + c.name + " " + c.device.substring(0, 6) + " from " + s.getRemoteSocketAddress());
        String host = settings.get("host").isEmpty() ? s.getLocalAddress().getHostAddress() : settings.get("host");
        JSONArray alt = new JSONArray();
        for (DatagramSocket a : alts) alt.put(a.getLocalPort());
        c.send(new JSONObject().put("t", "welcome").put("probe4", host + ":" + probe.getLocalPort())
                .put("probe6", "").put("probe", c.probe).put("alt", alt).put("online", onlineFor(c)));
        presenceChanged(c);
        s.setSoTimeout(60_000);
        long recvSeq = 0;
        byte[] iv = new byte[12];
        Crypto.putU32(iv, 0, 0x43325300L);
        try {
            while (running) {
                byte[] f = readFrame(in, 1_048_576);
                if ((f[0] & 0xff) != FRAME_CTRL || f.length <= 25) break;
                long seq = Crypto.u64(f, 1);
                if (seq <= recvSeq) break;
                Crypto.putU64(iv, 4, seq);
                JSONObject m = new JSONObject(new String(c.recvGcm.open(iv, f, 9, f.length - 9), StandardCharsets.UTF_8));
                recvSeq = seq;
                handle(c, m);
            }
        } catch (Exception e) {
            // the link ended
        }
        c.close();
        if (clients.remove(c.device, c)) {
            log("offline: " + c.name + " " + c.device.substring(0, 6));
            presenceChanged(c);
        }
    }

    private JSONArray onlineFor(Client c) {
        JSONArray out = new JSONArray();
        for (Client o : clients.values()) if (c.sameAccount(o)) out.put(o.device);
        return out;
    }

    /** Everyone on the account gets the new online list; one that does not know the device refreshes its list. */
    private void presenceChanged(Client c) throws JSONException {
        for (Client o : clients.values()) {
            if (!c.sameAccount(o)) continue;
            if (o != c) o.send(new JSONObject().put("t", "online").put("online", onlineFor(o)));
            if (o != c && !o.account.contains(c.device)) o.send(new JSONObject().put("t", "refresh"));
        }
    }

    private void handle(Client c, JSONObject m) throws JSONException {
        String sid = m.optString("sid", "");
        switch (m.optString("t", "")) {
            case "info":
                c.info = m;
                break;
            case "ping":
                c.send(new JSONObject().put("t", "online").put("online", onlineFor(c)));
                break;
            case "renew": {
                JSONObject t = api("/stub/rv/ticket", new JSONObject().put("ticket", m.optString("ticket", "")));
                if (!t.optBoolean("success", false) || !c.device.equals(t.optString("device", "")))
                    c.send(new JSONObject().put("t", "kick").put("reason", "ticket"));
                else c.account(m.optString("ticket", ""), t);
                break;
            }
            case "connect":
                connect(c, m);
                break;
            case "accept":
                accepted(c, m);
                break;
            case "reject": {
                Pending p = pending.remove(sid);
                if (p != null && p.target == c)
                    p.asker.send(fail(sid, "rejected").put("detail", m.optString("reason", "")));
                break;
            }
            case "close": {
                Client[] pair = sessions.remove(sid);
                Pending p = pending.remove(sid);
                if (p != null) p.target.send(new JSONObject().put("t", "closed").put("sid", sid));
                if (pair != null)
                    for (Client o : pair) if (o != c) o.send(new JSONObject().put("t", "closed").put("sid", sid));
                break;
            }
            case "path":
                log("path " + sid + ": " + m.optString("via", "") + " in " + m.optLong("ms", 0) + " ms"
                        + (m.optString("why", "").isEmpty() ? "" : " (" + m.optString("why") + ")"));
                break;
            case "wake":
                wake(c, m);
                break;
            default:
                log("from " + c.name + ": " + m);
        }
    }

    static JSONObject fail(String sid, String reason) throws JSONException {
        return new JSONObject().put("t", "connect_fail").put("sid", sid).put("reason", reason);
    }

    final class Pending {
        final Client asker, target;
        final String sid;
        final String grant = Crypto.randomHex(16);

        Pending(Client asker, Client target, String sid) {
            this.asker = asker;
            this.target = target;
            this.sid = sid;
        }
    }

    private String relayHost(Client c) {
        String host = settings.get("host").isEmpty() ? c.socket.getLocalAddress().getHostAddress() : settings.get("host");
        return host + ":" + port();
    }

    private String relayMac(String sid, int side, String grant) {
        return Crypto.hex(Crypto.hmac(secret, Crypto.utf8(sid + "|" + side + "|" + grant)));
    }

    private JSONObject relayGrant(Pending p, Client side, int n) throws JSONException {
        return new JSONObject().put("host", relayHost(side)).put("host6", "").put("side", n)
                .put("grant", p.grant).put("mac", relayMac(p.sid, n, p.grant));
    }

    private void connect(Client c, JSONObject m) throws JSONException {
        String sid = m.optString("sid", "");
        String to = m.optString("to", "");
        if (!Crypto.isHex(sid, 16) || !Crypto.isHex(m.optString("pub", ""), 130)) {
            c.send(fail(sid, "bad"));
            return;
        }
        String guestKey = "";
        String grant = m.optString("guest", "");
        if (!grant.isEmpty()) {
            JSONObject g = api("/stub/rv/grant", new JSONObject().put("grant", grant));
            if (!g.optBoolean("success", false) || !to.equals(g.optString("did", ""))
                    || !c.device.equals(g.optString("device", ""))) {
                c.send(fail(sid, "rejected").put("detail", g.optBoolean("success", false) ? "denied" : "grant"));
                return;
            }
            guestKey = g.optString("key", "");
        } else if (!c.knows(to)) {
            c.send(fail(sid, "rejected").put("detail", "denied"));
            return;
        }
        Client target = clients.get(to);
        if (target == null || (grant.isEmpty() && !c.sameAccount(target))) {
            c.send(fail(sid, "offline"));
            return;
        }
        Pending p = new Pending(c, target, sid);
        pending.put(sid, p);
        JSONObject in = new JSONObject().put("t", "incoming").put("sid", sid).put("from", c.device)
                .put("name", c.name).put("pub", m.optString("pub")).put("mode", m.optString("mode", "view"))
                .put("up", m.optBoolean("up", false))
                .put("udp", c.udpSeen == null ? "" : addr(c.udpSeen))
                .put("udp_port", c.info.optInt("udp", 0))
                .put("lan", new JSONArray(c.lanText()))
                .put("relay", relayGrant(p, target, 1));
        if (!guestKey.isEmpty()) in.put("guest", true).put("key", guestKey);
        target.send(in);
        daemon("rv-connect-wait", () -> {
            try {
                Thread.sleep(CONNECT_WAIT_MS);
                if (pending.remove(sid, p)) c.send(fail(sid, "timeout"));
            } catch (InterruptedException | JSONException ignored) { }
        });
    }

    /** The PC's answer to "incoming": what it tells the asker to reach it with. */
    private void accepted(Client pc, JSONObject m) throws JSONException {
        String sid = m.optString("sid", "");
        Pending p = pending.remove(sid);
        if (p == null || p.target != pc) return;
        sessions.put(sid, new Client[] {p.asker, pc});
        JSONObject ok = new JSONObject().put("t", "connect_ok").put("sid", sid)
                .put("tcp", pc.info.optInt("tcp", 0))
                .put("lan", new JSONArray(pc.lanText()))
                .put("v6", new JSONArray())
                .put("udp", pc.udpSeen == null ? "" : addr(pc.udpSeen))
                .put("udp_port", pc.info.optInt("udp", 0))
                .put("pub", m.optString("pub", ""))
                .put("hosts", new JSONArray(pc.lanText()))
                .put("relay", relayGrant(p, p.asker, 0));
        p.asker.send(ok);
        log("connect " + sid + ": " + p.asker.name + " → " + pc.name);
    }

    static String addr(InetSocketAddress a) {
        return a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    private void wake(Client c, JSONObject m) throws JSONException {
        String to = m.optString("to", "");
        JSONArray nics = m.optJSONArray("nics");
        JSONObject reply = new JSONObject().put("to", to);
        if (clients.containsKey(to)) {
            c.send(reply.put("t", "wake_fail").put("reason", "online"));
            return;
        }
        if (nics == null || nics.length() == 0) {
            c.send(reply.put("t", "wake_fail").put("reason", "no_mac"));
            return;
        }
        String gw = m.optString("gw", "");
        int helpers = 0;
        for (Client o : clients.values()) {
            if (o == c || !c.sameAccount(o)) continue;
            JSONArray caps = o.info.optJSONArray("caps");
            if (caps == null || !caps.toString().contains("\"wake1\"")) continue;
            if (!gw.isEmpty() && !gw.equals(o.info.optString("gw", ""))) continue;
            if (o.send(new JSONObject().put("t", "wake_send").put("for", to).put("nics", nics))) helpers++;
        }
        log("wake " + to.substring(0, Math.min(6, to.length())) + ": " + helpers + " helpers");
        c.send(helpers > 0 ? reply.put("t", "wake_ok").put("helpers", helpers)
                : reply.put("t", "wake_fail").put("reason", "no_helper"));
    }

    // ---------- UDP probes ----------

    private void udpLoop(DatagramSocket sock, boolean alt) {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (IOException e) {
                return;
            }
            int n = p.getLength();
            int kind = buf[0] & 0xff;
            if (n < 17 || (kind != 0x01 && kind != 0x03)) continue;
            String probeHex = Crypto.hex(buf, 1, 16);
            Client c = null;
            for (Client o : clients.values()) if (o.probe.equals(probeHex)) c = o;
            if (c == null) continue;
            InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
            byte[] ip = from.getAddress().getAddress();
            if (ip.length != 4) continue;
            byte[] out;
            if (kind == 0x01 && n == 17 && !alt) {
                c.udpSeen = from;
                out = new byte[7];
                out[0] = (byte) 0x81;
            } else if (kind == 0x03 && n == 18 && alt) {
                out = new byte[8];
                out[0] = (byte) 0x83;
                out[7] = buf[17];
            } else {
                continue;
            }
            System.arraycopy(ip, 0, out, 1, 4);
            Crypto.putU16(out, 5, from.getPort());
            try {
                sock.send(new DatagramPacket(out, out.length, from));
            } catch (IOException ignored) { }
        }
    }

    // ---------- relay ----------

    static final class Relay {
        final Socket[] side = new Socket[2];
    }

    private void relayJoin(Socket s, JSONObject j, boolean two) throws IOException, JSONException {
        String sid = j.optString("sid", "");
        int side;
        if (two) {
            side = j.optInt("side", -1);
            String grant = j.optString("grant", "");
            if ((side != 0 && side != 1) || grant.isEmpty() || !relayMac(sid, side, grant).equals(j.optString("mac", ""))) {
                log("relay " + sid + ": bad grant");
                close(s);
                return;
            }
        } else {
            // the older join: the probe names the control link, whose key signs the sid
            Client c = null;
            for (Client o : clients.values()) if (o.probe.equals(j.optString("probe", ""))) c = o;
            Client[] pair = sessions.get(sid);
            Pending p = pending.get(sid);
            Client asker = pair != null ? pair[0] : p != null ? p.asker : null;
            if (c == null || asker == null || !Crypto.hex(Crypto.hmac(c.key, Crypto.utf8("relay|" + sid))).equals(j.optString("mac", ""))) {
                log("relay " + sid + ": refused");
                close(s);
                return;
            }
            side = c == asker ? 0 : 1;
        }
        Socket other;
        Relay r;
        synchronized (relays) {
            r = relays.computeIfAbsent(sid, k -> new Relay());
            if (r.side[side] != null) close(r.side[side]);
            r.side[side] = s;
            other = r.side[1 - side];
            if (other != null) relays.remove(sid);
            relays.notifyAll();
        }
        if (other == null) {
            long until = System.currentTimeMillis() + RELAY_WAIT_MS;
            synchronized (relays) {
                while (r.side[1 - side] == null && r.side[side] == s && System.currentTimeMillis() < until) {
                    try { relays.wait(Math.max(1, until - System.currentTimeMillis())); } catch (InterruptedException e) { break; }
                }
                if (r.side[1 - side] == null || r.side[side] != s) {
                    if (r.side[side] == s) relays.remove(sid, r);
                    close(s);
                    return;
                }
            }
            return;   // the later side splices both
        }
        log("relay " + sid + ": both sides in, splicing");
        s.setSoTimeout(0);
        other.setSoTimeout(0);
        s.getOutputStream().write(1);
        other.getOutputStream().write(1);
        daemon("rv-relay", () -> pump(s, other));
        pump(other, s);
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[65536];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException ignored) {
            // either side went away
        }
        close(from);
        close(to);
    }

    /** Local map for tests that ask who is online. */
    Map<String, String> online() {
        Map<String, String> out = new HashMap<>();
        for (Client c : clients.values()) out.put(c.device, c.name);
        return out;
    }
}
