package com.selraren.gtwall;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared by the LAN tests: the stand-in PC on loopback with the app's LAN core aimed at it, waits and view lookups. */
final class LoopbackPc {
    static final String CODE = "abcd2345";

    private LoopbackPc() {}

    /** The stand-in PC on 127.0.0.1; the app's scans go only to its discovery port (no broadcasts). */
    static PcStandIn start(Path dir, String carrier) throws IOException {
        int lanPort;
        try (DatagramSocket free = new DatagramSocket(0)) { lanPort = free.getLocalPort(); }
        Map<String, String> s = new HashMap<>();
        s.put("bind", "127.0.0.1");
        s.put("tcp", "0");
        s.put("lan", String.valueOf(lanPort));
        s.put("wol", "0");
        s.put("carrier", carrier);
        s.put("audio", "off");
        s.put("code", CODE);
        PcStandIn pc = new PcStandIn(dir, s);
        pc.start();
        LanDirect core = LanHub.core(Wall.get(RuntimeEnvironment.getApplication()));
        core.ports = new int[] {lanPort};
        core.broadcast = false;
        return pc;
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A shown view whose text (or, with desc, content description) is exactly this; null if none. */
    static View find(View v, String text, boolean desc) {
        CharSequence s = desc ? v.getContentDescription() : v instanceof TextView ? ((TextView) v).getText() : null;
        if (v.isShown() && s != null && text.contentEquals(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, desc);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view with this text (or its nearest clickable parent). */
    static void click(View root, String text) {
        View v = find(root, text, false);
        assertNotNull("no view says " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
