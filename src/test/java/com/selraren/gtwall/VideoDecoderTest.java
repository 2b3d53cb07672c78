package com.selraren.gtwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VideoDecoder on Robolectric's MediaCodec. What the host gives: MediaCodecList lists no decoder, but
 * createDecoderByType works; the shadow codec decodes nothing — it copies each input buffer to an output
 * buffer unchanged (presentationTimeUs kept), its buffers hold 512 bytes, and it renders to no surface.
 * So this checks VideoDecoder's own work around the codec (picking one, feeding it, draining it, reporting
 * size and stamps, acking, key frame bookkeeping), not pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    final List<Long> rendered = Collections.synchronizedList(new ArrayList<>());
    final List<String> sizes = Collections.synchronizedList(new ArrayList<>());
    final VideoDecoder decoder = new VideoDecoder(new VideoDecoder.Host() {
        public void onFrameRendered(long renderAt) { rendered.add(renderAt); }
        public void onVideoSize(int width, int height) { sizes.add(width + "x" + height); }
    });
    final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();

    /** The messages sent so far, once there are n (acks come from the codec's output thread). */
    List<String> sent(int n) throws InterruptedException {
        for (int i = 0; i < 200 && sent.size() < n; i++) Thread.sleep(10);
        List<String> out = new ArrayList<>();
        for (byte[] m; (m = sent.poll()) != null; ) out.add(m[0] == 0x15 ? "ack " + Crypto.u32(m, 1) : "0x" + Integer.toHexString(m[0]));
        return out;
    }

    static byte[] nal(int type, int size) {
        byte[] b = new byte[size];
        b[3] = 1;
        b[4] = (byte) type;
        return b;
    }

    void feed(ViewSession s, boolean key, long stamp, byte[] nal) {
        decoder.onVideo(s, key ? 1 : 0, 0, 1280, 720, stamp, nal, 0, nal.length);
    }

    @Test public void keyFrameThenFramesAreShownWithTheirStampsAndAcked() throws Exception {
        ViewSession s = LoopbackPc.session(sent);   // its queue holds acks (0x15 + u32) and key frame requests (0x11)
        // TextureView never offers its surface under Robolectric; ScreenView would hand this one over
        Surface surface = new Surface(new SurfaceTexture(0));
        decoder.setSurface(surface);
        feed(s, false, 4, nal(0x41, 60));               // a delta before any key frame: not decoded
        assertEquals(List.of("ack 4", "0x11"), sent(2));
        feed(s, true, 5, nal(0x65, 300));
        feed(s, false, 6, nal(0x41, 80));
        feed(s, false, 7, nal(0x41, 80));
        assertEquals(List.of("ack 5", "ack 6", "ack 7"), sent(3));
        assertEquals(List.of(5L, 6L, 7L), rendered);
        assertEquals(List.of("1280x720"), sizes);
        assertEquals(1, decoder.keySerial());
        assertTrue(decoder.shownSinceKey());
        JSONObject st = decoder.stats();
        assertEquals(4, st.getInt("frames"));
        assertEquals(1, st.getInt("keys"));
        assertEquals(3, st.getInt("shown"));
        assertEquals(1, st.getInt("dropped"));
        assertEquals(true, st.getBoolean("surface"));
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, VideoDecoder.preferredName());   // the shadow codec has no name

        // a frame the codec cannot take is dropped and acked; the deltas after it wait for a key frame
        feed(s, false, 8, nal(0x41, 4000));
        feed(s, false, 9, nal(0x41, 80));
        assertEquals(List.of("ack 8", "0x11", "ack 9"), sent(3));
        feed(s, true, 10, nal(0x65, 300));
        assertEquals(List.of("ack 10"), sent(1));
        assertEquals(10L, (long) rendered.get(3));
        decoder.release();
        feed(s, true, 11, nal(0x65, 300));               // released: acked only
        assertEquals(List.of("ack 11"), sent(1));
        assertEquals(4, rendered.size());
        surface.release();
    }
}
