/*
 * Shows the list of received files kept as a JSON array under the "received" key of wall.store.
 * build creates the layout once and keeps the list and empty-label views in fields. Each onShow
 * then calls paint, which re-reads the array, adds one row per object entry with dividers between
 * rows, and switches between the list and the empty label. Tapping a row opens its stored content
 * URI through a chooser. A long press asks for confirmation, writes the array back without that
 * entry and repaints.
 */
package com.selraren.gtwall;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Files received from other devices. */
final class ReceivedPage extends Page {
    private LinearLayout list;
    private TextView empty;

    ReceivedPage(MainActivity activity) {
        super(activity);
    }

    @Override
    View build() {
        MainActivity a = activity;
        LinearLayout col = Ui.column(a);
        col.addView(Ui.topBar(a, "已接收文件", v -> a.goBack()), Ui.lp(-1, -2));
        ScrollView scroll = new ScrollView(a);
        LinearLayout body = Ui.column(a);
        body.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        empty = Ui.text(a, "还没有文件", 13, Ui.TX3);
        empty.setPadding(Ui.dp(a, 4), Ui.dp(a, 14), Ui.dp(a, 4), Ui.dp(a, 10));
        body.addView(empty);
        list = Ui.column(a);
        list.setBackground(Ui.card(a, 14));
        Ui.lift(list, 14);
        body.addView(list, Ui.lp(-1, -2));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        col.addView(scroll, Ui.lp(-1, 0, 1));
        return col;
    }

    /**
     * A missing key reads as "[]", and unparsable stored text gives an empty array, so the page
     * falls back to the empty label instead of failing.
     */
    private JSONArray items() {
        try {
            return new JSONArray(wall.store.str("received", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    @Override
    void onShow() {
        activity.setFullscreen(false);
        paint();
    }

    /**
     * Needs build to have run first, since it fills list and toggles empty; it clears and rebuilds
     * all rows on every call.
     */
    private void paint() {
        MainActivity a = activity;
        list.removeAllViews();
        JSONArray entries = items();
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.ROOT);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i);
            if (item == null) continue;
            // Checked by child count rather than by i, so entries skipped as non-objects never
            // leave a divider before the first row.
            if (list.getChildCount() > 0) list.addView(Ui.divider(a));
            String name = item.optString("name", "");
            // A missing size or time reads as 0, so such an entry shows 0 bytes and the formatted
            // epoch start in the device's time zone.
            String detail = FilePage.bytes(item.optLong("size", 0))
                    + " · " + fmt.format(new Date(item.optLong("at", 0)))
                    + " · " + item.optString("from", "");
            LinearLayout row = Ui.listRow(a, "file", name, "", false);
            // 长文件名在中间省略。
            TextView t2 = (TextView) row.getChildAt(1);
            t2.setSingleLine(true);
            t2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            Ui.rowValue(row).setText(detail);
            Ui.rowValue(row).setMaxWidth(Ui.dp(a, 150));
            String uri = item.optString("uri", "");
            row.setOnClickListener(v -> open(uri, name));
            // Holds the entry's position in the stored array, non-object entries included, so
            // removal matches the array and not the visible row order.
            final int index = i;
            row.setOnLongClickListener(v -> {
                Sheet.confirm(activity, "从列表里拿掉「" + name + "」？", "手机里的文件不会删",
                        "拿掉", true, () -> {
                            // Reads the store afresh and copies every element except the one at
                            // index. Removal goes by position, not by name or URI.
                            JSONArray current = items();
                            JSONArray next = new JSONArray();
                            for (int j = 0; j < current.length(); j++) if (j != index) next.put(current.opt(j));
                            wall.store.put("received", next.toString());
                            paint();
                        });
                return true;
            });
            list.addView(row, Ui.lp(-1, -2));
        }
        // Both views key off the same count, so exactly one of the list or the empty label is
        // visible.
        list.setVisibility(list.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        empty.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The MIME type comes from the file name. Read permission is granted on both the inner intent
     * and the chooser, and a missing handler shows a toast instead of throwing.
     */
    private void open(String uri, String name) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(Uri.parse(uri), RemoteTools.mimeOf(name));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(it, "用什么打开").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            Ui.toast(activity, "手机上没有能打开它的应用");
        }
    }
}
