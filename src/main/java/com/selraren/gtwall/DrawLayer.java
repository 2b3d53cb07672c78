/*
 * Owns a TextureView created on the main thread and, on the GL thread, draws a DrawSurface
 * engine's framebuffer into that view's window. Batches and tiles from a ViewSession are posted to
 * the GL thread, where the engine and its render target are created lazily on first use. The
 * engine answers through the Host methods, which forward acks, nacks, fixes and keyframe requests
 * to the most recent session. Each frame() call paints the framebuffer when it or the content
 * rectangle changed, and on the first ready frame marks the layer as showing and reports its size
 * to the Owner on the main thread. A later video frame newer than readyStamp hides the layer
 * again.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绘制层：一块 TextureView，在 GL 线程把 {@link DrawSurface} 的帧缓冲画到它的窗口上。
 */
final class DrawLayer implements DrawSurface.Host {

    /** 绘制层的回调，都在主线程。 */
    interface Owner {
        /**
         * Called on the main thread with the newly created view, and not at all if dispose ran
         * before the view was built.
         */
        void onDrawView(TextureView view);

        /** 已显示，或帧缓冲尺寸变了。 */
        void onDrawShown(int fbW, int fbH);

        /** 已隐藏。 */
        void onDrawHidden();
    }

    /**
     * Shared GL context; its handler is the GL thread on which every engine, target and window
     * operation runs.
     */
    private final DrawGl gl = DrawGl.get();
    private final Owner owner;

    /**
     * Created together with the engine in engine(), and disposed in dispose().
     */
    private DrawGlTarget target;
    private DrawSurface engine;
    /**
     * EGL surface for the view's SurfaceTexture; it is null while there is no window, and paint()
     * then does nothing.
     */
    private EGLSurface window;
    /**
     * Window size in pixels, written only on the GL thread from the listener callbacks.
     */
    private int winW, winH;
    /** 最近一次送来数据的会话，回执都发给它。 */
    volatile ViewSession session;
    /**
     * Last RTT value forwarded to the engine, so that repeating the same value posts nothing.
     */
    private int rttSent;
    /**
     * Copied from the engine when the first frame goes on screen; videoRendered compares incoming
     * video stamps against it.
     */
    private long readyStamp;
    /** forget 之后，下次就绪时再报一次尺寸。 */
    private boolean reannounce;
    /** 画层是否正在显示。 */
    private volatile boolean showing;
    /** 首帧已就绪但还没有窗口：窗口到了再显示。 */
    private boolean pendingShow;

    /** 内容矩形。 */
    private volatile float contentX, contentY, contentW, contentH;
    volatile TextureView view;
    /** 最近一次报给 Owner 的帧缓冲尺寸。 */
    volatile int fbW, fbH;
    /**
     * Counts successful swaps only.
     */
    volatile long presentsTotal;
    /**
     * Set at once by dispose() on the calling thread, so that a view creation still queued on the
     * main thread is skipped.
     */
    private volatile boolean disposedView;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** 显示帧率的读数。 */
    private final LiveFps live = new LiveFps();

    DrawLayer(Context context, Owner owner) {
        this.owner = owner;
        // The view is built on the main thread, so `view` stays null until this post runs.
        main.post(() -> {
            if (disposedView) return;
            TextureView tv = new TextureView(context);
            // Non-opaque, so whatever lies beneath shows through wherever the window is cleared or
            // not drawn.
            tv.setOpaque(false);
            listen(tv);
            view = tv;
            owner.onDrawView(tv);
        });
    }

    private void listen(TextureView tv) {
        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                // EGL surfaces must be created on the GL thread, so attaching is posted there.
                gl.handler.post(() -> attachWindow(st, w, h));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                gl.handler.post(() -> {
                    winW = w;
                    winH = h;
                    // Repaints at the new size only while showing; otherwise the next first-frame
                    // paint uses the stored size.
                    if (showing) paint();
                });
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                // Returning false keeps TextureView from releasing the texture itself; it is
                // released on the main thread only after the EGL surface has been destroyed on the
                // GL thread.
                gl.handler.post(() -> {
                    detachWindow();
                    // 先在 GL 线程摘掉窗口，再回主线程释放 SurfaceTexture
                    main.post(st::release);
                });
                // 由我们自己释放
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
    }

    boolean showing() {
        return showing;
    }

    // ============================ 数据入口 ============================

    void onBatch(ViewSession s, byte[] m, int off, int len) {
        // Updated before posting, so acks from this batch go to the session that sent it.
        session = s;
        noteRtt(s);
        gl.handler.post(() -> {
            // Null when GL is unavailable or the layer has been disposed.
            DrawSurface e = engine();
            if (e == null) {
                // 没有引擎：直接确认这一批
                if (len >= 4) s.drawAck(DrawFormat.u32(m, off));
                return;
            }
            e.onBatch(m, off, len);
        });
    }

    void onTile(ViewSession s, byte[] m, int off, int len) {
        session = s;
        noteRtt(s);
        // 拷一份交给 GL 线程
        byte[] copy = Arrays.copyOfRange(m, off, off + len);
        gl.handler.post(() -> {
            DrawSurface e = engine();
            if (e != null) e.onTile(copy, 0, copy.length);
        });
    }

    private void noteRtt(ViewSession s) {
        int r = s.rttMs;
        // Zero or negative values are ignored. If rttMs stays at 80 over many calls, only the
        // first call posts.
        if (r <= 0 || r == rttSent) return;
        rttSent = r;
        gl.handler.post(() -> {
            DrawSurface e = engine;
            if (e != null) e.setRtt(r);
        });
    }

    /** 比 readyStamp 新的视频帧已渲染：隐藏画层。 */
    void videoRendered(long stamp) {
        // 没在显示就不必 post
        if (!showing) return;
        gl.handler.post(() -> {
            if (!showing || disposed) return;
            // Stamps are compared with the 32-bit helper rather than with a plain `>`.
            if (DrawFormat.newer32(stamp, readyStamp)) hide();
        });
    }

    /** 让引擎丢掉现有内容；正在显示时，下次就绪再报一次尺寸。 */
    void forget() {
        gl.handler.post(() -> {
            DrawSurface e = engine;
            if (e != null) e.forget();
            // Only set while showing; frame() consumes it on the next changed, ready framebuffer.
            if (showing) reannounce = true;
        });
    }

    /** 释放引擎、渲染目标和窗口。 */
    void dispose() {
        disposedView = true;
        gl.handler.post(() -> {
            // The disposed flag makes a repeated dispose() do nothing on the GL thread.
            if (disposed) return;
            disposed = true;
            gl.forget(this);
            if (engine != null) engine.dispose();
            if (target != null) target.dispose();
            detachWindow();
        });
    }

    // ============================ GL 线程 ============================

    private DrawSurface engine() {
        if (disposed) return null;
        if (engine == null) {
            if (!gl.ok()) return null;
            // A static hook shared by every DrawSurface, installed once.
            if (DrawSurface.perf == null) DrawSurface.perf = DrawPerf::add;
            DrawGlTarget t = new DrawGlTarget(gl);
            target = t;
            engine = new DrawSurface(this, t, DrawLayer::decodeJpeg,
                    (id, rect, callback) -> new DrawVideo(gl, t, rect, callback, () -> gl.requestFrame(this)));
            ViewSession s = session;
            int rtt = s == null ? 0 : s.rttMs;
            // An RTT noted before the engine existed found it null, so the session's current value
            // is applied here.
            if (rtt > 0) engine.setRtt(rtt);
        }
        return engine;
    }

    private void attachWindow(SurfaceTexture st, int w, int h) {
        if (disposed) return;
        // Any earlier EGL surface is destroyed first, so at most one window surface is held.
        detachWindow();
        window = gl.window(st);
        winW = w;
        winH = h;
        // Covers a first frame that became ready before the window existed; shown() follows only
        // if gl.window returned a surface.
        if (showing || pendingShow) paint();
        if (pendingShow && window != null) {
            pendingShow = false;
            shown();
        }
    }

    private void detachWindow() {
        if (window == null) return;
        gl.destroy(window);
        window = null;
    }

    void setContent(float x, float y, float w, float h) {
        // An identical rectangle returns early and requests no frame.
        if (x == contentX && y == contentY && w == contentW && h == contentH) return;
        contentX = x;
        contentY = y;
        contentW = w;
        contentH = h;
        // Consumed by frame(), which then repaints even when the framebuffer itself has not
        // changed.
        contentMoved = true;
        gl.requestFrame(this);
    }

    /** 按内容矩形把帧缓冲画到窗口并 swap。 */
    private boolean paint() {
        // Returns false and swaps nothing when there is no window, no target, or a window of zero
        // size.
        if (window == null || target == null || winW <= 0 || winH <= 0) return false;
        if (!gl.beginWindow(window)) return false;
        long t0 = System.nanoTime();
        target.present(winW, winH, contentX, contentY, contentW, contentH);
        boolean ok = gl.swap(window);
        // Records the time from present through swap.
        DrawPerf.add(4, System.nanoTime() - t0);
        if (ok) {
            // Frames are counted toward fps only when the swap succeeded.
            countShown();
            DrawPerf.draw.shown(System.currentTimeMillis(), engine == null ? -1 : engine.takeStamp());
        }
        return ok;
    }

    /** 首帧已上屏：记下 readyStamp，报尺寸。 */
    private void shown() {
        showing = true;
        // Callers reach this only after the engine exists: frame() checks it, and pendingShow is
        // set only inside frame().
        readyStamp = engine.readyStamp;
        int w = engine.width(), h = engine.height();
        fbW = w;
        fbH = h;
        // Width and height are captured in locals, so the main thread receives the values from
        // this moment.
        main.post(() -> owner.onDrawShown(w, h));
    }

    private void hide() {
        showing = false;
        pendingShow = false;
        reannounce = false;
        // Clearing ready makes frame() wait for the engine to become ready again before showing
        // once more.
        if (engine != null) engine.ready = false;
        // The window is cleared and swapped, so the last framebuffer does not stay on screen after
        // hiding.
        if (window != null && gl.beginWindow(window)) {
            DrawGlTarget.clearWindow(winW, winH);
            gl.swap(window);
        }
        main.post(owner::onDrawHidden);
    }

    /** GL 线程每帧调用。 */
    void frame() {
        if (disposed || engine == null) return;
        // Returns whether the framebuffer changed, and it is always paired with the afterPresent()
        // call at the end.
        boolean fb = engine.beforePresent();
        boolean box = contentMoved;
        // Reset before painting, so a setContent() that arrives during this frame sets it again
        // and triggers another paint.
        contentMoved = false;
        if (showing) {
            if (fb || box) paint();
            // A reannounce fires only on a frame where the framebuffer changed and the engine is
            // ready; until then the plain size check below still runs.
            if (reannounce && fb && engine.ready) {
                reannounce = false;
                int w = engine.width(), h = engine.height();
                fbW = w;
                fbH = h;
                main.post(() -> owner.onDrawShown(w, h));
            } else if (engine.width() != fbW || engine.height() != fbH) {
                int w = engine.width(), h = engine.height();
                fbW = w;
                fbH = h;
                main.post(() -> owner.onDrawShown(w, h));
            }
        } else if (engine.ready) {
            // 首帧
            if (fb && window != null && paint()) shown();
            else if (fb) pendingShow = true;
        }
        engine.afterPresent();
    }
    /**
     * Read and written only on the GL thread.
     */
    private boolean disposed;
    /**
     * Volatile because setContent may run on another thread, while frame() reads and resets the
     * flag on the GL thread.
     */
    private volatile boolean contentMoved;

    // ---- DrawSurface.Host ----

    @Override public void ack(long fbId) {
        // The session is read once into a local, so a concurrent replacement cannot change it
        // between the null check and the call.
        ViewSession s = session;
        if (s != null) s.drawAck(fbId);
    }
    @Override public void nack(long fbId, int[] missing) {
        ViewSession s = session;
        if (s != null) s.tileNack(fbId, missing);
    }
    @Override public void fix(List<DrawFormat.Rect> rects) {
        ViewSession s = session;
        if (s != null) s.drawFix(rects);
    }
    @Override public void keyframe() {
        ViewSession s = session;
        if (s != null) s.requestKeyframe();
    }
    @Override public void videoFailed() {
        ViewSession s = session;
        if (s != null) s.disableDrawVideo();
    }

    /**
     * Any engine change schedules a GL frame for this layer.
     */
    @Override public void changed() { gl.requestFrame(this); }
    @Override public long now() { return SystemClock.uptimeMillis(); }
    /**
     * Delayed tasks run on the GL thread; background() uses the decoder pool instead.
     */
    @Override public void later(Runnable task, long afterMs) { gl.handler.postDelayed(task, afterMs); }
    @Override public void background(Runnable task) { gl.decoders.execute(task); }
    @Override public void post(Runnable task) { gl.handler.post(task); }

    // ============================ JPEG 解码 ============================

    /** 把 JPEG 解成 w×h 的 RGBA 像素；解码失败或尺寸不符时返回 null。 */
    static byte[] decodeJpeg(byte[] src, int off, int len, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inScaled = false; // 不按密度缩放
        Bitmap bmp = BitmapFactory.decodeByteArray(src, off, len, opts);
        if (bmp == null) return null;
        try {
            // A JPEG whose size differs from the expected w×h is rejected rather than scaled.
            if (bmp.getWidth() != w || bmp.getHeight() != h) return null;
            // 不是 ARGB_8888 时先转一份
            if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap up = bmp.copy(Bitmap.Config.ARGB_8888, false);
                // The original is recycled as soon as it has been copied; the finally block then
                // recycles the copy.
                bmp.recycle();
                if (up == null) return null;
                bmp = up;
            }
            // Four bytes per pixel: a 64×64 tile needs 16384 bytes.
            ByteBuffer bb = ByteBuffer.allocate(w * h * 4);
            bmp.copyPixelsToBuffer(bb);
            byte[] out = bb.array();
            for (int i = 3; i < out.length; i += 4) out[i] = (byte) 0xff; // alpha 置满
            return out;
        } finally {
            // Recycled on every path, including the early size-mismatch return.
            bmp.recycle();
        }
    }

    private void countShown() {
        presentsTotal++;
        shownInWindow++;
        long now = System.currentTimeMillis();
        live.frame(now);
        // The first counted frame opens the measuring window.
        if (shownWindowStart == 0) shownWindowStart = now;
        long elapsed = now - shownWindowStart;
        if (elapsed >= 1000) {
            // Example: 45 frames in 1500 ms gives round(30.0) = 30.
            shownFps = Math.round(shownInWindow * 1000.0f / elapsed);
            shownWindowAt = now;
            shownInWindow = 0;
            shownWindowStart = now;
            live.windowDone(now, shownFps);
        }
    }
    /**
     * Window counters, touched only from countShown() on the GL thread.
     */
    private int shownInWindow;
    private long shownWindowStart;
    private volatile int shownFps;
    private volatile long shownWindowAt;

    /** 最近一个统计窗口的帧率；超过 1.6 秒没有新窗口则为 0。 */
    int shownFps() {
        long now = System.currentTimeMillis();
        // Example: if the last window closed 2000 ms ago, this returns 0 even if shownFps was 60.
        return now - shownWindowAt > 1600 ? 0 : shownFps;
    }

    /**
     * Combines the live readings with shownFps() and the display value the caller passes in.
     */
    LiveFps.Reading fpsReading(int display) {
        return live.view(System.currentTimeMillis(), shownFps(), display);
    }

    /** ops 计数各项的键。 */
    private static final String OPS = "SLJCKV";

    /** 在 GL 线程收集调试信息，最多等 1 秒。 */
    JSONObject debug() {
        JSONObject out = new JSONObject();
        // If the GL thread does not run the task within the timeout, the returned object may be
        // empty or only partly filled.
        CountDownLatch done = new CountDownLatch(1);
        gl.handler.post(() -> {
            try {
                out.put("showing", showing)
                        .put("gl", gl.ok() ? (gl.es3 ? "es3" : "es2") : gl.error)
                        .put("window", window == null ? "" : winW + "x" + winH)
                        .put("presents", presentsTotal)
                        .put("fps", shownFps());
                if (engine != null) {
                    JSONObject ops = new JSONObject();
                    // Six keys, one for each character of OPS, taken from engine.ops[0] through
                    // engine.ops[5].
                    for (int i = 0; i < 6; i++) ops.put(String.valueOf(OPS.charAt(i)), engine.ops[i]);
                    DrawReassembly s = engine.reassembly();
                    out.put("ready", engine.ready)
                            .put("fb", engine.width() + "x" + engine.height())
                            .put("gen", engine.gen)
                            .put("batches", engine.batches)
                            .put("tiles", engine.tiles)
                            .put("bytes", engine.bytes)
                            .put("ops", ops)
                            .put("stale", engine.stale)
                            .put("fixes", engine.fixCount)
                            .put("keyframes", engine.keyframes)
                            .put("cache", engine.slots.size())
                            .put("busy", engine.busy())
                            .put("held", engine.heldCount())
                            .put("tileHolds", engine.tileHolds)
                            .put("videos", engine.videoCount())
                            .put("filter", target == null ? "" : target.filter)
                            .put("uploads", target == null ? 0L : target.uploads)
                            .put("uploadCalls", target == null ? 0L : target.uploadCalls)
                            .put("reassembly", new JSONObject()
                                    .put("open", s.openCount())
                                    .put("missing", s.missingCount())
                                    .put("recovered", s.recovered)
                                    .put("nacks", s.nacks)
                                    .put("dropped", s.dropped)
                                    .put("duplicates", s.duplicates));
                }
            } catch (JSONException ignored) {}
            done.countDown();
        });
        try {
            done.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
        return out;
    }

    /**
     * 在 GL 线程把帧缓冲与给定的 RGBA 逐像素比较（只比 RGB，限于 scope），最多等 3 秒。
     *
     * @return {w, h, diff, max, first[x,y], cells[x/64,y/64]}——diff 是差值超过 eps 的像素数。
     */
    JSONObject compare(byte[] want, DrawFormat.Rect scope, int eps) {
        JSONObject out = new JSONObject();
        CountDownLatch done = new CountDownLatch(1);
        gl.handler.post(() -> {
            try {
                // The latch is counted down here because this return skips the countDown at the
                // end.
                if (engine == null || engine.width() <= 0) {
                    out.put("error", "\u8fd8\u6ca1\u6709\u5e27\u7f13\u51b2");
                    done.countDown();
                    return;
                }
                int w = engine.width(), h = engine.height();
                // A null scope compares the whole framebuffer.
                DrawFormat.Rect area = scope == null ? new DrawFormat.Rect(0, 0, w, h) : scope;
                // The whole framebuffer is read, so indices always use the full width w, even when
                // a scope is given.
                byte[] have = engine.read(new DrawFormat.Rect(0, 0, w, h));
                // 最多记 16 个有差异的 64×64 格
                LinkedHashSet<String> cells = new LinkedHashSet<>();
                int diff = 0, max = 0, fx = -1, fy = -1;
                // want must be exactly w*h*4 bytes; for 100x50 that is 20000. On a mismatch, w, h
                // and zero counts are still reported.
                if (want.length != w * h * 4) {
                    out.put("error", "\u671f\u671b\u7684\u5927\u5c0f\u4e0d\u5bf9\uff1a" + want.length + " \u2260 " + w * h * 4);
                } else {
                    for (int y = area.y; y < area.y + area.h; y++) {
                        for (int x = area.x; x < area.x + area.w; x++) {
                            // Example: x=3, y=2, w=100 gives index (200+3)*4 = 812.
                            int i = (y * w + x) * 4;
                            // The difference is the largest absolute gap among R, G and B; byte
                            // i+3 (alpha) is never compared.
                            int d = Math.max(Math.abs((have[i] & 0xff) - (want[i] & 0xff)),
                                    Math.max(Math.abs((have[i + 1] & 0xff) - (want[i + 1] & 0xff)),
                                            Math.abs((have[i + 2] & 0xff) - (want[i + 2] & 0xff))));
                            if (d > max) max = d;
                            if (d > eps) {
                                // Pixel (130,70) falls in cell "2,1". The set removes duplicates,
                                // keeps the order first seen, and stops growing at 16 cells.
                                if (cells.size() < 16) cells.add((x / 64) + "," + (y / 64));
                                // Records the first differing pixel in scan order; fx and fy stay
                                // -1 when nothing differs.
                                if (diff++ == 0) { fx = x; fy = y; }
                            }
                        }
                    }
                }
                out.put("w", w).put("h", h)
                        .put("diff", diff)
                        .put("max", max)
                        .put("first", new JSONArray().put(fx).put(fy))
                        .put("cells", new JSONArray(cells));
            } catch (JSONException ignored) {}
            done.countDown();
        });
        try {
            done.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
        return out;
    }
}
