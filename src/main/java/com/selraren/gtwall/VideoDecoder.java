/*
 * Decodes a stream of header-tagged H.264 or H.265 frames with MediaCodec, one instance per screen
 * view. onVideo runs under the instance lock: it drops and acks frames until a key frame arrives,
 * reopens the codec when a key frame brings a new codec type or size, and queues the payload. A
 * daemon drain thread started by open pulls output buffers, draws them when the codec was opened
 * with a Surface, and acks each shown frame through rendered. Surface changes, resets and release
 * all go through close, which stops the drain thread by clearing out before stopping the codec.
 * The static preferred name and broken set are shared by all instances, so a decoder that once
 * showed a frame is tried first and one that failed before showing anything is skipped.
 */
package com.selraren.gtwall;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画面解码器（每个 ScreenView 一个）。ViewSession 送来的一帧是 10 字节头加码流：字节 0 是标志（bit0 关键帧），
 * 字节 1 是编码（1 = H.265，其余 H.264），u16 宽、u16 高、u32 帧时间戳。用 MediaCodec 解到 ScreenView 给的
 * Surface；没有 Surface 时照样解（输出留在缓冲里直接还回去），尺寸、出图和回执都不断。
 * 每出一帧，用这帧头里的时间戳报 {@link Host#onFrameRendered} 并回 ack；丢掉的帧也回 ack。
 */
final class VideoDecoder {

    /** ScreenView 实现；两个回调都可能在任意线程。 */
    interface Host {
        /** 出了一帧图；renderAt 是这帧头里的时间戳。 */
        void onFrameRendered(long renderAt);

        /** 画面尺寸。 */
        void onVideoSize(int width, int height);
    }

    /** 等输入缓冲最多这么久（微秒）。 */
    private static final long INPUT_WAIT_US = 30_000;
    /** 要关键帧最多隔这么久一次。 */
    private static final long KEY_ASK_GAP_MS = 500;

    /** 解出过画面的解码器名；还没有时是空串。 */
    private static volatile String preferred = "";
    /** 还没解出画面就出错的解码器，之后挑解码器时跳过。 */
    private static final LinkedHashSet<String> broken = new LinkedHashSet<>();

    /**
     * Name of the decoder whose first frame was most recently shown, in any instance; empty until
     * one shows.
     */
    static String preferredName() {
        return preferred;
    }

    static Collection<String> brokenNames() {
        synchronized (broken) {
            // Returns a copy taken under the set's own lock, so callers can iterate while open or
            // fail keep adding names.
            return new ArrayList<>(broken);
        }
    }

    private final Host host;
    /**
     * Fed shown-frame times and window rates by countShown and noteFresh, and read through
     * fpsReading.
     */
    private final LiveFps live = new LiveFps();
    private Surface surface;
    private MediaCodec codec;
    /**
     * Volatile because the drain thread reads it when the first frame shows; holds the codec's
     * reported name, else the listed name, else the MIME type.
     */
    private volatile String name = "";
    private String mime = "";
    /** 解码器按这个尺寸配置。 */
    private int width, height;
    /** 取到了却没用上的输入缓冲，-1 = 没有。 */
    private int spare = -1;
    /** 解码器输出到 Surface。 */
    private boolean onSurface;
    /** 取输出的线程；换成别的或 null 时它自己退出。 */
    private volatile Thread out;
    /**
     * Set by the drain thread when dequeue or release throws; the next onVideo turns it into fail,
     * so codec state is only changed under the lock.
     */
    private volatile boolean outFailed;
    /** 当前解码器出过图。 */
    private volatile boolean rendered;
    /**
     * Last session seen by onVideo; the drain thread acks shown frames through it, hence volatile.
     */
    private volatile ViewSession session;
    private boolean released;
    /**
     * True at start, after every close and after a lost input frame; while it holds, every non-key
     * frame is dropped.
     */
    private boolean waitKey = true;
    /** 这回等关键帧已经要过，和要的时刻。 */
    private boolean keyAsked;
    private long keyAskAt;
    /** 最近报给 Host 的尺寸。 */
    private int sizeW, sizeH;

    /**
     * Written under the lock when a key frame is queued and read without locking by the getters;
     * keyStamp stays -1 until the first key frame, so rendered skips the shownSinceKey check.
     */
    private volatile long keySerial;
    private volatile int keyW, keyH;
    private volatile long keyStamp = -1;
    private volatile boolean shownSinceKey;

    /**
     * Counters reported by stats; shown is incremented on the drain thread, the others under the
     * lock.
     */
    private volatile long framesIn, bytesIn, keys, shown, dropped, errors, keyAsks, opens;
    /**
     * One-second rate window, touched only by drain threads through countShown.
     */
    private int shownInWindow;
    private long shownWindowStart;
    private volatile int shownFps;
    private volatile long shownWindowAt;
    /** 送进解码器的时间戳和时刻，出图时算解码耗时。 */
    private final long[] inStamp = new long[32], inNanos = new long[32];
    /**
     * Next slot of the 32-entry ring, shared by onVideo and the drain thread under the inStamp
     * lock; with more than 32 frames in flight an older slot is overwritten and that frame's
     * decode time is not recorded.
     */
    private int inPos;

    VideoDecoder(Host host) {
        this.host = host;
    }

    // ============================ 数据入口 ============================

    synchronized void onVideo(ViewSession s, int flags, int codecId, int w, int h, long stamp,
            byte[] data, int off, int len) {
        // Stored before any early return so frames shown later by the drain thread are acked on
        // this session.
        session = s;
        framesIn++;
        bytesIn += len;
        boolean key = (flags & 1) != 0;
        // An output error seen by the drain thread is handled here, on the caller's thread, before
        // this frame; fail sets waitKey, so a non-key frame is then dropped below.
        if (outFailed && codec != null) fail("取输出出错");
        // 释放了、或差分帧没有关键帧可依：不解，只回执
        if (released || (waitKey && !key) || len <= 0) {
            drop(s, stamp);
            return;
        }
        // Codec id 1 selects HEVC; every other value, 0 included, falls back to AVC.
        String m = codecId == 1 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        // Only a key frame reopens the codec; a non-key frame with a different MIME or size goes
        // to the current codec. Example: a codec set up for 1280x720 and a 1920x1080 key frame are
        // closed and reopened at 1920x1080.
        if (key && (codec == null || !m.equals(mime) || w != width || h != height)) {
            close();
            open(m, w, h);
        }
        // open leaves codec null when every candidate fails; the frame is dropped and the next key
        // frame tries again.
        if (codec == null) {
            waitKey = true;
            drop(s, stamp);
            return;
        }
        // Reported only on change against the last reported size, which release resets to 0x0 so
        // the first frame afterwards reports again.
        if (w != sizeW || h != sizeH) {
            sizeW = w;
            sizeH = h;
            host.onVideoSize(w, h);
        }
        try {
            // A buffer kept from a frame that did not fit is used first so it is not dequeued
            // twice; otherwise this waits up to 30 ms while holding the lock.
            int index = spare >= 0 ? spare : codec.dequeueInputBuffer(INPUT_WAIT_US);
            spare = -1;
            ByteBuffer b = index < 0 ? null : codec.getInputBuffer(index);
            if (b == null || b.capacity() < len) {
                // 没有空缓冲或放不下：这帧丢了，后面的差分帧就解不对，等下一个关键帧；缓冲留给下一帧
                spare = index;
                waitKey = true;
                drop(s, stamp);
                return;
            }
            b.clear();
            b.put(data, off, len);
            // Stamp and queue time go into the ring so rendered can measure decode time for the
            // matching output.
            synchronized (inStamp) {
                inStamp[inPos] = stamp;
                inNanos[inPos] = System.nanoTime();
                inPos = (inPos + 1) % inStamp.length;
            }
            // The frame stamp is passed as presentation time, so it returns in BufferInfo on the
            // drain thread and names the frame for the render callback and the ack.
            codec.queueInputBuffer(index, 0, len, stamp, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            // A queued key frame ends the wait, resets the key-frame request throttle and bumps
            // keySerial so readers can pick up the new key size.
            if (key) {
                keys++;
                keySerial++;
                keyW = w;
                keyH = h;
                keyStamp = stamp;
                shownSinceKey = false;
                waitKey = false;
                keyAsked = false;
            }
        } catch (RuntimeException e) {
            // Any codec exception closes the codec, marks it broken if it never showed a frame,
            // and acks this frame as dropped.
            fail(String.valueOf(e));
            drop(s, stamp);
        }
    }

    /** 不解的帧：照样回执；在等关键帧就去要（开始等时要一次，之后最多每 500ms 一次）。 */
    private void drop(ViewSession s, long stamp) {
        // Each dropped frame is acked before anything else. Example of the throttle: drops at 0,
        // 200 and 600 ms while waiting ask for a key frame at 0 and 600 ms only.
        dropped++;
        s.ack(stamp);
        if (released || !waitKey) return;
        long now = System.currentTimeMillis();
        if (keyAsked && now - keyAskAt < KEY_ASK_GAP_MS) return;
        keyAsked = true;
        keyAskAt = now;
        keyAsks++;
        s.requestKeyframe();
    }

    /**
     * Not synchronized; it only touches live.
     */
    void noteFresh(int fps) {
        live.fresh(System.currentTimeMillis(), fps);
    }

    /** 新的一条线：丢掉解码器状态，等关键帧。 */
    synchronized void onReset() {
        close();
        waitKey = true;
    }

    // ============================ Surface ============================

    synchronized void setSurface(Surface s) {
        // Stored even without a codec so the next open configures with it.
        surface = s;
        if (codec == null) return;
        // A codec drawing to a surface can switch output in place; a buffer-only codec, or a
        // failed switch, is closed and reopened by the next key frame with the new surface.
        if (onSurface) {
            try {
                codec.setOutputSurface(s);
                return;
            } catch (RuntimeException ignored) {
                // 换不了就按新 Surface 重开
            }
        }
        close();
        waitKey = true;
    }

    /** Surface 要销毁了：不再往上画。 */
    synchronized void dropSurface() {
        surface = null;
        // A buffer-only codec keeps running; one drawing to the surface must stop before that
        // surface goes away.
        if (codec != null && onSurface) {
            close();
            waitKey = true;
        }
    }

    /** 重新接上时撤销 release，下一个关键帧起照常解。 */
    synchronized void revive() {
        // No codec is opened here; decoding resumes when the next key frame reaches onVideo.
        if (!released) return;
        released = false;
        waitKey = true;
    }

    synchronized void release() {
        // With released set, onVideo drops and acks every frame and drop asks for no key frames.
        released = true;
        close();
        waitKey = true;
        sizeW = sizeH = 0;
    }

    // ============================ 解码器 ============================

    /** 列出来的解码器，解出过画面的排前面，坏过的不要。 */
    private static List<String> candidates(String m) {
        // Platform decoders for this MIME in list order, each name once, with the preferred name
        // moved to the front and broken names left out.
        List<String> names = new ArrayList<>();
        try {
            for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (ci.isEncoder()) continue;
                for (String t : ci.getSupportedTypes()) {
                    if (!m.equalsIgnoreCase(t) || names.contains(ci.getName())) continue;
                    synchronized (broken) {
                        if (broken.contains(ci.getName())) continue;
                    }
                    if (ci.getName().equals(preferred)) names.add(0, ci.getName());
                    else names.add(ci.getName());
                }
            }
        } catch (RuntimeException ignored) {
            // 列不出来就按类型建
        }
        return names;
    }

    private void open(String m, int w, int h) {
        List<String> names = candidates(m);
        // 一个也没列出来（比如 Robolectric 下）就按类型建
        if (names.isEmpty()) names.add(null);
        for (String n : names) {
            MediaCodec c = null;
            try {
                c = n == null ? MediaCodec.createDecoderByType(m) : MediaCodec.createByCodecName(n);
                MediaFormat f = MediaFormat.createVideoFormat(m, w, h);
                // Input buffers hold at least 64 KiB, or w*h*3/2 bytes if larger; example
                // 1920x1080 gives 3,110,400 bytes.
                f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(1 << 16, w * h * 3 / 2));
                // Low latency is requested only on API 30 and later.
                if (Build.VERSION.SDK_INT >= 30) f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                // A null surface configures buffer output, which drain then releases without
                // drawing.
                c.configure(f, surface, null, 0);
                c.start();
                String real = c.getName();
                name = real != null ? real : n != null ? n : m;
                codec = c;
                mime = m;
                width = w;
                height = h;
                onSurface = surface != null;
                rendered = false;
                outFailed = false;
                opens++;
                // The lambda captures this codec and render mode, so a later open cannot change
                // what an old drain thread releases.
                MediaCodec started = c;
                boolean render = onSurface;
                Thread t = new Thread(() -> drain(started, render), "gtwall-video-out");
                t.setDaemon(true);
                // out is set before start so the thread's loop condition holds on its first check.
                out = t;
                t.start();
                return;
            } catch (Exception e) {
                errors++;
                String bad = n != null ? n : m;
                synchronized (broken) {
                    broken.add(bad);
                }
                Log.info("[画面] 解码器 " + bad + " 开不了：" + e);
                if (c != null) c.release();
            }
        }
    }

    /** 出错：没出过图的解码器记为坏的，关掉，等关键帧。 */
    private void fail(String why) {
        // Only a decoder that never showed a frame is added to broken; one that worked is just
        // closed and reopened at the next key frame.
        errors++;
        if (codec != null && !rendered) {
            synchronized (broken) {
                broken.add(name);
            }
        }
        Log.info("[画面] 解码出错（" + name + "）：" + why);
        close();
        waitKey = true;
    }

    private void close() {
        // codec and out are cleared before the join so the drain thread sees it was replaced and
        // exits after its current 20 ms dequeue; the codec is stopped only after that join, which
        // waits at most 500 ms.
        MediaCodec c = codec;
        codec = null;
        // A spare index belongs to the old codec and must not reach the next one.
        spare = -1;
        Thread t = out;
        out = null;
        if (t != null) {
            try {
                t.join(500);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag; the codec is still stopped and released below.
                Thread.currentThread().interrupt();
            }
        }
        if (c != null) {
            try {
                c.stop();
            } catch (RuntimeException ignored) {
                // 已经坏了也要 release
            }
            c.release();
        }
    }

    // 取输出的线程：出一帧还一帧，有 Surface 就画上去
    private void drain(MediaCodec c, boolean render) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Runs until close or a new open replaces out.
        while (out == Thread.currentThread()) {
            try {
                int index = c.dequeueOutputBuffer(info, 20_000);
                // Negative results, such as a timeout or a format or buffer change notice, are
                // skipped.
                if (index < 0) continue;
                c.releaseOutputBuffer(index, render);
            } catch (RuntimeException e) {
                // An error after being replaced comes from close stopping the codec and is not
                // reported.
                if (out == Thread.currentThread()) outFailed = true;
                return;
            }
            // Counted for each released output buffer, drawn or not.
            rendered(info.presentationTimeUs);
        }
    }

    private void rendered(long stamp) {
        long now = System.currentTimeMillis();
        shown++;
        // The first frame from this codec makes its name the preferred one for later opens in any
        // instance.
        if (!rendered) {
            rendered = true;
            preferred = name;
        }
        // Set unless DrawFormat.newer32 reports the key stamp as newer than this frame's stamp.
        if (keyStamp >= 0 && !DrawFormat.newer32(keyStamp, stamp)) shownSinceKey = true;
        synchronized (inStamp) {
            for (int i = 0; i < inStamp.length; i++) {
                // Matches the first slot holding this stamp; zeroing its time keeps a repeated
                // stamp from being timed twice.
                if (inStamp[i] != stamp || inNanos[i] == 0) continue;
                DrawPerf.add(DrawPerf.VIDEO_DECODE, System.nanoTime() - inNanos[i]);
                inNanos[i] = 0;
                break;
            }
        }
        // Counts, tells Host, then acks on whichever session onVideo saw last.
        countShown(now);
        host.onFrameRendered(stamp);
        ViewSession s = session;
        if (s != null) s.ack(stamp);
    }

    // ============================ 读数 ============================

    private void countShown(long now) {
        live.frame(now);
        shownInWindow++;
        // The first shown frame opens the window; a window of one second or more yields a rounded
        // rate. Example: 45 frames over 1500 ms give round(30.0) = 30.
        if (shownWindowStart == 0) shownWindowStart = now;
        long elapsed = now - shownWindowStart;
        if (elapsed >= 1000) {
            shownFps = Math.round(shownInWindow * 1000.0f / elapsed);
            shownWindowAt = now;
            shownInWindow = 0;
            shownWindowStart = now;
            live.windowDone(now, shownFps);
        }
    }

    /** 每来一个关键帧加一。 */
    long keySerial() {
        return keySerial;
    }

    int keyWidth() {
        return keyW;
    }

    int keyHeight() {
        return keyH;
    }

    /** 最近的关键帧之后出过图。 */
    boolean shownSinceKey() {
        return shownSinceKey;
    }

    /** 最近一个统计窗口的帧率；超过 1.6 秒没有新窗口则为 0。 */
    int shownFps() {
        long now = System.currentTimeMillis();
        // Goes to 0 once more than 1600 ms pass without a finished window, so a stalled stream
        // does not keep its last rate.
        return now - shownWindowAt > 1600 ? 0 : shownFps;
    }

    LiveFps.Reading fpsReading(int target) {
        return live.view(System.currentTimeMillis(), shownFps(), target);
    }

    /**
     * Synchronized so fields written under the lock are read together.
     */
    synchronized JSONObject stats() {
        JSONObject o = new JSONObject();
        try {
            o.put("codec", name).put("mime", mime).put("surface", onSurface)
                    .put("size", width + "x" + height)
                    .put("frames", framesIn).put("bytes", bytesIn).put("keys", keys)
                    .put("shown", shown).put("dropped", dropped).put("errors", errors)
                    .put("keyAsks", keyAsks).put("opens", opens)
                    .put("waitKey", waitKey).put("released", released).put("fps", shownFps());
        } catch (JSONException ignored) {
            // 键都是常量，不会出错
        }
        return o;
    }
}
