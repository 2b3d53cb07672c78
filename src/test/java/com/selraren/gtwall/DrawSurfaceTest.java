/*
 * Plain JUnit drive of DrawSurface with a fake host and a DrawSoftTarget. The host runs background
 * and posted work inline, so onBatch and onTile finish before they return. Timers are only
 * recorded, and runTimers fires them once the test's clock passes their due time. Acks, repair
 * rectangles, nacks and key frame requests are collected in lists that the tests compare.
 */
package com.selraren.gtwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Draw 1: batches and tiles made with DrawFormat's own encoders, applied by DrawSurface to a DrawSoftTarget. */
public class DrawSurfaceTest {
    /**
     * Records the surface's calls to its host, in order.
     */
    final List<Long> acks = new ArrayList<>();
    final List<String> fixes = new ArrayList<>(), nacks = new ArrayList<>();
    final List<long[]> timers = new ArrayList<>();
    final List<Runnable> tasks = new ArrayList<>();
    long now = 1000;
    int keyframes;
    final DrawSoftTarget target = new DrawSoftTarget();
    final DrawSurface surface = new DrawSurface(new DrawSurface.Host() {
        public long now() { return now; }
        public void background(Runnable task) { task.run(); }
        public void post(Runnable task) { task.run(); }
        public void later(Runnable task, long ms) { timers.add(new long[]{now + ms}); tasks.add(task); }
        public void ack(long batch) { acks.add(batch); }
        public void fix(List<DrawFormat.Rect> rects) { fixes.add(rects.toString()); }
        public void nack(long msg, int[] missing) { nacks.add(msg + ":" + Arrays.toString(missing)); }
        public void keyframe() { keyframes++; }
        public void changed() {}
    }, target, null, null);

    /** As DrawLayer.frame does: present if anything changed, then send the owed ack. */
    boolean send(byte[] batch, int len) {
        surface.onBatch(batch, 0, len);
        boolean painted = surface.beforePresent();
        surface.afterPresent();
        return painted;
    }

    /**
     * Reads the first three of the pixel's four bytes in the target's row-major buffer.
     */
    int[] rgb(int x, int y) {
        int i = (y * target.width + x) * 4;
        return new int[]{target.pixels[i] & 0xff, target.pixels[i + 1] & 0xff, target.pixels[i + 2] & 0xff};
    }

    void runTimers() {
        // Fires each due timer once, marking it with Long.MAX_VALUE. The index loop also reaches
        // timers that a firing task adds.
        for (int i = 0; i < tasks.size(); i++) if (timers.get(i)[0] <= now) { timers.get(i)[0] = Long.MAX_VALUE; tasks.get(i).run(); }
    }

    @Test public void batchPaintsVersionedPixelsAndAcks() {
        byte[] px = new byte[4 * 4 * 4];
        // Channel 0 is the byte index times 3. The L op sits at (4,4), so pixel (5,5) is its pixel
        // 5, byte 20, giving 60, 40, 200 (521).
        for (int i = 0; i < px.length; i += 4) { px[i] = (byte) (i * 3); px[i + 1] = 40; px[i + 2] = (byte) 200; px[i + 3] = -1; }
        List<byte[]> ops = Arrays.asList(
                DrawFormat.encodeOp('S', 0, 0, 8, 8, 1, -1, DrawFormat.solidData(200, 10, 20)),
                DrawFormat.encodeOp('L', 4, 4, 4, 4, 2, -1, DrawLossless.encodeL(px, 0, 4, 4, 16)),
                // copy (4,4) 2x2 to (0,0): its checksum is the source's version, 2
                DrawFormat.encodeOp('C', 0, 0, 2, 2, 3, -1, DrawFormat.copyData(4, 4, 2)),
                // a wrong checksum asks for a repair instead of copying
                DrawFormat.encodeOp('C', 2, 0, 2, 2, 4, -1, DrawFormat.copyData(4, 4, 9)));
        byte[] b = DrawFormat.encodeBatch(7, 100, 8, 8, true, ops);
        assertTrue(send(b, b.length));
        assertEquals(Arrays.asList(7L), acks);
        assertEquals("[2,0 2x2]", fixes.get(0));
        assertArrayEquals(new int[]{200, 10, 20}, rgb(7, 0));
        assertArrayEquals(new int[]{60, 40, 200}, rgb(5, 5));
        // The good copy carried the source's pixels to (0,0), so (1,1) matches (5,5).
        assertArrayEquals(rgb(5, 5), rgb(1, 1));
        // The refused copy left (3,1) at the solid colour.
        assertArrayEquals(new int[]{200, 10, 20}, rgb(3, 1));

        // a late op (version 1) repaints only pixels no newer than it
        b = DrawFormat.encodeBatch(8, 101, 8, 8, false,
                Arrays.asList(DrawFormat.encodeOp('S', 0, 0, 8, 8, 1, -1, DrawFormat.solidData(0, 255, 0))));
        send(b, b.length);
        assertArrayEquals(new int[]{0, 255, 0}, rgb(7, 0));
        assertArrayEquals(new int[]{0, 255, 0}, rgb(3, 1));
        // Pixels (1,1) at version 3 and (5,5) at version 2 are newer than the late op and keep
        // their colours.
        assertArrayEquals(rgb(5, 5), rgb(1, 1));
        assertTrue(rgb(5, 5)[2] == 200);
        assertEquals(Arrays.asList(7L, 8L), acks);

        // a malformed batch is still acked by its number, and the whole surface is asked for again
        b = DrawFormat.encodeBatch(9, 102, 8, 8, false,
                Arrays.asList(DrawFormat.encodeOp('S', 0, 0, 8, 8, 5, -1, DrawFormat.solidData(1, 2, 3))));
        // Dropping the last byte makes the batch malformed. Nothing is painted, but batch 9 is
        // acked and a full 8x8 repair is asked for.
        assertFalse(send(b, b.length - 1));
        assertEquals(Arrays.asList(7L, 8L, 9L), acks);
        assertEquals("[0,0 8x8]", fixes.get(fixes.size() - 1));
        assertArrayEquals(new int[]{0, 255, 0}, rgb(7, 0));
    }

    @Test public void lostTileIsNackedThenApplied() {
        byte[] b = DrawFormat.encodeBatch(0x107, 100, 8, 8, true,
                Arrays.asList(DrawFormat.encodeOp('S', 0, 0, 8, 8, 1, -1, DrawFormat.solidData(9, 9, 9))));
        send(b, b.length);
        // tile generation = low byte of the reset batch
        List<byte[]> tiles = DrawFormat.splitTile(7, 42, DrawFormat.encodeOp('S', 2, 2, 2, 2, 2, -1, DrawFormat.solidData(1, 2, 3)), 8, 0);
        // The op is split into three tiles of at most 8 bytes each.
        assertEquals(3, tiles.size());
        surface.onTile(tiles.get(0), 0, tiles.get(0).length);
        surface.onTile(tiles.get(2), 0, tiles.get(2).length);
        // Moving the clock 50 ms lets the gap timer fire and nack tile 1 of message 42.
        now += 50;
        runTimers();
        assertEquals("42:[1]", nacks.get(0));
        // The op is held back until all its tiles are in, so (2,2) keeps the old colour.
        assertArrayEquals(new int[]{9, 9, 9}, rgb(2, 2));
        surface.onTile(tiles.get(1), 0, tiles.get(1).length);
        assertTrue(surface.beforePresent());
        assertArrayEquals(new int[]{1, 2, 3}, rgb(3, 3));
        // The op covers (2,2) to (3,3), so (4,4) outside it is untouched.
        assertArrayEquals(new int[]{9, 9, 9}, rgb(4, 4));
    }
}
