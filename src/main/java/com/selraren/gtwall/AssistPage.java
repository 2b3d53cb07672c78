/*
 * Connects the signed-in user to another computer as a temporary device. connect() strips the
 * typed code and runs wall.connectGuest on a background thread; on success it opens DevicePage
 * with the returned id. Codes that worked are saved per user id in wall.store as a JSON array,
 * newest first, with each password sealed. paintRecent lists them, and tapping one fills both
 * fields again. onFocus looks for a shared code and password on the clipboard and offers to fill
 * them in. refresh() does nothing until build() has created the views.
 */
package com.selraren.gtwall;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 远程协助：用对方给的识别码 + 密码连上对方的电脑（临时设备），记住最近用过的识别码。 */
final class AssistPage extends Page {

    /** 最近用过的识别码最多记几个。 */
    private static final int RECENT_MAX = 5;
    /** 对方分享出来的文字里的识别码和密码，标签同 Redact 认的那些。 */
    private static final Pattern SHARED_CODE = Pattern.compile("识别码\\s*[:：]?\\s*([0-9A-Za-z][0-9A-Za-z -]*[0-9A-Za-z])");
    /**
     * Matches an optional 临时 prefix, the 密码 label, an optional ASCII or full-width colon, and then
     * the first run of non-space characters as the password, so anything after a space is left
     * out.
     */
    private static final Pattern SHARED_PW = Pattern.compile("(?:临时)?密码\\s*[:：]?\\s*(\\S+)");

    private EditText code, password;
    private TextView go, status;
    private LinearLayout recent;
    /**
     * Set while a connect call is in flight; connect() returns at once while it is true, so a
     * second tap cannot start another thread.
     */
    private boolean busy;
    /** 已经问过的剪贴板文字，同一段不再问。 */
    private String offered = "";

    AssistPage(MainActivity a) { super(a); }

    @Override boolean tab() { return true; }

    @Override
    View build() {
        MainActivity c = activity;
        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = Ui.column(c);
        col.setPadding(Ui.dp(c, 20), Ui.dp(c, 24), Ui.dp(c, 20), Ui.dp(c, 24));
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));

        TextView title = Ui.text(c, "远程协助", 28, Ui.TX);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(title, Ui.lp(-1, -2));
        col.addView(Ui.text(c, "输入对方电脑上显示的识别码和密码", 14, Ui.TX2), Ui.lp(-1, -2));

        LinearLayout card = Ui.column(c);
        card.setPadding(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16));
        card.setBackground(Ui.card(c, 18));
        Ui.lift(card, 18);
        LinearLayout.LayoutParams cl = Ui.lp(-1, -2);
        cl.topMargin = Ui.dp(c, 20);
        col.addView(card, cl);
        code = field(c, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 32, "识别码");
        card.addView(inputRow(c, code), Ui.lp(-1, Ui.dp(c, 52)));
        password = field(c, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 64, "密码");
        LinearLayout.LayoutParams pl = Ui.lp(-1, Ui.dp(c, 52));
        pl.topMargin = Ui.dp(c, 12);
        card.addView(inputRow(c, password), pl);
        go = Ui.button(c, "连接", true);
        go.setOnClickListener(v -> connect());
        LinearLayout.LayoutParams gl = Ui.lp(-1, Ui.dp(c, 50));
        gl.topMargin = Ui.dp(c, 16);
        card.addView(go, gl);
        status = Ui.text(c, "", 13, Ui.DG);
        status.setPadding(0, Ui.dp(c, 10), 0, 0);
        card.addView(status, Ui.lp(-1, -2));

        recent = Ui.column(c);
        LinearLayout.LayoutParams rl = Ui.lp(-1, -2);
        rl.topMargin = Ui.dp(c, 20);
        col.addView(recent, rl);
        return scroll;
    }

    @Override void onShow() {
        activity.setFullscreen(false);
        activity.keepScreenOn(false);
        refresh();
    }

    @Override void onWallChanged() { refresh(); }

    private void refresh() {
        if (go == null) return;
        // Setting the label here also puts back 连接 after 正在连接…, because the connect callback calls
        // refresh() once it finishes.
        go.setText(wall.loggedIn() ? "连接" : "登录后连接");
        paintRecent();
    }

    private void connect() {
        if (busy) return;
        // A signed-out user is sent to the login page instead of connecting, and the typed fields
        // are kept.
        if (!wall.loggedIn()) { activity.open(new LoginEntryPage(activity)); return; }
        // Whitespace and hyphens are removed from anywhere in the code, so "123 456-789" becomes
        // "123456789"; the password is only trimmed at its ends.
        String cd = code.getText().toString().replaceAll("[\\s-]+", ""), pw = password.getText().toString().trim();
        if (cd.isEmpty() || pw.isEmpty()) { status.setText(cd.isEmpty() ? "请输入识别码" : "请输入密码"); return; }
        busy = true;
        status.setText("");
        go.setText("正在连接…");
        // connectGuest runs off the UI thread and returns two strings; all view work happens back
        // on the UI thread.
        new Thread(() -> {
            String[] r = wall.connectGuest(cd, pw);
            activity.runOnUiThread(() -> {
                busy = false;
                refresh();
                // A null first element means failure, and the second element is shown as the
                // message; the fields keep their text so the user can try again.
                if (r[0] == null) { status.setText(r[1]); return; }
                // Only a code and password that connected are remembered, before the fields are
                // cleared and the list is redrawn.
                remember(cd, pw);
                code.setText("");
                password.setText("");
                paintRecent();
                activity.open(new DevicePage(activity, r[0]));
            });
        }, "gtwall-assist").start();
    }

    /**
     * The list is keyed by user id, so each signed-in account sees only its own codes.
     */
    private String recentKey() { return "assistRecent." + wall.userId(); }

    /**
     * Associated data for sealing ties a saved password to this user id and this stripped code;
     * paintRecent builds the same string again to unseal it.
     */
    private static String aad(long userId, String code) { return "gtwall-assist/v1|" + userId + "|" + code; }

    private JSONArray recentList() {
        // A missing key gives an empty array, and stored text that is not valid JSON is also
        // treated as empty.
        try { return new JSONArray(wall.store.str(recentKey(), "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }

    /** 新用的放最前，同一识别码只留一条；密码用 Store.seal 封起来存。 */
    private void remember(String cd, String pw) {
        JSONArray old = recentList(), out = new JSONArray();
        try {
            String sealed = Store.seal(pw, aad(wall.userId(), cd));
            out.put(new JSONObject().put("code", cd).put("pw", sealed == null ? "" : sealed));
            // Older entries are copied after the new one, skipping any with the same code, until
            // RECENT_MAX are held; with five saved and a new code, the oldest falls off.
            for (int i = 0; i < old.length() && out.length() < RECENT_MAX; i++) {
                JSONObject o = old.optJSONObject(i);
                if (o != null && !cd.equals(o.optString("code", ""))) out.put(o);
            }
        } catch (JSONException e) { return; }
        wall.store.put(recentKey(), out.toString());
    }

    private void paintRecent() {
        recent.removeAllViews();
        if (!wall.loggedIn()) return;
        JSONArray list = recentList();
        if (list.length() == 0) return;
        recent.addView(Ui.groupTitle(activity, "最近连接"), Ui.lp(-1, -2));
        LinearLayout grp = Ui.group(activity);
        recent.addView(grp, Ui.lp(-1, -2));
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            String cd = o.optString("code", "");
            // Unsealed with the same user id and code that remember() used.
            String pw = Store.unseal(o.optString("pw", ""), aad(wall.userId(), cd));
            if (grp.getChildCount() > 0) grp.addView(Ui.menuDivider(activity));
            LinearLayout row = Ui.menuRow(activity, "assist", cd, pw.isEmpty() ? "" : "已存密码", true);
            // A tap only fills the fields; the user still has to press 连接.
            row.setOnClickListener(v -> { code.setText(cd); password.setText(pw); });
            grp.addView(row, Ui.lp(-1, -2));
        }
    }

    /** 窗口重新拿到焦点时才读得到剪贴板：里面有对方分享的识别码和密码就问要不要填进来。 */
    void onFocus() {
        // Does nothing before build() has created the fields.
        if (code == null) return;
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) return;
        String text = clip.getItemAt(0).getText().toString();
        // Text that was offered once is not offered again, whether the user accepted it or not.
        if (text.equals(offered)) return;
        Matcher mc = SHARED_CODE.matcher(text), mp = SHARED_PW.matcher(text);
        // Both a code and a password must be found in the text, or nothing is offered.
        if (!mc.find() || !mp.find()) return;
        offered = text;
        // The captured code keeps inner spaces and hyphens only between letters or digits, and
        // they are stripped here as in connect(); 识别码：12 34-56 gives 123456.
        String cd = mc.group(1).replaceAll("[\\s-]+", ""), pw = mp.group(1);
        Sheet.confirm(activity, "填入剪贴板里的识别码？", "识别码 " + cd, "填入", false, () -> {
            code.setText(cd);
            password.setText(pw);
            status.setText("");
        });
    }

    /** 邮箱登录页同款的输入框和底框。 */
    private static LinearLayout inputRow(Context c, EditText field) {
        LinearLayout row = EmailLoginPage.inputRow(c);
        row.addView(field, Ui.lp(0, -1, 1));
        return row;
    }

    private static EditText field(Context c, int type, int length, String hint) {
        EditText e = EmailLoginPage.field(c, type, length, hint);
        // The hint doubles as the content description, so each field is named for accessibility.
        e.setContentDescription(hint);
        return e;
    }
}
