/*
 * Reassembles messages that arrive as fragment tiles parsed by DrawFormat, and hands each
 * completed message to the Host as one batch: its fragments joined in index order. push stores
 * fragments, records skipped message ids as missing, and rebuilds a single lost fragment per group
 * from XOR parity. It then asks the host to schedule a wakeup. tick sends at most two NACKs per
 * pending message and drops messages older than the deadline. Finished ids go into a bounded done
 * set, so late repeats of them are only counted as duplicates.
 */
package com.selraren.gtwall;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DrawReassembly {
    /**
     * The 5-argument deliver falls back to the 4-argument one, so an implementation that ignores
     * timestamps only needs the shorter form.
     */
    interface Host {
        long now(); void schedule(long ms);
        void deliver(int gen, long msg, byte[] batch, boolean lastOfGen);
        default void deliver(int gen, long msg, byte[] batch, boolean lastOfGen, long timestamp) {
            deliver(gen, msg, batch, lastOfGen);
        }
        void nack(long msg, int[] missing);
    }
    /**
     * Per-message state. first is the arrival time of the first fragment and drives the deadline;
     * last is the latest arrival and drives the first NACK. parity maps a group index to its
     * payload.
     */
    private static final class Open {
        final byte[][] frags;
        final long timestamp;
        final int gen, count, k; final long first;
        long last;
        int nacks; long nackAt;
        boolean lastOfBatch;
        final Map<Integer, byte[]> parity = new HashMap<>();
        Open(int gen, int count, int k, long now, long timestamp) { this.timestamp = timestamp; this.gen = gen; this.count = count; this.k = k; frags = new byte[count][]; first = last = now; }
        boolean complete() { for (byte[] f : frags) if (f == null) return false; return true; }
        int[] missing() { int n = 0; for (byte[] f : frags) if (f == null) n++; int[] r = new int[n]; int w = 0; for (int i = 0; i < frags.length; i++) if (frags[i] == null) r[w++] = i; return r; }
    }
    /**
     * A message id that was skipped over and has received no fragment yet; since starts its
     * deadline clock.
     */
    private static final class Missing { final long since; int nacks; long nackAt; Missing(long now) { since = now; } }
    static final int MAX_OPEN = 1024;
    static final int FIRST_GAP = 64;
    static final int SEEN_WINDOW = 4096;
    private final Host host;
    private final LinkedHashMap<Long, Open> open = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Missing> missing = new LinkedHashMap<>();
    private long high = -1;
    private final Set<Long> done = new HashSet<>();
    private final ArrayDeque<Long> doneOrder = new ArrayDeque<>();
    volatile double rtt = 40;
    /**
     * Removes msg from both tables and remembers it as done. The done set is evicted first-in
     * first-out once it holds more than SEEN_WINDOW ids.
     */
    private void finish(long msg) { open.remove(msg); missing.remove(msg); if (done.add(msg)) { doneOrder.addLast(msg); while (doneOrder.size() > SEEN_WINDOW) done.remove(doneOrder.removeFirst()); } }
    int frags, messages, duplicates, nacks, dropped, recovered;
    DrawReassembly(Host host) { this.host = host; }
    /**
     * With the default rtt of 40 this gives 10 ms, and it never drops below 5 ms.
     */
    double window() { return Math.max(5, rtt / 4.0); }
    /**
     * rtt 40 gives 40*1.5+30 = 90 ms; the result is clamped to the range 60 to 250 ms.
     */
    double deadline() { return Math.min(250, Math.max(rtt * 1.5 + 30, 60)); }
    void push(byte[] buf, int off, int len) {
        DrawFormat.Tile t = DrawFormat.parseTile(buf, off, len);  if (t == null) return; frags++;
        // Fragment indices must fall inside count; a parity tile needs at least the 2-byte length
        // header.
        if (t.count < 0 || t.index < 0 || (!t.parity && t.index >= t.count) || (t.parity && t.len < 2)) return;
        long now = host.now(), m = t.msg;
        if (done.contains(m)) { duplicates++; return; }
        boolean scheduleDeadline = false;
        // A low first message id means the earlier ids were lost: start counting from zero so they become gaps.
        if (high < 0 && m >= 1 && m <= FIRST_GAP) high = 0;
        if (high < 0) high = m;
        else if (DrawFormat.newer32(m, high)) {
            // Ids are 32-bit and wrap around. With high=10 and m=14, gap=3, so ids 11, 12 and 13
            // become Missing; gaps over 512 are not tracked.
            long gap = (m - high - 1) & 0xFFFFFFFFL;
            if (gap > 0 && gap <= 512) for (long s = 1; s <= gap; s++) { long ms = (high + s) & 0xFFFFFFFFL;
                if (!done.contains(ms) && !open.containsKey(ms) && missing.size() < MAX_OPEN) { missing.put(ms, new Missing(now)); scheduleDeadline = true; } }
            high = m;
        }
        if (scheduleDeadline) host.schedule(ceil(window()));
        missing.remove(m);
        Open st = open.get(m);
        if (st == null) { if (open.size() >= MAX_OPEN) return; st = new Open(t.gen, t.count, t.k, now, t.timestamp); open.put(m, st); }
        // A tile whose header disagrees with the first tile of its message is ignored rather than
        // mixed in.
        if (t.count != st.count || t.gen != st.gen || t.k != st.k || t.timestamp != st.timestamp) return;
        st.last = now; if (t.last) st.lastOfBatch = true;
        // The payload is copied because buf belongs to the caller and may be reused.
        byte[] data = new byte[t.len]; System.arraycopy(t.buf, t.off, data, 0, t.len);
        if (t.parity) st.parity.put(t.index, data);
        else if (st.frags[t.index] == null) st.frags[t.index] = data;
        recover(st);
        if (st.complete()) { int total = 0; for (byte[] f : st.frags) total += f.length;
            byte[] batch = new byte[total]; int at = 0;
            for (byte[] f : st.frags) { System.arraycopy(f, 0, batch, at, f.length); at += f.length; }
            // finish runs before deliver, so a fragment re-pushed during delivery already counts
            // as a duplicate.
            finish(m); messages++; host.deliver(st.gen, m, batch, st.lastOfBatch, st.timestamp); return; }
        host.schedule(ceil(window()));
    }
    // XOR parity per group of k fragments: the first two bytes carry the XOR of the fragment lengths.
    private void recover(Open st) {
        if (st.k < 2) return;
        for (Map.Entry<Integer, byte[]> pp : st.parity.entrySet()) {
            int group = pp.getKey();
            // Group g covers fragments g*k up to (g+1)*k-1, clipped to count. With k=4 and
            // count=10, group 2 covers only 8 and 9.
            if (group < 0 || (long) group * st.k >= st.count) continue;
            int start = group * st.k, end = (int) Math.min(st.count, (long) start + st.k), miss = -1, m = 0;
            for (int i = start; i < end; i++) if (st.frags[i] == null) { miss = i; m++; }
            // Only a group with exactly one fragment absent can be rebuilt from a single XOR
            // parity.
            if (m != 1) continue; byte[] parity = pp.getValue();
            if (parity.length < 2) continue;
            int missingLen = DrawFormat.u16(parity, 0);
            byte[] buf = new byte[parity.length - 2]; System.arraycopy(parity, 2, buf, 0, buf.length);
            for (int i = start; i < end; i++) if (st.frags[i] != null) { byte[] f = st.frags[i]; missingLen ^= f.length; for (int j = 0; j < f.length && j < buf.length; j++) buf[j] ^= f[j]; }
            // A negative or oversized length means the parity does not match the fragments
            // present, so nothing is written.
            if (missingLen < 0 || missingLen > buf.length) continue;
            byte[] out = new byte[missingLen]; System.arraycopy(buf, 0, out, 0, missingLen); st.frags[miss] = out; recovered++;
        }
    }
    void tick() {
        long now = host.now(); double w = window(), deadline = deadline();
        ArrayList<Long> expired = new ArrayList<>(); double next = Double.MAX_VALUE;
        for (Map.Entry<Long, Open> e : open.entrySet()) { long msg = e.getKey(); Open st = e.getValue();
            // An expired message first gets the NACKs it has not yet sent, up to two, and is then
            // dropped.
            if (now - st.first >= deadline) {
                while (st.nacks < 2) { sendNack(msg, st.missing()); st.nacks++; }
                dropped++; expired.add(msg); continue; }
            // The first NACK is due one window after the latest fragment; the second is due
            // rtt+window after the first. Nothing more is sent before the deadline.
            double due = st.nacks == 0 ? st.last + w : (st.nacks == 1 ? st.nackAt + rtt + w : Double.MAX_VALUE);
            if (now >= due) { st.nacks++; st.nackAt = now; sendNack(msg, st.missing());
                next = Math.min(next, st.nacks < 2 ? Math.min(now + rtt + w, st.first + deadline) : st.first + deadline); }
            else next = Math.min(next, Math.min(due, st.first + deadline)); }
        for (Map.Entry<Long, Missing> e : missing.entrySet()) { long msg = e.getKey(); Missing miss = e.getValue();
            if (now - miss.since >= deadline) {
                // An empty index list in the NACK stands for the whole message, since none of its
                // fragments are known.
                while (miss.nacks < 2) { sendNack(msg, new int[0]); miss.nacks++; }
                dropped++; expired.add(msg); continue; }
            double due = miss.nacks == 0 ? miss.since + w : (miss.nacks == 1 ? miss.nackAt + rtt + w : Double.MAX_VALUE);
            if (now >= due) { miss.nacks++; miss.nackAt = now; sendNack(msg, new int[0]);
                next = Math.min(next, miss.nacks < 2 ? Math.min(now + rtt + w, miss.since + deadline) : miss.since + deadline); }
            else next = Math.min(next, Math.min(due, miss.since + deadline)); }
        // Removal is deferred until after both loops because finish changes the maps being
        // iterated. The next wakeup is at least 1 ms away.
        for (long msg : expired) finish(msg); if (next < Double.MAX_VALUE) host.schedule(Math.max(1, ceil(next - now)));
    }
    private static long ceil(double v) { return (long) Math.ceil(v); }
    private void sendNack(long msg, int[] missing) { nacks++; host.nack(msg, missing); }
    /**
     * True when any open or missing message is seq itself or older than seq in 32-bit order.
     */
    boolean pendingUpTo(long seq) {
        for (long msg : open.keySet()) if (msg == seq || DrawFormat.newer32(seq, msg)) return true;
        for (long msg : missing.keySet()) if (msg == seq || DrawFormat.newer32(seq, msg)) return true;
        return false;
    }
    int openCount() { return open.size(); }
    int missingCount() { return missing.size(); }
    /**
     * rtt and the statistics counters keep their values across a reset.
     */
    void reset() { open.clear(); missing.clear(); done.clear(); doneOrder.clear(); high = -1; }
}
