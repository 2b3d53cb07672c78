package com.selraren.gtwall;

import com.selraren.gtwall.DrawFormat.Batch;
import com.selraren.gtwall.DrawFormat.Op;
import com.selraren.gtwall.DrawFormat.Part;
import com.selraren.gtwall.DrawFormat.Rect;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The receiving engine — everything stateful done with the draw stream, in one place,
 * with the platform held at arm's length so it can be tested whole.
 *
 * Platform-shaped work lives behind {@link Host} (scheduling, lifecycle messages) and {@link Target}
 * (the actual pixels). The class imports nothing from Android.
 */
final class DrawSurface {
  static final int HOLD_MAX = 512;
  static final long TILE_HOLD_MS = 32;
  static final int DECODE_CHUNK = 32;

  // ── perf ──
  interface Perf { void add(int op, long ns); }
  static final int PERF_QUEUE = 0, PERF_DECODE_L = 1, PERF_DECODE_J = 2, PERF_APPLY = 3, PERF_TILE_QUEUE = 5;
  // Process-wide timing sink; null when nothing is measuring.
  static volatile Perf perf;
  private static void perf(int op, long ns) { Perf p = perf; if (p != null) p.add(op, ns); }

  /** Scheduling and the outbound messages, supplied by the platform. */
  interface Host {
    long now();
    /** Run a task off the UI thread — the worker pool. */
    void background(Runnable task);
    /** Run a task on the UI thread. */
    void post(Runnable task);
    /** Run a task on the UI thread after {@code ms}. */
    void later(Runnable task, long ms);
    /** The outbound lifecycle messages. */
    void ack(long batch);
    void fix(List<Rect> rects);
    void nack(long msg, int[] missing);
    void keyframe();
    /** The video subsystem gave up after repeated failures. Defaulted so it is opt-in. */
    default void videoFailed() {}
    /** Something changed that now wants presenting: new pixels, a swap, or a hold having elapsed. */
    void changed();
  }

  /** The composited pixels. Everything the surface mutates lives behind this. */
  interface Target {
    void resize(int width, int height);
    void upload(Part part, byte[] bgra, int stride);
    void store(int slot, byte[] bgra, int w, int h);
    void drawSlot(int slot, List<Part> parts);
    void copy(Rect sx, List<Part> parts);
    void fill(Rect rect, int b, int g, int r);
    /** A copy of a rectangle of what is about to be displayed. */
    byte[] read(Rect r);
  }

  /** JPEG decode, injected so the class stays free of the graphics stack. */
  interface Jpeg { byte[] decode(byte[] data, int off, int len, int w, int h); }

  /** A video decoder for one stream. */
  interface Video {
    /** False when the frame was not taken and the stream needs a keyframe. */
    boolean decode(byte[] data, int off, int len, boolean key, long stamp);
    /** Composite the newest frame into its screen rect; true when it drew. */
    boolean composite(Rect rect);
    /** False while the decoder cannot take another frame. */
    default boolean canAccept() { return true; }
    default long sourceFrame() { return -1L; }
    default boolean takeBackpressure() { return false; }
    /** Releases the decoder. */
    void close();
  }

  /** May return null; that counts as a video failure. */
  interface VideoFactory { Video open(int slot, Rect rect, Runnable onFailure); }

  // ── collaborators ──
  private final Host host;
  private final Target target;
  private final Jpeg jpeg;
  private final VideoFactory videos;

  // ── state ──
  /** Cached pixel slots. */
  final DrawCache.Slots slots = new DrawCache.Slots();
  /** The shared, versioned pixel state. Null before the first batch arrives; everything that
   *  reads it must tolerate that. */
  private DrawGrid grid;
  /** Held UNAPPLIED across the decode round trip. Apply order is arrival order, always — only the
   *  decode is parallel. Otherwise two JPEGs could resolve out of order and resurrect stale pixels. */
  private final ArrayDeque<Unit> queue = new ArrayDeque<>();
  /** Tile units of another generation, waiting for the reset that starts it. */
  private final List<Unit> held = new ArrayList<>();
  private final DrawReassembly reasm;
  private long reasmDue = Long.MAX_VALUE;
  private final Map<Integer, Sub> subs = new HashMap<>();
  /** A closed stream id must not reopen from an op no newer than its close. */
  private final Map<Integer, Long> subClosed = new HashMap<>();
  /** Fix requests gathered during apply, sent once the pump has run. */
  private final List<Rect> fixes = new ArrayList<>();
  private long ackPending = -1;
  int gen;            // current tile generation — tile units of any other are held
  boolean ready;      // a reset has arrived
  long readyStamp;    // its timestamp
  volatile int keyframes;
  volatile long bytes;  // every payload byte received
  private boolean dirty;
  private boolean disposed;
  /** The stamp of the newest op that actually painted, taken with the next presented frame. */
  private long shownStamp = -1;
  private long applyingStamp = -1;
  volatile int batches, tiles, tileHolds, presents, stale, fixCount;
  // Ops are counted by observed type.
  static final String CODES = "SLJCKV";
  final int[] ops = new int[CODES.length()];
  private boolean tileEnds;
  private long tileTop = -1, tileEnd = -1;
  private long heldSince;
  private boolean holdScheduled;

  DrawSurface(Host host, Target target, Jpeg jpeg, VideoFactory videos) {
    this.host = host;
    this.target = target;
    this.jpeg = jpeg;
    this.videos = videos;
    reasm = new DrawReassembly(new DrawReassembly.Host() {
      public long now() { return host.now(); }
      public void deliver(int generation, long msg, byte[] bg, boolean last) {
        onTileOp(generation, msg, bg, last, -1);
      }
      public void deliver(int generation, long msg, byte[] bg, boolean last, long ts) {
        onTileOp(generation, msg, bg, last, ts);
      }
      public void nack(long msg, int[] missing) { host.nack(msg, missing); }
      public void schedule(long ms) { scheduleReasm(ms); }
    });
  }

  int width() { return grid == null ? 0 : grid.width; }
  int height() { return grid == null ? 0 : grid.height; }

  /** The link's measured round trip; non-positive values are ignored. */
  void setRtt(double rtt) { if (rtt > 0) reasm.rtt = rtt; }

  /** Slot cache capacity, clamped to 1..1024; a non-positive value means the maximum. */
  void setCacheLimit(int n) { slots.limit = Math.max(1, Math.min(1024, n > 0 ? n : 1024)); }

  /** What the live-frame gate asks: anything to draw, or any ack owed. */
  boolean needsPresent() { return dirty || ackPending >= 0; }

  // ── intake ───────────────────────────────────────────────────────────────────────────────────

  void onBatch(byte[] bytes, int off, int len) {
    if (disposed) return;
    // Counts what crossed the link.
    this.bytes += len;
    Batch b = DrawFormat.parseBatch(bytes, off, len);
    if (b == null) {
      // Still ENQUEUED, not applied in place: apply order is arrival order, and a bad control
      // message is not allowed to jump ahead of the tiles before it.
      Unit u = new Unit(null, 0, new ArrayList<DrawFormat.Op>());
      u.invalid = true;
      // The batch number is read from the first 4 bytes only when they lie inside the array.
      // Otherwise invalidBatch stays -1 and no ack is owed.
      if (len >= 4 && off >= 0 && off <= bytes.length - len) u.invalidBatch = DrawFormat.u32(bytes, off);
      enqueue(u); return;
    }
    this.batches++;
    enqueue(new Unit(b, 0, b.ops));
  }

  void onTile(byte[] bytes, int off, int len) {
    if (disposed) return;
    this.bytes += len;
    // Reassembly turns tile packets back into single ops.
    reasm.push(bytes, off, len);
  }

  /** {@code stamp} is -1 when the reassembly delivered none. */
  private void onTileOp(int generation, long msg, byte[] inner, boolean commit, long stamp) {
    int[] pos = new int[1];
    Op o = DrawFormat.parseOp(inner, 0, inner.length, pos);
    // A tile packet is exactly one op.
    if (o == null || pos[0] != inner.length) return;
    this.tiles++;
    if (commit) tileEnds = true;
    List<Op> one = new ArrayList<>(1); one.add(o);
    Unit u = new Unit(null, generation, one);
    u.msg = msg;
    u.stamp = stamp;
    u.last = commit;
    enqueue(u);
  }

  private void scheduleReasm(long ms) {
    // The fire time doubles as a token: a timer superseded by an earlier one does nothing.
    long due = host.now() + ms;
    if (due >= reasmDue) return;
    reasmDue = due;
    host.later(() -> {
      if (reasmDue != due) return;
      reasmDue = Long.MAX_VALUE;
      if (!disposed) { reasm.tick(); pump(); }
    }, Math.max(1, ms));
  }

  private void enqueue(Unit unit) {
    // Record which ops need a worker, then split the CPU work from it.
    List<Integer> jobs = new ArrayList<>();
    for (int i = 0; i < unit.ops.size(); i++) {
      Op op = unit.ops.get(i);
      // L and J ops with empty geometry get no decode. Their pixel entry stays null, and applyOp
      // returns on the geometry check before reading it.
      if ((op.code == 'L' || op.code == 'J') && op.w > 0 && op.h > 0) jobs.add(i);
    }
    // Enqueue IN ORDER before results exist: apply may only start at the head.
    queue.addLast(unit);
    // With nothing to decode, the unit is done at once and pump runs inside this call. It may
    // apply units before enqueue returns.
    if (jobs.isEmpty()) { unit.done = true; pump(); return; }

    // One task per chunk, not per op. Each worker writes a disjoint slot and finishes before the
    // shared countdown, so the ordering contract is intact.
    int chunks = (jobs.size() + DECODE_CHUNK - 1) / DECODE_CHUNK;
    AtomicInteger pending = new AtomicInteger(chunks);
    for (int c = 0; c < chunks; c++) {
      // The slice is a view of jobs. jobs is never modified after this point, so every slice stays
      // as built while its worker reads it.
      final List<Integer> slice = jobs.subList(c * DECODE_CHUNK, Math.min(jobs.size(), (c + 1) * DECODE_CHUNK));
      host.background(() -> {
        for (int i : slice) {
          Op op = unit.ops.get(i);
          long t0 = System.nanoTime();
          byte[] out = null;
          try {
            out = op.code == 'L'
                ? DrawLossless.decodeL(op.buf, op.off, op.len, op.w, op.h)
                : jpeg == null ? null : jpeg.decode(op.buf, op.off, op.len, op.w, op.h);
          } catch (RuntimeException | OutOfMemoryError e) {
            // A decoder fault must never wedge the ordered queue: it drops just this op's pixels.
            out = null;
          }
          // Each index belongs to exactly one chunk, so no two workers write the same array
          // element.
          unit.pixels[i] = out;
          perf(op.code == 'L' ? PERF_DECODE_L : PERF_DECODE_J, System.nanoTime() - t0);
        }
        // The last chunk to finish marks the unit done on the UI thread. done is therefore only
        // set, and pump only run, there.
        if (pending.decrementAndGet() == 0) host.post(() -> { unit.done = true; pump(); });
      });
    }
  }

  /** Apply the head while its pixels are ready. Strictly in order: a late decode waits, and waiting
   *  is correct, because draw order is the contract. */
  private void pump() {
    if (disposed) return;
    boolean progressed = false;
    while (!queue.isEmpty() && queue.peekFirst().done) {
      Unit u = queue.pollFirst();
      // Batch units are the whole-frame path; per-op tile units are counted separately.
      long t0 = System.nanoTime();
      perf(u.batch != null ? PERF_QUEUE : PERF_TILE_QUEUE, t0 - u.arrived);
      apply(u);
      perf(PERF_APPLY, System.nanoTime() - t0);
      progressed = true;
    }
    if (!fixes.isEmpty()) { fixCount += fixes.size(); host.fix(new ArrayList<>(fixes)); fixes.clear(); }
    // The host owns throttling of presents.
    if (progressed) host.changed();
  }

  private void apply(Unit unit) {
    if (unit.invalid) {
      // An unparsable batch is still acknowledged when its number could be read.
      if (unit.invalidBatch >= 0) ackPending = unit.invalidBatch;
      // With no geometry yet there is nothing to repair, so a keyframe is asked for instead of a
      // full-surface fix.
      if (width() > 0) fixes.add(new Rect(0, 0, width(), height())); else { keyframes++; host.keyframe(); }
      return;
    }
    if (unit.batch != null) {
      Batch b = unit.batch;
      if (b.reset || grid == null || b.width != width() || b.height != height()) {
        reset(b.width, b.height);
        // A dimension change without the reset flag still rebuilds the grid, so a keyframe is asked for.
        if (!b.reset) { ready = false; keyframes++; host.keyframe(); }
      }
      applyingStamp = b.timestamp;
      for (int i = 0; i < unit.ops.size(); i++) applyOp(unit.ops.get(i), unit.pixels[i]);
      applyingStamp = -1;
      // Acked only once applied.
      ackPending = b.batch;
      // Set even if none of the batch's ops painted.
      shownStamp = b.timestamp;
      // A reset starts a new tile generation.
      if (b.reset) {
        // The tile generation after a reset is the low 8 bits of the batch number, replacing the
        // value reset() just incremented. For example, batch 0x10203 gives generation 3. Tile
        // units are matched against this value.
        gen = (int) (b.batch & 0xFF);
        ready = true;
        readyStamp = b.timestamp;
        // Held tile units of the new generation go back to the head, in their order.
        List<Unit> release = new ArrayList<>();
        for (Unit h : held) if (h.gen == gen) release.add(h);
        held.clear();
        // Walking the released list backwards with addFirst keeps the arrival order at the head:
        // [a, b] becomes a, b, then the rest. These units are already done, so the running pump
        // applies them next, ahead of anything queued after the reset batch.
        for (int i = release.size() - 1; i >= 0; i--) queue.addFirst(release.get(i));
      }
      return;
    }
    if (unit.gen != gen || grid == null) {
      // The hold list is capped at HOLD_MAX. When it is full, the oldest held unit is dropped
      // first.
      if (held.size() >= HOLD_MAX) held.remove(0);
      held.add(unit);  // wrong generation or no grid yet: keep it for a later reset
      return;
    }
    // Clear dirty so that, after applyOp, it shows whether this one op painted. The earlier value
    // is restored below.
    boolean before = dirty;
    dirty = false;
    applyingStamp = unit.stamp;
    applyOp(unit.ops.get(0), unit.pixels[0]);
    applyingStamp = -1;
    boolean painted = dirty;
    // Only an op that changed pixels moves the shown stamp.
    if (painted && unit.stamp >= 0 && (shownStamp < 0 || DrawFormat.newer32(unit.stamp, shownStamp))) shownStamp = unit.stamp;
    if (before) dirty = true;  // a later no-op must not swallow an earlier change
    // Track the newest tile message and the newest one that ended a round.
    if (tileTop < 0 || DrawFormat.newer32(unit.msg, tileTop)) tileTop = unit.msg;
    if (unit.last && (tileEnd < 0 || DrawFormat.newer32(unit.msg, tileEnd))) tileEnd = unit.msg;
    // A value of 0 means no hold has started, so a clock reading of 0 is stored as 1. The first
    // painting tile after a present starts the hold window.
    if (painted && heldSince == 0) heldSince = Math.max(1, host.now());
  }

  /** How long to keep holding the frame while a tile burst streams, or 0. */
  private long holdMs() {
    // No hold applies until a tile marked as ending a round has been seen.
    if (!tileEnds || heldSince == 0) return 0;
    long waited = host.now() - heldSince;
    if (waited >= TILE_HOLD_MS) return 0;
    // A finished round with nothing pending up to its end needs no further wait.
    if (tileEnd >= 0 && tileEnd == tileTop) return reasm.pendingUpTo(tileEnd) ? TILE_HOLD_MS - waited : 0;
    return TILE_HOLD_MS - waited;
  }

  private void reset(int w, int h) {
    // A new generation; the grid is rebuilt seeded with the old grid's latest value.
    gen = (gen + 1) & 0xFF;
    // Dimensions below 1 are raised to 1, so the grid and target are never empty.
    w = Math.max(1, w); h = Math.max(1, h);
    long prior = grid == null ? 0 : grid.latest();
    grid = new DrawGrid(w, h, prior);
    slots.clear();
    // The geometry is gone: every live stream is closed.
    for (Integer s : new ArrayList<>(subs.keySet())) closeSub(s);
    // After a rebuild, closed stream ids may open again from any op.
    subClosed.clear();
    target.resize(Math.max(1, w), Math.max(1, h));
    dirty = true;
  }

  private void fix(Rect r) {
    Rect c = grid == null ? null : grid.clip(r.x, r.y, r.w, r.h);
    if (c != null) fixes.add(c);
  }

  /** Every claimed span keeps its offset into the op's source. */
  private static List<Part> parts(List<Rect> spans, Op op) {
    List<Part> out = new ArrayList<>(spans.size());
    // The offset is measured from the op's own origin. For an op at (100, 40), a span at (110, 50)
    // reads the source from (10, 10).
    for (Rect s : spans) out.add(new Part(s, s.x - op.x, s.y - op.y));
    return out;
  }

  private void applyOp(Op op, byte[] imgBgra) {
    if (grid == null) return;
    // Count by observed type only; an unknown code is ignored.
    int typeSlot = CODES.indexOf(op.code);
    if (typeSlot < 0) return;
    this.ops[typeSlot]++;
    final long V = grid.unwrap(op.version);
    if (op.code == 'V') { applyVideo(op, V); return; }
    if (op.w < 1 || op.h < 1) return;
    if (op.code == 'S') {
      if (op.len < 3) return;
      List<Rect> sp = grid.claim(op.x, op.y, op.w, op.h, V);
      if (sp.isEmpty()) stale++;
      // The first three payload bytes are taken as blue, green, red.
      for (Rect s : sp) target.fill(s, op.buf[op.off] & 0xFF, op.buf[op.off + 1] & 0xFF, op.buf[op.off + 2] & 0xFF);
      dirty |= !sp.isEmpty();  // a skipped op is never presented
    } else if (op.code == 'L' || op.code == 'J') {
      // A missing or wrongly sized decode asks for a repair of the rect instead of drawing. For
      // example, a 16x8 op needs exactly 512 bytes.
      if (imgBgra == null || imgBgra.length != op.w * op.h * 4) { fix(op.rect()); return; }
      // The slot is stored before the claim, so an op that paints nothing still fills the cache.
      if (op.store >= 0 && slots.put(op.store, op.version, op.w, op.h)) target.store(op.store, imgBgra, op.w, op.h);
      List<Rect> sp = grid.claim(op.x, op.y, op.w, op.h, V);
      if (sp.isEmpty()) stale++;
      for (Part part : parts(sp, op)) target.upload(part, imgBgra, op.w);
      dirty |= !sp.isEmpty();
    } else if (op.code == 'C') {
      // Payload: source x (u16), source y (u16), checksum (u32). A checksum of 0 skips the
      // comparison, but a negative check result always asks for a repair.
      if (op.len < 8) return;
      int sx = DrawFormat.u16(op.buf, op.off);
      int sy = DrawFormat.u16(op.buf, op.off + 2);
      long sum = DrawFormat.u32(op.buf, op.off + 4);
      long have = grid.check(sx, sy, op.w, op.h);
      if (have < 0 || (sum != 0 && have != sum)) { fix(op.rect()); return; }
      List<Rect> sp = grid.claim(op.x, op.y, op.w, op.h, V);
      if (sp.isEmpty()) stale++;
      if (!sp.isEmpty()) target.copy(new Rect(sx, sy, op.w, op.h), parts(sp, op));
      dirty |= !sp.isEmpty();
    } else if (op.code == 'K') {
      // Payload: slot (u16), checksum (u32). A slot that does not match asks for a repair of the
      // destination.
      if (op.len < 6) return;
      int slot = DrawFormat.u16(op.buf, op.off);
      long sum = DrawFormat.u32(op.buf, op.off + 2);
      if (!slots.match(slot, sum, op.w, op.h)) { fix(op.rect()); return; }
      List<Rect> sp = grid.claim(op.x, op.y, op.w, op.h, V);
      if (sp.isEmpty()) stale++;
      if (!sp.isEmpty()) target.drawSlot(slot, parts(sp, op));
      dirty |= !sp.isEmpty();
    }
  }

  // ── video ────────────────────────────────────────────────────────────────────────────────────

  /** Bounded out-of-order window. Overflow gives up and requests a keyframe. */
  static final int VIDEO_HOLD_MAX = 8;
  static final long VIDEO_HOLD_MS = 120;

  private static final class Sub {
    final int id;
    final Rect rect;
    Video video;
    final LinkedHashMap<Long, Long> stamps = new LinkedHashMap<>();
    // ── ordering ──
    long next = -1;
    final Map<Long, DrawFormat.Video> held = new HashMap<>();
    long holdSince;
    boolean closed;
    int failures;
    long lastFix = -1000;
    Sub(int id, Rect rect) { this.id = id; this.rect = rect; }
  }

  /** Set once video has failed for good on this surface: no new session may open. */
  private boolean videoDisabled;

  /** Consecutive failures of one session before video is disabled. */
  private static final int MAX_FAILURES = 3;
  /** Total video failures seen on this surface. */
  private int videoFailures;

  /** A session's decoder failed: drop it and ask for its rect again; repeated failures disable
   *  video everywhere and tell the host once. */
  private void videoFailure(Sub sd) {
    sd.next = -1;
    sd.held.clear();
    if (sd.video != null) sd.video.close();
    sd.video = null;
    fix(sd.rect);
    videoFailures++;
    // The failure budget is per session and is reset whenever that session composites a frame. The
    // third consecutive failure disables video for the whole surface.
    if (++sd.failures < MAX_FAILURES) return;
    videoDisabled = true;
    for (Integer s : new ArrayList<>(subs.keySet())) closeSub(s);
    host.videoFailed();
    host.keyframe();
  }

  private void closeSub(int id) {
    Sub sd = subs.remove(id);
    if (sd == null) return;
    // A closed session's held ops must not survive to apply later against a fresh decoder.
    sd.closed = true;
    if (sd.video != null) sd.video.close();
    sd.video = null;
    sd.held.clear();
    sd.stamps.clear();
  }

  /** Rate-limited request to repaint one session's rect. */
  private void askKey(Sub sd) {
    long now = host.now();
    // Repair requests for one session are at least 120 ms apart. With lastFix starting at -1000,
    // the first request passes for any non-negative clock.
    if (now - sd.lastFix < 120) return;
    sd.lastFix = now;
    fix(sd.rect);
  }

  /** Called once per video op, in apply order. */
  private void applyVideo(Op op, long V) {
    DrawFormat.Video f = DrawFormat.parseVideo(op);
    // Only stream ids up to 3 are handled.
    if (f == null || f.stream > 3) return;

    // A closed session's id must not reopen from an op no newer than its close.
    Long closedAt = subClosed.get(f.stream);
    // The close version is inclusive: an op at exactly that version stays closed.
    if (closedAt != null && V <= closedAt) return;

    // Empty geometry closes the session.
    if (op.w < 1 || op.h < 1) {
      closeSub(f.stream);
      subClosed.put(f.stream, V);
      dirty = true;
      return;
    }

    if (videoDisabled) { fix(op.rect()); return; }

    Sub sd = subs.get(f.stream);
    if (sd != null && !sd.rect.equals(op.rect())) {
      // A live id is not retargeted to new geometry: the old session closes and a new one opens.
      closeSub(f.stream);
      sd = null;
    }
    if (sd == null) { sd = new Sub(f.stream, op.rect()); subs.put(f.stream, sd); }
    // The session rect is claimed at this op's version as the other ops do. The returned spans are
    // not used.
    if (grid != null) grid.claim(sd.rect.x, sd.rect.y, sd.rect.w, sd.rect.h, V);
    // The stamp of the unit carrying the frame, or -1 outside an apply, is kept for the present
    // that shows it.
    sd.stamps.put(f.frame, applyingStamp);
    while (sd.stamps.size() > 16) sd.stamps.remove(sd.stamps.keySet().iterator().next());
    feedVideo(sd, f);
  }

  /** Reorder, overflow, timeout, and drain. A late delivery from a closed session must not decode. */
  private void feedVideo(Sub sd, DrawFormat.Video f) {
    long now = host.now();
    if (sd.next < 0) {
      if (!f.key) { askKey(sd); return; }  // a delta needs a predictor
      sd.next = f.frame;
    }
    // A frame is taken now if it is the expected one, or if it is a keyframe newer than the
    // expected one, which jumps ahead. Anything else is either older (dropped) or newer (held
    // until the gap fills).
    if (f.frame != sd.next && !(f.key && DrawFormat.newer32(f.frame, sd.next))) {
      if (!DrawFormat.newer32(f.frame, sd.next)) return;  // a replay — already past it
      if (sd.held.isEmpty()) sd.holdSince = now;
      sd.held.put(f.frame, f);
      // Give up when more than 8 frames are held, or when the first held frame has waited over 120
      // ms.
      if (sd.held.size() > VIDEO_HOLD_MAX || now - sd.holdSince > VIDEO_HOLD_MS) {
        giveUp(sd);
        return;
      } else {
        // Re-examine once the hold window has passed, in case no further traffic arrives.
        host.later(() -> {
          if (sd.closed || sd.held.isEmpty()) return;
          if (host.now() - sd.holdSince <= VIDEO_HOLD_MS
              || sd.held.containsKey(sd.next)) return;
          giveUp(sd);
          pump();
        }, VIDEO_HOLD_MS + 10);
        return;
      }
    }
    // Jumping forward on a keyframe discards every held frame, including ones after it.
    if (f.frame != sd.next) sd.held.clear();
    // A decoder that cannot take more keeps the frame held and retries shortly.
    if (sd.video != null && !sd.video.canAccept()) {
      if (sd.held.isEmpty()) sd.holdSince = now;
      sd.held.put(f.frame, f);
      scheduleDrain(sd);
      return;
    }
    decodeVideo(sd, f);
    // decodeVideo may have reset the session's order; nothing further is delivered then.
    if (sd.next < 0) return;
    // Frame numbers wrap at 32 bits: after 0xFFFFFFFF the next expected frame is 0.
    sd.next = f.frame + 1 & 0xFFFFFFFFL;

    // Drain consecutive held frames. Stop if the decoder pushes back or if a decode resets the
    // order.
    while ((f = sd.held.remove(sd.next)) != null) {
      if (sd.video != null && !sd.video.canAccept()) {
        sd.held.put(sd.next, f);
        scheduleDrain(sd);
        return;
      }
      decodeVideo(sd, f);
      if (sd.next < 0) return;
      sd.next = sd.next + 1 & 0xFFFFFFFFL;
    }
    // holdSince goes back to 0 only once nothing is held, so the window measures from the first
    // frame still waiting.
    if (sd.held.isEmpty()) sd.holdSince = 0;
  }

  /** Retry the next held frame shortly. */
  private void scheduleDrain(Sub sd) {
    host.later(() -> {
      // A drain that fires after the session closed, or after its order reset, does nothing.
      if (sd.closed || sd.next < 0) return;
      DrawFormat.Video f = sd.held.remove(sd.next);
      if (f != null) feedVideo(sd, f);
    }, 2);
  }

  private void giveUp(Sub sd) {
    // Drop pending, request a keyframe, accept the next one.
    sd.held.clear();
    sd.holdSince = 0;
    sd.next = -1;
    askKey(sd);
  }

  /** Opens the decoder on a keyframe when the session has none, then decodes. A factory that
      returns null counts as a failure. */
  private void decodeVideo(Sub sd, DrawFormat.Video f) {
    if (sd.video == null) {
      // Without a decoder, only a keyframe can open one. A delta, or having no factory, resets the
      // order and asks for a keyframe.
      if (!f.key || videos == null) { sd.next = -1; askKey(sd); return; }
      sd.video = videos.open(sd.id, sd.rect, () -> {
        if (sd.closed) return;
        // Backpressure carries no decoder blame and is not counted as a failure.
        if (sd.video != null && sd.video.takeBackpressure()) giveUp(sd);
        else videoFailure(sd);
        pump();
      });
      if (sd.video == null) { videoFailure(sd); return; }
    }
    // A refused frame leaves the decoder open but waits for a new keyframe.
    if (!sd.video.decode(f.buf, f.off, f.len, f.key, f.frame)) { sd.next = -1; askKey(sd); }
  }

  long videoNext(int id) {
    Sub sd = subs.get(id);
    // -2 means no session exists, and -1 means the session is waiting for a keyframe.
    return sd == null ? -2L : sd.next;
  }

  int videoCount() { return subs.size(); }

  // ── output ───────────────────────────────────────────────────────────────────────────────────

  boolean beforePresent() {
    if (disposed) return false;
    // The hold is only computed when no ack is owed.
    long hold = ackPending < 0 ? holdMs() : 0;  // an owed ack is never held back
    if (hold > 0 && dirty) {
      // Ask for a present at the end of the hold so the frame does not wait for an unrelated wake.
      tileHolds++;
      // Only one hold timer is outstanding at a time.
      if (!holdScheduled) {
        holdScheduled = true;
        host.later(() -> { holdScheduled = false; if (!disposed) host.changed(); }, hold);
      }
      return false;
    }
    for (Sub sd : subs.values()) {
      if (sd.video == null || !sd.video.composite(sd.rect)) continue;
      dirty = true;
      // A drawn frame clears the session's failure budget; the stamp of the source frame that drew is taken.
      sd.failures = 0;
      Long vs = sd.stamps.remove(sd.video.sourceFrame());
      if (vs != null && vs >= 0 && (shownStamp < 0 || DrawFormat.newer32(vs, shownStamp))) shownStamp = vs;
    }
    boolean paint = dirty;
    dirty = false;
    if (paint) {
      presents++;
      // Presenting ends the hold, so the next painting tile starts a fresh window.
      heldSince = 0;
    }
    return paint;
  }

  /** Send the ack owed for the applied batch, once the frame is submitted. */
  void afterPresent() {
    // The owed ack is cleared before it is sent, so it is sent once.
    if (ackPending >= 0) { long b = ackPending; ackPending = -1; host.ack(b); }
  }

  /** Consume the shown stamp (cleared on read). */
  long takeStamp() { long s = shownStamp; shownStamp = -1; return s; }

  byte[] read(Rect r) { return target.read(r); }

  /** How many units are waiting, and how many of them are waiting for a reset. */
  int busy() { return queue.size(); }
  int heldCount() { return held.size(); }
  DrawReassembly reassembly() { return reasm; }

  /** Drop transport state for a reconnect; unlike dispose, the surface stays usable. */
  void forget() {
    // The grid, the generation and the video sessions are kept. Only queued and in-flight
    // transport state is dropped.
    ready = false;
    queue.clear();
    held.clear();
    reasm.reset();
    // An ack owed to the old transport must not reach the new one.
    ackPending = -1;
    // `videoDisabled` survives a reconnect.
  }

  void dispose() {
    if (disposed) return;
    disposed = true;
    for (Integer s : new ArrayList<>(subs.keySet())) closeSub(s);
    queue.clear();
    held.clear();
  }

  /** One ordered apply step: a whole batch, a single tile op, or an unparsable batch. */
  private static final class Unit {
    final Batch batch;      // null for a tile unit or an invalid batch
    final int gen;
    final List<Op> ops;
    final byte[][] pixels;  // decoded pixels per op index, written by the workers
    final long arrived = System.nanoTime();
    volatile boolean done;
    boolean invalid;
    long invalidBatch = -1;
    boolean last;
    long msg;
    long stamp = -1;
    Unit(Batch batch, int gen, List<Op> ops) {
      this.batch = batch;
      this.gen = gen;
      this.ops = ops;
      pixels = new byte[ops.size()][];
    }
  }
}
