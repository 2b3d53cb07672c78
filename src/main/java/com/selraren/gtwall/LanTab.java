/*
 * Builds and drives the LAN tab: a header with a rescan link, a card listing the computers found,
 * an empty placeholder and a spinner-plus-status row. Scans and connects each run on a daemon
 * thread and hand their results back through runOnUiThread, where every view change happens. The
 * scanning and busy flags stop overlapping work, and visible decides whether results are drawn, or
 * whether a finished connection is closed instead. Tapping a row tries the stored credential first
 * and falls back to the code dialog. Any successful connection goes through enter, which registers
 * the peer, parks the session and opens the focus page.
 */
package com.selraren.gtwall;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// "局域网" tab：列出同网的电脑。点一台电脑就把它连成「设备」进放大页：有凭据的电脑
// 免码直连，没有凭据（或凭据失效）才弹一个连接码小框。
final class LanTab {
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    private final MainActivity activity;
    private final Wall wall;
    /**
     * Each finished scan replaces this list as a whole rather than editing it, and render reads it
     * to rebuild the rows.
     */
    private List<LanDirect.Peer> peers = new ArrayList<>();
    private final LinearLayout root, card, list, empty;
    private final TextView again, status;
    private final ProgressBar spinner;
    /**
     * visible mirrors setVisible, and scanning holds from the start of a scan until its UI
     * callback runs. busy holds only while pick runs a credential connect, and it blocks both new
     * scans and new picks.
     */
    private boolean visible, scanning, busy;
    /**
     * Wall-clock time of the last finished scan. It starts at 0, so the first time the tab is
     * shown with no peers the 8-second check passes and a scan starts at once.
     */
    private long scanAt;

    LanTab(MainActivity a) {
        this.activity = a;
        this.wall = a.wall();

        root = Ui.column(a);
        root.setPadding(dp(16), dp(6), dp(16), dp(12));

        // 头：标题 + 重新扫描小按钮。
        LinearLayout head = Ui.row(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.groupTitle(a, "附近的电脑");
        title.setPadding(dp(2), dp(2), 0, dp(4));
        head.addView(title, Ui.lp(0, WRAP, 1));
        again = Ui.text(a, "重新扫描", 13, Ui.AC);
        again.setPadding(dp(10), dp(6), dp(2), dp(6));
        again.setOnClickListener(v -> scan());
        head.addView(again, Ui.lp(WRAP, WRAP));
        root.addView(head, Ui.lp(MATCH, WRAP));

        // 电脑清单（一块卡片，有电脑时才露出）。
        card = Ui.group(a);
        list = Ui.column(a);
        card.addView(list, Ui.lp(MATCH, WRAP));
        LinearLayout.LayoutParams cp = Ui.lp(MATCH, WRAP);
        cp.topMargin = dp(8);
        root.addView(card, cp);
        // Stays hidden until render finds at least one peer.
        card.setVisibility(View.GONE);

        // 空占位：撑满剩余高度，图标 + 提示居中。
        empty = Ui.column(a);
        empty.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Zero height with weight 1 lets the placeholder take whatever height is left below the
        // header and card.
        root.addView(empty, Ui.lp(MATCH, 0, 1));

        IconView boxIcon = new IconView(a, "wifi");
        boxIcon.setColor(Ui.alpha(Ui.AC, 0.5f));
        empty.addView(boxIcon, Ui.lp(dp(44), dp(44)));
        TextView t1 = Ui.text(a, "附近还没有电脑", 15, Ui.TX);
        t1.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams p1 = Ui.lp(WRAP, WRAP);
        p1.topMargin = dp(12);
        empty.addView(t1, p1);
        TextView t2 = Ui.text(a, "电脑上打开 GT远程，和手机连同一个 Wi-Fi", 13, Ui.TX3);
        t2.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p2 = Ui.lp(WRAP, WRAP);
        p2.topMargin = dp(6);
        p2.leftMargin = p2.rightMargin = dp(28);
        empty.addView(t2, p2);
        // Stays hidden until render runs, so the empty message cannot show before the first scan
        // has answered.
        empty.setVisibility(View.GONE);

        // 进度（扫描 / 连接时露出）。
        LinearLayout fr = Ui.row(a);
        fr.setGravity(Gravity.CENTER);
        ProgressBar pb = new ProgressBar(a);
        pb.setIndeterminateTintList(ColorStateList.valueOf(Ui.TX3));
        pb.setVisibility(View.GONE);
        fr.addView(pb, Ui.lp(dp(16), dp(16)));
        status = Ui.text(a, "", 12, Ui.TX3);
        LinearLayout.LayoutParams sp = Ui.lp(WRAP, WRAP);
        sp.leftMargin = dp(6);
        fr.addView(status, sp);
        LinearLayout.LayoutParams fp = Ui.lp(MATCH, WRAP);
        fp.topMargin = dp(6);
        root.addView(fr, fp);
        // Kept as a field so that scan, pick and their callbacks can show and hide it.
        spinner = pb;
    }

    View view() { return root; }

    // 切走时只记下状态；切回来重画，清单为空且距上次扫描超过 8 秒就再扫一轮。
    void setVisible(boolean on) {
        visible = on;
        // While the tab is hidden, finished scans only store peers and skip drawing, so the render
        // below catches up on anything that arrived meanwhile.
        if (!on) return;
        render();
        if (peers.isEmpty() && !scanning && System.currentTimeMillis() - scanAt > 8000) scan();
    }

    // 后台扫一轮同网电脑：异常先收在线程里，回主线程才动 UI。
    void scan() {
        // A scan is refused while another is running or while pick is connecting, so a tap on the
        // rescan link is then ignored.
        if (scanning || busy) return;
        scanning = true;
        spinner.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        status.setText("正在找…");
        // Hides the placeholder for the length of the scan so it does not flash before results
        // arrive.
        empty.setVisibility(View.GONE);
        Thread t = new Thread(() -> {
            List<LanDirect.Peer> found;
            String error; // 出错时的异常信息，空串表示成功
            try {
                found = LanHub.scan(wall);
                Log.info("[局域网] 设备页扫到 " + found.size() + " 台");
                error = "";
            } catch (RuntimeException e) {
                found = new ArrayList<>();
                // String.valueOf turns a null message into the text "null", so err is never empty
                // on failure and the UI check below still sees the error.
                error = String.valueOf(e.getMessage());
                Log.info("[局域网] 扫描出错：" + error);
            }
            // Copies into effectively final locals so the UI lambda can capture them.
            List<LanDirect.Peer> result = found;
            String err = error;
            activity.runOnUiThread(() -> {
                scanning = false;
                spinner.setVisibility(View.GONE);
                // Also set on failure, so a failed scan holds back the automatic rescan in
                // setVisible for the same 8 seconds.
                scanAt = System.currentTimeMillis();
                peers = result;
                // This failure text survives a later render, because with no peers render hides
                // only a status that begins with the scanning prompt.
                if (!err.isEmpty()) { status.setVisibility(View.VISIBLE); status.setText("扫描失败：" + err); }
                // When the tab is hidden, the new list waits for the next setVisible(true) to be
                // drawn.
                if (visible) render();
            });
        }, "gtwall-lan-tab-scan");
        t.setDaemon(true);
        t.start();
    }

    // 按当前 peers 整张重建卡片和占位。
    private void render() {
        if (list == null) return;
        list.removeAllViews();
        LanDirect core = LanHub.core(wall);
        for (LanDirect.Peer p : peers) {
            // A divider goes before every row except the first, so n peers give n-1 dividers.
            if (list.getChildCount() > 0) list.addView(Ui.menuDivider(activity));
            // The remembered flag is read from isKnown at render time, so a rerender after a
            // connect attempt refreshes each row's hint.
            list.addView(row(p, core.isKnown(p.id)), Ui.lp(MATCH, WRAP));
        }
        boolean has = !peers.isEmpty();
        card.setVisibility(has ? View.VISIBLE : View.GONE);
        // The placeholder shows only when there are no peers and no scan is running.
        empty.setVisibility(has || scanning ? View.GONE : View.VISIBLE);
        // With peers the status row is hidden. With none, only a leftover scanning prompt is
        // hidden, so a scan failure or connect error stays readable.
        if (scanning) { status.setVisibility(View.VISIBLE); status.setText("正在找…"); }
        else if (has) status.setVisibility(View.GONE);
        else if (status.getText().length() > 0 && status.getText().toString().startsWith("正在找")) status.setVisibility(View.GONE);
    }

    // 一台电脑一行：系统图标 + 名称 + 副行（记住提示）+ chevron。点它就是「连」。
    private View row(LanDirect.Peer p, boolean remembered) {
        MainActivity a = activity;
        LinearLayout r = Ui.row(a);
        r.setPadding(dp(18), dp(7), dp(14), dp(7));
        r.setMinimumHeight(dp(58));
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(Ui.ripple(new ColorDrawable(Color.TRANSPARENT), 0f));
        r.setClickable(true);

        // An os string beginning with windows in any letter case gets the Windows glyph and
        // anything else the monitor glyph; Locale.ROOT keeps the lower-casing independent of the
        // device language.
        IconView glyph = new IconView(a, p.os.toLowerCase(Locale.ROOT).startsWith("windows") ? "os-windows" : "monitor");
        // When Ui.light is set, a fixed dark slate colour replaces the secondary text colour.
        glyph.setColor(Ui.light ? Color.rgb(0x22, 0x30, 0x3A) : Ui.TX2);
        LinearLayout.LayoutParams gp = Ui.lp(dp(22), dp(22));
        gp.rightMargin = dp(14);
        r.addView(glyph, gp);

        LinearLayout texts = Ui.column(a);
        // Width 0 with weight 1 gives the text column the space between glyph and chevron, so a
        // long name is cut with an ellipsis rather than pushing the chevron out.
        r.addView(texts, Ui.lp(0, WRAP, 1));
        TextView name = Ui.text(a, p.label(), 16, Ui.TX);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(name, Ui.lp(MATCH, WRAP));
        // The hint follows the remembered flag: one tap goes straight to the desktop, otherwise
        // the first connection asks for the code.
        TextView sub = Ui.text(a, remembered ? "点一下直接进桌面" : "第一次连要输电脑上的连接码", 12, Ui.TX3);
        LinearLayout.LayoutParams sp = Ui.lp(MATCH, WRAP);
        sp.topMargin = dp(2);
        texts.addView(sub, sp);

        IconView chev = new IconView(a, "chevron");
        chev.setColor(Ui.alpha(Ui.TX3, 0.75f));
        LinearLayout.LayoutParams vp = Ui.lp(dp(16), dp(16));
        vp.leftMargin = dp(4);
        r.addView(chev, vp);
        // Gives accessibility services the peer label for the whole clickable row.
        r.setContentDescription(p.label());

        r.setOnClickListener(v -> pick(p));
        return r;
    }

    // 点一台电脑：有凭据就后台免码直接落进设备（凭据失效回退小框），没有直接弹小框。
    private void pick(LanDirect.Peer p) {
        if (busy) return;
        LanDirect core = LanHub.core(wall);
        // Without a stored credential there is nothing to try, so the code dialog opens directly
        // with no error text.
        if (!core.hasCred(p.id)) { codeSheet(p, ""); return; }

        busy = true;
        // Read on the UI thread before the worker starts, so the request and the later enter call
        // share the same remember value.
        final boolean rem = core.isKnown(p.id);
        spinner.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        status.setText("正在连接 " + p.label() + "…");
        Thread t = new Thread(() -> {
            LanDirect.Request rq = new LanDirect.Request();
            // tryCred asks connect to use the stored credential with no code, and preamble stays
            // off.
            rq.peer = p; rq.remember = rem; rq.tryCred = true; rq.preamble = false;
            LanDirect.Result res = LanHub.core(wall).connect(rq);
            activity.runOnUiThread(() -> {
                busy = false;
                spinner.setVisibility(View.GONE);
                if (!visible) { res.close(); return; } // 切走了：已连上的默默收尾
                // A credential login passes a null code to enter, so register gets no code on this
                // path.
                if (res.ok) enter(p, res, null, rem);
                else {
                    // Rows are rebuilt first so that each hint reflects isKnown as it stands after
                    // the attempt.
                    render();
                    // These two error codes send the user to the code dialog; any other failure
                    // only shows its reason in the status line.
                    if ("nocred".equals(res.error) || "needcode".equals(res.error)) codeSheet(p, "");
                    else { status.setText(res.reason); }
                }
            });
        }, "gtwall-lan-tab-dial");
        t.setDaemon(true);
        t.start();
    }

    // 连接码小框：大号单行等宽，逐键即时分组；程序改写文本时用 self 标志防重入，组合输入中不改写。
    private void codeSheet(LanDirect.Peer p, String errMsg) {
        MainActivity a = activity;
        // Sheet.panel returns the dialog, the body to fill and the action row at indexes 0, 1 and
        // 2.
        Object[] sheet = Sheet.panel(a, p.label());
        Dialog dlg = (Dialog) sheet[0];
        LinearLayout body = (LinearLayout) sheet[1];
        LinearLayout actions = (LinearLayout) sheet[2];

        Sheet.label(a, body, "电脑上显示的连接码");
        EditText code = new EditText(a);
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // No suggestions, forced ASCII and no personalised learning keep the code typed as plain
        // characters that the keyboard does not remember.
        code.setImeOptions(code.getImeOptions() | EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        code.setTypeface(Typeface.MONOSPACE);
        code.setTextSize(24);
        code.setLetterSpacing(0.12f);
        code.setGravity(Gravity.CENTER);
        code.setTextColor(Ui.TX);
        code.setHint("xxxx xxxx");
        code.setHintTextColor(Ui.TX3);
        int pad = dp(12);
        code.setPadding(pad, pad, pad, pad);
        code.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.AC, 0.35f), Ui.dpf(a, 10), dp(1)));
        body.addView(code, Ui.lp(MATCH, WRAP));

        TextView err = Ui.text(a, errMsg, 13, Ui.DG);
        LinearLayout.LayoutParams ep = Ui.lp(MATCH, WRAP);
        ep.topMargin = dp(8);
        body.addView(err, ep);
        // The error line starts hidden when the message is empty, which is always the case when
        // pick opens the dialog.
        err.setVisibility(errMsg.isEmpty() ? View.GONE : View.VISIBLE);

        // One-element arrays let the toggle callback and click handler change values that lambdas
        // capture. The default is the last stored choice, or true if none is stored.
        boolean[] rem = {wall.store.bool("lanRemember", true)};
        LinearLayout chk = Sheet.toggle(a, "记住这台电脑", rem[0], on -> rem[0] = on);
        LinearLayout.LayoutParams rp = Ui.lp(MATCH, WRAP);
        rp.topMargin = dp(10);
        body.addView(chk, rp);

        Sheet.action(a, actions, "取消", false, v -> dlg.dismiss());
        TextView doit = Sheet.action(a, actions, "连接", true, null);

        // True from a connect tap until its UI callback runs. It disables the button and keeps
        // text changes from hiding the error line.
        boolean[] busyCode = {false};
        Runnable refresh = () -> {
            // The button is enabled only when the normalized input passes validCode and no attempt
            // is in flight.
            boolean ok = LanDirect.validCode(LanDirect.normalizeCode(code.getText().toString())) && !busyCode[0];
            doit.setEnabled(ok);
            doit.setAlpha(ok ? 1f : 0.5f);
        };
        code.addTextChangedListener(new TextWatcher() {
            // Set while the watcher rewrites the text itself, because replace fires
            // afterTextChanged again and would otherwise re-enter this code.
            private boolean self;

            @Override public void afterTextChanged(Editable s) {
                if (self) return;
                // Rewriting during IME composition would break the word being composed, so only
                // the button state is updated until composition ends.
                if (BaseInputConnection.getComposingSpanStart(s) >= 0) { refresh.run(); return; }
                String grouped = LanPage.grouped(s.toString());
                // Replaces the text only when the grouped form differs, so input that is already
                // grouped is left untouched.
                if (!grouped.equals(s.toString())) {
                    self = true;
                    s.replace(0, s.length(), grouped);
                    self = false;
                }
                // Editing clears an earlier error, except while an attempt is in flight.
                if (!busyCode[0]) err.setVisibility(View.GONE);
                refresh.run();
            }

            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        });
        // Sets the button state for the initial empty field before the user types anything.
        refresh.run();

        doit.setOnClickListener(v -> {
            // The request gets the normalized form, not the grouped text shown in the field.
            String raw = LanDirect.normalizeCode(code.getText().toString());
            // Repeated taps while connecting are ignored.
            if (busyCode[0] || !LanDirect.validCode(raw)) return;
            busyCode[0] = true;
            doit.setText("连接中…");
            code.setEnabled(false);
            refresh.run();
            boolean remember = rem[0];
            // The toggle choice is saved before connecting, so it becomes the next default even
            // when the attempt fails.
            wall.store.put("lanRemember", remember);
            Thread ct = new Thread(() -> {
                LanDirect.Request rq = new LanDirect.Request();
                // tryCred is off, so this attempt relies only on the typed code.
                rq.peer = p; rq.code = raw; rq.remember = remember; rq.tryCred = false; rq.preamble = false;
                LanDirect.Result res = LanHub.core(wall).connect(rq);
                activity.runOnUiThread(() -> {
                    busyCode[0] = false;
                    // If the dialog was closed or the tab left, a late result is closed instead of
                    // entered.
                    if (!dlg.isShowing() || !visible) { res.close(); return; }
                    // The typed code goes to enter so that register can keep it with the peer.
                    if (res.ok) { dlg.dismiss(); enter(p, res, raw, remember); }
                    else {
                        doit.setText("连接");
                        code.setEnabled(true);
                        err.setText(res.reason);
                        err.setVisibility(View.VISIBLE);
                        if ("code".equals(res.error)) code.selectAll(); // 码不对：预选整段，一个字符就能就地重输
                        refresh.run();
                    }
                });
            }, "gtwall-lan-tab-dial");
            ct.setDaemon(true);
            ct.start();
        });

        Window w = dlg.getWindow();
        // Asks for the soft keyboard with the dialog; focusing the field after show sends the
        // first keystrokes straight into it.
        if (w != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
        code.requestFocus();
    }

    // 连上了：登记电脑、park 会话，然后进放大页。
    private void enter(LanDirect.Peer p, LanDirect.Result res, String code, boolean rem) {
        // The result's peer is preferred when present, with the tapped row's peer as fallback; its
        // id keys both the parked session and the focus page.
        LanDirect.Peer peervar = (res.peer != null) ? res.peer : p;
        LanHub.register(peervar, code, rem);
        // The session is parked under the peer id before the page opens, so it already exists when
        // FocusPage is created with that id.
        LanHub.park(peervar.id, res);
        Log.info("[局域网] 连上 " + peervar.label() + "，进放大页");
        activity.open(new FocusPage(activity, peervar.id));
    }

    private int dp(int v) { return Ui.dp(activity, v); }
}
