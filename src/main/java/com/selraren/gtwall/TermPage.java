package com.selraren.gtwall;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** 交互式远程终端：终端画面由 WebView 中的页面绘制，输入输出经 RemoteTools 与对方收发。
 *  每台设备、每种 shell 各存一把恢复用密钥；用户明确结束终端才发 term_close。 */
final class TermPage extends Page {
    private static final int MAX_TAIL_CHARS = 4096, MIN_COLS = 20, MIN_ROWS = 5;
    private final String did;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private TextView state, newButton;
    private String shell;
    private int termId, generation, viewGeneration, cols = 80, rows = 24;
    private boolean visible, ready, opened, restorable, ctrl, replaying, closed;
    private long received;
    private String lastError = "";
    private final StringBuilder pageTail = new StringBuilder();
    private TextView ctrlKey;

    TermPage(MainActivity a, String did) {
        super(a);
        this.did = did;
        shell = a.wall().store.str("termShell:" + a.wall().userId() + ":" + did, a.wall().store.str("termShell", "powershell"));
    }

    @Override
    View build() {
        MainActivity a = activity;
        LinearLayout v = Ui.column(a);
        Device d = wall.device(did);
        LinearLayout bar = Ui.topBar(a, "终端 · " + (d == null ? did.substring(0, 6) : d.label()), x -> activity.goBack());

        state = Ui.chip(a, "", Ui.AC);
        bar.addView(state, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView shellBtn = Ui.text(a, "", 13, Ui.AC);
        shellBtn.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8));
        shellBtn.setContentDescription("换 shell");
        shellBtn.setOnClickListener(x -> Sheet.options(activity, "用哪个", new String[]{"PowerShell", "命令提示符（cmd）"},
                "cmd".equals(shell) ? 1 : 0, which -> {
            String next = which == 1 ? "cmd" : "powershell";
            if (next.equals(shell)) return;
            if (termId != 0 && !opened) {
                Ui.toast(activity, "正在连接，请稍候"); return;
            }
            // 换 shell 只是暂时离开当前终端，不结束它。
            detach();
            shell = next;
            wall.store.put("termShell:" + wall.userId() + ":" + did, next);
            shellBtn.setText(label());
            reopen();
        }));
        shellBtn.setText(label()); bar.addView(shellBtn);

        TextView create = Ui.text(a, "新建", 13, Ui.AC); this.newButton = create;
        create.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8));
        create.setOnClickListener(x -> {
            if (termId != 0 && !opened) { Ui.toast(activity, "正在连接，请稍候"); return; }
            if (opened) Sheet.confirm(activity, "新建终端？", "当前终端和其中运行的命令会结束",
                    "新建", true, () -> { end(); reopen(); });
            // 无法重连时丢掉旧记录，重新开一个终端。
            else { if (!canRetry()) wall.store.remove(recordName()); reopen(); }
        });
        bar.addView(create);

        TextView end = Ui.text(a, "结束", 13, Ui.TX2);
        end.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8));
        end.setOnClickListener(x -> { if (opened) Sheet.confirm(activity, "结束终端？", "其中运行的命令也会结束；返回或切换页面只会暂时离开",
                "结束", true, this::end); });
        bar.addView(end);
        v.addView(bar, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        web = new WebView(a);
        web.setBackgroundColor(0xFF0B1A22);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(false); s.setAllowContentAccess(false);
        s.setTextZoom(100);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient(){
            @Override public boolean onConsoleMessage(ConsoleMessage message){
                // 只记录错误级别的页面消息。
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    Log.info("[终端] 页面出错：" + message.message() + " @" + message.lineNumber());
                return true;
            }
        });
        web.addJavascriptInterface(new Bridge(++viewGeneration), "GT");
        web.loadUrl("file:///android_asset/term/index.html");
        LinearLayout.LayoutParams wp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        wp.setMargins(Ui.dp(a, 8), 0, Ui.dp(a, 8), 0); v.addView(web, wp);

        HorizontalScrollView keys = new HorizontalScrollView(a); keys.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(a); row.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8));
        extra(row, "Esc", "\u001b"); extra(row, "Tab", "\t");
        ctrlKey = extra(row, "Ctrl", null);
        ctrlKey.setOnClickListener(x -> { ctrl = !ctrl; Sheet.paintSegment(activity, ctrlKey, ctrl); });
        extra(row, "↑", "\u001b[A"); extra(row, "↓", "\u001b[B");
        extra(row, "←", "\u001b[D"); extra(row, "→", "\u001b[C");
        extra(row, "Ctrl+C", "\u0003");
        extra(row, "清屏", null).setOnClickListener(x -> js("gtClear()"));
        keys.addView(row); v.addView(keys, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }
    private String label() { return "cmd".equals(shell) ? "cmd ▾" : "PowerShell ▾"; }
    private TextView extra(LinearLayout row, String label, String sequence) {
        TextView key = Ui.text(activity, label, 14, Ui.TX);
        key.setGravity(Gravity.CENTER); key.setMinWidth(Ui.dp(activity, 48)); key.setTypeface(Typeface.MONOSPACE);
        key.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 9), Ui.dp(activity, 10), Ui.dp(activity, 9)); Sheet.paintSegment(activity, key, false);
        key.setTextColor(Ui.TX);
        if (sequence != null) key.setOnClickListener(x -> send(sequence.getBytes(StandardCharsets.UTF_8)));
        LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.rightMargin = Ui.dp(activity, 6);
        row.addView(key, lp); return key;
    }

    private void js(String script) { if (web != null) web.evaluateJavascript(script, null); }
    private boolean canRetry() {
        return !closed && Crypto.isHex(record().optString("key"), 64) && !lastError.contains("原终端已结束")
                && !lastError.startsWith("已退出") && !lastError.startsWith("已结束");
    }
    private void status(String label, int color) {
        if (newButton != null) newButton.setText(!opened && canRetry() ? "重连" : "新建");
        state.setText(label); state.setTextColor(color); state.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
    }
    private void send(byte[] data) {
        if (!opened || replaying) return;
        if (ctrl && data.length == 1) {
            int c = data[0] & 255;
            if (c >= 'a' && c <= 'z') data = new byte[]{(byte) (c - 96)};
            else if (c >= 'A' && c <= 'Z') data = new byte[]{(byte) (c - 64)};
            ctrl = false; Sheet.paintSegment(activity, ctrlKey, false); ctrlKey.setTextColor(Ui.TX);
        }
        wall.tools(did).termInput(termId, data);
    }
    private String recordName() { return "termResume:" + wall.userId() + ":" + did + ":" + shell; }
    private JSONObject record() { try { return new JSONObject(wall.store.str(recordName(), "{}")); } catch (JSONException e) { return new JSONObject(); } }
    private void open() {
        if (!ready || !visible || closed || opened || termId != 0) return;
        String recordName = recordName();
        JSONObject old = record();
        String key = old.optString("key");
        if (!Crypto.isHex(key, 64)) {
            byte[] bytes = new byte[32]; Crypto.RANDOM.nextBytes(bytes); key = Crypto.hex(bytes);
            // 新生成的密钥先记为尚未被对方确认（known=false）。
            try { old = new JSONObject().put("key", key).put("known", false); } catch (JSONException ignored) {}
            wall.store.put(recordName, old.toString());
        }
        final String sessionKey = key;
        final int openGeneration = ++generation;
        final int[] requested = new int[1];
        status(old.optBoolean("known") ? "恢复中…" : "连接中…", Ui.TX2); lastError = "";
        int opening = wall.tools(did).openTerm(cols, rows, shell, sessionKey, !old.optBoolean("known"), new RemoteTools.Term() {
            @Override public void onOpened(boolean verified, String canonicalShell, String error, boolean canRestore, boolean replay) {
                if (verified && canRestore) {
                    try {
                        JSONObject saved = new JSONObject(wall.store.str(recordName, "{}"));
                        // 仅当记录仍是这把密钥时才标记为已确认。
                        if (sessionKey.equals(saved.optString("key")))
                            wall.store.put(recordName, saved.put("known", true).toString());
                    } catch (JSONException ignored) {}
                }
                if (openGeneration != generation || !visible || !ready) {
                    if (verified) wall.tools(did).termDetach(requested[0], canRestore);
                    if (openGeneration == generation) { termId = 0; opened = false; }
                    return;
                }
                if (!verified) {
                    termId = 0; lastError = error.isEmpty() ? "开不了终端" : error;
                    status("未连接", Ui.DG); writeLine("\r\n\u001B[31m" + lastError + "\u001B[0m\r\n");
                    // 对方仍在恢复原终端时，稍后重试。
                    if (lastError.contains("正在恢复")) main.postDelayed(() -> { if (openGeneration == generation) open(); }, 500);
                    return;
                }
                opened = true; restorable = canRestore; received = 0; pageTail.setLength(0); replaying = replay;
                js(replay ? "gtBeginRestore()" : "gtClear()");
                status(replay ? "恢复中…" : canRestore ? "" : "对方需更新才能恢复终端", canRestore ? Ui.AC : Ui.TX2); js("gtFocus()");
            }
            @Override public void onData(byte[] data) {
                if (openGeneration != generation || !visible || !ready || !opened) return;
                received += data.length;
                pageTail.append(new String(data, StandardCharsets.UTF_8));
                if (pageTail.length() > MAX_TAIL_CHARS) pageTail.delete(0, pageTail.length() - MAX_TAIL_CHARS);
                js("gtWrite('" + Base64.encodeToString(data, Base64.NO_WRAP) + "')");
            }
            @Override public void onReplayDone() {
                if (openGeneration == generation && visible && ready && opened) js("gtEndRestore()");
            }
            @Override public void onExit(String message, boolean willRestore) {
                // 过期会话的回调不再操作当前 UI。
                if (openGeneration != generation) return;
                opened = false; termId = 0; lastError = message;
                if (!willRestore) wall.store.remove(recordName());
                if (!visible || !ready) return;
                status(willRestore && restorable ? "等待重连…" : message, Ui.TX2);
                if (willRestore && restorable && !closed) // 对方保留了终端，稍后自动重连。
                    main.postDelayed(() -> { if (openGeneration == generation) open(); }, 1000);
                else writeLine("\r\n\u001B[90m— " + message + "，可点新建重新打开 —\u001B[0m\r\n");
            }
        });
        requested[0] = opening;
        termId = opening;
    }
    private void detach() {
        if (termId != 0 && opened) {
            wall.tools(did).termDetach(termId, restorable);
            generation++; termId = 0; opened = false;
        }
    }
    private void end() {
        // generation 变化后，迟到的回调都会被忽略。
        generation++; closed = true;
        if (termId != 0) wall.tools(did).termClose(termId);
        wall.store.remove(recordName()); termId = 0; opened = false; status("已结束", Ui.TX2);
    }
    private void writeLine(String text) {
        js("gtWrite('" + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "')");
    }
    private void reopen() { detach(); closed = false; termId = 0; opened = false; js("gtClear()"); open(); }

    @Override void onShow() {
        visible = true; activity.setFullscreen(false); activity.keepScreenOn(true);
        if (ready && termId == 0) open();
    }
    @Override void onHide() {
        visible = false;
        viewGeneration++;  // 先让旧桥失效。
        main.removeCallbacksAndMessages(null);
        detach();
        if (web != null) {
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.loadUrl("about:blank"); web.destroy(); web = null;
        }
        view = null; ready = false;
    }

    public final class Bridge {
        private final int binding;
        Bridge(int binding) { this.binding = binding; }
        @JavascriptInterface public void ready(int c, int r) { activity.runOnUiThread(() -> {
            if (binding != viewGeneration) return;
            cols = Math.max(MIN_COLS, c); rows = Math.max(MIN_ROWS, r); ready = true; open(); });
        }
        @JavascriptInterface public void input(String base64) {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            activity.runOnUiThread(() -> { if (binding == viewGeneration) send(data); });
        }
        @JavascriptInterface public void resize(int c, int r) { activity.runOnUiThread(() -> {
            if (binding != viewGeneration) return;
            cols = Math.max(MIN_COLS, c); rows = Math.max(MIN_ROWS, r);
            if (opened) wall.tools(did).termResize(termId, cols, rows);
        }); }
        @JavascriptInterface public void restored() { activity.runOnUiThread(() -> {
            if (binding != viewGeneration || !opened || !visible) return;
            replaying = false; status("", Ui.AC);
        }); }
        // 页面报告的错误直接写进应用日志。
        @JavascriptInterface public void log(String message) { Log.info("[终端] 页面出错：" + message); }
    }

    // ---- 测试钩子 ----
    void debugType(String text) {
        // 把字面的 "\r"、"\n" 转成真正的回车、换行再发送。
        send(text.replace("\\r", "\r").replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
    }
    org.json.JSONObject debugState() throws org.json.JSONException {
        String tail = pageTail.toString();
        return new org.json.JSONObject().put("ready", ready).put("opened", opened).put("id", termId)
            .put("shell", shell).put("cols", cols).put("rows", rows).put("replaying", replaying)
            .put("restorable", restorable)
            .put("received", received).put("error", lastError)
            .put("tail", tail.length() > 600 ? tail.substring(tail.length() - 600) : tail);
    }
}
