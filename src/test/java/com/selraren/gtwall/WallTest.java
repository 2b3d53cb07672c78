package com.selraren.gtwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Wall's account jobs against the API stand-in: e-mail login, hello, QR login, a dead token. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {
    private Wall wall;

    @Before
    public void loggedOut() throws Exception {
        ApiStandIn.start();
        wall = Wall.get(RuntimeEnvironment.getApplication());
        if (wall.loggedIn()) wall.logout();
    }

    @Test
    public void emailLoginAndHello() throws Exception {
        String pcId = Crypto.randomHex(16);
        LoopbackPc.joinPc("mail@qq.com", pcId);
        // example.org is not among the allowed e-mail domains, so no code is sent.
        assertEquals("bad_domain", wall.loginEmailCode("mail@example.org").optString("error"));
        assertTrue(wall.loginEmailCode("mail@qq.com").optBoolean("success"));
        String code = ApiStandIn.mailedCode("mail@qq.com");
        // Picks a six-digit code that is sure to differ from the mailed one: 000001 when the
        // mailed code is 000000, and 000000 otherwise.
        assertEquals("bad_code", wall.loginEmail("mail@qq.com", code.equals("000000") ? "000001" : "000000")
                .optString("error"));
        // A rejected code leaves Wall logged out.
        assertFalse(wall.loggedIn());
        assertEquals("login_ready", wall.loginEmail("mail@qq.com", code).optString("status"));
        assertTrue(wall.loggedIn());
        // hello: the user, the account's PC, a rendezvous ticket
        assertEquals("mail", wall.nickname());
        Device pc = wall.device(pcId);
        assertNotNull(pc);
        assertTrue(pc.viewable());
        assertEquals("书房电脑", pc.name);
        assertNotNull(wall.ticket());
        // The token dies on the server: the next hello logs out.
        new Api("https://service.example/gt-captcha-api").post("/api/wall/logout", new JSONObject(),
                "Wall " + wall.deviceId() + "." + wall.store.token());
        // Logging out through the API with this phone's own token removes its device on the
        // server, so Wall's next hello is refused. Wall then logs out, drops its ticket and
        // returns the message shown.
        assertEquals("凭证已失效，请重新扫码", wall.hello());
        assertFalse(wall.loggedIn());
        assertNull(wall.ticket());
    }

    @Test
    public void qrCodeLogsInOnce() throws Exception {
        String pcAuth = LoopbackPc.joinPc("scan@163.com", Crypto.randomHex(16));
        String code = new Api("https://service.example").post("/stub/pc/qr", new JSONObject(), pcAuth)
                .getString("code");
        // loginApp returns null on success and a message to show otherwise.
        assertNull(wall.loginApp(code));
        assertTrue(wall.loggedIn());
        assertEquals("scan", wall.nickname());
        wall.logout();
        assertEquals("这个码用过了，在电脑上刷新再扫", wall.loginApp(code));
        assertFalse(wall.loggedIn());
    }
}
