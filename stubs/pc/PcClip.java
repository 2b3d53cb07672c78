/*
 * Stand-in PC, its clipboard: DATA_DIR/clipboard.txt and clipboard.png. What the phone sends is
 * written there; a change made there (by hand or by a program) goes to the phone as 0x40 text or
 * 0x42 + PNG.
 */
package com.selraren.gtwall;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

final class PcClip {
    private final PcStandIn pc;
    private final Path text, image;
    private long textStamp = -1, imageStamp = -1;

    PcClip(PcStandIn pc) {
        this.pc = pc;
        text = pc.dir.resolve("clipboard.txt");
        image = pc.dir.resolve("clipboard.png");
    }

    void start() {
        synchronized (this) {
            textStamp = stamp(text);
            imageStamp = stamp(image);
        }
        PcStandIn.daemon("pc-clip", () -> {
            while (pc.running()) {
                try { Thread.sleep(500); } catch (InterruptedException e) { return; }
                poll();
            }
        });
    }

    private static long stamp(Path p) {
        try {
            return Files.exists(p) ? Files.getLastModifiedTime(p).toMillis() ^ Files.size(p) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private void poll() {
        byte[] t = null, png = null;
        synchronized (this) {
            long ts = stamp(text), is = stamp(image);
            try {
                if (ts != textStamp && ts != -1) t = Files.readAllBytes(text);
                if (is != imageStamp && is != -1) png = Files.readAllBytes(image);
            } catch (IOException ignored) { }
            textStamp = ts;
            imageStamp = is;
        }
        if (t != null && t.length > 0) {
            PcStandIn.log("clipboard text → phone (" + t.length + " bytes)");
            for (PcSession s : pc.sessions) s.sendClip(0x40, t);
        }
        if (png != null && png.length > 8) {
            PcStandIn.log("clipboard image → phone (" + png.length + " bytes)");
            for (PcSession s : pc.sessions) if (s.wantsImages()) s.sendClip(0x42, png);
        }
    }

    /** From the phone: text (0x40) or a PNG (0x42). */
    void fromPhone(int type, byte[] msg) {
        byte[] body = Arrays.copyOfRange(msg, 1, msg.length);
        Path to = type == 0x40 ? text : image;
        synchronized (this) {
            try {
                Files.write(to, body);
            } catch (IOException e) {
                PcStandIn.log("cannot write " + to + ": " + e);
                return;
            }
            if (type == 0x40) textStamp = stamp(text);
            else imageStamp = stamp(image);
        }
        PcStandIn.log("clipboard " + (type == 0x40 ? "text" : "image") + " from the phone: " + body.length + " bytes → " + to.getFileName());
    }
}
