/*
 * Draw 2 builds a batch by hand in the layout Draw2Format.parseBatch reads and hands it to a
 * Draw2Layer over a loopback session. The test idles the main looper so rendering and replies run,
 * then checks snapshot pixels and the messages queued in sent. A bad batch must leave the picture
 * alone, request a key frame and still be acknowledged.
 */
package com.selraren.gtwall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Draw 2: a batch laid out as Draw2Format.parseBatch documents it, rastered by Draw2Layer through Draw2Surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Draw2SurfaceTest {
    /**
     * Every message the session sends, drained and formatted by sent().
     */
    final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();

    List<String> sent() {
        List<String> out = new ArrayList<>();
        // Each message becomes its first byte in hex, plus the u32 at offset 1 when the message is
        // exactly five bytes long.
        for (byte[] m; (m = sent.poll()) != null; ) out.add(Integer.toHexString(m[0] & 0xff) + (m.length == 5 ? " " + Crypto.u32(m, 1) : ""));
        return out;
    }

    /** fillRect: x, y (i16), w, h (u16), colour R G B A. */
    static byte[] fill(int x, int y, int w, int h, int r, int g, int b) {
        // Coordinates and sizes go in the low byte only, with the high byte 0, so values must stay
        // within 0 to 255.
        return new byte[]{1, 0, 0, 12, 0, (byte) x, 0, (byte) y, 0, (byte) w, 0, (byte) h, (byte) r, (byte) g, (byte) b, (byte) 255};
    }

    static byte[] batch(long id, int flags, byte[]... ops) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] head = new byte[Draw2Format.BATCH_HEAD];
        // Batch number at offset 0 and 100 plus the number at offset 4. Flags go in byte 12 and
        // the op count in byte 14 as a single byte, so at most 255 ops.
        Draw2Format.put32(head, 0, id);
        Draw2Format.put32(head, 4, 100 + id);
        head[9] = 8;
        head[11] = 8;
        head[12] = (byte) flags;
        head[14] = (byte) ops.length;
        o.writeBytes(head);
        for (byte[] op : ops) o.writeBytes(op);
        return o.toByteArray();
    }

    static void frame() {
        // Advances the main looper 50 ms so the layer's posted drawing and sends run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test public void batchIsRasteredAndAckedBadBatchAsksForKeyframe() throws Exception {
        ViewSession s = LoopbackPc.session(sent);
        Draw2Layer layer = new Draw2Layer(RuntimeEnvironment.getApplication(), new Draw2Layer.Owner() {
            public void onDraw2View(Draw2View v) {}
            public void onDraw2Shown(int w, int h) {}
            public void onDraw2Hidden() {}
        });
        frame();
        byte[] b = batch(1, Draw2Format.FLAG_RESET, fill(0, 0, 8, 8, 255, 0, 0), fill(2, 2, 4, 4, 0, 0, 255));
        layer.onBatch(s, b, 0, b.length);
        frame();
        Bitmap shot = layer.view.snapshot(8, 8);
        assertEquals(0xffff0000, shot.getPixel(0, 0));
        assertEquals(0xff0000ff, shot.getPixel(3, 3));
        // Red fills the surface and blue overwrites (2,2) to (5,5); exactly one reply, for batch
        // 1, is sent.
        assertEquals(List.of("81 1"), sent());

        // a batch with a trailing byte is invalid: acked by its number, and a key frame is asked for
        b = batch(2, 0, fill(0, 0, 8, 8, 0, 255, 0));
        byte[] bad = java.util.Arrays.copyOf(b, b.length + 1);
        layer.onBatch(s, bad, 0, bad.length);
        frame();
        assertEquals(List.of("11", "81 2"), sent());
        // The green fill of the bad batch is not applied, so (3,3) stays blue.
        assertEquals(0xff0000ff, layer.view.snapshot(8, 8).getPixel(3, 3));
    }
}
