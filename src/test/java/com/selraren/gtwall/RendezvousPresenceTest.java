package com.selraren.gtwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 会合服务（stubs/rv 的替身，回环上）：登录后手机的控制连接上线，在线名单里有同账号的替身电脑；
 * 电脑下线后名单跟着变。票据由 HTTP API 替身发、会合替身向它核对。
 */
@RunWith(RobolectricTestRunner.class)
public class RendezvousPresenceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private RvStandIn rv;
    private PcStandIn pc;
    private Wall wall;
    private Rendezvous rz;
    private final Api stub = new Api("https://service.example");
    private JSONArray before;

    private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The account's PC online at the rendezvous stand-in, the phone logged in and online with it listed. */
    @Before
    public void online() throws Exception {
        ApiStandIn.start();
        Map<String, String> r = new HashMap<>();
        r.put("bind", "127.0.0.1");
        r.put("port", "0");
        r.put("udp", "0");
        r.put("alt", "0,0");
        rv = new RvStandIn(r);
        rv.start();
        before = stub.post("/stub/settings", new JSONObject(), null).getJSONObject("settings")
                .getJSONArray("rendezvous");
        stub.post("/stub/settings", new JSONObject().put("rendezvous", new JSONArray().put("127.0.0.1:" + rv.port())), null);
        String email = "rv-" + System.nanoTime() + "@qq.com";
        int lanPort;
        try (DatagramSocket free = new DatagramSocket(0)) { lanPort = free.getLocalPort(); }
        Map<String, String> s = new HashMap<>();
        s.put("bind", "127.0.0.1");
        s.put("tcp", "0");
        s.put("lan", String.valueOf(lanPort));
        s.put("wol", "0");
        s.put("carrier", "off");
        s.put("email", email);
        pc = new PcStandIn(tmp.newFolder().toPath(), s);
        wall = Wall.get(RuntimeEnvironment.getApplication());
        pc.start();
        await("the PC online at the rendezvous", () -> rv.online().containsKey(pc.id));
        assertTrue(wall.loginEmailCode(email).optBoolean("success"));
        assertTrue(wall.loginEmail(email, ApiStandIn.mailedCode(email)).optBoolean("success"));
        wall.start();
        rz = wall.rendezvous();
        await("phone online with the PC listed", () -> Rendezvous.ONLINE.equals(rz.state()) && rz.isOnline(pc.id));
    }

    @After
    public void offline() throws Exception {
        wall.close(pc.id);
        wall.logout();
        pc.stop();
        rv.stop();
        stub.post("/stub/settings", new JSONObject().put("rendezvous", before), null);
    }

    @Test
    public void controlChannelGoesOnlineAndListsThePc() throws Exception {
        assertEquals(2, rv.online().size());
        pc.stop();
        await("the PC leaves the list", () -> !rz.isOnline(pc.id));
        assertEquals(Rendezvous.ONLINE, rz.state());
    }

    /**
     * Viewing the account's PC: the connect request goes through the rendezvous and the PC takes the
     * offer. The phone then reads the answer's type under a blanked key (ViewSession:1070), so no session
     * follows.
     */
    @Test
    public void viewRequestReachesThePcThroughTheRendezvous() throws Exception {
        ViewSession s = wall.open(pc.id);
        await("the PC took the offered session", () -> !pc.offers.isEmpty());
        assertFalse(s.live());
    }
}
