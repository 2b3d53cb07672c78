/*
 * Collects pipeline performance statistics shared across threads: add() accumulates count, total
 * and maximum nanoseconds per stage index, and the draw and video Rings record when frames were
 * shown. reset() clears both rings and the stage totals and starts a new window at the current
 * time; json() snapshots everything into one object. Stage totals are guarded by the sumNs lock
 * and each Ring by its own monitor. Frame latency is recorded only once clockSet is true, using
 * clock as an offset.
 */
package com.selraren.gtwall;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绘制/视频管线性能计数：各阶段耗时累计（次数、总和、最大），以及绘制与视频各一个帧显示环，
 * 按需输出 JSON。
 */
final class DrawPerf {
    /**
     * Stage indices into STAGES and the three counter arrays; each value must match its name's
     * position in STAGES.
     */
    static final int QUEUE = 0, DECODE_L = 1, DECODE_J = 2, APPLY = 3, PRESENT = 4, TILE_QUEUE = 5,
            VIDEO_DECODE = 6, VIDEO_UPLOAD = 7;
    static final String[] STAGES = {"queue", "decodeL", "decodeJ", "apply", "present", "tileQueue",
            "videoDecode", "videoUpload"};

    static final Ring draw = new Ring(), video = new Ring();
    private static final long[] sumNs = new long[STAGES.length], maxNs = new long[STAGES.length],
            counts = new long[STAGES.length];
    /**
     * Offset subtracted together with the frame stamp from local time when computing latency.
     */
    static volatile long clock;
    static volatile boolean clockSet;

    private DrawPerf() {}

    static void add(int stage, long ns) {
        // sumNs is the lock for all three arrays, so json() reads consistent count, sum and max
        // triples.
        synchronized (sumNs) {
            sumNs[stage] += ns;
            counts[stage]++;
            if (ns > maxNs[stage]) maxNs[stage] = ns;
        }
    }

    static void reset() {
        long now = System.currentTimeMillis();
        draw.reset(now);
        video.reset(now);
        synchronized (sumNs) {
            Arrays.fill(sumNs, 0);
            Arrays.fill(maxNs, 0);
            Arrays.fill(counts, 0);
        }
    }

    /** 最近 4096 帧的显示时刻与延迟环。 */
    static final class Ring {
        private static final int N = 4096;
        private final long[] at = new long[N];
        private final int[] lat = new int[N];
        private int head, count;
        /**
         * lastStamp -1 means no frame accepted yet; repeats counts frames rejected as not
         * advancing.
         */
        private long lastStamp = -1, repeats;
        private long since;             // 统计窗口起点（reset 时刻）

        synchronized void reset(long now) {
            head = 0;
            count = 0;
            lastStamp = -1;
            repeats = 0;
            since = now;
        }

        /** 记录一帧显示：帧戳按 32 位回绕比较，未前进的帧戳计为重复；时钟已同步时同时记录延迟。 */
        synchronized void shown(long now, long stamp) {
            // Forward distance modulo 2^32; e.g. last 0xFFFFFFF0 and stamp 0x10 give d = 0x20,
            // accepted as a forward step across wraparound.
            long d = (stamp - lastStamp) & 0xFFFFFFFFL;
            // Zero distance or a distance in the upper half means the stamp did not advance;
            // negative stamps are always counted as repeats.
            if (stamp < 0 || (lastStamp >= 0 && (d == 0 || d >= 0x80000000L))) {
                repeats++;
                return;
            }
            lastStamp = stamp;
            at[head] = now;
            // Latency is now - clock - stamp kept to 32 bits; Integer.MIN_VALUE marks a frame
            // without a sample.
            lat[head] = stamp >= 0 && clockSet ? (int) ((now - clock - stamp) & 0xFFFFFFFFL) : Integer.MIN_VALUE;
            // Once full, the ring overwrites its oldest entry.
            head = (head + 1) % N;
            if (count < N) count++;
        }

        synchronized JSONObject json(long now) throws JSONException {
            JSONObject o = new JSONObject();
            int[] ls = new int[count];
            long span = Math.max(1, now - since);                 // 统计窗口时长
            // One bucket per whole second of the window, capped at 120.
            int k = 0, nl = 0, n0 = Math.max(0, (int) Math.min(120, span / 1000));
            int[] per = new int[n0];
            long first = -1, last = -1, gap = 0;
            for (int i = 0; i < count; i++) {
                // Walks entries oldest first; adding N keeps the index non-negative.
                int idx = (head - count + i + N) % N;
                long t = at[idx];
                if (t < since) continue;
                k++;
                if (first < 0) first = t;
                if (last >= 0) gap = Math.max(gap, t - last);
                last = t;
                int s = (int) ((t - since) / 1000);
                if (s < n0) per[s]++;
                if (lat[idx] != Integer.MIN_VALUE) ls[nl++] = lat[idx];
            }
            o.put("repeats", repeats);
            // The longest gap also counts the wait from window start to the first frame and from
            // the last frame to now; e.g. frames at since+200 and since+900 with now = since+2000
            // give max(700, 200, 1100) = 1100.
            long gapMax = first >= 0 ? Math.max(gap, Math.max(first - since, now - last)) : gap;
            // fps keeps one decimal: 30 frames over 1500 ms gives round(200.0)/10 = 20.0.
            o.put("n", k).put("ms", span).put("fps", Math.round(k * 10000.0 / span) / 10.0).put("gapMax", gapMax);
            JSONArray ps = new JSONArray();
            for (int v : per) ps.put(v);              // since 起每秒帧数
            o.put("perSecond", ps);
            if (nl > 0) {
                int[] sorted = Arrays.copyOf(ls, nl);
                Arrays.sort(sorted);
                long sum = 0;
                for (int v : sorted) sum += v;
                // Percentiles are indices into the sorted samples; e.g. nl=10 puts p50 at index 5
                // and both p90 and p95 at index 9.
                o.put("lat", new JSONObject().put("n", nl).put("p50", sorted[nl / 2])
                        .put("p90", sorted[Math.min(nl - 1, nl * 9 / 10)])
                        .put("p95", sorted[Math.min(nl - 1, nl * 95 / 100)])
                        .put("max", sorted[nl - 1]).put("min", sorted[0]).put("avg", sum / nl));
            }
            return o;
        }
    }

    static JSONObject json() throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject stages = new JSONObject();
        synchronized (sumNs) {
            for (int i = 0; i < STAGES.length; i++) if (counts[i] != 0) {
                // Stages never hit are omitted; avgMs and maxMs round to whole microseconds before
                // dividing to ms, keeping three decimals.
                stages.put(STAGES[i], new JSONObject().put("n", counts[i])
                        .put("avgMs", Math.round(sumNs[i] / 1000.0 / counts[i]) / 1000.0)
                        .put("sumMs", Math.round(sumNs[i] / 1e6))
                        .put("maxMs", Math.round(maxNs[i] / 1000.0) / 1000.0));
            }
        }
        return new JSONObject()
                .put("clock", clockSet ? Long.valueOf(clock) : JSONObject.NULL)
                .put("draw", draw.json(now)).put("video", video.json(now))
                .put("stages", stages);
    }
}
