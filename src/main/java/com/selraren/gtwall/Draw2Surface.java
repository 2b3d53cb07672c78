package com.selraren.gtwall;

import java.util.ArrayDeque;

// Per-surface draw engine. Parsed batches are queued, applied to the target
// before a present and the last one is acknowledged after it. Invalid input
// is acknowledged by its batch id and triggers a keyframe request.
final class Draw2Surface {
    interface Target {
        boolean reset(int w, int h);

        void clear();

        void execute(Draw2Format.Op op);
    }

    interface Host {
        void changed();

        void ack(long batch);

        void keyframe();
    }

    // A parsed batch or a parse failure. A negative invalidBatch means the
    // failed batch had no readable id.
    private static final class Item {
        final Draw2Format.Batch batch;
        final long invalidBatch;
        final int bytes;
        Item(Draw2Format.Batch b) { batch = b; invalidBatch = 0; bytes = b.bytes; }
        Item(long invalid, int bytes) { batch = null; invalidBatch = invalid; this.bytes = bytes; }
    }

    // Pending batches and parse failures in arrival order.
    private final ArrayDeque<Item> queue = new ArrayDeque<>();
    private final Host host;
    private final Target target;
    private volatile int width, height;
    // False until a reset batch has been applied, and again after any failure.
    private volatile boolean ready;
    private boolean disposed;
    private long ackPending = -1;

    // Debug counters. Written on the main thread and read for debug output;
    // none of them affect presentation.
    volatile long batches, commands, discarded, invalid, resets, keyframes, failures, presents;
    volatile long bytes;
    volatile double rasterLastMs, rasterTotalMs, rasterMaxMs;
    volatile long readyStamp;
    volatile double batchRate, commandRate, byteRate;
    volatile String lastFailure = "";
    final long[] ops = new long[10];

    private long windowStart = System.currentTimeMillis();
    private long windowBatches, windowCommands, windowBytes;

    Draw2Surface(Host host, Target target) {
        this.host = host;
        this.target = target;
    }

    int width() { return width; }

    int height() { return height; }

    boolean ready() { return ready; }

    int busy() { return queue.size(); }

    boolean needsPresent() { return !queue.isEmpty() || ackPending >= 0; }

    void onBatch(Draw2Format.Batch b) {
        if (disposed || b == null) return;
        note(b.bytes, b.ops.size());
        // A discardable batch supersedes the discardable batches still waiting
        // at the tail of the queue; a reset batch or a parse failure stops the
        // walk. Drops are counted in discarded.
        if (b.discardable && !b.reset) {
            while (!queue.isEmpty()) {
                Item tail = queue.peekLast();
                if (tail.batch == null || !tail.batch.discardable || tail.batch.reset) break;
                queue.removeLast();
                discarded++;
            }
        }
        queue.addLast(new Item(b));
        host.changed();
    }

    void onInvalid(long batch, int byteCount) {
        if (disposed) return;
        note(byteCount, 0);
        queue.addLast(new Item(batch, byteCount));
        host.changed();
    }

    // Updates the totals and the per-second rates for an incoming batch.
    private void note(int byteCount, int commandCount) {
        batches++;
        commands += commandCount;
        this.bytes += Math.max(0, byteCount);
        windowBatches++;
        windowCommands += commandCount;
        windowBytes += Math.max(0, byteCount);
        long now = System.currentTimeMillis(), dt = now - windowStart;
        if (dt >= 1000) {
            batchRate = windowBatches * 1000.0 / dt;
            commandRate = windowCommands * 1000.0 / dt;
            byteRate = windowBytes * 1000.0 / dt;
            windowStart = now;
            windowBatches = windowCommands = windowBytes = 0;
        }
    }

    // Applies all queued work; returns whether anything was drawn. The last
    // batch is acknowledged by afterPresent().
    boolean beforePresent() {
        if (disposed) return false;
        boolean drawn = false;
        while (!queue.isEmpty()) {
            Item item = queue.removeFirst();
            if (item.batch == null) {
                invalid++;
                ready = false;
                if (item.invalidBatch >= 0) ackPending = item.invalidBatch;
                // Acknowledge the failed batch and ask for a full repaint.
                askReset();
                continue;
            }
            drawn |= apply(item.batch);
        }
        if (drawn) presents++;
        return drawn;
    }

    private boolean apply(Draw2Format.Batch batch) {
        long t0 = System.nanoTime();
        try {
            boolean changedSize = width == 0 || height == 0 || batch.width != width || batch.height != height;
            // Reset and size are one operation. A mismatched non-reset message
            // is superseded by the requested keyframe rather than trusting a
            // stale or under-sized framebuffer.
            if (!batch.reset && (!ready || changedSize)) {
                ready = false;
                askReset();
                return false;
            }
            if (batch.reset) {
                if (!target.reset(batch.width, batch.height)) throw new IllegalStateException("framebuffer");
                width = batch.width;
                height = batch.height;
                resets++;
                ready = batch.reset;
                if (batch.reset) readyStamp = batch.timestamp;
                if (!batch.reset) askReset();
            }
            if (batch.clear) target.clear();
            for (Draw2Format.Op op : batch.ops) {
                target.execute(op);
                ops[op.code - 1]++;
            }
        } catch (RuntimeException | OutOfMemoryError error) {
            failures++;
            StackTraceElement[] trace = error.getStackTrace();
            lastFailure = error.getClass().getSimpleName() + ": " + error.getMessage() +
                    (trace.length > 0 ? " @" + trace[0].getClassName() + "." + trace[0].getMethodName() +
                            ":" + trace[0].getLineNumber() : "");
            // Keep what was drawn, but wait for a keyframe before treating the
            // surface as current.
            ready = false;
            askReset();
            return false;
        } finally {
            double elapsed = (System.nanoTime() - t0) / 1_000_000.0;
            rasterLastMs = elapsed;
            rasterTotalMs += elapsed;
            rasterMaxMs = Math.max(rasterMaxMs, elapsed);
            // The batch is acknowledged whether or not it was drawn.
            ackPending = batch.batch;
        }
        return true;
    }

    private void askReset() { keyframes++; host.keyframe(); }

    // Callers call this after accepting the present.
    void afterPresent() {
        long batch = ackPending;
        if (batch < 0) return;
        ackPending = -1;
        host.ack(batch);
    }

    void hide() { ready = false; }

    // Drops all queued work and acknowledges the newest known batch id.
    void dropAll() {
        while (!queue.isEmpty()) {
            Item item = queue.removeLast();
            long batch = item.batch == null ? item.invalidBatch : item.batch.batch;
            if (batch >= 0) { ackPending = batch; break; }
        }
        queue.clear();
        afterPresent();
    }

    void dispose() {
        if (disposed) return;
        disposed = true;
        ready = false;
        queue.clear();
        ackPending = -1;
    }
}
