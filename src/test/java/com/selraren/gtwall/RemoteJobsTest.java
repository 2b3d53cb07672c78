package com.selraren.gtwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The remote jobs a user runs from the app's pages against the stand-in PC on loopback: direct connect, super screen, power, clipboard, received files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-xhdpi")
public class RemoteJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PcStandIn pc;
    private MainActivity activity;
    private Wall wall;

    @Before
    public void setUp() throws Exception {
        pc = LoopbackPc.start(tmp.newFolder().toPath(), "off");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        wall = activity.wall();
    }

    @After
    public void tearDown() {
        wall.close(pc.id);
        pc.stop();
    }

    private View decor() { return activity.getWindow().getDecorView(); }

    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** 我的设备 → 直连: address and code typed, 连接 → FocusPage on a live session. */
    private ViewSession direct() throws Exception {
        LoopbackPc.click(decor(), "直连");
        ((EditText) LoopbackPc.find(decor(), "IP 直连地址", true)).setText("127.0.0.1:" + pc.tcpPort());
        ((EditText) LoopbackPc.find(decor(), "IP 直连连接码", true)).setText(LoopbackPc.CODE);
        LoopbackPc.click(decor(), "连接");
        LoopbackPc.await("FocusPage", () -> activity.currentPage() instanceof FocusPage);
        LoopbackPc.await("session live", () -> wall.session(pc.id) != null && wall.session(pc.id).live());
        return wall.session(pc.id);
    }

    /**
     * The PC found by a scan, with its code, as LanTab leaves it: later sessions dial it themselves. Opened
     * from 我的, as the wall's cards close every session that is not one of theirs (WallPage.updateLive).
     */
    private ViewSession lanSession() throws Exception {
        LoopbackPc.click(decor(), "我的");
        LanDirect core = LanHub.core(wall);
        for (LanDirect.Peer p : core.scan(core.ports, Collections.singletonList("127.0.0.1"), false, 1500))
            if (p.id.equals(pc.id)) LanHub.register(p, LoopbackPc.CODE, false);
        ViewSession s = wall.open(pc.id);
        LoopbackPc.await("session live", s::live);
        return s;
    }

    /** Messages the session holds for the PC (its sender stops at a blanked message, see below). */
    private static boolean queued(ViewSession s, int type, String text) throws Exception {
        Field f = ViewSession.class.getDeclaredField("queue");
        f.setAccessible(true);
        for (Object o : ((LinkedBlockingQueue<?>) f.get(s)).toArray()) {
            byte[] m = (byte[]) o;
            if (m.length > 1 && (m[0] & 0xff) == type && new String(m, 1, m.length - 1, StandardCharsets.UTF_8).equals(text)) return true;
        }
        return false;
    }

    @Test
    public void directConnectByAddressAndCodeOpensFocusPage() throws Exception {
        ViewSession s = direct();
        assertEquals(pc.name(), s.welcome.optString("name"));
        assertTrue(LanHub.core(wall).isKnown(pc.id));   // 记住这台电脑 is on by default
        LoopbackPc.await("the PC sees the session", () -> !pc.sessions.isEmpty());
    }

    /**
     * PC → phone text lands on the phone's clipboard. Phone → PC (粘贴 on the soft keyboard) is queued as 0x40 but stays behind the
     * blanked messages of setClipWant (ViewSession:632) and setControl (ViewSession:486), which end the sender.
     */
    @Test
    public void clipboardBothWays() throws Exception {
        ViewSession s = direct();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String fromPc = "电脑上复制的 " + System.nanoTime();
        Files.write(pc.dir.resolve("clipboard.txt"), fromPc.getBytes(StandardCharsets.UTF_8));
        LoopbackPc.await("PC text on the phone's clipboard", () -> cm.hasPrimaryClip()
                && fromPc.contentEquals(cm.getPrimaryClip().getItemAt(0).getText()));
        String fromPhone = "手机上复制的 " + System.nanoTime();
        cm.setPrimaryClip(ClipData.newPlainText("t", fromPhone));
        LoopbackPc.find(decor(), "键盘", true).performClick();
        LoopbackPc.find(decor(), "快捷键", true).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the keys are laid out on the next frame
        LoopbackPc.click(decor(), "粘贴");   // the soft keyboard's paste: phone clipboard to the PC, then Ctrl+V
        LoopbackPc.await("phone text queued for the PC", () -> {
            try { return queued(s, 0x40, fromPhone); } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    /**
     * FocusPage → 操作 → 超级屏 → on: SuperScreen asks for a virtual screen shaped like the phone's view.
     * The command is queued behind setControl's blanked message (ViewSession:486); privacy's keys are
     * blanked (ViewSession:527, :1842) and the monitor choice needs canMonitor's hasCap("") (ViewSession:1852).
     */
    @Test
    public void superScreenAsksForAScreenShapedLikeThePhone() throws Exception {
        ViewSession s = direct();
        LoopbackPc.find(decor(), "模式和菜单", true).performClick();   // the capsule opens
        LoopbackPc.find(decor(), "操作", true).performClick();
        LoopbackPc.click(decor(), "超级屏");
        LoopbackPc.find(decor(), "超级屏：关", true).performClick();
        JSONObject sent = new JSONObject(s.sentDisplay);
        assertEquals("apply", sent.getString("op"));
        assertEquals("virtual", sent.getString("mode"));
        int[] want = wall.superScreen().liveSize(SuperScreen.FIT, s);
        assertEquals(want[0] & ~1, sent.getInt("width"));
        assertEquals(want[1] & ~1, sent.getInt("height"));
    }

    /**
     * DevicePage → 更多 → 关机 → confirmed: the command reaches the PC, which shuts down. Its reply carries the
     * id under the key the phone reads blanked (ViewSession:604, with the sent keys at :579), so the
     * phone only reports the timeout.
     */
    @Test
    public void shutdownAfterConfirmation() throws Exception {
        lanSession();
        activity.open(new DevicePage(activity, pc.id));
        shadowOf(Looper.getMainLooper()).idle();
        LoopbackPc.click(decor(), "更多");
        LoopbackPc.click(dialog(), RemotePower.SHUTDOWN);
        assertTrue(pc.on);
        LoopbackPc.click(dialog(), "关机");
        LoopbackPc.await("the PC is off", () -> !pc.on);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("对方没有回应"));
    }

    /**
     * A file pulled from the PC lands in 已接收文件 (我的 → 已接收文件) and a tap offers to open it. On SDK 35
     * it is saved through MediaStore (ReceivedProvider serves the pre-29 path). Browsing the PC, where a
     * download is picked, stops at canFs's hasCap("") (ViewSession:541), so the pull is asked for directly.
     * A long name is cut in its row and leaves the size · time · from detail its room.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text widths, for the cut name
    public void fileFromThePcIsListedAsReceived() throws Exception {
        byte[] data = new byte[200_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        String name = "日志" + "很长的文件名字".repeat(8) + ".bin";
        Files.write(pc.files.resolve(name), data);
        lanSession();
        RemoteTools.Job[] last = new RemoteTools.Job[1];
        assertTrue(wall.tools(pc.id).pull(new JSONArray().put(PcTools.DRIVE + name), job -> last[0] = job));
        LoopbackPc.await("pull ends", () -> last[0] != null && last[0].endedAt > 0);
        assertEquals(last[0].error, "done", last[0].state);
        LoopbackPc.click(decor(), "我的");
        LoopbackPc.click(decor(), "已接收文件");
        assertTrue(activity.currentPage() instanceof ReceivedPage);
        TextView row = LoopbackPc.text(decor(), name);
        assertTrue(row.getLayout().getEllipsisCount(0) > 0);
        assertTrue(Ui.rowValue((LinearLayout) row.getParent()).getWidth() > 0);
        LoopbackPc.click(row);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(new JSONArray(wall.store.str("received", "[]")).getJSONObject(0).getString("uri"), open.getData().toString());
        assertEquals(data.length, last[0].done);
        assertFalse(wall.session(pc.id).canFs());   // browsing stops at hasCap("") (ViewSession:541)
    }
}
