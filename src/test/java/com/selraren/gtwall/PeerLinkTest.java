/*
 * Runs two PeerLink ends over loopback TCP from a ServerSocket made per test: keys agree when
 * derived from either side of an ECDH exchange, a message goes each way with the ends' keys
 * swapped, and a frame with one bit flipped or sent twice is refused. The second test puts a Rudp
 * connection behind each link, lets the PC end lead the move, and seals a datagram that only the
 * other end opens.
 */
package com.selraren.gtwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** 手机和电脑两头的 PeerLink 走 loopback：消息各一条、被改过或重放的帧被拒、换到 Rudp 线上和数据报。 */
public class PeerLinkTest {
    /**
     * The preamble check compares its first eight hex characters with bytes 4 to 7 of the opening;
     * the Rudp test unhexes it into the conv.
     */
    private static final String SID = "0123456789abcdef";
    private final ServerSocket server;
    private Socket phone, pc;

    public PeerLinkTest() throws IOException {
        // Port 0 takes a free port, and the backlog lets pair() connect before it accepts, all on
        // one thread.
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /** 一对连好的 socket：[0] 拨出的一头，[1] 接受的一头。 */
    private Socket[] pair() throws IOException {
        Socket out = new Socket(server.getInetAddress(), server.getLocalPort());
        Socket in = server.accept();
        // Five-second timeouts turn a stuck read into an exception instead of a hung test.
        out.setSoTimeout(5000);
        in.setSoTimeout(5000);
        return new Socket[] {out, in};
    }

    private static byte[][] keys() {
        Crypto.Ecdh a = new Crypto.Ecdh(), b = new Crypto.Ecdh();
        // k[0] and k[1] are used as the two directions' keys, swapped between the ends, and k[2],
        // 32 bytes long, keys the Rudp connection.
        byte[][] k = PeerLink.derive(Crypto.hex(new byte[32]), a.shared(b.publicKey()), SID);
        assertArrayEquals(k[0], PeerLink.derive(Crypto.hex(new byte[32]), b.shared(a.publicKey()), SID)[0]);
        return k;
    }

    /**
     * Rebuilds one frame as sent: the length comes from readInt, then the body goes after a 4-byte
     * gap that putU32 refills, so a 30-byte body gives 34 bytes ready to write again.
     */
    private static byte[] frame(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        int len = d.readInt();
        byte[] f = new byte[4 + len];
        d.readFully(f, 4, len);
        Crypto.putU32(f, 0, len);
        return f;
    }

    @Test
    public void messageEachWayThenTamperedFrameRefused() throws Exception {
        byte[][] k = keys();
        assertNull(PeerLink.derive(Crypto.hex(new byte[32]), null, SID));
        assertEquals(32, k[2].length);
        assertNotEquals(Crypto.hex(k[0]), Crypto.hex(k[1]));
        Socket[] s = pair();
        PeerLink.Wire wire = PeerLink.tcp(s[0]);
        PeerLink.preamble(wire, SID);
        PeerLink phoneLink = new PeerLink(wire, "", k[0], k[1]);
        // 电脑那头：读 8 字节开场，然后用对调的钥匙
        byte[] head = new byte[8];
        // The opening must be consumed before pcLink is built, so the link's first read starts on
        // a frame.
        new DataInputStream(s[1].getInputStream()).readFully(head);
        assertEquals("GTW1" + SID.substring(0, 8), "GTW1" + Crypto.hex(head, 4, 4));
        PeerLink pcLink = new PeerLink(PeerLink.tcp(s[1]), "", k[1], k[0]);

        assertTrue(phoneLink.sendJson(1, "{\"name\":\"phone\"}"));
        byte[] hello = pcLink.recv();
        assertEquals(1, hello[0]);
        assertEquals("{\"name\":\"phone\"}", new String(hello, 1, hello.length - 1, StandardCharsets.UTF_8));
        // Offset 1 and length 7 skip the x; recv returns the type byte and then the payload.
        pcLink.send(2, "xwelcome".getBytes(StandardCharsets.UTF_8), 1, 7);
        byte[] welcome = phoneLink.recv();
        assertEquals(2, welcome[0]);
        assertEquals("welcome", new String(welcome, 1, 7, StandardCharsets.UTF_8));

        // 电脑发出的帧在路上改一个字节：手机拒收并断开
        Socket[] raw = pair();
        // The PC end's frame is captured at raw[0], altered, and written into mid[1]; the refusal
        // leaves receiver dead with a reason in why.
        PeerLink sender = new PeerLink(PeerLink.tcp(raw[1]), "", k[1], k[0]);
        Socket[] mid = pair();
        PeerLink receiver = new PeerLink(PeerLink.tcp(mid[0]), "", k[0], k[1]);
        sender.sendPlain(new byte[] {0x51, 1, 2, 3, 4});
        byte[] f = frame(raw[0].getInputStream());
        f[f.length - 1] ^= 1;
        mid[1].getOutputStream().write(f);
        assertNull(receiver.recv());
        assertFalse(receiver.alive());
        assertFalse(receiver.why.isEmpty());

        // 原样重放同一帧：第二次因序号不增而被拒
        Socket[] mid2 = pair();
        PeerLink replayed = new PeerLink(PeerLink.tcp(mid2[0]), "", k[0], k[1]);
        // Flipping the bit back restores the exact frame, and a fresh link accepts it once.
        f[f.length - 1] ^= 1;
        mid2[1].getOutputStream().write(f);
        mid2[1].getOutputStream().write(f);
        assertEquals(0x51, replayed.recv()[0]);
        assertNull(replayed.recv());
        for (PeerLink l : new PeerLink[] {phoneLink, pcLink, sender}) l.close();
        for (Socket x : new Socket[] {raw[0], mid[1], mid2[1]}) x.close();
    }

    @Test
    public void linkMovesOntoRudpWhenPeerLeadsAndCarriesDatagrams() throws Exception {
        byte[][] k = keys();
        Socket[] tcp = pair();
        PeerLink phoneLink = new PeerLink(PeerLink.tcp(tcp[0]), "", k[0], k[1]);
        PeerLink pcLink = new PeerLink(PeerLink.tcp(tcp[1]), "", k[1], k[0]);
        Rudp a = Rudp.open(0), b = Rudp.open(0);
        try {
            byte[] conv = Crypto.unhex(SID);
            // connect blocks until linked or timed out, so b waits on another thread with no
            // addresses while a dials b's port.
            CompletableFuture<Rudp.Conn> passive = CompletableFuture.supplyAsync(
                    () -> b.connect(conv, k[2], Collections.emptyList(), 5000));
            Rudp.Conn ca = a.connect(conv, k[2],
                    Collections.singletonList(new InetSocketAddress("127.0.0.1", b.localPort())), 5000);
            Rudp.Conn cb = passive.get(6, TimeUnit.SECONDS);
            // lastDetail is the assertion message, so a failed connect shows its reason.
            assertNotNull(a.lastDetail(), ca);
            phoneLink.setNext(PeerLink.rudp(ca));
            pcLink.setNext(PeerLink.rudp(cb));
            assertFalse(phoneLink.onUdp());
            assertTrue(pcLink.moveNext());
            pcLink.send(0x60, new byte[] {7}, 0, 1);
            // 手机读到换线标记后跟着换，消息从 UDP 上来
            assertArrayEquals(new byte[] {0x60, 7}, phoneLink.recv());
            assertTrue(phoneLink.onUdp());
            assertSame(ca, phoneLink.rudpConn());
            phoneLink.send(0x50, new byte[] {9}, 0, 1);
            assertArrayEquals(new byte[] {0x50, 9}, pcLink.recv());
            assertSame(cb, pcLink.rudpConn());
            // TCP 那条不再用：关掉它链路照样通
            tcp[1].close();
            assertTrue(phoneLink.sendJson(0x1c, "{}"));
            assertEquals(0x1c, pcLink.recv()[0]);

            // 数据报：一头封，另一头用对向的钥匙解开
            byte[] ctl = DgramReasm.ack(42);
            // The datagram arrives as the channel byte CH_MEDIA followed by the sealed payload,
            // hence offset 1 and length n - 1.
            assertEquals(1, phoneLink.sendDgram(ca, ctl, 0, ctl.length));
            byte[] buf = new byte[1201];
            int n = cb.dgramRecv(buf, 3000);
            assertEquals(DgramReasm.CH_MEDIA, buf[0]);
            assertArrayEquals(ctl, pcLink.openDgram(buf, 1, n - 1));
            // The sending end cannot open its own datagram, as its receive key differs from its
            // send key.
            assertNull(phoneLink.openDgram(buf, 1, n - 1));
            phoneLink.close();
            assertNull(pcLink.recv());
        } finally {
            // Closing in finally frees both UDP ports even when an assertion fails.
            a.close();
            b.close();
        }
    }
}
