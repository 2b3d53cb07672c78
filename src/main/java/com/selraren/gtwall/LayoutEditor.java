/*
 * Builds the modal panels for editing an on-screen control layout: a key picker, a per-item editor
 * and a whole-layout settings panel, plus a wrapping container for key buttons. Each panel comes
 * from Sheet.panel as a three-element array of dialog, body column and action row, is filled with
 * views, then shown. Most edits are written straight into the passed GameLayout or Item and
 * reported through the caller's changed callback as they happen. The layout name is the exception
 * and is stored only when Done is pressed. Every key choice goes through pickKey, which hands an
 * int code to a callback.
 */
package com.selraren.gtwall;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * 键位编辑面板：选键、改键。
 */
final class LayoutEditor {

    /** 一个按钮最多几个键 */
    static final int MAX_KEYS = 4;

    /**
     * Holds only static helpers; the private constructor stops it being instantiated.
     */
    private LayoutEditor() {}

    /** 选一个键，把结果交给回调 */
    static void pickKey(Context c, String title, boolean canClear, IntConsumer onPick) {
        // Element 0 is the dialog, 1 the body column and 2 the action row.
        Object[] sheet = Sheet.panel(c, title);
        Dialog d = (Dialog) sheet[0];
        LinearLayout body = (LinearLayout) sheet[1];
        // Headings are matched to Keys.groups() by position, so the i-th heading names the i-th
        // key group, and reordering either side mislabels the sections.
        String[] groups = {"鼠标", "数字小键盘", "常用", "数字", "字母", "F 键", "其它"};
        List<List<Keys.Key>> all = Keys.groups();
        for (int i = 0; i < all.size(); i++) {
            Sheet.label(c, body, groups[i]);
            FlowLayout flow = new FlowLayout(c, Ui.dp(c, 6));
            for (Keys.Key k : all.get(i)) {
                TextView v = Ui.text(c, k.label, 14, Ui.TX);
                v.setGravity(Gravity.CENTER);
                v.setMinWidth(Ui.dp(c, 42));
                v.setPadding(Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8));
                Sheet.paintSegment(c, v, false);
                v.setTextColor(Ui.TX);
                // The sheet closes before the code is passed on, so one tap both chooses a key and
                // closes the picker.
                v.setOnClickListener(x -> { d.dismiss(); onPick.accept(k.code); });
                flow.addView(v);
            }
            body.addView(flow, Ui.lp(-1, -2));
        }
        LinearLayout actions = (LinearLayout) sheet[2];
        // The clear option reports code 0, which the editors treat as an empty slot or a removal.
        if (canClear) Sheet.action(c, actions, "不要这个键", false,
                x -> { d.dismiss(); onPick.accept(0); });
        // Cancel only closes, so onPick is not called.
        Sheet.action(c, actions, "取消", false, x -> d.dismiss());
        d.show();
    }

    /**
     * Filled chips show an existing key with normal text on the input background; unfilled ones
     * are transparent with accent text and a stronger border, and are used for the add chip.
     */
    private static TextView keyChip(Context c, String text, boolean filled) {
        TextView chip = Ui.text(c, text, 15, filled ? Ui.TX : Ui.AC);
        chip.setGravity(Gravity.CENTER);
        chip.setMinWidth(Ui.dp(c, 52));
        chip.setPadding(Ui.dp(c, 14), Ui.dp(c, 10), Ui.dp(c, 14), Ui.dp(c, 10));
        float r = Ui.dpf(c, 10);
        chip.setBackground(Ui.rounded(filled ? Ui.INPUT_BG : Color.TRANSPARENT,
                Ui.alpha(Ui.AC, filled ? 0.4f : 0.7f), r, Ui.dp(c, 1)));
        return chip;
    }

    /**
     * Builds one tappable slot showing keys[i], or a dash when the entry is 0 or i lies past the
     * array's end; picking a key writes it into keys[i] in place, refreshes the text, then runs
     * changed.
     */
    private static TextView keySlot(Context c, int[] keys, int i, boolean canClear, Runnable changed) {
        TextView v = Ui.text(c, "", 15, Ui.TX);
        v.setGravity(Gravity.CENTER);
        v.setPadding(Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10));
        v.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.AC, 0.4f),
                Ui.dpf(c, 10), Ui.dp(c, 1)));
        // bind rereads the array on every call, so the slot shows whatever the picker last stored.
        Runnable bind = () -> {
            int k = i < keys.length ? keys[i] : 0;
            v.setText(k == 0 ? "—" : Keys.name(k));
        };
        bind.run();
        v.setOnClickListener(x -> pickKey(c, "选键", canClear, code -> { keys[i] = code; bind.run(); changed.run(); }));
        return v;
    }

    /**
     * 编辑一个位置：改名、改键、改大小。
     *
     * 按键可以选多个，一起按下，例如 Ctrl+C、Shift+W。
     * 一个按钮最多 {@link #MAX_KEYS} 个键。
     */
    static void editItem(Context c, GameLayout.Item it, Runnable changed, Runnable delete) {
        boolean stick = "stick".equals(it.type);
        boolean wheel = "wheel".equals(it.type);
        // A mouse item is a plain button bound to exactly one code in -3..-1; only the panel title
        // depends on it, e.g. keys {-1} gives "鼠标" followed by Keys.name(-1).
        boolean mouse = !stick && !wheel && it.keys.length == 1 && it.keys[0] <= -1 && it.keys[0] >= -3;
        Object[] sheet = Sheet.panel(c, stick ? "摇杆"
                : wheel ? "滚轮"
                : mouse ? "鼠标" + Keys.name(it.keys[0]) : "按钮");
        Dialog d = (Dialog) sheet[0];
        LinearLayout body = (LinearLayout) sheet[1];

        if (stick) {
            // 摇杆四个键：上、左、下、右
            int[] arr = new int[4];
            // Copies the first four codes into a working array and pads with 0 when the item has
            // fewer, e.g. keys {87, 65} becomes {87, 65, 0, 0}.
            for (int i = 0; i < 4; i++) arr[i] = i < it.keys.length ? it.keys[i] : 0;
            Sheet.label(c, body, "上 / 左 / 下 / 右");
            LinearLayout row = Ui.row(c);
            for (int i = 0; i < 4; i++) {
                // Each slot edits the shared working array, then the whole array is cloned into
                // it.keys, so the item never holds the array the slots keep mutating.
                TextView v = keySlot(c, arr, i, true, () -> { it.keys = arr.clone(); changed.run(); });
                LinearLayout.LayoutParams lp = Ui.lp(0, -2, 1f);
                if (i > 0) lp.leftMargin = Ui.dp(c, 6);
                row.addView(v, lp);
            }
            body.addView(row, Ui.lp(-1, -2));
            Sheet.label(c, body, "预设");
            body.addView(Sheet.segmented(c, new String[]{"WASD", "方向键"}, -1, idx -> {
                // Preset codes are in up, left, down, right order, matching the slot row above.
                it.keys = idx == 0 ? new int[]{87, 65, 83, 68}
                        : new int[]{38, 37, 40, 39};
                System.arraycopy(it.keys, 0, arr, 0, 4);
                changed.run();
                // Slots only rebind when tapped, so the panel is closed and rebuilt to show the
                // preset keys.
                d.dismiss();
                editItem(c, it, changed, delete);
            }), Ui.lp(-1, -2));
        } else if (wheel) {
            Sheet.label(c, body, "上下滑动滚动，编辑时拖动摆放");
        } else {
            Sheet.label(c, body, "名字");
            EditText name = new EditText(c);
            name.setText(it.label);
            name.setTextColor(Ui.TX);
            name.setSingleLine(true);
            name.setInputType(InputType.TYPE_CLASS_TEXT);
            // Button labels are capped at six characters.
            name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            name.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.AC, 0.35f),
                    Ui.dpf(c, 10), Ui.dp(c, 1)));
            int pad = Ui.dp(c, 10);
            name.setPadding(pad, pad, pad, pad);
            name.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                // Each edit stores the trimmed text at once, so an all-space name becomes an empty
                // label.
                public void afterTextChanged(Editable s) { it.label = s.toString().trim(); changed.run(); }
            });
            body.addView(name, Ui.lp(-1, -2));

            // 按键组合：可增删
            List<Integer> keys = new java.util.ArrayList<>();
            // The working list starts from the item's codes with zeros and repeats dropped, e.g.
            // {17, 0, 17, 67} becomes [17, 67].
            for (int k : it.keys) if (k != 0 && !keys.contains(k)) keys.add(k);

            Sheet.label(c, body, "按键");
            FlowLayout chips = new FlowLayout(c, Ui.dp(c, 8));
            // The one-element array lets sync call refresh even though refresh is assigned after
            // it and itself refers to sync.
            Runnable[] refresh = new Runnable[1];
            // sync is the single commit path: it reorders the list, copies it into it.keys,
            // notifies, then rebuilds the chips.
            Runnable sync = () -> {
                // 修饰键排在前面
                java.util.List<Integer> sorted = new java.util.ArrayList<>();
                // Two passes keep the relative order within each group, e.g. [65, 16, 17] becomes
                // [16, 17, 65].
                for (int k : keys) if (isModifier(k)) sorted.add(k);
                for (int k : keys) if (!isModifier(k)) sorted.add(k);
                keys.clear();
                keys.addAll(sorted);
                int[] out = new int[keys.size()];
                for (int i = 0; i < out.length; i++) out[i] = keys.get(i);
                it.keys = out;
                changed.run();
                refresh[0].run();
            };
            refresh[0] = () -> {
                // Chips are rebuilt from scratch, so each listener captures an index that is valid
                // for the current list.
                chips.removeAllViews();
                for (int i = 0; i < keys.size(); i++) {
                    final int idx = i;
                    TextView chip = keyChip(c, Keys.name(keys.get(i)), true);
                    chip.setContentDescription("第 " + (i + 1) + " 个键");
                    // 点一下 = 换掉这个键
                    chip.setOnClickListener(x -> pickKey(c, "换一个键", keys.size() > 1, code -> {
                        if (code == 0) keys.remove(idx);
                        else if (!keys.contains(code)) keys.set(idx, code);
                        sync.run();
                    }));
                    chips.addView(chip);
                }
                // The add chip disappears once MAX_KEYS codes are held, which caps a combination
                // at four keys.
                if (keys.size() < MAX_KEYS) {
                    TextView add = keyChip(c, keys.isEmpty() ? "选键" : "＋", false);
                    add.setContentDescription("加一个键");
                    // Adding offers no clear option; a duplicate code is ignored, but sync still
                    // runs.
                    add.setOnClickListener(x -> pickKey(c, keys.isEmpty() ? "选键" : "加一个键（一起按）", false,
                            code -> { if (!keys.contains(code)) keys.add(code); sync.run(); }));
                    chips.addView(add);
                }
            };
            refresh[0].run();
            body.addView(chips, Ui.lp(-1, -2));

            LinearLayout.LayoutParams tp = Ui.lp(-1, -2);
            tp.topMargin = Ui.dp(c, 12);
            body.addView(Sheet.toggle(c, "点一下按住，再点松开", it.toggle,
                    b -> { it.toggle = b; changed.run(); }), tp);
            body.addView(Sheet.toggle(c, "按住拖动 = 转视角（瞄准）", it.aim,
                    b -> { it.aim = b; changed.run(); }), Ui.lp(-1, -2));
        }

        Sheet.label(c, body, "大小");
        // Sticks range from 90 to 220 and other items from 36 to 130; the stored float size is
        // rounded to set the slider's start.
        body.addView(Sheet.slider(c, stick ? 90 : 36, stick ? 220 : 130, Math.round(it.size),
                v -> "" + v, v -> { it.size = v; changed.run(); }), Ui.lp(-1, -2));

        LinearLayout actions = (LinearLayout) sheet[2];
        // Delete closes the panel before handing control to the caller's delete action.
        Sheet.action(c, actions, "删除", false, x -> { d.dismiss(); delete.run(); }).setTextColor(Ui.DG);
        // Done only closes, since every item edit was already committed when it was made.
        Sheet.action(c, actions, "完成", true, x -> d.dismiss());
        d.show();
    }

    /** 是不是修饰键（Ctrl、Alt、Shift、Win） */
    private static boolean isModifier(int code) {
        return code == 17 || code == 18 || code == 16 || code == 91;
    }

    // ==================== 配置面板 ====================

    /** 编辑一套键位的整体设置 */
    static void editLayout(Context c, GameLayout g, boolean canDelete, Runnable changed,
                           Runnable delete, Runnable reset) {
        Object[] sheet = Sheet.panel(c, "键位设置");
        Dialog d = (Dialog) sheet[0];
        LinearLayout body = (LinearLayout) sheet[1];

        Sheet.label(c, body, "名字");
        EditText name = new EditText(c);
        // The field is read only when Done is pressed; closing the panel any other way leaves
        // g.name unchanged.
        name.setText(g.name);
        name.setTextColor(Ui.TX);
        name.setSingleLine(true);
        // Layout names are capped at twelve characters.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        name.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.AC, 0.35f),
                Ui.dpf(c, 10), Ui.dp(c, 1)));
        int pad = Ui.dp(c, 10);
        name.setPadding(pad, pad, pad, pad);
        body.addView(name, Ui.lp(-1, -2));

        // 空白处拖动的四种方式
        Sheet.label(c, body, "空白处拖动");
        String[] lookKeys = {"auto", "rel", "rmb", "off"};
        // Finds the segment for the stored mode; an unrecognised or null value falls back to index
        // 0, auto.
        int li = 0; for (int i = 0; i < lookKeys.length; i++) if (lookKeys[i].equals(g.look)) li = i;
        body.addView(Sheet.segmented(c, new String[]{"自动", "转视角", "右键转", "拖鼠标"}, li,
                idx -> { g.look = lookKeys[idx]; changed.run(); }), Ui.lp(-1, -2));

        Sheet.label(c, body, "视角灵敏度");
        // Sensitivity is edited in tenths: slider values 3..60 map to 0.3..6.0, e.g. 1.5 starts
        // the slider at 15 and is labelled "1.5"; the ROOT locale keeps the decimal point a dot.
        body.addView(Sheet.slider(c, 3, 60, Math.round(g.sensitivity * 10), v -> String.format(java.util.Locale.ROOT, "%.1f", v / 10f),
                v -> { g.sensitivity = v / 10f; changed.run(); }), Ui.lp(-1, -2));

        Sheet.label(c, body, "按钮不透明度");
        // Opacity is held as a fraction and edited as a percentage from 20 to 100, e.g. 0.8
        // appears as 80%.
        body.addView(Sheet.slider(c, 20, 100, Math.round(g.opacity * 100), v -> v + "%",
                v -> { g.opacity = v / 100f; changed.run(); }), Ui.lp(-1, -2));

        LinearLayout.LayoutParams tp = Ui.lp(-1, -2); tp.topMargin = Ui.dp(c, 10);
        body.addView(Sheet.toggle(c, "点空白处 = 鼠标左键", g.tapClick,
                b -> { g.tapClick = b; changed.run(); }), tp);

        LinearLayout.LayoutParams fp = Ui.lp(-1, -2); fp.topMargin = Ui.dp(c, 10);
        body.addView(Sheet.toggle(c, "摇杆浮动", g.floatStick,
                b -> { g.floatStick = b; changed.run(); }), fp);

        LinearLayout actions = (LinearLayout) sheet[2];
        // Built-in layouts offer a reset instead of deletion; other layouts offer deletion only
        // when canDelete is true, and otherwise neither.
        boolean isDefault = GameLayout.builtin(g.id) != null;
        if (isDefault) {
            Sheet.action(c, actions, "恢复默认", false, x -> { d.dismiss(); reset.run(); });
        } else if (canDelete) {
            Sheet.action(c, actions, "删除这套", false, x -> { d.dismiss(); delete.run(); }).setTextColor(Ui.DG);
        }
        Sheet.action(c, actions, "完成", true, x -> {
            String n = name.getText().toString().trim();
            // A blank name is discarded and the previous one kept; changed runs either way.
            if (!n.isEmpty()) g.name = n;
            changed.run();
            d.dismiss();
        });
        d.show();
    }
    // ==================== 流式排版 ====================

    /** 放不下就换行 */
    static final class FlowLayout extends ViewGroup {
        /**
         * Pixel spacing used both between children in a row and between rows.
         */
        private final int gap;

        FlowLayout(Context c, int gap) { super(c); this.gap = gap; }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Width always equals the offered size, whatever the spec mode.
            int maxW = MeasureSpec.getSize(wSpec);
            int x = 0, y = 0, rowH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View cv = getChildAt(i);
                // Each child may be at most the full width and chooses its own height.
                cv.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // A child wraps only when it is not first in its row, so an over-wide child still
                // gets a row of its own; with width 100 and gap 6, children 40, 40, 40 sit at x 0
                // and 46, and the third needs 92 + 40 > 100, so it starts a new row.
                if (x > 0 && x + cv.getMeasuredWidth() > maxW) { x = 0; y += rowH + gap; rowH = 0; }
                x += cv.getMeasuredWidth() + gap;
                rowH = Math.max(rowH, cv.getMeasuredHeight());
            }
            // Height is the top of the last row plus its tallest child, and 0 with no children.
            setMeasuredDimension(maxW, y + rowH);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Repeats the wrap rule from onMeasure with the actual width so positions match the
            // measured height; the two loops must stay in step.
            int maxW = r - l;
            int x = 0, y = 0, rowH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View cv = getChildAt(i);
                if (x > 0 && x + cv.getMeasuredWidth() > maxW) { x = 0; y += rowH + gap; rowH = 0; }
                cv.layout(x, y, x + cv.getMeasuredWidth(), y + cv.getMeasuredHeight());
                x += cv.getMeasuredWidth() + gap;
                rowH = Math.max(rowH, cv.getMeasuredHeight());
            }
        }
    }
}
