/*
 * Runs the LAN direct-connect screen: a background scan lists computers on the same network, an IP
 * form dials a typed address, and a list of past addresses offers quick redial. Every dial runs on
 * a daemon thread and hands its LanDirect.Result back on the UI thread. The shared busy flag keeps
 * dials from overlapping, and visible decides whether a late result is shown or closed. A
 * successful dial goes through enter(), which registers the peer, parks the connection in LanHub
 * and opens a FocusPage for that peer id. The code entry in the IP form and in the code sheet both
 * use grouped() for their 4+4 display.
 */
package com.selraren.gtwall;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 局域网直连:找同一网络下的电脑,或按 IP 直连,输入连接码接上。连上之后进它的放大页 FocusPage。
 */
final class LanPage extends Page {
    /**
     * When true, build() leaves the top bar, the status row and the found-computer card out of the
     * layout, and onShow() skips its first render(). The rest of the page still writes to those
     * detached views.
     */
    private final boolean embedded;

    LanPage(MainActivity activity) {
        this(activity, false);
    }

    LanPage(MainActivity activity, boolean embedded) {
        super(activity);
        this.embedded = embedded;
    }

    /**
     * All views are built once in build(); render(), paintRecent() and the dial callbacks
     * null-check only list, recentList, scroll and ipCode.
     */
    private LinearLayout list, card, recentList, recentCard;
    private TextView status, again, ipError;
    private ProgressBar spinner;
    private ScrollView scroll;
    private EditText ipAddr, ipCode;
    private TextView ipGo;
    /**
     * Mirrors the form's remember toggle. It is written back to the "lanRemember" store key only
     * when startIp() runs with a non-empty code.
     */
    private boolean ipRemember;
    /**
     * Replaced as a whole by each finished scan, never edited in place, so render() always walks
     * one complete result set.
     */
    private List<LanDirect.Peer> peers = new ArrayList<>();
    /**
     * scanning blocks a second scan and busy blocks a second dial; both are read and written only
     * on the UI thread. visible follows onShow()/onHide() so that late background results can be
     * dropped.
     */
    private boolean scanning, busy, visible;

    @Override
    View build() {
        MainActivity a = activity;
        LinearLayout root = Ui.column(a);

        // In embedded mode `again` is still created but never attached, so scan() can enable and
        // fade it without a null check.
        if (!embedded) {
            LinearLayout bar = Ui.topBar(a, "局域网直连", v -> leave());
            again = Ui.text(a, "重新找", 14, Ui.AC);
            again.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8));
            again.setContentDescription("重新找");
            again.setOnClickListener(v -> scan());
            bar.addView(again);
            root.addView(bar, Ui.lp(-1, -2));
        } else again = Ui.text(a, "重新找", 14, Ui.AC);

        scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = Ui.column(a);
        body.setPadding(Ui.dp(a, 16), Ui.dp(a, 2), Ui.dp(a, 16), Ui.dp(a, 24));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Weight 1 with height 0 lets the scroll view take all height left below the top bar.
        root.addView(scroll, Ui.lp(-1, 0, 1));

        // 状态行
        LinearLayout stat = Ui.row(a);
        spinner = new ProgressBar(a);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.AC));
        stat.addView(spinner, Ui.lp(Ui.dp(a, 18), Ui.dp(a, 18)));
        status = Ui.text(a, "", 14, Ui.TX2);
        LinearLayout.LayoutParams sl = Ui.lp(0, -2, 1);
        sl.leftMargin = Ui.dp(a, 10);
        stat.addView(status, sl);
        stat.setPadding(Ui.dp(a, 4), Ui.dp(a, 10), 0, Ui.dp(a, 10));
        if (!embedded) body.addView(stat, Ui.lp(-1, -2));

        // 看到的电脑
        card = Ui.column(a);
        card.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
        card.setBackground(Ui.card(a, 16));
        Ui.lift(card, 16);
        // list and card are the same view. render() fills it and shows it only when at least one
        // peer was found.
        list = card;
        if (!embedded) body.addView(list, Ui.lp(-1, -2));
        card.setVisibility(View.GONE);

        // IP 直连
        body.addView(Ui.groupTitle(a, "IP 直连"), Ui.lp(-1, -2));
        LinearLayout ipCard = Ui.group(a);
        ipCard.setPadding(Ui.dp(a, 16), Ui.dp(a, 14),
                Ui.dp(a, 16), Ui.dp(a, 16));
        Sheet.label(a, ipCard, "地址");
        ipAddr = field(a, "IP 或域名");
        ipAddr.setInputType(EditorInfo.TYPE_CLASS_TEXT
                | EditorInfo.TYPE_TEXT_VARIATION_URI
                | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // 强制 ASCII、不让输入法学习;回车跳到下一格
        ipAddr.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_ACTION_NEXT);
        ipAddr.setContentDescription("IP 直连地址");
        ipCard.addView(ipAddr, Ui.lp(-1, -2));
        Sheet.label(a, ipCard, "连接码");
        ipCode = field(a, "xxxx xxxx");
        ipCode.setInputType(EditorInfo.TYPE_CLASS_TEXT
                | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ipCode.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_ACTION_GO);
        ipCode.setContentDescription("IP 直连连接码");
        ipCode.setLetterSpacing(0.12f);
        // Each settled edit regroups the code and hides any earlier IP error.
        groupWhileTyping(ipCode, () -> ipError.setVisibility(View.GONE));
        // The keyboard's Go key, set by IME_ACTION_GO above, submits the same way as the Connect
        // button.
        ipCode.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_GO) { connectIp(); return true; }
            return false;
        });
        ipCard.addView(ipCode, Ui.lp(-1, -2));
        // The toggle starts from the stored "lanRemember" value, which defaults to true. Flipping
        // it only updates ipRemember.
        LinearLayout rem = Sheet.toggle(a, "记住这台电脑",
                ipRemember = wall.store.bool("lanRemember", true),
                b -> ipRemember = b);
        LinearLayout.LayoutParams rl2 = Ui.lp(-1, -2);
        rl2.topMargin = Ui.dp(a, 4);
        ipCard.addView(rem, rl2);
        ipError = Ui.text(a, "", 13, Ui.DG);
        LinearLayout.LayoutParams el = Ui.lp(-1, -2);
        el.topMargin = Ui.dp(a, 6);
        ipCard.addView(ipError, el);
        ipError.setVisibility(View.GONE);
        ipGo = Ui.button(a, "连接", true);
        ipGo.setOnClickListener(v -> connectIp());
        LinearLayout.LayoutParams gl = Ui.lp(-1, -2);
        gl.topMargin = Ui.dp(a, 12);
        ipCard.addView(ipGo, gl);
        body.addView(ipCard, Ui.lp(-1, -2));

        // 连过的地址
        recentCard = Ui.column(a);
        recentCard.addView(Ui.groupTitle(a, "连过的地址"), Ui.lp(-1, -2));
        recentList = Ui.group(a);
        recentCard.addView(recentList, Ui.lp(-1, -2));
        body.addView(recentCard, Ui.lp(-1, -2));
        // Hidden until paintRecent() finds at least one past address.
        recentCard.setVisibility(View.GONE);
        return root;
    }

    private static TextView sectionTitle(Context c, String text) {
        TextView tv = Ui.text(c, text, 13, Ui.TX2);
        tv.setPadding(Ui.dp(c, 4), Ui.dp(c, 18),
                0, Ui.dp(c, 6));
        return tv;
    }

    /**
     * Builds a single-line monospace input with a rounded outline. The IP form uses it for both of
     * its fields.
     */
    private static EditText field(Context c, String hint) {
        EditText e = new EditText(c);
        e.setSingleLine(true);
        e.setTextColor(Ui.TX);
        e.setHint(hint);
        e.setHintTextColor(Ui.TX3);
        e.setTextSize(18);
        e.setTypeface(Typeface.MONOSPACE);
        int p = Ui.dp(c, 12);
        e.setPadding(p, p, p, p);
        e.setBackground(Ui.rounded(Ui.INPUT_BG,
                Ui.alpha(Ui.AC, .35f), Ui.dpf(c, 12), Ui.dp(c, 1)));
        return e;
    }

    /** 边打边按 4+4 归组:与 codeSheet 共用 grouped()。 */
    private static void groupWhileTyping(EditText e, Runnable changed) {
        // Replacing the text fires afterTextChanged again, so the self flag skips that nested
        // call. While the keyboard is still composing, the text is left alone and changed is not
        // run.
        e.addTextChangedListener(new android.text.TextWatcher() {
            private boolean self;
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int x) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                if (self || BaseInputConnection.getComposingSpanStart(s) >= 0) return;
                String v = grouped(s.toString());
                if (!v.equals(s.toString())) {
                    self = true;
                    s.replace(0, s.length(), v);
                    self = false;
                }
                changed.run();
            }
        });
    }

    @Override
    void onShow() {
        // Set before anything else so scan and dial callbacks that finish during this showing will
        // render.
        visible = true;
        activity.setFullscreen(false);
        // Any session still open for a LAN peer is closed whenever this page appears, for example
        // on return from a FocusPage.
        for (String id : LanHub.ids())
            if (wall.session(id) != null) wall.close(id);
        if (!embedded) render();
        paintRecent();
        // Shows the recent list at once and starts a fresh scan; render() runs again when the scan
        // finishes.
        scan();
    }

    @Override
    void onHide() {
        visible = false;
    }

    @Override
    boolean onBack() {
        leave();
        return true;
    }

    private void leave() {
        // Falls back to the wall page when the activity has nothing to go back to.
        if (!activity.goBack()) activity.show(activity.wallPage());
    }

    // ---- 局域网探测 ----------------------------------------

    private void scan() {
        // A second tap on Search Again while a scan runs does nothing; the button is also faded
        // and disabled until the result arrives.
        if (scanning) return;
        scanning = true;
        spinner.setVisibility(View.VISIBLE);
        setStatus("正在找…", false);
        again.setEnabled(false);
        again.setAlpha(.5f);
        Thread t = new Thread(() -> {
            // LanHub.scan runs off the UI thread; only the UI-thread block below touches views and
            // fields.
            List<LanDirect.Peer> found = LanHub.scan(wall);
            Log.info("[局域网] 扫到 " + found.size() + " 台");
            activity.runOnUiThread(() -> {
                scanning = false;
                again.setEnabled(true);
                again.setAlpha(1f);
                peers = found;
                // If the page was hidden meanwhile, the peers are kept but not drawn; the next
                // onShow() draws them.
                if (visible) render();
            });
        }, "gtwall-lan-scan");
        // Daemon so an unfinished scan does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    private void setStatus(String text, boolean error) {
        status.setText(text);
        status.setTextColor(error ? Ui.DG : Ui.TX2);
        ((View) status.getParent()).setVisibility(
                text.isEmpty() && spinner.getVisibility() != View.VISIBLE
                        ? View.GONE : View.VISIBLE);
    }

    private void render() {
        // list is null before build() has run.
        if (list == null) return;
        list.removeAllViews();
        LanDirect core = LanHub.core(wall);
        for (LanDirect.Peer p : peers) {
            // A divider goes before every row except the first. Three peers give row, divider,
            // row, divider, row.
            if (list.getChildCount() > 0) list.addView(Ui.divider(activity));
            list.addView(row(p, core.isKnown(p.id)),
                    Ui.lp(-1, -2));
        }
        card.setVisibility(peers.isEmpty() ? View.GONE : View.VISIBLE);
        // While a scan or a dial is in progress the spinner and its status stay as they are.
        // Otherwise the page shows "not found" or an empty status that hides the row.
        if (!scanning && !busy) {
            spinner.setVisibility(View.GONE);
            setStatus(peers.isEmpty() ? "没找到电脑" : "", false);
        }
    }

    private View row(LanDirect.Peer p, boolean known) {
        MainActivity a = activity;
        LinearLayout r = Ui.row(a);
        r.setPadding(Ui.dp(a, 14), Ui.dp(a, 14),
                Ui.dp(a, 12), Ui.dp(a, 14));
        float rd = Ui.dpf(a, 14);
        r.setBackground(Ui.ripple(Ui.rounded(
                Color.TRANSPARENT, 0, rd, 0), rd));
        // Locale.ROOT keeps the lowercase stable across device languages. Only an os value
        // starting with "windows" gets the Windows icon; anything else, including empty, gets the
        // monitor icon.
        String os = p.os.toLowerCase(java.util.Locale.ROOT);
        IconView ic = new IconView(a,
                os.startsWith("windows") ? "os-windows" : "monitor");
        ic.setColor(Ui.AC);
        r.addView(ic, Ui.lp(Ui.dp(a, 22), Ui.dp(a, 22)));

        TextView name = Ui.text(a, p.label(), 16, Ui.TX);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nl = Ui.lp(0, -2, 1);
        nl.leftMargin = Ui.dp(a, 12);
        r.addView(name, nl);

        if (known) {
            TextView tag = Ui.chip(a, "记住的", Ui.AC);
            LinearLayout.LayoutParams tl = Ui.lp(-2, -2);
            tl.leftMargin = Ui.dp(a, 8);
            r.addView(tag, tl);
        }
        IconView arrow = new IconView(a, "chevron");
        arrow.setColor(Ui.TX3);
        LinearLayout.LayoutParams al = Ui.lp(Ui.dp(a, 18), Ui.dp(a, 18));
        al.leftMargin = Ui.dp(a, 8);
        r.addView(arrow, al);
        r.setContentDescription(p.label());

        r.setOnClickListener(v -> pick(p));
        // 长按只是"不再记住":下次要重新输连接码
        if (known) r.setOnLongClickListener(v -> {
            Sheet.confirm(a, "不再记住「" + p.label() + "」？",
                    "下次要重新输连接码", "不再记住", true,
                    () -> { LanHub.forget(wall, p.id); render(); });
            return true;
        });
        return r;
    }

    // ---- 连接 --------------------------------------------------------

    /** 点一台:没凭据就弹问码框;有就直接拨号,连上进放大页。 */
    private void pick(LanDirect.Peer p) {
        // Ignored while another dial is running. A peer with no stored credential goes straight to
        // the code sheet with no error shown.
        if (busy) return;
        LanDirect core = LanHub.core(wall);
        if (!core.hasCred(p.id)) { codeSheet(p, ""); return; }
        busy = true;
        // Dialing with the stored credential keeps the current remembered state, so a remembered
        // peer stays remembered and an unremembered one stays unremembered.
        boolean was = core.isKnown(p.id);
        spinner.setVisibility(View.VISIBLE);
        setStatus("正在连接 " + p.label() + "…", false);
        Thread t = new Thread(() -> {
            LanDirect.Request req = new LanDirect.Request();
            req.peer = p;
            req.remember = was;
            req.tryCred = true;
            req.preamble = false;
            LanDirect.Result r = LanHub.core(wall).connect(req);
            activity.runOnUiThread(() -> {
                busy = false;
                // A result that arrives after the page was hidden is closed instead of shown.
                if (!visible) { r.close(); return; }
                if (r.ok) {
                    render();
                    enter(p, r, null, was);
                } else {
                    render();
                    // The errors "nocred" and "needcode" mean a code is needed, so the sheet opens
                    // with the reason as its red hint. Any other failure shows in the status row.
                    if ("nocred".equals(r.error) || "needcode".equals(r.error))
                        codeSheet(p, r.reason);
                    else setStatus(r.reason, true);
                }
            });
        }, "gtwall-lan-dial");
        t.setDaemon(true);
        t.start();
    }

    /** 连接码输入·拨号·记住开关共用这一只弹层。 */
    private void codeSheet(LanDirect.Peer p, String err) {
        MainActivity a = activity;
        // Sheet.panel returns the dialog, its content column and its action row, in that order, as
        // the casts below expect.
        Object[] pr = Sheet.panel(a, p.label());
        Dialog dlg = (Dialog) pr[0];
        LinearLayout panel = (LinearLayout) pr[1];
        LinearLayout acts = (LinearLayout) pr[2];

        Sheet.label(a, panel, "电脑上显示的连接码");
        EditText code = new EditText(a);
        code.setSingleLine(true);
        code.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // 强制 ASCII、不让输入法学习
        code.setImeOptions(code.getImeOptions()
                | EditorInfo.IME_FLAG_FORCE_ASCII
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        code.setTypeface(Typeface.MONOSPACE);
        code.setTextSize(24);
        code.setLetterSpacing(0.12f);
        code.setGravity(Gravity.CENTER);
        code.setTextColor(Ui.TX);
        code.setHint("xxxx xxxx");
        code.setHintTextColor(Ui.TX3);
        int p6 = Ui.dp(a, 12);
        code.setPadding(p6, p6, p6, p6);
        code.setBackground(Ui.rounded(Ui.INPUT_BG,
                Ui.alpha(Ui.AC, .35f), Ui.dpf(a, 10), Ui.dp(a, 1)));
        panel.addView(code, Ui.lp(-1, -2));
        // A non-empty err, such as a reason returned by pick(), starts visible under the field.
        TextView hint = Ui.text(a, err, 13, Ui.DG);
        LinearLayout.LayoutParams hl = Ui.lp(-1, -2);
        hl.topMargin = Ui.dp(a, 8);
        panel.addView(hint, hl);
        hint.setVisibility(err.isEmpty() ? View.GONE : View.VISIBLE);

        // Held in a one-element array so the toggle lambda can change it; it starts from the same
        // stored preference as the IP form.
        boolean[] remember = { wall.store.bool("lanRemember", true) };
        LinearLayout rem = Sheet.toggle(a, "记住这台电脑",
                remember[0], b -> remember[0] = b);
        LinearLayout.LayoutParams rl = Ui.lp(-1, -2);
        rl.topMargin = Ui.dp(a, 10);
        panel.addView(rem, rl);

        Sheet.action(a, acts, "取消", false, v -> dlg.dismiss());
        TextView go = Sheet.action(a, acts, "连接", true, null);
        // True while this sheet's dial is in flight. It disables Connect and keeps the error hint
        // from being cleared by edits.
        boolean[] bt = { false };
        Runnable paint = () -> {
            // Connect is enabled only for a code that passes validCode after normalizing and while
            // no dial is in flight.
            boolean on = LanDirect.validCode(
                    LanDirect.normalizeCode(code.getText().toString()))
                    && !bt[0];
            go.setEnabled(on);
            go.setAlpha(on ? 1f : .5f);
        };
        code.addTextChangedListener(new android.text.TextWatcher() {
            private boolean self;
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int x) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                if (self) return;
                // 输入法组字中先不归组
                if (BaseInputConnection.getComposingSpanStart(s) >= 0) { paint.run(); return; }
                String v = grouped(s.toString());
                if (!v.equals(s.toString())) {
                    self = true;
                    s.replace(0, s.length(), v);
                    self = false;
                }
                if (!bt[0]) hint.setVisibility(View.GONE);
                paint.run();
            }
        });
        // Sets the button's first state: an empty field leaves Connect disabled, as far as
        // validCode rejects an empty code.
        paint.run();
        go.setOnClickListener(v -> {
            String nc = LanDirect.normalizeCode(code.getText().toString());
            // Checked again on click because the button state may lag a fast tap.
            if (bt[0] || !LanDirect.validCode(nc)) return;
            bt[0] = true;
            go.setText("连接中…");
            code.setEnabled(false);
            paint.run();
            boolean was = remember[0];
            // 复选框就是开关:用户点了记/不记,下次弹窗照此预选
            wall.store.put("lanRemember", was);
            Thread t = new Thread(() -> {
                LanDirect.Request req = new LanDirect.Request();
                req.peer = p;
                req.code = nc;
                req.remember = was;
                req.tryCred = false;
                req.preamble = false;
                LanDirect.Result r = LanHub.core(wall).connect(req);
                activity.runOnUiThread(() -> {
                    bt[0] = false;
                    // If the sheet was dismissed or the page hidden during the dial, the
                    // connection is closed and nothing is shown.
                    if (!dlg.isShowing() || !visible) { r.close(); return; }
                    if (r.ok) {
                        dlg.dismiss();
                        render();
                        enter(p, r, nc, was);
                    } else {
                        go.setText("连接");
                        code.setEnabled(true);
                        hint.setText(r.reason);
                        hint.setVisibility(View.VISIBLE);
                        // 码错了就全选,方便整码重输
                        if ("code".equals(r.error)) code.selectAll();
                        paint.run();
                    }
                });
            }, "gtwall-lan-dial");
            t.setDaemon(true);
            t.start();
        });
        // 弹出时就打开键盘
        android.view.Window wd = dlg.getWindow();
        // Asks for the keyboard to open as soon as the dialog window shows, and focus goes to the
        // code field.
        if (wd != null) wd.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
        code.requestFocus();
    }

    // ---- IP 直连 -----------------------------------------------------

    /** 只留码表里的字符,最多 8 位,按 4+4 归组(显示用)。 */
    static String grouped(String raw) {
        // Keeps only characters from the code alphabet after lowercasing, with at most 8 of them,
        // and puts a space after the fourth. The alphabet has no 0, 1, i, l or o. "AB-12 cdef9"
        // keeps a, b, 2, c, d, e, f, 9 and becomes "ab2c def9". Four or fewer kept characters get
        // no space.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length() && sb.length() < 8; i++) {
            char c = Character.toLowerCase(raw.charAt(i));
            if ("23456789abcdefghjkmnpqrstuvwxyz".indexOf(c) >= 0) sb.append(c);
        }
        if (sb.length() > 4) sb.insert(4, ' ');
        return sb.toString();
    }

    private void connectIp() {
        // The IP form's own dial, which also runs the same code for the Go key.
        startIp(ipAddr.getText().toString(), ipCode.getText().toString(),
                ipRemember, false);
    }

    /** IP 直连与最近记录共用的拨号入口。 */
    private void startIp(String addrText, String codeText, boolean remember,
                         boolean recent) {
        // Parses and checks before anything is marked busy, so a bad address or code only shows an
        // error and the form stays usable.
        if (busy) return;
        LanDirect.Addr addr = LanDirect.parseAddr(addrText);
        if (addr.error != null) {
            showIpError(addr.error);
            return;
        }
        String code = LanDirect.normalizeCode(codeText);
        // 空码不拦,交给连接阶段
        if (!code.isEmpty() && !LanDirect.validCode(code)) {
            showIpError("连接码是 8 位数字和小写字母");
            return;
        }
        busy = true;
        ipError.setVisibility(View.GONE);
        ipGo.setEnabled(false);
        ipGo.setText("连接中…");
        // The remember choice is saved only when a code was typed; a credential-only redial leaves
        // the preference alone.
        if (!code.isEmpty()) wall.store.put("lanRemember", remember);
        hideKeyboard();
        Thread t = new Thread(() -> {
            // ipConnect receives the raw address text, not the parsed addr.
            LanDirect.Result r = LanHub.ipConnect(
                    wall, addrText, code, remember);
            activity.runOnUiThread(() -> {
                busy = false;
                ipGo.setEnabled(true);
                ipGo.setText("连接");
                if (!visible) { r.close(); return; }
                // Both lists are redrawn after every result, success or failure, so remembered
                // chips and recent entries stay current.
                render();
                paintRecent();
                if (r.ok) {
                    ipCode.setText("");
                    // The key passed on is null for a credential-only dial. The peer counts as
                    // remembered if the user asked for it or the core already knows it.
                    enter(r.peer, r, code.isEmpty() ? null : code,
                            remember || LanHub.core(wall)
                                    .isKnown(r.peer.id));
                } else {
                    // 从最近记录点进来的:失败就把地址填回表单
                    if (recent) fillIp(addr.addr);
                    showIpError(r.reason);
                    // A wrong code selects the whole code field for retyping.
                    if ("code".equals(r.error)) ipCode.selectAll();
                }
            });
        }, "gtwall-ip-dial");
        t.setDaemon(true);
        t.start();
    }

    private void showIpError(String reason) {
        ipError.setText(reason);
        ipError.setVisibility(View.VISIBLE);
    }

    /** 地址填进表单、码清空、键盘开到码框,并滚到地址处。 */
    private void fillIp(String addr) {
        // Clears the old code and error so the form starts fresh for this address.
        ipAddr.setText(addr);
        ipCode.setText("");
        ipError.setVisibility(View.GONE);
        ipCode.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(ipCode, 0);
        // Posted so the scroll runs after layout, when getTop() is valid. It stops 60dp above the
        // address field and never scrolls below 0.
        if (scroll != null) scroll.post(() -> scroll.smoothScrollTo(0,
                Math.max(0, ipAddr.getTop() - Ui.dp(activity, 60))));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The ipCode check covers calls made before build() has run.
        if (imm != null && ipCode != null)
            imm.hideSoftInputFromWindow(ipCode.getWindowToken(), 0);
    }

    /**
     * Rebuilds the recent-address list from core.ipRecent() every time; each delete or dial result
     * calls it again.
     */
    private void paintRecent() {
        if (recentList == null) return;
        recentList.removeAllViews();
        LanDirect core = LanHub.core(wall);
        List<LanDirect.Recent> rs = core.ipRecent();
        recentCard.setVisibility(rs.isEmpty() ? View.GONE : View.VISIBLE);
        MainActivity a = activity;
        for (LanDirect.Recent x : rs) {
            if (recentList.getChildCount() > 0)
                recentList.addView(Ui.menuDivider(a));
            // The chip appears only when the id is 32 hex characters and the core knows it. Other
            // ids never show as remembered.
            boolean known = Crypto.isHex(x.id, 32) && core.isKnown(x.id);

            LinearLayout row = Ui.row(a);
            row.setPadding(Ui.dp(a, 18), Ui.dp(a, 7),
                    Ui.dp(a, 4), Ui.dp(a, 7));
            row.setMinimumHeight(Ui.dp(a, 58));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Ui.ripple(
                    new android.graphics.drawable.ColorDrawable(0), 0));

            IconView ic = new IconView(a, "monitor");
            ic.setColor(Ui.light ? 0xFF22313A : Ui.TX2);
            LinearLayout.LayoutParams il = Ui.lp(
                    Ui.dp(a, 22), Ui.dp(a, 22));
            il.rightMargin = Ui.dp(a, 14);
            row.addView(ic, il);

            LinearLayout col = Ui.column(a);
            TextView main = Ui.text(a, x.label(), 15, Ui.TX);
            main.setSingleLine(true);
            main.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(main, Ui.lp(-1, -2));
            // The second line with the raw address is added only when the entry has a name.
            if (!x.name.isEmpty()) {
                TextView sub = Ui.text(a, x.addr, 12, Ui.TX3);
                sub.setSingleLine(true);
                sub.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                LinearLayout.LayoutParams sl = Ui.lp(-1, -2);
                sl.topMargin = Ui.dp(a, 3);
                col.addView(sub, sl);
            }
            row.addView(col, Ui.lp(0, -2, 1));
            if (known) {
                TextView tag = Ui.chip(a, "记住的", Ui.AC);
                LinearLayout.LayoutParams tl = Ui.lp(-2, -2);
                tl.leftMargin = Ui.dp(a, 8);
                row.addView(tag, tl);
            }
            IconView del = new IconView(a, "close");
            int p = Ui.dp(a, 12);
            del.setPadding(p, p, p, p);
            del.setColor(Ui.TX3);
            del.setContentDescription("删除 " + x.addr);
            del.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0,
                    Ui.dpf(a, 10), 0), Ui.dpf(a, 10)));
            // Deleting drops the entry in the core and rebuilds the list, which hides the card
            // once the last entry is gone.
            del.setOnClickListener(v -> {
                core.dropRecent(x.addr);
                paintRecent();
            });
            row.addView(del, Ui.lp(Ui.dp(a, 40), Ui.dp(a, 40)));
            row.setContentDescription("连过的 " + x.addr);
            // Ignored while a dial is running. With a 32-hex id that has a credential it redials
            // with an empty code and passes recent=true, so a failure refills the form. Without
            // one it only fills the form.
            row.setOnClickListener(v -> {
                if (busy) return;
                // 有凭据就直接重连,否则只填表单
                if (Crypto.isHex(x.id, 32) && core.hasCred(x.id))
                    startIp(x.addr, "", core.isKnown(x.id), true);
                else fillIp(x.addr);
            });
            recentList.addView(row, Ui.lp(-1, -2));
        }
    }

    /** 连上之后:登记这台电脑、寄存这条连接,进它的放大页。 */
    private void enter(LanDirect.Peer p, LanDirect.Result r, String key,
                       boolean remember) {
        // The peer from the result, when present, replaces the one the caller had, so the
        // registration and the FocusPage use the id the connection reports.
        if (r.peer != null) p = r.peer;
        LanHub.register(p, key, remember);
        // Parking must happen before the FocusPage opens with the same id; onShow() of this page
        // later closes open sessions for LanHub ids.
        LanHub.park(p.id, r);
        Log.info("[局域网] 连上 " + p.label() + "，进放大页");
        activity.open(new FocusPage(activity, p.id));
    }
}
