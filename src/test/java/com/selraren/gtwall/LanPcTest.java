package com.selraren.gtwall;

import static com.selraren.gtwall.LoopbackPc.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 局域网里的电脑（stubs/pc 的替身，跑在回环上）：扫描、连接码、会话、发文件、终端、程序列表。 */
@RunWith(RobolectricTestRunner.class)
public class LanPcTest {
    private static final String CODE = LoopbackPc.CODE;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PcStandIn pc;
    private Wall wall;
    private LanDirect core;

    @Before
    public void setUp() throws Exception {
        start("off");
    }

    private void start(String carrier) throws Exception {
        pc = LoopbackPc.start(tmp.newFolder().toPath(), carrier);
        wall = Wall.get(RuntimeEnvironment.getApplication());
        core = LanHub.core(wall);
    }

    @After
    public void tearDown() {
        pc.stop();
    }

    /** 扫到替身电脑（只往回环发）。 */
    private LanDirect.Peer scan() {
        List<LanDirect.Peer> found = core.scan(core.ports, Collections.singletonList("127.0.0.1"), false, 1500);
        LanDirect.Peer peer = null;
        for (LanDirect.Peer p : found) if (p.id.equals(pc.id)) peer = p;
        assertNotNull("scan finds the PC", peer);
        assertEquals(pc.name(), peer.name);
        return peer;
    }

    /** 用 LanTab 的同一套步骤连上。 */
    private LanDirect.Result connect(String code, boolean remember, boolean tryCred) {
        LanDirect.Request rq = new LanDirect.Request();
        rq.peer = scan();
        rq.code = code;
        rq.remember = remember;
        rq.tryCred = tryCred;
        rq.preamble = false;
        return core.connect(rq);
    }

    private void enter(LanDirect.Result res, String code) {
        // Registers the code and parks the connected result under the PC's id, which the session
        // test does before calling wall.open(pc.id).
        LanHub.register(res.peer, code, false);
        LanHub.park(res.peer.id, res);
    }

    @Test
    public void scanAndCodeGiveALiveSession() throws Exception {
        LanDirect.Result res = connect(CODE, false, false);
        assertTrue(res.describe(), res.ok);
        enter(res, CODE);
        ViewSession s = wall.open(pc.id);
        // await runs the main looper while it waits, so state the app posts back lands before
        // live() is checked.
        await("session live", s::live);
        assertEquals(pc.name(), s.welcome.optString("name"));
        assertTrue(s.canTerm() && s.canApps() && s.control2());
        await("the PC sees the session", () -> !pc.sessions.isEmpty());
        wall.close(pc.id);
    }

    /** 电脑给了 carrier1：手机要 UDP 时，链路换到 Rudp 上，会话照常。 */
    @Test
    public void udpCarrierTakesTheLink() throws Exception {
        pc.stop();
        start("on");
        LanDirect.Result res = connect(CODE, false, false);
        assertTrue(res.describe(), res.ok);
        enter(res, CODE);
        LanHub.setCarrier(wall, pc.id, "udp");
        ViewSession s = wall.open(pc.id);
        await("session live", s::live);
        assertTrue(s.canCarrier());
        // String.valueOf turns a null debug object into the text null, so the wait keeps polling
        // instead of throwing.
        await("link on UDP", () -> String.valueOf(s.carrierDebug()).contains("\"onUdp\":true"));
        // Clearing the round-trip time first means the next wait passes only on a pong measured
        // after this point.
        s.rttMs = -1;
        await("pong over UDP", () -> s.rttMs >= 0);
        assertTrue(s.live());
        wall.close(pc.id);
    }

    @Test
    public void wrongCodeRefusedAndRememberedCredentialAccepted() {
        // A code other than CODE is refused with error code and one try fewer left, and no session
        // appears on the PC.
        LanDirect.Result bad = connect("zzzz2345", false, false);
        assertFalse(bad.ok);
        assertEquals("code", bad.error);
        assertEquals(PcStandIn.CODE_TRIES - 1, bad.left);
        assertTrue(pc.sessions.isEmpty());

        // Connecting with remember set is what lets the later connect go through without a code.
        LanDirect.Result ok = connect(CODE, true, false);
        assertTrue(ok.describe(), ok.ok);
        ok.close();
        assertTrue(core.isKnown(pc.id));
        // No code is given; with tryCred set, the remembered credential must carry the login,
        // reported as auth cred.
        LanDirect.Result again = connect(null, true, true);
        assertTrue(again.describe(), again.ok);
        assertEquals("cred", again.auth);
        again.close();
    }

    /** 进放大页之后的工具都走 RemoteTools 的"只传文件"会话：连接码留在 LanHub 里重拨。 */
    private RemoteTools tools() {
        // The code stays in LanHub so the tools' file-only session can redial without asking for
        // it.
        LanHub.register(scan(), CODE, false);
        return wall.tools(pc.id);
    }

    @Test
    public void fileSentArrivesAtThePc() throws Exception {
        // 300,000 bytes of i*31 cut to a byte, so the data is not one repeated value and a shifted
        // or short copy fails the compare.
        byte[] data = new byte[300_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        // A non-ASCII name checks that the file name reaches the PC intact.
        File f = tmp.newFile("报告.bin");
        Files.write(f.toPath(), data);
        RemoteTools.Job[] last = new RemoteTools.Job[1];
        tools().upload(Collections.singletonList(Uri.fromFile(f)), "", job -> last[0] = job);
        // Waits for the job to end, not just start; if the state is not done, the assertion prints
        // the job's error.
        await("upload ends", () -> last[0] != null && last[0].endedAt > 0);
        assertEquals(last[0].error, "done", last[0].state);
        assertArrayEquals(data, Files.readAllBytes(pc.files.resolve(PcTools.INBOX).resolve("报告.bin")));
    }

    @Test
    public void terminalRunsWhatIsTyped() throws Exception {
        RemoteTools t = tools();
        StringBuilder out = new StringBuilder();
        boolean[] opened = {false};
        int id = t.openTerm(80, 24, "powershell", "", true, new RemoteTools.Term() {
            @Override public void onOpened(boolean ok, String shell, String error, boolean restorable, boolean resumed) {
                opened[0] = ok;
            }
            @Override public void onData(byte[] data) { out.append(new String(data, java.nio.charset.StandardCharsets.UTF_8)); }
            @Override public void onExit(String error, boolean restorable) { }
            @Override public void onReplayDone() { }
        });
        await("terminal open", () -> opened[0]);
        // The typed line holds 6*7, not 42, so gt-42 shows up only if the command was actually
        // run.
        t.termInput(id, "echo gt-$((6*7))\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        await("echo output", () -> out.indexOf("gt-42") >= 0);
        t.termClose(id);
    }

    @Test
    public void appListAndLaunch() throws Exception {
        RemoteTools t = tools();
        JSONObject[] list = {null};
        t.apps(new JSONObject().put("op", "list"), (r, err) -> list[0] = r);
        await("app list", () -> list[0] != null);
        assertEquals(3, list[0].getJSONArray("apps").length());
        String id = list[0].getJSONArray("apps").getJSONObject(0).getString("id");
        assertFalse(list[0].getJSONArray("apps").getJSONObject(0).getString("icon").isEmpty());
        JSONObject[] launched = {null};
        t.apps(new JSONObject().put("op", "launch").put("id", id), (r, err) -> launched[0] = r);
        await("launch reply", () -> launched[0] != null);
        // optBoolean gives false when ok is missing, so a reply without it fails.
        assertTrue(launched[0].optBoolean("ok"));
    }
}
