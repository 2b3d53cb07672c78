/*
 * Drives the support chat end to end: @Before starts ApiStandIn, seeds user B's messages once per
 * JVM, then builds MainActivity and logs in a fresh user A by mailed code. Each test opens the
 * chat through the 我的 and 问题反馈 tabs, acts through views found by text or description, waits with
 * LoopbackPc.await, and checks both Feedback's state and the server's view. B acts only through
 * the chat Api with tokenB, so B's messages reach A only through the app's own loading. @After
 * logs A out and kicks the poll loop so the next test starts without a leftover request.
 */
package com.selraren.gtwall;

import static com.selraren.gtwall.LoopbackPc.await;
import static com.selraren.gtwall.LoopbackPc.click;
import static com.selraren.gtwall.LoopbackPc.find;
import static com.selraren.gtwall.LoopbackPc.idle;
import static com.selraren.gtwall.LoopbackPc.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The support chat (我的 → 问题反馈) against the API stand-in: user A runs the app, user B talks to
 * the stand-in with Api directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class FeedbackPageTest {
    /**
     * Static, so each test in the JVM gets a distinct account address from it.
     */
    private static int logins;
    /** Per sandbox: B's login, and a message older than the first page A's app loads. */
    private static String tokenB;
    /**
     * Id of MARKER, returned by post; the search test expects it not to be among the messages A's
     * app first loads.
     */
    private static long markerId;
    /**
     * The search test types the substring 蓝屏 and must land on this message.
     */
    private static final String MARKER = "蓝屏代码 0x7b";

    private MainActivity activity;
    private Feedback fb;
    /**
     * B's client, used only by post and me, never through the app's UI.
     */
    private final Api chat = new Api(ApiTest.CHAT, true);

    @Before public void loggedIn() throws Exception {
        ApiStandIn.start();
        // Null only for the first test in the JVM, so B's login and the seeding below happen once
        // and later tests reuse them.
        if (tokenB == null) {
            tokenB = ApiTest.login("fb-b@qq.com");
            // B posts the marker and then more than a first page, before A's app first looks.
            Api stub = new Api("https://service.example");
            // The current limits are kept to restore at the end of seeding.
            JSONObject limits = stub.post("/stub/settings", new JSONObject(), null)
                    .getJSONObject("settings").getJSONObject("chat_limits");
            // limits is copied through its string form before send_interval_ms is zeroed, so the
            // saved object still holds the original values for the restore.
            stub.post("/stub/settings", new JSONObject().put("chat_limits",
                    new JSONObject(limits.toString()).put("send_interval_ms", 0)), null);
            // Posted first, so the 55 fillers after it are all newer.
            markerId = post(MARKER, 0);
            // With the interval at 0 these posts are not rate limited one after another.
            for (int i = 0; i < 55; i++) post("填充 " + i, 0);
            // Restored so the tests run under the normal send interval; post handles a
            // rate_limited reply.
            stub.post("/stub/settings", new JSONObject().put("chat_limits", limits), null);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The chat state the tests query: messages, pending, unread, detached.
        fb = Feedback.get(activity);
        Wall wall = activity.wall();
        // A new account each time: the stand-in mails one code a minute per address.
        String a = "fb-a" + ++logins + "@qq.com";
        wall.loginEmailCode(a);
        // The code is read back from ApiStandIn, so the login needs no real mail.
        assertTrue(wall.loginEmail(a, ApiStandIn.mailedCode(a)).optBoolean("success"));
    }

    /** Logged out and the poll loop's request cut, so no poll is left waiting on this test's looper. */
    @After public void loggedOut() {
        // Null when @Before failed before building the activity; @After still runs then.
        if (activity == null) return;
        activity.wall().logout();
        fb.kick("test");
        // Several idle passes give work posted by logout and kick, and work that work posts, a
        // chance to run on this test's looper.
        for (int i = 0; i < 10; i++) idle();
    }

    @Test public void sendTextGetReplyAndReadMarks() throws Exception {
        openChat();
        await("chat", fb::historyLoaded);
        // The nanoTime suffix keeps sent from matching a message left by an earlier test.
        String mine = "连上以后黑屏 " + System.nanoTime();
        ((EditText) find(activity.getWindow().getDecorView(), "输入框", true)).setText(mine);
        click(find(activity.getWindow().getDecorView(), "发送", false));
        // Empty pending plus the text in messages means the send was confirmed and listed, not
        // just queued.
        await("chat", () -> fb.pending().isEmpty() && sent(mine) != null);
        // This id becomes B's reply_id below.
        long id = sent(mine).getLong("id");

        String answer = "换个线路试试 " + System.nanoTime();
        post(answer, id);
        await("chat", () -> find(activity.getWindow().getDecorView(), answer, false) != null);
        JSONObject got = sent(answer);
        assertFalse(got.optBoolean("mine"));
        // The reply links back to A's message by id.
        assertEquals(id, got.getJSONObject("reply").getLong("id"));
        // Read while the page is open, so nothing counts as unread.
        assertEquals(0, fb.unread());

        // Away from the page, B's next message counts as unread; back on it, it is read on the server too.
        activity.onBackPressed();
        idle();
        post("还在吗", 0);
        // Off the page, B's new message raises the count to exactly one.
        await("chat", () -> fb.unread() == 1);
        openChat();
        assertEquals(0, fb.unread());
        // Built the way the app authorises: device id and token joined by a dot after "Wall".
        String auth = "Wall " + activity.wall().deviceId() + "." + activity.wall().store.token();
        // The default of -1 keeps an empty object from a failed request from passing as zero.
        await("chat", () -> me(auth).optLong("unread", -1) == 0);
    }

    @Test public void searchAndJumpToOlderMessage() throws Exception {
        openChat();
        await("chat", () -> fb.historyLoaded() && !fb.messages().isEmpty());
        // The marker lies beyond the first page, so it is not loaded yet.
        assertEquals(null, fb.find(markerId));
        click(find(activity.getWindow().getDecorView(), "搜索聊天记录", true));
        ((EditText) find(activity.getWindow().getDecorView(), "搜索输入框", true)).setText("蓝屏");
        // Each search result is described as 搜索结果 followed by the message id.
        await("chat", () -> find(activity.getWindow().getDecorView(), "搜索结果 " + markerId, true) != null);
        click(find(activity.getWindow().getDecorView(), "搜索结果 " + markerId, true));
        // The jump loads a window around the old message, so find now returns it and its text is
        // on screen.
        await("chat", () -> fb.find(markerId) != null && find(activity.getWindow().getDecorView(), MARKER, false) != null);
        // The page now shows a window around the old message; the pill leads back to the newest.
        assertTrue(fb.detached());
        click(find(activity.getWindow().getDecorView(), "回到最新", false));
        await("chat", () -> !fb.detached());
        // Back at the newest page the window is dropped and the marker is unloaded again.
        assertEquals(null, fb.find(markerId));
    }

    @Test public void diagnosticsUploadNeedsDescriptionThenShowsTicket() throws Exception {
        openChat();
        DiagFeed diag = DiagFeed.get(activity);
        // The attachment menu offers diagnostics only once DiagFeed reports enabled.
        await("chat", diag::enabled);
        click(find(activity.getWindow().getDecorView(), "发图片、视频或诊断信息", true));
        click(find(dialog(), "上传诊断信息", false));
        // Kept as a reference so later finds stay on this sheet even if another dialog opens.
        View sheet = dialog();
        click(find(sheet, "提交诊断", true));
        // An empty description is refused with a toast and no ticket is made.
        assertEquals("先写一下遇到了什么问题", ShadowToast.getTextOfLatestToast());
        assertTrue(diag.cards().isEmpty());

        ((EditText) find(sheet, "问题描述", true)).setText("连不上公司的电脑");
        // Submitting while collection is still running would send before the logs are ready.
        await("chat", () -> find(sheet, "正在收集…", false) == null);
        click(find(sheet, "提交诊断", true));
        // String.valueOf turns a missing toast into "null" instead of throwing.
        await("chat", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已提交诊断工单 #"));
        // The newest ticket is last in cards.
        JSONObject ticket = diag.cards().get(diag.cards().size() - 1);
        assertEquals("ok", ticket.optString("log_state"));
        // The ticket shows as a card in the chat.
        await("chat", () -> find(activity.getWindow().getDecorView(), "诊断工单 " + ticket.optLong("id"), true) != null);
        // 更多 → 诊断工单: the ticket list (DiagList), a list of its own, loads it from the API stand-in.
        List<View> chatLists = new ArrayList<>();
        // The chat's own ListViews are recorded first so the wait below only accepts a list that
        // appears afterwards.
        for (View v : views(activity.getWindow().getDecorView(), View.class)) if (v instanceof ListView && v.isShown()) chatLists.add(v);
        click(find(activity.getWindow().getDecorView(), "更多", true));
        // The menu label carries the pending count in full-width brackets when it is above zero,
        // e.g. 2 gives 诊断工单（2 待处理）.
        click(find(dialog(), "诊断工单" + (diag.pending() > 0 ? "（" + diag.pending() + " 待处理）" : ""), false));
        await("chat", () -> {
            for (View v : views(activity.getWindow().getDecorView(), View.class))
                if (v instanceof ListView && !chatLists.contains(v) && find(v, "#" + ticket.optLong("id"), false) != null
                        && find(v, "连不上公司的电脑", false) != null) return true;
            return false;
        });
    }

    // ---- helpers ----

    private long post(String text, long replyTo) throws Exception {
        JSONObject body = new JSONObject().put("text", text);
        // A replyTo of 0 or less posts a plain message.
        if (replyTo > 0) body.put("reply_id", replyTo);
        JSONObject reply = chat.post("/api/wall/chat/messages", body, tokenB);
        // Sleeps past the send interval and retries once; only the second reply is asserted.
        if ("rate_limited".equals(reply.optString("error"))) {  // B's own send interval
            Thread.sleep(1100);
            reply = chat.post("/api/wall/chat/messages", body, tokenB);
        }
        assertTrue(reply.toString(), reply.optBoolean("success"));
        return reply.getLong("id");
    }

    private JSONObject me(String auth) {
        try {
            // Exceptions become an empty object so the caller's await keeps polling instead of
            // failing.
            return chat.get("/api/wall/chat/me", auth);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private JSONObject sent(String text) {
        // First message with exactly this text, or null when none is loaded.
        for (JSONObject m : fb.messages()) if (text.equals(m.optString("text"))) return m;
        return null;
    }

    private void openChat() {
        click(find(activity.getWindow().getDecorView(), "我的", false));
        click(find(activity.getWindow().getDecorView(), "问题反馈", false));
        idle();
        // Fails at once if the tab taps did not reach the chat page.
        assertTrue(activity.currentPage() instanceof FeedbackPage);
    }

    private static View dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog was created.
        assertNotNull(latest);
        return latest.getWindow().getDecorView();
    }
}
