/*
 * Lets the user choose which programs from a remote computer's program list are kept as saved
 * tiles for one device. build creates the name filter, a status note and a card list. onShow asks
 * the device's tools for op "list" and keeps the returned array in apps. paint then draws one
 * tappable row per matching program. toggle adds or removes that program's tile in the JSON array
 * stored under "apps:" plus did, and repaints. build must run before onShow or paint, because both
 * use the filter, note and list views it creates.
 */
package com.selraren.gtwall;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 选哪些程序：走 apps 的 list，选中的存到 apps:<did>。
final class AppPickerPage extends Page {
    private final String did;
    private EditText filter;
    private LinearLayout list;
    private TextView note;
    /**
     * Starts empty so that paint and debugState work before the list reply arrives.
     */
    private JSONArray apps = new JSONArray();

    AppPickerPage(MainActivity activity, String did) {
        super(activity);
        this.did = did;
    }

    @Override
    View build() {
        MainActivity a = activity;
        LinearLayout page = Ui.column(a);
        page.addView(Ui.topBar(a, "添加应用", v -> activity.goBack()), Ui.lp(-1, -2));
        filter = new EditText(a);
        filter.setHint("按名字找");
        filter.setTextColor(Ui.TX);
        filter.setHintTextColor(Ui.TX3);
        filter.setTextSize(15);
        filter.setSingleLine(true);
        int fp = Ui.dp(a, 12);
        filter.setPadding(fp, Ui.dp(a, 10), fp, Ui.dp(a, 10));
        filter.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.LINE, 0.18f), Ui.dpf(a, 12), Ui.dp(a, 1)));
        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Every edit repaints, so filtering is live and re-reads the saved tiles each time.
            @Override public void afterTextChanged(Editable s) { paint(); }
        });
        LinearLayout.LayoutParams fp2 = Ui.lp(-1, -2);
        fp2.setMargins(Ui.dp(a, 16), Ui.dp(a, 2), Ui.dp(a, 16), Ui.dp(a, 8));
        page.addView(filter, fp2);
        ScrollView scroll = new ScrollView(a);
        LinearLayout body = Ui.column(a);
        body.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        note = Ui.text(a, "正在读对方电脑上的程序…", 13, Ui.TX3);
        note.setPadding(Ui.dp(a, 4), Ui.dp(a, 10), Ui.dp(a, 4), Ui.dp(a, 10));
        body.addView(note);
        list = Ui.column(a);
        list.setBackground(Ui.card(a, 14));
        Ui.lift(list, 14);
        body.addView(list, Ui.lp(-1, -2));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, Ui.lp(-1, 0, 1));
        return page;
    }

    @Override
    void onShow() {
        activity.setFullscreen(false);
        note.setVisibility(View.VISIBLE);
        ViewSession session = wall.session(did);
        // With no session, or one without app support, no request is sent and only the note is
        // shown.
        if (session == null || !session.canApps()) {
            note.setText("对方要更新到 1.6.0");
            return;
        }
        try {
            wall.tools(did).apps(new JSONObject().put("op", "list"), (result, error) -> {
                // The reply can arrive after the user has left; if this page is no longer current,
                // the reply is dropped so hidden views are not changed.
                if (activity.currentPage() != this) return;
                // A null result means the request failed. A result with a non-empty "error" is
                // also shown as text instead of a list.
                if (result == null) { note.setText(error); return; }
                String msg = result.optString("error", "");
                if (!msg.isEmpty()) { note.setText(msg); return; }
                JSONArray list = result.optJSONArray("apps");
                // A missing "apps" field counts as an empty list, so paint shows the nothing-found
                // note.
                apps = list != null ? list : new JSONArray();
                paint();
            });
        } catch (JSONException ignored) {}
    }

    /**
     * Scans the stored tiles linearly for a matching id. paint calls it once per drawn row, so the
     * store is read once per row.
     */
    private boolean saved(String id) {
        JSONArray tiles = DevicePage.savedApps(wall, did);
        for (int i = 0; i < tiles.length(); i++) {
            JSONObject tile = tiles.optJSONObject(i);
            if (tile != null && id.equals(tile.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Copies every non-null tile except those whose id matches. If any matched, the app is
     * removed, together with any duplicates. Otherwise it is appended. For example, saved [A,B]
     * toggled with B gives [A]; toggled with C gives [A,B,C].
     */
    private void toggle(JSONObject app) {
        String id = app.optString("id", "");
        JSONArray tiles = DevicePage.savedApps(wall, did);
        JSONArray next = new JSONArray();
        boolean had = false;
        for (int i = 0; i < tiles.length(); i++) {
            JSONObject tile = tiles.optJSONObject(i);
            if (tile != null && id.equals(tile.optString("id"))) had = true;
            else if (tile != null) next.put(tile);
        }
        if (!had) {
            try {
                // The new tile copies id, name and icon from the list entry, using "" for missing
                // fields.
                next.put(new JSONObject().put("id", id).put("name", app.optString("name", ""))
                        .put("icon", app.optString("icon", "")));
            } catch (JSONException ignored) {}
        }
        wall.store.put("apps:" + did, next.toString());
        paint();
    }

    private void paint() {
        MainActivity a = activity;
        list.removeAllViews();
        // An empty key shows everything. Otherwise the match is a case-insensitive substring test
        // on the name, lowercased with Locale.ROOT.
        String key = filter.getText().toString().trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        // At most 300 matching rows are drawn; the rest of the list is not shown.
        for (int i = 0; i < apps.length() && shown < 300; i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app == null) continue;
            String name = app.optString("name", "");
            if (!key.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(key)) continue;
            // The post-increment adds a divider before every row except the first one drawn.
            if (shown++ > 0) list.addView(Ui.divider(a));
            LinearLayout row = Ui.row(a);
            row.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            ImageView iconView = new ImageView(a);
            Bitmap item = DevicePage.icon(app.optString("icon", ""));
            // When the icon string yields no bitmap, a tinted rounded square fills the 32dp slot.
            if (item != null) iconView.setImageBitmap(item);
            else iconView.setImageDrawable(Ui.rounded(Ui.alpha(Ui.AC, 0.2f), 0, Ui.dpf(a, 8), 0));
            LinearLayout.LayoutParams ip = Ui.lp(Ui.dp(a, 32), Ui.dp(a, 32));
            ip.rightMargin = Ui.dp(a, 12);
            row.addView(iconView, ip);
            TextView title = Ui.text(a, name, 15, Ui.TX);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(title, Ui.lp(0, -2, 1));
            boolean on = saved(app.optString("id", ""));
            IconView mark = new IconView(a, on ? "check" : "plus");
            int mp = Ui.dp(a, 4);
            mark.setPadding(mp, mp, mp, mp);
            mark.setColor(on ? Ui.ON_AC : Ui.TX3);
            mark.setBackground(on ? Ui.gradient(Ui.AC_GRAD, Ui.dpf(a, 13)) : null);
            row.addView(mark, Ui.lp(Ui.dp(a, 26), Ui.dp(a, 26)));
            row.setContentDescription(name);
            row.setBackground(Ui.ripple(Ui.rounded(0, 0, Ui.dpf(a, 12), 0), Ui.dpf(a, 12)));
            row.setOnClickListener(v -> toggle(app));
            list.addView(row, Ui.lp(-1, -2));
        }
        // No programs at all and no name matches get different messages. When rows are drawn, the
        // note text becomes empty and the next line hides it.
        note.setText(apps.length() == 0 ? "对方电脑上没找到程序" : shown == 0 ? "没有叫这个名字的" : "");
        note.setVisibility(note.getText().length() == 0 ? View.GONE : View.VISIBLE);
        list.setVisibility(shown == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns a small snapshot for inspection: program count, saved tile count, current note text
     * and the first program's name.
     */
    JSONObject debugState() throws JSONException {
        JSONObject first = apps.optJSONObject(0);
        return new JSONObject().put("apps", apps.length())
                .put("saved", DevicePage.savedApps(wall, did).length())
                .put("note", note.getText().toString())
                .put("first", first != null ? first.optString("name", "") : "");
    }
}
