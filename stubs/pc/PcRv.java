/*
 * Stand-in PC, its account side: joins the account at the HTTP API stand-in (POST /stub/pc/register),
 * fetches its rendezvous ticket with /api/wall/hello like any device, and keeps the rendezvous
 * control channel (the same frames Rendezvous.java speaks) with accept:true, so that sessions offered
 * through it ("incoming") are accepted, and wake_send requests are carried out with magic packets.
 */
package com.selraren.gtwall;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcRv {
    private final PcStandIn pc;
    private volatile int gen;
    private volatile Socket socket;
    private Crypto.Gcm sendGcm;
    private long sendSeq;
    private String token = "", pairKey = "";
    private String ticket = "", channelKey = "";
    private java.util.List<String> hosts = new java.util.ArrayList<>();
    private long ticketUntil;

    PcRv(PcStandIn pc) {
        this.pc = pc;
    }

    void start() {
        if (pc.settings.get("email").isEmpty()) return;
        int g = ++gen;
        PcStandIn.daemon("pc-rv", () -> loop(g));
    }

    void stop() {
        gen++;
        Socket s = socket;
        if (s != null) RvStandIn.close(s);
    }

    private String auth() {
        return "Wall " + pc.id + "." + token;
    }

    /** Registration, then a ticket; false when the API stand-in cannot be reached or says no. */
    private boolean account() throws JSONException {
        Path reg = pc.dir.resolve("reg.json");
        if (token.isEmpty() && Files.exists(reg)) {
            try {
                JSONObject r = new JSONObject(Files.readString(reg));
                if (pc.settings.get("email").equals(r.optString("email"))) {
                    token = r.optString("token");
                    pairKey = r.optString("pair_key");
                }
            } catch (IOException | JSONException ignored) { }
        }
        JSONObject wake = new JSONObject().put("ready", true).put("nics", new JSONArray(PcStandIn.nics()));
        if (!PcStandIn.gw().isEmpty()) wake.put("gw", PcStandIn.gw());
        for (int round = 0; round < 2; round++) {
            if (token.isEmpty()) {
                JSONObject r = pc.api("/stub/pc/register", null, new JSONObject().put("email", pc.settings.get("email"))
                        .put("id", pc.id).put("name", pc.name()).put("os", "Windows").put("version", PcStandIn.VERSION)
                        .put("wake", wake));
                if (!r.optBoolean("success", false)) return false;
                token = r.optString("token");
                pairKey = r.optString("pair_key");
                try {
                    Files.writeString(reg, new JSONObject().put("email", pc.settings.get("email")).put("token", token)
                            .put("pair_key", pairKey).toString());
                } catch (IOException e) {
                    PcStandIn.log("cannot save reg.json: " + e);
                }
                PcStandIn.log("joined the account of " + pc.settings.get("email"));
                guestAccess();
                qr();
            }
            JSONObject h = pc.api("/gt-captcha-api/api/wall/hello", auth(), new JSONObject().put("name", pc.name())
                    .put("os", "Windows").put("version", PcStandIn.VERSION));
            if (!h.optBoolean("success", false) && "auth".equals(h.optString("error"))) {
                token = "";   // the stored registration is gone: register again
                continue;
            }
            JSONObject r = h.optJSONObject("rendezvous");
            if (r == null) return false;
            ticket = r.optString("ticket");
            channelKey = r.optString("channel_key");
            hosts = new java.util.ArrayList<>();
            JSONArray a = r.optJSONArray("hosts");
            for (int i = 0; a != null && i < a.length(); i++) hosts.add(a.optString(i));
            ticketUntil = System.currentTimeMillis() + r.optLong("expires_in", 7200) * 1000 / 2;
            return true;
        }
        return false;
    }

    void qr() {
        if (token.isEmpty()) return;
        try {
            JSONObject q = pc.api("/stub/pc/qr", auth(), new JSONObject());
            if (q.optBoolean("success", false))
                PcStandIn.log("QR login code: " + q.optString("url") + " (" + q.optInt("expires_in") + " s)");
        } catch (RuntimeException ignored) { }
    }

    private void guestAccess() throws JSONException {
        String pw = pc.settings.get("password");
        if (pw.isEmpty()) return;
        JSONObject a = pc.api("/stub/pc/access", auth(), new JSONObject().put("password", pw));
        if (a.optBoolean("success", false))
            PcStandIn.log("guest access: code " + a.optString("code") + ", password " + pw);
    }

    private void loop(int g) {
        long backoff = 1000;
        while (g == gen) {
            boolean ok = false;
            try {
                if (ticket.isEmpty() || System.currentTimeMillis() > ticketUntil) ok = account();
                else ok = true;
                if (ok) ok = session(g);
            } catch (IOException | JSONException | RuntimeException e) {
                PcStandIn.log("rendezvous: " + e);
            }
            backoff = ok ? 1000 : Math.min(backoff * 2, 30_000);
            try { Thread.sleep(backoff); } catch (InterruptedException e) { return; }
        }
    }

    private boolean session(int g) throws IOException, JSONException {
        Socket s = null;
        for (String h : hosts) {
            int cut = h.lastIndexOf(':');
            if (cut <= 0) continue;
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(h.substring(0, cut).replace("[", "").replace("]", ""),
                        Integer.parseInt(h.substring(cut + 1))), 8000);
                break;
            } catch (IOException | RuntimeException e) {
                s = null;
            }
        }
        if (s == null) return false;
        socket = s;
        boolean alive = false;
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String cn = Crypto.randomHex(16);
            RvStandIn.writePlain(out, 0, new JSONObject().put("v", 1).put("ticket", ticket).put("cn", cn).toString());
            byte[] f = RvStandIn.readFrame(in, 4096);
            if ((f[0] & 0xff) != 2) {
                ticket = "";
                return false;
            }
            String sn = new JSONObject(new String(f, 1, f.length - 1, StandardCharsets.UTF_8)).optString("sn");
            if (!Crypto.isHex(sn, 32)) return false;
            byte[] key = Crypto.hmac(Crypto.unhex(channelKey), Crypto.utf8("gtwall-ctrl/v1"), Crypto.unhex(cn + sn));
            Crypto.Gcm recv = new Crypto.Gcm(key);
            synchronized (this) {
                sendGcm = new Crypto.Gcm(key);
                sendSeq = 0;
            }
            send(info());
            s.setSoTimeout(20_000);
            Socket bound = s;
            PcStandIn.daemon("pc-rv-ping", () -> {
                while (socket == bound && !bound.isClosed()) {
                    try {
                        Thread.sleep(15_000);
                        JSONArray sids = new JSONArray();
                        for (PcSession ps : pc.sessions) if (!ps.lan) sids.put(ps.sid);
                        send(new JSONObject().put("t", "ping").put("sids", sids));
                        if (System.currentTimeMillis() > ticketUntil && account())
                            send(new JSONObject().put("t", "renew").put("ticket", ticket));
                    } catch (InterruptedException | JSONException e) {
                        return;
                    }
                }
            });
            byte[] iv = new byte[12];
            Crypto.putU32(iv, 0, 0x53324300L);
            long recvSeq = 0;
            while (g == gen) {
                byte[] b;
                try {
                    b = RvStandIn.readFrame(in, 1_048_576);
                } catch (java.net.SocketTimeoutException t) {
                    continue;
                }
                long seq = Crypto.u64(b, 1);
                if ((b[0] & 0xff) != 1 || b.length <= 25 || seq <= recvSeq) break;
                Crypto.putU64(iv, 4, seq);
                JSONObject m = new JSONObject(new String(recv.open(iv, b, 9, b.length - 9), StandardCharsets.UTF_8));
                recvSeq = seq;
                alive = true;
                handle(m);
            }
        } catch (java.security.GeneralSecurityException e) {
            PcStandIn.log("rendezvous frame did not open");
        } catch (IOException e) {
            // link ended
        } finally {
            socket = null;
            RvStandIn.close(s);
        }
        return alive;
    }

    private JSONObject info() throws JSONException {
        Rudp u = pc.udp;
        JSONObject m = new JSONObject();
        if (!PcStandIn.gw().isEmpty()) m.put("gw", PcStandIn.gw());
        return m.put("t", "info").put("name", pc.name()).put("lan", new JSONArray(PcStandIn.lanIps()))
                .put("v6", new JSONArray()).put("tcp", pc.tcpPort()).put("udp", u == null ? 0 : u.localPort())
                .put("accept", true).put("caps", new JSONArray().put("relay2").put("wake1"));
    }

    boolean send(JSONObject m) {
        synchronized (this) {
            Socket s = socket;
            if (s == null || sendGcm == null) return false;
            try {
                byte[] plain = Crypto.utf8(m.toString());
                sendSeq++;
                byte[] iv = new byte[12];
                Crypto.putU32(iv, 0, 0x43325300L);
                Crypto.putU64(iv, 4, sendSeq);
                byte[] f = new byte[13 + plain.length + 16];
                f[4] = 1;
                Crypto.putU64(f, 5, sendSeq);
                int n = sendGcm.seal(iv, plain, 0, plain.length, f, 13);
                Crypto.putU32(f, 0, 9 + n);
                s.getOutputStream().write(f, 0, 13 + n);
                s.getOutputStream().flush();
                return true;
            } catch (Exception e) {
                RvStandIn.close(s);
                return false;
            }
        }
    }

    private void handle(JSONObject m) throws JSONException {
        String sid = m.optString("sid", "");
        switch (m.optString("t")) {
            case "welcome":
                PcStandIn.log("online at the rendezvous; account devices online: " + m.optJSONArray("online"));
                break;
            case "online":
                break;
            case "refresh":
                ticketUntil = 0;
                break;
            case "kick":
                PcStandIn.log("kicked by the rendezvous: " + m.optString("reason"));
                if ("replaced".equals(m.optString("reason"))) gen++;
                else ticketUntil = 0;
                break;
            case "incoming": {
                boolean guest = m.optBoolean("guest", false);
                String key = guest ? m.optString("key") : pairKey;
                String pub = Crypto.isHex(sid, 16) && Crypto.isHex(key, 64)
                        ? pc.offer(sid, key, m.optString("pub"), m.optString("mode", "view"), m.optString("name")) : null;
                if (pub == null || !pc.on) {
                    send(new JSONObject().put("t", "reject").put("sid", sid).put("reason", pc.on ? "bad" : "off"));
                    break;
                }
                send(new JSONObject().put("t", "accept").put("sid", sid).put("pub", pub));
                PcStandIn.log("session " + sid + " offered by " + m.optString("name") + (guest ? " (guest)" : ""));
                JSONObject relay = m.optJSONObject("relay");
                if (relay != null) PcStandIn.daemon("pc-relay", () -> relay(sid, relay));
                break;
            }
            case "closed":
                for (PcSession ps : pc.sessions) if (sid.equals(ps.sid)) ps.close();
                break;
            case "wake_send": {
                JSONArray nics = m.optJSONArray("nics");
                PcStandIn.daemon("pc-wake", () -> magic(nics));
                break;
            }
            default:
                break;
        }
    }

    /** Side 1 of the relay slot the rendezvous granted; the phone may never come (it found a direct way). */
    private void relay(String sid, JSONObject r) {
        String host = r.optString("host");
        int cut = host.lastIndexOf(':');
        if (cut <= 0) return;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host.substring(0, cut), Integer.parseInt(host.substring(cut + 1))), 8000);
            s.setSoTimeout(13_000);
            RvStandIn.writePlain(s.getOutputStream(), 4, new JSONObject().put("sid", sid).put("side", r.optInt("side", 1))
                    .put("grant", r.optString("grant")).put("mac", r.optString("mac")).toString());
            if (s.getInputStream().read() != 1) {
                s.close();
                return;
            }
            pc.relayed(s, sid);
        } catch (IOException | JSONException | RuntimeException e) {
            RvStandIn.close(s);
        }
    }

    /** Magic packets for another device, as Wall.sendMagic sends them: broadcast and NIC addresses, ports 9 and 7. */
    private static void magic(JSONArray nics) {
        int sent = 0;
        try (DatagramSocket sock = new DatagramSocket()) {
            sock.setBroadcast(true);
            for (int i = 0; nics != null && i < nics.length(); i++) {
                JSONObject n = nics.optJSONObject(i);
                byte[] mac = n == null ? null : Crypto.unhex(n.optString("mac", "").replace(":", "").replace("-", ""));
                if (mac == null || mac.length != 6) continue;
                byte[] pkt = new byte[102];
                for (int k = 0; k < 6; k++) pkt[k] = (byte) 0xff;
                for (int k = 0; k < 16; k++) System.arraycopy(mac, 0, pkt, 6 + k * 6, 6);
                for (String to : new String[] {"255.255.255.255", n.optString("ip", "")}) {
                    if (to.isEmpty()) continue;
                    for (int port : new int[] {9, 7}) {
                        try {
                            sock.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName(to), port));
                            sent++;
                        } catch (IOException ignored) { }
                    }
                }
            }
        } catch (IOException ignored) { }
        PcStandIn.log("sent " + sent + " magic packets for another device");
    }
}
