/*
 * Builds the settings screen as a top bar over a scrolling body with three groups: appearance and
 * device name, two switches for controlling the computer, and a logout button shown only when
 * logged in. The name and theme rows are kept as fields so refresh() can rewrite their value text
 * from wall and activity whenever the page is shown or wall reports a change. Edits go through
 * Sheet dialogs. Renaming and logout run on background threads, and rename posts its result back
 * to the UI thread.
 */
package com.selraren.gtwall;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 设置：通用、控制电脑时、退出登录。 */
final class SettingsPage extends Page {

    /**
     * Null until build() runs; refresh() tests it so it does nothing when the views do not exist
     * yet.
     */
    private LinearLayout nameRow;
    private LinearLayout themeRow;

    SettingsPage(MainActivity a) { super(a); }

    @Override
    View build() {
        MainActivity ctx = activity;
        LinearLayout root = Ui.column(ctx);

        root.addView(Ui.topBar(ctx, "设置", v -> activity.goBack()), Ui.lp(-1, -2));

        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout body = Ui.column(ctx);
        body.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), Ui.dp(ctx, 28));
        sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, Ui.lp(-1, 0, 1f));

        // —— 通用 ——
        body.addView(Ui.groupTitle(ctx, "通用"), Ui.lp(-1, -2));
        LinearLayout grpA = Ui.group(ctx);
        body.addView(grpA, Ui.lp(-1, -2));

        themeRow = Ui.menuRow(ctx, "palette", "外观", "", true);
        themeRow.setOnClickListener(v -> pickTheme());
        grpA.addView(themeRow, Ui.lp(-1, -2));

        grpA.addView(Ui.menuDivider(ctx));
        nameRow = Ui.menuRow(ctx, "devices", "本机名字", "", true);
        // Input that is blank after trimming is ignored; otherwise the row shows the trimmed name
        // at once, before the rename finishes.
        nameRow.setOnClickListener(v -> Sheet.input(activity, "本机名字", wall.deviceName(), 32, name -> {
            if (name.trim().isEmpty()) return;
            Ui.rowValue(nameRow).setText(name.trim());
            // The rename runs on its own named thread and returns through runOnUiThread, since
            // views may only be touched there; refresh() then rereads wall.deviceName(), so the
            // row ends up with the stored name whether rename succeeded or returned an error
            // string.
            new Thread(() -> {
                String err = wall.rename(name);
                activity.runOnUiThread(() -> { if (err != null) Ui.toast(activity, err); refresh(); });
            }, "gtwall-rename").start();
        }));
        grpA.addView(nameRow, Ui.lp(-1, -2));

        // —— 控制电脑时 ——
        body.addView(Ui.groupTitle(ctx, "控制电脑时"), Ui.lp(-1, -2));
        LinearLayout grpC = Ui.group(ctx);
        body.addView(grpC, Ui.lp(-1, -2));

        // Defaults to on when the key is absent; after saving, wall.refreshClipWant() is called so
        // the new preference takes effect without reopening the page.
        grpC.addView(MinePage.switchRow(ctx, "clipboard", "共享剪贴板", wall.store.bool("clipboard", true), on -> {
            wall.store.put("clipboard", on);
            wall.refreshClipWant();
        }), Ui.lp(-1, -2));
        grpC.addView(Ui.menuDivider(ctx));
        grpC.addView(MinePage.switchRow(ctx, "keyboard", "输入框自动弹键盘",
                wall.store.bool("autoKeyboard", true),
                on -> wall.store.put("autoKeyboard", on)), Ui.lp(-1, -2));

        // —— 账号（已登录才出现）——
        LinearLayout grpLogout = Ui.group(ctx);
        LinearLayout.LayoutParams lpLogout = Ui.lp(-1, -2); lpLogout.topMargin = Ui.dp(ctx, 24);
        body.addView(grpLogout, lpLogout);
        // Visibility is decided once per build(); refresh() only updates texts, so a login change
        // does not show or hide this group until the page is rebuilt.
        grpLogout.setVisibility(wall.loggedIn() ? View.VISIBLE : View.GONE);
        TextView logout = Ui.text(ctx, "退出登录", 16, Ui.DG);
        logout.setGravity(Gravity.CENTER);
        logout.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        logout.setMinHeight(Ui.dp(ctx, 56));
        logout.setBackground(Ui.ripple(new ColorDrawable(0), 0));
        logout.setClickable(true);
        // Marked as danger, so the confirm button uses the danger colour; logout itself runs on a
        // fresh thread after the dialog has been dismissed.
        logout.setOnClickListener(v -> Sheet.confirm(activity, "退出登录？", "再用要重新扫码", "退出", true,
                () -> new Thread(wall::logout).start()));
        grpLogout.addView(logout, Ui.lp(-1, -2));

        return root;
    }

    private void pickTheme() {
        String[] vals = { "light", "dark", "system" };
        String cur = activity.themePref();
        // Maps the stored preference to an option index: "dark" gives 1, "system" gives 2,
        // anything else including null gives 0; vals keeps the same order so the picked index maps
        // straight back to the value to store.
        int sel = "dark".equals(cur) ? 1 : ("system".equals(cur) ? 2 : 0);
        Sheet.options(activity, "外观", new String[] { "浅色", "深色（潮汐）", "跟随系统" }, sel, which -> activity.setThemePref(vals[which]));
    }

    /**
     * Uses the same fallback as pickTheme(): an unknown or null value is labelled as light.
     */
    static String themeLabel(String p) {
        return "dark".equals(p) ? "深色" : ("system".equals(p) ? "跟随系统" : "浅色");
    }

    /**
     * Turns off fullscreen and keep-screen-on every time the page is shown, then syncs the row
     * values.
     */
    @Override void onShow() {
        activity.setFullscreen(false);
        activity.keepScreenOn(false);
        refresh();
    }

    @Override void onWallChanged() { refresh(); }

    private void refresh() {
        if (nameRow == null) return;
        Ui.rowValue(nameRow).setText(wall.deviceName());
        Ui.rowValue(themeRow).setText(themeLabel(activity.themePref()));
    }
}
