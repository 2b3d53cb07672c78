package com.selraren.gtwall;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;

/**
 * 手机和电脑之间的加密消息链路，跑在一条 {@link Wire}（TCP socket 或 Rudp 连接）上。
 *
 * <p>帧和会合服务的控制帧一个样：u32 长度(=1+8+密文) | 0x01 | u64 序号 | AES-GCM(类型字节 + 正文)，
 * nonce = 4 个零字节 + 序号。每个方向一把钥匙（c2a 手机→电脑，a2c 电脑→手机），序号从 1 起，
 * 收方只认严格递增的序号，解不开或序号不对就断开。
 *
 * <p>明文为空的帧是换线标记：发出它之后这一方改在 {@link #setNext} 给的线上发，收方读到它就改从
 * 那条线上读，还没换的一方跟着换。由电脑那头起头（{@link #moveNext}）。
 *
 * <p>电脑那头用同一个类，两把钥匙对调传入：{@code new PeerLink(wire, via, a2c, c2a)}。
 */
final class PeerLink {
    static final int FRAME = 0x01;
    static final int MAX_FRAME = 16 << 20;
    static final String KEY_LABEL = "gtwall-link/v1";

    /** 承载线：TCP socket 或 Rudp 连接。 */
    static final class Wire {
        final Socket socket;
        final Rudp.Conn conn;
        private volatile int timeoutMs;

        private Wire(Socket socket, Rudp.Conn conn) {
            this.socket = socket;
            this.conn = conn;
        }

        InputStream in() throws IOException {
            return socket != null ? socket.getInputStream() : conn.input();
        }

        OutputStream out() throws IOException {
            return socket != null ? socket.getOutputStream() : conn.output();
        }

        void setReadTimeout(int ms) throws IOException {
            timeoutMs = ms;
            if (socket != null) socket.setSoTimeout(ms);
            else conn.setReadTimeout(ms);
        }

        void close() {
            if (socket == null) {
                conn.close();
                return;
            }
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    static Wire tcp(Socket socket) {
        return new Wire(socket, null);
    }

    static Wire rudp(Rudp.Conn conn) {
        return new Wire(null, conn);
    }

    /** 会话开头的 8 字节："GTW1" + sid 前 4 字节。 */
    static void preamble(Wire wire, String sid) throws IOException {
        OutputStream o = wire.out();
        o.write(Crypto.unhex("47545731" + sid.substring(0, 8)));
        o.flush();
    }

    /** 配对密钥（64 位十六进制）+ ECDH 共享秘密 + sid → {c2a, a2c, p2p}，各 32 字节；没有共享秘密返回 null。 */
    static byte[][] derive(String pairKey, byte[] shared, String sid) {
        byte[] key = Crypto.unhex(pairKey);
        if (shared == null || key == null || key.length == 0 || sid == null) return null;
        byte[] base = Crypto.hmac(key, Crypto.utf8(KEY_LABEL), shared, Crypto.utf8(sid));
        return new byte[][] {
                Crypto.hmac(base, Crypto.utf8("c2a")),
                Crypto.hmac(base, Crypto.utf8("a2c")),
                Crypto.hmac(base, Crypto.utf8("p2p"))};
    }

    final String path;
    volatile String why = "";

    private final Wire first;
    private volatile Wire rx;
    private volatile Wire tx;
    private Wire next;
    private volatile boolean closed;
    private final Object sendLock = new Object();
    private final Object dgLock = new Object();
    private final Crypto.Gcm sendGcm, recvGcm, dgSend, dgRecv;
    private long sendSeq, recvSeq, dgSeq;

    /** c2a 封这一头发出的帧，a2c 解收到的帧（电脑那头对调）。 */
    PeerLink(Wire wire, String via, byte[] c2a, byte[] a2c) {
        first = rx = tx = wire;
        path = via;
        sendGcm = new Crypto.Gcm(c2a);
        recvGcm = new Crypto.Gcm(a2c);
        dgSend = new Crypto.Gcm(DgramReasm.key(c2a));
        dgRecv = new Crypto.Gcm(DgramReasm.key(a2c));
    }

    boolean alive() {
        return !closed;
    }

    boolean sendJson(int type, String json) {
        byte[] body = Crypto.utf8(json);
        return write(type, body, 0, body.length);
    }

    void send(int type, byte[] data, int off, int len) {
        write(type, data, off, len);
    }

    /** msg[0] 是类型。 */
    void sendPlain(byte[] msg) {
        if (msg.length > 0) write(msg[0] & 0xff, msg, 1, msg.length - 1);
    }

    private boolean write(int type, byte[] data, int off, int len) {
        byte[] plain = new byte[1 + len];
        plain[0] = (byte) type;
        System.arraycopy(data, off, plain, 1, len);
        synchronized (sendLock) {
            return seal(tx, plain);
        }
    }

    // 持 sendLock 调用。写失败就关掉链路，读的一方随即结束
    private boolean seal(Wire w, byte[] plain) {
        if (closed) return false;
        try {
            sendSeq++;
            byte[] iv = new byte[12];
            Crypto.putU64(iv, 4, sendSeq);
            byte[] frame = new byte[4 + 1 + 8 + plain.length + 16];
            frame[4] = (byte) FRAME;
            Crypto.putU64(frame, 5, sendSeq);
            int n = sendGcm.seal(iv, plain, 0, plain.length, frame, 13);
            Crypto.putU32(frame, 0, 1 + 8 + n);
            OutputStream o = w.out();
            o.write(frame, 0, 13 + n);
            o.flush();
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            close();
            return false;
        }
    }

    /** 下一条消息：[类型, 正文…]；断了、超时、帧不对都返回 null（链路随之关闭）。 */
    byte[] recv() {
        while (!closed) {
            Wire w = rx;
            byte[] plain;
            try {
                DataInputStream in = new DataInputStream(w.in());
                long len = in.readInt() & 0xffffffffL;
                if (len < 1 + 8 + 16 || len > MAX_FRAME) return refuse("帧长度不对");
                byte[] f = new byte[(int) len];
                in.readFully(f);
                long seq = Crypto.u64(f, 1);
                if (f[0] != FRAME || Long.compareUnsigned(seq, recvSeq) <= 0) return refuse("帧序号不对");
                byte[] iv = new byte[12];
                System.arraycopy(f, 1, iv, 4, 8);
                plain = recvGcm.open(iv, f, 9, f.length - 9);
                recvSeq = seq;
            } catch (GeneralSecurityException e) {
                return refuse("收到解不开的帧");
            } catch (IOException | RuntimeException e) {
                close();
                return null;
            }
            if (plain.length > 0) return plain;
            if (!follow(w)) return refuse("对方换线，这边没有线可换");
        }
        return null;
    }

    private byte[] refuse(String reason) {
        if (why.isEmpty()) why = reason;
        close();
        return null;
    }

    // 读到换线标记：改从新线读；自己还没换就先在旧线上发标记再换
    private boolean follow(Wire old) {
        Wire n;
        synchronized (this) {
            n = next;
            if (n == null || n == old) return false;
            next = null;
        }
        synchronized (sendLock) {
            if (tx != n) {
                if (!seal(tx, new byte[0])) return false;
                tx = n;
            }
        }
        try {
            if (old.timeoutMs > 0) n.setReadTimeout(old.timeoutMs);
        } catch (IOException e) {
            return false;
        }
        rx = n;
        return true;
    }

    /** 起头换到 setNext 给的线上发（电脑那头用）；没有下一条线返回 false。 */
    boolean moveNext() {
        Wire n;
        synchronized (this) { n = next; }
        synchronized (sendLock) {
            if (n == null || tx == n || !seal(tx, new byte[0])) return false;
            tx = n;
            return true;
        }
    }

    /** 链路现在从 UDP（Rudp 连接）上收。 */
    boolean onUdp() {
        return rx.conn != null;
    }

    /** 可以换过去的线（Carrier 拨通 UDP 后给）。 */
    synchronized void setNext(Wire w) {
        next = w;
    }

    /** 撤掉还没换过去的那条线。 */
    synchronized void clearNext(Wire w) {
        if (w != null && next == w) next = null;
    }

    /** 链路收数据用的 Rudp 连接；走 TCP 时为 null。 */
    Rudp.Conn rudpConn() {
        return rx.conn;
    }

    /** 解开一个媒体数据报（电脑→手机的钥匙）；封条不对返回 null。只由数据报线程调用。 */
    byte[] openDgram(byte[] buf, int off, int len) {
        return DgramReasm.open(dgRecv, buf, off, len);
    }

    /** 封好一个控制数据报从 conn 发出：1 发出，0 没发出，负数表示别再发。 */
    int sendDgram(Rudp.Conn conn, byte[] data, int off, int len) {
        if (closed || conn == null) return -1;
        byte[] sealed;
        synchronized (dgLock) {
            try {
                sealed = DgramReasm.seal(dgSend, ++dgSeq, data, off, len);
            } catch (GeneralSecurityException | RuntimeException e) {
                return -1;
            }
        }
        return conn.dgramSend(DgramReasm.CH_MEDIA, sealed, 0, sealed.length);
    }

    void close() {
        closed = true;
        Wire n;
        synchronized (this) { n = next; }
        for (Wire w : new Wire[] {first, rx, tx, n}) if (w != null) w.close();
    }
}
