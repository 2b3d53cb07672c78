/*
 * Checks Rudp between instances on free loopback ports: a raw datagram reaches the raw handler; a
 * keyed connection carries a stream both ways and datagrams under loss, then closes; a mismatched
 * key leaves both ends unconnected; and closing a socket mid-drill frees a process-wide lease for
 * a later connect. connect blocks until linked or timed out, so the passive end runs in a
 * CompletableFuture.
 */
package com.selraren.gtwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Rudp on loopback: raw datagrams, a connection between two instances, and a wrong key. */
public class RudpTest {
    private Rudp a, b;

    @After
    public void tearDown() {
        if (a != null) a.close();
        if (b != null) b.close();
    }

    private static List<InetSocketAddress> at(Rudp u) {
        return Collections.singletonList(new InetSocketAddress("127.0.0.1", u.localPort()));
    }

    @Test
    public void rawSendReachesRawHandler() throws Exception {
        a = Rudp.open(0);
        b = Rudp.open(0);
        BlockingQueue<Object[]> got = new ArrayBlockingQueue<>(4);
        b.setRawHandler((from, data, n) -> got.add(new Object[] {from, java.util.Arrays.copyOf(data, n)}));
        byte[] msg = {1, 2, 3, 4, 5, 6, 7};
        // Offset 1 and length 7 skip the leading 9, so exactly msg arrives, reported as coming
        // from a's port.
        a.rawSend(at(b).get(0), new byte[] {9, 1, 2, 3, 4, 5, 6, 7}, 1, 7);
        Object[] r = got.poll(3, TimeUnit.SECONDS);
        assertNotNull(r);
        assertArrayEquals(msg, (byte[]) r[1]);
        assertEquals(a.localPort(), ((InetSocketAddress) r[0]).getPort());
    }

    @Test
    public void connectCarriesStreamAndDatagramsUnderLossThenCloses() throws Exception {
        a = Rudp.open(0);
        b = Rudp.open(0);
        byte[] conv = Crypto.unhex("0123456789abcdef");
        byte[] key = new byte[32];
        new Random(7).nextBytes(key);
        // Each side drops a tenth of what it sends and receives; the check after the transfer
        // shows drops really happened, so the stream had to recover from them.
        a.testTxLoss = 0.1;
        a.testRxLoss = 0.1;
        b.testTxLoss = 0.1;
        b.testRxLoss = 0.1;
        // b only waits for the hello, as the PC does for a carrier conv it offered.
        CompletableFuture<Rudp.Conn> passive = CompletableFuture.supplyAsync(
                () -> b.connect(conv, key, Collections.emptyList(), 8000));
        Rudp.Conn ca = a.connect(conv, key, at(b), 8000);
        Rudp.Conn cb = passive.get(10, TimeUnit.SECONDS);
        assertNotNull(a.lastDetail(), ca);
        assertNotNull(cb);
        // b learns a's address from the hello rather than from a candidate list.
        assertEquals(a.localPort(), cb.peer().getPort());

        // With no data, a 100 ms read throws SocketTimeoutException; the timeout goes back to 0
        // before the transfer so the readers are not cut off.
        cb.setReadTimeout(100);
        try {
            cb.input().read(new byte[8]);
            fail("read without data must time out");
        } catch (SocketTimeoutException expected) {
        }
        cb.setReadTimeout(0);

        byte[] up = new byte[300_000], down = new byte[200_000];
        new Random(1).nextBytes(up);
        new Random(2).nextBytes(down);
        // Readers start before the writers, and a writes on another thread while cb writes here,
        // so both directions flow at once.
        CompletableFuture<byte[]> atB = CompletableFuture.supplyAsync(() -> readN(cb.input(), up.length));
        CompletableFuture<byte[]> atA = CompletableFuture.supplyAsync(() -> readN(ca.input(), down.length));
        CompletableFuture<Void> wa = CompletableFuture.runAsync(() -> write(ca.output(), up));
        write(cb.output(), down);
        wa.get(20, TimeUnit.SECONDS);
        assertArrayEquals(up, atB.get(20, TimeUnit.SECONDS));
        assertArrayEquals(down, atA.get(20, TimeUnit.SECONDS));
        assertTrue(a.testTxDropped.get() + a.testRxDropped.get() > 0);

        // Datagrams keep their channel byte and payload; the sender sees them acknowledged.
        a.testTxLoss = a.testRxLoss = b.testTxLoss = b.testRxLoss = 0;
        byte[] buf = new byte[1201];
        // Five three-byte datagrams on channel 1 each arrive as the channel byte plus payload: n
        // is 4 and buf[0] is 1.
        for (int i = 0; i < 5; i++) {
            byte[] d = {(byte) i, 42, (byte) (i * 3)};
            assertEquals(1, ca.dgramSend(1, d, 0, d.length));
            int n = cb.dgramRecv(buf, 2000);
            assertEquals(4, n);
            assertEquals(1, buf[0]);
            assertArrayEquals(d, java.util.Arrays.copyOfRange(buf, 1, 4));
        }
        // With nothing pending, a zero timeout returns 0.
        assertEquals(0, cb.dgramRecv(buf, 0));
        long until = System.currentTimeMillis() + 2000;
        while (!ca.infoJson().contains("\"dgramAcked\":5") && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue(ca.infoJson(), ca.infoJson().contains("\"dgramAcked\":5"));

        // a closes: b reads the end of the stream, can no longer write, and both ends finish.
        ca.close();
        // After ca closes, read gives -1 and a write on cb throws IOException.
        assertEquals(-1, cb.input().read(new byte[8]));
        try {
            cb.output().write(1);
            fail("write after the peer closed");
        } catch (java.io.IOException expected) {
        }
        cb.close();
        // ca may finish after cb.close returns, so it is polled for up to 3 s until it reports
        // closed.
        until = System.currentTimeMillis() + 3000;
        while (!ca.infoJson().contains("\"state\":\"closed\"") && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue(ca.infoJson(), ca.infoJson().contains("\"state\":\"closed\""));
        assertTrue(cb.infoJson(), cb.infoJson().contains("\"state\":\"closed\""));
    }

    @Test
    public void wrongKeyDoesNotConnect() throws Exception {
        a = Rudp.open(0);
        b = Rudp.open(0);
        byte[] conv = Crypto.unhex("fedcba9876543210");
        CompletableFuture<Rudp.Conn> passive = CompletableFuture.supplyAsync(
                () -> b.connect(conv, new byte[32], Collections.emptyList(), 1500));
        // This key differs from b's in its first byte only, and neither side connects within 1500
        // ms.
        byte[] other = new byte[32];
        other[0] = 1;
        assertNull(a.connect(conv, other, at(b), 1500));
        assertNull(passive.get(5, TimeUnit.SECONDS));
        assertNotNull(a.lastDetail());
    }

    @Test
    public void socketClosedMidDrillGivesThePunchLeaseBack() throws Exception {
        b = Rudp.open(0);
        BlockingQueue<String> drill = new ArrayBlockingQueue<>(4096);
        // Counts as drill packets only 160-byte datagrams starting with 0xE6 and records bytes 1
        // to 8 as hex, which the test matches against each conv.
        b.setRawHandler((from, data, n) -> {
            if (n == 160 && (data[0] & 0xff) == 0xE6) drill.offer(Crypto.hex(data, 1, 8));
        });
        // A plan with a 40-byte punch token and four probes, all at b, used with the connect
        // overload that takes no candidate list.
        Rudp.Plan plan = new Rudp.Plan();
        plan.punchToken = new byte[40];
        plan.probes = Collections.nCopies(4, at(b).get(0));
        Rudp first = a = Rudp.open(0);
        CompletableFuture<Rudp.Conn> drilling = CompletableFuture.supplyAsync(
                () -> first.connect(Crypto.unhex("1111111111111111"), new byte[32], null, plan, 5000));
        assertEquals("1111111111111111", drill.poll(3, TimeUnit.SECONDS));
        first.close();
        assertNull(drilling.get(5, TimeUnit.SECONDS));
        // A later connection, on another socket, gets the process-wide lease and drills.
        Rudp second = a = Rudp.open(0);
        CompletableFuture<Rudp.Conn> next = CompletableFuture.supplyAsync(
                () -> second.connect(Crypto.unhex("2222222222222222"), new byte[32], null, plan, 1500));
        String conv;
        // Skips packets left in the queue from the first drill until the second conv shows; a 3 s
        // poll that times out gives null and fails the assertion.
        do conv = drill.poll(3, TimeUnit.SECONDS); while (conv != null && !conv.equals("2222222222222222"));
        assertEquals("2222222222222222", conv);
        // Nothing answers the probes, so the second connect returns null after its 1500 ms.
        assertNull(next.get(5, TimeUnit.SECONDS));
    }

    /**
     * Reads exactly n bytes in reads of at most 4096, failing on an early end of stream;
     * IOException is rethrown unchecked because a Supplier cannot throw it.
     */
    private static byte[] readN(InputStream in, int n) {
        byte[] out = new byte[n];
        try {
            for (int got = 0; got < n; ) {
                int r = in.read(out, got, Math.min(4096, n - got));
                if (r < 0) throw new AssertionError("EOF after " + got);
                got += r;
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /**
     * Writes in 5000-byte chunks, so 300,000 bytes take 60 writes and 200,000 take 40.
     */
    private static void write(OutputStream out, byte[] data) {
        try {
            for (int off = 0; off < data.length; off += 5000) out.write(data, off, Math.min(5000, data.length - off));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
