/*
 * Builds centred modal dialogs and small form controls entirely in code. panel() is the shared
 * base: it creates the dialog, a rounded card with an optional title, a scrolling content column
 * and a right-aligned button row, registers the dialog in a weak list, sizes the window, and
 * returns those three pieces for the caller to fill before calling show(). info, confirm, input
 * and options are ready-made dialogs built this way, each dismissing before it invokes its
 * callback. label, segmented, slider and toggle return plain views that callers place inside any
 * layout.
 */
package com.selraren.gtwall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * 居中弹层：圆角 18dp 卡片、0.55 蒙层、内嵌 ScrollView 撑内容。
 */
final class Sheet {
    /** 当前打开的弹层（弱引用）。 */
    static final List<WeakReference<Dialog>> opened = new ArrayList<>();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Sheet() {}

    /** 返回 [Dialog, 内容列, 按钮行]。调用方往内容列加控件、往按钮行加动作。 */
    static Object[] panel(Context ctx, String title) {
        Dialog d = new Dialog(ctx) {
            @Override public void show() {
                // 宿主隐藏了导航栏时，先以不可聚焦方式显示，避免弹层抢焦点让系统栏重新出现；
                // 显示后把宿主的系统栏标志同步给弹层，再恢复可聚焦。
                Window w = getWindow();
                // A context that is not an Activity yields flags 0, so immersive is false and the
                // dialog shows the ordinary way.
                Window aw = ctx instanceof Activity ? ((Activity) ctx).getWindow() : null;
                int flags = aw == null ? 0 : aw.getDecorView().getSystemUiVisibility();
                boolean immersive = w != null && (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
                if (immersive) w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                super.show();
                if (immersive) {
                    w.getDecorView().setSystemUiVisibility(flags);
                    w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        };
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been added.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.column(ctx);
        int pad = Ui.dp(ctx, 20);
        root.setPadding(pad, pad, pad, Ui.dp(ctx, 14));
        // 描边 = LINE 按亮暗调透明度（浅色 α0.10 / 暗色 α0.22）
        root.setBackground(Ui.rounded(Ui.PANEL,
                Ui.alpha(Ui.LINE, Ui.light ? 0.10f : 0.22f), Ui.dpf(ctx, 18), Ui.dp(ctx, 1)));

        // A null or empty title adds no heading, and the top margin of the scroll area drops to 0
        // to match.
        if (title != null && !title.isEmpty()) {
            TextView t = Ui.text(ctx, title, 17, Ui.TX);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(t, Ui.lp(-1, -2));
        }

        ScrollView sv = new ScrollView(ctx);
        LinearLayout content = Ui.column(ctx);
        sv.addView(content, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams lpC = Ui.lp(-1, -2, 1f);
        lpC.topMargin = Ui.dp(ctx, title == null || title.isEmpty() ? 0 : 12);
        root.addView(sv, lpC);

        LinearLayout buttons = Ui.row(ctx);
        buttons.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        LinearLayout.LayoutParams lpB = Ui.lp(-1, -2);
        lpB.topMargin = Ui.dp(ctx, 14);
        root.addView(buttons, lpB);
        d.setContentView(root);

        // 清掉已关的旧弹层（防引用堆积），再登记本层。
        for (int i = opened.size() - 1; i >= 0; i--) {
            Dialog od = opened.get(i).get();
            if (od == null || !od.isShowing()) opened.remove(i);
        }
        opened.add(new WeakReference<>(d));

        Window win = d.getWindow();
        if (win != null) {
            // A transparent window background leaves the root's rounded drawable as the only
            // visible card.
            win.setBackgroundDrawable(new ColorDrawable(0));
            // Width is the screen width less a 32 margin, capped at 420: with widthPixels 1080 and
            // those two values coming to 96 and 1260, the card is 984 wide; height wraps its
            // content.
            int maxW = Math.min(ctx.getResources().getDisplayMetrics().widthPixels - Ui.dp(ctx, 32), Ui.dp(ctx, 420));
            win.setLayout(maxW, -2);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.dimAmount = 0.55f;
            win.setAttributes(lp);
        }
        // The order is fixed: index 0 is the Dialog, 1 the content column, 2 the button row, and
        // callers cast by position.
        return new Object[] { d, content, buttons };
    }

    /**
     * Appends a button with a 10 left margin; because the row has END gravity and buttons are
     * added in call order, the last one added sits at the far right, so confirm's OK ends up to
     * the right of cancel.
     */
    static TextView action(Context ctx, LinearLayout buttons, String label, boolean primary, View.OnClickListener r) {
        TextView b = Ui.button(ctx, label, primary);
        b.setTextSize(14);
        b.setOnClickListener(r);
        LinearLayout.LayoutParams lp = Ui.lp(-2, -2);
        lp.leftMargin = Ui.dp(ctx, 10);
        buttons.addView(b, lp);
        return b;
    }

    static void info(Context ctx, String title, String message) {
        Object[] P = panel(ctx, title);
        Dialog d = (Dialog) P[0];
        TextView msg = Ui.text(ctx, message, 14, Ui.TX2);
        msg.setLineSpacing(Ui.dpf(ctx, 4), 1.0f);
        ((LinearLayout) P[1]).addView(msg);
        // The single button only closes the dialog; there is no callback.
        action(ctx, (LinearLayout) P[2], "知道了", true, v -> d.dismiss());
        d.show();
    }

    static void confirm(Context ctx, String title, String message, String okLabel, boolean danger, Runnable onOk) {
        Object[] P = panel(ctx, title);
        Dialog d = (Dialog) P[0];
        if (message != null && !message.isEmpty()) {
            TextView msg = Ui.text(ctx, message, 14, Ui.TX2);
            msg.setLineSpacing(Ui.dpf(ctx, 4), 1.0f);
            ((LinearLayout) P[1]).addView(msg);
        }
        LinearLayout buttons = (LinearLayout) P[2];
        action(ctx, buttons, "取消", false, v -> d.dismiss());
        // A danger action is drawn as non-primary with the danger text colour; the dialog is
        // dismissed before onOk runs.
        TextView ok = action(ctx, buttons, okLabel, !danger, v -> { d.dismiss(); onOk.run(); });
        if (danger) ok.setTextColor(Ui.DG);
        d.show();
    }

    /** 单行输入。 */
    static void input(Context ctx, String title, String value, int maxLen, Consumer<String> onOk) {
        Object[] P = panel(ctx, title);
        Dialog d = (Dialog) P[0];
        EditText et = new EditText(ctx);
        et.setText(value);
        // Places the cursor after the preset text.
        et.setSelection(et.getText().length());
        et.setTextColor(Ui.TX);
        et.setTextSize(15);
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        // Installed after setText, so a preset value longer than maxLen stays whole and only later
        // edits are capped.
        et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
        int ep = Ui.dp(ctx, 12);
        et.setPadding(ep, ep, ep, ep);
        et.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.AC, 0.35f), Ui.dpf(ctx, 10), Ui.dp(ctx, 1)));
        ((LinearLayout) P[1]).addView(et, Ui.lp(-1, -2));
        LinearLayout buttons = (LinearLayout) P[2];
        action(ctx, buttons, "取消", false, v -> d.dismiss());
        // Passes the raw text untrimmed; the settings name row trims it itself.
        action(ctx, buttons, "确定", true, v -> { d.dismiss(); onOk.accept(et.getText().toString()); });
        Window w = d.getWindow();
        // The keyboard mode is set before show() so the keyboard opens with the dialog, and focus
        // is requested only once the window exists.
        if (w != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        d.show();
        et.requestFocus();
    }

    /** 单选列表。 */
    static void options(Context ctx, String title, String[] labels, int selected, IntConsumer onPick) {
        Object[] P = panel(ctx, title);
        Dialog d = (Dialog) P[0];
        LinearLayout content = (LinearLayout) P[1];
        // One tappable row per label; a selected index outside 0 to labels.length - 1 highlights
        // no row.
        for (int i = 0; i < labels.length; i++) {
            // Copied into an effectively final local so each click lambda captures its own row's
            // index.
            int idx = i;
            LinearLayout r = Ui.row(ctx);
            int rp = Ui.dp(ctx, 12);
            r.setPadding(rp, rp, rp, rp);
            r.setBackground(Ui.ripple(Ui.rounded(idx == selected ? Ui.alpha(Ui.AC, 0.14f) : 0, 0,
                    Ui.dpf(ctx, 10), 0), Ui.dpf(ctx, 10)));
            TextView t = Ui.text(ctx, labels[i], 15, idx == selected ? Ui.AC : Ui.TX);
            r.addView(t, Ui.lp(0, -2, 1f));
            if (idx == selected) {
                IconView ic = new IconView(ctx, "check"); ic.setColor(Ui.AC);
                r.addView(ic, Ui.lp(Ui.dp(ctx, 20), Ui.dp(ctx, 20)));
            }
            // Dismisses, then reports the index; tapping the row that is already selected still
            // calls onPick.
            r.setOnClickListener(v -> { d.dismiss(); onPick.accept(idx); });
            content.addView(r, Ui.lp(-1, -2));
        }
        action(ctx, (LinearLayout) P[2], "取消", false, v -> d.dismiss());
        d.show();
    }

    /** 控件上方的小标签。 */
    static TextView label(Context ctx, LinearLayout parent, String text) {
        // Adds the caption straight into parent with 14 above and 6 below, and returns it so its
        // text can be changed later.
        TextView t = Ui.text(ctx, text, 13, Ui.TX3);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.topMargin = Ui.dp(ctx, 14);
        lp.bottomMargin = Ui.dp(ctx, 6);
        parent.addView(t, lp);
        return t;
    }

    /** 分段选择器。 */
    static LinearLayout segmented(Context ctx, String[] labels, int selected, IntConsumer onPick) {
        LinearLayout row = Ui.row(ctx);
        // The array is shared by every click listener, so any tap can repaint all segments: the
        // tapped one on, the rest off.
        TextView[] segs = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            int idx = i;
            TextView s = Ui.text(ctx, labels[i], 14, Ui.TX);
            s.setGravity(Gravity.CENTER);
            int sp = Ui.dp(ctx, 9);
            s.setPadding(Ui.dp(ctx, 6), sp, Ui.dp(ctx, 6), sp);
            segs[i] = s;
            s.setOnClickListener(v -> {
                for (int j = 0; j < segs.length; j++) paintSegment(ctx, segs[j], j == idx);
                // Called even when the tapped segment was already selected.
                onPick.accept(idx);
            });
            // Initial paint; a selected value outside the label range leaves every segment off.
            paintSegment(ctx, s, idx == selected);
            LinearLayout.LayoutParams lp = Ui.lp(0, -2, 1f);
            if (i > 0) lp.leftMargin = Ui.dp(ctx, 6);
            row.addView(s, lp);
        }
        return row;
    }

    /**
     * Used by segmented() both for the first paint and for every repaint after a tap.
     */
    static void paintSegment(Context ctx, TextView s, boolean on) {
        float r = Ui.dpf(ctx, 10);
        s.setTextColor(on ? Ui.TX : Ui.TX2);
        s.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // 选中段用 GLASS_ON 底色，未选中段用 FILL 底色
        s.setBackground(Ui.rounded(on ? Ui.GLASS_ON : Ui.FILL, 0, r, 0));
    }

    /** 带实时数值读出的整数滑条。 */
    static LinearLayout slider(Context ctx, int min, int max, int value,
                               IntFunction<String> format, IntConsumer onChange) {
        LinearLayout row = Ui.row(ctx);
        SeekBar sb = new SeekBar(ctx);
        // SeekBar progress starts at 0, so the range is shifted by min: with min 10, max 50 and
        // value 30 the bar gets max 40 and progress 20, and a later progress of 25 reports 35.
        sb.setMax(max - min);
        sb.setProgress(value - min);
        sb.setProgressTintList(ColorStateList.valueOf(Ui.AC));
        sb.setThumbTintList(ColorStateList.valueOf(Ui.AC));
        TextView val = Ui.text(ctx, format.apply(value), 13, Ui.TX2);
        val.setGravity(Gravity.END);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // fromUser is ignored, so programmatic changes reach onChange too; the initial
            // setProgress above runs before the listener is attached and triggers nothing.
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                val.setText(format.apply(min + p));
                onChange.accept(min + p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        row.addView(sb, Ui.lp(0, -2, 1f));
        row.addView(val, Ui.lp(Ui.dp(ctx, 56), -2));
        return row;
    }

    /** 开关行：整行可点，内容描述含标签与开关状态。 */
    static LinearLayout toggle(Context ctx, String text, boolean value, Consumer<Boolean> onChange) {
        LinearLayout row = Ui.row(ctx);
        int rp = Ui.dp(ctx, 8);
        row.setPadding(0, rp, 0, rp);
        TextView t = Ui.text(ctx, text, 15, Ui.TX);
        row.addView(t, Ui.lp(0, -2, 1f));
        MinePage.Switch sw = new MinePage.Switch(ctx, value);
        row.addView(sw, Ui.lp(Ui.dp(ctx, 42), Ui.dp(ctx, 26)));
        // The content description carries the label plus the on or off state and is rewritten
        // after every tap.
        row.setContentDescription(text + (value ? "：开" : "：关"));
        row.setOnClickListener(v -> {
            // Flips the switch from its own current state, then reports the new state to onChange.
            sw.set(!sw.on);
            row.setContentDescription(text + (sw.on ? "：开" : "：关"));
            onChange.accept(sw.on);
        });
        return row;
    }
}
