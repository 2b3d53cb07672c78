/*
 * Drawing target that holds the frame as an RGBA byte array of width*4 bytes per row, plus a
 * 1024-slot atlas of stored images. Every operation is a row-wise fill or arraycopy, and no index
 * is clipped, so callers must pass rectangles and parts that lie inside both buffers.
 */
package com.selraren.gtwall;

import java.util.Arrays;
import java.util.List;

/** DrawSurface.Target backed by an RGBA byte buffer. */
final class DrawSoftTarget implements DrawSurface.Target {
    byte[] pixels = new byte[0]; int width, height;
    private final byte[][] atlas = new byte[1024][]; private final int[] atlasW = new int[1024];

    /**
     * A resize leaves opaque black pixels and clears the atlas, because stored images are tied to
     * the old surface.
     */
    @Override public void resize(int w, int h) { width = w; height = h; pixels = new byte[w * h * 4]; for (int i = 3; i < pixels.length; i += 4) pixels[i] = (byte) 0xff; Arrays.fill(atlas, null); }
    @Override public void fill(DrawFormat.Rect r, int red, int green, int blue) {
        for (int y = r.y; y < r.y + r.h; y++) for (int x = r.x, i = (y * width + x) * 4; x < r.x + r.w; x++, i += 4) {
            pixels[i] = (byte) red; pixels[i + 1] = (byte) green; pixels[i + 2] = (byte) blue; pixels[i + 3] = (byte) 0xff;
        }
    }
    @Override public void upload(DrawFormat.Part p, byte[] rgba, int rgbaW) {
        // Copies p.w pixels per row from (ox,oy) in a source image of row width rgbaW into (x,y)
        // in the frame.
        for (int y = 0; y < p.h; y++) System.arraycopy(rgba, ((p.oy + y) * rgbaW + p.ox) * 4, pixels, ((p.y + y) * width + p.x) * 4, p.w * 4);
    }
    /**
     * The source is read out first, so parts that overlap src get the original pixels. Part
     * offsets are relative to src.
     */
    @Override public void copy(DrawFormat.Rect src, List<DrawFormat.Part> parts) { byte[] tile = read(src); for (DrawFormat.Part p : parts) upload(p, tile, src.w); }
    @Override public void store(int slot, byte[] rgba, int w, int h) { atlas[slot] = Arrays.copyOf(rgba, w * h * 4); atlasW[slot] = w; }
    /**
     * An empty slot draws nothing.
     */
    @Override public void drawSlot(int slot, List<DrawFormat.Part> parts) { byte[] t = atlas[slot]; if (t == null) return; for (DrawFormat.Part p : parts) upload(p, t, atlasW[slot]); }
    @Override public byte[] read(DrawFormat.Rect r) {
        byte[] out = new byte[r.w * r.h * 4];
        for (int y = 0; y < r.h; y++) System.arraycopy(pixels, ((r.y + y) * width + r.x) * 4, out, y * r.w * 4, r.w * 4);
        return out;
    }
}
