/*
 * Builds a card that offers a newer app version: a bold title, up to three one-line notes, a
 * progress bar, a status line and a row of up to two buttons. The constructor creates the views
 * once, and every later change goes through render(), which reads all shown data from the shared
 * Updater. render() runs at the end of construction, on toggle(), on window attach and on each
 * Updater callback. The listener is only registered while the card is attached to a window. Button
 * clicks re-read updater.state(), so each action follows the state at click time, not the label on
 * screen.
 */
package com.selraren.gtwall;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * "发现新版本"卡片。
 * where 决定放在哪里:
 *   LIST     = 0 = 列表里,带圆角卡片背景。
 *   MENU     = 1 = 菜单里,带圆角卡片背景。
 *   SETTINGS = 2 = 设置页里,不带背景,默认收起,由 toggle() 展开。
 * 监听 Updater.Listener,状态一变自动刷新。显示:版本号 + 最多 3 条更新说明 + 状态/进度 +
 * 两个按钮(立即更新/安装/去允许/重试,旁边"以后"=skip 或"浏览器下载")。
 */
final class UpdateCard extends LinearLayout implements Updater.Listener {
    final static int LIST = 0;
    final static int MENU = 1;
    final static int SETTINGS = 2;

    private final Activity activity;
    private final Updater updater;
    private final int where;
    private boolean opened;            // where==SETTINGS 时的展开开关
    private final TextView title;
    private final LinearLayout notes;
    private final ProgressBar progress;
    private final TextView status;
    private final TextView primary;
    private final TextView secondary;
    /**
     * Holds all notes joined with newlines, so that renders caused only by progress changes keep
     * the existing note views.
     */
    private String shownNotes = "";    // 更新说明真变了才重建条目

    UpdateCard(Activity activity, int where) {
        super(activity);
        this.activity = activity;
        updater = Updater.get(activity);
        this.where = where;
        setOrientation(LinearLayout.VERTICAL);
        // SETTINGS 里不要卡片背景,只留上边距
        int p = Ui.dp(activity, 14.0f);
        setPadding(p, Ui.dp(activity, 12.0f), p, Ui.dp(activity, 12.0f));
        // For SETTINGS the else branch replaces the padding set just above, leaving only a 6dp top
        // gap and no background.
        if (where != SETTINGS)
            setBackground(Ui.rounded(Ui.PANEL, 0, Ui.dpf(activity, 14.0f), 0));
        else
            setPadding(0, Ui.dp(activity, 6.0f), 0, 0);

        title = Ui.text(activity, "", 15, Ui.TX);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        addView(title);
        notes = Ui.column(activity);
        addView(notes, Ui.lp(-1, -2));
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 1000 gives 0.1% steps. render() scales done/total into this range.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(Ui.AC));
        LinearLayout.LayoutParams pp = Ui.lp(-1, Ui.dp(activity, 6.0f));
        pp.topMargin = Ui.dp(activity, 10.0f);
        addView(progress, pp);
        status = Ui.text(activity, "", 12, Ui.TX2);
        LinearLayout.LayoutParams sp = Ui.lp(-1, -2);
        sp.topMargin = Ui.dp(activity, 6.0f);
        addView(status, sp);

        LinearLayout row = Ui.row(activity);
        primary = Ui.button(activity, "", true);
        primary.setTextSize(13);
        primary.setOnClickListener(v -> onPrimary());
        row.addView(primary, Ui.lp(0, -2, 1));
        secondary = Ui.button(activity, "", false);
        secondary.setTextSize(13);
        secondary.setOnClickListener(v -> onSecondary());
        LinearLayout.LayoutParams sb = Ui.lp(0, -2, 1);
        sb.leftMargin = Ui.dp(activity, 8.0f);
        row.addView(secondary, sb);
        LinearLayout.LayoutParams rp = Ui.lp(-1, -2);
        rp.topMargin = Ui.dp(activity, 10.0f);
        addView(row, rp);

        // Sets the initial visibility before the card is attached, so a card with nothing to show
        // starts out GONE.
        render();
    }

    /** 收起/展开(仅 where==SETTINGS 时影响显示)。 */
    void toggle() {
        opened = !opened;
        render();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updater.addListener(this);
        render();           // 不等下一次回调也立刻对上当前状态
    }

    @Override protected void onDetachedFromWindow() {
        // Removing the listener first means no callback reaches a card that is being detached.
        updater.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override public void onUpdateChanged() {
        render();
    }

    /** 此处是否显示:SETTINGS=有更新 且(已展开 或 不在空闲状态);其它=nag()。 */
    boolean wanted() {
        // A collapsed SETTINGS card still shows while the updater is not idle, so a running
        // download stays visible after collapsing.
        return where == SETTINGS ? updater.newer() && (opened || updater.state() != 0) : updater.nag();
    }

    private void render() {
        Updater.Info u = updater.latest();
        // With no known latest version the card hides, and the early return leaves the old texts
        // in place while it is GONE.
        boolean show = u != null && wanted();
        setVisibility(show ? VISIBLE : GONE);
        if (!show)
            return;
        title.setText("新版本 " + u.version);
        String sig = android.text.TextUtils.join("\n", u.notes);
        if (!sig.equals(shownNotes)) {
            shownNotes = sig;
            notes.removeAllViews();
            // Only the first three notes get views. A change in any note, even the fourth, still
            // changes the joined string and rebuilds the list.
            for (int i = 0; i < Math.min(3, u.notes.size()); i++) {
                TextView t = Ui.text(activity, "· " + u.notes.get(i), 13, Ui.TX2);
                t.setSingleLine(true);
                t.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams p = Ui.lp(-1, -2);
                p.topMargin = Ui.dp(activity, 4.0f);
                notes.addView(t, p);
            }
        }
        // 状态:0 空闲,1 下载中,2 校验中,3 已下好,4 需要安装权限,5 出错
        int st = updater.state();
        boolean run = st == 1 || st == 2;
        progress.setVisibility(run ? VISIBLE : GONE);
        long tot = updater.total();
        long done = updater.done();
        // Verifying, or an unknown total (tot <= 0), shows an indeterminate bar. The check below
        // also avoids dividing by zero.
        progress.setIndeterminate(st == 2 || tot <= 0);
        if (tot > 0)
            progress.setProgress((int)Math.min(1000, done * 1000 / tot));

        String msg = "";
        int msgColor = Ui.TX2;
        switch (st) {
        case 0:        break;
        // Integer division: 5 MB of 20 MB reads "正在下载 25% · 5.0 / 20.0 MB".
        case 1: msg = tot > 0 ? "正在下载 " + (done * 100 / tot) + "% · " +
            mb(done) + " / " + mb(tot) + " MB" : "正在下载 " + mb(done) + " MB"; break;
        case 2:   msg = "正在校验…"; break;
        case 3:       msg = "下好了"; break;
        case 4: msg = "要先允许 GT远程 安装应用"; break;
        case 5:       msgColor = Ui.DG; msg = updater.error(); break;
        default: break;
        }
        status.setText(msg);
        status.setTextColor(msgColor);
        // An empty message, for example when idle, hides the status line completely.
        status.setVisibility(msg.isEmpty() ? GONE : VISIBLE);

        String p1, s1;
        switch (st) {
        case 1:
        case 2:  p1 = ""; s1 = ""; break;  // 下载中/校验中:无可点
        case 3:  p1 = "安装"; s1 = ""; break;
        case 4:  p1 = "去允许"; s1 = "浏览器下载"; break;
        case 5:  p1 = "重试"; s1 = "浏览器下载"; break;
        // Covers idle and any unknown state. In SETTINGS the idle card shows only the primary
        // button.
        default: p1 = "立即更新"; s1 = where == SETTINGS ? "" : "以后"; break;
        }
        // An empty label hides its button. When both labels are empty, as in states 1 and 2, the
        // whole row is hidden, so its top margin leaves no gap.
        primary.setText(p1);
        primary.setVisibility(p1.isEmpty() ? GONE : VISIBLE);
        secondary.setText(s1);
        secondary.setVisibility(s1.isEmpty() ? GONE : VISIBLE);
        ((View)primary.getParent()).setVisibility(p1.isEmpty() && s1.isEmpty() ? GONE : VISIBLE);
    }

    private static String mb(long b) {
        // Divides by 1048576 (2^20) and uses Locale.ROOT for a dot decimal, so 1572864 bytes gives
        // "1.5" on every device.
        return String.format(Locale.ROOT, "%.1f", b / 1048576.0);
    }

    private void onPrimary() {
        int st = updater.state();
        if (st == 3)
            updater.install(activity);
        else if (st == 4)
            updater.openPermission(activity);
        else
            updater.start(activity);   // 空闲 / 出错 等其它状态:开始(或重新)下载
    }

    private void onSecondary() {
        // 空闲时按钮是"以后":跳过这个版本;其它状态是"浏览器下载":打开下载页
        if (updater.state() == 0)
            updater.skip();
        else
            Updater.openPage(activity);
    }
}
