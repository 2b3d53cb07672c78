/*
 * Drives MainActivity under Robolectric through the account flows by tapping and typing into views
 * found by their text or content description, with ApiStandIn serving the API and LoopbackPc
 * supplying a logged-out Wall, PCs to join and waiting helpers. The start and stop methods bracket
 * each test with a newly set-up activity; stop logs out, cuts the chat poll and destroys the
 * activity. Helpers tap the nearest clickable ancestor, settle by passing 100 ms, and poll with
 * until, whose failure message names the current page and login state. Some tests call Wall or Api
 * directly to prepare server state or check the outcome.
 */
package com.selraren.gtwall;

import static com.selraren.gtwall.LoopbackPc.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs as a user runs them: MainActivity under Robolectric against the API stand-in, each step a tap
 * or a typed field (J2 e-mail login, J3 QR login, J7 settings, J8 profile, J21 remote assist, J22 the 我的 tab).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Kept so stop can pause, stop and destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private Wall wall;

    @Before
    public void start() throws Exception {
        ApiStandIn.start();
        wall = LoopbackPc.loggedOutWall();
        LanHub.core(wall).broadcast = false; // loopback only: LanPage's scan sends no broadcasts
        // setup runs create, start and resume, so the first page is on screen before settle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        settle();
    }

    /** Logged out and the chat poll's request cut, so no poll waits on this test's looper, which the next drops. */
    @After
    public void stop() {
        wall.logout();
        Feedback.get(a).kick("test");
        // Lets the logout and the cut poll play out for 300 ms before teardown.
        pass(300);
        controller.pause().stop().destroy();
        // Sheets a test left open are dismissed so find in the next test does not search them
        // first.
        for (WeakReference<Dialog> d : Sheet.opened) if (d.get() != null) d.get().dismiss();
    }

    @Test
    public void emailLoginFromThePill() throws Exception {
        // A random PC id joined to the same e-mail, which must show up as a device once that
        // account logs in.
        String pcId = Crypto.randomHex(16);
        LoopbackPc.joinPc("pill@163.com", pcId);
        tap("登录");
        assertTrue(a.currentPage() instanceof LoginEntryPage);
        until(() -> find("邮箱登录") != null);   // shown once the probe finds e-mail login on the server
        tap("邮箱登录");
        assertTrue(a.currentPage() instanceof EmailLoginPage);
        // Fields are matched by content description, not by their text.
        EditText local = field("邮箱账号（@ 前面那段）"), code = field("验证码");
        // An address outside the allowed domains shows the domestic-only notice and keeps the send
        // button disabled.
        local.setText("pill@example.org");
        assertEquals(EmailLoginPage.ONLY_DOMESTIC, text("只支持国内邮箱").getText().toString());
        assertFalse(clickable(find("发送验证码")).isEnabled());
        // A full address is split: the field keeps the part before @ and the domain appears on the
        // picker label.
        local.setText("pill@163.com");
        assertEquals("pill", local.getText().toString());
        assertEquals("163.com  ▾", text("163.com  ▾").getText().toString());
        tap("发送验证码");
        // The countdown may already have ticked once, so 60 or 59 is accepted.
        until(() -> find("60 秒后重发") != null || find("59 秒后重发") != null);
        String mailed = ApiStandIn.mailedCode("pill@163.com");
        // A code that differs from the mailed one: 000001 if the mailed code is 000000, otherwise
        // 000000.
        code.setText(mailed.equals("000000") ? "000001" : "000000");
        tap("登录");
        until(() -> find("验证码错误或已过期") != null);
        assertFalse(wall.loggedIn());
        // A failed login keeps the typed account.
        assertEquals("pill", local.getText().toString());
        code.setText(mailed);
        tap("登录");
        until(() -> a.currentPage() == a.wallPage() && find("书房电脑") != null);
        assertTrue(wall.loggedIn());
        assertNotNull(wall.device(pcId));
    }

    @Test
    public void qrLoginThroughTheScanner() throws Exception {
        // joinPc returns the PC's auth, used to ask the stub endpoint for a login QR URL.
        String pcAuth = LoopbackPc.joinPc("scan-ui@126.com", Crypto.randomHex(16));
        String url = new Api("https://service.example").post("/stub/pc/qr", new JSONObject(), pcAuth).getString("url");
        tap("登录");
        tap("扫码登录");
        LoginPage page = (LoginPage) a.currentPage();
        // The camera is asked for; a refusal says why it is needed, a grant clears that.
        assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
        // In the permission results, -1 is a denial and 0 a grant.
        a.onRequestPermissionsResult(11, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        assertNotNull(find("要用相机扫电脑上的码"));
        // The grant is also recorded on the shadow application so later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(11, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertNull(find("要用相机扫电脑上的码"));
        // A QR holding a URL that is not a login code yields an error, not a login.
        scan(page, "https://example.org/not-a-login");
        until(() -> find("这不是 GT远程 的登录码") != null);
        scan(page, url);
        until(() -> wall.loggedIn() && a.currentPage() == a.wallPage());
        // The nickname equals the part before @ of the PC account's e-mail.
        assertEquals("scan-ui", wall.nickname());
    }

    @Test
    public void settingsThemeNameSwitchesLogout() throws Exception {
        login("set@qq.com");
        tap("我的");
        tap("设置");
        assertTrue(a.currentPage() instanceof SettingsPage);
        tap("外观");
        tap("深色（潮汐）");
        assertEquals("dark", a.themePref());
        assertTrue(a.currentPage() instanceof SettingsPage);   // rebuilt in place, the tab beneath it
        assertTrue(find("深色") != null);
        tap("本机名字");
        ((EditText) dialogView(EditText.class)).setText("  客厅的手机  ");
        tap("确定");
        // The rename is checked in the server's device list, then on the local Wall.
        until(() -> "客厅的手机".equals(deviceNameOnServer()));
        assertEquals("客厅的手机", wall.deviceName());
        assertTrue(wall.store.bool("clipboard", true));
        // Each toggle row's label shows the current state, and tapping it flips the stored flag.
        tap("共享剪贴板：开");
        assertFalse(wall.store.bool("clipboard", true));
        tap("共享剪贴板：关");   // back on: Wall and its settings outlive this test
        assertTrue(wall.store.bool("clipboard", true));
        tap("输入框自动弹键盘：开");
        assertFalse(wall.store.bool("autoKeyboard", true));
        // Read before logout so the old credential can be tried afterwards.
        String token = wall.store.token();
        tap("退出登录");
        tap("退出");
        until(() -> !wall.loggedIn());
        // Logout also removes this phone from the device list.
        assertNull(wall.device(wall.deviceId()));
        // The old token must now be refused by the chat API with an auth error.
        assertEquals("auth", new Api(ApiTest.CHAT, true).get("/api/wall/chat/me",
                "Wall " + wall.deviceId() + "." + token).optString("error"));
    }

    @Test
    public void profileNicknameAndAvatar() throws Exception {
        login("prof@qq.com");
        tap("我的");
        until(() -> find("prof") != null);
        tap("prof");
        assertTrue(a.currentPage() instanceof ProfilePage);
        EditText nick = field("昵称输入框");
        // The field is filled asynchronously, so the test waits for it before clearing it.
        until(() -> "prof".equals(nick.getText().toString()));
        nick.setText("");
        tap("保存昵称");
        // An empty nickname is refused on the page with the length rule.
        assertEquals("昵称需为 1–16 个字", text("昵称需为 1–16 个字").getText().toString());
        nick.setText("小明");
        tap("保存昵称");
        until(() -> find("已保存") != null);
        // The saved value is read back through Feedback's profile.
        assertEquals("小明", Feedback.get(a).profile().optString("nickname"));
        a.onBackPressed();
        assertNotNull(find("小明"));   // the 我的 header shows the new name
        // Reopens the profile page from the header for the avatar part.
        tap("小明");

        tap("上传头像");
        ShadowActivity sa = shadowOf(a);
        // The upload row starts a document picker for a result; the test answers it with a PNG it
        // writes to the cache.
        ShadowActivity.IntentForResult req = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        sa.receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        until(() -> find("头像已更新") != null);
        // A successful upload leaves a non-empty avatar in the profile.
        assertFalse(Feedback.get(a).profile().optString("avatar").isEmpty());
    }

    @Test
    public void assistConnectsByCodeAndPassword() throws Exception {
        tap("远程协助");
        assertTrue(a.currentPage() instanceof AssistPage);
        tap("登录后连接");
        assertTrue(a.currentPage() instanceof LoginEntryPage);   // logged out: it offers login
        login("help@qq.com");
        String pcId = Crypto.randomHex(16);
        // The friend's PC gets a guest code with password k3y9 through the stub endpoint.
        String guestCode = new Api("https://service.example").post("/stub/pc/access",
                new JSONObject().put("password", "k3y9"), LoopbackPc.joinPc("friend@qq.com", pcId)).getString("code");
        tap("远程协助");
        EditText code = field("识别码"), pw = field("密码");
        code.setText(guestCode);
        // A wrong password shows an error and leaves both fields as typed.
        pw.setText("wrong1");
        tap("连接");
        until(() -> find("识别码或密码不对") != null);
        assertEquals(guestCode, code.getText().toString());
        assertEquals("wrong1", pw.getText().toString());
        // The friend shares the code and password; back in the app the page offers to fill them in.
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", "识别码：" + guestCode + "\n密码：k3y9"));
        // Losing and regaining window focus makes the activity look at the clipboard, which brings
        // up the fill-in offer.
        a.onWindowFocusChanged(false);
        a.onWindowFocusChanged(true);
        tap("填入");
        // The password is taken from the shared text.
        assertEquals("k3y9", pw.getText().toString());
        tap("连接");
        until(() -> a.currentPage() instanceof DevicePage);
        assertTrue(wall.isGuest(pcId));
        assertTrue(wall.device(pcId).guest);
        // Recent codes are kept per user as JSON under assistRecent plus the user id.
        JSONArray recent = new JSONArray(wall.store.str("assistRecent." + wall.userId(), "[]"));
        assertEquals(guestCode, recent.getJSONObject(0).getString("code"));
        // Robolectric has no AndroidKeyStore: Store.seal gives null, so no password is kept (and Diag reads none).
        assertNull(Store.seal("k3y9", "x"));
        assertEquals("", recent.getJSONObject(0).getString("pw"));
        a.onBackPressed();
        tap("远程协助");
        assertNotNull(find(guestCode));   // the recent code is listed
        // Tapping a listed recent code fills the code field.
        tap(guestCode);
        assertEquals(guestCode, code.getText().toString());
        tap("我的设备");
        until(() -> find("临时") != null);   // the guest PC's card on the wall
    }

    @Test
    public void mineRowsOpenTheirPages() throws Exception {
        tap("我的");
        assertTrue(a.currentPage() instanceof MinePage);
        for (String row : new String[] {"问题反馈", "上传诊断信息"}) {   // the chat and a ticket need a login
            tap(row);
            assertTrue(row, a.currentPage() instanceof LoginEntryPage);
            a.onBackPressed();
            // Lets the page switch finish before the next lookup.
            settle();
        }
        tap("登录 / 注册");
        assertTrue(a.currentPage() instanceof LoginEntryPage);
        login("mine@qq.com");
        tap("我的");
        // A diagnostics ticket sent from 我的 straight after login, before the chat has read the login.
        tap("上传诊断信息");
        ((EditText) dialogView(EditText.class)).setText("连不上公司的电脑");
        // Submission waits until collection ends, shown by the collecting label going away.
        until(() -> find("正在收集…") == null);
        tap("提交诊断");
        // Done when a toast with the ticket prefix appears and the diagnostics dialog has closed.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已提交诊断工单 #") && DiagDialog.current() == null);
        // Someone else writes in the support chat: the 问题反馈 row gets its dot, which reading the chat clears.
        new Api(ApiTest.CHAT, true).post("/api/wall/chat/messages", new JSONObject().put("text", "有人吗"),
                ApiTest.login("other@qq.com"));
        until(() -> dot().getVisibility() == View.VISIBLE);
        // Page classes and row labels pair by index.
        Class<?>[] pages = {SettingsPage.class, ReceivedPage.class, FeedbackPage.class, LanPage.class};
        String[] rows = {"设置", "已接收文件", "问题反馈", "局域网直连"};
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            // assertSame on the class requires exactly that page class, not a subclass.
            assertSame(rows[i], pages[i], a.currentPage().getClass());
            a.onBackPressed();
            settle();
            assertTrue(a.currentPage() instanceof MinePage);
        }
        // Opening 问题反馈 in the loop read the chat, so the dot is gone.
        assertEquals(View.GONE, dot().getVisibility());
        // Each agreement row opens an AgreementPage for that same document.
        for (Agreements.Doc doc : new Agreements.Doc[] {Agreements.LICENSE, Agreements.PRIVACY, Agreements.CHILD}) {
            tap(doc.title);
            assertSame(doc, ((AgreementPage) a.currentPage()).doc());
            a.onBackPressed();
        }
    }

    /** The rules the login pages parse input by: the e-mail field's split, the local part, the QR text. */
    @Test
    public void loginInputRules() {
        EmailLoginPage.Split s = EmailLoginPage.split(" a b@QQ.com ");
        // Spaces anywhere are removed and the domain is lower-cased.
        assertEquals("split ab qq.com", s.kind + " " + s.local + " " + s.domain);
        // A domain that is missing or incomplete counts as partial.
        assertEquals("partial", EmailLoginPage.split("a@16").kind);
        assertEquals("partial", EmailLoginPage.split("a@").kind);
        assertEquals("foreign", EmailLoginPage.split("a@gmail.com").kind);
        assertEquals("local", EmailLoginPage.split("abc").kind);
        assertTrue(EmailLoginPage.validLocal("a.b+c_d-e"));
        // Rejected local parts: doubled, leading or trailing dots, empty, an inner space, and 65
        // characters.
        for (String bad : new String[] {"a..b", ".a", "a.", "", "a b", "x".repeat(65)}) {
            assertFalse(bad, EmailLoginPage.validLocal(bad));
        }
        // An 80-character code with the gwa- prefix; codeFrom accepts it bare with spaces trimmed,
        // or as the c parameter of a gtwall login link.
        String code = "gwa-" + "x".repeat(76);
        assertEquals(code, LoginPage.codeFrom(" " + code + " "));
        assertEquals(code, LoginPage.codeFrom("gtwall://login?c=" + code));
        // A longer code, a link without a code and another prefix all give null.
        assertNull(LoginPage.codeFrom(code + "x"));
        assertNull(LoginPage.codeFrom("gtwall://login"));
        assertNull(LoginPage.codeFrom("gwb-123"));
    }

    /** A second send within the minute is rate limited with the server's wait; five wrong codes end that code. */
    @Test
    public void emailLoginErrorPaths() throws Exception {
        a.open(new EmailLoginPage(a));
        field("邮箱账号（@ 前面那段）").setText("limits@qq.com");
        tap("发送验证码");
        until(() -> find("60 秒后重发") != null || find("59 秒后重发") != null);
        a.onBackPressed();
        a.open(new EmailLoginPage(a));   // a new page forgets the countdown, the server does not
        EditText local = field("邮箱账号（@ 前面那段）"), code = field("验证码");
        local.setText("limits@qq.com");
        tap("发送验证码");
        // The server's rate limit answers the second send.
        until(() -> find("发送太频繁了，请过一会儿再试") != null);
        JSONObject state = ((EmailLoginPage) a.currentPage()).debugState();
        // debugState shows a countdown taken from the server's wait and a disabled send button.
        assertTrue(state.toString(), state.getString("send").matches("\\d+ 秒后重发") && !state.getBoolean("sendEnabled"));
        String wrong = ApiStandIn.mailedCode("limits@qq.com").equals("000000") ? "000001" : "000000";
        // Five wrong codes, each waiting for the logging-in text to clear before the next.
        for (int i = 0; i < 5; i++) {
            code.setText(wrong);
            tap("登录");
            until(() -> find("正在登录…") == null);
        }
        assertNotNull(find("验证码错误次数太多，请重新获取验证码"));
        // The code field is cleared once that code is used up.
        assertEquals("", code.getText().toString());
        assertTrue(clickable(find("重新发送")).isEnabled());   // a new code may be asked for at once
        assertFalse(wall.loggedIn());
    }

    /** Wrong passwords lock the code after five tries, right password or not; logged out nothing is asked. */
    @Test
    public void guestAccessLocks() throws Exception {
        String guestCode = new Api("https://service.example").post("/stub/pc/access",
                new JSONObject().put("password", "right"), LoopbackPc.joinPc("lock@qq.com", Crypto.randomHex(16))).getString("code");
        // connectGuest returns three strings; logged out, index 1 carries the message.
        assertEquals("还没有登录", wall.connectGuest(guestCode, "right")[1]);
        login("locker@qq.com");
        // Four wrong passwords each report wrong in index 2; the fifth locks the code.
        for (int i = 0; i < 4; i++) assertEquals("wrong", wall.connectGuest(guestCode, "nope")[2]);
        String[] locked = wall.connectGuest(guestCode, "nope");
        assertArrayEqualsNullFirst(locked, "错太多次了，10 分钟后再试", "locked");
        // Once locked, even the right password is refused.
        assertArrayEqualsNullFirst(wall.connectGuest(guestCode, "right"), "错太多次了，10 分钟后再试", "locked");
        // No attempt added a guest device.
        assertTrue(wall.devices().stream().noneMatch(d -> d.guest));
    }

    /**
     * Checks a failed result: null in index 0, then the expected message and code.
     */
    private static void assertArrayEqualsNullFirst(String[] r, String text, String code) {
        assertNull(r[0]);
        assertEquals(text, r[1]);
        assertEquals(code, r[2]);
    }

    // ---- helpers ----

    private void login(String email) throws Exception {
        // Logs in through Wall directly with the mailed code, skipping the login pages, then waits
        // for the UI to reach the wall tab.
        assertTrue(wall.loginEmailCode(email).optBoolean("success"));
        assertEquals("login_ready", wall.loginEmail(email, ApiStandIn.mailedCode(email)).optString("status"));
        until(() -> find("我的") != null);   // a login page gives way to the wall tab
    }

    /**
     * Returns null while the device list cannot be read, so until keeps polling instead of
     * failing.
     */
    private String deviceNameOnServer() {
        try {
            for (Device d : wall.devices()) if (d.id.equals(wall.deviceId())) return d.name;
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * The unread dot is taken as the second-to-last child of the 问题反馈 row, so a layout change to
     * that row moves it.
     */
    private View dot() {
        View row = clickable(find("问题反馈"));
        ViewGroup g = (ViewGroup) row;
        return g.getChildAt(g.getChildCount() - 2);
    }

    /**
     * Encodes the text as a 320x240 QR and feeds it to the page's scanner as one luminance byte
     * per pixel, 0 for dark modules and 255 for light.
     */
    private void scan(LoginPage page, String text) throws Exception {
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 320, 240);
        byte[] luma = new byte[320 * 240];
        for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++) luma[y * 320 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        page.scanner().frame(luma, 320, 240);
    }

    /**
     * Fails naming the current page when the label is missing, clicks the nearest ancestor with a
     * listener, then settles.
     */
    private void tap(String label) {
        View v = find(label);
        assertNotNull("no " + label + " on " + a.currentPage(), v);
        clickable(v).performClick();
        settle();
    }

    /**
     * Climbs parents until one has a click listener; if none has, returns the topmost view
     * reached.
     */
    private static View clickable(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    private EditText field(String label) {
        // Searches only the activity window, matching content description.
        return (EditText) first(a.getWindow().getDecorView(), EditText.class, null, label);
    }

    private TextView text(String label) {
        return (TextView) find(label);
    }

    /** The first shown view whose text or description is LABEL, in an open sheet first, then in the window. */
    private View find(String label) {
        for (WeakReference<Dialog> d : Sheet.opened) {
            Dialog dialog = d.get();
            // Collected or hidden sheets are skipped.
            if (dialog == null || !dialog.isShowing()) continue;
            View v = LoopbackPc.find(dialog.getWindow().getDecorView(), label, null);
            if (v != null) return v;
        }
        return LoopbackPc.find(a.getWindow().getDecorView(), label, null);
    }

    private static View dialogView(Class<? extends View> type) {
        return dialogView(type, null);
    }

    /**
     * First view of the type, with exactly this text when text is given, in any showing sheet;
     * null when none matches.
     */
    private static View dialogView(Class<? extends View> type, String text) {
        for (WeakReference<Dialog> d : Sheet.opened) {
            Dialog dialog = d.get();
            if (dialog == null || !dialog.isShowing()) continue;
            View v = first(dialog.getWindow().getDecorView(), type, text, null);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Depth-first, parent before children; a text match casts to TextView, so text may be given
     * only with TextView types.
     */
    private static View first(View v, Class<? extends View> type, String text, String description) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))
                && (description == null || description.equals(String.valueOf(v.getContentDescription())))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = first(g.getChildAt(i), type, text, description);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void settle() {
        pass(100);
    }

    /**
     * The message records the page and login state when the wait fails.
     */
    private void until(LoopbackPc.Check done) throws Exception {
        LoopbackPc.await("on " + a.currentPage() + " logged in " + wall.loggedIn(), done);
    }
}
