/*
 * Reorders and reassembles frames that arrive as numbered datagram pieces, rebuilds single lost
 * pieces from XOR parity, and hands finished frames to an Out callback in frame-number order.
 * onPiece checks each piece, tracks the sender epoch and the 32-bit frame counter, and files the
 * piece in a per-number Frame. It then calls poll, which delivers complete frames, gives up on
 * overdue ones and asks for repairs through nacks, frame-lost notices and key-frame requests.
 * After any loss, delivery waits for the next key frame. streamFrame reports frames that reached
 * the caller another way; the shared last-delivered timestamp decides which source is fresher and
 * can put the object into a passive state. nextDue tells the caller when poll next has work, and
 * static helpers seal and open datagrams with Crypto.Gcm and build control payloads.
 */
package com.selraren.gtwall;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class DgramReasm {
    static final String KEY_LABEL = "gtwall-dgram/v1";
    /**
     * Channel or message type codes; cursor() checks a message's first byte against CURSOR.
     */
    static final int CH_PROBE = 0;
    static final int CH_MEDIA = 1;
    static final int AUDIO = 2;
    static final int CURSOR = 3;
    static final int TILE = 4;

    /**
     * First header byte of every piece, since validHead rejects anything else; the CTL_ values are
     * first bytes of payloads built by ctl() and ack().
     */
    static final int VFRAG = 0x01;
    static final int CTL_NACK = 0x05;
    static final int CTL_FLOST = 0x06;
    static final int CTL_ACK = 0x07;
    static final int CTL_COPIES = 2;
    /**
     * Millisecond timers: FLOST_REPEAT_MS spaces repeated frame-lost notices, KEY_ASK_MS spaces
     * key-frame requests, KEEP_MS caps a frame's life after its first piece, and TS_FRESH_MS is
     * how long the last delivered timestamp blocks older frames.
     */
    static final long FLOST_REPEAT_MS = 500;
    static final long KEY_ASK_MS = 2000;
    static final long STALE_MS = 1000;
    static final long KEEP_MS = 500;
    static final long TS_FRESH_MS = 1000;

    /**
     * A piece header is HEAD bytes: type, epoch, 32-bit frame number, 16-bit index, 16-bit total,
     * flags and parity group size.
     */
    static final int HEAD = 12, SEAL_OVERHEAD = 24, PLAIN_MAX = 1176;
    static final int FLAG_KEY = 0x01, FLAG_PARITY = 0x02;
    /**
     * MAX_FRAMES caps pending frames in prune, MAX_PIECES caps a frame's total, and MAX_JUMP is
     * the frame-number distance that forces a resync.
     */
    static final int MAX_FRAMES = 256, MAX_PIECES = 8192, MAX_JUMP = 128;
    /**
     * Gaps of GAP_MAX or more don't feed the gap average, turn() never exceeds TURN_MAX, and nack
     * turnaround samples above TURN_SAMPLE_MAX are ignored.
     */
    static final long GAP_MAX = 200, TURN_MAX = 200, TURN_SAMPLE_MAX = 1000;
    /**
     * A frame with more than NACK_MAX_PIECES holes is nacked whole, and each frame is nacked at
     * most NACK_TIMES times.
     */
    static final int NACK_MAX_PIECES = 600, NACK_TIMES = 3;
    static final long WINDOW_MAX = 30;

    /**
     * Receives every output: finished frames with their key flag, repair requests naming the first
     * n entries of missing, frame-lost notices with a 32-bit number, and key-frame requests.
     */
    interface Out {
        void frame(byte[] frame, boolean key);
        void nack(long num, int[] missing, int n);
        void flost(long num);
        void keyframe();
    }

    /**
     * Transport for sendCtl: a return of 1 counts as sent, and a negative value stops further
     * copies.
     */
    interface Send {
        int send(byte[] data, int off, int len);
    }

    /**
     * Serial-number comparison modulo 2^16: a is newer when it lies 1 to 32767 steps ahead of b,
     * so a=2 and b=65535 give d=3 and a counts as newer across the wrap.
     */
    static boolean newer16(int a, int b) {
        int d = (a - b) & 0xFFFF;
        return d >= 1 && d <= Short.MAX_VALUE;
    }

    /**
     * Same test modulo 2^32, used for frame timestamps; a must be 1 to 2^31-1 steps ahead.
     */
    static boolean newer32(long a, long b) {
        long d = (a - b) & 0xFFFFFFFFL;
        return d >= 1 && d < 0x80000000L;
    }

    /**
     * Same test for the 8-bit epoch: a=0 and b=255 give d=1, so a is newer, while a=200 and b=50
     * give d=150, so it is not.
     */
    static boolean newerEpoch(int a, int b) {
        int d = (a - b) & 0xFF;
        return d >= 1 && d <= Byte.MAX_VALUE;
    }

    static byte[] key(byte[] msg) {
        return Crypto.hmac(msg, Crypto.utf8(KEY_LABEL));
    }

    /**
     * Expects an 8-byte frame number followed by ciphertext; the number fills bytes 4..11 of a
     * 12-byte nonce whose first four bytes stay zero, matching seal. Lengths below SEAL_OVERHEAD
     * plus one byte, slices out of range, failed opens and empty plaintexts all return null rather
     * than throwing.
     */
    static byte[] open(Crypto.Gcm g, byte[] dgram, int off, int len) {
        if (g == null || dgram == null || off < 0 || len < 25 || off > dgram.length - len) return null;
        byte[] nonce = new byte[12];
        System.arraycopy(dgram, off, nonce, 4, 8);
        try {
            byte[] p = g.open(nonce, dgram, off + 8, len - 8);
            return p == null || p.length < 1 ? null : p;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Builds the nonce from num the same way open reads it back and prefixes the output with num;
     * the buffer allows SEAL_OVERHEAD extra bytes and is trimmed if the cipher writes fewer.
     */
    static byte[] seal(Crypto.Gcm g, long num, byte[] plain, int off, int len)
            throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        Crypto.putU64(nonce, 4, num);
        byte[] out = new byte[len + SEAL_OVERHEAD];
        Crypto.putU64(out, 0, num);
        int n = g.seal(nonce, plain, off, len, out, 8) + 8;
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    /**
     * Layout is a type byte, the low 32 bits of num, then n 16-bit values, so n=3 gives 5+6=11
     * bytes; only the first n entries of vals are read.
     */
    static byte[] ctl(int type, long num, int[] vals, int n) {
        byte[] p = new byte[5 + n * 2];
        p[0] = (byte) type;
        Crypto.putU32(p, 1, num & 0xFFFFFFFFL);
        for (int i = 0; i < n; i++) Crypto.putU16(p, 5 + i * 2, vals[i]);
        return p;
    }

    static byte[] ack(long num) {
        byte[] p = new byte[5];
        p[0] = (byte) CTL_ACK;
        Crypto.putU32(p, 1, num & 0xFFFFFFFFL);
        return p;
    }

    /**
     * Returns how many of the CTL_COPIES sends the transport reported as 1; other non-negative
     * results neither count nor stop the loop, and payloads over PLAIN_MAX return -1 without
     * sending.
     */
    static int sendCtl(Send out, byte[] p) {
        if (p.length > PLAIN_MAX) return -1;
        int sent = 0;
        for (int i = 0; i < CTL_COPIES; i++) {
            int r = out.send(p, 0, p.length);
            if (r == 1) sent++;
            else if (r < 0) break;
        }
        return sent;
    }

    /**
     * Guards Frame.add, which reads these fields unchecked: at least one payload byte after HEAD,
     * and a total of 1..MAX_PIECES. For a parity piece the index is a group number, valid while
     * index*group < total, so total=10 and group=4 allow 0, 1 and 2, matching the parity array
     * length (10+3)/4=3.
     */
    static boolean validHead(byte[] p, int off, int len) {
        if (p == null || off < 0 || len <= HEAD || off > p.length - len) return false;
        if ((p[off] & 0xFF) != VFRAG) return false;
        int index = Crypto.u16(p, off + 6), total = Crypto.u16(p, off + 8);
        int flags = p[off + 10], group = p[off + 11] & 0xFF;
        if (total < 1 || total > MAX_PIECES) return false;
        if ((flags & FLAG_PARITY) == 0) return index < total;
        return group >= 2 && (long) index * group < total;
    }

    /**
     * A cursor message is the CURSOR byte followed by three 16-bit values; shorter input or
     * another type gives null.
     */
    static int[] cursor(byte[] p, int off, int len) {
        if (p == null || len < 7 || off < 0 || off > p.length - len) return null;
        if ((p[off] & 0xFF) != CURSOR) return null;
        return new int[]{Crypto.u16(p, off + 1), Crypto.u16(p, off + 3), Crypto.u16(p, off + 5)};
    }

    /**
     * Finds "key": and parses the run of number characters directly after it; a null input, a
     * missing key, a space after the colon or an unparsable run all yield -1.
     */
    static double num(String json, String key) {
        if (json == null) return -1;
        String pat = "\"" + key + "\":";
        int i = json.indexOf(pat);
        if (i < 0) return -1;
        int j = i + pat.length(), k = j;
        String ok = "+-.0123456789eE";
        while (k < json.length() && ok.indexOf(json.charAt(k)) >= 0) k++;
        try { return Double.parseDouble(json.substring(j, k)); }
        catch (NumberFormatException e) { return -1; }
    }

    /**
     * Collects the pieces of one frame number. The first accepted piece fixes count, group and
     * key; data holds payloads by index, parity holds one XOR piece per group, and have counts the
     * data pieces present, recovered ones included.
     */
    static final class Frame {
        final long num;
        boolean key, seen;
        int count, group, have, recovered, nacks;
        /**
         * Highest data index received or recovered, -1 before any; drives the tail hold in
         * nackPass and nextDue.
         */
        int maxDataIndex = -1;
        long ts = -1;
        byte[][] data, parity;
        long firstAt, lastAt, nackAt;
        /**
         * Set by each nack, so the next data piece of this frame yields one turnaround sample.
         */
        boolean turnDue;

        /**
         * Placeholders from noteGaps and adoptKey are built this way and stay unseen until a piece
         * arrives.
         */
        Frame(long n, long now) { num = n; firstAt = lastAt = now; }

        boolean complete() { return seen && have == count; }

        /**
         * Returns 1 for a new piece, 0 for a duplicate, and -1 when the piece contradicts the
         * layout fixed by the first piece or names a parity group that does not exist. With tryFec
         * set, the touched group is retried at once, so the piece that completes a group also
         * restores its one missing member.
         */
        int add(byte[] p, int off, int len, long now, boolean tryFec) {
            int index = Crypto.u16(p, off + 6), total = Crypto.u16(p, off + 8);
            int flags = p[off + 10], group = p[off + 11] & 0xFF;
            boolean isParity = (flags & FLAG_PARITY) != 0, key = (flags & FLAG_KEY) != 0;
            if (!seen) {
                seen = true; count = total; this.group = group; this.key = key;
                data = new byte[total][];
                parity = group >= 2 ? new byte[(total + group - 1) / group][] : null;
            } else if (total != count || group != this.group || key != this.key) return -1;

            // Payload without the header is copied, so later changes to p do not alter stored
            // pieces.
            byte[] piece = Arrays.copyOfRange(p, off + HEAD, off + len);
            int touched;
            if (isParity) {
                if (parity == null || index >= parity.length) return -1;
                if (parity[index] != null) return 0;
                parity[index] = piece;
                touched = index;
            } else {
                if (data[index] != null) return 0;
                data[index] = piece;
                have++;
                if (index > maxDataIndex) maxDataIndex = index;
                if (index == 0) noteTs();
                // -1 when the frame has no parity groups, which skips recovery below.
                touched = this.group >= 2 ? index / this.group : -1;
            }
            lastAt = now;
            if (tryFec && touched >= 0) fec(touched);
            return 1;
        }

        /**
         * The timestamp sits at bytes 6..9 of the first data piece, the same offset deliver reads
         * from the assembled frame.
         */
        private void noteTs() {
            if (data[0] != null && data[0].length >= 10) ts = Crypto.u32(data[0], 6);
        }

        /**
         * Works only when the group has parity and exactly one hole. The parity payload carries
         * the XOR of the group's piece lengths in two bytes and the XOR of their bytes after that,
         * so XOR-ing in every survivor leaves the lost piece; a survivor of length 100 and a
         * length field of 52 give 52^100 = 80, and acc is cut to 80 bytes.
         */
        boolean fec(int group) {
            if (parity == null || group < 0 || group >= parity.length || parity[group] == null) return false;
            // The last group may be short, so end stops at count.
            int start = group * this.group, end = Math.min(count, start + this.group), lost = -1;
            for (int i = start; i < end; i++) {
                if (data[i] != null) continue;
                if (lost >= 0) return false;
                lost = i;
            }
            if (lost < 0) return false;
            byte[] par = parity[group];
            if (par.length < 3) return false;
            int len = Crypto.u16(par, 0);
            byte[] acc = Arrays.copyOfRange(par, 2, par.length);
            for (int i = start; i < end; i++) {
                if (i == lost) continue;
                byte[] d = data[i];
                // A survivor longer than the parity payload cannot have been covered by it.
                if (d.length > acc.length) return false;
                len ^= d.length;
                for (int j = 0; j < d.length; j++) acc[j] ^= d[j];
            }
            // The derived length must be at least 1 and fit the XOR buffer.
            if (len < 1 || len > acc.length) return false;
            data[lost] = len == acc.length ? acc : Arrays.copyOf(acc, len);
            have++; recovered++;
            if (lost > maxDataIndex) maxDataIndex = lost;
            if (lost == 0) noteTs();
            return true;
        }

        /**
         * One recovery attempt per group, returning how many pieces were restored.
         */
        int fecAll() {
            int n = 0;
            if (parity != null) for (int g = 0; g < parity.length; g++) if (fec(g)) n++;
            return n;
        }

        int[] missing() {
            return missingThrough(count - 1);
        }

        /**
         * Clamps limit to the last index; at most count-have holes exist, so the scan stops once
         * all are found, and an unseen placeholder gives an empty array.
         */
        int[] missingThrough(int limit) {
            if (!seen) return new int[0];
            limit = Math.min(count - 1, limit);
            if (limit < 0) return new int[0];
            int n = count - have, out = 0;
            int[] r = new int[n];
            for (int i = 0; i <= limit && out < n; i++) if (data[i] == null) r[out++] = i;
            return out == n ? r : Arrays.copyOf(r, out);
        }

        /**
         * deliver only reaches this for complete frames; a null piece would throw here.
         */
        byte[] assemble() {
            int n = 0;
            for (int i = 0; i < count; i++) n += data[i].length;
            byte[] out = new byte[n];
            int at = 0;
            for (int i = 0; i < count; i++) {
                System.arraycopy(data[i], 0, out, at, data[i].length);
                at += data[i].length;
            }
            return out;
        }
    }

    /**
     * Keyed by unwrapped 64-bit frame number, so headMap and tailMap around next split older
     * frames from current ones.
     */
    private final TreeMap<Long, Frame> frames = new TreeMap<>();
    private final Out out;
    private int epoch = -1;
    /**
     * passive: pieces are still stored but nothing is delivered, nacked or reported; waitKey:
     * delivery waits for a key frame; used: a datagram frame has been delivered.
     */
    private boolean passive, waitKey = true, used;
    /**
     * next is the number poll delivers next and maxSeen the highest seen; waitSince, flostAt and
     * keyAskAt are times; -1 means unset for each.
     */
    private long next = -1, maxSeen = -1, waitSince = -1, flostAt = -1, keyAskAt = -1;
    /**
     * Highest frame number known to be undeliverable, reported by waitPass in frame-lost notices.
     */
    private long unusable = -1;
    /**
     * Timestamp, time and path (datagram or stream) of the last frame delivered by either path.
     */
    private long lastTs, lastTsAt;
    private boolean haveTs, lastDgram;
    private long lastPieceNum, lastPieceAt;
    private boolean havePiece;
    /**
     * Eight times the smoothed gap between consecutive pieces of one frame, scaled to stay in
     * integers.
     */
    private long gap8;
    private double rtt = 100, rttMin = 20;
    /**
     * Eight times the smoothed delay from a nack to the next data piece of that frame; 0 until the
     * first sample.
     */
    private long turn8;

    long statFrames, statKeys, statPieces, statDup, statFec, statNacks, statFlost;
    long statNackRepeats, statNackPieces, statNackWhole;
    long statLost, statDropped, statStale, statStreamStale, statLate, statOld, statBad;
    long statEpochs, statPassive, statReactivate, statKeyAsks, statResync;

    DgramReasm(Out out) { this.out = out; }

    int epoch() { return epoch; }
    boolean passive() { return passive; }
    boolean waitingKey() { return waitKey; }
    int pending() { return frames.size(); }

    /**
     * Non-positive inputs keep the previous estimate.
     */
    void setRtt(double smoothMs, double minMs) {
        if (smoothMs > 0) rtt = smoothMs;
        if (minMs > 0) rttMin = minMs;
    }

    /**
     * How long a frame may wait after its last piece before poll gives it up: twice turn() plus 40
     * ms, kept within 80..250, so turn()=100 gives 240 and turn()=20 gives 80.
     */
    long deadline() {
        return Math.min(250, Math.max(80, Math.round(turn() * 2 + 40)));
    }

    /**
     * Quiet time before a frame's first nack: about twice the mean piece gap (gap8/4) plus one, at
     * least max(5, rttMin/4) and at most WINDOW_MAX. With rttMin=20 and a 3 ms gap (gap8 near 24)
     * this is max(5, 7) = 7 ms.
     */
    long window() {
        long floor = Math.max(5, Math.round(rttMin / 4));
        long learned = gap8 / 4 + 1;
        return Math.min(WINDOW_MAX, Math.max(floor, learned));
    }

    double turn() {
        return Math.min(TURN_MAX, Math.max(rtt, turn8 / 8));
    }

    /**
     * Only gaps within the same frame count, so pauses between frames don't inflate window(); gap8
     * += gap - gap8/8 is a 1/8-weight moving average.
     */
    private void notePiece(long num, long now) {
        if (havePiece && lastPieceNum == num) {
            long gap = now - lastPieceAt;
            if (gap >= 0 && gap < GAP_MAX) gap8 += gap - gap8 / 8;
        }
        havePiece = true;
        lastPieceNum = num;
        lastPieceAt = now;
    }

    /**
     * The first sample seeds turn8 at eight times its value; later ones blend in at weight 1/8.
     */
    private void noteTurn(Frame f, long now) {
        if (!f.turnDue) return;
        f.turnDue = false;
        long sample = now - f.nackAt;
        if (sample >= 0 && sample <= TURN_SAMPLE_MAX) turn8 = turn8 == 0 ? sample * 8 : turn8 + sample - turn8 / 8;
    }

    void onPiece(byte[] p, int off, int len, long now) {
        if (!validHead(p, off, len)) { statBad++; return; }
        int e = p[off + 1] & 0xFF;
        // A newer epoch resets everything, while pieces from any other epoch are counted and
        // ignored.
        if (epoch < 0 || newerEpoch(e, epoch)) startEpoch(e, now);
        else if (e != epoch) { statOld++; return; }
        statPieces++;

        long num = unwrap(Crypto.u32(p, off + 2));
        // Numbers below next were already delivered or given up.
        if (next >= 0 && num < next) { statLate++; return; }
        long far = next >= 0 ? next : maxSeen;
        // A jump of MAX_JUMP or more from the reference clears all state; with next and maxSeen
        // back at -1 the number is unwrapped afresh.
        if (far >= 0 && Math.abs(num - far) >= MAX_JUMP) { statResync++; resync(now); num = unwrap(Crypto.u32(p, off + 2)); }

        Frame f = frames.get(num);
        boolean created = f == null;
        if (created) f = new Frame(num, now);
        int before = f.recovered;
        // The frame enters the map only after add accepted the piece, so a rejected first piece
        // leaves no empty entry.
        int ret = f.add(p, off, len, now, true);
        if (ret < 0) { statBad++; return; }
        if (created) frames.put(num, f);
        if (ret == 0) { statDup++; return; }
        else {
            statFec += f.recovered - before;
            // Parity pieces don't feed the gap or turnaround estimates.
            if ((p[off + 10] & FLAG_PARITY) == 0) { notePiece(num, now); noteTurn(f, now); }
            if (waitKey && waitSince < 0) waitSince = now;
            // A forward jump creates unseen placeholders for skipped numbers so they can be nacked
            // and later lost.
            if (num > maxSeen) { noteGaps(num, now); maxSeen = num; }
            // Passive mode ends as soon as a frame here carries a timestamp newer than the last
            // delivery.
            if (passive && f.ts >= 0 && newerTs(f.ts, f.key, true)) reactivate(now);
        }
        prune(now);
        poll(now);
    }

    /**
     * Rejects, without any change, a ts that is not newer than a recent delivery once datagram
     * frames have been used. Otherwise ts becomes the last delivery; pending frames with a known
     * timestamp that is not newer are dropped, and if none is newer the object turns passive, else
     * it waits for a fresh key frame.
     */
    boolean streamFrame(long ts, boolean key, long now) {
        if (used && !canDeliver(ts, key, false, now)) { statStreamStale++; return false; }
        noteDelivered(ts, false, now);
        if (epoch >= 0) {
            if (passive) return true;
            boolean saw = false, dropped = false;
            Iterator<Frame> it = frames.values().iterator();
            while (it.hasNext()) {
                Frame f = it.next();
                // Frames without piece 0 have no timestamp, so they neither count as newer nor get
                // dropped.
                if (f.ts < 0) continue;
                if (newerTs(f.ts, f.key, true)) saw = true;
                else {
                    it.remove();
                    statDropped++;
                    dropped = true;
                }
            }
            if (!saw) {
                passive = true;
                statPassive++;
            } else if (dropped) {
                waitKey = true;
                next = -1;
                waitSince = now;
                flostAt = -1;
                unusable = -1;
            }
        }
        return true;
    }

    /**
     * Once TS_FRESH_MS passes without a delivery, lower timestamps are accepted again.
     */
    private boolean canDeliver(long ts, boolean key, boolean dgram, long now) {
        if (!haveTs || now - lastTsAt > TS_FRESH_MS) return true;
        return newerTs(ts, key, dgram);
    }

    /**
     * Equal timestamps pass for key frames or when the same path delivered the last one; otherwise
     * ts must be ahead in 32-bit wrap-around order.
     */
    private boolean newerTs(long ts, boolean key, boolean dgram) {
        if (!haveTs) return true;
        if (ts == lastTs) return key || dgram == lastDgram;
        return newer32(ts, lastTs);
    }

    private void noteDelivered(long ts, boolean dgram, long now) {
        lastTs = ts;
        lastTsAt = now;
        lastDgram = dgram;
        haveTs = true;
    }

    /**
     * While waiting, the first seen key frame at or after next is adopted; then the frame at next
     * is delivered if complete or lost once dueAt passes. The loop stops at a frame still in time,
     * a number with no entry, or after 1024 steps.
     */
    void poll(long now) {
        if (epoch < 0) return;
        // Passive mode only expires frames idle for two seconds.
        if (passive) { pruneIdle(now, 2000); return; }
        boolean ready = false;
        long deadline = deadline();
        for (int loop = 0; loop < 1024; loop++) {
            if (waitKey) {
                Frame key = firstKey();
                if (key == null) { ready = false; break; }
                if (next != key.num) adoptKey(key, now);
            }
            ready = next >= 0;
            if (!ready) break;
            Frame f = frames.get(next);
            if (f == null) break;
            if (f.complete()) {
                frames.remove(next++);
                deliver(f, now);
            } else if (now >= dueAt(f, deadline)) {
                lose(f, now);
            } else break;
        }
        // nack while a frame is expected, otherwise keep asking for a key frame
        if (ready) nackPass(now);
        else if (waitKey) waitPass(now);
    }

    /**
     * Earliest time poll has work, or Long.MAX_VALUE when nothing is scheduled. The live branch
     * mirrors dueAt and nackPass; the waiting branch mirrors waitPass, with the first notice a
     * deadline after waiting began, repeats every FLOST_REPEAT_MS, and key requests KEY_ASK_MS
     * apart.
     */
    long nextDue(long now) {
        if (epoch < 0 || passive) return Long.MAX_VALUE;
        if (live()) {
            long deadline = deadline(), win = window(), nackGap = win + Math.round(turn());
            long due = Long.MAX_VALUE;
            for (Frame f : frames.tailMap(next, true).values()) {
                if (f.complete()) continue;
                if (f.num == next) due = Math.min(due, dueAt(f, deadline));
                // the newest frame may wait longer for its trailing pieces
                boolean tailHold = f.seen && f.count > 6 && f.have >= 6 && f.num == maxSeen
                        && f.maxDataIndex >= 0 && f.maxDataIndex < f.count - 1;
                // Example: count=40 and maxDataIndex=29 leave 10 pieces, giving 10/2+20 = 25 ms,
                // then at least the window.
                long tail = tailHold ? Math.max(win, Math.min(45, (f.count - 1 - f.maxDataIndex) / 2 + 20)) : win;
                // Holes below the newest piece are due on the normal window.
                if (tailHold && f.missingThrough(f.maxDataIndex).length > 0) tail = win;
                if (f.nacks == 0) due = Math.min(due, f.lastAt + tail);
                else if (f.nacks < NACK_TIMES) due = Math.min(due, Math.max(f.nackAt + nackGap, f.lastAt + tail));
            }
            return due;
        }
        // Nothing scheduled: not waiting, or waiting with no frame seen, no loss known and no
        // notice sent.
        if (!waitKey || waitSince < 0 || flostAt < 0 && maxSeen < 0 && unusable < 0) return Long.MAX_VALUE;
        long due = flostAt < 0 ? waitSince + deadline() : flostAt + FLOST_REPEAT_MS;
        if (flostAt >= 0) due = Math.min(due, Math.max(waitSince + KEY_ASK_MS, keyAskAt >= 0 ? keyAskAt + KEY_ASK_MS : 0));
        return due;
    }

    /**
     * True when poll would nack rather than wait: next is set and either a key was adopted or the
     * frame at next is a seen key frame.
     */
    private boolean live() {
        if (next < 0) return false;
        if (!waitKey) return true;
        Frame f = frames.get(next);
        return f != null && f.seen && f.key;
    }

    private void startEpoch(int e, long now) {
        epoch = e;
        passive = false;
        keyAskAt = -1;
        statEpochs++;
        resync(now);
    }

    /**
     * The next piece rebuilds numbering through unwrap, since next and maxSeen are back at -1.
     */
    private void resync(long now) {
        statDropped += frames.size();
        frames.clear();
        waitKey = true;
        next = -1;
        maxSeen = -1;
        waitSince = now;
        flostAt = -1;
        unusable = -1;
    }

    /**
     * Keeps only seen frames whose timestamp is unknown or newer than the last delivery, restarts
     * their timers and nack counts, and waits for a key frame.
     */
    private void reactivate(long now) {
        passive = false;
        statReactivate++;
        Iterator<Frame> it = frames.values().iterator();
        while (it.hasNext()) {
            Frame f = it.next();
            if (!f.seen || f.ts >= 0 && !newerTs(f.ts, f.key, true)) { it.remove(); statDropped++; }
            else {
                f.firstAt = now;
                f.lastAt = now;
                f.nacks = 0;
                f.turnDue = false;
            }
        }
        waitKey = true;
        next = -1;
        waitSince = now;
        flostAt = -1;
        unusable = -1;
    }

    private void noteGaps(long before, long now) {
        if (next < 0) return;
        // Starts at next or just after maxSeen, whichever is later, and stops before the new
        // number.
        for (long g = Math.max(next, maxSeen + 1); g < before; g++) {
            if (!frames.containsKey(g)) frames.put(g, new Frame(g, now));
        }
    }

    private Frame firstKey() {
        Map<Long, Frame> m = next >= 0 ? frames.tailMap(next, true) : frames;
        for (Frame f : m.values()) if (f.seen && f.key) return f;
        return null;
    }

    /**
     * Removes every earlier frame through the headMap view, raises unusable for seen ones, and
     * fills placeholders for any gap up to maxSeen.
     */
    private void adoptKey(Frame key, long now) {
        Map<Long, Frame> old = frames.headMap(key.num, false);
        for (Frame f : old.values()) {
            statDropped++;
            if (f.seen) unusable = Math.max(unusable, f.num);
        }
        old.clear();
        next = key.num;
        for (long n = key.num + 1; n <= maxSeen; n++) if (!frames.containsKey(n)) frames.put(n, new Frame(n, now));
    }

    private void deliver(Frame f, long now) {
        byte[] frame = f.assemble();
        // Under 12 bytes there is no timestamp at bytes 6..9, so the frame counts as lost; so does
        // one not newer than the last delivery.
        if (frame.length < 12) { statBad++; markLost(f.num, now); return; }
        long ts = Crypto.u32(frame, 6);
        if (!canDeliver(ts, f.key, true, now)) { statStale++; markLost(f.num, now); return; }
        noteDelivered(ts, true, now);
        used = true;
        statFrames++;
        if (f.key) statKeys++;
        // The first delivery after a loss ends key waiting and clears the loss-reporting state.
        if (waitKey) {
            waitKey = false;
            waitSince = -1;
            flostAt = -1;
            unusable = -1;
        }
        out.frame(frame, f.key);
    }

    private void lose(Frame f, long now) {
        frames.remove(f.num);
        if (next <= f.num) next = f.num + 1;
        markLost(f.num, now);
    }

    private void markLost(long num, long now) {
        statLost++;
        // waitSince keeps its earlier value when waiting was already on.
        if (!waitKey) { waitKey = true; waitSince = now; }
        unusable = Math.max(unusable, num);
        sendFlost(num, now);
    }

    /**
     * flostAt drives the repeat interval in waitPass and nextDue.
     */
    private void sendFlost(long num, long now) {
        statFlost++;
        flostAt = now;
        out.flost(num & 0xFFFFFFFFL);
    }

    /**
     * The first nack for a frame is due a window after its last piece; later ones also need window
     * plus turn since the previous nack. An unseen placeholder, or a frame with more than
     * NACK_MAX_PIECES holes, is requested whole with n=0.
     */
    private void nackPass(long now) {
        long win = window(), nackGap = win + Math.round(turn());
        for (Frame f : frames.tailMap(next, true).values()) {
            if (f.complete()) continue;
            if (f.nacks >= NACK_TIMES) continue;
            // the newest frame may wait longer for its trailing pieces
            boolean tailHold = f.seen && f.count > 6 && f.have >= 6 && f.num == maxSeen
                    && f.maxDataIndex >= 0 && f.maxDataIndex < f.count - 1;
            long hold = tailHold ? Math.max(win, Math.min(45, (f.count - 1 - f.maxDataIndex) / 2 + 20)) : win;
            // During a tail hold only holes below the newest piece are asked for until dueMax,
            // then the full list.
            int[] miss = tailHold ? f.missingThrough(f.maxDataIndex) : null;
            long tail = miss != null && miss.length > 0 ? win : hold;
            long due = f.nacks == 0 ? f.lastAt + tail : Math.max(f.nackAt + nackGap, f.lastAt + tail);
            long dueMax = f.nacks == 0 ? f.lastAt + hold : Math.max(f.nackAt + nackGap, f.lastAt + hold);
            if (now < due) continue;
            if (!f.seen) miss = new int[0];
            else if (!tailHold || now >= dueMax) miss = f.missing();
            if (f.seen && miss.length == 0) continue;
            int send = miss.length > NACK_MAX_PIECES ? 0 : miss.length;
            statNacks++;
            if (f.nacks > 0) statNackRepeats++;
            statNackPieces += send;
            if (send == 0) statNackWhole++;
            f.nacks++;
            f.nackAt = now;
            f.turnDue = true;
            out.nack(f.num & 0xFFFFFFFFL, miss, send);
        }
    }

    /**
     * Lost a deadline after the last piece but no later than KEEP_MS after the first: deadline
     * 240, firstAt 0 and lastAt 400 give min(640, 500) = 500.
     */
    private static long dueAt(Frame f, long deadline) {
        return Math.min(f.lastAt + deadline, f.firstAt + KEEP_MS);
    }

    private void waitPass(long now) {
        if (waitSince < 0) return;
        pruneIdle(now, 1000);
        // Everything seen so far stays unusable until a key frame is delivered.
        if (maxSeen > unusable) unusable = maxSeen;
        if (flostAt < 0) {
            // The first notice needs a known frame number and waits one deadline after waiting
            // began; repeats send 0 when none is known.
            if (unusable >= 0 && now - waitSince >= deadline()) sendFlost(unusable, now);
        }
        else if (now - flostAt >= FLOST_REPEAT_MS) sendFlost(Math.max(unusable, 0), now);
        // Key-frame requests start only after a notice has gone out and two seconds of waiting,
        // then repeat every KEY_ASK_MS.
        if (flostAt >= 0 && now - waitSince >= KEY_ASK_MS &&
                (keyAskAt < 0 || now - keyAskAt >= KEY_ASK_MS)) {
            keyAskAt = now;
            statKeyAsks++;
            out.keyframe();
        }
    }

    /**
     * Removes the lowest numbers until at most MAX_FRAMES remain. If that frame is the one being
     * waited on while active, lose advances next and reports it; otherwise it is dropped quietly
     * and only raises unusable.
     */
    private void prune(long now) {
        while (frames.size() > MAX_FRAMES) {
            Frame f = frames.firstEntry().getValue();
            if (!passive && f.num == next && (!waitKey || (f.seen && f.key))) {
                lose(f, now);
                continue;
            }
            frames.remove(f.num);
            statDropped++;
            if (f.seen) unusable = Math.max(unusable, f.num);
        }
    }

    private void pruneIdle(long now, long idle) {
        Iterator<Frame> it = frames.values().iterator();
        while (it.hasNext()) {
            Frame f = it.next();
            // Unseen placeholders age from creation, seen frames from their last piece.
            if (now - (f.seen ? f.lastAt : f.firstAt) < idle) continue;
            it.remove();
            statDropped++;
            if (f.seen) unusable = Math.max(unusable, f.num);
        }
    }

    /**
     * Discards pending frames and loss timers at once; a newer timestamp arriving in onPiece can
     * reactivate.
     */
    void drawMode(long now) {
        if (epoch >= 0 && !passive) {
            passive = true;
            statPassive++;
            statDropped += frames.size();
            frames.clear();
            flostAt = -1;
            keyAskAt = -1;
        }
    }

    /**
     * Expands a 32-bit number to the 64-bit value nearest the reference (next, else maxSeen) by
     * adding the signed 32-bit difference; low bits 0xFFFFFFFE and low32 1 give +3. With no
     * reference an offset of 2^32 keeps later steps back across zero positive.
     */
    private long unwrap(long low32) {
        long ref = next >= 0 ? next : maxSeen;
        if (ref < 0) return low32 + 0x100000000L;
        return ref + (int) (low32 - (ref & 0xFFFFFFFFL));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark in the rtt fields; turn is rounded and w is the
     * current window.
     */
    String statsJson() {
        return String.format(Locale.ROOT,
                "{\"epoch\":%d,\"frames\":%d,\"keys\":%d,\"pieces\":%d,\"dup\":%d,\"late\":%d," +
                        "\"old\":%d,\"bad\":%d,\"fec\":%d,\"nacks\":%d,\"nackRepeats\":%d," +
                        "\"nackPieces\":%d,\"nackWhole\":%d,\"flost\":%d,\"lost\":%d,\"dropped\":%d,\"stale\":%d," +
                        "\"streamStale\":%d,\"epochs\":%d,\"passive\":%s,\"passives\":%d,\"reactivated\":%d," +
                        "\"resync\":%d,\"keyAsks\":%d,\"waitKey\":%s,\"pending\":%d,\"rtt\":%.1f," +
                        "\"rttMin\":%.1f,\"w\":%d,\"gap8\":%d,\"turn\":%d,\"turn8\":%d}",
                epoch, statFrames, statKeys, statPieces, statDup, statLate, statOld, statBad, statFec,
                statNacks, statNackRepeats, statNackPieces, statNackWhole, statFlost, statLost, statDropped,
                statStale, statStreamStale, statEpochs, passive, statPassive, statReactivate, statResync,
                statKeyAsks, waitKey, frames.size(), rtt, rttMin, window(), gap8, Math.round(turn()), turn8);
    }
}
