package com.selraren.gtwall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The versioned pixel state behind {@link DrawSurface}: for every pixel of the frame buffer, the
 * version of the op that painted it last, so an op arriving late never paints over newer pixels.
 *
 * Versions are the ops' u32 wire versions unwrapped onto a long that keeps counting across grids
 * ({@code prior} seeds a new grid with the old one's latest). A pixel no op has painted since the
 * grid was built is unknown. {@link #check}'s checksum is the plainest one the wire allows: the
 * newest version (low 32 bits, as {@link DrawFormat#copyData} writes it) among the source pixels.
 */
final class DrawGrid {
    private static final int NEVER = Integer.MIN_VALUE;

    final int width, height;
    /** Per pixel, row-major: its version minus {@link #base}; NEVER when unknown. */
    private final int[] at;
    private long base, latest;

    DrawGrid(int w, int h, long prior) {
        width = w;
        height = h;
        at = new int[w * h];
        Arrays.fill(at, NEVER);
        base = latest = prior;
    }

    /** The newest version seen. */
    long latest() { return latest; }

    /** The wire's u32 version as the long nearest to {@link #latest()}. */
    long unwrap(long version32) {
        // Before any version is seen (latest 0) the first one sets the reference, as DgramReasm's does.
        long v = latest == 0 ? (version32 & 0xFFFFFFFFL) + (1L << 32)
                : latest + (int) (version32 - (latest & 0xFFFFFFFFL));
        if (v > latest) latest = v;
        // Stored values stay within an int of base: move base up once latest runs far ahead.
        if (latest - base > 1 << 30) {
            long d = latest - base;
            for (int i = 0; i < at.length; i++) if (at[i] != NEVER) at[i] = (int) Math.max(NEVER + 1, at[i] - d);
            base = latest;
        }
        return v;
    }

    /** The part of (x, y, w, h) inside the grid, or null when nothing is. */
    DrawFormat.Rect clip(int x, int y, int w, int h) {
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(width, x + w), y1 = Math.min(height, y + h);
        return x1 > x0 && y1 > y0 ? new DrawFormat.Rect(x0, y0, x1 - x0, y1 - y0) : null;
    }

    /**
     * Marks the pixels of (x, y, w, h) not newer than version v as painted at v and returns them as
     * rects (runs that repeat from row to row form one rect). Empty when every pixel is newer.
     */
    List<DrawFormat.Rect> claim(int x, int y, int w, int h, long v) {
        List<DrawFormat.Rect> out = new ArrayList<>();
        DrawFormat.Rect c = clip(x, y, w, h);
        if (c == null) return out;
        int r = (int) Math.max(NEVER + 1, Math.min(Integer.MAX_VALUE, v - base));
        List<int[]> open = new ArrayList<>();   // {x0, x1, y0}
        for (int yy = c.y; yy < c.y + c.h; yy++) {
            List<int[]> next = new ArrayList<>();
            for (int xx = c.x, end = c.x + c.w, row = yy * width; xx < end; ) {
                if (at[row + xx] > r) { xx++; continue; }
                int x0 = xx;
                while (xx < end && at[row + xx] <= r) at[row + xx++] = r;
                int[] run = null;
                for (int[] o : open) if (o[0] == x0 && o[1] == xx) run = o;
                next.add(run != null ? run : new int[]{x0, xx, yy});
            }
            for (int[] o : open) if (!next.contains(o)) out.add(new DrawFormat.Rect(o[0], o[2], o[1] - o[0], yy - o[2]));
            open = next;
        }
        for (int[] o : open) out.add(new DrawFormat.Rect(o[0], o[2], o[1] - o[0], c.y + c.h - o[2]));
        return out;
    }

    /** Negative when (sx, sy, w, h) is not wholly inside the grid or holds an unknown pixel; else its checksum (see above). */
    long check(int sx, int sy, int w, int h) {
        if (sx < 0 || sy < 0 || w < 1 || h < 1 || sx + w > width || sy + h > height) return -1;
        int top = NEVER;
        for (int y = sy; y < sy + h; y++) {
            for (int i = y * width + sx, end = i + w; i < end; i++) {
                if (at[i] == NEVER) return -1;
                top = Math.max(top, at[i]);
            }
        }
        return (base + top) & 0xFFFFFFFFL;
    }
}
