package com.selraren.gtwall;

import static com.selraren.gtwall.LoopbackPc.await;
import static com.selraren.gtwall.LoopbackPc.idle;
import static com.selraren.gtwall.LoopbackPc.text;
import static com.selraren.gtwall.LoopbackPc.views;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * 我的设备（WallPage）和设备页（DevicePage），经 MainActivity 打开，对着 API 替身、会合替身和一台在线的替身电脑；
 * 另有两台只在账号里、不在线的电脑（一台能叫醒）。
 */
@RunWith(RobolectricTestRunner.class)
public class WallJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Api stub = new Api("https://service.example");
    private RvStandIn rv;
    private PcStandIn pc;
    private Wall wall;
    private ActivityController<MainActivity> screen;
    private MainActivity a;
    private String email, pcB, pcC;

    @Before
    public void accountWithPcs() throws Exception {
        rv = LoopbackPc.rendezvous();
        email = "wall-" + System.nanoTime() + "@qq.com";
        pc = LoopbackPc.pc(tmp.newFolder().toPath(), "lan", "0", "bcast", "127.255.255.255", "carrier", "off", "name", "书房电脑", "email", email);
        pc.start();
        // B sits on the stand-in PC's LAN (same gateway; its NIC on loopback), so the online PC can wake it.
        JSONObject wake = new JSONObject().put("ready", true).put("nics", new JSONArray()
                .put(new JSONObject().put("ip", "127.0.0.2").put("mask", "255.0.0.0").put("mac", "02:00:00:00:00:0b")));
        if (!PcStandIn.gw().isEmpty()) wake.put("gw", PcStandIn.gw());
        else for (String ip : PcStandIn.lanIps()) wake.getJSONArray("nics").put(new JSONObject().put("ip", ip).put("mask", "255.255.255.255"));
        // B carries wake info and C carries none, so only B can be woken.
        pcB = register("客厅电脑", wake);
        pcC = register("旧笔记本", null);
        wall = LoopbackPc.loggedOutWall();
        await("the PC online at the rendezvous", () -> rv.online().containsKey(pc.id));
        assertTrue(wall.loginEmailCode(email).optBoolean("success"));
        assertTrue(wall.loginEmail(email, ApiStandIn.mailedCode(email)).optBoolean("success"));
        // The activity is built only after login. setup() takes it through create, start and
        // resume, and its first page is the wall.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        a = screen.get();
        Rendezvous rz = wall.rendezvous();
        await("phone online with the PC listed", () -> Rendezvous.ONLINE.equals(rz.state()) && rz.isOnline(pc.id));
    }

    @After
    public void stop() throws Exception {
        if (wall != null) {
            // Sync marks live in Wall's store. Clearing them for all three PCs keeps one test's
            // group selection from carrying into the next.
            for (String did : new String[]{pc.id, pcB, pcC}) wall.setSynced(did, false);
            wall.logout();
        }
        pc.stop();
        LoopbackPc.stop(rv);
    }

    private String register(String name, JSONObject wake) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("id", Crypto.randomHex(16)).put("name", name).put("os", "Windows 11").put("version", "1.9.0");
        if (wake != null) body.put("wake", wake);
        // Only the new PC's id is kept; these tests do not need the token in the reply.
        return stub.post("/stub/pc/register", body, null).getString("id");
    }

    @Test
    public void wallListsRefreshesFoldsSyncsReordersAndShowsKicked() throws Exception {
        WallPage wp = (WallPage) a.currentPage();
        View root = wp.view;
        await("sections", () -> text(root, "在线设备 1") != null && text(root, "离线设备 2") != null);
        // pull to refresh: a PC that joined the account since shows up
        String pcD = register("新台式机", null);
        // 新台式机 joins the account after the wall has loaded, so only a refresh can bring it in. The
        // pull is a down at y=20, a 40 px move, a move to y=620 and an up, all at x=40.
        PullRefreshLayout pull = views(root, PullRefreshLayout.class).get(0);
        float y = 20, step = 600;
        long t = SystemClock.uptimeMillis();
        for (float[] ev : new float[][]{{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, y + 40},
                {MotionEvent.ACTION_MOVE, y + step}, {MotionEvent.ACTION_UP, y + step}}) {
            MotionEvent e = MotionEvent.obtain(t, t, (int) ev[0], 40, ev[1], 0);
            pull.dispatchTouchEvent(e);
            e.recycle();
        }
        // The offline count goes from 2 to 3 once the refresh has fetched the new PC.
        await("the new PC after the pull", () -> text(root, "离线设备 3") != null && text(root, "新台式机") != null);
        // fold the offline section: kept in the store, grid gone
        View head = (View) text(root, "离线设备 3").getParent();
        View offlineGrid = (View) card(root, "客厅电脑").getParent();
        head.performClick();
        // Each read uses a default opposite to the expected value, so the assertions pass only if
        // the page actually wrote true and then false.
        assertTrue(wall.store.bool("foldOffline", false));
        assertEquals(View.GONE, offlineGrid.getVisibility());
        head.performClick();
        assertFalse(wall.store.bool("foldOffline", true));
        // Runs the queued main-looper work after unfolding, before the cards are touched again.
        idle();
        // sound toggle on the online card
        boolean was = wall.audioOn(pc.id);
        // The sound button is found by a content description containing 点了. The flag is set back
        // afterwards so the PC's audio setting is left unchanged.
        find(card(root, "书房电脑"), v -> v.getContentDescription() != null
                && v.getContentDescription().toString().contains("点了")).performClick();
        assertEquals(!was, wall.audioOn(pc.id));
        wall.setAudio(pc.id, was);
        // reorder: drag the first offline card's handle onto the second's slot
        View b = card(root, "客厅电脑"), c = card(root, "旧笔记本");
        // Picks the card that comes first in reading order: higher on screen, or on the same row
        // and further left.
        View first = b.getTop() < c.getTop() || b.getTop() == c.getTop() && b.getLeft() < c.getLeft() ? b : c;
        View second = first == b ? c : b;
        View handle = find(first, v -> "按住拖动排序".contentEquals(String.valueOf(v.getContentDescription())));
        // The drag moves by exactly the offset between the two cards, starting from the handle's
        // own origin, so the handle ends over the second card's slot.
        float dx = second.getLeft() - first.getLeft(), dy = second.getTop() - first.getTop();
        for (float[] ev : new float[][]{{MotionEvent.ACTION_DOWN, 0, 0}, {MotionEvent.ACTION_MOVE, dx, dy},
                {MotionEvent.ACTION_UP, dx, dy}}) {
            MotionEvent e = MotionEvent.obtain(t, t, (int) ev[0], ev[1], ev[2], 0);
            handle.dispatchTouchEvent(e);
            e.recycle();
        }
        // deviceOrder is a JSON array of ids in Wall's store. After the drop, the second card's id
        // must come before the first card's id.
        JSONArray order = new JSONArray(wall.store.str("deviceOrder", "[]"));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < order.length(); i++) ids.add(order.getString(i));
        String firstId = first == b ? pcB : pcC, secondId = first == b ? pcC : pcB;
        assertTrue(ids.toString(), ids.indexOf(secondId) >= 0 && ids.indexOf(secondId) < ids.indexOf(firstId));
        // group sync: a long press starts it and hides the nav; taps add PCs; 完成 ends it
        View nav = find(a.getWindow().getDecorView(), v -> "底部菜单 我的".contentEquals(String.valueOf(v.getContentDescription())));
        // A long press starts group sync with that PC already added and hides the nav. A plain tap
        // then adds the other PC, giving 同步 2 台.
        card(root, "客厅电脑").performLongClick();
        assertTrue(wp.selecting());
        assertFalse(nav.isShown());
        card(root, "旧笔记本").performClick();
        assertTrue(wall.isSynced(pcB) && wall.isSynced(pcC));
        assertNotNull(text(root, "同步 2 台"));
        ((View) text(root, "完成")).performClick();
        assertFalse(wp.selecting());
        // Lets the posted work finish before the nav's visibility is read.
        idle();
        assertTrue(nav.isShown());
        // kicked: this phone's device comes online elsewhere
        Rendezvous other = new Rendezvous(wall);
        other.start();
        try {
            await("kicked banner", () -> text(root, "这台手机在别处上线了") != null
                    && ((View) text(root, "这台手机在别处上线了")).isShown());
        } finally {
            // Stopped in finally so the second connection never outlives the test, even when the
            // wait fails.
            other.stop();
        }
        // Tapping 重新上线 must bring the first connection back online and hide the banner.
        text(root, "重新上线").performClick();
        await("online again", () -> Rendezvous.ONLINE.equals(wall.rendezvous().state())
                && !((View) text(root, "这台手机在别处上线了")).isShown());
    }

    @Test
    public void devicePageShowsInfoWakesRenamesAndRemoves() throws Exception {
        View root = a.currentPage().view;
        await("cards", () -> text(root, "客厅电脑") != null);
        // the online PC's page stays up while the app is parked in the background and its session closed
        card(root, "书房电脑").performClick();
        View online = a.currentPage().view;
        long closeMs = wall.backgroundCloseMs;
        wall.backgroundCloseMs = 0;
        screen.pause().stop();
        await("parked", wall::parked);
        idle();
        // While parked, the page stays up and shows 连接中….
        assertNotNull(text(online, "连接中…"));
        // The original delay is restored before resuming, so the rest of the test runs with the
        // usual background handling.
        wall.backgroundCloseMs = closeMs;
        screen.start().resume();
        // Goes back to the wall, whose root view is still the one captured at the start.
        a.onBackPressed();
        idle();
        card(root, "客厅电脑").performClick();
        DevicePage dp = (DevicePage) a.currentPage();
        View page = dp.view;
        // B is offline; the os and version it was registered with appear on its page.
        assertEquals("离线", text(page, "离线").getText().toString());
        assertNotNull(text(page, "Windows 11"));
        assertNotNull(text(page, "1.9.0"));
        // wake: the rendezvous hands it to the online PC on its LAN, which sends the magic packets
        text(page, "开机").performClick();
        // Waking is tracked both in Wall and in the page's button text.
        await("waking", () -> wall.isWaking(pcB) && text(page, "正在开机…") != null);
        // After 1.5 s and the queued main-looper work, the rendezvous's wake_ok must not have
        // ended the waiting state.
        Thread.sleep(1500);
        idle();
        assertTrue("wake_ok from the rendezvous keeps the wait", wall.isWaking(pcB));
        // more sheet → 改名
        ((View) text(page, "更多").getParent()).performClick();
        // pick finds the label in the latest dialog, which is the sheet just opened, and taps its
        // row.
        pick("改名");
        Dialog d = ShadowDialog.getLatestDialog();
        views(d.getWindow().getDecorView(), EditText.class).get(0).setText("客厅主机");
        text(d.getWindow().getDecorView(), "确定").performClick();
        // The new name must reach both Wall's device record and the open page.
        await("renamed", () -> "客厅主机".equals(wall.device(pcB).name) && text(page, "客厅主机") != null);
        // more sheet → 加进同步（群控）
        ((View) text(page, "更多").getParent()).performClick();
        pick("加进同步（群控）");
        // Choosing this in the sheet sets B's sync mark with no further step.
        assertTrue(wall.isSynced(pcB));
        // more sheet → 从账号移除 → confirm: gone from the account, back on the wall
        ((View) text(page, "更多").getParent()).performClick();
        pick("从账号移除");
        // The confirm dialog is the newest one; its 移除 button carries out the removal.
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "移除").performClick();
        await("removed", () -> a.currentPage() instanceof WallPage && wall.device(pcB) == null);
        // Only C is left offline, so the offline count drops to 1.
        await("card gone", () -> text(root, "客厅主机") == null && text(root, "离线设备 1") != null);
    }

    // ---- helpers ----

    private void pick(String label) {
        // Idling first lets the sheet's dialog show before it is read; idling afterwards lets the
        // tap's effects run.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = text(d.getWindow().getDecorView(), label);
        assertNotNull(label, t);
        ((View) t.getParent()).performClick();
        idle();
    }

    /** The card (a child of its grid) showing this name. */
    private static View card(View root, String name) {
        // Climbs from the label to the ancestor whose parent is a CardGrid, matched by class
        // simple name. The label must therefore lie inside a card.
        View v = text(root, name);
        while (!(v.getParent().getClass().getSimpleName().equals("CardGrid"))) v = (View) v.getParent();
        return v;
    }

    private static View find(View root, java.util.function.Predicate<View> p) {
        // Returns the first match in views() order. If nothing matches, the test fails with an
        // AssertionError.
        for (View v : views(root, View.class)) if (p.test(v)) return v;
        throw new AssertionError("no such view");
    }
}
