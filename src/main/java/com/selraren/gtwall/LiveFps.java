/*
 * Tracks frame arrival timing and an optional client-reported frame count to decide whether the
 * stream is moving and which frame rate to display. frame is called per frame and windowDone at
 * the end of each sampling window; view then combines the recorded gaps, the peak and a target
 * into a Reading. All mutable state is guarded by the instance lock.
 */
package com.selraren.gtwall;

/** 实时帧率统计 */
final class LiveFps {

    private long peakAt;
    private int peak;

    /** 两帧间隔达到它就不算"在动" */
    static final long MOVING_GAP_MS = 250;

    /** 峰值保留多久 */
    static final long PEAK_KEEP_MS = 60000;

    private long lastFrameAt;       // 收到最近一帧的时刻
    private long windowGap;         // 当前采样窗口里最长的帧间隔（取最大值，不取均值）
    private long gapMax = -1;       // 上一个采样窗口的最长帧间隔（-1 = 还没有）

    private int fresh = -1;   // 客户端上报的实际帧数（-1 = 没上报）
    private long freshAt;     // 上次收到上报的时刻
    /** 隔这么久没上报就不再采信 */
    static final long FRESH_STALE_MS = 3000;
    /** 客户端上报的帧数至少这么多才算"在动" */
    static final int FRESH_MOVING_MIN = 4;

    /**
     * Negative reports are clamped to 0, which still counts as a report.
     */
    synchronized void fresh(long now, int v) { fresh = Math.max(0, v); freshAt = now; }

    /** 上报没过期才算数，否则返回 -1 */
    synchronized int freshNow(long now) {
        return fresh < 0 || now - freshAt > FRESH_STALE_MS ? -1 : fresh;
    }

    /** 有客户端上报就取它和服务端数的较小者，否则用服务端的数 */
    static int freshMeasured(int serverSide, int fresh) {
        return fresh >= 0 ? Math.min(serverSide, fresh) : serverSide;
    }

    /** 记一帧到了 */
    synchronized void frame(long now) {
        // The first frame only sets the timestamp, since there is no earlier frame to measure
        // from.
        if (lastFrameAt > 0) windowGap = Math.max(windowGap, now - lastFrameAt);
        lastFrameAt = now;
    }

    /** 采样窗口结束：记下这个窗口的最长间隔，在动时更新峰值 */
    synchronized void windowDone(long now, int measured) {
        // The finished window's gap becomes gapMax and the next window starts from 0.
        gapMax = windowGap;
        windowGap = 0;
        int fresh = freshNow(now), n = freshMeasured(measured, fresh);
        if (n > 0 && gapMax < MOVING_GAP_MS && freshMoving(fresh)) {
            // The peak is replaced when absent, older than PEAK_KEEP_MS, or matched or beaten;
            // e.g. after peak 60 is set at t, a value of 45 is ignored until t + 60000.
            if (peak <= 0 || now - peakAt >= PEAK_KEEP_MS || n >= peak) { peak = n; peakAt = now; }
        }
    }

    /** 还没过期的峰值；一分钟没刷新就返回 0 */
    synchronized int livePeak(long now) { return peak <= 0 || now - peakAt >= PEAK_KEEP_MS ? 0 : peak; }

    /** 上一个采样窗口里两帧的最大间隔 */
    synchronized long gapMax() { return gapMax; }

    /** 上一帧离现在隔了多久（-1 = 还没收到过） */
    synchronized long sinceLast(long now) { return lastFrameAt > 0 ? now - lastFrameAt : -1; }

    /** 显示帧率：在动就用测量值；不动时有峰值用峰值（有目标值则不超过它），没峰值用目标值或测量值；
     *  结果不低于测量值 */
    static int shown(boolean connected, int server, boolean moving, int peak, int fresh) {
        if (!connected) return 0;
        // The fifth argument is the target; e.g. idle with peak 60, target 30 and measured 20
        // gives max(min(60, 30), 20) = 30.
        return Math.max(moving ? server : peak > 0 ? (fresh > 0 ? Math.min(peak, fresh) : peak)
                                                   : fresh > 0 ? fresh : server, server);
    }

    // 客户端没上报时默认算在动
    static boolean freshMoving(int fresh) { return fresh < 0 || fresh >= FRESH_MOVING_MIN; }

    static boolean moving(int measured, long sinceLast, long gapMax) {
        // Moving needs a positive count, a frame less than 250 ms ago, and a finished window whose
        // longest gap was also under 250 ms; gapMax of -1 before the first window fails.
        return measured > 0 && sinceLast >= 0 && sinceLast < MOVING_GAP_MS && gapMax >= 0 && gapMax < MOVING_GAP_MS;
    }

    /** 某一刻帧率状态的快照 */
    static final class Reading {
        final int shown;
        final int measured;
        final boolean moving;
        final int peak, target, fresh;

        Reading(int shown, int measured, boolean moving, int peak, int target, int fresh) {
            this.shown = shown; this.measured = measured; this.moving = moving; this.peak = peak;
            this.target = target; this.fresh = fresh;
        }
    }

    /** 取某一刻的快照 */
    synchronized Reading view(long now, int serverSide, int region) {
        boolean connected = lastFrameAt > 0;
        // With no frame yet, the gap is set to Long.MAX_VALUE so that moving() fails.
        long last = connected ? now - lastFrameAt : Long.MAX_VALUE;
        int regs = Math.max(0, region);
        int livePeak = livePeak(now);
        int freshNow = freshNow(now);
        int measured = freshMeasured(serverSide, freshNow);
        boolean mov = connected && moving(measured, last, gapMax) && freshMoving(freshNow);
        // The snapshot's measured field holds the raw server count, not the value capped by the
        // client report.
        return new Reading(shown(connected, measured, mov, livePeak, regs),
                connected ? serverSide : 0, mov, livePeak, regs, freshNow);
    }
}
