package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/** 我的：头像昵称、设置、已接收文件、问题反馈、诊断、局域网直连、版本与更新、协议。 */
final class MinePage extends Page implements Feedback.Listener {

    private final Feedback feedback;
    private ProfileAvatar avatar;
    private TextView name, sub;
    /** 问题反馈行上的未读红点。 */
    private View dot;
    private UpdateCard update;

    MinePage(MainActivity a) {
        super(a);
        feedback = Feedback.get(a);
    }

    @Override boolean tab() { return true; }

    @Override
    View build() {
        MainActivity ctx = activity;
        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout body = Ui.column(ctx);
        body.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 24), Ui.dp(ctx, 16), Ui.dp(ctx, 28));
        sv.addView(body, new FrameLayout.LayoutParams(-1, -2));

        // —— 头像 + 昵称：已登录进个人资料，没登录去登录 ——
        LinearLayout head = Ui.row(ctx);
        head.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 8), Ui.dp(ctx, 4), Ui.dp(ctx, 16));
        avatar = new ProfileAvatar(ctx);
        head.addView(avatar, Ui.lp(Ui.dp(ctx, 60), Ui.dp(ctx, 60)));
        LinearLayout names = Ui.column(ctx);
        names.setPadding(Ui.dp(ctx, 14), 0, 0, 0);
        name = Ui.text(ctx, "", 20, Ui.TX);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        names.addView(name, Ui.lp(-1, -2));
        sub = Ui.text(ctx, "", 13, Ui.TX3);
        names.addView(sub, Ui.lp(-1, -2));
        head.addView(names, Ui.lp(0, -2, 1f));
        head.setBackground(Ui.ripple(Ui.rounded(0, 0, Ui.dpf(ctx, 16), 0), Ui.dpf(ctx, 16)));
        head.setOnClickListener(v -> activity.open(wall.loggedIn() ? new ProfilePage(activity) : new LoginEntryPage(activity)));
        body.addView(head, Ui.lp(-1, -2));

        LinearLayout grpA = Ui.group(ctx);
        body.addView(grpA, Ui.lp(-1, -2));
        grpA.addView(row("settings", "设置", () -> activity.open(new SettingsPage(activity))), Ui.lp(-1, -2));
        grpA.addView(Ui.menuDivider(ctx));
        grpA.addView(row("download", "已接收文件", () -> activity.open(new ReceivedPage(activity))), Ui.lp(-1, -2));
        grpA.addView(Ui.menuDivider(ctx));
        LinearLayout chat = row("chat", "问题反馈", () -> activity.open(wall.loggedIn() ? new FeedbackPage(activity) : new LoginEntryPage(activity)));
        dot = new View(ctx);
        dot.setBackground(Ui.rounded(Ui.DG, 0, Ui.dpf(ctx, 4), 0));
        LinearLayout.LayoutParams dl = Ui.lp(Ui.dp(ctx, 8), Ui.dp(ctx, 8));
        dl.rightMargin = Ui.dp(ctx, 6);
        chat.addView(dot, chat.getChildCount() - 1, dl);
        grpA.addView(chat, Ui.lp(-1, -2));
        grpA.addView(Ui.menuDivider(ctx));
        grpA.addView(row("upload", "上传诊断信息", () -> {
            if (!wall.loggedIn()) { activity.open(new LoginEntryPage(activity)); return; }
            DiagFeed.get(activity).refreshMe();
            DiagDialog.open(activity);
        }), Ui.lp(-1, -2));
        grpA.addView(Ui.menuDivider(ctx));
        grpA.addView(row("wifi", "局域网直连", () -> activity.open(new LanPage(activity))), Ui.lp(-1, -2));

        // —— 版本与更新：点一下检查，有新版本就展开更新卡片 ——
        body.addView(Ui.groupTitle(ctx, "关于"), Ui.lp(-1, -2));
        LinearLayout grpB = Ui.group(ctx);
        body.addView(grpB, Ui.lp(-1, -2));
        LinearLayout version = Ui.menuRow(ctx, "info", "版本", Config.VERSION_NAME, true);
        update = new UpdateCard(activity, UpdateCard.SETTINGS);
        version.setOnClickListener(v -> { Updater.get(activity).check(); update.toggle(); });
        grpB.addView(version, Ui.lp(-1, -2));
        LinearLayout.LayoutParams ul = Ui.lp(-1, -2);   // 卡片自己不留边，左右对齐上面的行
        ul.leftMargin = ul.rightMargin = Ui.dp(ctx, 14);
        ul.bottomMargin = Ui.dp(ctx, 12);
        grpB.addView(update, ul);
        grpB.addView(Ui.menuDivider(ctx));
        grpB.addView(row("file", Agreements.LICENSE.title, () -> activity.open(new AgreementPage(activity, Agreements.LICENSE))), Ui.lp(-1, -2));
        grpB.addView(Ui.menuDivider(ctx));
        grpB.addView(row("shield", Agreements.PRIVACY.title, () -> activity.open(new AgreementPage(activity, Agreements.PRIVACY))), Ui.lp(-1, -2));
        grpB.addView(Ui.menuDivider(ctx));
        grpB.addView(row("user", Agreements.CHILD.title, () -> activity.open(new AgreementPage(activity, Agreements.CHILD))), Ui.lp(-1, -2));
        return sv;
    }

    private LinearLayout row(String icon, String label, Runnable onTap) {
        LinearLayout r = Ui.menuRow(activity, icon, label, "", true);
        r.setOnClickListener(v -> onTap.run());
        return r;
    }

    @Override void onShow() {
        activity.setFullscreen(false);
        activity.keepScreenOn(false);
        feedback.addListener(this);
        refresh();
    }

    @Override void onHide() { feedback.removeListener(this); }

    @Override void onWallChanged() { refresh(); }

    @Override public void onFeedbackChanged() { activity.runOnUiThread(this::refresh); }

    private void refresh() {
        if (name == null) return;
        boolean in = wall.loggedIn();
        avatar.update(feedback.profile(), wall.nickname());
        name.setText(in ? feedback.profile().optString("nickname", wall.nickname()) : "登录 / 注册");
        sub.setText(in ? "个人资料" : "登录后可以看到账号下的电脑");
        dot.setVisibility(feedback.unread() > 0 ? View.VISIBLE : View.GONE);
    }

    /** 图标 + 文字 + 开关的一行；点整行切换，onChange 拿到新值。 */
    static LinearLayout switchRow(Context ctx, String icon, String label, boolean value, Consumer<Boolean> onChange) {
        LinearLayout row = Ui.row(ctx);
        int p = Ui.dp(ctx, 14);
        row.setPadding(p, Ui.dp(ctx, 12), p, Ui.dp(ctx, 12));
        IconView iv = new IconView(ctx, icon);
        iv.setColor(Ui.TX2);
        row.addView(iv, Ui.lp(Ui.dp(ctx, 22), Ui.dp(ctx, 22)));
        TextView t = Ui.text(ctx, label, 15, Ui.TX);
        t.setPadding(Ui.dp(ctx, 12), 0, 0, 0);
        row.addView(t, Ui.lp(0, -2, 1f));
        Switch sw = new Switch(ctx, value);
        row.addView(sw, Ui.lp(Ui.dp(ctx, 42), Ui.dp(ctx, 26)));
        row.setContentDescription(label + (value ? "：开" : "：关"));
        row.setBackground(Ui.ripple(Ui.rounded(0, 0, 0, 0), 0));
        row.setOnClickListener(v -> {
            sw.set(!sw.on);
            row.setContentDescription(label + (sw.on ? "：开" : "：关"));
            onChange.accept(sw.on);
        });
        return row;
    }

    /** 只画的开关：开时强调色轨道，关时灰轨道；点击由所在的行处理。 */
    static final class Switch extends View {
        boolean on;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Switch(Context ctx, boolean on) {
            super(ctx);
            this.on = on;
        }

        void set(boolean on) { this.on = on; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), r = h / 2f;
            paint.setColor(on ? Ui.AC : Ui.alpha(Ui.TX3, 0.35f));
            canvas.drawRoundRect(0, 0, w, h, r, r, paint);
            paint.setColor(0xFFFFFFFF);
            float inset = h * 0.12f;
            canvas.drawCircle(on ? w - r : r, r, r - inset, paint);
        }
    }
}
