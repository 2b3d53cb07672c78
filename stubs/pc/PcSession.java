/*
 * Stand-in PC, one session: the PeerLink messages after the GTW1 preamble, from the PC's side
 * (PeerLink with the two keys swapped). It serves what it announces in its welcome: stand-in video
 * frames at the configured size and rate (numbered, stamped, key frames on request; the access units
 * are placeholders, as there is no screen grabber or encoder here), the cursor, silent ADTS AAC audio,
 * the input it is sent (logged), clipboard both ways, files, a shell, programs, power, a virtual
 * screen of the size the phone asks for (display1; it only changes what it reports), and the UDP
 * carrier. Files, shell and programs are in PcTools.
 */
package com.selraren.gtwall;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcSession {
    static final int WIDTH = 1920, HEIGHT = 1080;

    final PcStandIn pc;
    final String via, sid, mode, peer;
    final boolean lan;
    private final PeerLink.Wire wire;
    private final Socket socket;
    private final byte[] c2a;
    final PeerLink link;
    final PcTools tools;
    private volatile JSONObject config = new JSONObject();
    private volatile boolean keyWanted = true;
    private volatile boolean audioOn;
    private volatile boolean images;
    private int frameNo;
    private int sentThisSecond, freshFps;
    private long secondStart = System.currentTimeMillis();
    private long acked = -1;
    private int cursorX = 32768, cursorY = 32768;
    private volatile Thread video, audio;
    private volatile String carrierConv = "", carrierWant = "tcp";
    private volatile Rudp.Conn carrierConn;
    private volatile boolean moved;
    private volatile JSONObject display = new JSONObject();   // {} = its own screen

    PcSession(PcStandIn pc, PeerLink.Wire wire, Socket socket, String via, String sid, String mode, String peer,
              byte[] c2a, byte[] a2c, boolean lan) {
        this.pc = pc;
        this.wire = wire;
        this.socket = socket;
        this.via = via;
        this.sid = sid;
        this.mode = mode;
        this.peer = peer;
        this.lan = lan;
        this.c2a = c2a;
        link = new PeerLink(wire, via, a2c, c2a);
        tools = new PcTools(this);
    }

    boolean file() {
        return "file".equals(mode);
    }

    void close() {
        link.close();
    }

    void send(int type, byte[] body) {
        link.send(type, body, 0, body.length);
    }

    void sendJson(int type, JSONObject j) {
        link.sendJson(type, j.toString());
    }

    void sendClip(int type, byte[] body) {
        if (!file() && link.alive()) send(type, body);
    }

    boolean wantsImages() {
        return images;
    }

    JSONArray caps() {
        JSONArray c = new JSONArray().put("control2").put("touch1").put("text1").put("clip1").put("clip2").put("term1")
                .put("apps1").put("power1").put("display1");
        if (pc.yes("audio")) c.put("audio1");
        if (lan && pc.udp != null) c.put("carrier1");
        return c;
    }

    JSONObject welcome() throws JSONException {
        return new JSONObject().put("name", pc.name()).put("version", PcStandIn.VERSION).put("caps", caps())
                .put("encoder", new JSONObject().put("gpuName", "none (stand-in)")
                        .put("cores", Runtime.getRuntime().availableProcessors()).put("fpsMax", 60).put("heightMax", HEIGHT))
                .put("screen", new JSONObject().put("width", WIDTH).put("height", HEIGHT))
                .put("display", display.length() > 0 ? display
                        : new JSONObject().put("mode", "native").put("width", WIDTH).put("height", HEIGHT).put("scale", 100))
                .put("monitor", 0)
                .put("operator", new JSONObject().put("you", true).put("name", peer))
                .put("update", new JSONObject())
                .put("render", "video")
                .put("media", "stream")
                .put("carrier", new JSONObject().put("now", moved ? "udp" : "tcp")
                        .put("udp", carrierConn != null ? "ok" : "none"))
                .put("secure", false);
    }

    void run() {
        try {
            wire.setReadTimeout(10_000);
            byte[] hello = link.recv();
            if (hello == null || (hello[0] & 0xff) != 1) {
                PcStandIn.log("session " + via + ": no hello" + (link.why.isEmpty() ? "" : " (" + link.why + ")"));
                link.close();
                return;
            }
            JSONObject h = parse(hello);
            sendJson(2, welcome());
            wire.setReadTimeout(45_000);
            PcStandIn.log("session live (" + via + ", " + mode + ") with " + h.optString("name", peer)
                    + " " + h.optString("version") + " caps " + h.optJSONArray("caps"));
            if (!file()) cursorShape();
            while (link.alive()) {
                byte[] m = link.recv();
                if (m == null) break;
                onMessage(m);
            }
        } catch (IOException | JSONException e) {
            PcStandIn.log("session " + via + ": " + e);
        } finally {
            link.close();
            tools.end();
            Rudp.Conn c = carrierConn;
            if (c != null) c.close();
            PcStandIn.log("session ended (" + via + ", " + mode + ")" + (link.why.isEmpty() ? "" : ": " + link.why));
        }
    }

    static JSONObject parse(byte[] m) {
        try {
            return new JSONObject(new String(m, 1, m.length - 1, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void onMessage(byte[] m) throws JSONException {
        int type = m[0] & 0xff;
        switch (type) {
            case 0x10: stream(parse(m)); break;
            case 0x11: keyWanted = true; break;
            case 0x15:
                if (m.length >= 5) acked = Crypto.u32(m, 1);
                break;
            case 0x16: display(parse(m)); break;
            case 0x18:
                if (m.length >= 2) audio(m[1] != 0);
                break;
            case 0x19: PcStandIn.log("control " + (m.length > 1 ? m[1] : 0)); break;
            case 0x1a: PcStandIn.log("pad driver install asked (no pad driver here)"); break;
            case 0x1b: power(parse(m)); break;
            case 0x1c: carrier(parse(m)); break;
            case 0x20: input(m); break;
            case 0x40: case 0x42: pc.clip.fromPhone(type, m); break;
            case 0x44:
                if (parse(m).optBoolean("image", false)) images = true;
                break;
            case 0x50: pong(m); break;
            case 0x6a: case 0x6b: keyWanted = true; break;
            default:
                if (!tools.onMessage(type, m)) PcStandIn.log("message 0x" + Integer.toHexString(type) + " (" + m.length + " bytes) not handled");
        }
    }

    // ---------- ping ----------

    private void pong(byte[] m) {
        if (m.length < 5) return;
        byte[] p = new byte[6];
        System.arraycopy(m, 1, p, 0, 4);
        synchronized (this) { Crypto.putU16(p, 4, freshFps); }
        send(0x51, p);
    }

    // ---------- video ----------

    private void stream(JSONObject c) {
        config = c;
        PcStandIn.log("stream config: " + c);
        boolean on = c.optBoolean("on", false) && !file();
        Thread v = video;
        if (on && v == null) {
            keyWanted = true;
            video = new Thread(this::videoLoop, "pc-video");
            video.setDaemon(true);
            video.start();
        } else if (!on && v != null) {
            video = null;
        }
    }

    private void videoLoop() {
        Thread me = Thread.currentThread();
        while (video == me && link.alive()) {
            JSONObject c = config;
            int fps = Math.max(1, Math.min(120, c.optInt("fps", 30)));
            int w = c.optInt("width", WIDTH), h = c.optInt("height", HEIGHT);
            if (w <= 0 || h <= 0 || w > 8192 || h > 8192) { w = WIDTH; h = HEIGHT; }
            boolean hevc = "h265".equals(c.optString("codec"));
            boolean key = keyWanted;
            keyWanted = false;
            frameNo++;
            long stamp = System.currentTimeMillis() & 0xffffffffL;
            // byte 0 flags (bit 0 key), byte 1 codec (1 = H.265), u16 width, u16 height, u32 stamp,
            // then the access unit: here a start code, a NAL header of the right kind and the frame number
            byte[] au = new byte[4 + (hevc ? 2 : 1) + 12];
            au[3] = 1;
            int o = 4;
            if (hevc) {
                au[o++] = (byte) ((key ? 19 : 1) << 1);
                au[o++] = 1;
            } else {
                au[o++] = (byte) (key ? 0x65 : 0x41);
            }
            Crypto.putU32(au, o, frameNo);
            Crypto.putU16(au, o + 4, w);
            Crypto.putU16(au, o + 6, h);
            Crypto.putU32(au, o + 8, acked & 0xffffffffL);
            byte[] f = new byte[10 + au.length];
            f[0] = (byte) (key ? 1 : 0);
            f[1] = (byte) (hevc ? 1 : 0);
            Crypto.putU16(f, 2, w);
            Crypto.putU16(f, 4, h);
            Crypto.putU32(f, 6, stamp);
            System.arraycopy(au, 0, f, 10, au.length);
            send(0x12, f);
            synchronized (this) {
                sentThisSecond++;
                long now = System.currentTimeMillis();
                if (now - secondStart >= 1000) {
                    freshFps = sentThisSecond;
                    sentThisSecond = 0;
                    secondStart = now;
                }
            }
            try { Thread.sleep(1000 / fps); } catch (InterruptedException e) { return; }
        }
    }

    // ---------- cursor ----------

    /** A 16×16 arrow (BGRA), shape id 1, then its position. */
    private void cursorShape() {
        int n = 16;
        byte[] m = new byte[12 + n * n * 4 + 1];
        Crypto.putU32(m, 0, 1);
        Crypto.putU16(m, 4, n);
        Crypto.putU16(m, 6, n);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x <= y && x < 11; x++) {
                int p = 12 + (y * n + x) * 4;
                boolean edge = x == 0 || x == y || y == n - 1 || x == 10;
                byte c = (byte) (edge ? 0 : 255);
                m[p] = c;
                m[p + 1] = c;
                m[p + 2] = c;
                m[p + 3] = (byte) 255;
            }
        }
        m[m.length - 1] = 1;
        send(0x14, m);
        cursor();
    }

    private void cursor() {
        byte[] m = new byte[9];
        Crypto.putU16(m, 0, cursorX);
        Crypto.putU16(m, 2, cursorY);
        m[4] = 1;
        Crypto.putU32(m, 5, 1);
        send(0x13, m);
    }

    // ---------- input ----------

    private static final String[] KINDS = {"?", "KEY", "ABS", "REL", "BUTTON", "WHEEL", "HWHEEL", "RELEASE",
            "TOUCH", "TEXT", "PAD_BUTTONS", "PAD_STICKS"};

    private void input(byte[] m) {
        boolean moved = false;
        for (int o = 1; o + 12 <= m.length; o += 12) {
            int type = m[o] & 0xff, flags = m[o + 1] & 0xff, code = Crypto.u16(m, o + 2);
            int v0 = (int) Crypto.u32(m, o + 4), v1 = (int) Crypto.u32(m, o + 8);
            String kind = type < KINDS.length ? KINDS[type] : "type " + type;
            String what;
            switch (type) {
                case 1:
                    what = ((flags & 1) != 0 ? "down " : "up ") + Keys.name(code) + " (vk 0x" + Integer.toHexString(code)
                            + ((flags & 2) != 0 ? ", extended" : "") + (v0 != 0 ? ", scan " + v0 : "") + ")";
                    break;
                case 2:
                    cursorX = v0 & 0xffff;
                    cursorY = v1 & 0xffff;
                    moved = true;
                    what = "to " + cursorX + "," + cursorY;
                    break;
                case 3:
                    cursorX = Math.max(0, Math.min(65535, cursorX + v0 * 65535 / WIDTH));
                    cursorY = Math.max(0, Math.min(65535, cursorY + v1 * 65535 / HEIGHT));
                    moved = true;
                    what = "by " + v0 + "," + v1;
                    break;
                case 4:
                    what = ((flags & 1) != 0 ? "down " : "up ") + new String[] {"left", "right", "middle", "side1", "side2"}[Math.min(code, 4)];
                    break;
                case 8:
                    what = "slot " + (code & 0xff) + ((flags & 1) != 0 ? " down" : " up") + ((flags & 4) != 0 ? " moved" : "")
                            + ((flags & 8) != 0 ? " primary" : "") + " at " + v0 + "," + v1;
                    break;
                case 9:
                    what = "'" + (char) code + "'";
                    break;
                default:
                    what = flags + "," + code + "," + v0 + "," + v1;
            }
            PcStandIn.log("input " + kind + " " + what);
        }
        if (moved && !file()) cursor();
    }

    // ---------- audio: silent AAC-LC frames in ADTS, 48 kHz mono ----------

    static byte[] silentAdts() {
        byte[] raw = {0x00, 0x00, 0x00, 0x07};   // SCE, gain 0, no sections/spectral data, then END, byte-aligned
        int len = 7 + raw.length;
        byte[] f = new byte[len];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xF1;                                   // MPEG-4, layer 0, no CRC
        f[2] = (byte) ((1 << 6) | (3 << 2));                  // AAC LC, 48000 Hz, private 0, channels high bit 0
        f[3] = (byte) ((1 << 6) | ((len >> 11) & 3));         // 1 channel, frame length
        f[4] = (byte) (len >> 3);
        f[5] = (byte) (((len & 7) << 5) | 0x1F);              // buffer fullness 0x7FF
        f[6] = (byte) 0xFC;
        System.arraycopy(raw, 0, f, 7, raw.length);
        return f;
    }

    private void audio(boolean on) {
        audioOn = on && pc.yes("audio");
        PcStandIn.log("audio " + (audioOn ? "on" : "off"));
        if (audioOn && audio == null) {
            audio = new Thread(() -> {
                byte[] adts = silentAdts();
                long start = System.currentTimeMillis();
                long frames = 0;
                while (audioOn && link.alive()) {
                    // three frames (64 ms) per message: [1]=1, u32 ms stamp, ADTS frames
                    byte[] m = new byte[5 + 3 * adts.length];
                    m[0] = 1;
                    Crypto.putU32(m, 1, (start + frames * 1024 * 1000 / 48000) & 0xffffffffL);
                    for (int i = 0; i < 3; i++) System.arraycopy(adts, 0, m, 5 + i * adts.length, adts.length);
                    send(0x17, m);
                    frames += 3;
                    long due = start + frames * 1024 * 1000 / 48000;
                    try { Thread.sleep(Math.max(1, due - System.currentTimeMillis())); } catch (InterruptedException e) { break; }
                }
                audio = null;
            }, "pc-audio");
            audio.setDaemon(true);
            audio.start();
        }
    }

    // ---------- display (0x16): a virtual screen of the size asked for, or back to its own ----------

    private void display(JSONObject cmd) throws JSONException {
        String op = cmd.optString("op");
        int w = cmd.optInt("width", 0), h = cmd.optInt("height", 0);
        if ("apply".equals(op) && "virtual".equals(cmd.optString("mode")) && w > 0 && h > 0 && w <= 8192 && h <= 8192) {
            display = new JSONObject().put("mode", "virtual").put("width", w).put("height", h)
                    .put("hz", cmd.optInt("hz", 60)).put("scale", cmd.optInt("scale", 100));
        } else if ("restore".equals(op) || "apply".equals(op) && "native".equals(cmd.optString("mode"))) {
            display = new JSONObject();
        } else {
            PcStandIn.log("display command not served: " + cmd);
            return;
        }
        PcStandIn.log("display now " + welcome().get("display"));
        sendJson(0x60, welcome());
    }

    // ---------- power ----------

    private void power(JSONObject cmd) throws JSONException {
        String action = cmd.optString("action", "");
        JSONObject r = new JSONObject().put("id", cmd.optString("id", ""));
        if ("restart".equals(action) || "shutdown".equals(action)) {
            sendJson(0x1b, r.put("ok", true));
            pc.power(action);
        } else {
            sendJson(0x1b, r.put("ok", false).put("why", "unsupported"));
            PcStandIn.log("power/update command not understood: " + cmd);
        }
    }

    // ---------- LAN UDP carrier ----------

    private void carrier(JSONObject m) throws JSONException {
        if (!"carrier".equals(m.optString("op"))) return;
        if (m.has("want")) {
            carrierWant = LanDirect.carrierOk(m.optString("want")) ? m.optString("want") : "auto";
            int port = m.optInt("port", 0);
            Rudp u = pc.udp;
            PcStandIn.log("carrier wanted: " + carrierWant + (port > 0 ? " (phone UDP port " + port + ")" : ""));
            if ("tcp".equals(carrierWant) || port <= 0 || u == null || socket == null) return;
            String conv = Crypto.randomHex(8);
            carrierConv = conv;
            byte[] key = Carrier.connKey(Carrier.baseKey(c2a), conv);
            InetSocketAddress phone = new InetSocketAddress(socket.getInetAddress(), port);
            PcStandIn.daemon("pc-carrier", () -> {
                Rudp.Conn c = u.connect(Crypto.unhex(conv), key, Collections.singletonList(phone), Carrier.CONNECT_MS + 2000);
                if (c == null) {
                    PcStandIn.log("carrier: UDP not reached (" + u.lastDetail() + ")");
                    return;
                }
                if (!conv.equals(carrierConv) || !link.alive()) {
                    c.close();
                    return;
                }
                carrierConn = c;
            });
            sendJson(0x1c, new JSONObject().put("op", "carrier").put("conv", conv).put("port", u.localPort()));
        } else if (m.has("udp") && m.optString("conv").equals(carrierConv)) {
            boolean up = "up".equals(m.optString("udp"));
            PcStandIn.log("carrier: phone says UDP " + m.optString("udp") + (m.has("why") ? " (" + m.optString("why") + ")" : ""));
            if (up && "udp".equals(carrierWant)) {
                for (int i = 0; i < 50 && carrierConn == null; i++) {
                    try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                }
                Rudp.Conn c = carrierConn;
                if (c != null) {
                    link.setNext(PeerLink.rudp(c));
                    moved = link.moveNext();
                    PcStandIn.log("carrier: link moves to UDP: " + moved);
                }
            }
            sendJson(0x60, welcome());
        } else if (m.has("pong")) {
            PcStandIn.log("carrier pong " + m.optLong("pong") + (m.has("dup") ? " dup " + m.optLong("dup") : ""));
        }
    }
}
