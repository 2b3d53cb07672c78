/*
 * Passes every drawing call to a DrawSoftTarget and records which rows changed. present() then
 * brings one GL texture up to date with those rows and draws it into the content rectangle of the
 * window, followed by each video in videos. A size change rebuilds the whole texture; otherwise
 * only the changed span of whole rows is sent. The texture, its size and the filter persist
 * between frames until dispose() resets them, and the next present() starts again from scratch.
 */
package com.selraren.gtwall;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 自绘（Draw 1）的 GL 渲染目标：像素先落在一块 {@link DrawSoftTarget} 里，出帧时把改过的行传进一张纹理，
 * 再按内容矩形画到当前窗口；画面里的视频（{@link DrawVideo}）随后画在各自的矩形上。只在 GL 线程用。
 */
final class DrawGlTarget implements DrawSurface.Target {
    private final DrawGl gl;
    private final DrawSoftTarget soft = new DrawSoftTarget();
    private int texture, texW, texH;
    /** 上次上传后改过的行 [dirtyTop, dirtyBottom)。 */
    private int dirtyTop = Integer.MAX_VALUE, dirtyBottom;
    /** 当前的纹理过滤："nearest"（1:1 显示）或 "linear"；还没出过帧是 ""。 */
    String filter = "";
    /** 传过的像素数、glTexImage2D/glTexSubImage2D 调用次数。 */
    long uploads, uploadCalls;
    /** 正在出图的视频，出帧时画在帧缓冲之上。 */
    final Set<DrawVideo> videos = new LinkedHashSet<>();

    DrawGlTarget(DrawGl gl) {
        this.gl = gl;
    }

    /**
     * Widens the dirty span to cover rows y to y+h. For example, [10, 20) plus a part at y=50 with
     * h=5 becomes [10, 55), so the rows in between are sent too.
     */
    private void touched(int y, int h) {
        dirtyTop = Math.min(dirtyTop, y);
        dirtyBottom = Math.max(dirtyBottom, y + h);
    }

    private void touched(List<DrawFormat.Part> parts) {
        for (DrawFormat.Part p : parts) touched(p.y, p.h);
    }

    /**
     * store() and read() leave the span alone, because a stored slot does not change the frame
     * until drawSlot paints it.
     */
    @Override public void resize(int w, int h) { soft.resize(w, h); touched(0, h); }
    @Override public void upload(DrawFormat.Part p, byte[] rgba, int stride) { soft.upload(p, rgba, stride); touched(p.y, p.h); }
    @Override public void store(int slot, byte[] rgba, int w, int h) { soft.store(slot, rgba, w, h); }
    @Override public void drawSlot(int slot, List<DrawFormat.Part> parts) { soft.drawSlot(slot, parts); touched(parts); }
    @Override public void copy(DrawFormat.Rect src, List<DrawFormat.Part> parts) { soft.copy(src, parts); touched(parts); }
    @Override public void fill(DrawFormat.Rect r, int red, int green, int blue) { soft.fill(r, red, green, blue); touched(r.y, r.h); }
    @Override public byte[] read(DrawFormat.Rect r) { return soft.read(r); }

    /** 把帧缓冲画进当前窗口（winW×winH），铺在内容矩形 (x, y, w, h) 里（窗口坐标，左上为原点）。 */
    void present(int winW, int winH, float x, float y, float w, float h) {
        int fw = soft.width, fh = soft.height;
        // Nothing is drawn before the soft buffer has a size.
        if (fw < 1 || fh < 1) return;
        if (texture == 0) {
            int[] t = new int[1];
            GLES20.glGenTextures(1, t, 0);
            texture = t[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // After dispose(), texW and texH are 0, so this branch also rebuilds the texture on the
        // next frame.
        if (texW != fw || texH != fh) {
            // 尺寸变了：整张重建
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fw, fh, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(soft.pixels));
            texW = fw;
            texH = fh;
            uploads += (long) fw * fh;
            uploadCalls++;
        } else if (dirtyTop < dirtyBottom) {
            // 只传改过的整行（ES2 没有 UNPACK_ROW_LENGTH）
            int top = Math.max(0, dirtyTop), rows = Math.min(fh, dirtyBottom) - top;
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, top, fw, rows, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(soft.pixels, top * fw * 4, rows * fw * 4));
            uploads += (long) fw * rows;
            uploadCalls++;
        }
        // The span is reset after every frame, whether or not anything was uploaded.
        dirtyTop = Integer.MAX_VALUE;
        dirtyBottom = 0;
        // 1:1 显示取最近点，缩放时线性
        String f = Math.round(w) == fw && Math.round(h) == fh ? "nearest" : "linear";
        if (!f.equals(filter)) {
            int mode = f.equals("nearest") ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mode);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, mode);
            filter = f;
        }
        clearWindow(winW, winH);
        viewport(winH, x, y, w, h);
        gl.drawTexture(texture, 0, 0, 1, 1);
        // Video rectangles are in frame pixels and are scaled to the window. A frame 1920 wide
        // shown 960 wide puts a video at x=400 at x+200.
        for (DrawVideo v : videos) {
            DrawFormat.Rect r = v.rect;
            viewport(winH, x + r.x * w / fw, y + r.y * h / fh, r.w * w / fw, r.h * h / fh);
            gl.drawExternal(v.texture, v.matrix);
        }
    }

    // 窗口坐标（左上原点）换成 GL 的视口（左下原点）
    private static void viewport(int winH, float x, float y, float w, float h) {
        // GL measures y upward from the bottom. With winH 1080, a rectangle at y=100 with h=500
        // gets a viewport bottom of 480.
        GLES20.glViewport(Math.round(x), Math.round(winH - y - h), Math.round(w), Math.round(h));
    }

    /** 把当前窗口清成透明，让下面的视频露出来。 */
    static void clearWindow(int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        // Scissor is turned off so the clear covers the whole window rather than a region left
        // from earlier drawing.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** 删掉纹理；之后再 present 会重新建。 */
    void dispose() {
        if (texture != 0) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        texture = texW = texH = 0;
        filter = "";
        videos.clear();
    }
}
