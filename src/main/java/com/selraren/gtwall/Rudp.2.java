package com.selraren.gtwall;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Rudp implements Closeable {
    /**
     * Fills the first 16 bytes of the key-derivation input in deriveKeys; both peers must hold the
     * same bytes or their keys differ.
     */
    static final byte[] KEY_LABEL = {85, 26, 65, 92, 22, 4, 65, 88, 77, 18, 25, 60, 39, 38, 18, 32};

    /** Only one connection runs the punch drill at a time. */
    private static final AtomicBoolean PUNCH_BUSY = new AtomicBoolean();

    /** One fan-out socket and the connection it belongs to. */
    static final class Fan {
        boolean drop;
        SelectionKey key;
        final DatagramChannel ch;
        final Conn owner;

        Fan(DatagramChannel ch, Conn owner) {
            this.ch = ch;
            this.owner = owner;
        }
    }

    /** HMAC-SHA256 under one key; the last tag is kept in {@link #out}. */
    static final class Hmac {
        final byte[] out = new byte[32];
        final Mac mac;
        Hmac(byte[] key) throws GeneralSecurityException {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
        }
        boolean full(byte[] buf, int off, int len) {
            try {
                mac.update(buf, off, len);
                // doFinal writes the 32-byte tag and resets the Mac, so each call is one complete,
                // independent tag. Out is overwritten by the next call, so callers must use or
                // copy it first.
                mac.doFinal(out, 0);
                return true;
            } catch (Exception e) {   // reset so the next packet starts clean
                mac.reset();
                return false;
            }
        }
        boolean verify(byte[] buf, int off, int len, byte[] expect, int expectOff) {
            // Uses the tag just written to out, so no other full call may run between these two
            // steps.
            return full(buf, off, len) && same8(out, 0, expect, expectOff);
        }
    }

    final class Conn implements Closeable {
        boolean appClosed;
        long appLimitedUntil;
        long bad;
        long badMac;
        long congestion;
        long dackRecv;
        long dackSent;
        long dataRecv;
        long dataSent;
        long dgAcked;
        long dgFull;
        int dgInFlight;
        long dgLate;
        long dgLost;
        long dgRecv;
        long dgRecvBytes;
        long dgRecvDropped;
        long dgSent;
        long dgSentBytes;
        long dgStale;
        long dupPkts;
        int fanCount;
        InetSocketAddress[] fanTo;
        Fan[] fans;
        boolean havePeerNonce;
        long helloAt;
        int helloRound;
        int hellosRecv;
        boolean keyed;
        long lostPkts;
        long migrations;
        long minRtt;
        Fan p2Base;
        boolean p2Direct;
        long p2DirectAt;
        boolean p2Lease;
        int p2Mode;
        List<InetSocketAddress> p2Probes;
        int p2Round;
        long p2RunAt;
        int p2Sent;
        int p2Seq;
        int p2Stage;
        byte[] p2Token;
        long p2Window;
        int p2WindowCount;
        double paceRate;
        InetSocketAddress peer;
        boolean peerDgram;
        long pipe;
        int rangeCount;
        long rcvNxt;
        long readPos;
        long recvBytes;
        long recvPkts;
        long replayed;
        long retxBytes;
        long retxPkts;
        long rtos;
        long rttvar;
        int segCount;
        long sentBytes;
        long sentPkts;
        long sndBufBytes;
        long sndEnd;
        long sndUna;
        long sndWndRight;
        InetSocketAddress[] spray;
        long sprayAt;
        long sprayGapUs;
        int sprayIdx;
        int sprayPass;
        long spurious;
        long srtt;
        long tlps;
        int unsentIdx;
        final byte[] conv = new byte[8];
        final byte[] myNonce = new byte[8];
        private final OutputStream out = new Out();
        final Object mu = new Object();
        int state = 0;
        final ArrayList<InetSocketAddress> candidates = new ArrayList<>();
        int sprayPasses = 1;
        int sprayChunk = 1;
        long rto = 500000L;
        long cwnd = 38400L;
        long ssthresh = Long.MAX_VALUE;
        long[] rangeStart = new long[16];
        long[] rangeEnd = new long[16];
        final DgRing dgOut = new DgRing();
        final DgRing dgIn = new DgRing();
        byte[] p2Receipts = new byte[88];
        List<InetSocketAddress> p2Original = new ArrayList<>();
        final Hmac macBase;

        /** The connection status as one JSON object, with a punch2 object while the drill is set up. */
        String infoJson() {
            synchronized (mu) {
                int unsent = this.unsentIdx;
                // With no unsent segment, unsentSeq is sndEnd and the unsent count is 0.
                long unsentSeq = unsent < segCount ? segAt(unsent).seq : sndEnd;
                // Twice cwnd, kept within 32 KiB and 4 MiB. For example, a cwnd of 38400 gives
                // 76800.
                long sendLimit = Math.min(4194304L, Math.max(32768L, cwnd * 2L));
                long outOfOrder = 0L;
                for (int i = 0; i < rangeCount; i++) {
                    outOfOrder += rangeEnd[i] - rangeStart[i];
                }
                String json = String.format(Locale.US,
                        "{\"state\":\"%s\",\"peer\":\"%s\",\"rtt\":%.3f,\"rttMin\":%.3f,\"rttVar\":%.3f,\"rto\":%.1f,\"cwnd\":%d,\"ssthresh\":%d,\"inflight\":%d,\"unacked\":%d,\"sendBuffered\":%d,\"unsent\":%d,\"sendLimit\":%d,\"recvBuffered\":%d,\"recvOutOfOrder\":%d,\"peerWindow\":%d,\"rate\":%.0f,\"sentPackets\":%d,\"sentBytes\":%d,\"recvPackets\":%d,\"recvBytes\":%d,\"retransPackets\":%d,\"retransBytes\":%d,\"lostPackets\":%d,\"dupPackets\":%d,\"dataSent\":%d,\"dataRecv\":%d,\"badMac\":%d,\"replayed\":%d,\"malformed\":%d,\"rtos\":%d,\"tailProbes\":%d,\"spuriousRetrans\":%d,\"congestionEvents\":%d,\"migrations\":%d,\"dgram\":%s,\"dgramMax\":%d,\"dgramSent\":%d,\"dgramSentBytes\":%d,\"dgramAcked\":%d,\"dgramLost\":%d,\"dgramLate\":%d,\"dgramStale\":%d,\"dgramFull\":%d,\"dgramQueued\":%d,\"dgramInflight\":%d,\"dgramRecv\":%d,\"dgramRecvBytes\":%d,\"dgramRecvDropped\":%d,\"dgramRecvQueued\":%d,\"dackSent\":%d,\"dackRecv\":%d,\"deliveryRate\":%.0f,\"appLimited\":%s,\"pacingRate\":%.0f}",
                        stateName(),
                        keyed ? addrText(peer) : ":0",
                        srtt / 1000.0,
                        minRtt / 1000.0,
                        rttvar / 1000.0,
                        rto / 1000.0,
                        cwnd,
                        ssthresh == Long.MAX_VALUE ? -1L : ssthresh,
                        pipe,
                        sndEnd - sndUna,
                        sndBufBytes,
                        sndEnd - unsentSeq,
                        sendLimit,
                        rcvNxt - readPos,
                        outOfOrder,
                        sndWndRight > sndUna ? sndWndRight - sndUna : 0L,
                        bwMax(),
                        sentPkts,
                        sentBytes,
                        recvPkts,
                        recvBytes,
                        retxPkts,
                        retxBytes,
                        lostPkts,
                        dupPkts,
                        dataSent,
                        dataRecv,
                        badMac,
                        replayed,
                        bad,
                        rtos,
                        tlps,
                        spurious,
                        congestion,
                        migrations,
                        peerDgram ? "true" : "false",
                        canDgram() ? 1200 : 0,
                        dgSent,
                        dgSentBytes,
                        dgAcked,
                        dgLost,
                        dgLate,
                        dgStale,
                        dgFull,
                        dgOut.size(),
                        dgInFlight,
                        dgRecv,
                        dgRecvBytes,
                        dgRecvDropped,
                        dgIn.size(),
                        dackSent,
                        dackRecv,
                        bwMax(),
                        appLimitedUntil != 0L ? "true" : "false",
                        paceRate * 1E06);
                if (p2Token != null) {
                    // Drops the closing brace so the punch2 object lands inside the same top-level
                    // object.
                    json = json.substring(0, json.length() - 1) + ",\"punch2\":{\"round\":" + p2Round + ",\"stage\":"
                            + p2Stage + ",\"strategy\":" + p2Mode + ",\"sent\":" + p2Sent + ",\"received\":"
                            + hellosRecv + ",\"sockets\":" + Math.max(1, fanCount) + "}}";
                }
                return json;
            }
        }

        /** Derives the two direction keys from both nonces; the smaller nonce's side comes first. */
        Hmac[] deriveKeys(byte[] peerNonce) {
            boolean iAmSmall = false;
            // Compares the nonces as unsigned bytes, first difference wins. Equal nonces leave
            // iAmSmall false on both sides.
            for (int i = 0; i < 8; i++) {
                int a = myNonce[i] & 0xFF, b = peerNonce[i] & 0xFF;
                if (a != b) {
                    iAmSmall = a < b;
                    break;
                }
            }
            // Layout is label[16]|conv[8]|smaller nonce[8]|larger nonce[8]|direction. Ordering by
            // value rather than by side gives both peers the same input.
            byte[] info = new byte[16 + 8 + 8 + 8 + 1];
            System.arraycopy(KEY_LABEL, 0, info, 0, 16);
            System.arraycopy(conv, 0, info, 16, 8);
            System.arraycopy(iAmSmall ? myNonce : peerNonce, 0, info, 24, 8);
            System.arraycopy(iAmSmall ? peerNonce : myNonce, 0, info, 32, 8);
            try {
                info[40] = 0x00;
                if (!macBase.full(info, 0, info.length)) return null;
                // SecretKeySpec copies the key bytes, so the second tag may overwrite macBase.out
                // without changing this key.
                Hmac out0 = new Hmac(macBase.out);
                info[40] = 0x01;
                if (!macBase.full(info, 0, info.length)) return null;
                Hmac out1 = new Hmac(macBase.out);
                // Element 0 is the key for this side's own direction and element 1 the peer's, so
                // each side's element 0 equals the other side's element 1.
                return new Hmac[]{iAmSmall ? out0 : out1, iAmSmall ? out1 : out0};
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        /** Queues a predicted candidate once, and only while there is room. */
        void addCandidate(InetSocketAddress a) {
            // Linear scan, so a duplicate is ignored. Past 32 entries, new candidates are dropped
            // silently.
            for (int i = 0; i < candidates.size(); i++) if (candidates.get(i).equals(a)) return;
            if (candidates.size() < 32) candidates.add(a);
        }

        /** Rate-limits drill sends: 1024 per second and 8192 in total. */
        boolean p2Budget(long now) {
            // Opens a new one-second window (1000000 µs). The window count resets, but p2Sent does
            // not, and p2Begin never clears it, so the 8192 cap spans all rounds.
            if (now - p2Window >= 1000000L) {
                p2Window = now;
                p2WindowCount = 0;
            }
            // A refused send uses no budget.
            if (p2WindowCount >= 1024 || p2Sent >= 8192) return false;
            p2WindowCount++;
            p2Sent++;
            return true;
        }

        /** Restarts the drill on a fresh base socket. */
        void p2Begin() {
            // The previous sockets go first, so each round starts from a single fresh base socket.
            dropFans(fans, null);
            fans = openFans(this, 1);
            // With no socket opened, p2Base is null and p2Send sends nothing.
            p2Base = fans == null || fans.length == 0 ? null : fans[0];
            p2Stage = 1;
            p2Seq = 0;
            p2RunAt = nowUs();
            candidates.clear();
            fanTo = null;
            spray = null;
            sprayAt = 0;
            havePeerNonce = false;
            // Clears receipts so a new round never reports the previous round's receipts.
            Arrays.fill(p2Receipts, (byte) 0);
            helloAt = nowUs();
        }

        /**
         * The drill packet: E6|conv[8]|token[40]|trans|round|seq, followed by the receipts for
         * trans 2. Trans 1 goes to the probe of the current step, all others to the first probe.
         */
        void p2Send(int trans, long now) {
            if (p2Base == null || !p2Budget(now)) return;
            // Always 160 bytes. Without receipts, bytes 52 to 159 stay zero.
            byte[] d = new byte[160];
            d[0] = (byte) 0xE6;
            System.arraycopy(conv, 0, d, 1, 8);
            System.arraycopy(p2Token, 0, d, 9, 40);
            d[49] = (byte) trans;
            // Round and seq keep only their low 8 bits; the round stays at or below 15 in
            // p2Advance.
            d[50] = (byte) p2Round;
            d[51] = (byte) p2Seq;
            if (trans == 2) System.arraycopy(p2Receipts, 0, d, 52, 88);
            // Trans 1 needs a probe at index p2Seq, up to 3, so four probes. Every other trans
            // needs at least one.
            transmit(trans == 1 ? p2Probes.get(p2Seq) : p2Probes.get(0), d, d.length,
                     ByteBuffer.wrap(d), 0, p2Base);
        }

        /**
         * One step of the drill: a direct hello to the original addresses every 150 ms, a restart
         * after 2.5 s without reaching stage 4, at most 15 rounds. Returns true once the drill has
         * reached stage 4 and needs no more sends.
         */
        boolean p2Advance(long now) {
            if (now >= p2DirectAt) {
                p2DirectAt = now + 150000L;
                // P2Direct is true only while this hello is built and sent.
                p2Direct = true;
                if (buildHello(false, 0L, now)) {
                    for (InetSocketAddress a : p2Original) sendBuiltHello(a, 0, null);
                }
                p2Direct = false;
            }
            if (!p2Lease) {
                // The lease is process-wide, shared by every Rudp. Without it, the next wake-up
                // falls on the next direct hello.
                if (!PUNCH_BUSY.compareAndSet(false, true)) {
                    helloAt = p2DirectAt;
                    return false;
                }
                p2Lease = true;
                p2Begin();
            }
            // Restarts a stalled round after 2.5 s. From round 15 on, the current stage keeps
            // sending without restarting.
            if (p2Stage < 4 && now - p2RunAt > 2500000L && p2Round < 15) {
                p2Round++;
                p2Begin();
            }
            if (p2Stage == 4) {
                // Only mode 3 repeats after reaching stage 4, 600 ms after entering it, until
                // round 15.
                if (p2Mode != 3 || now - p2RunAt < 600000L || p2Round >= 15) return true;
                p2Round++;
                p2Begin();
            }
            // Stage 1 maps to trans 1 and stage 2 to trans 2; any other stage, including 5, maps
            // to trans 3.
            int trans = p2Stage == 1 ? 1 : p2Stage == 2 ? 2 : 3;
            p2Send(trans, now);
            helloAt = now + 100000L;
            return false;
        }

        /** Handles one drill reply; the base socket, token, conv and round must all match. */
        void p2Reply(InetSocketAddress from, byte[] d, Fan via) {
            synchronized (mu) {
                // Assumes d holds at least 74 bytes (receipts end at 52+22); mode 1 also reads
                // bytes 60 and 61.
                if (p2Token == null || state != 0 || via != p2Base
                        || (d[50] & 0xFF) != p2Round) return;
                for (int i = 0; i < 40; i++) if (d[9 + i] != p2Token[i]) return;
                for (int i = 0; i < 8; i++) if (d[1 + i] != conv[i]) return;
                long now = nowUs();
                int trans = d[49] & 0xFF;
                if (trans == 129 && p2Stage == 1 && (d[51] & 0xFF) == p2Seq
                        && from.equals(p2Probes.get(p2Seq))) {
                    // Four 22-byte receipts fill the 88-byte p2Receipts, one per probe, in probe
                    // order.
                    System.arraycopy(d, 52, p2Receipts, p2Seq * 22, 22);
                    if (++p2Seq == 4) {
                        p2Stage = 2;
                        p2Seq = 0;
                    }
                    helloAt = now;
                    schedule();
                    return;
                }
                // Every later reply must come from the first probe.
                if (!from.equals(p2Probes.get(0))) return;
                if (trans == 132) {
                    p2Stage = 5;
                    // Trans 132 ends the drill and wakes every waiter.
                    appClosed = true;
                    wakeAll();
                    return;
                }
                if (trans == 130 && p2Stage == 2) {
                    p2Mode = d[51] & 0xFF;
                    if (p2Mode > 4) return;
                    String ip = (d[52] & 0xFF) + "." + (d[53] & 0xFF) + "." + (d[54] & 0xFF) + "."
                            + (d[55] & 0xFF);
                    int port = get16(d, 56);
                    // Port 0 is ignored, and the stage stays at 2.
                    if (port == 0) return;
                    InetSocketAddress t = new InetSocketAddress(ip, port);
                    candidates.clear();
                    candidates.add(t);
                    if (p2Mode == 1) {
                        // Up to 384 extra sockets. The base socket stays first, and fanCount
                        // includes it.
                        Fan[] add = openFans(this, Math.min(384, get16(d, 60)));
                        ArrayList<Fan> all = new ArrayList<>();
                        all.add(p2Base);
                        if (add != null) Collections.addAll(all, add);
                        this.fans = all.toArray(new Fan[0]);
                        fanCount = this.fans.length;
                        fanTo = new InetSocketAddress[]{t};
                        if (buildHello(false, 0L, now)) {
                            for (Fan f : this.fans) sendBuiltHello(t, 0, f);
                        }
                    }
                    if (p2Mode == 2 || p2Mode == 4) {
                        // signed port step predicted by the rendezvous
                        short step = (short) get16(d, 58);
                        // The start port wraps into 1024..65535. For example, port 65530 with step
                        // 10 gives 65540 - 1024 = 64516, then mod 64512 = 4, then + 1024 = 1028. A
                        // step of 0 passes 0 as the start.
                        spray = Plan.sprayTargets(ip, step == 0 ? 0 : Math.floorMod(port + step - 1024, 64512) + 1024, step,
                                step == 0 ? 0 : p2Mode == 4 ? 768 : 1024,
                                step != 0 ? 256 : 1024, 1024, 65535).toArray(new InetSocketAddress[0]);
                        sprayIdx = 0;
                        sprayPass = 0;
                        sprayPasses = 2;
                        sprayChunk = 6;
                        sprayGapUs = 10000L;
                    }
                    p2Stage = 3;
                    helloAt = now;
                    schedule();
                } else if (trans == 131 && p2Stage == 3) {
                    p2Stage = 4;
                    // Restarts the clock so mode 3's 600 ms repeat counts from entering stage 4.
                    p2RunAt = now;
                    helloRound = 100;
                    helloAt = now;
                    if (spray != null) sprayAt = now;
                    schedule();
                }
            }
        }

        /** Takes the spray targets, fan-out targets and socket count from a plan. */
        void applyPlan(Plan plan) {
            if (plan.spray != null && !plan.spray.isEmpty()) {
                // Null and unresolved targets are skipped and at most 4096 are kept. If none are
                // usable, the current spray stays.
                ArrayList<InetSocketAddress> s = new ArrayList<>(Math.min(plan.spray.size(), 4096));
                for (InetSocketAddress a : plan.spray) {
                    if (a != null && !a.isUnresolved() && s.size() < 4096) s.add(a);
                }
                if (!s.isEmpty()) spray = s.toArray(new InetSocketAddress[0]);
            }
            if (plan.fanTo != null) {
                ArrayList<InetSocketAddress> s = new ArrayList<>(4);
                for (InetSocketAddress a : plan.fanTo) {
                    if (a != null && !a.isUnresolved() && s.size() < 4) s.add(a);
                }
                if (!s.isEmpty()) fanTo = s.toArray(new InetSocketAddress[0]);
            }
            // Sockets are opened only when fan-out targets exist, and at most 512 of them.
            if (plan.fan > 0 && fanTo != null) {
                fans = openFans(this, Math.min(plan.fan, 512));
                fanCount = fans == null ? 0 : fans.length;
            }
            if (spray != null) {
                // Spreads the targets over 10 ms slots, 2000 ms by default and at most 10000. For
                // example, 4096 targets over 200 slots gives a chunk of (4096+199)/200 = 21.
                int ms = plan.sprayMs > 0 ? Math.min(plan.sprayMs, 10000) : 2000;
                int slots = Math.max(1, ms / 10);
                sprayGapUs = 10000L;
                sprayChunk = Math.max(1, (spray.length + slots - 1) / slots);
                sprayPasses = Math.max(1, Math.min(plan.passes, 4));
                // Spraying starts 300 ms after the plan is applied.
                sprayAt = nowUs() + 300000L;
            }
        }

        /** Releases the punch lease and hands over the fan-out sockets. */
        Fan[] takeFans() {
            synchronized (mu) {
                if (p2Lease) {
                    p2Lease = false;
                    // The lease is freed before the trans-4 notice. P2Base still points at the
                    // base socket, so that send goes out from it.
                    PUNCH_BUSY.set(false);
                    p2Send(4, nowUs());
                }
                Fan[] all = fans;
                // The caller takes the sockets; fans holds no reference to them afterwards.
                fans = null;
                return all;
            }
        }
    }
}
