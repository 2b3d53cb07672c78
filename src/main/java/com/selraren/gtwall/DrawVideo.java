/*
 * Decodes one H.264 stream into an external OES texture. decode() copies each frame into a queue,
 * and feed() hands queued frames to free codec input buffers. Decoded output is released onto the
 * SurfaceTexture's Surface, whose frame-available callback sets fresh and runs onFrame.
 * composite() then latches the image, keeps its transform and source frame number, and adds this
 * video to the target's set for the next present(). The codec opens on the first key frame. Any
 * codec error sets failed once and posts onFailure.
 */
package com.selraren.gtwall;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * 自绘画面里的一路视频（V 操作）：H.264 用 MediaCodec 解到一张外部纹理（SurfaceTexture），合成时由
 * {@link DrawGlTarget} 画在这一路的矩形上。DrawSurface 在 GL 线程调用它，解码器和纹理的回调也都在 GL 线程。
 */
final class DrawVideo implements DrawSurface.Video {
    /**
     * Cached answer; null until the first call scans the codec list.
     */
    private static Boolean supported;

    /** 本机列得出 H.264 解码器，才告诉电脑可以发 V 操作。 */
    static synchronized boolean supported() {
        if (supported == null) {
            boolean any = false;
            try {
                for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                    if (ci.isEncoder()) continue;
                    for (String t : ci.getSupportedTypes()) any |= MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(t);
                }
            } catch (RuntimeException e) {
                // A failing codec query counts as having no decoder, and that answer is cached
                // too.
                any = false;
            }
            supported = any;
        }
        return supported;
    }

    private static final class Pending {
        final byte[] data; final boolean key; final long stamp;
        Pending(byte[] data, boolean key, long stamp) { this.data = data; this.key = key; this.stamp = stamp; }
    }

    private final DrawGl gl;
    private final DrawGlTarget target;
    final DrawFormat.Rect rect;
    private final Runnable onFailure, onFrame;
    final int texture;
    /** SurfaceTexture 给的纹理变换。 */
    final float[] matrix = new float[16];
    private final SurfaceTexture st;
    private final Surface surface;
    private MediaCodec codec;
    /** 解码器交出来的空输入缓冲，和等缓冲的帧。 */
    private final ArrayDeque<Integer> inputs = new ArrayDeque<>();
    private final ArrayDeque<Pending> waiting = new ArrayDeque<>();
    /** 纹理里有还没合成的新帧。 */
    private boolean fresh;
    private long frame = -1L;
    private boolean failed, closed;

    DrawVideo(DrawGl gl, DrawGlTarget target, DrawFormat.Rect rect, Runnable onFailure, Runnable onFrame) {
        this.gl = gl;
        this.target = target;
        this.rect = rect;
        this.onFailure = onFailure;
        this.onFrame = onFrame;
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        texture = t[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        st = new SurfaceTexture(texture);
        // The listener runs on gl.handler, which is the same thread on which composite() reads and
        // clears fresh.
        st.setOnFrameAvailableListener(s -> {
            if (closed) return;
            fresh = true;
            onFrame.run();
        }, gl.handler);
        surface = new Surface(st);
    }

    private void open() throws Exception {
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, rect.w, rect.h);
        // KEY_LOW_LATENCY exists only from API 30, so older devices get the default format.
        if (Build.VERSION.SDK_INT >= 30) f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        MediaCodec c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // codec is assigned before the callback is installed, because every callback ignores calls
        // from a MediaCodec that is not the current one, including one that close() has already
        // dropped.
        codec = c;
        c.setCallback(new MediaCodec.Callback() {
            @Override public void onInputBufferAvailable(MediaCodec m, int index) {
                if (m != codec) return;
                inputs.add(index);
                feed();
            }
            @Override public void onOutputBufferAvailable(MediaCodec m, int index, MediaCodec.BufferInfo info) {
                if (m != codec) return;
                // Releasing with render set to true sends the frame to the Surface, which in turn
                // fires the frame-available listener.
                try { m.releaseOutputBuffer(index, true); } catch (RuntimeException e) { fail(); }
            }
            @Override public void onError(MediaCodec m, MediaCodec.CodecException e) {
                if (m == codec) fail();
            }
            @Override public void onOutputFormatChanged(MediaCodec m, MediaFormat format) {}
        }, gl.handler);
        c.configure(f, surface, null, 0);
        c.start();
    }

    // 有空缓冲就把等着的帧送进去；时间戳带上帧号，出图时从 SurfaceTexture 取回
    private void feed() {
        try {
            // Pairs free input buffers with waiting frames in arrival order until either queue
            // runs out; frames wait while no buffer is free.
            while (!failed && !closed && codec != null && !inputs.isEmpty() && !waiting.isEmpty()) {
                int index = inputs.poll();
                Pending p = waiting.poll();
                ByteBuffer b = codec.getInputBuffer(index);
                // A frame larger than the input buffer cannot be queued, so it fails the stream.
                if (b == null || b.capacity() < p.data.length) { fail(); return; }
                b.clear();
                b.put(p.data);
                // The stamp goes in as the presentation time in microseconds. SurfaceTexture
                // reports it in nanoseconds, which is why composite() divides by 1000.
                codec.queueInputBuffer(index, 0, p.data.length, p.stamp, p.key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            }
        } catch (RuntimeException e) {
            fail();
        }
    }

    // 解码器出错：交给 DrawSurface 记失败（投到下一轮，不在它的 apply 里重入）
    private void fail() {
        if (failed || closed) return;
        failed = true;
        gl.handler.post(onFailure);
    }

    @Override public boolean decode(byte[] data, int off, int len, boolean key, long stamp) {
        if (failed || closed) return false;
        if (codec == null) {
            // With no codec yet, a delta frame cannot start decoding, so it is refused until a key
            // frame arrives and opens the codec.
            if (!key) return false;
            try {
                open();
            } catch (Exception e) {
                Log.info("[自绘] 视频解码器开不了：" + e);
                fail();
                // The frame is reported as taken even though opening failed; the failure itself
                // reaches the caller through onFailure.
                return true;
            }
        }
        // The slice is copied so the queued frame no longer depends on the caller's array.
        waiting.add(new Pending(Arrays.copyOfRange(data, off, off + len), key, stamp));
        feed();
        return true;
    }

    /**
     * Backpressure: canAccept turns false once two frames are waiting for input buffers.
     */
    @Override public boolean canAccept() { return waiting.size() < 2; }

    @Override public boolean composite(DrawFormat.Rect r) {
        // Returns false when nothing new has arrived since the last call.
        if (closed || !fresh) return false;
        fresh = false;
        long t0 = System.nanoTime();
        st.updateTexImage();
        st.getTransformMatrix(matrix);
        DrawPerf.add(DrawPerf.VIDEO_UPLOAD, System.nanoTime() - t0);
        // frame becomes the stamp that was given to decode(); it is -1 until a first frame has
        // been composited.
        frame = st.getTimestamp() / 1000L;
        target.videos.add(this);
        return true;
    }

    @Override public long sourceFrame() { return frame; }

    @Override public void close() {
        // Idempotent. After closing, late listener calls and decode() see closed and do nothing.
        if (closed) return;
        closed = true;
        target.videos.remove(this);
        MediaCodec c = codec;
        codec = null;
        if (c != null) {
            try { c.stop(); } catch (RuntimeException ignored) {}
            c.release();
        }
        surface.release();
        st.release();
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }
}
