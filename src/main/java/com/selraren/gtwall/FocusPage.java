/*
 * Full-screen page that shows one remote computer and sends touch, mouse, keyboard and gamepad
 * input to it. build() stacks the layers in z-order inside one FrameLayout: the screen and click
 * feedback, four mutually exclusive input layers, status text, the game-key edit bar, capsule,
 * quick bar, soft keyboard, and a panel overlay on top. onShow/onHide attach and detach the
 * session, gamepad, clipboard and a one-second tick. refresh() builds a stream config in attach()
 * and sends it only when its JSON text differs from lastConfig, so clearing lastConfig forces a
 * resend. In watch mode the input layers, capsule and keyboard button stay hidden and canForward()
 * is false.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全屏看和操作一台电脑：画面、触控/指针/游戏键位/多点触控四种操作层、浮动胶囊和快捷条、
 * 悬浮键盘、外接鼠标键盘手柄，以及「操作」和「超级屏」两块面板。观看模式只显示画面。
 */
final class FocusPage extends Page implements ScreenView.Listener, HardMouse.Host, Capsule.Listener {

    /** 手动帧率的档位，超过 fpsTop 的不给选。 */
    private static final int[] FPS = {30, 60, 90, 120, 144, 165, 240};

    /**
     * Device id. It selects the session and forms store keys such as "monitor:" + did and
     * "layout:" + did.
     */
    final String did;
    private final boolean watch;
    /**
     * When it equals "screen", onShow opens the super-screen panel once and then clears it.
     */
    private String open;

    private FrameLayout root, panelLayer;
    private LinearLayout panelBody, editBar;
    private TextView note, hud, hintView;
    private ScreenView screen;
    private ClickFeedback feedback;
    private Input input;
    private TouchMouse touch;
    private MousePad pad;
    private TabletTouch tablet;
    private KeyLayer keys;
    private HardMouse mouse;
    private Capsule capsule;
    private QuickBar bar;
    private IconView fullIcon;
    private SoftKeyboard kb;
    /**
     * One of the Capsule mode constants. layer() and setMode() use it to decide which input layer
     * is visible.
     */
    private int mode = Capsule.TOUCH;
    /**
     * visible gates refresh, the tick and canForward. noted makes noteGen run only once per
     * showing, after the session first goes live.
     */
    private boolean visible, showHud, noted;
    /**
     * Capsule position as fractions of the bounds. onMoved updates it, and placeControls/onShow
     * re-apply it.
     */
    private float capFx = 0.02f, capFy = 0.3f;
    /**
     * The last stream config sent, as JSON text. It is emptied on show, pause and config change so
     * the next attach resends even if nothing changed.
     */
    private String lastConfig = "";
    private final Runnable hideHint = () -> hintView.setVisibility(View.GONE);
    // 每秒刷一次帧率读数和输入光标跟随。
    private final Runnable tick = new Runnable() {
        // The chain ends by itself once visible is false. onShow removes pending callbacks before
        // posting, so only one chain runs.
        @Override public void run() {
            if (!visible) return;
            paintHud();
            followCaret();
            root.postDelayed(this, 1000);
        }
    };

    FocusPage(MainActivity a, String did, boolean watch, String open) {
        super(a);
        this.did = did;
        this.watch = watch;
        this.open = open;
    }

    /** 局域网连上的电脑：连接已由 LanHub 暂存，wall.open 会取走它。 */
    FocusPage(MainActivity a, String id) { this(a, id, false, null); }

    String did() { return did; }

    @Override boolean darkOnly() { return true; }

    @Override View build() {
        MainActivity a = activity;
        // The anonymous subclass reads the `mouse` field at call time, and that field is assigned
        // further down in build().
        root = new FrameLayout(a) {
            @Override public void onPointerCaptureChange(boolean has) { mouse.onCaptureChanged(has); }
        };
        root.setBackgroundColor(Color.BLACK);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        screen = new ScreenView(a, true);
        screen.setListener(this);
        root.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        feedback = new ClickFeedback(a, screen);
        feedback.setEnabledFeedback(true);
        root.addView(feedback, new FrameLayout.LayoutParams(-1, -1));

        // One Input object is shared by every layer, the hardware mouse and the keyboard, so they
        // all send through the same channel.
        input = new Input(wall);
        input.setFeedback(feedback);
        mouse = new HardMouse(a, screen, input, this);
        mouse.setCaptureView(root);
        root.setOnCapturedPointerListener((v, e) -> mouse.onCaptured(e));
        touch = new TouchMouse(a, screen, input);
        touch.setHardMouse(mouse);
        touch.setHints(this::hint);
        touch.setClickFeedback(true);
        // Read through a supplier on each use, so the menu toggle takes effect without rebuilding
        // the layer.
        touch.setNativeTouch(() -> wall.store.bool("touchNative", false));
        pad = new MousePad(a, screen, input);
        pad.setHardMouse(mouse);
        pad.setHints(this::hint);
        pad.setClickFeedback(true);
        tablet = new TabletTouch(a, screen, input);
        tablet.setHardMouse(mouse);
        tablet.setClickFeedback(true);
        keys = new KeyLayer(a);
        // All four layers start hidden. setMode later makes at most one of them visible.
        for (View v : new View[]{touch, pad, tablet, keys}) {
            v.setVisibility(View.GONE);
            root.addView(v, new FrameLayout.LayoutParams(-1, -1));
        }
        screen.setOnCursorMoved(() -> pad.remoteCursor(screen.remoteCursorX(), screen.remoteCursorY()));
        screen.setOnCursorChanged(() -> mouse.refreshIcon(layer()));

        note = Ui.text(a, "连接中…", 14, 0xFFE6F2F5);
        note.setGravity(Gravity.CENTER);
        note.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 14), Ui.dp(a, 8));
        note.setBackground(Ui.rounded(0xCC071219, Ui.alpha(Ui.WARN, 0.4f), Ui.dpf(a, 12), 1));
        // The note is clickable only while another device holds control, and a tap asks for
        // control back.
        note.setOnClickListener(v -> { if (wall.taken(did) != null) wall.takeBack(did); });
        root.addView(note, Ui.flp(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        hud = Ui.text(a, "", 12, 0xFFE6F2F5);
        hud.setPadding(Ui.dp(a, 8), Ui.dp(a, 3), Ui.dp(a, 8), Ui.dp(a, 3));
        hud.setBackground(Ui.rounded(0x99000000, 0, Ui.dpf(a, 8), 0));
        hud.setVisibility(View.GONE);
        root.addView(hud, Ui.flp(-2, -2, Gravity.TOP | Gravity.START));
        hintView = Ui.text(a, "", 13, 0xFFE6F2F5);
        hintView.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        hintView.setBackground(Ui.rounded(0xCC000000, 0, Ui.dpf(a, 14), 0));
        hintView.setVisibility(View.GONE);
        FrameLayout.LayoutParams hp = Ui.flp(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hp.bottomMargin = Ui.dp(a, 56);
        root.addView(hintView, hp);

        editBar = Ui.row(a);
        editBar.setPadding(Ui.dp(a, 6), Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 4));
        editBar.setBackground(Ui.rounded(Ui.alpha(Ui.FLOAT, 0.92f), 0, Ui.dpf(a, 18), 0));
        editButton("+按钮", () -> keys.add(GameLayout.BUTTON));
        editButton("+摇杆", () -> keys.add(GameLayout.STICK));
        editButton("+滚轮", () -> keys.add(GameLayout.WHEEL));
        editButton("设置", () -> keys.editLayout());
        editButton("换一套", () -> keys.chooseLayout());
        editButton("完成", () -> keys.setEditing(false));
        editBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams ep = Ui.flp(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ep.topMargin = Ui.dp(a, 10);
        root.addView(editBar, ep);

        capsule = new Capsule(a);
        capsule.setListener(this);
        root.addView(capsule, new FrameLayout.LayoutParams(-2, -2));
        bar = new QuickBar(a);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 4), Ui.dp(a, 6));
        bar.setBackground(Ui.rounded(Ui.alpha(Ui.FLOAT, 0.85f), 0, Ui.dpf(a, 20), 0));
        // Watch mode gets no keyboard button.
        if (!watch) barButton("keyboard", "键盘", () -> { if (kb.isOpen()) kb.hide(); else kb.show(); });
        // The icon is chosen after the fullscreen state has been flipped, so it always shows the
        // action that the next tap will perform.
        fullIcon = barButton(activity.fullscreen() ? "unfullscreen" : "fullscreen", "全屏", () -> {
            activity.setFullscreen(!activity.fullscreen());
            fullIcon.setIcon(activity.fullscreen() ? "unfullscreen" : "fullscreen");
        });
        barButton("rotate", "转屏", () -> setOrient(activity.isLandscape() ? "portrait" : "landscape"));
        barButton("exit", "退出", this::leave);
        // Touching the bar wakes the capsule. The drag callbacks do nothing here, and
        // placeControls keeps a dragged bar where it was left.
        bar.setListener(new QuickBar.Listener() {
            @Override public void onTouched() { capsule.wake(); }
            @Override public void onDragging(float x, float y) { }
            @Override public void onDragged(float x, float y) { }
        });
        bar.setSwipeListener(this::pickMonitor);
        root.addView(bar, new FrameLayout.LayoutParams(-2, -2));

        kb = new SoftKeyboard(a, input, wall.store, did);
        kb.setVisibility(View.GONE);
        kb.setHardKeys(this::onKey);
        // Once the keyboard closes, the screen no longer reserves space at the bottom.
        kb.setOnClosed(() -> screen.setKeyboardCover(0));
        root.addView(kb, Ui.flp(-1, -2, Gravity.BOTTOM));

        // 面板：半透明蒙层上一张卡片，点蒙层关掉。
        panelLayer = new FrameLayout(a);
        panelLayer.setBackgroundColor(0x66000000);
        // A tap on the dimmed area closes the panel. The card body is made clickable below so taps
        // inside it are not passed through to this listener.
        panelLayer.setOnClickListener(v -> closePanel());
        ScrollView sv = new ScrollView(a);
        sv.setBackground(Ui.rounded(Ui.PANEL, 0, Ui.dpf(a, 18), 0));
        panelBody = Ui.column(a);
        panelBody.setPadding(Ui.dp(a, 18), Ui.dp(a, 16), Ui.dp(a, 18), Ui.dp(a, 16));
        panelBody.setClickable(true);
        sv.addView(panelBody, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams pp = Ui.flp(Ui.dp(a, 360), -2, Gravity.CENTER);
        pp.topMargin = pp.bottomMargin = Ui.dp(a, 16);
        panelLayer.addView(sv, pp);
        panelLayer.setVisibility(View.GONE);
        root.addView(panelLayer, new FrameLayout.LayoutParams(-1, -1));

        // The IME height is read only on API 30+, otherwise 0. The display cutout's left and right
        // safe insets are passed to the keyboard when present.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            int ime = Build.VERSION.SDK_INT >= 30 ? in.getInsets(WindowInsets.Type.ime()).bottom : 0;
            kb.setImeHeight(ime);
            if (in.getDisplayCutout() != null)
                kb.setSafe(in.getDisplayCutout().getSafeInsetLeft(), in.getDisplayCutout().getSafeInsetRight());
            return in;
        });
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeControls());
        return root;
    }

    private void editButton(String label, Runnable r) {
        TextView t = Ui.text(activity, label, 13, Ui.TX);
        t.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 8));
        t.setOnClickListener(v -> r.run());
        editBar.addView(t);
    }

    /**
     * Returns the icon so the fullscreen button can change its glyph later.
     */
    private IconView barButton(String glyph, String desc, Runnable r) {
        IconView ic = new IconView(activity, glyph);
        ic.setColor(Ui.TX);
        int p = Ui.dp(activity, 9);
        ic.setPadding(p, p, p, p);
        ic.setContentDescription(desc);
        ic.setOnClickListener(v -> r.run());
        bar.addView(ic, Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 40)));
        return ic;
    }

    /** 布局变了：胶囊、快捷条、指针区和键盘遮挡跟着摆。 */
    private void placeControls() {
        // Returns early before the first layout, when the size is still 0.
        int w = root.getWidth(), h = root.getHeight();
        if (w == 0 || h == 0) return;
        int m = Ui.dp(activity, 8);
        capsule.setBounds(new Rect(m, m, w - m, h - m));
        capsule.place(capFx, capFy);
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float bx = w - bar.getMeasuredWidth() - m, by = (h - bar.getMeasuredHeight()) / 2f;
        // The bar is placed at the right edge, vertically centred, only while it is still at (0,0)
        // and not being dragged, so a position the user chose survives later layouts. The drag
        // range runs from m to bx horizontally and from m to the bottom edge minus m vertically.
        if (!bar.dragging() && bar.getX() == 0 && bar.getY() == 0) { bar.setX(bx); bar.setY(by); }
        bar.setDraggable(true, m, bx, m, h - bar.getMeasuredHeight() - m);
        pad.setArea(new Rect(0, 0, w, h));
        int top = kb.coverTop();
        // A negative coverTop means the keyboard covers nothing. Otherwise the cover is the screen
        // height minus that top, for example 1080 − 700 = 380.
        screen.setKeyboardCover(top < 0 ? 0 : screen.getHeight() - top);
        if (wall.avoidCorners()) screen.setRoundCorners(activity.cornerRadii());
    }

    // ---- 生命周期 ------------------------------------------------------------

    @Override void onShow() {
        // Set first because refresh() and the tick both return early while it is false.
        visible = true;
        activity.keepScreenOn(true);
        activity.applyOrientation(wall.store.str("focusOrient", "landscape"));
        wall.superScreen().enter(did);
        if (!watch) {
            wall.setControlled(did);
            // 同步设备一起开着，输入才能一起发过去。
            if (wall.isSynced(did)) wall.ensureOpen(wall.syncedPeers());
            // Gamepad, clipboard and controlled state are attached only when not in watch mode.
            // onHide undoes each of them under the same condition.
            Gamepad.get(activity).attach(input);
            Gamepad.get(activity).setListener(() -> { if (Gamepad.get(activity).any()) hint("手柄：" + Gamepad.get(activity).names()); });
            wall.clip().attach();
        }
        wall.setAudioSolo(did);
        capsule.place(capFx, capFy);
        capsule.setVisibility(watch ? View.GONE : View.VISIBLE);
        setMode(mode);
        // Reset so refresh() re-attaches the screen and noteGen can run again for this showing.
        lastConfig = "";
        noted = false;
        refresh();
        root.removeCallbacks(tick);
        root.post(tick);
        // Posted so the panel opens after the page has been laid out.
        if ("screen".equals(open)) { open = null; root.post(this::superPanel); }
    }

    @Override void onHide() {
        // Layers are cancelled and input released before detaching, so no key or button stays
        // pressed on the remote side.
        visible = false;
        root.removeCallbacks(tick);
        closePanel();
        if (keys.editing) keys.setEditing(false);
        touch.cancel();
        pad.cancel();
        tablet.cancel();
        keys.cancel();
        mouse.release();
        kb.hide();
        if (!watch) {
            input.releaseAll();
            Gamepad.get(activity).detach(input);
            Gamepad.get(activity).setListener(null);
            wall.clip().detach();
            wall.setControlled("");
        }
        wall.setAudioSolo("");
        wall.superScreen().leave(did);
        // Runs before screen.release() in this order.
        LastFrames.capture(activity, did, screen);
        screen.release();
        activity.keepScreenOn(false);
    }

    @Override void onPause() {
        // Clearing lastConfig makes onResume's refresh() attach again even if the config is
        // unchanged.
        if (!watch) input.releaseAll();
        screen.detach();
        lastConfig = "";
    }

    @Override void onResume() { if (visible) refresh(); }

    @Override void onWallChanged() { if (visible) refresh(); }

    @Override void onConfigChanged() {
        if (!visible) return;
        lastConfig = "";
        // Posted so refresh() runs after the new configuration has been laid out.
        root.post(this::refresh);
    }

    /** 返回：先关面板、键盘、摆键位和展开的胶囊，都没有才离开。 */
    @Override boolean onBack() {
        // Each Back press closes one layer in this order: panel, keyboard, key editing, expanded
        // capsule. Only when none is open does it return false and leave the page.
        if (panelLayer.getVisibility() == View.VISIBLE) { closePanel(); return true; }
        if (kb.isOpen()) { kb.hide(); return true; }
        if (keys.editing) { keys.setEditing(false); return true; }
        if (capsule.expanded()) { capsule.setExpanded(false); return true; }
        return false;
    }

    private void leave() {
        // 没有上一页（栈被清过）时回到设备列表。
        if (activity.previousPage() == null) activity.showTab(activity.wallPage());
        else activity.goBack();
    }

    /** App 在后台待久了也不收：正当副屏用的这台。 */
    Set<String> keepInBackground() {
        // Only the device currently used as a second screen is kept. Otherwise the set is empty.
        return wall.superScreen().secondOn(did) ? Collections.singleton(did) : Collections.emptySet();
    }

    private ViewSession session() { return wall.session(did); }

    /** 能不能把输入发过去：不是观看、连着、也没被别人接走。 */
    @Override public boolean canForward() {
        ViewSession s = session();
        return !watch && visible && s != null && s.live() && !s.viewerOnly();
    }

    private void refresh() {
        // Opens a session when none exists. The note text is chosen by priority: not live shows
        // the error or "connecting"; taken by another device; another operator while this device
        // has not sent control; remote power progress; otherwise the note is hidden.
        if (!visible) return;
        ViewSession s = session();
        if (s == null) s = wall.open(did);
        attach(s);
        SuperScreen ss = wall.superScreen();
        boolean live = s.live();
        if (live && !noted) { noted = true; ss.noteGen(did, s); }
        if (live && ss.notePeerClose(did, s)) hint("对方退出了超级屏，这次不再自动切回去");
        String taken = wall.taken(did);
        String power = RemotePower.progressText(s);
        String text = !live ? (s.error.isEmpty() ? "连接中…" : s.error)
                : taken != null ? "被 " + taken + " 接管了操作，只能看了 · 点这里拿回"
                : !watch && s.operatorOther() && !s.controlSent() ? s.operatorName() + " 正在操作"
                : !power.isEmpty() ? power : "";
        note.setText(text);
        note.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        bar.setSwipeEnabled(s.monitorsPickable());
        bar.setMonitorState(s.monitors().length(), s.currentMonitor());
        // 输入框里有光标时按设置自动弹出键盘，光标离开时收回自动弹出的。
        if (!watch && wall.store.bool("autoKeyboard", true) && s.caretEdit() && !kb.isOpen()) kb.show(true);
        else if (kb.autoOpened() && !s.caretEdit()) kb.hide();
    }

    /** 按当前设置把画面挂到会话上；和上回一样就不再发。 */
    private void attach(ViewSession s) {
        JSONObject cfg;
        try {
            // Manual fps is capped by fpsTop. Example: stored 144 with fpsTop 120 sends 120.
            cfg = new JSONObject().put("on", true).put("focus", true).put("ack", true)
                    .put("codec", preferredCodec(wall));
            if (wall.store.bool("focusFpsAuto", true)) cfg.put(ViewSession.AUTO_FPS, true);
            else cfg.put("fps", Math.min(fpsTop(s), wall.store.integer("focusFps", 60)));
            int[] px = wall.phonePixels();
            if (px != null) {
                JSONArray phone = new JSONArray().put(px[0]).put(px[1]);
                cfg.put(ViewSession.FIT_PHONE, phone).put(ViewSession.DRAW2_SCREEN, phone);
                if (wall.superScreen().active(did, s)) cfg.put(ViewSession.FIT_VIRTUAL, phone);
            }
            // A monitor chosen by the super screen (≥ 0) wins over the stored per-device pick.
            // Monitor 0 is left out of the config.
            int mon = wall.superScreen().monitorFor(did, s);
            if (mon < 0) mon = wall.store.integer("monitor:" + did, 0);
            if (mon > 0) cfg.put(ViewSession.MONITOR, mon);
        } catch (JSONException e) { return; }
        String sig = cfg.toString();
        // Skipped only when both the session object and the serialized config match the previous
        // attach.
        if (screen.session() == s && sig.equals(lastConfig)) return;
        lastConfig = sig;
        screen.attach(s, cfg);
    }

    /**
     * Clears lastConfig so refresh() resends the config, for example after a monitor or fps
     * change.
     */
    private void reattach() { lastConfig = ""; refresh(); }

    // ---- 画面回调 ------------------------------------------------------------

    @Override public void onScreenStarted(ScreenView v) { refresh(); }

    @Override public void onCursorHiddenChanged(ScreenView v, boolean hidden) { mouse.refresh(); }

    @Override public void onContentResized(ScreenView v) {
        SuperScreen ss = wall.superScreen();
        // The super screen is told the view size and whether the orientation follows the phone. A
        // non-forced display command is then sent.
        ss.setFitView(screen.getWidth(), screen.getHeight(), "auto".equals(wall.store.str("focusOrient", "landscape")));
        sendDisplay(false);
    }

    private void sendDisplay(boolean force) {
        // Nothing is sent in watch mode. The second-screen command is always sent forced, while
        // the main one uses the caller's flag.
        ViewSession s = session();
        if (s == null || watch) return;
        JSONObject cmd = wall.superScreen().command(did, s, force);
        if (cmd != null) s.sendDisplay(cmd, force);
        JSONObject second = wall.superScreen().secondCommand(did, s, force);
        if (second != null) s.sendDisplay(second, true);
    }

    // ---- 外设 ----------------------------------------------------------------

    /** 每个按键先到这里；返回 true 就吃掉。 */
    boolean onKey(KeyEvent e) {
        // Routing order: gamepad keys (which always get an answer), hardware mouse, then Gear.
        // Keys that are neither Esc nor hardware keys return false so the system handles them,
        // including Back for onBack.
        boolean joined = canForward();
        if (Gamepad.isPadKey(e)) return Gamepad.get(activity).onKey(e, joined);
        if (mouse.onKey(e)) return true;
        Gear.get(activity).noteKey(e);
        boolean esc = Gear.isKeyboardEsc(e);
        // 系统返回键交给 onBack；实体键盘的 Esc 发给电脑。
        if (!esc && !Gear.isHardKey(e)) return false;
        if (!joined) return false;
        int v = esc ? 0x1B : Keys.fromKeyEvent(e);
        // Keys with no mapping (0) are left to the system. Actions other than down and up are
        // consumed but not sent.
        if (v == 0) return false;
        int action = e.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return true;
        // The mapped value packs flags: the HARD_SIDE bit becomes side 1, the low byte is the key
        // code, and HARD_EXT marks an extended key. Repeat is true when the repeat count is above
        // 0.
        input.hardKey((v & Keys.HARD_SIDE) != 0 ? 1 : 0, v & 0xFF, (v & Keys.HARD_EXT) != 0,
                action == KeyEvent.ACTION_DOWN, e.getRepeatCount() > 0);
        kb.noteKey();
        return true;
    }

    boolean onPadMotion(MotionEvent e) { return Gamepad.get(activity).onMotion(e, canForward()); }

    void onGearChanged(String label) {
        if (!label.isEmpty()) hint(label);
        mouse.refresh();
    }

    @Override public void onMouseAt(float x, float y) { if (mode == Capsule.POINTER) pad.follow(x, y); }

    @Override public void onMouseActive(boolean active) {
        feedback.setPhysicalMouse(active);
        mouse.refreshIcon(layer());
    }

    @Override public void hint(String reason) {
        // The known reason keys map to fixed texts and any other string is shown as given. Each
        // call restarts the 2.5 s hide timer.
        String text = "hold".equals(reason) ? "按住不放再拖，就是拖动"
                : "long".equals(reason) ? "长按 = 右键"
                : "padDrag".equals(reason) ? "按住左键拖动中"
                : "mouseHold".equals(reason) ? "左键按住了，再点一下松开" : reason;
        hintView.setText(text);
        hintView.setVisibility(View.VISIBLE);
        hintView.removeCallbacks(hideHint);
        hintView.postDelayed(hideHint, 2500);
    }

    // ---- 胶囊 ----------------------------------------------------------------

    @Override public void onMode(int value) { setMode(value); }

    @Override public void onMoved(float fx, float fy) { capFx = fx; capFy = fy; }

    @Override public void onMenu() { menuPanel(); }

    @Override public void onVirtualMouse() {
        // Toggles the on-screen pad body, and the capsule mirrors the new state.
        pad.setBody(!pad.bodyOn());
        capsule.setVirtualMouse(pad.bodyOn());
    }

    @Override public void onEditKeys() {
        // Switches to game mode first so the layout is loaded and the layer is visible before
        // editing starts.
        if (mode != Capsule.GAME) setMode(Capsule.GAME);
        keys.setEditing(true);
    }

    private View layer() {
        // Any mode other than POINTER, GAME or TABLET uses the touch layer.
        return mode == Capsule.POINTER ? pad : mode == Capsule.GAME ? keys : mode == Capsule.TABLET ? tablet : touch;
    }

    private void setMode(int value) {
        // Gestures are cancelled only on an actual mode change, which releases anything the old
        // layer was holding. Re-applying the same mode keeps ongoing gestures.
        if (value != mode) { touch.cancel(); pad.cancel(); tablet.cancel(); keys.cancel(); }
        mode = value;
        capsule.setMode(value);
        // In watch mode every layer is hidden regardless of mode.
        touch.setVisibility(!watch && value == Capsule.TOUCH ? View.VISIBLE : View.GONE);
        pad.setVisibility(!watch && value == Capsule.POINTER ? View.VISIBLE : View.GONE);
        tablet.setVisibility(!watch && value == Capsule.TABLET ? View.VISIBLE : View.GONE);
        keys.setVisibility(!watch && value == Capsule.GAME ? View.VISIBLE : View.GONE);
        if (value == Capsule.POINTER) pad.enter();
        // Leaving game mode also ends key editing, so the edit bar does not stay visible.
        if (value == Capsule.GAME) keys.load();
        else if (keys.editing) keys.setEditing(false);
    }

    private void pickMonitor(int index) {
        // The choice is saved per device and given to the super screen, and reattach then sends
        // it, because attach reads the monitor from those two places.
        wall.store.put("monitor:" + did, index);
        wall.superScreen().pickMonitor(did, index);
        reattach();
    }

    private void setOrient(String value) {
        wall.store.put("focusOrient", value);
        activity.applyOrientation(value);
    }

    private void paintHud() {
        ViewSession s = session();
        hud.setVisibility(showHud ? View.VISIBLE : View.GONE);
        if (!showHud || s == null) return;
        // Shown fps come from the screen's reading, given the fps of the sent stream. The RTT is
        // appended only when it is ≥ 0, and the path name only when non-empty.
        LiveFps.Reading r = screen.fpsReading(s.sentStream().optInt("fps", 0));
        hud.setText(r.shown + " fps" + (s.rttMs >= 0 ? " · " + s.rttMs + " ms" : "")
                + (s.pathName().isEmpty() ? "" : " · " + s.pathName()));
    }

    /** 键盘升起时让输入光标露在键盘上方；用户自己动过画面就不跟。 */
    private void followCaret() {
        ViewSession s = session();
        // Only while the keyboard is open and the user has not panned the screen by hand. A
        // negative caretY means there is no caret.
        if (s == null || !kb.isOpen() || screen.userMoved()) return;
        float caret = s.caretY();
        if (caret < 0) return;
        // caretY is a fraction of the content height. Example: top 0, height 1000, caret 0.8 gives
        // y 800. With visibleBottom 700 and 48 dp = 144 px, the target is 556, so the view pans up
        // by 244.
        float y = screen.contentRect().top + caret * screen.contentRect().height();
        float target = screen.visibleBottom() - Ui.dpf(activity, 48);
        if (y > target) screen.autoPanY(screen.panY() - (y - target));
    }

    // ---- 面板 ----------------------------------------------------------------

    private void openPanel(String title) {
        // Each panel rebuilds its content from scratch under a bold title. The overlay is brought
        // to the front and the capsule collapses.
        panelBody.removeAllViews();
        TextView t = Ui.text(activity, title, 17, Ui.TX);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        panelBody.addView(t, Ui.lp(-1, -2));
        panelLayer.setVisibility(View.VISIBLE);
        panelLayer.bringToFront();
        capsule.setExpanded(false);
    }

    private void closePanel() { panelLayer.setVisibility(View.GONE); }

    private void panelAction(LinearLayout row, String glyph, String label, Runnable r) {
        Ui.IconLabel w = new Ui.IconLabel(activity, glyph, label, 24, 12);
        w.icon.setColor(Ui.AC);
        w.label.setTextColor(Ui.TX);
        w.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        w.setOnClickListener(v -> r.run());
        // Width 0 with weight 1 gives every action in a row the same width.
        row.addView(w, Ui.lp(0, -2, 1));
    }

    private void section(String label, View control) {
        Sheet.label(activity, panelBody, label);
        panelBody.addView(control, Ui.lp(-1, -2));
    }

    /** 「操作」面板：常用动作和只在这页改的设置。 */
    private void menuPanel() {
        ViewSession s = session();
        // Quality, transport and multi-touch controls appear only while the session is live and
        // reports support for them.
        boolean live = s != null && s.live();
        openPanel("操作");
        LinearLayout row = Ui.row(activity);
        panelAction(row, "esc", "Esc", () -> { if (canForward()) input.tap(0x1B); });
        panelAction(row, "desktop", "超级屏", this::superPanel);
        panelAction(row, "hud", showHud ? "隐藏帧率" : "帧率", () -> { showHud = !showHud; paintHud(); closePanel(); });
        if (live && s.canTouch()) panelAction(row, "grid", "多点触控", () -> { setMode(Capsule.TABLET); closePanel(); });
        panelBody.addView(row, Ui.lp(-1, -2));
        if (live) {
            String[] modes = DrawNegotiate.modes(s.canDraw(), s.canDraw2());
            // The quality row appears only when more than one render mode is available. A pick
            // saves the mode for this device and as the page default, then restarts the stream.
            if (modes.length > 1) section("画质", segRow(activity, DrawNegotiate.labels(s.canDraw(), s.canDraw2()),
                    DrawNegotiate.modeIndex(wall.renderPref(did), modes), i -> {
                        wall.setRenderPref(did, modes[i]);
                        wall.store.put("focusQuality", modes[i]);
                        s.restream();
                        return true;
                    }));
        }
        List<Integer> fps = new ArrayList<>();
        // Only rates up to fpsTop are offered. Example: fpsTop 120 gives 30, 60, 90 and 120 after
        // "auto".
        for (int f : FPS) if (f <= fpsTop(s)) fps.add(f);
        String[] fl = new String[fps.size() + 1];
        fl[0] = "自动";
        for (int i = 0; i < fps.size(); i++) fl[i + 1] = String.valueOf(fps.get(i));
        int fi = fps.indexOf(wall.store.integer("focusFps", 60));
        // Index 0 means auto. Otherwise it is the stored fps's position + 1, and a stored rate no
        // longer offered leaves nothing selected. Example: stored 90 selects index 3.
        section("帧率", segRow(activity, fl, wall.store.bool("focusFpsAuto", true) ? 0 : fi < 0 ? -1 : fi + 1, i -> {
            wall.store.put("focusFpsAuto", i == 0);
            if (i > 0) wall.store.put("focusFps", fps.get(i - 1));
            reattach();
            sendDisplay(false);
            return true;
        }));
        String[] orients = {"landscape", "portrait", "auto"};
        // An unknown stored orientation gives index -1, so no segment is highlighted.
        int oi = java.util.Arrays.asList(orients).indexOf(wall.store.str("focusOrient", "landscape"));
        section("方向", segRow(activity, new String[]{"横屏", "竖屏", "跟随手机"}, oi, i -> { setOrient(orients[i]); return true; }));
        if (live && s.canCarrier()) {
            String[] wants = {"auto", "tcp", "mix", "udp"};
            section("传输：" + s.carrierLabel(), segRow(activity, new String[]{"自动", "TCP", "混合", "UDP"},
                    java.util.Arrays.asList(wants).indexOf(s.carrierWant()), i -> { s.setCarrier(wants[i]); return true; }));
        }
        section("视角灵敏度", Sheet.slider(activity, Input.LOOK_MIN, Input.LOOK_MAX,
                wall.store.integer("lookSens", 100), v -> v + "%", v -> wall.store.put("lookSens", v)));
        section("滚轮速度", Sheet.slider(activity, Input.WHEEL_MIN, Input.WHEEL_MAX,
                wall.store.integer("wheelSpeed", 100), v -> v + "%", v -> wall.store.put("wheelSpeed", v)));
        panelBody.addView(Sheet.toggle(activity, "手指当触屏用（不当鼠标）", wall.store.bool("touchNative", false),
                on -> wall.store.put("touchNative", on)), Ui.lp(-1, -2));
        List<String> power = RemotePower.actions(wall, did);
        // Power actions appear only when not watching and when any are available. Each one closes
        // the panel and reports its result as a toast.
        if (!power.isEmpty() && !watch) {
            LinearLayout pr = Ui.row(activity);
            for (String p : power) panelAction(pr, "shield", p, () -> {
                closePanel();
                RemotePower.run(activity, wall, did, p, msg -> Ui.toast(activity, msg));
            });
            Sheet.label(activity, panelBody, "电脑");
            panelBody.addView(pr, Ui.lp(-1, -2));
        }
    }

    /** 「超级屏」面板：把电脑显示器改成适合手机的样子，选看哪块屏，当副屏。 */
    private void superPanel() {
        ViewSession s = session();
        SuperScreen ss = wall.superScreen();
        openPanel("超级屏");
        // When not connected, or when the super screen is unavailable for this device, the panel
        // shows only an explanation.
        if (s == null || !s.live()) { Sheet.label(activity, panelBody, "还没连上，稍等一下"); return; }
        if (!ss.available(did, s)) {
            Sheet.label(activity, panelBody, wall.isAssist(did) ? "远程协助时不能用" : "对方要更新才能用");
            return;
        }
        SuperScreen.Pref pref = ss.pref(did);
        // Turning it on re-arms the feature and forces a display command. Turning it off records
        // that this side closed it and sends "restore". Either way reattach is needed because
        // FIT_VIRTUAL is added only while active.
        panelBody.addView(Sheet.toggle(activity, "超级屏", ss.active(did, s), on -> {
            pref.on = on;
            pref.onChosen = true;
            ss.save(did, pref);
            if (on) { ss.rearm(did); sendDisplay(true); }
            else {
                ss.noteOwnClose(did);
                try { s.sendDisplay(new JSONObject().put("op", "restore")); } catch (JSONException ignored) { }
            }
            reattach();
        }), Ui.lp(-1, -2));
        if (ss.paused(did)) {
            TextView resume = Ui.button(activity, "对方退出过，重新切过去", false);
            resume.setOnClickListener(v -> { ss.resume(did); sendDisplay(true); closePanel(); });
            panelBody.addView(resume, Ui.lp(-1, -2));
        }
        // The order matches the labels: follow the view, follow the phone, keep the computer as
        // is.
        String[] sizes = {SuperScreen.FIT, SuperScreen.LOCAL, SuperScreen.REMOTE};
        String fit = ss.fitViewText();
        section(fit.isEmpty() ? "尺寸" : "尺寸（画面 " + fit + "）", segRow(activity, new String[]{"跟画面", "跟手机", "电脑原样"},
                java.util.Arrays.asList(sizes).indexOf(pref.size), i -> {
                    pref.size = sizes[i];
                    pref.sizeChosen = true;
                    ss.save(did, pref);
                    sendDisplay(true);
                    return true;
                }));
        int limit = ss.scaleLimit(did, s);
        List<Integer> scales = new ArrayList<>();
        // A limit ≤ 0 offers every scale. A stored scale missing from the filtered list gives
        // indexOf −1 + 1 = 0, which highlights "auto".
        for (int sc : SuperScreen.SCALES) if (limit <= 0 || sc <= limit) scales.add(sc);
        String[] sl = new String[scales.size() + 1];
        sl[0] = "自动";
        for (int i = 0; i < scales.size(); i++) sl[i + 1] = scales.get(i) + "%";
        section("缩放", segRow(activity, sl, pref.scale <= 0 ? 0 : scales.indexOf(pref.scale) + 1, i -> {
            pref.scale = i == 0 ? 0 : scales.get(i - 1);
            ss.save(did, pref);
            sendDisplay(true);
            return true;
        }));
        if (s.monitorsPickable()) {
            List<ViewSession.Monitor> ms = s.monitorInfo();
            String[] names = new String[ms.size() + 1];
            names[0] = "跟着超级屏";
            for (int i = 0; i < ms.size(); i++)
                names[i + 1] = ms.get(i).name.isEmpty() ? "屏 " + (i + 1) : ms.get(i).name;
            int seen = ss.physicalView(did, s);
            section("看哪块屏", segRow(activity, names, seen < 0 ? 0 : seen + 1, i -> {
                // "Follow" clears both the super-screen pick and the stored monitor. Any other
                // index goes through pickMonitor with a 0-based index.
                if (i == 0) { ss.follow(did); wall.store.remove("monitor:" + did); reattach(); }
                else pickMonitor(i - 1);
                return true;
            }));
        }
        String block = ss.secondBlock(did, s);
        // A non-empty block reason replaces the second-screen toggle with a label.
        if (!block.isEmpty()) Sheet.label(activity, panelBody, "副屏：" + block);
        else panelBody.addView(Sheet.toggle(activity, "当副屏（扩展电脑桌面）", ss.secondOn(did), on -> {
            ss.setSecondPref(did, on);
            ss.setSecond(did, on);
            if (on) sendDisplay(true);
            else reattach();
        }), Ui.lp(-1, -2));
    }

    // ---- 分段选择 --------------------------------------------------------------

    /** 分段选择行；onPick 返回 false 时不换选中段。 */
    static LinearLayout segRow(Context c, String[] labels, int selected, IntPredicate onPick) {
        // All segments share the `segs` list and `on` array. By the time any click arrives, the
        // loop has filled them, so every listener sees every segment. A `selected` value out of
        // range highlights none.
        LinearLayout row = Ui.row(c);
        List<TextView> segs = new ArrayList<>();
        boolean[] on = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++) {
            TextView s = Ui.text(c, labels[i], 13, Ui.TX);
            s.setGravity(Gravity.CENTER);
            s.setSingleLine(true);
            s.setPadding(Ui.dp(c, 4), Ui.dp(c, 8), Ui.dp(c, 4), Ui.dp(c, 8));
            on[i] = i == selected;
            Sheet.paintSegment(c, s, on[i]);
            segs.add(s);
            s.setOnClickListener(new SegRowClickListener(onPick, i, segs, c, s, on));
            LinearLayout.LayoutParams lp = Ui.lp(0, -2, 1f);
            if (i > 0) lp.leftMargin = Ui.dp(c, 4);
            row.addView(s, lp);
        }
        return row;
    }

    /** segRow 一段被点：已选中或 onPick 不答应就不动，否则改画选中段。 */
    @SuppressWarnings("rawtypes")
    static void _lambda$segRow$120(IntPredicate onPick, int index, List segs, Context c, TextView s,
            boolean[] on, View clicked) {
        // Tapping the segment that is already selected does nothing and does not call onPick. When
        // onPick returns false, the old highlight stays.
        if (on[index] || !onPick.test(index)) return;
        for (int j = 0; j < segs.size(); j++) {
            on[j] = j == index;
            if (j != index) Sheet.paintSegment(c, (TextView) segs.get(j), false);
        }
        Sheet.paintSegment(c, s, true);
    }

    // ---- 给别处用的 ------------------------------------------------------------

    private static String codec;

    /** 流配置里的 codec：手机能硬解 H.265 就要 h265，否则 h264。 */
    static String preferredCodec(Wall wall) {
        // Computed once and cached in a static field for the process. Any decoder listing HEVC
        // gives "h265". A RuntimeException during the scan keeps "h264".
        if (codec == null) {
            codec = "h264";
            try {
                for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                    if (info.isEncoder()) continue;
                    for (String type : info.getSupportedTypes())
                        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(type)) codec = "h265";
                }
            } catch (RuntimeException ignored) { }
        }
        return codec;
    }

    /** 手动帧率最高能选多少：编码器上限（缺省 60），中继再按套餐限。 */
    static int fpsTop(ViewSession s) {
        // Uses the encoder's maximum (60 when unknown or there is no session), lowered by the link
        // cap when that is positive, then clamped to 30..500. Examples: 240 with cap 60 gives 60;
        // 25 gives 30.
        int top = s == null || s.encoderFpsMax() <= 0 ? 60 : s.encoderFpsMax();
        int cap = s == null ? 0 : s.linkFpsCap();
        if (cap > 0) top = Math.min(top, cap);
        return Math.max(30, Math.min(500, top));
    }

    // ---- 游戏键位层 ------------------------------------------------------------

    /**
     * 游戏模式：按 GameLayout 把摇杆、按钮、滚轮画在画面上，手指按上去发对应的键；
     * 空白处按布局的镜头方式转视角或拖鼠标。摆键位时拖动项目，点一下用 LayoutEditor 改。
     */
    final class KeyLayer extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
                text = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A finger must move 8 dp from where it went down before it counts as moved. Below that, a
         * release is a tap.
         */
        private final float slop;
        private List<GameLayout> layouts;
        private GameLayout layout;
        boolean editing;
        /**
         * Fingers are keyed by pointer id. `latched` holds toggle buttons that stay pressed after
         * their finger lifts. `look` is the single blank-area finger.
         */
        private final Map<Integer, Finger> fingers = new HashMap<>();
        private final List<GameLayout.Item> latched = new ArrayList<>();
        private Finger look;

        /** 一根手指按着什么。item 为 null 是空白处（镜头）。 */
        private final class Finger {
            GameLayout.Item item;
            /**
             * cx/cy is the stick centre: the touch-down point when the layout floats sticks,
             * otherwise the item centre. dirs records which of the four stick keys are currently
             * down.
             */
            float downX, downY, lastX, lastY, cx, cy;
            long downAt;
            boolean moved, rmb, drag;
            final boolean[] dirs = new boolean[4];
            float wheelAcc;
        }

        KeyLayer(Context c) {
            super(c);
            slop = Ui.dpf(c, 8);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Ui.dpf(c, 1.5f));
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(Ui.dpf(c, 13));
        }

        /** 布局：这台电脑绑过的 → 上次选的 → 第一套。 */
        void load() {
            // The layout list and the current layout are loaded once and kept for later calls.
            if (layouts == null) layouts = GameLayout.load(wall.store);
            if (layout == null) layout = GameLayout.pick(wall.store, layouts, did);
            invalidate();
        }

        private void use(GameLayout g) {
            // Cancelling first releases keys held under the old layout. The choice is saved for
            // this device and as the last one used.
            cancel();
            layout = g;
            wall.store.put("layout:" + did, g.id);
            wall.store.put("layoutLast", g.id);
            invalidate();
        }

        private void save() {
            GameLayout.save(wall.store, layouts);
            invalidate();
        }

        void setEditing(boolean on) {
            // Gestures are cancelled so no key stays held while editing. The layouts are saved
            // when editing ends.
            cancel();
            editing = on;
            editBar.setVisibility(on ? View.VISIBLE : View.GONE);
            editBar.bringToFront();
            if (!on && layouts != null) save();
            invalidate();
        }

        void add(String type) {
            GameLayout.Item it = new GameLayout.Item();
            it.type = type;
            // New items start in the middle in both orientations. Sticks are 140 wide, others 60,
            // and sticks get four key codes in the up, left, down, right order that stick() reads.
            it.x = it.y = it.px = it.py = 0.5f;
            it.size = GameLayout.STICK.equals(type) ? 140 : 60;
            if (GameLayout.STICK.equals(type)) it.keys = new int[]{87, 65, 83, 68};
            layout.items.add(it);
            save();
            edit(it);
        }

        private void edit(GameLayout.Item it) {
            LayoutEditor.editItem(getContext(), it, this::save, () -> { layout.items.remove(it); save(); });
        }

        void editLayout() {
            // Deletion is offered only when more than one layout exists, and afterwards the first
            // layout is used. Reset swaps in the built-in layout with the same id and does nothing
            // when there is none.
            LayoutEditor.editLayout(getContext(), layout, layouts.size() > 1, this::save, () -> {
                layouts.remove(layout);
                save();
                use(layouts.get(0));
            }, () -> {
                GameLayout fresh = GameLayout.builtin(layout.id);
                if (fresh == null) return;
                layouts.set(layouts.indexOf(layout), fresh);
                save();
                use(fresh);
            });
        }

        void chooseLayout() {
            String[] names = new String[layouts.size() + 1];
            for (int i = 0; i < layouts.size(); i++) names[i] = layouts.get(i).name;
            names[layouts.size()] = "＋ 新建一套（照这套抄）";
            Sheet.options(getContext(), "换一套键位", names, layouts.indexOf(layout), i -> {
                if (i == layouts.size()) {
                    // The copy is appended at index layouts.size() as it was before, which equals
                    // i, so use(layouts.get(i)) selects the new copy.
                    layouts.add(layout.copy("u" + System.currentTimeMillis(), layout.name + " 副本"));
                    save();
                }
                use(layouts.get(i));
            });
        }

        void cancel() {
            // Releases every finger's keys and buttons, then each latched toggle, leaving nothing
            // held.
            for (Finger f : fingers.values()) release(f);
            fingers.clear();
            look = null;
            for (GameLayout.Item it : latched) press(it, false);
            latched.clear();
            invalidate();
        }

        private boolean portrait() { return getHeight() > getWidth(); }

        /**
         * Items store separate positions for portrait (px/py) and landscape (x/y) as fractions of
         * the view size.
         */
        private float cx(GameLayout.Item it) { return (portrait() ? it.px : it.x) * getWidth(); }

        private float cy(GameLayout.Item it) { return (portrait() ? it.py : it.y) * getHeight(); }

        /**
         * size is a diameter in dp.
         */
        private float radius(GameLayout.Item it) { return Ui.dpf(getContext(), it.size) / 2f; }

        private GameLayout.Item hit(float x, float y) {
            // Searches from the end so that when items overlap, the one drawn last (on top) wins.
            for (int i = layout.items.size() - 1; i >= 0; i--) {
                GameLayout.Item it = layout.items.get(i);
                if (Math.hypot(x - cx(it), y - cy(it)) <= radius(it)) return it;
            }
            return null;
        }

        private boolean held(GameLayout.Item it) {
            if (latched.contains(it)) return true;
            for (Finger f : fingers.values()) if (f.item == it) return true;
            return false;
        }

        @Override protected void onDraw(Canvas canvas) {
            if (layout == null) return;
            int alpha = Math.round(255 * layout.opacity);
            for (GameLayout.Item it : layout.items) {
                float x = cx(it), y = cy(it), r = radius(it);
                boolean on = held(it);
                fill.setColor(on ? Ui.alpha(Ui.AC, 0.45f) : 0x59000000);
                // Colour alpha is scaled by the layout opacity. Example: opacity 0.5 gives alpha
                // 128, so a fill alpha of 89 becomes 44.
                fill.setAlpha(fill.getAlpha() * alpha / 255);
                line.setColor(editing ? Ui.AC : it.aim ? Ui.AC2 : 0x99FFFFFF);
                line.setAlpha(line.getAlpha() * alpha / 255);
                canvas.drawCircle(x, y, r, fill);
                canvas.drawCircle(x, y, r, line);
                if (GameLayout.STICK.equals(it.type)) {
                    Finger f = fingerOf(it);
                    float kx = x, ky = y;
                    if (f != null) {
                        kx = f.lastX; ky = f.lastY;
                        float dx = kx - f.cx, dy = ky - f.cy, d = (float) Math.hypot(dx, dy);
                        // The knob offset is clamped to the ring. Example: r 60 dragged 120 px
                        // right is drawn at 60.
                        if (d > r) { dx *= r / d; dy *= r / d; }
                        kx = x + dx; ky = y + dy;
                    }
                    fill.setColor(Ui.alpha(Color.WHITE, 0.35f * layout.opacity));
                    canvas.drawCircle(kx, ky, r * 0.4f, fill);
                } else {
                    text.setAlpha(alpha);
                    canvas.drawText(it.title(), x, y + text.getTextSize() / 3f, text);
                }
            }
        }

        private Finger fingerOf(GameLayout.Item it) {
            for (Finger f : fingers.values()) if (f.item == it) return f;
            return null;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Mouse events go to the hardware mouse handler before the layer handles anything.
            if (HardMouse.isMouse(e)) return mouse.onTouch(e);
            if (layout == null) return false;
            int action = e.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    int i = e.getActionIndex();
                    down(e.getPointerId(i), e.getX(i), e.getY(i), e.getEventTime());
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < e.getPointerCount(); i++) {
                        Finger f = fingers.get(e.getPointerId(i));
                        if (f != null) move(f, e.getX(i), e.getY(i));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    int i = e.getActionIndex();
                    Finger f = fingers.remove(e.getPointerId(i));
                    if (f != null) up(f, e.getEventTime());
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    cancel();
                    break;
            }
            invalidate();
            return true;
        }

        private void down(int id, float x, float y, long at) {
            Finger f = new Finger();
            f.downX = f.lastX = x;
            f.downY = f.lastY = y;
            f.downAt = at;
            f.item = hit(x, y);
            // A blank-area finger is ignored while editing or while another look finger exists, so
            // only one finger steers the view.
            if (f.item == null && (editing || look != null)) return;
            fingers.put(id, f);
            if (editing) return;
            if (f.item == null) { look = f; return; }
            f.cx = layout.floatStick && GameLayout.STICK.equals(f.item.type) ? x : cx(f.item);
            f.cy = layout.floatStick && GameLayout.STICK.equals(f.item.type) ? y : cy(f.item);
            if (GameLayout.BUTTON.equals(f.item.type)) {
                // A normal button presses on down. A toggle presses on its first tap and releases
                // on the next, tracked in latched.
                if (!f.item.toggle) press(f.item, true);
                else if (latched.remove(f.item)) press(f.item, false);
                else { latched.add(f.item); press(f.item, true); }
            }
        }

        private void move(Finger f, float x, float y) {
            // last is updated even inside the slop, so the first move past it sends only the delta
            // since the previous event.
            float dx = x - f.lastX, dy = y - f.lastY;
            f.lastX = x;
            f.lastY = y;
            if (!f.moved && Math.hypot(x - f.downX, y - f.downY) < slop) return;
            f.moved = true;
            if (editing) {
                if (f.item == null) return;
                // While editing, a dragged item follows the finger, clamped to 0..1, in the
                // current orientation's coordinates.
                float nx = ScreenView.clamp01(x / getWidth()), ny = ScreenView.clamp01(y / getHeight());
                if (portrait()) { f.item.px = nx; f.item.py = ny; } else { f.item.x = nx; f.item.y = ny; }
                return;
            }
            if (f.item == null || f.item.aim) { lookBy(f, x, y, dx, dy); return; }
            if (GameLayout.STICK.equals(f.item.type)) stick(f, x - f.cx, y - f.cy);
            else if (GameLayout.WHEEL.equals(f.item.type)) {
                // Each 24 dp of vertical travel sends one notch, and upward travel scrolls +1.
                // Example: −60 dp gives two +1 notches with −12 dp carried over.
                f.wheelAcc += dy;
                float step = Ui.dpf(getContext(), 24);
                while (Math.abs(f.wheelAcc) >= step) {
                    input.wheel(f.wheelAcc < 0 ? 1 : -1);
                    f.wheelAcc -= Math.signum(f.wheelAcc) * step;
                }
            }
        }

        /** 空白处拖：rel 转视角，rmb 按住右键转，off 拖鼠标，auto 按对方光标藏没藏选。 */
        private void lookBy(Finger f, float x, float y, float dx, float dy) {
            String how = lookMode(f);
            // Drag mode presses the left button at the touch-down point on the first move, then
            // moves the cursor with the finger.
            if (GameLayout.LOOK_OFF.equals(how)) {
                if (!f.drag) {
                    f.drag = true;
                    input.move(screen.toRemoteX(f.downX), screen.toRemoteY(f.downY));
                    input.button(Input.LEFT, true);
                }
                input.moveSoon(screen.toRemoteX(x), screen.toRemoteY(y));
                return;
            }
            // In RMB mode a blank finger holds the right button, and release() lets it go.
            if (GameLayout.LOOK_RMB.equals(how) && !f.rmb && f.item == null) { f.rmb = true; input.button(Input.RIGHT, true); }
            // Relative moves are scaled by the per-pixel look factor times the layout sensitivity.
            float k = Input.lookPerPixel(getContext()) * layout.sensitivity;
            input.moveBySoon(dx * k, dy * k);
        }

        private String lookMode(Finger f) {
            // Aim items always use relative look. AUTO picks relative when the remote cursor is
            // hidden and drag otherwise.
            String m = f.item != null ? GameLayout.LOOK_REL : layout.look;
            if (GameLayout.LOOK_AUTO.equals(m)) m = screen.cursorHidden() ? GameLayout.LOOK_REL : GameLayout.LOOK_OFF;
            return m;
        }

        /** 摇杆：按方向按下对应的键（上、左、下、右），可以斜着两个一起。 */
        private void stick(Finger f, float dx, float dy) {
            // The dead zone is 35% of the radius. Example: radius 70 gives 24.5, so dx 30, dy −30
            // presses up and right together. Keys are sent only when a direction changes.
            float t = radius(f.item) * 0.35f;
            boolean[] want = {dy < -t, dx < -t, dy > t, dx > t};
            for (int i = 0; i < 4 && i < f.item.keys.length; i++) {
                if (want[i] != f.dirs[i]) { f.dirs[i] = want[i]; sendKey(f.item.keys[i], want[i]); }
            }
        }

        private void up(Finger f, long at) {
            if (editing) {
                // While editing, a tap opens the item editor and a drag saves the new position.
                if (f.item != null && !f.moved) edit(f.item);
                else if (f.item != null) save();
                return;
            }
            if (f == look) {
                look = null;
                // An unmoved look finger lifted within 300 ms clicks when tapClick is on. Drag
                // mode clicks at the touch point, other modes at the current remote cursor.
                if (!f.moved && layout.tapClick && at - f.downAt < 300) {
                    if (GameLayout.LOOK_OFF.equals(lookMode(f))) input.click(screen.toRemoteX(f.downX), screen.toRemoteY(f.downY), Input.LEFT, 1);
                    else input.clickHere(Input.LEFT);
                }
            }
            release(f);
        }

        private void release(Finger f) {
            // A held drag or right button is released first, so lifting any finger never leaves a
            // mouse button down.
            if (f.drag) input.button(Input.LEFT, false);
            if (f.rmb) input.button(Input.RIGHT, false);
            f.drag = f.rmb = false;
            if (f.item == null) return;
            if (GameLayout.STICK.equals(f.item.type))
                for (int i = 0; i < 4 && i < f.item.keys.length; i++) if (f.dirs[i]) { f.dirs[i] = false; sendKey(f.item.keys[i], false); }
            // Toggle buttons stay latched after their finger lifts. While editing, no button was
            // pressed, so none is released.
            if (GameLayout.BUTTON.equals(f.item.type) && !f.item.toggle && !editing) press(f.item, false);
        }

        /** 一个按钮的键一起按下（修饰键在前），倒着松开。 */
        private void press(GameLayout.Item it, boolean down) {
            // Keys are pressed in array order and released in reverse, so a modifier listed first
            // wraps the others.
            int n = it.keys.length;
            for (int i = 0; i < n; i++) sendKey(it.keys[down ? i : n - 1 - i], down);
        }

        /** 键码：正数是 VK，负数是鼠标键和滚轮；小键盘回车按扩展的回车发。 */
        private void sendKey(int code, boolean down) {
            // Mouse-button codes become button index −code − 1. Wheel codes send a notch only on
            // down, so their release is ignored.
            if (code == Keys.NUMPAD_ENTER) input.key(0x0D, true, down);
            else if (code > 0) input.key(code, down);
            else if (code <= Keys.MOUSE_LEFT && code >= Keys.MOUSE_X2) input.button(-code - 1, down);
            else if (down && code == Keys.WHEEL_UP) input.wheel(1);
            else if (down && code == Keys.WHEEL_DOWN) input.wheel(-1);
        }
    }
}
