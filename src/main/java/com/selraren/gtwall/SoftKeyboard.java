/*
 * Builds a floating keyboard that sends key presses and text to a remote computer through input.
 * It has a draggable button bar, a panel with a shortcut-key page and a PC keyboard page, and an
 * invisible Catcher view that holds the phone IME's input connection. Catcher turns IME edits into
 * press calls (single keys, with any latched modifiers applied and then cleared) or typeText calls
 * (whole strings). show, hide, setPage and setImeHeight decide when the IME is shown and when the
 * whole keyboard closes, and placeSelf lifts the view above the IME. The bar position barFx and
 * the English/Chinese mode are saved in store under keys built from did.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.SurroundingText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// 悬浮键盘：一条可左右拖动的按钮条，加上快捷键页和电脑键盘页。
// 手机输入法打的字经 Catcher 转成按键（英文）或整段文字（中文）发给电脑。
// 这里发出去的键码都是电脑端的虚拟键码（Ctrl=17、Alt=18、Shift=16、Win=91、退格=8、回车=13……）。

final class SoftKeyboard extends LinearLayout implements PcKeyboard.Host {

    /**
     * Height of the bar in dp. The bar row is BAR_DP + BAR_GAP_DP tall, so the bar sits at the top
     * of the row with the gap below it.
     */
    static final int BAR_DP = 36;
    static final int BAR_GAP_DP = 6;
    /**
     * The three page names. setPage maps any other value to PAGE_IME.
     */
    static final String PAGE_IME = "ime", PAGE_KEYS = "keys", PAGE_PC = "pc";
    /**
     * Saved under "kbType:" + did. Only this exact string turns on English mode when the view is
     * built; any other stored value means Chinese mode.
     */
    static final String TYPE_ASCII = "ascii";
    static final String TYPE_NORMAL = "normal";

    private final Store store;
    private final String did;
    private final Input input;
    private final Catcher catcher;
    private final Bar bar;
    private final TextView typeView, preview, badge;
    private final BarButton keysBtn, pcBtn;
    private final BarRow barRow;       // 全宽行：条在这里左右浮动
    private final FrameLayout panel; // 面板：快捷键横滑 / 电脑键盘叠放切换
    private final HorizontalScrollView keysPage;
    private final LinearLayout keysGrid;
    private final PcKeyboard pcPage;
    /**
     * True in English mode, where IME text is diffed and sent as single key presses. False sends
     * finished text as whole strings and only previews the composition locally.
     */
    private boolean ascii;
    /**
     * Bar position as a fraction of its horizontal travel: 0 is against the left safe edge, 1
     * against the right. The drag code and debugBar clamp it to [0,1].
     */
    private float barFx;
    private String page = PAGE_IME;
    /**
     * Key codes of the locked modifiers, in the order they were locked. onModifier toggles them,
     * so a code never appears twice. press applies them to the next key and then empties the list.
     */
    private final List<Integer> latched = new ArrayList<>();
    /**
     * Modifier cells on the shortcut page, each tagged with its key code. The list is cleared and
     * refilled whenever the grid is rebuilt.
     */
    private final List<TextView> modifierViews = new ArrayList<>();
    /**
     * Size signature "keyW x rowH" of the last built grid. An empty value forces the next
     * buildKeys call to rebuild.
     */
    private String keysSig = "";

    SoftKeyboard(Context c, Input input, Store store, String did) {
        super(c);
        this.input = input;
        this.store = store;
        // A null did becomes an empty string, so the store keys below are always built from a
        // string.
        this.did = did == null ? "" : did;
        ascii = TYPE_ASCII.equals(store.str("kbType:" + this.did, TYPE_NORMAL));
        // A missing or unparsable saved position falls back to 1, which puts the bar against the
        // right edge.
        barFx = parseFx(store.str("kbBar:" + this.did, ""));
        setOrientation(VERTICAL);
        setClickable(false);
        setClipChildren(false);

        barRow = new BarRow(c);
        bar = new Bar(c);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(c, 3);
        bar.setPadding(pad, 0, pad, 0);
        bar.setBackground(Ui.rounded(0xf00a0a0a, 0x1affffff, Ui.dpf(c, 18), Ui.dp(c, 1)));

        // The hide button closes the whole keyboard, not only the IME.
        bar.addView(new BarButton(c, "keyboard-hide", "收起键盘", this::hide));
        typeView = Ui.text(c, "", 13, Ui.TX);
        typeView.setGravity(Gravity.CENTER);
        typeView.setSingleLine(true);
        typeView.setPadding(Ui.dp(c, 8), 0, Ui.dp(c, 8), 0);
        typeView.setContentDescription("中英切换");
        typeView.setBackground(Ui.ripple(Ui.rounded(0, 0, Ui.dpf(c, 15), 0), Ui.dpf(c, 15)));
        // Tapping the mode label flips between English and Chinese through setAscii, which also
        // saves the choice and restarts the IME.
        typeView.setOnClickListener(v -> setAscii(!ascii));
        bar.addView(typeView, Ui.lp(WRAP_CONTENT, Ui.dp(c, 30)));

        keysBtn = new BarButton(c, "command", "快捷键", () -> togglePage(PAGE_KEYS));
        bar.addView(keysBtn);
        pcBtn = new BarButton(c, "keyboard", "电脑键盘", () -> togglePage(PAGE_PC));
        bar.addView(pcBtn);
        // 显示当前锁住的修饰键，点一下全部放开
        badge = Ui.text(c, "", 11, Ui.TX);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setSingleLine(true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(Ui.dp(c, 7), 0, Ui.dp(c, 7), 0);
        badge.setBackground(Ui.rounded(Ui.GLASS_ON, 0, Ui.dpf(c, 9), 0));
        badge.setContentDescription("锁定的键");
        badge.setOnClickListener(v -> { latched.clear(); paintModifiers(); });
        LinearLayout.LayoutParams bp = Ui.lp(WRAP_CONTENT, Ui.dp(c, 20));
        bp.leftMargin = Ui.dp(c, 2);
        bp.rightMargin = Ui.dp(c, 4);
        bar.addView(badge, bp);
        badge.setVisibility(GONE);

        // 中文模式下正在拼写的内容预览
        preview = Ui.text(c, "", 14, Ui.TX);
        preview.setSingleLine(true);
        preview.setEllipsize(TextUtils.TruncateAt.START);
        preview.setMaxWidth(Ui.dp(c, 150));
        preview.setPadding(Ui.dp(c, 10), 0, Ui.dp(c, 12), 0);
        preview.setGravity(Gravity.CENTER_VERTICAL);
        // The preview background is only the left divider drawn by sideLine.
        preview.setBackground(new LayerDrawable(new Drawable[]{ sideLine(c) }));
        bar.addView(preview, Ui.lp(WRAP_CONTENT, Ui.dp(c, 22)));
        preview.setVisibility(GONE);
        // The bar wraps its content, so its width changes as the badge or preview appears.
        // BarRow.placeBar then sets its X.
        barRow.addView(bar, new FrameLayout.LayoutParams(WRAP_CONTENT,
                Ui.dp(c, BAR_DP)));
        addView(barRow, Ui.lp(MATCH_PARENT, Ui.dp(c, BAR_DP + BAR_GAP_DP)));

        panel = new FrameLayout(c);
        panel.setBackground(Ui.rounded(0xf70a0a0a, 0x1affffff, Ui.dpf(c, 20), Ui.dp(c, 1)));
        // 面板吃掉触摸，不让点穿到下面
        panel.setClickable(true);
        keysPage = new HorizontalScrollView(c);
        keysPage.setHorizontalScrollBarEnabled(false);
        keysPage.setOverScrollMode(OVER_SCROLL_NEVER);
        keysGrid = Ui.column(c);
        keysPage.addView(keysGrid, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        panel.addView(keysPage, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The PC keyboard gets this view as its Host, so its keys go through onKey, onModifier and
        // latched and share the same modifier list.
        pcPage = new PcKeyboard(c, this);
        pcPage.setPadding(Ui.dp(c, 4), Ui.dp(c, 5), Ui.dp(c, 4), Ui.dp(c, 5));
        panel.addView(pcPage, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addView(panel, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        catcher = new Catcher(c);
        // A 1x1 view is big enough to take focus and an IME connection while staying practically
        // invisible.
        addView(catcher, Ui.lp(1, 1));
        // Paints the initial page and modifier state. The shortcut grid itself is built later, in
        // onMeasure, once a width is known.
        paintPage();
        paintModifiers();
    }

    // 预览左侧的 1dp 分隔线
    private static Drawable sideLine(Context c) {
        // An InsetDrawable with zero insets whose draw paints only a strip at the left edge of its
        // bounds. The strip is 1dp wide and never less than 1px, so the rest of the preview stays
        // unfilled.
        GradientDrawable line = new GradientDrawable();
        line.setColor(0x1affffff);
        return new InsetDrawable(line, 0, 0, 0, 0) {
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                line.setBounds(b.left, b.top, b.left + Math.max(1, Ui.dp(c, 1)), b.bottom);
                line.draw(canvas);
            }
        };
    }

    /**
     * Empty gives 1, numbers are clamped to [0,1] (for example "1.7" gives 1 and "-0.2" gives 0),
     * and anything unparsable gives 1.
     */
    private static float parseFx(String s) {
        try { return s.isEmpty() ? 1f : Math.max(0f, Math.min(1f, Float.parseFloat(s))); }
        catch (NumberFormatException e) { return 1f; }
    }

    /**
     * Sizes keys so about 14 key widths plus side padding, four group gaps and nine small gaps fit
     * in availW, clamped between 40dp and 64dp. For example, with pad, group and gap at 6, 10 and
     * 5 in the same units as availW and availW at 800, keyW = (800-12-40-45)/14 ≈ 50.2, which
     * rounds to 50.
     */
    private void buildKeys(int availW) {
        Context c = getContext();
        boolean land = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int gap = Ui.dp(c, 5), group = Ui.dp(c, 10), pad = Ui.dp(c, 6);
        int keyW = Math.round(Math.max(Ui.dpf(c, 40),
                Math.min(Ui.dpf(c, 64), (availW - pad * 2 - group * 4 - gap * 9) / 14f)));
        // Rows are shorter in landscape, where vertical space is scarce.
        int rowH = Ui.dp(c, land ? 34 : 42);

        // 三行键的总高不超过屏高的 35%
        int maxPanel = Math.round(getResources().getDisplayMetrics().heightPixels * 0.35f);
        int padV = Ui.dp(c, 6);
        // Rows shrink to fit the cap but never below 28dp, so on a very short screen the three
        // rows can still pass 35%. For example, heightPixels 1000 gives maxPanel 350.
        if (rowH * 3 + gap * 2 + padV * 2 > maxPanel)
            rowH = Math.max(Ui.dp(c, 28), (maxPanel - gap * 2 - padV * 2) / 3);

        String sig = keyW + "x" + rowH; // 尺寸没变就不重建
        // Also skips the rebuild on every measure pass after the first, since onMeasure calls this
        // each time.
        if (sig.equals(keysSig)) return;
        keysSig = sig;
        keysGrid.removeAllViews();
        // Clears the old modifier cells together with their views, so paintModifiers only touches
        // cells that are on screen.
        modifierViews.clear();
        keysGrid.setPadding(pad, padV, pad, padV);
        // Keys are added one column group at a time. Inside each group every row gets the same
        // widths, so the groups line up in columns across the three rows.
        LinearLayout[] rows = new LinearLayout[3];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Ui.row(c);
            LinearLayout.LayoutParams rp = Ui.lp(WRAP_CONTENT, rowH);
            if (i > 0) rp.topMargin = gap;
            keysGrid.addView(rows[i], rp);
        }
        // 修饰键：按一下锁住，和下一个键一起发
        group(rows, group, gap);
        modifier(rows[0], "Ctrl", 17, keyW * 1.2f, gap);
        modifier(rows[0], "Alt", 18, keyW * 1.2f, gap);
        modifier(rows[1], "Shift", 16, keyW * 1.2f, gap);
        modifier(rows[1], "Win", 91, keyW * 1.2f, gap);
        key(rows[2], "Esc", 27, keyW * 1.2f, gap);
        key(rows[2], "Tab", 9, keyW * 1.2f, gap);
        group(rows, group, gap);
        key(rows[0], "Home", 36, keyW, gap);
        key(rows[0], "↑", 38, keyW, gap);
        key(rows[0], "End", 35, keyW, gap);
        key(rows[1], "←", 37, keyW, gap);
        key(rows[1], "↓", 40, keyW, gap);
        key(rows[1], "→", 39, keyW, gap);
        key(rows[2], "PgUp", 33, keyW, gap);
        key(rows[2], "Del", 46, keyW, gap);
        key(rows[2], "PgDn", 34, keyW, gap);
        group(rows, group, gap);
        // Combos send their own modifiers (17 is Ctrl) with the key and leave the latched
        // modifiers as they are.
        combo(rows[0], "复制", 67, keyW * 1.3f, gap, 17);
        // Paste sends no key code. It only updates lastKeyAt and asks input to paste the phone
        // clipboard, and held is left unchanged.
        cell(rows[0], "粘贴", keyW * 1.3f, gap).setOnClickListener(v -> {
            lastKeyAt = System.currentTimeMillis();
            input.pastePhoneClipboard();
        });
        combo(rows[1], "撤销", 90, keyW * 1.3f, gap, 17);
        combo(rows[1], "全选", 65, keyW * 1.3f, gap, 17);
        key(rows[2], "退格", 8, keyW * 1.3f, gap);
        key(rows[2], "回车", 13, keyW * 1.3f, gap);
        // F1-F12，每行四个
        group(rows, group, gap);
        // (f-1)/4 puts F1-F4 on row 0, F5-F8 on row 1 and F9-F12 on row 2. 111 + f gives codes 112
        // to 123.
        for (int f = 1; f <= 12; f++)
            key(rows[(f - 1) / 4], "F" + f, 111 + f, keyW, gap);
        group(rows, group, gap);
        // Alt (18) with Tab (9). The next entry sends 27 with both Ctrl (17) and Shift (16).
        combo(rows[0], "切窗口", 9, keyW * 2f, gap, 18);
        combo(rows[1], "任务管理器", 27, keyW * 2f, gap, 17, 16);
        key(rows[2], "空格", 32, keyW * 2f, gap);
        // Rebuilt modifier cells start unlatched, so they are repainted from the current latched
        // list.
        paintModifiers();
    }

    // 在每个非空行末尾加一段组间距
    private static void group(LinearLayout[] rows, int big, int small) {
        for (LinearLayout r : rows) {
            if (r.getChildCount() == 0) continue;
            r.addView(new View(r.getContext()), Ui.lp(big - small, 1));
        }
    }

    /**
     * Pending composition is flushed while the old mode is still set. In English mode that only
     * drops it, because it was already typed. restartInput makes the IME call
     * onCreateInputConnection again, which reads the new ascii value through fillEditorInfo.
     */
    void setAscii(boolean v) {
        if (v == ascii) return;
        catcher.commitComposing();
        ascii = v;
        store.put("kbType:" + did, v ? TYPE_ASCII : TYPE_NORMAL);
        paintPage();
        // inputType 变了，输入法要重新连接才认
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.restartInput(catcher);
    }

    String typeName() { return ascii ? TYPE_ASCII : TYPE_NORMAL; }

    String page() { return page; }

    /**
     * Tapping the button of the page already shown goes back to the IME page.
     */
    private void togglePage(String p) { setPage(p.equals(page) ? PAGE_IME : p); }

    /**
     * Leaving the IME page first sends any pending composition, because the IME is about to be
     * hidden. While the keyboard is closed only the page field and its painting change.
     */
    void setPage(String p) {
        if (!PAGE_KEYS.equals(p) && !PAGE_PC.equals(p)) p = PAGE_IME;
        if (p.equals(page)) return;
        if (!PAGE_IME.equals(p)) catcher.commitComposing();
        page = p;
        paintPage();
        if (!open) return;
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // imeSeen is reset so that a zero IME height reported before the IME reappears does not
        // schedule imeGone.
        if (PAGE_IME.equals(page)) { imeSeen = false; showIme(false); }
        else imm.hideSoftInputFromWindow(catcher.getWindowToken(), 0);
        // On a panel page the bottom margin drops to 0, because the IME is no longer underneath.
        placeSelf();
    }

    /**
     * The panel is visible only on the keys or PC page. In "中 EN", index 0..1 is the Chinese mark
     * and 2..4 is "EN". The active one gets full color and bold, the other the dimmed color.
     */
    private void paintPage() {
        boolean keys = PAGE_KEYS.equals(page), pc = PAGE_PC.equals(page);
        keysBtn.setActive(keys);
        pcBtn.setActive(pc);
        keysPage.setVisibility(keys ? VISIBLE : GONE);
        pcPage.setVisibility(pc ? VISIBLE : GONE);
        panel.setVisibility(keys || pc ? VISIBLE : GONE);
        // 当前模式的字加粗加亮，另一个变暗
        SpannableString s = new SpannableString("中 EN");
        int dim = Ui.alpha(Ui.TX2, 0.55f);
        s.setSpan(new ForegroundColorSpan(ascii ? dim : Ui.TX),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(ascii ? Ui.TX : dim),
                2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.BOLD),
                ascii ? 2 : 0, ascii ? 4 : 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        typeView.setText(s);
    }

    // 是否是自动弹出的（不是用户主动打开）
    private boolean auto;

    // 最近一次发键的时间
    private long lastKeyAt;

    boolean autoOpened() { return open && auto; }

    long lastKeyAt() { return lastKeyAt; }

    /**
     * Builds one fixed-width cell filling the row height. Every cell except the first in its row
     * gets a gap-wide left margin. The caller attaches the listener to the returned view.
     */
    private TextView cell(LinearLayout row, String label, float w, int gap) {
        TextView k = Ui.text(getContext(), label, 13, Ui.TX);
        k.setGravity(Gravity.CENTER);
        k.setSingleLine(true);
        k.setPadding(Ui.dp(getContext(), 2), 0, Ui.dp(getContext(), 2), 0);
        paintCell(k, false);
        LinearLayout.LayoutParams lp = Ui.lp(Math.round(w), MATCH_PARENT);
        if (row.getChildCount() > 0) lp.leftMargin = gap;
        row.addView(k, lp);
        return k;
    }

    /**
     * A latched cell gets the brighter text color, bold face and a different fill than a normal
     * cell.
     */
    private void paintCell(TextView k, boolean latched) {
        float r = Ui.dpf(getContext(), 8);
        k.setTextColor(latched ? Ui.TX : Ui.TX2);
        k.setTypeface(latched ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        k.setBackground(Ui.ripple(Ui.rounded(latched ? Ui.GLASS_ON : Ui.FILL, 0, r, 0), r));
    }

    private void key(LinearLayout row, String label, int keyCode, float w, int gap) {
        // Goes through press, so latched modifiers apply and held is updated.
        cell(row, label, w, gap).setOnClickListener(v -> press(keyCode));
    }

    private void combo(LinearLayout row, String label, int keyCode, float w, int gap, int... mods) {
        // Sends only its own fixed modifiers, never the latched ones, and does not unlatch them.
        cell(row, label, w, gap).setOnClickListener(v -> {
            lastKeyAt = System.currentTimeMillis();
            held = 0; // 组合键不算打字
            input.tap(keyCode, mods);
        });
    }

    private void modifier(LinearLayout row, String label, int keyCode, float w, int gap) {
        TextView k = cell(row, label, w, gap);
        // The tag carries the key code so paintModifiers can look up each cell's state.
        k.setTag(keyCode);
        modifierViews.add(k);
        // Win 键点一下直接发，长按才锁住；其他修饰键点一下锁住，长按直接发
        boolean oneShot = keyCode == 91;
        // Win: a tap while unlatched sends Win at once through press, together with any other
        // latched modifiers, which are then cleared. A tap while latched unlocks it. Other
        // modifiers: a tap toggles the lock.
        k.setOnClickListener(v -> { if (oneShot && !latched.contains(keyCode)) press(keyCode); else onModifier(keyCode); });
        // Returning true consumes the long press, so no click follows it. A direct tap of Ctrl,
        // Alt or Shift ignores the latched list and resets held.
        k.setOnLongClickListener(v -> {
            if (oneShot) { if (!latched.contains(keyCode)) onModifier(keyCode); }
            else { held = 0; input.tap(keyCode); }
            return true;
        });
    }

    // 切换修饰键的锁定状态
    @Override public void onModifier(int keyCode) {
        // Integer.valueOf makes this remove(Object), removing the key code itself. remove(int)
        // would remove by index.
        if (latched.contains(keyCode)) latched.remove(Integer.valueOf(keyCode));
        else latched.add(keyCode);
        paintModifiers();
    }

    // PcKeyboard 的键都走这里
    @Override public void onKey(int keyCode) { press(keyCode); }

    /**
     * Answers from the same list the shortcut page uses, so both pages always show the same lock
     * state.
     */
    @Override public boolean latched(int keyCode) { return latched.contains(keyCode); }

    /**
     * Repaints the modifier cells and invalidates the PC page so it redraws from latched. The
     * badge lists locked keys in a fixed order: for example latched [16, 17] shows "Ctrl+Shift".
     * The badge is hidden when nothing is locked.
     */
    private void paintModifiers() {
        for (TextView k : modifierViews)
            paintCell(k, latched.contains((Integer) k.getTag()));
        pcPage.invalidate();
        String[] names = {"Ctrl", "Alt", "Shift", "Win"};
        int[] codes = {17, 18, 16, 91};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codes.length; i++)
            if (latched.contains(codes[i])) {
                if (sb.length() > 0) sb.append('+');
                sb.append(names[i]);
            }
        badge.setText(sb);
        badge.setVisibility(sb.length() > 0 ? VISIBLE : GONE);
    }

    // 这次打开键盘以来打出去、还没被删掉的字数，限制输入法一次要删的退格数
    private int held;

    // 会打出一个字符的电脑键码
    static boolean charKey(int k) {
        return k == 32
                || (k >= 48 && k <= 57)
                || (k >= 65 && k <= 90)
                || (k >= 96 && k <= 111)
                || (k >= 186 && k <= 192)
                || (k >= 219 && k <= 223)
                || k == 226;
    }

    /**
     * Shift does not count as a modifier here, so a shifted letter still adds 1. Backspace takes 1
     * off but never goes below 0. For example, typing "ab", then Backspace, then Enter gives 1, 2,
     * 1 and then 0, because Enter is not excluded below.
     */
    private void noteTyped(int keyCode, boolean withModifier) {
        if (withModifier) { held = 0; return; }
        if (keyCode == 8) { held = Math.max(0, held - 1); return; }
        if (charKey(keyCode)) { held++; return; }
        // Del 和 Shift/Ctrl/Alt 本身不改变计数
        if (keyCode == 46 || keyCode == 16
                || keyCode == 17 || keyCode == 18) return;
        held = 0;
    }

    /**
     * Walks code points, so a surrogate pair counts once. Line breaks and tab reset the count, and
     * other control characters below 32 are ignored. For example, "你好\n世" leaves held at 1.
     */
    private void noteTypedText(String s) {
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\n' || cp == '\r' || cp == '\t') held = 0;
            else if (cp >= 32) held++;
        }
    }

    /**
     * Requests of one or fewer always pass (for example 1 gives 1 and -3 gives 0). Larger requests
     * are capped at held: wanting 5 with held at 2 logs the shortfall and returns 2. So a
     * multi-character delete from the IME can only remove characters counted since the keyboard
     * opened.
     */
    private int allowBackspaces(int wanted, String why) {
        if (wanted <= 1) return Math.max(0, wanted);
        int n = Math.min(wanted, held);
        if (n < wanted) Log.line("[输入] 输入法一次要删 " + wanted + " 个（" + why
                + "），这次键盘打开以来打出去还没删的只有 " + held
                + " 个：按 " + n + " 下退格");
        return n;
    }

    private void press(int keyCode) { press(keyCode, false); }

    private void press(int keyCode, boolean shift) {
        lastKeyAt = System.currentTimeMillis();
        // Copies the latched list so clearing it afterwards does not change the modifiers being
        // sent. An extra Shift is added after the latched ones, and only if it is not already
        // there.
        List<Integer> mods = new ArrayList<>(latched);
        if (shift && !mods.contains(16))
            mods.add(16);
        int[] mk = new int[mods.size()];
        for (int i = 0; i < mk.length; i++) mk[i] = mods.get(i);
        // Only Ctrl, Alt or Win make this a shortcut rather than typing. Shift alone does not.
        boolean mod = mods.contains(17)
                || mods.contains(18)
                || mods.contains(91);
        noteTyped(keyCode, mod);
        input.tap(keyCode, mk);
        // 锁住的修饰键只作用于下一个键
        if (!latched.isEmpty()) { latched.clear(); paintModifiers(); }
    }

    /**
     * Called at the end of hide, after all state has been reset.
     */
    private Runnable onClosed;
    /**
     * Gets hardware key, mouse and gamepad events before the IME does. Returning true consumes the
     * event.
     */
    private Predicate<KeyEvent> hardKeys;
    /**
     * Time of the last "version too old" toast, which limits it to one every 5 seconds.
     */
    private long oldWarnedAt;
    private boolean open;
    /**
     * Becomes true once a positive IME height is reported on the IME page. Until then, a zero
     * height does not close the keyboard.
     */
    private boolean imeSeen;
    private int imeHeight;

    void setOnClosed(Runnable r) { onClosed = r; }

    void setHardKeys(Predicate<KeyEvent> p) { hardKeys = p; }

    void noteKey() { lastKeyAt = System.currentTimeMillis(); }

    /**
     * Uptime of the last configuration change. imeGone checks it to re-show the IME after a
     * rotation instead of closing.
     */
    private long configAt;

    /**
     * Clearing keysSig makes the next measure rebuild the grid for the new screen. The IME is
     * asked to show again after 300ms when it should be visible.
     */
    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configAt = SystemClock.uptimeMillis();
        keysSig = ""; // 强制重建快捷键
        if (open && PAGE_IME.equals(page)) postDelayed(() -> showIme(false), 300);
    }

    // 按钮条：横向拖动改变位置，位置按设备保存
    private final class Bar extends LinearLayout {
        /**
         * Horizontal movement in pixels that must be passed before a touch counts as a drag.
         */
        private final int slop;
        private float downRawX, downFx;
        private boolean dragging;

        Bar(Context c) {
            super(c);
            slop = ViewConfiguration.get(c).getScaledTouchSlop();
            setClickable(true);
        }

        /**
         * ACTION_DOWN is never intercepted, so the buttons still get taps. Once the finger moves
         * past slop, the bar takes the gesture (the child gets a cancel) and stops ancestors from
         * intercepting it. Only X movement is checked.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = e.getRawX(); downFx = barFx; dragging = false; return false;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.abs(e.getRawX() - downRawX) > slop) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return dragging;
            }
            return false;
        }

        /**
         * Handles touches no child took, such as those on gaps, and drags taken over by
         * onInterceptTouchEvent.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = e.getRawX(); downFx = barFx; dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.abs(e.getRawX() - downRawX) > slop) dragging = true;
                    if (dragging) {
                        int pad = Ui.dp(getContext(), 10);
                        // travel is the same range placeBar uses, so finger movement divided by
                        // travel is the change in fraction. For example, a row of 1000, padding 30
                        // a side, no insets and a bar of 400 give travel 340. Dragging 170 right
                        // from 0.2 then gives 0.7.
                        float travel = (float) (barRow.getWidth() - pad * 2 - safeL - safeR - getWidth());
                        // When travel is 1 or less the bar fills the row, and the position is left
                        // alone rather than divided by a tiny or negative travel.
                        if (travel > 1) barFx = Math.max(0, Math.min(1, downFx + (e.getRawX() - downRawX) / travel));
                        barRow.placeBar();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The position is saved once per drag, on release or cancel, not on every
                    // move.
                    if (dragging) {
                        store.put("kbBar:" + did, String.valueOf(barFx));
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    }
                    dragging = false;
                    return true;
            }
            return true;
        }

        /**
         * The bar's width changes when the preview or badge appears, which moves the right bound.
         * The reposition is posted so it runs after the current layout.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            post(barRow::placeBar);
        }
    }

    // 全宽行，按 barFx 在左右安全区之间摆放按钮条
    private final class BarRow extends FrameLayout {
        BarRow(Context c) {
            super(c);
            setClipChildren(false);
        }
        /**
         * Repositions after every layout, including the one setSafe requests.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            placeBar();
        }
        /**
         * lo and hi are the left-most and right-most X the bar may take. If the bar is wider than
         * that room, hi = lo and the bar stays at the left bound. For example, lo 30, hi 630 and
         * barFx 0.5 give X 330.
         */
        void placeBar() {
            int pad = Ui.dp(getContext(), 10);
            float lo = pad + safeL;
            float hi = getWidth() - pad - safeR - bar.getWidth();
            if (hi < lo) hi = lo;
            bar.setX(lo + (hi - lo) * barFx);
        }
    }

    /**
     * A 38x30dp icon button on the bar. Its icon and background show whether its page is active.
     */
    private static final class BarButton extends FrameLayout {
        private final IconView icon;

        BarButton(Context c, String name, String cd, Runnable onClick) {
            super(c);
            icon = new IconView(c, name);
            icon.setColor(Ui.TX);
            addView(icon, new FrameLayout.LayoutParams(
                    Ui.dp(c, 20), Ui.dp(c, 20), Gravity.CENTER));
            setContentDescription(cd);
            setOnClickListener(v -> onClick.run());
            setLayoutParams(new LinearLayout.LayoutParams(
                    Ui.dp(c, 38), Ui.dp(c, 30)));
            setActive(false);
        }

        void setActive(boolean on) {
            float r = Ui.dpf(getContext(), 15);
            setBackground(Ui.ripple(Ui.rounded(on ? Ui.GLASS_ON : 0, 0, r, 0), r));
            icon.setColor(on ? Ui.TX : Ui.TX2);
        }
    }

    // 接住手机输入法的不可见编辑框，把输入法的操作转成发给电脑的按键或文字
    private final class Catcher extends View {
        /**
         * The most recent connection. debugIme reuses it.
         */
        InputConnection connection;
        /**
         * The IME's current composition with placeholders removed. In English mode it has already
         * been sent as keys; in Chinese mode it exists only here and in the preview.
         */
        String composing = "";

        Catcher(Context c) {
            super(c);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        /**
         * Runs before the IME sees the key. Back is consumed on both down and up, and hide runs on
         * up, so the key is not passed on while the keyboard is open on the IME page.
         */
        @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // 实体键盘、鼠标、手柄的键先交给 hardKeys
            if (hardKeys != null
                    && (Gear.isHardKey(event) || event.isFromSource(InputDevice.SOURCE_MOUSE)
                            || Gamepad.isPadKey(event))
                    && hardKeys.test(event)) return true;
            // 返回键收起整个键盘
            if (keyCode == KeyEvent.KEYCODE_BACK && open && PAGE_IME.equals(page)) {
                if (event.getAction() == KeyEvent.ACTION_UP) hide();
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }

        // 中文模式下把还在拼写的内容作为文字发出去
        void commitComposing() {
            // In English mode the composition was already typed by diff, so it is only dropped.
            // State is cleared before typeText sends the text.
            if (ascii || composing.isEmpty()) { composing = ""; return; }
            String s = composing;
            composing = "";
            showComposing("");
            typeText(s);
        }

        /**
         * Each new connection, such as the one made after restartInput, starts with no composition
         * and an empty preview. The editor info places the cursor after HOLD_LEN placeholders.
         */
        @Override public InputConnection onCreateInputConnection(EditorInfo info) {
            fillEditorInfo(info, ascii);
            composing = "";
            showComposing("");
            connection = new BaseInputConnection(this, false) {
                // 输入法要求重新拼写的占位字符数
                private int recompose;

                // Counts the placeholders inside the region, clipped to [0, HOLD_LEN]. For
                // example, (28,32) gives 4, (30,40) gives 2 and (40,45) gives 0.
                @Override public boolean setComposingRegion(int start, int end) {
                    int s = Math.max(0, Math.min(start, end));
                    recompose = Math.max(0, Math.min(HOLD_LEN, Math.max(start, end)) - s);
                    note("setComposingRegion(" + start + "," + end + ")");
                    return true;
                }
                // 去掉占位字符；若重新拼写的区域里占位少了，就用退格删掉对应的字
                private String take(CharSequence cs) {
                    // hole receives the number of placeholders still present in the IME's new
                    // text. For example, a region of 4 placeholders replaced by "ab" with none
                    // gives want 4, which allowBackspaces may lower. A negative want sends
                    // nothing.
                    int[] hole = new int[1];
                    String s = unhold(cs == null ? "" : cs.toString(), hole);
                    if (recompose > 0) {
                        int want = recompose - hole[0];
                        recompose = 0;
                        int del = allowBackspaces(want, "重新拼写占位那一段少了 " + want + " 个");
                        if (want > 0) note("重新拼写占位那一段少了 " + want + " 个 → 退格 " + del + " 下");
                        for (int i = 0; i < del; i++) press(8);
                    }
                    return s;
                }
                // Text before the cursor is always placeholders, at most 32, and text after it is
                // always empty, so the IME sees the cursor at the end of a field of deletable
                // characters.
                @Override public CharSequence getTextBeforeCursor(int n, int flags) {
                    note("getTextBeforeCursor(" + n + ")");
                    return hold(n);
                }
                @Override public CharSequence getTextAfterCursor(int n, int flags) {
                    note("getTextAfterCursor(" + n + ")");
                    return "";
                }
                @Override public ExtractedText getExtractedText(ExtractedTextRequest req, int flags) {
                    note("getExtractedText");
                    ExtractedText et = new ExtractedText();
                    // Reports the whole field as placeholders with the cursor collapsed at the
                    // end.
                    et.text = hold(HOLD_LEN);
                    et.startOffset = 0;
                    et.selectionStart = HOLD_LEN;
                    et.selectionEnd = HOLD_LEN;
                    et.partialStartOffset = -1;
                    et.partialEndOffset = -1;
                    return et;
                }
                @Override public SurroundingText getSurroundingText(int before, int after, int flags) {
                    note("getSurroundingText(" + before + "," + after + ")");
                    // For example, before 10 returns 10 placeholders with the cursor at 10 and an
                    // offset of 22, so the positions match a 32-character field.
                    int b = Math.max(0, Math.min(before, HOLD_LEN));
                    return new SurroundingText(hold(b), b, b, HOLD_LEN - b);
                }
                @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                    String s = take(text);
                    note("commitText（" + s.length() + " 字）");
                    // With nothing composed, text that contains characters with no key mapping
                    // (for example Chinese from an English IME) is sent as one string. Otherwise
                    // only the difference from the current composition is keyed.
                    if (ascii) {
                        if (composing.isEmpty() && !asciiOnly(s).equals(s)) typeText(s);
                        else diff(composing, s);
                        composing = "";
                    } else {
                        composing = "";
                        showComposing("");
                        typeText(s);
                    }
                    return true;
                }
                @Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
                    String s = take(text);
                    note("setComposingText（" + s.length() + " 字）");
                    // In English mode every update is keyed at once, so the remote side sees the
                    // composition as it changes. Chinese mode only updates the preview.
                    if (ascii) diff(composing, s);
                    else showComposing(s);
                    composing = s;
                    return true;
                }
                @Override public boolean finishComposingText() {
                    note("finishComposingText");
                    // Any region a later edit would rely on is discarded here.
                    recompose = 0;
                    commitComposing();
                    return true;
                }
                @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                    note("deleteSurroundingTextInCodePoints(" + before + "," + after + ")");
                    return deleteBy(before, after);
                }
                @Override public boolean deleteSurroundingText(int before, int after) {
                    note("deleteSurroundingText(" + before + "," + after + ")");
                    return deleteBy(before, after);
                }
                // 向前删用退格（受 held 限制），向后只在删一个时发 Del
                private boolean deleteBy(int before, int after) {
                    // A forward-only delete sends one Del only when exactly one character is asked
                    // for. Larger requests are logged and dropped.
                    if (before <= 0 && after > 0) {
                        int n = after == 1 ? after : 0;
                        if (n < after) Log.line("[输入] 输入法一次要往后删 " + after
                                + " 个：光标后面没有这次打的字，不发");
                        for (int i = 0; i < n; i++) press(46);
                        return true;
                    }
                    // Anything else deletes backward, and always at least once: (0,0) still sends
                    // one backspace. Any after count is ignored here.
                    int n = allowBackspaces(Math.max(1, before), "deleteSurroundingText");
                    for (int i = 0; i < n; i++) press(8);
                    return true;
                }
                @Override public boolean sendKeyEvent(KeyEvent event) {
                    // Only key-down events act; key-ups are swallowed so each key is sent once.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                    int k = event.getKeyCode();
                    note("sendKeyEvent(" + KeyEvent.keyCodeToString(k) + ")");
                    // 中文拼写中：退格只改本地的拼写内容，其他键先把拼写内容发出去
                    if (!ascii && !composing.isEmpty()) {
                        if (k == KeyEvent.KEYCODE_DEL) {
                            int len = composing.length();
                            int cut = len - 1;
                            // Removes a whole surrogate pair when the last character is one. For
                            // example, "a" plus an emoji (length 3) becomes "a".
                            if (cut > 0 && Character.isLowSurrogate(composing.charAt(cut))) cut--;
                            composing = composing.substring(0, Math.max(0, cut));
                            showComposing(composing);
                            return true;
                        }
                        commitComposing();
                    }
                    switch (k) {
                        case KeyEvent.KEYCODE_DEL: press(8); return true;
                        case KeyEvent.KEYCODE_FORWARD_DEL: press(46); return true;
                        case KeyEvent.KEYCODE_SPACE: press(32); return true;
                        case KeyEvent.KEYCODE_TAB: press(9); return true;
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER: press(13); return true;
                        default:
                            // English mode keys the character through typeKeys, which drops it
                            // when it has no mapping. Chinese mode sends it as text, building the
                            // full code point.
                            int cp = event.getUnicodeChar();
                            if (cp > 0) {
                                if (ascii) typeKeys(String.valueOf((char) cp));
                                else typeText(new String(Character.toChars(cp)));
                            }
                            return true;
                    }
                }
                @Override public boolean performEditorAction(int actionCode) {
                    note("performEditorAction(" + actionCode + ")");
                    // Pending composition goes out before the Enter, so it arrives first.
                    commitComposing();
                    press(13);
                    return true;
                }
                @Override public CharSequence getSelectedText(int flags) {
                    // There is never a selection to report.
                    return null;
                }
                private void note(String m) {}
            };
            return connection;
        }

        /**
         * Makes the system treat this view as a text editor, so the IME will connect to it.
         */
        @Override public boolean onCheckIsTextEditor() { return true; }
    }

    // 英文模式：按新旧拼写内容的差别，先退格删掉不同的部分，再按出新的字
    private void diff(String from, String to) {
        // Both sides are filtered first, so characters that cannot be keyed do not affect the
        // comparison. For example, "helo" to "hello" shares "hel", sends 1 backspace and then
        // types "lo".
        String oldA = asciiOnly(from), newA = asciiOnly(to);
        int i = 0;
        while (i < oldA.length() && i < newA.length() && oldA.charAt(i) == newA.charAt(i)) i++;
        for (int j = i; j < oldA.length(); j++) press(8);
        typeKeys(newA.substring(i));
    }

    // 只留下能用按键打出的字符
    private static String asciiOnly(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
            if (Keys.forChar(s.charAt(i)) != null) sb.append(s.charAt(i));
        return sb.toString();
    }

    private void typeKeys(CharSequence cs) {
        for (int i = 0; i < cs.length(); i++) {
            // Each mapping is {key code, shift flag}. A non-zero flag presses the key with Shift
            // added.
            int[] k = Keys.forChar(cs.charAt(i));
            if (k != null) press(k[0], k[1] != 0);
        }
    }

    private void showComposing(String s) {
        preview.setText(s);
        // Showing or hiding the preview changes the bar's width, and Bar.onSizeChanged then
        // repositions the bar.
        preview.setVisibility(s.isEmpty() ? GONE : VISIBLE);
    }

    // 调试：直接调用输入连接的各个方法
    private String imeProbe = "";
    private static int parseInt(String s, int def) {
        // String.valueOf turns null into "null", which fails to parse and returns def.
        try { return Integer.parseInt(String.valueOf(s).trim()); } catch (NumberFormatException e) { return def; }
    }
    void debugIme(String op, String arg) {
        InputConnection c = catcher.connection;
        // Creating a connection here resets composing and the preview, just as an IME connection
        // would. Unknown ops do nothing.
        if (c == null) c = catcher.onCreateInputConnection(new EditorInfo());
        switch (op) {
            case "commit": c.commitText(arg, 1); break;
            case "compose": c.setComposingText(arg, 1); break;
            case "region": {
                String[] p = String.valueOf(arg).split(",");
                if (p.length == 2) c.setComposingRegion(parseInt(p[0], 0), parseInt(p[1], 0));
                break;
            }
            case "finish": c.finishComposingText(); break;
            case "delsur": c.deleteSurroundingText(parseInt(arg, 1), 0); break;
            case "delcp": c.deleteSurroundingTextInCodePoints(parseInt(arg, 1), 0); break;
            case "action": c.performEditorAction(EditorInfo.IME_ACTION_DONE); break;
            // Any value other than the English type name switches to Chinese mode.
            case "type": setAscii(TYPE_ASCII.equals(arg)); break;
            case "before": {
                CharSequence t = c.getTextBeforeCursor(parseInt(arg, 1), 0);
                imeProbe = t == null ? "null" : t.toString().replace('\u200b', '·');
                break;
            }
            case "extracted": {
                ExtractedText et =
                        c.getExtractedText(new ExtractedTextRequest(), 0);
                imeProbe = et == null || et.text == null ? "null"
                        : et.text.toString().replace('\u200b', '·') + "|" + et.selectionStart + "," + et.selectionEnd;
                break;
            }
            // Sends down and up, but only the down event acts.
            case "enter":
            case "del":
                int code = "enter".equals(op) ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_DEL;
                c.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                c.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
        }
    }

    JSONObject debugState() throws JSONException {
        // Rebuilds the editor info from the current mode, so the report shows what the IME is
        // given.
        EditorInfo ei = new EditorInfo();
        fillEditorInfo(ei, ascii);
        return new JSONObject()
                .put("type", typeName())
                .put("composing", catcher.composing)
                .put("preview", preview.getText().toString())
                .put("previewShown", preview.isShown())
                .put("inputType", ei.inputType)
                .put("imeOptions", ei.imeOptions)
                .put("initialSel", ei.initialSelStart + "," + ei.initialSelEnd)
                .put("probe", imeProbe)
                .put("typed", held)
                .put("layout", debugLayout());
    }

    /**
     * Builds the grid before measuring so it is measured in this same pass. A width of 0 is
     * skipped, and unchanged sizes return early inside buildKeys.
     */
    @Override protected void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws);
        if (w > 0) buildKeys(w);
        super.onMeasure(ws, hs);
    }

    // 英文模式要求输入法切到 ASCII 并关掉联想；两种模式都不要全屏编辑和个性化学习
    static void fillEditorInfo(EditorInfo info, boolean ascii) {
        if (ascii) {
            info.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_URI
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            info.imeOptions = EditorInfo.IME_ACTION_NONE
                    | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_FORCE_ASCII;
        } else {
            info.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            info.imeOptions = EditorInfo.IME_ACTION_NONE
                    | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        }
        // 光标放在占位文字末尾
        info.initialSelStart = HOLD_LEN;
        info.initialSelEnd = HOLD_LEN;
        // On API 30 and later the IME also gets the placeholder text up front, so text before the
        // cursor is known from the start.
        if (Build.VERSION.SDK_INT >= 30) info.setInitialSurroundingText(hold(HOLD_LEN));
    }

    // 光标前假装有一段零宽占位字符，输入法要删字或重新拼写时有东西可删
    static final int HOLD_LEN = 32;
    static final char HOLD = '\u200b';
    /**
     * n is clamped to [0, HOLD_LEN]: hold(50) gives 32 placeholders and hold(-1) gives "".
     */
    static String hold(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, m = Math.max(0, Math.min(n, HOLD_LEN)); i < m; i++) sb.append(HOLD);
        return sb.toString();
    }

    // 去掉占位字符，hidden[0] 返回去掉的个数
    static String unhold(String s, int[] hidden) {
        // Fast path when no placeholder is present. hidden may be null when the count is not
        // needed.
        if (s.indexOf(HOLD) < 0) { if (hidden != null) hidden[0] = 0; return s; }
        StringBuilder sb = new StringBuilder();
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == HOLD) h++;
            else sb.append(s.charAt(i));
        }
        if (hidden != null) hidden[0] = h;
        return sb.toString();
    }

    boolean isOpen() { return open; }

    void show() { show(false); }

    /**
     * Opening from closed records whether it was automatic and resets the page, imeSeen and held.
     * A manual show on an open keyboard clears auto and returns to the IME page. An automatic show
     * on an open keyboard keeps the current page.
     */
    void show(boolean auto) {
        boolean wasOpen = open;
        if (!wasOpen) { this.auto = auto; }
        else if (!auto) this.auto = false;
        open = true;
        if (!wasOpen) { page = PAGE_IME; imeSeen = false; held = 0; }
        else if (!auto && !PAGE_IME.equals(page)) {
            setPage(PAGE_IME);
        }
        paintPage();
        setVisibility(VISIBLE);
        catcher.requestFocus();
        if (PAGE_IME.equals(page)) showIme(auto);
        placeSelf();
    }

    /**
     * Posted so it runs after focus and layout settle. The check repeats because the keyboard may
     * close or change page before the post runs. Automatic opens use SHOW_IMPLICIT.
     */
    private void showIme(final boolean auto) {
        final InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        catcher.post(() -> {
            if (!open || !PAGE_IME.equals(page)) return;
            catcher.requestFocus();
            if (Build.VERSION.SDK_INT >= 30 && catcher.getWindowInsetsController() != null)
                catcher.getWindowInsetsController().show(WindowInsets.Type.ime());
            imm.showSoftInput(catcher, auto ? InputMethodManager.SHOW_IMPLICIT : 0);
        });
    }

    void hide() {
        // Pending composition is sent before anything is reset, so it is not lost.
        catcher.commitComposing();
        open = false;
        auto = false;
        page = PAGE_IME;
        imeSeen = false;
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(catcher.getWindowToken(), 0);
        catcher.clearFocus();
        setVisibility(GONE);
        latched.clear();
        held = 0;
        paintPage();
        paintModifiers();
        // The callback runs last, so it sees a fully closed keyboard.
        if (onClosed != null) onClosed.run();
    }

    /**
     * Every call cancels a pending imeGone, so an IME that comes back within 350ms keeps the
     * keyboard open. Only a drop from a positive height to zero, after the IME was seen, schedules
     * the close.
     */
    void setImeHeight(int h) {
        int was = imeHeight;
        imeHeight = Math.max(0, h);
        removeCallbacks(imeGone);
        if (open && PAGE_IME.equals(page)) {
            if (imeHeight > 0) imeSeen = true;
            else if (was > 0 && imeSeen)
                // 输入法收起后稍等，确认没有再弹出来才一起收
                postDelayed(imeGone, 350);
        }
        placeSelf();
    }

    /**
     * State is checked again when the runnable runs, because the page, open flag or height may
     * have changed during the delay.
     */
    private final Runnable imeGone = () -> {
        if (!open || !PAGE_IME.equals(page) || imeHeight > 0) return;
        // 刚转屏时输入法会被系统收起，重新弹出而不是关掉键盘
        if (SystemClock.uptimeMillis() - configAt < 1500) { showIme(false); return; }
        Log.line("[输入] 输入法自己收起来了：键盘一起收");
        hide();
    };
    int imeHeight() { return imeHeight; }

    private int safeL, safeR;

    /**
     * Insets from the left and right. The layout request reaches BarRow.onLayout, which calls
     * placeBar with the new bounds.
     */
    void setSafe(int l, int r) {
        if (l == safeL && r == safeR) return;
        safeL = l;
        safeR = r;
        barRow.requestLayout();
    }

    // 输入法页时把自己垫到输入法上方
    private void placeSelf() {
        // Works only when the parent gives FrameLayout params. The bottom margin equals the IME
        // height on the IME page and 0 otherwise. setLayoutParams is called only on a change, to
        // avoid needless layout passes.
        ViewGroup.LayoutParams lp0 = getLayoutParams();
        if (!(lp0 instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lp0;
        int want = open && PAGE_IME.equals(page) ? imeHeight : 0;
        if (lp.bottomMargin != want) {
            lp.bottomMargin = want;
            setLayoutParams(lp);
        }
    }

    // 以下三个位置都相对父视图，没显示时返回 -1
    int coverTop() {
        // Top of the bar row.
        return open && getVisibility() == VISIBLE && getHeight() != 0 ? getTop() + barRow.getTop() : -1;
    }

    /**
     * Bottom of the bar row, which is where the panel starts.
     */
    int keysTop() {
        return open && getVisibility() == VISIBLE && getHeight() != 0
                ? getTop() + barRow.getBottom() : -1;
    }

    /**
     * Top of the bar itself inside its row.
     */
    int barTop() {
        return open && getVisibility() == VISIBLE && getHeight() != 0
                ? getTop() + barRow.getTop() + bar.getTop() : -1;
    }

    // 父视图坐标下的点是否落在按钮条或面板上
    boolean hits(float x, float y) {
        // The bar test uses getX and getY because placeBar moves the bar by setting X. The panel
        // test checks only that y is at or below the panel's top, with any x.
        if (!open || getVisibility() != VISIBLE) return false;
        float bx = getLeft() + barRow.getLeft() + bar.getX(), by = getTop() + barRow.getTop() + bar.getY();
        if (x >= bx && x <= bx + bar.getWidth() && y >= by && y <= by + bar.getHeight()) return true;
        return panel.getVisibility() == VISIBLE && y >= getTop() + panel.getTop();
    }

    JSONObject debugPcKeys() throws JSONException {
        // Returns an empty object unless the PC page is open and shown.
        return open && PAGE_PC.equals(page) && pcPage.isShown() ? pcPage.debugKeys() : new JSONObject();
    }

    private static JSONArray screenRect(View v) {
        // Screen rectangle as [left, top, right, bottom] in pixels.
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new JSONArray().put(loc[0]).put(loc[1]).put(loc[0] + v.getWidth()).put(loc[1] + v.getHeight());
    }

    /**
     * coverTop, barTop and keysTop are relative to the parent, so the parent's screen Y is added
     * to report screen positions.
     */
    JSONObject debugLayout() throws JSONException {
        JSONObject o = new JSONObject()
                .put("open", open).put("page", page).put("imeHeight", imeHeight).put("barFx", barFx);
        if (open && bar.isShown()) o.put("bar", screenRect(bar));
        if (open && panel.isShown()) o.put("panel", screenRect(panel));
        if (open && isShown()) {
            int[] loc = new int[2];
            ((View) getParent()).getLocationOnScreen(loc);
            o.put("coverTop", loc[1] + coverTop()).put("barTop", loc[1] + barTop()).put("keysTop", loc[1] + keysTop());
        }
        o.put("latched", badge.getVisibility() == VISIBLE ? badge.getText().toString() : "");
        o.put("keysScroll", keysPage.isShown() ? keysPage.getScrollX() : -1);
        o.put("keysWidth", keysGrid.getWidth());
        return o;
    }

    /**
     * Clamps and saves the same way a drag does, then asks for layout so placeBar moves the bar.
     */
    void debugBar(float fx) {
        barFx = Math.max(0, Math.min(1, fx));
        store.put("kbBar:" + did, String.valueOf(barFx));
        barRow.requestLayout();
    }

    // 整段文字发给电脑；有锁住的修饰键时，第一个字按按键发，好和修饰键组合
    private void typeText(String text) {
        // When the first character has no key mapping, the whole string goes as text and the
        // latched modifiers stay locked. Otherwise press applies and then clears them.
        if (text.isEmpty()) return;
        lastKeyAt = System.currentTimeMillis();
        if (!latched.isEmpty()) {
            int[] k = Keys.forChar(text.charAt(0));
            if (k != null) {
                press(k[0], k[1] != 0);
                text = text.substring(1);
                if (text.isEmpty()) return;
            }
        }
        noteTypedText(text);
        // A positive return is treated as a count of receivers that could not take the text, as
        // the log line states, and is logged every time.
        int noReplace = input.text(text);
        if (noReplace > 0) Log.line("[输入] 对方版本太老（没有 text1 也没有 clip1）：" + noReplace + " 台打不了中文");
        // 提示最多每 5 秒一次
        if (noReplace > 0 && System.currentTimeMillis() - oldWarnedAt > 5000) {
            oldWarnedAt = System.currentTimeMillis();
            Ui.toast(getContext(), "对方版本太老，打中文要先更新");
        }
    }
}
