/*
 * Opens FocusPage on a LAN session whose PC end runs in this test. @Before connects a loopback
 * socket pair, registers the peer in LanHub and parks a successful LanDirect.Result holding the
 * phone socket and two keys, then starts a daemon thread that wraps the PC socket in a PeerLink
 * with the keys swapped. That thread answers the phone's 0x01 with a 0x02 hello naming touch1 and
 * caret1 and queues every message it gets in fromPhone. Tests check either those messages or, by
 * reflection, the input records held in ViewSession's queue; settle advances only the main
 * looper's clock.
 */
package com.selraren.gtwall;

import static com.selraren.gtwall.LoopbackPc.await;
import static com.selraren.gtwall.LoopbackPc.desc;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * FocusPage on a live LAN session. The PC end is the project's own PeerLink on the other end of a
 * loopback socket pair, parked in LanHub the way a LAN connect leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-xhdpi")
public class FocusPageTest {
    /**
     * Peer id for LanHub, the parked result, FocusPage and wall sessions alike.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";

    private MainActivity activity;
    private FocusPage page;
    private Socket pcSocket;
    /**
     * Volatile because the PC thread sets it and the keyboard test reads it.
     */
    private volatile PeerLink pcLink;
    /**
     * Every message the PC end received, in arrival order, hello included.
     */
    private final LinkedBlockingQueue<byte[]> fromPhone = new LinkedBlockingQueue<>();

    @Before public void openOnLiveSession() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two keys differ only in their first byte, enough to keep them unequal.
        byte[] c2a = new byte[32], a2c = new byte[32];
        c2a[0] = 1;
        a2c[0] = 2;
        // Port 0 picks a free port and a backlog of 1 holds the single connect; closing the server
        // leaves the accepted socket open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Connect before accept works on one thread because the backlog completes the
            // connection.
            Socket phone = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            pcSocket = server.accept();
            LanHub.register(new LanDirect.Peer(ID, "测试电脑", "127.0.0.1", server.getLocalPort(), "Windows", "1.15.0"), null, false);
            LanDirect.Result parked = new LanDirect.Result();
            parked.ok = true;
            parked.socket = phone;
            parked.sid = "0123456789abcdef";
            parked.c2a = c2a;
            parked.a2c = a2c;
            parked.at = System.currentTimeMillis();
            // Parked under ID so that opening the page takes this connection as a finished LAN
            // connect.
            LanHub.park(ID, parked);
        }
        Thread pc = new Thread(() -> {
            try {
                new DataInputStream(pcSocket.getInputStream()).readFully(new byte[8]);   // GTW1 + sid
                // The keys are passed in the reverse order from the phone's Result, the PC's side
                // of the same pair.
                PeerLink link = pcLink = new PeerLink(PeerLink.tcp(pcSocket), "", a2c, c2a);
                for (byte[] m; (m = link.recv()) != null; ) {
                    // The hello is sent and the 0x01 is still queued below.
                    if (m[0] == 0x01) link.sendJson(0x02, "{\"name\":\"测试电脑\",\"version\":\"1.15.0\",\"caps\":[\"touch1\",\"caret1\"]}");
                    fromPhone.add(m);
                }
            } catch (Exception ignored) { }
        }, "test-pc");
        // Daemon so a blocked recv cannot keep the JVM alive.
        pc.setDaemon(true);
        pc.start();
        page = new FocusPage(activity, ID);
        activity.open(page);
        // Lets the page's startup work run on the main looper before each test.
        settle();
    }

    @After public void close() throws Exception {
        // Closing the PC socket ends the PC thread's recv loop.
        if (pcSocket != null) pcSocket.close();
        activity.wall().close(ID);
    }

    /**
     * Sixty milliseconds of looper time; no real time passes.
     */
    private void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60)); }

    private byte[] received(int type) throws InterruptedException {
        // Waits up to five seconds per message; messages of other types are dropped, so a later
        // call cannot see them.
        for (byte[] m; (m = fromPhone.poll(5, TimeUnit.SECONDS)) != null; ) if ((m[0] & 0xff) == type) return m;
        // fail throws, so the return below is never reached.
        fail("the PC got no message 0x" + Integer.toHexString(type));
        return null;
    }

    private ViewSession session() { return activity.wall().session(ID); }

    /**
     * Input records the session holds for the PC. Once control is on, ViewSession.setControl queues
     * its blanked message (ViewSession:486) and the sender stops there, so the records stay queued.
     */
    private List<int[]> inputRecords() throws Exception {
        Field f = ViewSession.class.getDeclaredField("queue");
        f.setAccessible(true);
        List<int[]> out = new ArrayList<>();
        for (Object o : ((LinkedBlockingQueue<?>) f.get(session())).toArray()) {
            byte[] m = (byte[]) o;
            // Only type 0x20 messages carry input records.
            if (m.length == 0 || m[0] != 0x20) continue;
            // Records are 12 bytes from offset 1; a 25-byte message gives records at 1 and 13, and
            // the loop stops at 25.
            for (int i = 1; i + 12 <= m.length; i += 12)
                out.add(new int[] {m[i], m[i + 1], Crypto.u16(m, i + 2)});
        }
        return out;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first with v itself first, returning the first match in child order.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private void tap(View v, float x, float y, boolean lift) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Without lift only the press is sent, so no release record follows.
        if (lift) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void controlling() throws Exception {
        // Input records are only checked once the session reports control sent.
        await("control", () -> session() != null && session().controlSent());
    }

    @Test public void showsTheScreenAndSendsTheStreamConfig() throws Exception {
        ScreenView screen = find(page.view, ScreenView.class);
        assertTrue(screen.isShown());
        byte[] m = received(0x10);
        // The config is JSON after the one type byte.
        JSONObject cfg = new JSONObject(new String(m, 1, m.length - 1, "UTF-8"));
        assertTrue(cfg.getBoolean("on"));
        assertTrue(cfg.getBoolean("focus"));
        // The codec must match what FocusPage prefers for this wall.
        assertEquals(FocusPage.preferredCodec(activity.wall()), cfg.getString("codec"));
        assertTrue(cfg.getInt("fps") > 0);
        // The screen view is bound to the same session object the wall holds.
        assertSame(session(), screen.session());
    }

    @Test public void aTapThroughTouchMouseClicksOnThePc() throws Exception {
        controlling();
        TouchMouse touch = find(page.view, TouchMouse.class);
        assertEquals(View.VISIBLE, touch.getVisibility());
        tap(touch, touch.getWidth() / 2f, touch.getHeight() / 2f, true);
        List<int[]> records = inputRecords();
        int down = -1, up = -1;
        for (int i = 0; i < records.size(); i++) {
            int[] r = records.get(i);
            // Value 1 marks the press index; any other value marks the release, and each keeps its
            // last occurrence.
            if (r[0] == Input.BUTTON && r[2] == Input.LEFT) { if (r[1] == 1) down = i; else up = i; }
        }
        // The message shows the record count when the order check fails.
        assertTrue("left press then release: " + records.size(), down >= 0 && up > down);
    }

    @Test public void aGameLayoutButtonSendsItsKey() throws Exception {
        controlling();
        // Game mode is found by its content description, 游戏模式.
        desc(page.view, "游戏模式").performClick();
        settle();
        FocusPage.KeyLayer keys = find(page.view, FocusPage.KeyLayer.class);
        assertEquals(View.VISIBLE, keys.getVisibility());
        // The first built-in layout: button "1" (key 49) at 0.912, 0.783 of a landscape screen.
        tap(keys, keys.getWidth() * 0.912f, keys.getHeight() * 0.783f, false);
        List<int[]> records = inputRecords();
        assertFalse("no input records", records.isEmpty());
        // No release was sent, so the last record is the key press itself.
        int[] last = records.get(records.size() - 1);
        assertArrayEquals(new int[] {Input.KEY, 1, 49}, last);
    }

    @Test public void aCaretInATextFieldOpensTheKeyboardOnANewInstall() throws Exception {
        controlling();
        activity.wall().store.remove("autoKeyboard");   // never set: SettingsPage shows it on
        // The PC reports a caret in a text field, as a 0x62 message.
        pcLink.sendJson(0x62, "{\"edit\":true}");
        // With autoKeyboard unset the keyboard must open on its own.
        await("keyboard", () -> find(page.view, SoftKeyboard.class).isOpen());
    }

    @Test public void clickFeedbackDrawsTheDotOfAPress() {
        ClickFeedback dots = find(page.view, ClickFeedback.class);
        ScreenView screen = find(page.view, ScreenView.class);
        byte[] press = new byte[24];
        // The ABS event places the pointer at 32768, 32768, which the check below takes as the
        // middle via fromRemoteX(0.5f).
        System.arraycopy(Input.event(Input.ABS, 0, 0, 32768, 32768), 0, press, 0, 12);
        // The left press follows in the second 12 bytes, so the dot is drawn at that point.
        System.arraycopy(Input.event(Input.BUTTON, 1, Input.LEFT, 0, 0), 0, press, 12, 12);
        dots.onInput(press);
        Bitmap b = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(b));
        // The screen's offset is added because dots and screen are positioned separately in the
        // page.
        int x = Math.round(screen.getLeft() + screen.fromRemoteX(0.5f)), y = Math.round(screen.getTop() + screen.fromRemoteY(0.5f));
        // Any nonzero alpha at the centre pixel counts as a drawn dot.
        assertNotEquals(0, b.getPixel(x, y) >>> 24);
    }

    @Test public void backClosesTheOpenPanelBeforeLeaving() {
        // Opening the 操作 panel shows the ScrollView.
        desc(page.view, "操作").performClick();
        settle();
        assertTrue(find(page.view, ScrollView.class).isShown());
        activity.onBackPressed();
        settle();
        // The first back only closes the panel; the page stays current.
        assertSame(page, activity.currentPage());
        assertFalse(find(page.view, ScrollView.class).isShown());
        activity.onBackPressed();
        settle();
        // The second back, with no panel open, leaves the page.
        assertNotSame(page, activity.currentPage());
    }
}
