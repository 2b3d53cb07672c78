package com.selraren.gtwall;

import static com.selraren.gtwall.LoopbackPc.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    /** The account's PC online at the rendezvous stand-in, the phone logged in and online with it listed. */
    @Before
    public void online() throws Exception {
        rv = LoopbackPc.rendezvous();
        String email = "rv-" + System.nanoTime() + "@qq.com";
        pc = LoopbackPc.pc(tmp.newFolder().toPath(), "lan", String.valueOf(LoopbackPc.freePort()), "carrier", "off", "email", email);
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
        LoopbackPc.stop(rv);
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
