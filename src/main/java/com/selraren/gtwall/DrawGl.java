/*
 * Runs one process-wide OpenGL ES context on its own display-priority thread, and draws layers
 * only after they mark themselves dirty. get() creates the singleton. Its constructor starts that
 * thread and a separate decoder pool, then posts init, which picks an ES3 or ES2 config, binds a
 * 1x1 pbuffer and builds two full-surface programs: one samples a range of a 2D texture, the other
 * an external texture. Layers get window surfaces from SurfaceTextures, bind them with
 * beginWindow, draw with drawTexture or drawExternal, then swap. requestFrame queues a layer and
 * schedules one Choreographer callback with a 250 ms backup timer, and flush drains the queue by
 * calling each layer's frame.
 */
package com.selraren.gtwall;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Choreographer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** 自绘的 GL：一条线程一个上下文，全进程共用一份。脏了才约下一帧；画面该怎么来，由各 DrawLayer 自己说，
 *  这里只管建管线、管上下文、攒帧。 */
final class DrawGl {
    private final HandlerThread thread;
    final Handler handler;

    /**
     * Every EGL handle starts as its "none" sentinel and stays that way if init fails; ok() relies
     * on the context sentinel.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface pbuffer = EGL14.EGL_NO_SURFACE;
    /**
     * Surface last bound by makeCurrent, so binding the same surface again skips the EGL call.
     */
    private EGLSurface current = EGL14.EGL_NO_SURFACE;
    /** 真正起来没有。空串就是好，否则就是上不去的原因。 */
    volatile String error = "";
    /**
     * Set only when the ES3 config and its context both succeed.
     */
    boolean es3;

    private int presentProgram, presentPos, presentTex, presentRange;
    private int oesProgram, oesPos, oesTex, oesMatrix;
    private FloatBuffer quad;
    /**
     * Default used until init reads GL_MAX_TEXTURE_SIZE, and kept if that query gives zero or
     * less.
     */
    int maxTexture = 2048;

    /** 解码用的线程池，不占 GL 线程。 */
    final ExecutorService decoders;

    /** 等着下一帧要画的层。 */
    private final LinkedHashSet<DrawLayer> dirty = new LinkedHashSet<>();
    private Choreographer choreographer;
    /**
     * True from the moment requestFrame schedules until flush runs, so at most one vsync callback
     * and one fallback timer are pending.
     */
    private boolean frameAsked;
    private final Choreographer.FrameCallback onVsync = frameTimeNanos -> flush();
    /** 兜底：约了帧但垂直同步回调迟迟没来，就撤掉回调自己刷。 */
    private final Runnable fallback = () -> {
        // flush clears this flag and removes this runnable, so a false flag here means the frame
        // already ran.
        if (!frameAsked) return;
        choreographer.removeFrameCallback(onVsync);
        flush();
    };

    /**
     * volatile so the unlocked read in get() sees a fully constructed instance.
     */
    private static volatile DrawGl instance;

    private DrawGl() {
        thread = new HandlerThread("gtwall-draw-gl", android.os.Process.THREAD_PRIORITY_DISPLAY);
        thread.start();
        handler = new Handler(thread.getLooper());
        // 解码单开一伙线程，不跟 GL 线程抢；按核数取 2 到 4 条。
        AtomicInteger decodeId = new AtomicInteger();
        // Cores minus one, clamped to 2..4: 8 cores gives min(4,7)=4; 2 cores gives min(4,1)=1,
        // raised to 2.
        int decodeThreads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
        decoders = Executors.newFixedThreadPool(decodeThreads, r -> {
            Thread t = new Thread(() -> {
                // Priority is set inside the new thread because setThreadPriority applies to the
                // calling thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                r.run();
            }, "gtwall-draw-decode-" + decodeId.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        // All GL work, init included, runs on this looper thread, so the context is only ever
        // current there.
        handler.post(this::init);
    }

    static DrawGl get() {
        DrawGl g = instance;
        if (g == null) {
            synchronized (DrawGl.class) {
                g = instance;
                if (g == null) instance = g = new DrawGl();
            }
        }
        return g;
    }

    boolean ok() { return error.isEmpty() && context != EGL14.EGL_NO_CONTEXT; }
    /**
     * Static so callers can check for a failed init without creating the singleton; false until
     * init has stored a message.
     */
    static boolean failed() { DrawGl g = instance; return g != null && !g.error.isEmpty(); }

    private void init() {
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] v = new int[2];
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, v, 0, v, 1))
                throw new IllegalStateException("eglInitialize");
            // 能 3 就 3，不行退 2。RGBA8888，窗口和 pbuffer 都要能用。
            int[] versions = {EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_OPENGL_ES2_BIT};
            for (int version : versions) {
                int[] attribs = {
                        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, version, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] num = new int[1];
                // A failed choose, or zero matches, moves on to the next version; the same happens
                // if ES3 finds a config but its context cannot be created.
                if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0) || num[0] < 1) continue;
                int[] ctx = {EGL14.EGL_CONTEXT_CLIENT_VERSION, (version == EGLExt.EGL_OPENGL_ES3_BIT_KHR) ? 3 : 2, EGL14.EGL_NONE};
                EGLContext c = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, ctx, 0);
                if (c != null && c != EGL14.EGL_NO_CONTEXT) {
                    config = configs[0];
                    context = c;
                    es3 = version == EGLExt.EGL_OPENGL_ES3_BIT_KHR;
                    break;
                }
            }
            if (context == EGL14.EGL_NO_CONTEXT) throw new IllegalStateException("eglCreateContext");
            // A context needs a bound surface; this 1x1 pbuffer fills that role whenever no window
            // is current.
            pbuffer = EGL14.eglCreatePbufferSurface(display, config, new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (!makeCurrent(pbuffer)) throw new IllegalStateException("eglMakeCurrent");
            int[] tex = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, tex, 0);
            if (tex[0] > 0) maxTexture = tex[0];
            // Alignment 1 lets rows of any byte width be uploaded and read without padding, e.g. 5
            // RGB pixels make a 15-byte row, not one padded to 16.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);

            // Maps aPos.x from -1..1 onto u from uRange.x to uRange.z, and flips y so the top edge
            // (aPos.y = 1) samples uRange.y and the bottom uRange.w. With range (0,0,0.5,1) the
            // left half of the texture fills the surface. Alpha is forced to 1.
            presentProgram = program(
                    "attribute vec2 aPos;\n"
                    + "uniform vec4 uRange;\n"
                    + "varying vec2 vUv;\n"
                    + "void main() {\n"
                    + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
                    + "  vUv = vec2(mix(uRange.x, uRange.z, (aPos.x + 1.0) * 0.5), mix(uRange.y, uRange.w, (1.0 - aPos.y) * 0.5));\n"
                    + "}\n",
                    "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n"
                    + "varying vec2 vUv;\n"
                    + "uniform sampler2D uTex;\n"
                    + "void main() { gl_FragColor = vec4(texture2D(uTex, vUv).rgb, 1.0); }\n");
            presentPos = GLES20.glGetAttribLocation(presentProgram, "aPos");
            presentTex = GLES20.glGetUniformLocation(presentProgram, "uTex");
            presentRange = GLES20.glGetUniformLocation(presentProgram, "uRange");

            // Builds the same top-left-origin 0..1 coordinates, then multiplies them by uSt so the
            // SurfaceTexture transform decides where to sample.
            oesProgram = program(
                    "attribute vec2 aPos;\n"
                    + "uniform mat4 uSt;\n"
                    + "varying vec2 vUv;\n"
                    + "void main() {\n"
                    + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
                    + "  vUv = (uSt * vec4((aPos.x + 1.0) * 0.5, (1.0 - aPos.y) * 0.5, 0.0, 1.0)).xy;\n"
                    + "}\n",
                    "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vUv;\n"
                    + "uniform samplerExternalOES uTex;\n"
                    + "void main() { gl_FragColor = vec4(texture2D(uTex, vUv).rgb, 1.0); }\n");
            oesPos = GLES20.glGetAttribLocation(oesProgram, "aPos");
            oesTex = GLES20.glGetUniformLocation(oesProgram, "uTex");
            oesMatrix = GLES20.glGetUniformLocation(oesProgram, "uSt");

            // Four vertices of two floats at four bytes each is 32 bytes; the order
            // (-1,-1),(1,-1),(-1,1),(1,1) makes a triangle strip covering the whole viewport.
            quad = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) quad.put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1})).position(0);

            // Choreographer.getInstance is per thread, so fetching it here ties vsync callbacks to
            // the GL thread. It is assigned last, so after a failed init it stays null and
            // requestFrame never schedules.
            choreographer = Choreographer.getInstance();
            Log.info("[自绘] GL 起来了：GLES " + (es3 ? 3 : 2) + "，" + GLES20.glGetString(GLES20.GL_RENDERER) + "，最大纹理 " + maxTexture);
        } catch (RuntimeException e) {
            // Only a RuntimeException is caught; its message, including any shader info log,
            // becomes error, and ok() stays false because init is posted only once.
            error = String.valueOf(e.getMessage());
            Log.info("[自绘] GL 起不来：" + e);
        }
    }

    // 编一个着色器，编不过就抛。
    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) throw new IllegalStateException("着色器编不过：" + GLES20.glGetShaderInfoLog(s));
        return s;
    }

    private static int program(String vs, String fs) {
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, vs));
        GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, fs));
        GLES20.glLinkProgram(p);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) throw new IllegalStateException("着色器连不上：" + GLES20.glGetProgramInfoLog(p));
        return p;
    }

    boolean makeCurrent(EGLSurface surface) {
        if (surface == current) return true;
        // The same surface is used for both draw and read.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return false;
        current = surface;
        return true;
    }

    /** 切回线程自己的 1x1 pbuffer。 */
    void idle() { makeCurrent(pbuffer); }

    /** 给一个 SurfaceTexture 建窗口画面；GL 没起来或建不了就返回 null。 */
    EGLSurface window(SurfaceTexture texture) {
        // Also returns null while init is still pending, since the context is then still the
        // sentinel.
        if (!ok()) return null;
        try {
            EGLSurface s = EGL14.eglCreateWindowSurface(display, config, texture, new int[]{EGL14.EGL_NONE}, 0);
            return (s == null || s == EGL14.EGL_NO_SURFACE) ? null : s;
        } catch (RuntimeException e) {
            Log.info("[自绘] 建不了窗口：" + e);
            return null;
        }
    }

    void destroy(EGLSurface surface) {
        if (surface == null) return;
        // Rebinds the pbuffer first so the surface being destroyed is not left current.
        if (current == surface) idle();
        EGL14.eglDestroySurface(display, surface);
    }

    /** 换到这扇窗上画，交换时不等垂直同步。 */
    boolean beginWindow(EGLSurface surface) {
        if (surface == null || !makeCurrent(surface)) return false;
        // Interval 0 keeps the swap from blocking; pacing comes from the Choreographer callbacks
        // instead.
        EGL14.eglSwapInterval(display, 0);
        return true;
    }
    boolean swap(EGLSurface surface) { return EGL14.eglSwapBuffers(display, surface); }
    int[] size(EGLSurface surface) {
        int[] w = new int[1], h = new int[1];
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, w, 0);
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, h, 0);
        // Width first, then height.
        return new int[]{w[0], h[0]};
    }

    /** 把一张 2D 贴图铺满当前画面，(u0,v0)-(u1,v1) 是取用的纹理范围。 */
    void drawTexture(int texture, float u0, float v0, float u1, float v1) {
        GLES20.glUseProgram(presentProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(presentTex, 0);
        // See the present shader for how u0..u1 and v0..v1 map onto the surface edges.
        GLES20.glUniform4f(presentRange, u0, v0, u1, v1);
        drawQuad(presentPos);
    }

    /** 画一张外部贴图，st 就是 SurfaceTexture 给的变换矩阵。 */
    void drawExternal(int texture, float[] st) {
        GLES20.glUseProgram(oesProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniform1i(oesTex, 0);
        GLES20.glUniformMatrix4fv(oesMatrix, 1, false, st, 0);
        drawQuad(oesPos);
        // Unbinds the external texture afterwards; drawTexture leaves its 2D texture bound.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    private void drawQuad(int position) {
        // Layers share this context, so blend or scissor state left by an earlier draw would
        // otherwise apply to this full-surface copy.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        ((Buffer) quad).position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    /** 记下脏层；还没约帧就约下一次垂直同步，另挂 250ms 兜底。 */
    void requestFrame(DrawLayer layer) {
        // Nothing locks dirty and flush touches it on the GL thread, so calls that add to or
        // remove from it belong on that thread. The set drops duplicates and keeps first-request
        // order.
        dirty.add(layer);
        // Before init finishes, or after it fails, choreographer is null: the layer is recorded
        // but nothing is scheduled until a later call finds it set.
        if (frameAsked || choreographer == null) return;
        frameAsked = true;
        choreographer.postFrameCallback(onVsync);
        // If no vsync arrives within 250 ms, fallback removes the callback and flushes on its own.
        handler.postDelayed(fallback, 250);
    }

    private void flush() {
        frameAsked = false;
        handler.removeCallbacks(fallback);
        // Copy then clear, so a layer that calls requestFrame inside frame() joins a new batch
        // scheduled for the next vsync instead of changing the set being iterated.
        List<DrawLayer> pending = new ArrayList<>(dirty);
        dirty.clear();
        for (DrawLayer layer : pending) layer.frame();
    }

    /**
     * Removes a layer that has not been flushed yet so its frame is not called; any callback
     * already scheduled stays in place.
     */
    void forget(DrawLayer layer) { dirty.remove(layer); }
}
