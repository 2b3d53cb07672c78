/*
 * Builds an email-and-verification-code login screen in which the user types only the part before
 * the @ and picks the suffix from a fixed list of domestic domains. Each edit to the account field
 * is parsed by split. A complete known address moves its domain into the picker, an unknown domain
 * marks the input as rejected, and a prefix of a known domain is left in place until a suffix is
 * chosen. email() joins the validated local part with the selected domain, and refresh() derives
 * every button label and enabled state from that address plus the busy, sending, countdown and
 * sentTo state. Sending a code and logging in each run their server call on a daemon thread and
 * post the reply back to the UI thread, where a resend countdown is driven by one
 * self-rescheduling Runnable posted on the send button.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱登录页：邮箱后缀只能从 DOMAINS 中选择。
 */
final class EmailLoginPage extends Page {
    static final String ONLY_DOMESTIC = "只支持国内邮箱";
    static final String[] DOMAINS = {
        "qq.com", "foxmail.com", "163.com", "126.com", "yeah.net",
        "sina.com", "sina.cn", "sohu.com", "aliyun.com",
        "139.com", "189.cn", "wo.cn", "21cn.com", "tom.com"
    };

    /**
     * When true, the back-button row is left out of the layout.
     */
    private final boolean embedded;
    private EditText local;
    private TextView domainView;
    private EditText code;
    private TextView message;
    private TextView send;
    private TextView go;
    private int countdown;
    private boolean busy;
    private boolean sending;
    /**
     * Set while setLocal rewrites the field, so the text watcher ignores the change it triggers
     * and onLocalChanged does not recurse.
     */
    private boolean editing;
    /**
     * Set when the typed domain is not in DOMAINS. It makes email() return null until the next
     * edit or a suffix is picked.
     */
    private boolean rejected;
    /**
     * Only reported through debugState.
     */
    private boolean visible;
    private String domain = DOMAINS[0];
    /**
     * Address the last code was sent to. It starts empty, so it never equals a real address and no
     * cooldown applies before the first send.
     */
    private String sentTo = "";
    /**
     * A single shared instance, so removeCallbacks in startCountdown and onHide can find and
     * cancel the callback that postDelayed queued.
     */
    private final Runnable tick = this::tick;

    EmailLoginPage(MainActivity activity) { this(activity, false); }

    EmailLoginPage(MainActivity activity, boolean embedded) {
        super(activity);
        this.embedded = embedded;
    }

    static Split split(String raw) {
        String text = raw == null ? "" : raw.replaceAll("\\s+", "");
        int at = text.indexOf('@');
        if (at < 0) return new Split("local", text, "", text);
        String local = text.substring(0, at);
        String domain = text.substring(at + 1).toLowerCase(Locale.ROOT);
        for (String known : DOMAINS) if (known.equals(domain)) return new Split("split", local, domain, text);
        for (String known : DOMAINS) if (known.startsWith(domain)) return new Split("partial", local, domain, text);
        return new Split("foreign", local, domain, text);
    }

    static boolean validLocal(String value) {
        // Allows 1 to 64 letters, digits, dots, underscores, plus signs or hyphens, with no
        // leading, trailing or doubled dot. So "a.b" passes, while "a..b" and ".a" fail.
        return value.matches("[A-Za-z0-9._+-]{1,64}") && !value.startsWith(".")
            && !value.endsWith(".") && !value.contains("..");
    }

    private String email() {
        if (local == null || rejected) return null;
        Split parsed = split(local.getText().toString());
        // Any '@' still in the field, such as a partial suffix waiting for a choice, makes the
        // kind something other than "local", so no address is produced yet.
        if (!"local".equals(parsed.kind) || !validLocal(parsed.local)) return null;
        return (parsed.local + "@" + domain).toLowerCase(Locale.ROOT);
    }

    @Override View build() {
        MainActivity c = activity;
        FrameLayout root = new FrameLayout(c);
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = Ui.column(c);
        col.setPadding(Ui.dp(c, 20), Ui.dp(c, 8), Ui.dp(c, 20), Ui.dp(c, 24));
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        if (!embedded) {
            LinearLayout top = Ui.row(c);
            IconView back = new IconView(c, "back");
            back.setColor(Ui.TX);
            int pad = Ui.dp(c, 10);
            back.setPadding(pad, pad, pad, pad);
            back.setContentDescription("返回");
            back.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0,
                Ui.dpf(c, 22), 0), Ui.dpf(c, 22)));
            back.setOnClickListener(view -> leave());
            top.addView(back, Ui.lp(Ui.dp(c, 44), Ui.dp(c, 44)));
            col.addView(top, Ui.lp(-1, -2));
        }
        TextView title = Ui.text(c, "邮箱登录", 28, Ui.TX);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tl = Ui.lp(-1, -2);
        tl.topMargin = Ui.dp(c, 16);
        col.addView(title, tl);
        LinearLayout card = Ui.column(c);
        card.setPadding(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16));
        card.setBackground(Ui.card(c, 18));
        Ui.lift(card, 18);
        LinearLayout.LayoutParams cl = Ui.lp(-1, -2);
        cl.topMargin = Ui.dp(c, 24);
        col.addView(card, cl);
        card.addView(label(c, "邮箱"), Ui.lp(-1, -2));
        LinearLayout emailRow = inputRow(c);
        // The length cap of 320 lets a full address be typed or pasted, so split can take the
        // domain out of it.
        local = field(c, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 320, "邮箱账号");
        local.setContentDescription("邮箱账号（@ 前面那段）");
        local.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_ACTION_NEXT);
        local.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { if (!editing) onLocalChanged(s); }
        });
        emailRow.addView(local, Ui.lp(0, -1, 1));
        TextView at = Ui.text(c, "@", 16, Ui.TX3);
        at.setPadding(Ui.dp(c, 6), 0, Ui.dp(c, 6), 0);
        emailRow.addView(at, Ui.lp(-2, -2));
        domainView = Ui.text(c, "", 15, Ui.AC);
        domainView.setTypeface(Typeface.DEFAULT_BOLD);
        domainView.setGravity(Gravity.CENTER_VERTICAL);
        int small = Ui.dp(c, 9);
        domainView.setPadding(small, small, small, small);
        domainView.setBackground(Ui.ripple(Ui.rounded(Ui.alpha(Ui.AC, 0.10f),
            0, Ui.dpf(c, 10), 0), Ui.dpf(c, 10)));
        domainView.setOnClickListener(view -> pickDomain());
        emailRow.addView(domainView, Ui.lp(-2, -2));
        LinearLayout.LayoutParams ew = Ui.lp(-1, Ui.dp(c, 56));
        ew.topMargin = Ui.dp(c, 8);
        card.addView(emailRow, ew);
        // Must follow the creation of domainView, which paintDomain writes to.
        paintDomain();
        TextView codeLabel = label(c, "验证码");
        LinearLayout.LayoutParams cap = Ui.lp(-1, -2);
        cap.topMargin = Ui.dp(c, 16);
        card.addView(codeLabel, cap);
        LinearLayout codeRow = inputRow(c);
        // The code field is capped at 6 characters, and refresh only enables login at exactly that
        // length.
        code = field(c, InputType.TYPE_CLASS_NUMBER, 6, "验证码");
        code.setContentDescription("验证码");
        code.setTypeface(Typeface.MONOSPACE);
        code.setLetterSpacing(0.12f);
        code.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        code.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The IME Done action submits directly. login() still repeats the same checks that gate
        // the button.
        code.setOnEditorActionListener((view, action, event) -> { login(); return true; });
        code.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refresh(); }
        });
        codeRow.addView(code, Ui.lp(0, -1, 1));
        send = Ui.text(c, "发送验证码", 14, Ui.AC);
        send.setTypeface(Typeface.DEFAULT_BOLD);
        send.setGravity(Gravity.CENTER);
        send.setPadding(Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8));
        send.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0,
            Ui.dpf(c, 10), 0), Ui.dpf(c, 10)));
        send.setOnClickListener(view -> sendCode());
        codeRow.addView(send, Ui.lp(-2, -2));
        LinearLayout.LayoutParams cw = Ui.lp(-1, Ui.dp(c, 56));
        cw.topMargin = Ui.dp(c, 8);
        card.addView(codeRow, cw);
        message = Ui.text(c, "", 13, Ui.DG);
        message.setMinHeight(Ui.dp(c, 20));
        LinearLayout.LayoutParams mw = Ui.lp(-1, -2);
        mw.topMargin = Ui.dp(c, 10);
        mw.leftMargin = Ui.dp(c, 4);
        col.addView(message, mw);
        go = Ui.text(c, "登录", 17, Ui.ON_AC);
        go.setTypeface(Typeface.DEFAULT_BOLD);
        go.setGravity(Gravity.CENTER);
        go.setBackground(Ui.ripple(Ui.gradient(Ui.AC_GRAD, Ui.dpf(c, 26)),
            Ui.dpf(c, 26)));
        go.setClickable(true);
        go.setFocusable(true);
        go.setOnClickListener(view -> login());
        LinearLayout.LayoutParams gw = Ui.lp(-1, Ui.dp(c, 52));
        gw.topMargin = Ui.dp(c, 6);
        col.addView(go, gw);
        col.addView(Ui.spacer(c), Ui.lp(-1, 1, 1));
        // Sets the initial labels and disabled states now that every view exists. Before this
        // point refresh returns early because send is null.
        refresh();
        return root;
    }

    static LinearLayout inputRow(Context c) {
        LinearLayout row = Ui.row(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(c, 14), 0, Ui.dp(c, 6), 0);
        row.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.AC, 0.22f),
            Ui.dpf(c, 16), Ui.dp(c, 1)));
        return row;
    }

    private TextView label(Context c, String value) {
        return Ui.text(c, value, 12, Ui.TX3);
    }

    /**
     * Returns a borderless single-line EditText whose LengthFilter drops input beyond length
     * characters.
     */
    static EditText field(Context c, int type, int length, String hint) {
        EditText e = new EditText(c);
        e.setTextColor(Ui.TX);
        e.setHintTextColor(Ui.TX3);
        e.setHint(hint);
        e.setTextSize(16);
        e.setSingleLine(true);
        e.setInputType(type);
        e.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(length) });
        e.setBackground(null);
        e.setPadding(0, 0, 0, 0);
        return e;
    }

    private void paintDomain() {
        domainView.setText(domain + "  ▾");
        domainView.setContentDescription("邮箱后缀：" + domain);
    }

    private void setLocal(String value) {
        editing = true;
        local.setText(value);
        // Moves the cursor to the end, because setText would otherwise leave it at the start.
        local.setSelection(local.getText().length());
        editing = false;
    }

    private void onLocalChanged(Editable editable) {
        String text = editable.toString();
        Split parsed = split(text);
        // Clears any earlier rejection first, so only the current text decides whether the foreign
        // error is shown.
        rejected = false;
        showError("");
        switch (parsed.kind) {
            // A full known address is split: its domain becomes the selection and only the local
            // part stays in the field.
            case "split" -> {
                domain = parsed.domain;
                paintDomain();
                setLocal(parsed.local);
            }
            case "foreign" -> {
                // The unknown domain is dropped from the field, but rejected keeps email() null
                // until the user edits again or picks a suffix.
                setLocal(parsed.local);
                rejected = true;
                showError(ONLY_DOMESTIC);
            }
            default -> {
                // Covers "local" and "partial". The field is rewritten only when whitespace was
                // stripped. A partial suffix such as "x@16" stays visible.
                if (!parsed.text.equals(text)) setLocal(parsed.text);
            }
        }
        refresh();
    }

    private void pickDomain() {
        if (busy) return;
        int selected = 0;
        // If the current domain is somehow not found, the sheet preselects the first entry.
        for (int i = 0; i < DOMAINS.length; i++) if (DOMAINS[i].equals(domain)) selected = i;
        Sheet.options(activity, "邮箱后缀", DOMAINS, selected,
            index -> chooseDomain(DOMAINS[index]));
    }

    void chooseDomain(String value) {
        domain = value;
        paintDomain();
        if (rejected) { rejected = false; showError(""); }
        Split parsed = split(local.getText().toString());
        // Picking a suffix discards a half-typed one, so "x@16" becomes "x" combined with the
        // chosen domain.
        if ("partial".equals(parsed.kind)) setLocal(parsed.local);
        refresh();
    }

    private void showError(String value) {
        if (message != null) message.setText(value);
    }

    private void refresh() {
        if (send == null) return;
        String mail = email();
        // The cooldown applies only to the address the code went to. Changing the local part or
        // the domain re-enables sending at once.
        boolean cooling = countdown > 0 && mail != null && mail.equals(sentTo);
        boolean canSend = mail != null && !cooling && !sending && !busy;
        // Label priority is: sending, then a running countdown (for example "42 秒后重发"), then a
        // resend prompt for the same address, then the first-send prompt.
        send.setText(sending ? "正在发送" : cooling ? countdown + " 秒后重发"
            : mail != null && mail.equals(sentTo) ? "重新发送" : "发送验证码");
        send.setEnabled(canSend);
        send.setAlpha(canSend ? 1f : .5f);
        boolean ready = mail != null && code.getText().length() == 6 && !busy;
        go.setText(busy ? "正在登录…" : "登录");
        go.setEnabled(ready);
        go.setAlpha(ready ? 1f : .5f);
        local.setEnabled(!busy);
        code.setEnabled(!busy);
    }

    private void tick() {
        if (countdown <= 0) return;
        countdown--;
        refresh();
        // Reschedules itself once per second until the count reaches 0. The last refresh then
        // shows the resend label.
        if (countdown > 0 && send != null) send.postDelayed(tick, 1_000);
    }

    private void startCountdown(int seconds) {
        if (send == null) return;
        // Cancels any pending tick so that two chains never run at once and count down twice per
        // second.
        send.removeCallbacks(tick);
        // Clamps to at least 1, so an interval of 0 or below still shows a one-second cooldown.
        countdown = Math.max(1, seconds);
        refresh();
        send.postDelayed(tick, 1_000);
    }

    static String failText(JSONObject reply, String fallback) {
        // A missing error field maps to "", which falls through to the server message or the
        // fallback text. For rate_limited, a server message wins over the built-in text.
        return switch (reply.optString("error", "")) {
            case "bad_domain" -> ONLY_DOMESTIC;
            case "rate_limited" -> reply.optString("message", "发送太频繁了，请过一会儿再试");
            case "too_many" -> "验证码错误次数太多，请重新获取验证码";
            case "account_disabled" -> "该账号已被禁用，请联系管理员";
            case "bad_email" -> "邮箱格式不正确";
            case "bad_code" -> "验证码错误或已过期";
            case "network" -> "连不上服务器，检查一下网络";
            default -> {
                String message = reply.optString("message", "");
                yield message.isEmpty() ? fallback : message;
            }
        };
    }

    private void sendCode() {
        String mail = email();
        // Ignored while a send or a login is in flight. The address is captured here, so edits
        // made during the request do not change where the reply applies.
        if (mail == null || sending || busy) return;
        sending = true;
        showError("");
        refresh();
        Thread worker = new Thread(() -> {
            JSONObject reply = wall.loginEmailCode(mail);
            activity.runOnUiThread(() -> {
                sending = false;
                if (reply.optBoolean("success", false)) {
                    // Prefers the address echoed in the reply and falls back to the one requested.
                    // The interval defaults to 60 seconds.
                    sentTo = reply.optString("email", mail);
                    startCountdown(reply.optInt("interval", 60));
                    code.requestFocus();
                } else {
                    // A rate-limit reply with a positive retry_in still starts a cooldown for this
                    // address, so the button stays disabled for the wait the server asked for.
                    if ("rate_limited".equals(reply.optString("error", ""))
                        && reply.optInt("retry_in", 0) > 0) {
                        sentTo = mail;
                        startCountdown(reply.optInt("retry_in", 60));
                    }
                    showError(failText(reply, "发送失败，请稍后再试"));
                }
                refresh();
            });
        }, "gtwall-email-code");
        worker.setDaemon(true);
        worker.start();
    }

    private void login() {
        String mail = email();
        // With no usable address, only the rejected case gets a message. Other causes fail
        // silently because the button was already disabled.
        if (mail == null) {
            if (rejected) showError(ONLY_DOMESTIC);
            return;
        }
        String value = code.getText().toString();
        if (value.length() != 6 || busy) return;
        busy = true;
        showError("");
        refresh();
        Thread worker = new Thread(() -> {
            JSONObject reply = wall.loginEmail(mail, value);
            activity.runOnUiThread(() -> {
                busy = false;
                if (reply.optBoolean("success", false)) {
                    refresh();
                } else {
                    if ("too_many".equals(reply.optString("error", ""))) {
                        code.setText("");
                        // Zeroing the count re-enables sending at once so a new code can be
                        // requested. Any tick still queued returns immediately because countdown
                        // is 0.
                        countdown = 0;
                    }
                    showError(failText(reply, "登录没成功"));
                    refresh();
                }
            });
        }, "gtwall-email-login");
        worker.setDaemon(true);
        worker.start();
    }

    @Override void onShow() { visible = true; activity.setFullscreen(false); }
    @Override void onHide() {
        visible = false;
        // Stops the countdown chain while hidden. If the page is shown again for the same address,
        // it offers an immediate resend.
        if (send != null) send.removeCallbacks(tick);
        countdown = 0;
    }
    /**
     * Always consumes the back press. leave() falls back to the wall page when there is no earlier
     * page to return to.
     */
    @Override boolean onBack() { leave(); return true; }
    private void leave() { if (!activity.goBack()) activity.show(activity.wallPage()); }

    // ---- 测试接入 ----
    void debugFill(String localValue, String codeValue) {
        // setText fires the text watchers, so filled values are parsed exactly as typed input
        // would be.
        if (localValue != null) local.setText(localValue);
        if (codeValue != null) code.setText(codeValue);
    }
    void debugSend() { sendCode(); }
    void debugLogin() { login(); }
    /**
     * Reports the length of the code rather than its digits. JSONException from put is ignored, so
     * a partly built object may be returned.
     */
    JSONObject debugState() {
        JSONObject out = new JSONObject();
        try {
            out.put("local", local.getText().toString())
                .put("domain", domain)
                .put("code", code.getText().length())
                .put("message", message.getText().toString())
                .put("send", send.getText().toString())
                .put("sendEnabled", send.isEnabled())
                .put("loginEnabled", go.isEnabled())
                .put("rejected", rejected)
                .put("visible", visible);
        } catch (JSONException ignored) { }
        return out;
    }

    /**
     * Holds split's result. kind is one of "local", "split", "partial" or "foreign", and text is
     * the whole input with whitespace removed.
     */
    static final class Split {
        final String kind, local, domain, text;
        Split(String kind, String local, String domain, String text) {
            this.kind = kind; this.local = local; this.domain = domain; this.text = text;
        }
    }
}
