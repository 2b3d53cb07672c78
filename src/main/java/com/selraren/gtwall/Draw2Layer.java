/*
 * Turns Draw2 command batches into a bitmap shown in a Draw2View above live video. Batches are
 * parsed on the calling thread and posted to the main thread, where Draw2Surface queues them and
 * calls changed(), which schedules a Choreographer frame. doFrame applies the queue through
 * execute() onto the raster. The view is invalidated, and its onDraw reports back through
 * onDraw2ViewPresented, which releases the batch acknowledgement. Apart from parsing, all state
 * changes run on the main thread. The drawing is hidden when the engine loses readiness or when a
 * newer video frame is rendered.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

// Owns the Draw2 raster. Presents run in Choreographer frame callbacks; the
// pending batch is acknowledged once the view has drawn the frame.
final class Draw2Layer implements Draw2Surface.Host, Draw2Surface.Target,
        Choreographer.FrameCallback, Draw2View.Host {
    /**
     * Every callback comes from the main thread: from a posted runnable, from doFrame, or from the
     * view's onDraw.
     */
    interface Owner {
        // The view has been created; the owner can add it.
        void onDraw2View(Draw2View v);

        // The raster is on screen at w x h (first frame or a size change).
        void onDraw2Shown(int w, int h);

        // Drawing was hidden; the caller restores live video.
        void onDraw2Hidden();
    }

    private final Owner owner;
    /**
     * Confining frame, raster, showing and awaitingView to this looper is what lets them be plain
     * fields.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The layer serves the engine as both host and target, so acknowledgements and keyframe
     * requests go to the session and draw ops come back into execute().
     */
    private final Draw2Surface engine = new Draw2Surface(this, this);
    private final Paint p = new Paint();
    private final Path ph = new Path();
    private final RectF oval = new RectF();
    private Bitmap frame;
    private Canvas raster;
    /**
     * Counts saves still open on raster, so code 9 can never restore more than code 8 saved;
     * reset() sets it to zero because a new canvas has no saves.
     */
    private int saveDepth;
    volatile Draw2View view;
    private Choreographer choreographer;
    /**
     * frameScheduled keeps at most one frame callback posted. awaitingView means a present was
     * invalidated and its acknowledgement waits for onDraw. announce means the next drawn frame
     * must report onDraw2Shown.
     */
    private boolean frameScheduled, awaitingView, attached, showing, announce;
    private volatile boolean disposed;
    // Typefaces cached by family * 4 + style.
    private final Typeface[] fonts = new Typeface[12];
    /**
     * Fed from countShown and read through fpsReading.
     */
    private final LiveFps live = new LiveFps();
    /**
     * The most recent batch sender; acknowledgements and keyframe requests go to it, and after
     * dispose they are dropped.
     */
    private volatile ViewSession session;

    // Debug instruments:
    //  - presentsTotal: presented frames, never resets.
    //  - shownFps: present rate over the last window, reported as 0 when stale.
    //  - parseLast/TotalMs: cost of Draw2Format parsing of a batch.
    // rasterLastMs/rasterTotalMs/rasterMaxMs live on the engine and are
    // included in debug() alongside these.
    volatile long presentsTotal;
    private volatile int shownFps;
    volatile double parseLastMs, parseTotalMs;
    private int shownInWindow;
    /**
     * shownStamp is the readyStamp of the raster now shown; videoRendered compares video stamps
     * against it.
     */
    private long shownStamp, shownWindowStart;
    /**
     * fbW and fbH hold the size last reported to the owner; a difference from the engine size
     * triggers a new onDraw2Shown.
     */
    volatile int fbW, fbH;
    private volatile long shownWindowAt;

    /**
     * Choreographer and the view are created on the main looper; until that runnable runs, both
     * are null, so scheduleFrame does nothing.
     */
    Draw2Layer(Context c, Owner owner) {
        this.owner = owner;
        main.post(() -> {
            if (disposed) return;
            choreographer = Choreographer.getInstance();
            Draw2View view = new Draw2View(c, this);
            // A pivot at the top-left corner means any scale the owner sets on the view grows it
            // from that corner.
            view.setPivotX(0);
            view.setPivotY(0);
            this.view = view;
        });
    }

    void attach() {
        main.post(() -> {
            // Handler posts run in order, so an attach() posted after construction sees the view;
            // the owner is handed the view only once.
            if (disposed || attached || view == null) return;
            attached = true;
            owner.onDraw2View(view);
        });
    }

    // Parses on the calling thread, then hands the result to the main thread.
    // A failed parse is passed on as invalid with its batch id, if one was read.
    void onBatch(ViewSession call, byte[] data, int off, int len) {
        long t0 = System.nanoTime();
        Draw2Format.Batch b = Draw2Format.parseBatch(data, off, len);
        parseLastMs = (System.nanoTime() - t0) / 1_000_000.0;
        parseTotalMs += parseLastMs;
        // The first four bytes give the batch id when there are at least four. Otherwise -1, for
        // example when len is 3, and Draw2Surface then has no id to acknowledge.
        long bid = len >= 4 ? Draw2Format.u32(data, off) : -1;
        main.post(() -> {
            if (disposed) return;
            // The session is updated on the main thread together with the enqueue, so
            // acknowledgements go to the latest caller.
            session = call;
            if (b == null) engine.onInvalid(bid, len);
            else engine.onBatch(b);
        });
    }

    // Hides the drawing once a video frame newer than the shown raster is rendered.
    void videoRendered(long frameStamp) {
        main.post(() -> {
            if (disposed || !showing || !Draw2Format.newer32(frameStamp, shownStamp)) return;
            hideForVideo();
        });
    }

    /**
     * engine.hide() clears readiness, so later batches without a reset lead to a keyframe request.
     * afterPresent() releases any acknowledgement held for a present that will now never be drawn.
     */
    private void hideForVideo() {
        showing = announce = awaitingView = false;
        engine.hide();
        Draw2View view = this.view;
        if (view != null) view.setVisibility(View.INVISIBLE);
        engine.afterPresent();
        if (engine.needsPresent()) scheduleFrame();
        owner.onDraw2Hidden();
    }

    boolean showing() { return showing; }

    /**
     * disposed is set at once so pending runnables and doFrame return early. dropAll must run
     * before engine.dispose(), which clears ackPending, and session is cleared only afterwards, so
     * the newest batch id still reaches the sender.
     */
    void dispose() {
        disposed = true;
        main.post(() -> {
            engine.dropAll();
            engine.dispose();
            if (choreographer != null && frameScheduled) choreographer.removeFrameCallback(this);
            frameScheduled = false;
            awaitingView = false;
            Draw2View view = this.view;
            // The view stops pointing at the bitmap before it is recycled.
            if (view != null) view.setBitmap(null);
            if (frame != null) frame.recycle();
            frame = null;
            raster = null;
            session = null;
        });
    }

    /**
     * The volatile session is read once into a local, so a concurrent null cannot slip in between
     * the check and the call.
     */
    @Override public void ack(long batch) { ViewSession c = session; if (c != null) c.draw2Ack(batch); }

    @Override public void keyframe() { ViewSession c = session; if (c != null) c.requestKeyframe(); }

    @Override public void changed() { scheduleFrame(); }

    private void scheduleFrame() {
        if (!disposed && !frameScheduled && choreographer != null) {
            frameScheduled = true;
            choreographer.postFrameCallback(this);
        }
    }

    /**
     * If a present is still awaited, this frame only polls. It reinvalidates while the view can
     * draw; otherwise it gives up and releases the acknowledgement. If nothing is awaited, it
     * applies the queue and decides whether to wait for onDraw.
     */
    @Override public void doFrame(long nanos) {
        frameScheduled = false;
        if (disposed) return;
        Draw2View view = this.view;
        if (awaitingView) {
            if (canPresent(view)) { view.invalidate(); scheduleFrame(); }
            else { awaitingView = false; engine.afterPresent(); if (engine.needsPresent()) scheduleFrame(); }
            return;
        }
        boolean pending = engine.beforePresent();
        // The engine loses readiness after an invalid batch, a failed apply or a mismatched size;
        // the raster is then hidden and video restored.
        if (!engine.ready() && showing) hideForVideo();
        if (engine.ready() && !showing) {
            showing = true;
            announce = true;
            shownStamp = engine.readyStamp;
            if (view != null) { view.setBitmap(frame); view.setVisibility(View.VISIBLE); }
        }
        // reset() may have swapped frame during beforePresent while the view was still null, so
        // the view is pointed at the current bitmap every frame.
        if (view != null) view.setBitmap(frame);
        // The acknowledgement waits for onDraw only when something was drawn and can appear. A
        // hidden or detached view is acknowledged at once, so the sender is not stalled.
        if (pending && showing && canPresent(view)) { awaitingView = true; view.invalidate(); }
        else { awaitingView = false; engine.afterPresent(); }
    }

    private boolean canPresent(Draw2View view) {
        return view != null && frame != null && !frame.isRecycled() && view.isAttachedToWindow()
                && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                // isShown() alone may still be true while the view is being
                // removed, so a window token is required as well.
                && view.getWindowToken() != null;
    }

    @Override public void onDraw2ViewReady(Draw2View view) {
        if (disposed || view != this.view) return;
        view.setBitmap(frame);
        // After attach or a resize, a present that doFrame could not make can now be made.
        if (showing && canPresent(view)) { awaitingView = true; view.invalidate(); }
    }

    @Override public void onDraw2ViewPresented(Draw2View view) {
        if (disposed || view != this.view || frame == null) return;
        if (showing) {
            // One shown frame is counted per awaited present, plus the first frame and size
            // changes. For example, a reset from 640x360 to 1280x720 leads to onDraw2Shown(1280,
            // 720).
            if (awaitingView || announce || fbW != engine.width() || fbH != engine.height()) countShown();
            if (announce || fbW != engine.width() || fbH != engine.height()) {
                announce = false;
                fbW = engine.width();
                fbH = engine.height();
                shownStamp = engine.readyStamp;
                owner.onDraw2Shown(fbW, fbH);
            }
        }
        if (awaitingView) { awaitingView = false; engine.afterPresent(); }
    }

    @Override public void onDraw2ViewUnavailable(Draw2View view) {
        if (view != this.view) return;
        // A detached view never calls onDraw, so the held acknowledgement is released here.
        awaitingView = false;
        engine.afterPresent();
    }

    @Override public boolean reset(int w, int h) {
        // The new bitmap is fully prepared before the swap, and the old one is recycled only after
        // the view points at the new one. An allocation failure throws OutOfMemoryError, which
        // Draw2Surface.apply catches.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        b.eraseColor(Color.BLACK);
        Bitmap old = frame;
        frame = b;
        raster = c;
        saveDepth = 0;
        Draw2View view = this.view;
        if (view != null) view.setBitmap(b);
        if (old != null) old.recycle();
        return true;
    }

    @Override public void clear() {
        Bitmap b = frame;
        if (b != null && !b.isRecycled()) b.eraseColor(Color.BLACK);
    }

    // Codes 7-10 copy or change canvas state; the others draw with a fresh paint.
    @Override public void execute(Draw2Format.Op o) {
        Canvas c = raster;
        // Ops that arrive before the first reset have no canvas and are ignored.
        if (c == null) return;
        if (o.code == 7) { copy(o); return; }
        if (o.code == 8) { c.save(); saveDepth++; return; }
        if (o.code == 9) {
            // A restore without a matching save is skipped, because Canvas.restore throws when it
            // outnumbers save calls.
            if (saveDepth > 0) { c.restore(); saveDepth--; }
            return;
        }
        if (o.code == 10) { c.clipRect(o.x, o.y, o.x + o.w, o.y + o.h); return; }
        // The shared paint is reset so that the style, stroke or typeface of one op does not carry
        // into the next. Codes outside 1 to 10 draw nothing.
        p.reset();
        p.setAntiAlias(true);
        p.setColor(o.color);
        switch (o.code) {
            case 1:
                p.setStyle(Paint.Style.FILL);
                c.drawRect(o.x, o.y, o.x + o.w, o.y + o.h, p);
                break;
            case 2:
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(o.stroke);
                c.drawRect(o.x, o.y, o.x + o.w, o.y + o.h, p);
                break;
            case 3:
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(o.stroke);
                c.drawLine(o.x, o.y, o.x2, o.y2, p);
                break;
            case 4:
                // A polyline needs at least two points; for example, {0,0,10,5} moves to (0,0) and
                // draws a line to (10,5).
                if (o.points.length < 4) return;
                ph.reset();
                ph.moveTo(o.points[0], o.points[1]);
                for (int i = 2; i < o.points.length; i += 2) ph.lineTo(o.points[i], o.points[i + 1]);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(o.stroke);
                c.drawPath(ph, p);
                break;
            case 5:
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(o.size);
                p.setTypeface(font(o.font, o.style));
                c.drawText(o.text, o.x, o.y, p);
                break;
            case 6:
                oval.set(o.x, o.y, o.x + o.w, o.y + o.h);
                // Bit 1 fills and bit 2 outlines. Flags 3 draw the outline over the fill, and
                // flags 0 draw nothing.
                if ((o.flags & 1) != 0) {
                    p.setStyle(Paint.Style.FILL);
                    c.drawOval(oval, p);
                }
                if ((o.flags & 2) != 0) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(o.stroke);
                    c.drawOval(oval, p);
                }
                break;
        }
    }

    private Typeface font(int family, int style) {
        // Typefaces are cached per family and style.
        int index = family * 4 + style;
        Typeface found = fonts[index];
        if (found != null) return found;
        // Family 1 maps to serif, family 2 to monospace, and any other value to sans-serif.
        Typeface base = family == 1 ? Typeface.SERIF : family == 2 ? Typeface.MONOSPACE : Typeface.SANS_SERIF;
        Typeface typeface = Typeface.create(base, style);
        fonts[index] = typeface;
        return typeface;
    }

    // Source and destination share the frame, so the source rectangle is copied
    // into a scratch bitmap first and then blitted to the destination.
    private void copy(Draw2Format.Op o) {
        // A zero-sized rectangle is skipped, since createBitmap rejects zero dimensions.
        if (o.w == 0 || o.h == 0 || frame == null) return;
        Bitmap b = Bitmap.createBitmap(o.w, o.h, Bitmap.Config.ARGB_8888);
        try {
            Canvas c = new Canvas(b);
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            // Drawing the frame at (-x, -y) moves the source rectangle to the scratch bitmap's
            // origin. For x=100, y=50, w=20, h=10, the area (100,50)-(120,60) lands at (x2, y2).
            // The finally block recycles the scratch bitmap even if drawing throws.
            c.drawBitmap(frame, -o.x, -o.y, null);
            raster.drawBitmap(b, o.x2, o.y2, null);
        } finally { b.recycle(); }
    }

    // Counts one present and updates the per-second rate.
    private void countShown() {
        presentsTotal++;
        shownInWindow++;
        long now = System.currentTimeMillis();
        live.frame(now);
        // A zero start means no window is open yet, so the first present opens one.
        if (shownWindowStart == 0) shownWindowStart = now;
        long dt = now - shownWindowStart;
        if (dt >= 1000) {
            // For example, 45 presents over 1020 ms give round(44.1) = 44.
            shownFps = Math.round(shownInWindow * 1000f / dt);
            shownWindowAt = now;
            shownInWindow = 0;
            shownWindowStart = now;
            live.windowDone(now, shownFps);
        }
    }

    // A wall that briefly freezes stops publishing a rate rather than
    // advertising a stale one as current.
    int shownFps() { return System.currentTimeMillis() - shownWindowAt > 1600 ? 0 : shownFps; }

    // Frame-rate reading over the given window, see LiveFps.
    LiveFps.Reading fpsReading(int windowMs) {
        return live.view(System.currentTimeMillis(), shownFps(), windowMs);
    }

    JSONObject debug() {
        JSONObject o = new JSONObject();
        try {
            // A JSONException is ignored, so the fields added before it are still returned.
            o.put("showing", showing).put("ready", engine.ready())
             .put("fb", engine.width() + "x" + engine.height())
             .put("attached", attached)
             .put("visible", view != null && view.getVisibility() == View.VISIBLE)
             .put("parent", view != null && view.getParent() != null)
             .put("presents", presentsTotal).put("fps", shownFps())
             .put("batches", engine.batches).put("commands", engine.commands).put("bytes", engine.bytes)
             .put("batchRate", engine.batchRate)
             .put("commandRate", engine.commandRate)
             .put("byteRate", engine.byteRate)
             .put("discarded", engine.discarded)
             .put("invalid", engine.invalid).put("resets", engine.resets).put("keyframes", engine.keyframes)
             .put("failures", engine.failures).put("lastFailure", engine.lastFailure).put("busy", engine.busy())
             .put("rasterLastMs", engine.rasterLastMs).put("rasterTotalMs", engine.rasterTotalMs)
             .put("rasterMaxMs", engine.rasterMaxMs)
             .put("parseLastMs", parseLastMs).put("parseTotalMs", parseTotalMs)
             .put("view", view == null ? "" : view.getWidth() + "x" + view.getHeight());
            JSONObject ops = new JSONObject();
            // engine.ops is indexed by op code minus one, so slot i holds code i+1.
            for (int i = 0; i < 10; i++) ops.put(Draw2Format.OP_NAMES[i], engine.ops[i]);
            o.put("ops", ops);
        } catch (JSONException ignored) {}
        return o;
    }
}
