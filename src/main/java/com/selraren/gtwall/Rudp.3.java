package com.selraren.gtwall;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Rudp implements Closeable {

    // ── Fan ───────────────────────────────────────────────────────────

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

    // ── Seg ───────────────────────────────────────────────────────────

    static final class Seg {
        boolean appLimited;
        long dAtSend;
        long dTimeAtSend;
        long firstSentAtSend;
        boolean inFlight;
        boolean judged;
        int len;
        boolean lost;
        Seg lostNext;
        Seg lostPrev;
        Seg next;
        Seg prev;
        boolean sacked;
        long sentAt;
        long seq;
        int xmits;
        final byte[] data = new byte[1200];
    }

    // ── Hmac ──────────────────────────────────────────────────────────

    static final class Hmac {
        final byte[] out = new byte[32];
        final Mac mac = Mac.getInstance("HmacSHA256");

        Hmac(byte[] key) throws GeneralSecurityException {
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
        }

        boolean full(byte[] buf, int off, int len) {
            try {
                mac.update(buf, off, len);
                mac.doFinal(out, 0);
                return true;
            } catch (Exception e) {
                // doFinal resets on success; resetting here leaves no partial input for the next
                // packet.
                mac.reset();
                return false;
            }
        }

        // Compares the first 8 bytes of the computed tag with the tag in the packet.
        boolean verify(byte[] buf, int off, int len, byte[] tag, int tagOff) {
            return full(buf, off, len) && Rudp.same8(out, 0, tag, tagOff);
        }
    }

    // ── Conn ──────────────────────────────────────────────────────────

    final class Conn implements Closeable {
        long ackAt;
        boolean ackNow;
        boolean ackPending;
        boolean appClosed;
        long bad;
        long badMac;
        long dataRecv;
        long dataSent;
        int dupCount;
        long dupPkts;
        long echoAt;
        long echoTs;
        boolean echoValid;
        boolean finAcked;
        boolean finDone;
        Seg flightHead;
        Seg flightTail;
        boolean keyed;
        long lastAdvRight;
        long lastAdvWnd;
        long lastRecvAt;
        long lastStrayAt;
        Hmac macRx;
        int maxRanges;
        long migrations;
        long overWindow;
        InetSocketAddress peer;
        boolean peerFin;
        long peerFinSeq;
        int rangeCount;
        long rcvNxt;
        long readPos;
        int readers;
        long recentSeq;
        long recvBytes;
        long recvPkts;
        long replayed;
        int ringHead;
        int segCount;
        long sndBufBytes;
        long sndEnd;
        int unackedPkts;
        // segments [0..unsentIdx) have been handed out, [unsentIdx..segCount) are still queued
        int unsentIdx;
        Fan via;
        final Object mu = new Object();
        int state = 0;
        /**
         * Must stay a power of two for segAt's mask.
         */
        Seg[] ring = new Seg[64];
        final ArrayList<Seg> pool = new ArrayList<>();
        /**
         * 38400 is 32 full 1200-byte segments.
         */
        long cwnd = 38400L;
        /**
         * Empty until ensure first allocates; must stay a power of two.
         */
        byte[] rbuf = Rudp.EMPTY;
        /**
         * Sorted, disjoint [start, end) ranges; only the first rangeCount entries are used.
         */
        long[] rangeStart = new long[16];
        long[] rangeEnd = new long[16];

        // Answers a packet that arrived after the connection stopped, at most once per 100 ms.
        void strayReply(int type, long now) {
            // Type 6 is never answered, so two stopped ends cannot keep replying to each other.
            if (type == 6) {
                return;
            }
            if (now - this.lastStrayAt < 100000L) {
                return;
            }
            this.lastStrayAt = now;
            // A repeated type 5 gets an ack with no ranges.
            if (type == 5) {
                finDone = true;
                rangeCount = 0;
                sendAck(now);
            } else {
                sendSimple(6, now);
            }
        }

        void onPacket(InetSocketAddress from, byte[] pkt, int len, Fan fan) {
            synchronized (mu) {
                long now = Rudp.nowUs();
                // Byte 9 holds the type in its low four bits and flags in its high four.
                byte typeByte = pkt[9];
                int type = typeByte & 0xf;
                int flags = typeByte & 0xf0;
                // Type 1 is handled before any MAC check.
                if (type == 1) {
                    onHello(from, pkt, len, now, fan);
                    return;
                }
                // A connection in state 0 must first be set up from this packet; failure counts as
                // a bad MAC.
                if (this.state == 0 && !establishFromPacket(from, pkt, len, now, fan)) {
                    badMac += 1L;
                    return;
                }
                // the last 8 bytes of the packet are the truncated MAC
                int macOff = len - 8;
                if (!keyed || !macRx.verify(pkt, 0, macOff, pkt, macOff)) {
                    badMac += 1L;
                    return;
                }
                // Replay check on the 48-bit number at offset 10: 0 rejects, 2 marks the newest so
                // far.
                int verdict = replayAccept(Rudp.get48(pkt, 10));
                if (verdict == 0) {
                    replayed += 1L;
                    return;
                }
                boolean newest = verdict == 2;
                // body length: packet minus 34-byte header and 8-byte MAC
                int body = len - 42;
                int nRanges = 0;
                boolean shapeOk;
                switch (type) {
                    case 2:
                        // Type 2 body: 6-byte sequence at 34, then 1 to 1200 data bytes, the size
                        // of Seg.data.
                        shapeOk = body >= 7 && body <= 1206;
                        break;
                    case 3:
                        if (body >= 2) {
                            nRanges = pkt[34] & 0xff;
                        }
                        // Type 3 body: two bytes, the count first, then count ranges of 8 bytes
                        // from 36; 3 ranges need a body of 26.
                        shapeOk = body >= 2 && nRanges <= 32 && body == nRanges * 8 + 2;
                        break;
                    case 4:
                        shapeOk = body == 0;
                        break;
                    case 5:
                    case 6:
                        shapeOk = body == 6;
                        break;
                    case 7:
                        // Type 7 body: one byte at 34, then 1 to 1200 bytes.
                        shapeOk = dgramOn() && body >= 2 && body <= 1201;
                        break;
                    case 8:
                        shapeOk = dgramOn() && Rudp.dackShapeOk(pkt, 34, body);
                        break;
                    default:
                        shapeOk = false;
                        break;
                }
                if (!shapeOk) {
                    bad += 1L;
                    return;
                }
                // Counters, lastRecvAt and the path update even in closing states, before
                // strayReply.
                recvPkts += 1L;
                recvBytes += (long) len;
                lastRecvAt = now;
                if (newest) {
                    // the newest packet decides the peer's address and path
                    if (from != peer && !from.equals(peer) || fan != via) {
                        this.peer = from;
                        this.via = fan;
                        migrations += 1L;
                    }
                    echoTs = Rudp.get32(pkt, 16);
                    echoAt = now;
                    echoValid = true;
                }
                int st = this.state;
                if (st == 5 || st == 4 || st == 3) {
                    strayReply(type, now);
                    return;
                }
                if (type == 6) {
                    // Type 6 outside state 1 is ignored.
                    if (st == 1) {
                        this.state = 3;
                        dropSendSide();
                        wakeAll();
                        if (appClosed) {
                            toGone(now);
                        }
                    }
                    return;
                }
                if ((typeByte & 0x40) != 0 && appClosed && st == 1) {
                    finAcked = true;
                }
                // The 16-bit field at 26 is scaled by 1024, so 64 becomes 65536; other types pass
                // -1 instead of body offset 34.
                onAck(Rudp.get48(pkt, 28), (long) Rudp.get16(pkt, 26) << 10, flags, pkt, 36,
                        type == 3 ? nRanges : 0, type == 8 ? 34 : -1, newest,
                        Rudp.get32(pkt, 20), Rudp.get16(pkt, 24), now);
                switch (type) {
                    case 2:
                        onData(Rudp.get48(pkt, 34), pkt, 40, len - 48, now);
                        break;
                    case 7:
                        onDgram(Rudp.get48(pkt, 10), pkt[34] & 0xff, pkt, 35, len - 43, now);
                        break;
                    case 4:
                        ackNow = true;
                        break;
                    case 5:
                        peerFin = true;
                        peerFinSeq = Rudp.get48(pkt, 34);
                        ackNow = true;
                        break;
                    default:
                        break;
                }
                checkPeerFin(now);
                // checkPeerFin may have left state 1, so the state is read again.
                if (this.state == 1) {
                    if (appClosed && finAcked) {
                        toGone(now);
                    } else {
                        pump(now);
                    }
                }
            }
        }

        private void ringWrite(long pos, byte[] src, int off, int len) {
            // rbuf.length must be a power of two so the mask maps an absolute stream position to
            // its slot; a write crossing the end wraps to index 0.
            int at = (int) (pos & rbuf.length - 1);
            int first = Math.min(len, rbuf.length - at);
            System.arraycopy(src, off, rbuf, at, first);
            if (len > first) {
                System.arraycopy(src, off + first, rbuf, 0, len - first);
            }
        }

        private void ringRead(long pos, byte[] dst, int off, int len) {
            int at = (int) (pos & rbuf.length - 1);
            int first = Math.min(len, rbuf.length - at);
            System.arraycopy(rbuf, at, dst, off, first);
            if (len > first) {
                System.arraycopy(rbuf, 0, dst, off + first, len - first);
            }
        }

        // Grows the receive ring (power of two) so that it can hold bytes up to end.
        private boolean ensure(long end) {
            long need = end - this.readPos;
            if (need <= rbuf.length) {
                return true;
            }
            // Sizes start at 65536 and double, keeping the power-of-two rule; e.g. a need of
            // 200000 from an empty ring gives 262144.
            int size = rbuf.length == 0 ? 65536 : rbuf.length;
            while (size < need) {
                size <<= 1;
            }
            byte[] grown;
            try {
                grown = new byte[size];
            } catch (OutOfMemoryError e) {
                // On allocation failure the ring is left unchanged and the caller drops the data.
                return false;
            }
            // Bytes keep their absolute positions, so each moves to pos masked by the new size;
            // chunks stop wherever either ring wraps. E.g. old 65536, new 131072, readPos 60000,
            // upTo 70000: 5536 bytes land at 60000, then 4464 bytes from old index 0 land at
            // 65536.
            if (rbuf.length > 0) {
                // Out-of-order bytes up to the last range end must survive the copy, not only the
                // in-order part.
                long upTo = rangeCount > 0 ? rangeEnd[rangeCount - 1] : rcvNxt;
                int chunk;
                for (long pos = this.readPos; pos < upTo; pos += (long) chunk) {
                    int from = (int) (rbuf.length - 1 & pos);
                    int to = (int) (size - 1 & pos);
                    chunk = (int) Math.min(upTo - pos, Math.min(rbuf.length - from, size - to));
                    System.arraycopy(rbuf, from, grown, to, chunk);
                }
            }
            this.rbuf = grown;
            return true;
        }

        // Index of the first range whose start is greater than pos.
        private int rangeUpper(long pos) {
            int lo = 0;
            int hi = this.rangeCount;
            while (lo < hi) {
                // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
                int mid = lo + hi >>> 1;
                if (rangeStart[mid] <= pos) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return lo;
        }

        // Adds [start, end) to the sorted out-of-order ranges, merging overlapping ones.
        void addRange(long start, long end) {
            int next = rangeUpper(start);
            int at = next;
            // A range ending exactly at start absorbs the new one, so stored ranges never touch.
            if (next > 0 && rangeEnd[next - 1] >= start) {
                at = next - 1;
                start = rangeStart[at];
                end = Math.max(end, rangeEnd[at]);
            }
            while (next < rangeCount && rangeStart[next] <= end) {
                end = Math.max(end, rangeEnd[next]);
                next++;
            }
            // merged counts the old ranges swallowed. E.g. [10,20),[30,40),[50,60) plus [15,35)
            // gives at 0, next 2, merged 2, leaving [10,40),[50,60).
            int merged = next - at;
            // Zero opens a new slot at at, one rewrites in place, more shifts the tail left over
            // the swallowed ranges.
            if (merged == 0) {
                if (rangeCount == rangeStart.length) {
                    rangeStart = Arrays.copyOf(rangeStart, rangeCount * 2);
                    rangeEnd = Arrays.copyOf(rangeEnd, rangeCount * 2);
                }
                System.arraycopy(rangeStart, at, rangeStart, at + 1, rangeCount - at);
                System.arraycopy(rangeEnd, at, rangeEnd, at + 1, rangeCount - at);
                rangeCount++;
                if (rangeCount > maxRanges) {
                    maxRanges = rangeCount;
                }
            } else if (merged > 1) {
                System.arraycopy(rangeStart, next, rangeStart, at + 1, rangeCount - next);
                System.arraycopy(rangeEnd, next, rangeEnd, at + 1, rangeCount - next);
                rangeCount -= merged - 1;
            }
            rangeStart[at] = start;
            rangeEnd[at] = end;
        }

        private void advance(long newNxt) {
            dataRecv += newNxt - this.rcvNxt;
            this.rcvNxt = newNxt;
            // Once the application has closed, readPos follows rcvNxt, so the window keeps opening
            // and incoming bytes are discarded.
            if (appClosed) {
                readPos = newNxt;
            } else if (readers > 0) {
                // notifyAll needs mu held; callers must hold it, as onPacket does.
                mu.notifyAll();
            }
        }

        boolean insertOoo(long seq, byte[] src, int off, int len) {
            long end = len + seq;
            // Only the range starting at or before seq is checked; a packet wholly inside it is a
            // duplicate.
            int prev = rangeUpper(seq) - 1;
            if (prev >= 0 && rangeEnd[prev] >= end) {
                return false;
            }
            // After the application has closed, bytes are not stored, but the range is still
            // recorded so acks cover it.
            if (!appClosed) {
                if (!ensure(end)) {
                    return false;
                }
                ringWrite(seq, src, off, len);
            }
            addRange(seq, end);
            this.recentSeq = seq;
            return true;
        }

        // Moves rcvNxt over every range that now touches it and drops those ranges.
        void drainRanges() {
            long nxt = this.rcvNxt;
            int done = 0;
            // Ranges are sorted, so every range starting at or before nxt lies in or touches the
            // received prefix.
            while (done < rangeCount && rangeStart[done] <= nxt) {
                if (rangeEnd[done] > nxt) {
                    nxt = rangeEnd[done];
                }
                done++;
            }
            if (done == 0) {
                return;
            }
            System.arraycopy(rangeStart, done, rangeStart, 0, rangeCount - done);
            System.arraycopy(rangeEnd, done, rangeEnd, 0, rangeCount - done);
            rangeCount -= done;
            if (nxt > this.rcvNxt) {
                advance(nxt);
            }
        }

        void onData(long seq, byte[] src, int off, int len, long now) {
            long end = seq + len;
            boolean hadHoles = rangeCount > 0;
            boolean accepted = false;
            // receive window: 4 MiB past the read position
            long limit = readPos + 4194304L;
            long nxt = this.rcvNxt;
            // A packet ending at or before rcvNxt is entirely old and counts as a duplicate.
            if (end > nxt) {
                if (end > limit) {
                    overWindow += 1L;
                    ackNow = true;
                    return;
                }
                // Trims bytes already received: seq 1000, len 500, rcvNxt 1200 keeps 300 bytes
                // from 1200.
                if (seq < nxt) {
                    int skip = (int) (nxt - seq);
                    len -= skip;
                    off += skip;
                    seq = nxt;
                }
                if (seq == nxt) {
                    if (!appClosed) {
                        // If the ring cannot grow, the packet is dropped with no ack and no
                        // duplicate count.
                        if (!ensure(end)) {
                            return;
                        }
                        ringWrite(seq, src, off, len);
                    }
                    advance(end);
                    drainRanges();
                    accepted = true;
                } else {
                    accepted = insertOoo(seq, src, off, len);
                }
            }
            if (!accepted) {
                // Parses as (dupCount + 1) & 0xff, so the count wraps at 256.
                dupCount = dupCount + 1 & 0xff;
                dupPkts += 1L;
                ackNow = true;
            } else if (!hadHoles && rangeCount <= 0) {
                // in-order data: ack every second packet, otherwise after the ack delay
                if (++unackedPkts >= 2) {
                    ackNow = true;
                } else if (!ackPending) {
                    ackPending = true;
                    ackAt = now + ackDelay();
                }
            } else {
                // A hole before or after this packet forces an immediate ack.
                ackNow = true;
            }
        }

        void checkPeerFin(long now) {
            // Runs once: finDone is set even when the state is no longer 1.
            if (peerFin && !finDone && rcvNxt >= peerFinSeq) {
                finDone = true;
                if (state != 1) {
                    return;
                }
                state = 2;
                dropSendSide();
                wakeAll();
                if (appClosed) {
                    sendAck(now);
                    toGone(now);
                }
            }
        }

        // Sends an ack when the advertised right edge has moved far enough.
        void windowUpdate(long now) {
            long right = rcvNxt + advertise();
            if (right <= lastAdvRight) {
                return;
            }
            long moved = right - lastAdvRight;
            // With a last advertised window of 65536, a move of 32768 sends; otherwise 524288 is
            // needed.
            if (moved >= 524288L || lastAdvWnd < 131072L && moved >= 32768L) {
                sendAck(now);
                schedule();
            }
        }

        Seg segAt(int idx) {
            // ring.length is a power of two, so the mask wraps the logical index.
            return ring[ring.length - 1 & ringHead + idx];
        }

        private void segPush(Seg seg) {
            if (segCount == ring.length) {
                // Copies segments in order, so the head restarts at 0.
                Seg[] grown = new Seg[ring.length * 2];
                for (int k = 0; k < segCount; k++) {
                    grown[k] = segAt(k);
                }
                this.ring = grown;
                this.ringHead = 0;
            }
            ring[ringHead + segCount & ring.length - 1] = seg;
            segCount++;
        }

        private void segPopFront() {
            // Clears the slot so the ring keeps no stale reference.
            ring[ringHead] = null;
            ringHead = ring.length - 1 & ringHead + 1;
            segCount--;
        }

        Seg allocSeg() {
            Seg seg;
            if (pool.isEmpty()) {
                seg = new Seg();
            } else {
                seg = pool.remove(pool.size() - 1);
            }
            // seq is left for the caller; data is not cleared, since len bounds it.
            seg.len = 0;
            seg.xmits = 0;
            seg.sentAt = 0L;
            seg.judged = false;
            seg.appLimited = false;
            seg.inFlight = false;
            seg.lost = false;
            seg.sacked = false;
            seg.lostNext = null;
            seg.lostPrev = null;
            seg.next = null;
            seg.prev = null;
            return seg;
        }

        void freeSeg(Seg seg) {
            seg.lostNext = null;
            seg.lostPrev = null;
            seg.next = null;
            seg.prev = null;
            // At most 128 segments are kept; the rest are left to the garbage collector.
            if (pool.size() < 128) {
                pool.add(seg);
            }
        }

        // Wakes writers when there is plenty of room, or some room and little unsent data.
        boolean worthWaking(long room) {
            // Unsent bytes run from the first queued segment to sndEnd; 4800 is four full
            // segments.
            long unsent = sndEnd - (unsentIdx < segCount ? segAt(unsentIdx).seq : sndEnd);
            return room >= 16384L || room > 0L && unsent < 4800L;
        }

        long sendRoom() {
            if (segCount >= 16384) {
                return 0L;
            }
            // The limit is twice cwnd within [32768, 4194304]; the initial cwnd gives 76800. The
            // result is negative once sndBufBytes passes a shrunken limit.
            return Math.min(4194304L, Math.max(32768L, cwnd * 2L)) - sndBufBytes;
        }

        // Queues bytes for sending, topping up the last unsent segment first.
        int append(byte[] src, int off, int len) {
            int copied = 0;
            // Only a queued tail is topped up; queued segments form the tail, and sent bytes must
            // not change.
            if (unsentIdx < segCount) {
                Seg last = segAt(segCount - 1);
                if (last.len < 1200) {
                    copied = Math.min(len, 1200 - last.len);
                    System.arraycopy(src, off, last.data, last.len, copied);
                    last.len += copied;
                }
            }
            int chunk;
            for (; copied < len; copied += chunk) {
                Seg seg = allocSeg();
                chunk = Math.min(len - copied, 1200);
                // copied already includes the top-up, so seq stays contiguous: a 1000-byte tail
                // plus 1500 bytes adds 200, then 1200 at sndEnd + 200, then 100.
                seg.seq = sndEnd + copied;
                seg.len = chunk;
                System.arraycopy(src, off + copied, seg.data, 0, chunk);
                segPush(seg);
            }
            sndEnd += copied;
            sndBufBytes += copied;
            dataSent += copied;
            // All of len is always taken; the caller must bound it.
            return copied;
        }

        void flightPush(Seg seg) {
            seg.prev = flightTail;
            seg.next = null;
            if (flightTail != null) {
                flightTail.next = seg;
            } else {
                flightHead = seg;
            }
            flightTail = seg;
        }

        void flightRemove(Seg seg) {
            // seg must be in the list; a null prev means it is the head.
            if (seg.prev != null) {
                seg.prev.next = seg.next;
            } else {
                flightHead = seg.next;
            }
            if (seg.next != null) {
                seg.next.prev = seg.prev;
            } else {
                flightTail = seg.prev;
            }
            seg.next = null;
            seg.prev = null;
        }
    }
}
