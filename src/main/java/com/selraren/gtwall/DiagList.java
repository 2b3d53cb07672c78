/*
 * Shows diagnostic tickets as a full-screen overlay list with status tabs, paged loading,
 * per-ticket cards and a detail sheet, all fed by the DiagFeed instance from DiagFeed.get. build
 * must run before openList, since openList and paint return early while root is null. openList
 * reloads the first page, and scrolling near the end fetches further pages keyed by the last row's
 * id. Every list reply is checked against a request sequence number, so replies from a superseded
 * tab or reload are dropped. The detail sheet is painted first from the cached ticket and then, if
 * still showing, from the server response. debugState and debugAction report the same state and
 * trigger the same actions as JSON.
 */
package com.selraren.gtwall;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DiagList {
    /**
     * TABS and STATUS are parallel: the index in tab picks both the visible label and the status
     * query value. paint clones TABS and indexes it by the segmented control's children, so both
     * arrays must keep four entries in the same order.
     */
    private static final String[] TABS = {"待处理", "已解决", "已关闭", "全部"};
    private static final String[] STATUS = {"open", "solved", "closed", "all"};

    private final MainActivity activity;
    private final FeedbackPage page;
    private final DiagFeed diag;

    private FrameLayout root;
    private LinearLayout tabs;
    private ListView list;
    private TextView note;
    private Adapter adapter;

    /**
     * open follows the overlay's visibility and gates onChanged and close. loaded becomes true
     * after the first successful reload, so later opens keep old rows on screen while refreshing.
     * loading blocks loadMore while any request is in flight.
     */
    private boolean open;
    private boolean loaded;
    private boolean loading;
    private boolean more;
    /**
     * staffTabs is captured in openList, so a change of role only affects tabs, rows and the
     * status parameter on the next open.
     */
    private boolean staffTabs;
    private int tab;
    /**
     * seq is bumped by each reload; list replies whose captured number no longer matches are
     * ignored.
     */
    private int seq;
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * error holds the last reload failure text, and empty means none; paint shows it only while
     * rows is empty.
     */
    private String error = "";
    /**
     * The last per-status count object from the server, kept when a reply has no counts; paint
     * treats each missing key as -1 and then shows the plain tab label.
     */
    private JSONObject counts = new JSONObject();
    /**
     * detailId is the ticket most recently opened in the sheet and is used to drop late detail
     * replies. The other detail fields and lastAction are read only by debugState in this class.
     */
    private long detailId;
    private JSONObject detail;
    private String detailError = "";
    private String detailFirst = "";
    private String lastAction = "";

    DiagList(MainActivity activity, FeedbackPage page) {
        this.activity = activity;
        this.page = page;
        this.diag = DiagFeed.get(activity);
    }

    /**
     * Maps a ticket status to its display label. Any unrecognised value, including null, empty,
     * "pending" and "open", falls through to the default pending label.
     */
    static String statusLabel(String value) {
        String status = value == null ? "" : value;
        switch (status) {
            case "doing": return "处理中";
            case "solved": return "已解决";
            case "closed": return "已关闭";
            default: return "待处理";
        }
    }

    /**
     * Rewrites "pending" to "open" before delegating, so both server spellings get the same
     * colour.
     */
    static int statusColor(String value) {
        return FeedbackIssues.statusColor("pending".equals(value) ? "open" : value);
    }

    /**
     * A running upload overrides the server state, with a negative percent shown as 0%. For "ok"
     * the size is appended only when file_size is positive. A "waiting" ticket whose local job
     * carries an error reads as failed. A missing log_state defaults to "none" and hits the
     * default text.
     */
    static String logText(JSONObject row, DiagFeed.Upload job) {
        if (job != null && job.running) {
            return "日志上传中 " + Math.max(0, job.percent) + "%";
        }
        String state = row.optString("log_state", "none");
        switch (state) {
            case "ok":
                return "日志已上传" + (row.optLong("file_size", 0) > 0
                        ? " " + Diag.bytes(row.optLong("file_size")) : "");
            case "waiting":
                return job != null && !job.error.isEmpty() ? "日志没传上" : "日志等上传";
            case "failed":
                return "日志没传上";
            case "deleted":
                return "日志已过期删除";
            default:
                return "没附日志";
        }
    }

    /**
     * Retry is offered only on the user's own tickets with no upload running. "failed" always
     * qualifies. "waiting" qualifies only when there is no local job or the job ended with an
     * error. So a waiting ticket with an idle, error-free job gets no button.
     */
    static boolean canRetry(JSONObject row, DiagFeed.Upload job) {
        if (!row.optBoolean("mine", false) || (job != null && job.running)) {
            return false;
        }
        String state = row.optString("log_state", "none");
        return "failed".equals(state) || ("waiting".equals(state) && (job == null || !job.error.isEmpty()));
    }

    /**
     * Nickname and account are trimmed. Both present gives "nick（account）", one present gives that
     * one alone, and neither gives an empty string.
     */
    private static String who(JSONObject row) {
        String nick = row.optString("nickname", "").trim();
        String account = row.optString("account", "").trim();
        return nick.isEmpty() ? account : account.isEmpty() ? nick : nick + "（" + account + "）";
    }

    /**
     * Builds a standalone card for one ticket, wrapped in an outer row with AbsListView layout
     * params so it can sit inside a list. Staff also see the submitter, the brief, device info and
     * download buttons, and four description lines instead of two. Tapping the card opens the
     * detail sheet.
     */
    View card(JSONObject row) {
        MainActivity activity = this.activity;
        long id = row.optLong("id");
        // Staff status is read per call, so a role change shows in the next card built.
        boolean staff = diag.staff();
        DiagFeed.Upload job = diag.upload(id);
        LinearLayout outer = Ui.row(activity);
        outer.setGravity(Gravity.CENTER_HORIZONTAL);
        outer.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 6),
                Ui.dp(activity, 12), Ui.dp(activity, 6));
        outer.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        LinearLayout box = Ui.column(activity);
        box.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
                Ui.dp(activity, 14), Ui.dp(activity, 10));
        box.setBackground(Ui.card(activity, 14));
        Ui.lift(box, 14);
        LinearLayout line = Ui.row(activity);
        IconView pulse = new IconView(activity, "pulse");
        pulse.setColor(Ui.AC);
        line.addView(pulse, Ui.lp(Ui.dp(activity, 18), Ui.dp(activity, 18)));
        TextView idText = Ui.text(activity, "诊断工单 #" + id, 14, Ui.TX);
        idText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams idParams = Ui.lp(0, -2, 1);
        idParams.leftMargin = Ui.dp(activity, 6);
        line.addView(idText, idParams);
        // A missing status defaults to "pending", which statusLabel and statusColor both treat as
        // open.
        String status = row.optString("status", "pending");
        // The server's status_text wins for the chip text, but the content description always uses
        // the local label.
        TextView stateText = Ui.chip(activity,
                row.optString("status_text", "").isEmpty()
                        ? statusLabel(status) : row.optString("status_text"),
                statusColor(status));
        stateText.setContentDescription("工单状态 " + id + " " + statusLabel(status));
        line.addView(stateText);
        box.addView(line, Ui.lp(-1, -2));
        if (staff) {
            box.addView(line(activity,
                    who(row) + (row.optBoolean("mine", false) ? " · 我交的" : ""), Ui.TX2,
                    12, 8, 1));
        }
        String description = row.optString("description", "").trim();
        if (!description.isEmpty()) {
            TextView issue = line(activity, description, Ui.TX, 14, 6, staff ? 4 : 2);
            issue.setContentDescription("工单描述 " + id);
            box.addView(issue);
        }
        if (staff && !row.optString("brief", "").isEmpty()) {
            box.addView(line(activity, row.optString("brief"), Ui.TX3, 12, 4, 2));
        }
        LinearLayout first = Ui.row(activity);
        // Warning colour applies when the server reports "failed" or the local job holds an error,
        // even if logText returned another wording.
        TextView logText = Ui.text(activity, logText(row, job), 12,
                "failed".equals(row.optString("log_state"))
                        || (job != null && !job.error.isEmpty()) ? Ui.WARN : Ui.TX3);
        logText.setContentDescription("工单日志 " + id + " " + logText(row, job));
        first.addView(logText, Ui.lp(0, -2, 1));
        // The retry listener captures only the id, so it acts on whatever state the feed holds at
        // tap time.
        if (canRetry(row, job)) {
            TextView retry = smallButton(activity, "重传", true);
            retry.setContentDescription("重传 " + id);
            retry.setOnClickListener(view -> retry(id));
            first.addView(retry);
        }
        LinearLayout.LayoutParams firstParams = Ui.lp(-1, -2);
        firstParams.topMargin = Ui.dp(activity, 8);
        box.addView(first, firstParams);
        if (staff) {
            LinearLayout second = Ui.row(activity);
            TextView info = smallButton(activity, "设备信息", false);
            info.setContentDescription("设备信息 " + id);
            info.setOnClickListener(view -> showDetail(id));
            second.addView(info);
            // Download is offered only once the server reports the log as "ok".
            if ("ok".equals(row.optString("log_state"))) {
                TextView link = smallButton(activity, "下载日志", false);
                link.setContentDescription("下载日志 " + id);
                link.setOnClickListener(view -> download(id));
                LinearLayout.LayoutParams linkParams = Ui.lp(-2, -2);
                linkParams.leftMargin = Ui.dp(activity, 8);
                second.addView(link, linkParams);
            }
            LinearLayout.LayoutParams secondParams = Ui.lp(-1, -2);
            secondParams.topMargin = Ui.dp(activity, 10);
            box.addView(second, secondParams);
        }
        long time = row.optLong("created_at", 0);
        if (time > 0) {
            box.addView(line(activity, FeedbackPage.timeLabel(time) + " 提交",
                    Ui.TX3, 11, 8, 1));
        }
        box.setContentDescription("诊断工单 " + id);
        box.setClickable(true);
        box.setOnClickListener(view -> showDetail(id));
        // Width is the smaller of 340dp and 86% of the screen width. For example, a 1080px screen
        // at density 3 gives 1020px against 929px, so the card is 929px wide.
        int width = Math.min(Ui.dp(activity, 340),
                Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.86f));
        outer.addView(box, Ui.lp(width, -2));
        return outer;
    }

    /**
     * Full-width text with a top margin in dp. maxLines 0 leaves the line count unlimited; any
     * positive value truncates with an end ellipsis.
     */
    private static TextView line(Context context, String value, int color, float sp, int topDp, int maxLines) {
        TextView text = Ui.text(context, value, sp, color);
        text.setLineSpacing(Ui.dpf(context, 2), 1);
        if (maxLines > 0) {
            text.setMaxLines(maxLines);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
        LinearLayout.LayoutParams params = Ui.lp(-1, -2);
        params.topMargin = Ui.dp(context, topDp);
        text.setLayoutParams(params);
        return text;
    }

    /**
     * A primary button gets a gradient background and contrasting text. A secondary one gets a
     * rounded outlined background whose fill and stroke depend on the light flag. Both are wrapped
     * in a ripple.
     */
    private static TextView smallButton(Context context, String value, boolean primary) {
        TextView button = Ui.text(context, value, 12,
                primary ? Ui.ON_AC : Ui.TX);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(Ui.dp(context, 12), Ui.dp(context, 6),
                Ui.dp(context, 12), Ui.dp(context, 6));
        float radius = Ui.dpf(context, 14);
        button.setBackground(Ui.ripple(primary ? Ui.gradient(Ui.AC_GRAD, radius)
                : Ui.rounded(Ui.light ? 0xFFFFFFFF : Ui.alpha(0xAAE1F0, 0.08f),
                        Ui.alpha(Ui.LINE, Ui.light ? 0.16f : 0.22f), radius,
                        Ui.dp(context, 1)), radius));
        button.setClickable(true);
        return button;
    }

    /**
     * Starts a log re-upload through the feed. Only the two final callback states toast and update
     * lastAction; any other state passed to the callback is ignored here.
     */
    void retry(long id) {
        lastAction = "retry " + id;
        diag.retry(activity, id, (state, label, message, row) -> {
            if ("完成".equals(state)) {
                lastAction = "retry " + id + " ok";
                Ui.toast(activity, "工单 #" + id + " 的日志传好了");
            } else if ("失败".equals(state)) {
                lastAction = "retry " + id + " " + message;
                // Falls back to a fixed text when the failure carries no message.
                Ui.toast(activity, message == null ? "没传上" : message);
            }
        });
    }

    /**
     * Requests a download link from the feed, resolves it with FeedbackMedia.absolute and hands it
     * to any app that handles ACTION_VIEW. NEW_TASK is added to the intent. A missing handler or a
     * SecurityException becomes a toast instead of a crash.
     */
    void download(long id) {
        lastAction = "link " + id;
        diag.link(id, (err, response) -> {
            // On error, only the message is recorded and shown; no intent is built.
            if (err != null) {
                lastAction = "link " + id + " " + err;
                Ui.toast(activity, err);
                return;
            }
            String url = FeedbackMedia.absolute(response.optString("url", ""));
            lastAction = "link " + id + " ok";
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException | SecurityException noBrowser) {
                Ui.toast(activity, "手机上没有能打开下载链接的浏览器");
            }
        });
    }

    /**
     * Resets the detail state and opens the sheet at once with the cached ticket, or a loading
     * placeholder when the cache has none. It then requests the full detail. A reply for an older
     * id, after another showDetail call, is discarded. An error is appended under the current
     * content rather than replacing it.
     */
    void showDetail(long id) {
        detailId = id;
        detail = null;
        detailError = "";
        MainActivity activity = this.activity;
        // Sheet.panel returns dialog, body and footer by position, and these casts depend on that
        // order.
        Object[] holder = Sheet.panel(activity, "诊断工单 #" + id);
        Dialog dialog = (Dialog) holder[0];
        LinearLayout body = (LinearLayout) holder[1];
        LinearLayout foot = (LinearLayout) holder[2];
        paintDetail(body, foot, dialog, diag.ticket(id), null, null, true);
        dialog.show();
        diag.detail(id, (err, response) -> {
            if (id != detailId) {
                return;
            }
            if (err != null) {
                detailError = err;
                // State is recorded even after the sheet is dismissed, but views are touched only
                // while it is showing.
                if (dialog.isShowing()) {
                    TextView text = Ui.text(activity, err, 13, Ui.WARN);
                    LinearLayout.LayoutParams params = Ui.lp(-1, -2);
                    params.topMargin = Ui.dp(activity, 10);
                    body.addView(text, params);
                }
                return;
            }
            detail = response;
            if (dialog.isShowing()) {
                paintDetail(body, foot, dialog, response.optJSONObject("ticket"),
                        response.optJSONObject("summary"), response.optJSONArray("events"), false);
            }
        });
    }

    /**
     * Clears body and footer first, so the second paint replaces the first rather than appending
     * to it. A null ticket shows loading on the first pass and a not-found text afterwards, with
     * only a close action.
     */
    private void paintDetail(LinearLayout body, LinearLayout foot, Dialog dialog,
                             JSONObject ticket, JSONObject summary, JSONArray events, boolean first) {
        MainActivity activity = this.activity;
        body.removeAllViews();
        foot.removeAllViews();
        if (ticket == null) {
            body.addView(Ui.text(activity, first ? "加载中…" : "没有这一单", 13, Ui.TX3));
            Sheet.action(activity, foot, "关闭", true, view -> dialog.dismiss());
            return;
        }
        long id = ticket.optLong("id");
        String status = ticket.optString("status", "pending");
        LinearLayout line = Ui.row(activity);
        TextView stateText = Ui.chip(activity, statusLabel(status), statusColor(status));
        stateText.setContentDescription("详情状态 " + statusLabel(status));
        line.addView(stateText);
        TextView logText = Ui.chip(activity,
                logText(ticket, diag.upload(id)), Ui.TX2);
        LinearLayout.LayoutParams logParams = Ui.lp(-2, -2);
        logParams.leftMargin = Ui.dp(activity, 6);
        line.addView(logText, logParams);
        body.addView(line, Ui.lp(-1, -2));
        boolean staff = diag.staff();
        if (staff) {
            body.addView(line(activity, "提交人：" + who(ticket), Ui.TX2, 13, 10, 0));
        }
        JSONObject device = ticket.optJSONObject("device");
        if (device != null) {
            // The whole device string is trimmed, so a missing name or version leaves no stray
            // spaces at the ends.
            body.addView(line(activity, "设备：" + (device.optString("name", "")
                            + " · " + FeedbackIssues.platformName(device.optString("os", ""))
                            + " " + device.optString("version", "")).trim(),
                    Ui.TX2, 13, 4, 0));
        }
        if (!ticket.optString("brief", "").isEmpty()) {
            body.addView(line(activity, "概要：" + ticket.optString("brief"), Ui.TX2, 13, 4, 0));
        }
        long time = ticket.optLong("created_at", 0);
        if (time > 0) {
            body.addView(line(activity, "提交：" + FeedbackPage.timeLabel(time), Ui.TX3, 12, 4, 0));
        }
        if (staff && !ticket.optString("handled_by", "").isEmpty()) {
            body.addView(line(activity, "处理人：" + ticket.optString("handled_by"),
                    Ui.TX3, 12, 4, 0));
        }
        if (staff && !ticket.optString("staff_note", "").isEmpty()) {
            body.addView(line(activity, "备注：" + ticket.optString("staff_note"),
                    Ui.TX2, 13, 4, 0));
        }
        Sheet.label(activity, body, "问题描述");
        TextView issue = Ui.text(activity, ticket.optString("description", ""), 14, Ui.TX);
        issue.setLineSpacing(Ui.dpf(activity, 3), 1);
        issue.setTextIsSelectable(true);
        issue.setContentDescription("详情描述");
        body.addView(issue, Ui.lp(-1, -2));
        // Group order is the keys of Diag.GROUPS in that map's order, then any extra summary keys
        // in JSON order. Keys absent from the summary are skipped. For example, GROUPS {a, b} and
        // summary {b, x} yield b then x, with one divider between them.
        if (staff && summary != null) {
            Sheet.label(activity, body, "设备信息");
            LinearLayout groups = Ui.column(activity);
            groups.setBackground(Ui.card(activity, 12));
            List<String> keys = new ArrayList<>(Diag.GROUPS.keySet());
            Iterator<String> iterator = summary.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
            int added = 0;
            for (String key : keys) {
                if (!summary.has(key)) {
                    continue;
                }
                // The post-increment means the first present group sees 0 and gets no divider.
                // added is then 1, which the check below uses to record that first group.
                if (added++ > 0) {
                    groups.addView(Ui.divider(activity));
                }
                String title = Diag.GROUPS.containsKey(key) ? Diag.GROUPS.get(key) : key;
                String text = DiagPack.groupText(summary.opt(key), Diag.LABELS).trim();
                if (added == 1) {
                    // Only the first group's title and up to 600 characters of its text are kept
                    // for debugState.
                    detailFirst = title + "\n" + (text.length() > 600 ? text.substring(0, 600) : text);
                }
                groups.addView(group(activity, title, text, false));
            }
            body.addView(groups, Ui.lp(-1, -2));
        } else if (staff && first) {
            body.addView(line(activity, "设备信息加载中…", Ui.TX3, 12, 10, 0));
        }
        if (staff && events != null && events.length() > 0) {
            Sheet.label(activity, body, "处理记录");
            // Null entries are skipped. Each event renders as time, actor, from-label → to-label,
            // then the note in brackets when one is present.
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                if (event == null) {
                    continue;
                }
                body.addView(line(activity,
                        FeedbackPage.timeLabel(event.optLong("time")) + " "
                                + event.optString("actor", "") + "："
                                + statusLabel(event.optString("from", "")) + " → "
                                + statusLabel(event.optString("to", ""))
                                + (event.optString("note", "").isEmpty() ? ""
                                : "（" + event.optString("note") + "）"),
                        Ui.TX2, 12, 2, 0));
            }
        }
        if (canRetry(ticket, diag.upload(id))) {
            // The sheet is dismissed before the retry starts, so progress is not shown inside it.
            Sheet.action(activity, foot, "重传日志", false, view -> {
                dialog.dismiss();
                retry(id);
            }).setContentDescription("详情重传 " + id);
        }
        if (staff && "ok".equals(ticket.optString("log_state"))) {
            Sheet.action(activity, foot, "下载日志", false, view -> download(id))
                    .setContentDescription("详情下载日志 " + id);
        }
        // Close is always added last, after any retry or download actions.
        Sheet.action(activity, foot, "关闭", true, view -> dialog.dismiss())
                .setContentDescription("关闭详情");
    }

    /**
     * Builds a collapsible block whose header arrow mirrors the body's visibility. open sets the
     * starting state, and the only caller here passes false. An empty value shows a placeholder
     * instead of a blank body.
     */
    private View group(Context context, String title, String value, boolean open) {
        LinearLayout box = Ui.column(context);
        TextView head = Ui.text(context, (open ? "▾ " : "▸ ") + title, 14, Ui.TX);
        head.setPadding(Ui.dp(context, 12), Ui.dp(context, 10),
                Ui.dp(context, 12), Ui.dp(context, 10));
        head.setContentDescription("设备信息 " + title);
        TextView body = Ui.text(context, value.isEmpty() ? "（没有）" : value, 11, Ui.TX2);
        body.setTypeface(Typeface.MONOSPACE);
        body.setLineSpacing(Ui.dpf(context, 2), 1);
        body.setTextIsSelectable(true);
        body.setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 12), Ui.dp(context, 10));
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        // The toggle reads the current visibility, so repeated taps alternate between showing and
        // hiding the body.
        head.setOnClickListener(view -> {
            boolean next = body.getVisibility() != View.VISIBLE;
            body.setVisibility(next ? View.VISIBLE : View.GONE);
            head.setText((next ? "▾ " : "▸ ") + title);
        });
        box.addView(head, Ui.lp(-1, -2));
        box.addView(body, Ui.lp(-1, -2));
        return box;
    }

    /**
     * Creates the overlay hidden and stores the views that openList, paint and the adapter rely
     * on. root is clickable, so touches on it do not reach the views behind the overlay.
     */
    View build() {
        MainActivity activity = this.activity;
        root = new FrameLayout(activity);
        root.setBackground(Ui.pageBackground());
        root.setClickable(true);
        root.setVisibility(View.GONE);
        LinearLayout column = Ui.column(activity);
        LinearLayout top = Ui.topBar(activity, "诊断工单", view -> close());
        top.getChildAt(0).setContentDescription("关闭诊断工单");
        column.addView(top, Ui.lp(-1, -2));
        // Selecting the current tab again does nothing; a new tab clears the rows and reloads.
        tabs = Sheet.segmented(activity, TABS, tab, index -> {
            if (index == tab) {
                return;
            }
            tab = index;
            reload(false);
        });
        // Assumes every segment child is a TextView in the same order as TABS.
        for (int index = 0; index < tabs.getChildCount(); index++) {
            TextView item = (TextView) tabs.getChildAt(index);
            item.setTextSize(13);
            item.setSingleLine(true);
            item.setContentDescription("工单页签 " + TABS[index]);
        }
        LinearLayout.LayoutParams tabParams = Ui.lp(-1, -2);
        tabParams.setMargins(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), Ui.dp(activity, 6));
        column.addView(tabs, tabParams);
        note = Ui.text(activity, "", 13, Ui.TX3);
        note.setGravity(Gravity.CENTER);
        note.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 24),
                Ui.dp(activity, 24), Ui.dp(activity, 24));
        note.setVisibility(View.GONE);
        column.addView(note, Ui.lp(-1, -2));
        list = new ListView(activity);
        list.setDivider(new ColorDrawable(Ui.alpha(Ui.LINE, Ui.light ? 0.08f : 0.12f)));
        // The divider is at least 1px even when 0.7dp rounds down to 0.
        list.setDividerHeight(Math.max(1, Ui.dp(activity, 0.7f)));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(0);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, Ui.dp(activity, 12));
        list.setVerticalScrollBarEnabled(false);
        adapter = new Adapter();
        list.setAdapter(adapter);
        // Fires once the last visible index reaches the second-to-last row. For example, total 20,
        // first 12 and visible 7 give 19 ≥ 19. onScroll fires often, so loadMore's own guards stop
        // repeated requests.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView listView, int first, int visible, int total) {
                if (total > 0 && first + visible >= total - 1) {
                    loadMore();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView listView, int state) {
            }
        });
        column.addView(list, Ui.lp(-1, 0, 1));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    boolean isOpen() {
        return open;
    }

    /**
     * Does nothing before build. Staff status is re-read on every open; non-staff get no tabs and
     * always query "all". After a successful load, old rows stay visible until the refresh
     * returns.
     */
    void openList() {
        if (root == null) {
            return;
        }
        open = true;
        staffTabs = diag.staff();
        tabs.setVisibility(staffTabs ? View.VISIBLE : View.GONE);
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        reload(loaded);
    }

    /**
     * Safe to call twice: the page is notified only when the overlay was actually open.
     */
    void close() {
        if (root == null || !open) {
            return;
        }
        open = false;
        root.setVisibility(View.GONE);
        page.diagClosed();
    }

    private String statusParam() {
        return staffTabs ? STATUS[tab] : "all";
    }

    /**
     * Bumping seq invalidates any in-flight reload or loadMore reply. Cursor 0 asks for the first
     * page. A successful reply replaces rows entirely, so keepRows only decides what shows while
     * waiting. On error, kept rows stay and the error text appears only if rows is empty.
     */
    private void reload(boolean keepRows) {
        int request = ++seq;
        if (!keepRows) {
            rows.clear();
            more = false;
        }
        loading = true;
        error = "";
        paint();
        diag.list(statusParam(), 0, (err, response) -> {
            if (request != seq) {
                return;
            }
            loading = false;
            if (err != null) {
                error = err;
            } else {
                rows.clear();
                JSONArray array = response.optJSONArray("tickets");
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        if (array.optJSONObject(index) != null) {
                            rows.add(array.optJSONObject(index));
                        }
                    }
                }
                more = response.optBoolean("more", false);
                JSONObject tabCounts = response.optJSONObject("counts");
                if (tabCounts != null) {
                    counts = tabCounts;
                }
                loaded = true;
            }
            paint();
        });
    }

    /**
     * Pages from the last row's id. seq is captured but not bumped, so a reload started meanwhile
     * discards this reply. The loading flag stops paging while a reload is pending.
     */
    private void loadMore() {
        if (loading || !more || rows.isEmpty()) {
            return;
        }
        long cursor = rows.get(rows.size() - 1).optLong("id");
        int request = seq;
        loading = true;
        paint();
        diag.list(statusParam(), cursor, (err, response) -> {
            if (request != seq) {
                return;
            }
            loading = false;
            if (err != null) {
                // A failed page turns paging off until the next reload, so scrolling does not
                // retry in a loop.
                more = false;
                Ui.toast(activity, err);
            } else {
                JSONArray array = response.optJSONArray("tickets");
                int added = 0;
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject row = array.optJSONObject(index);
                        // Rows already present are dropped. more is also cleared when a page adds
                        // nothing new, which stops endless requests on a repeating page.
                        if (row != null && indexOf(row.optLong("id")) < 0) {
                            rows.add(row);
                            added++;
                        }
                    }
                }
                more = response.optBoolean("more", false) && added > 0;
            }
            paint();
        });
    }

    /**
     * Linear scan by id; returns -1 when absent.
     */
    private int indexOf(long id) {
        for (int index = 0; index < rows.size(); index++) {
            if (rows.get(index).optLong("id") == id) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Swaps in the feed's cached ticket for each row when the cache returns a different object.
     * The check is by identity, not content. Rows missing from the cache stay as they are, and the
     * list repaints only when something was swapped.
     */
    void onChanged() {
        if (!open) {
            return;
        }
        boolean changed = false;
        for (int index = 0; index < rows.size(); index++) {
            JSONObject fresh = diag.ticket(rows.get(index).optLong("id"));
            if (fresh != null && fresh != rows.get(index)) {
                rows.set(index, fresh);
                changed = true;
            }
        }
        if (changed) {
            paint();
        }
    }

    /**
     * The first tab shows pending plus doing, and "all" shows a total only when all four counts
     * are known. For example, pending 2, doing 1, solved 5 and closed 0 give 3, 5, 0 and 8.
     */
    private void paint() {
        if (root == null) {
            return;
        }
        int pending = counts.optInt("pending", -1);
        int doing = counts.optInt("doing", -1);
        int solved = counts.optInt("solved", -1);
        int closed = counts.optInt("closed", -1);
        String[] labels = TABS.clone();
        if (pending >= 0 && doing >= 0) {
            labels[0] = "待处理 " + (pending + doing);
        }
        if (solved >= 0) {
            labels[1] = "已解决 " + solved;
        }
        if (closed >= 0) {
            labels[2] = "已关闭 " + closed;
        }
        if (pending >= 0 && doing >= 0 && solved >= 0 && closed >= 0) {
            labels[3] = "全部 " + (pending + doing + solved + closed);
        }
        for (int index = 0; index < tabs.getChildCount(); index++) {
            TextView item = (TextView) tabs.getChildAt(index);
            // Text is set only when it differs, so repeated paints do not relayout unchanged tabs.
            if (!labels[index].contentEquals(item.getText())) {
                item.setText(labels[index]);
            }
        }
        // Empty-state priority is loading, then error, then the empty message (staff or own
        // wording) once loaded. Otherwise the text is blank, which hides the note.
        String emptyText = "";
        if (rows.isEmpty()) {
            emptyText = loading ? "加载中…" : !error.isEmpty() ? error
                    : loaded ? (staffTabs ? "这里没有工单"
                    : "你还没有交过诊断工单\n在「+」里点「上传诊断信息」") : "";
        }
        note.setText(emptyText);
        note.setTextColor(error.isEmpty() ? Ui.TX3 : Ui.WARN);
        note.setVisibility(emptyText.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Compact row used by the adapter, with the submitter shown only when staff tabs are on. The
     * meta line joins brief, time and log text with " · ". The log text is always appended, so the
     * meta line is never empty.
     */
    private View row(JSONObject row) {
        MainActivity activity = this.activity;
        long id = row.optLong("id");
        LinearLayout box = Ui.column(activity);
        box.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12),
                Ui.dp(activity, 16), Ui.dp(activity, 12));
        box.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        box.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, Color.TRANSPARENT, 0, 0), 0));
        LinearLayout line = Ui.row(activity);
        String status = row.optString("status", "pending");
        TextView stateText = Ui.chip(activity, statusLabel(status), statusColor(status));
        stateText.setTextSize(11);
        line.addView(stateText);
        if (staffTabs) {
            TextView person = Ui.text(activity, who(row), 12, Ui.TX2);
            person.setSingleLine(true);
            person.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams personParams = Ui.lp(0, -2, 1);
            personParams.leftMargin = Ui.dp(activity, 8);
            line.addView(person, personParams);
        } else {
            line.addView(Ui.spacer(activity));
        }
        line.addView(Ui.text(activity, "#" + id, 12, Ui.TX3));
        box.addView(line, Ui.lp(-1, -2));
        TextView description = Ui.text(activity, row.optString("description", ""), 15, Ui.TX);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        description.setLineSpacing(Ui.dpf(activity, 2), 1);
        LinearLayout.LayoutParams descParams = Ui.lp(-1, -2);
        descParams.topMargin = Ui.dp(activity, 7);
        box.addView(description, descParams);
        ArrayList<String> parts = new ArrayList<>();
        if (!row.optString("brief", "").isEmpty()) {
            parts.add(row.optString("brief"));
        }
        if (row.optLong("created_at", 0) > 0) {
            parts.add(FeedbackPage.timeLabel(row.optLong("created_at")));
        }
        parts.add(logText(row, diag.upload(id)));
        TextView meta = Ui.text(activity, TextUtils.join(" · ", parts), 12, Ui.TX3);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams metaParams = Ui.lp(-1, -2);
        metaParams.topMargin = Ui.dp(activity, 5);
        box.addView(meta, metaParams);
        box.setContentDescription("工单行 " + id);
        box.setClickable(true);
        box.setOnClickListener(view -> showDetail(id));
        return box;
    }

    /**
     * Snapshot of list and detail state as JSON. Summary groups, event count and status are
     * present only once a detail reply has arrived. tabLabels stays empty before build.
     */
    JSONObject debugState() throws JSONException {
        JSONObject state = new JSONObject();
        state.put("open", open);
        state.put("tabs", staffTabs);
        state.put("tab", TABS[tab]);
        JSONArray labels = new JSONArray();
        if (tabs != null) {
            for (int index = 0; index < tabs.getChildCount(); index++) {
                labels.put(((TextView) tabs.getChildAt(index)).getText().toString());
            }
        }
        state.put("tabLabels", labels);
        JSONArray ids = new JSONArray();
        for (JSONObject row : rows) {
            ids.put(row.optLong("id"));
        }
        state.put("ids", ids);
        state.put("loading", loading);
        state.put("error", error);
        state.put("note", note != null && note.getVisibility() == View.VISIBLE
                ? note.getText().toString() : "");
        JSONObject detailState = new JSONObject();
        detailState.put("id", detailId);
        detailState.put("error", detailError);
        if (detail != null) {
            JSONObject summary = detail.optJSONObject("summary");
            JSONArray groups = new JSONArray();
            if (summary != null) {
                Iterator<String> iterator = summary.keys();
                while (iterator.hasNext()) {
                    groups.put(iterator.next());
                }
            }
            detailState.put("summaryGroups", groups);
            detailState.put("events", detail.optJSONArray("events") == null
                    ? 0 : detail.optJSONArray("events").length());
            JSONObject ticket = detail.optJSONObject("ticket");
            detailState.put("status", ticket == null ? "" : ticket.optString("status"));
        }
        detailState.put("first", detailFirst);
        state.put("detail", detailState);
        state.put("lastAction", lastAction);
        return state;
    }

    /**
     * Runs the named action for an id; unknown names are ignored.
     */
    void debugAction(String name, long id) {
        switch (name) {
            case "retry": retry(id); break;
            case "link": download(id); break;
            case "detail": showDetail(id); break;
            default: break;
        }
    }

    /**
     * Reads rows directly, so every change to rows must be followed by paint, which calls
     * notifyDataSetChanged. Item ids are positions, so they are not stable across refreshes. Rows
     * are reported as disabled, so taps go through each row's own click listener.
     */
    private final class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            // convert is ignored, so a fresh row view is built on every call.
            return row(rows.get(position));
        }
    }
}
