package com.selraren.gtwall;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the stand-in PC on loopback with the app's LAN core aimed at it, the rendezvous stand-in, waits and view lookups. */
final class LoopbackPc {
    static final String CODE = "abcd2345";
    private static JSONArray rvBefore;

    private LoopbackPc() {}

    /** The stand-in PC on 127.0.0.1; the app's scans go only to its discovery port (no broadcasts). */
    static PcStandIn start(Path dir, String carrier) throws IOException {
        int lanPort = freePort();
        PcStandIn pc = pc(dir, "lan", String.valueOf(lanPort), "carrier", carrier, "audio", "off", "code", CODE);
        pc.start();
        LanDirect core = LanHub.core(Wall.get(RuntimeEnvironment.getApplication()));
        core.ports = new int[] {lanPort};
        core.broadcast = false;
        return pc;
    }

    static int freePort() throws IOException {
        try (DatagramSocket free = new DatagramSocket(0)) { return free.getLocalPort(); }
    }

    /** A stand-in PC (not started) on 127.0.0.1, these settings (name, value, ...) over an ephemeral TCP port and no WoL. */
    static PcStandIn pc(Path dir, String... settings) throws IOException {
        Map<String, String> s = new HashMap<>();
        s.put("bind", "127.0.0.1");
        s.put("tcp", "0");
        s.put("wol", "0");
        for (int i = 0; i < settings.length; i += 2) s.put(settings[i], settings[i + 1]);
        return new PcStandIn(dir, s);
    }

    /** The API stand-in, and a rendezvous stand-in on loopback that the API's settings now hand the app. */
    static RvStandIn rendezvous() throws Exception {
        ApiStandIn.start();
        Map<String, String> r = new HashMap<>();
        r.put("bind", "127.0.0.1");
        r.put("port", "0");
        r.put("udp", "0");
        r.put("alt", "0,0");
        RvStandIn rv = new RvStandIn(r);
        rv.start();
        Api stub = new Api("https://service.example");
        rvBefore = stub.post("/stub/settings", new JSONObject(), null).getJSONObject("settings").getJSONArray("rendezvous");
        stub.post("/stub/settings", new JSONObject().put("rendezvous", new JSONArray().put("127.0.0.1:" + rv.port())), null);
        return rv;
    }

    /** Stops the rendezvous stand-in and puts the API's setting back. */
    static void stop(RvStandIn rv) throws Exception {
        rv.stop();
        new Api("https://service.example").post("/stub/settings", new JSONObject().put("rendezvous", rvBefore), null);
    }

    /**
     * Wall, logged out. Wall outlives each test's main looper, which Robolectric empties between tests: a change
     * notice queued at the end of an earlier test never ran, so its one-notice-at-a-time "queued" mark is cleared here.
     */
    static Wall loggedOutWall() throws Exception {
        Wall wall = Wall.get(RuntimeEnvironment.getApplication());
        Field queued = Wall.class.getDeclaredField("notifyQueued");
        queued.setAccessible(true);
        queued.setBoolean(wall, false);
        if (wall.loggedIn()) wall.logout();
        return wall;
    }

    /** A PC joins the account as the stand-in PC does; returns its "Wall id.token". */
    static String joinPc(String email, String id) throws Exception {
        JSONObject r = new Api("https://service.example").post("/stub/pc/register", new JSONObject()
                .put("email", email).put("id", id).put("name", "书房电脑").put("os", "Windows 11"), null);
        return "Wall " + id + "." + r.getString("token");
    }

    /** A live session whose outbound queue is SENT, so the test reads what it sends. */
    static ViewSession session(LinkedBlockingQueue<byte[]> sent) throws Exception {
        ViewSession s = new ViewSession(null, "pc");
        Field q = ViewSession.class.getDeclaredField("queue");
        q.setAccessible(true);
        q.set(s, sent);
        s.state = ViewSession.LIVE;
        return s;
    }

    interface Check { boolean ok() throws Exception; }

    /** Waits for DONE while real time passes and the main looper runs with its clock following. */
    static void await(String what, Check done) throws Exception {
        long until = System.currentTimeMillis() + 40_000;
        while (true) {
            pass(20);
            if (done.ok()) return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < until);
        }
    }

    /** Real time passes in steps while the main looper runs and its clock follows (the app's threads post back). */
    static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A shown view whose text (desc false), content description (true) or either (null) is exactly this; null if none. */
    static View find(View v, String text, Boolean desc) {
        if (v.isShown() && (desc != Boolean.TRUE && v instanceof TextView && text.contentEquals(((TextView) v).getText())
                || desc != Boolean.FALSE && text.contentEquals(String.valueOf(v.getContentDescription())))) return v;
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
        click(v);
    }

    static void click(View v) {
        assertNotNull(v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The first view, shown or not, with this content description. */
    static View desc(View root, String d) {
        for (View v : views(root, View.class)) if (d.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        throw new AssertionError("no view " + d);
    }

    /** The first text view, shown or not, saying exactly this; null if none. */
    static TextView text(View root, String s) {
        for (TextView t : views(root, TextView.class)) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    /** All views of this type in the tree, depth first. */
    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        }
        return out;
    }
}
