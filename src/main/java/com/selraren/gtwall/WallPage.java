/*
 * Builds the home device screen with three tabs: account devices, local network and direct
 * connect. The selected tab lives in the store under homeTab and refresh() turns it into
 * visibility. For the account tab, refresh() keeps one Row per device id and splits the rows into
 * an online and an offline Section, each with its own CardGrid. Scrolling, layout changes and
 * refreshes all post the single liveTask on the main handler. When it runs, updateLive() opens
 * live view sessions for at most six visible online cards and closes the rest. build() must run
 * before refresh() does anything. The visible and paused flags, set by the lifecycle callbacks,
 * gate every live thumbnail.
 */
package com.selraren.gtwall;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的设备：账号设备 / 局域网 / 直连 三个 tab。
 * 账号设备里在线在前、离线在后，各带一个可折叠的小标题；可见的在线卡片挂实时缩略图，其余显示最后一帧。
 */
final class WallPage extends Page {
    /**
     * Each scroll change removes and reposts liveTask, so updateLive runs 220 ms after the last
     * scroll event rather than once per event; releasing a drag handle uses the same delay.
     */
    private static final int SETTLE_MS = 220;               // 滚动停下多久后才刷新实时缩略图

    // 最近打开过的设备，在线设备没有手动排序时按它排；存到 store。
    private final LinkedList<String> recent = new LinkedList<>();
    // 拖拽排出来的设备顺序；存到 store。
    private final List<String> deviceOrder = new ArrayList<>();

    /**
     * The three tab labels are recolored together by paintTabs; each click only stores a new tab
     * id through setHomeTab.
     */
    private TextView mineTab;
    private TextView lanTab;
    private TextView directTab;
    private LinearLayout syncPill;              // 批量同步入口（仅登录后）
    private IconView syncPillIcon;
    private TextView syncPillText;
    private LinearLayout loginPill;             // 登录入口（仅没登录时）
    /**
     * The account tab body is the pull-to-refresh container that holds both the scrolling card
     * list and the empty-state overlay.
     */
    private FrameLayout accountBody;    // 账号设备列表（带下拉刷新）
    private FrameLayout lanBody;        // 局域网 tab
    /**
     * Controller for the local network tab; refresh and onHide tell it whether it is on screen, so
     * it only counts as visible while this page is visible and its tab is selected.
     */
    private LanTab lanTabBody;
    private FrameLayout directBody;     // 直连 tab
    /**
     * Direct-connect page built in direct mode; its onShow and onHide are only called on
     * transitions of directShown, so the two calls stay paired.
     */
    private LanPage directPage;
    /**
     * True between a directPage.onShow() call and its matching onHide(); compared with the new
     * value in refresh to detect transitions.
     */
    private boolean directShown;
    private SwipeTabs swipe;

    private ProgressBar busyBar;            // 连接中：指示条 + 一句状态
    private TextView busyText;
    private LinearLayout banner;
    private TextView bannerText;
    private ScrollView scroll;
    private LinearLayout list;
    private Section onlineSection;
    private Section offlineSection;
    // 一台电脑一个稳定的卡片，刷新时只更新卡片状态；不再出现的才移除。
    private final Map<String, Row> rows = new HashMap<>();
    private View empty;
    private FrameLayout updateBox;
    private UpdateCard updateCard;
    private LinearLayout syncBar;
    private TextView syncBarText;

    /**
     * All live scheduling goes through this main-thread handler; each post is preceded by
     * removeCallbacks, so at most one liveTask is pending.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel an earlier post of the same
     * task.
     */
    private final Runnable liveTask = this::updateLive;

    /**
     * Set by onShow and cleared by onHide; while false, scheduleLive posts nothing and
     * attachIfNeeded detaches any screen.
     */
    private boolean visible;
    /**
     * Set by onPause and cleared by onResume or onShow; blocks live scheduling like visible does
     * but keeps each Row's ScreenView in place.
     */
    private boolean paused;
    /**
     * Sync-selection mode: clicks toggle a device's synced flag instead of opening it, and the
     * bottom action bar replaces the update card.
     */
    private boolean selecting;
    // 登录态变成已登录时切回「账号设备」tab
    private boolean wasLogged;
    /**
     * Device ids that got live thumbnails in the last updateLive; comparing with the new set
     * decides whether every row must be repainted.
     */
    private List<String> live = new ArrayList<>();

    /**
     * Restores the recent and manual orders from the store; a missing key parses as an empty
     * array.
     */
    WallPage(MainActivity activity) {
        super(activity);
        try {
            // If the stored text is not a JSON array, the constructor throws before the loop and
            // the exception is swallowed, leaving the list empty.
            JSONArray a = new JSONArray(wall.store.str("recent", "[]"));
            for (int i = 0; i < a.length(); i++) recent.add(a.optString(i));
        } catch (JSONException ignored) {}
        try {
            JSONArray a = new JSONArray(wall.store.str("deviceOrder", "[]"));
            for (int i = 0; i < a.length(); i++) {
                // Blank ids and repeats are skipped, so deviceOrder holds each id at most once;
                // recent is loaded without this check.
                String did = a.optString(i, "");
                if (!did.isEmpty() && !deviceOrder.contains(did)) deviceOrder.add(did);
            }
        } catch (JSONException ignored) {}
        wall.store.remove("wallImmersive");
    }

    /**
     * Tab ids as written to the store under homeTab.
     */
    static final String HOME_MINE = "mine", HOME_LAN = "lan", HOME_DIRECT = "direct";
    /**
     * Left-to-right tab order; swipe steps and the slide direction in animateTab both index into
     * it.
     */
    private static final String[] TAB_ORDER = {HOME_MINE, HOME_LAN, HOME_DIRECT};

    /**
     * Any stored value other than lan or direct, including a missing key, falls back to the
     * account tab.
     */
    private String homeTab() {
        String v = wall.store.str("homeTab", "");
        return HOME_LAN.equals(v) || HOME_DIRECT.equals(v) ? v : HOME_MINE;
    }

    /**
     * An unknown id maps to index 0, the account tab.
     */
    private int tabIndex(String tab) {
        for (int i = 0; i < TAB_ORDER.length; i++) if (TAB_ORDER[i].equals(tab)) return i;
        return 0;
    }

    /**
     * The old tab is read before the new one is stored so animateTab knows the direction; refresh
     * runs first so the target body is already visible when it starts sliding.
     */
    private void setHomeTab(String tab) {
        String from = homeTab();
        wall.store.put("homeTab", tab);
        refresh();
        animateTab(from, tab);
    }

    /** 新 tab 的正文从切换方向滑进一小段并淡入。 */
    private void animateTab(String from, String to) {
        // Re-selecting the current tab does nothing, and a null body means build() has not run
        // yet.
        if (from == null || from.equals(to)) return;
        View body = HOME_LAN.equals(to) ? lanBody
                : HOME_DIRECT.equals(to) ? directBody
                : accountBody;
        if (body == null) return;
        // Example: going from mine (0) to direct (2) gives dir 1, so the body starts 26 dp to the
        // right and slides left into place; lan to mine gives -1 and it slides in from the left.
        int dir = tabIndex(to) > tabIndex(from) ? 1 : -1;
        body.setTranslationX(Ui.dp(activity, 26) * dir);
        body.setAlpha(0.55f);
        body.animate().translationX(0).alpha(1f).setDuration(180).start();
    }

    @Override
    View build() {
        // The root frame holds the main column and, drawn over it, the floating sync action bar
        // added at the end.
        FrameLayout root = new FrameLayout(activity);

        LinearLayout col = Ui.column(activity);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // 头
        LinearLayout head = Ui.row(activity);
        head.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 18), Ui.dp(activity, 16), Ui.dp(activity, 6));
        TextView title = Ui.text(activity, "我的设备", 26, Ui.TX);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Weight 1 lets the title take the free width and pushes both pills to the right edge.
        head.addView(title, Ui.lp(0, -2, 1));

        // 同步胶囊：左图标右字；只在登录后显示
        syncPill = Ui.row(activity);
        syncPill.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), 0);
        syncPill.setGravity(Gravity.CENTER);
        syncPillIcon = new IconView(activity, "sync");
        syncPill.addView(syncPillIcon, Ui.lp(Ui.dp(activity, 16), Ui.dp(activity, 16)));
        syncPillText = Ui.text(activity, "同步", 13, Ui.TX);
        LinearLayout.LayoutParams sptLp = Ui.lp(-2, -2); sptLp.leftMargin = Ui.dp(activity, 5);
        syncPill.addView(syncPillText, sptLp);
        syncPill.setContentDescription("同步");
        syncPill.setClickable(true);
        // Tapping the pill toggles sync mode; its highlight is set later in paintSyncPill.
        syncPill.setOnClickListener(v -> setSelecting(!selecting));
        head.addView(syncPill, Ui.lp(-2, Ui.dp(activity, 32)));

        // 登录胶囊：没登录时才显示
        loginPill = Ui.row(activity);
        loginPill.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), 0);
        loginPill.setGravity(Gravity.CENTER);
        IconView li = new IconView(activity, "user");
        li.setColor(Ui.AC);
        loginPill.addView(li, Ui.lp(Ui.dp(activity, 16), Ui.dp(activity, 16)));
        TextView lt = Ui.text(activity, "登录", 13, Ui.AC);
        LinearLayout.LayoutParams lptLp = Ui.lp(-2, -2); lptLp.leftMargin = Ui.dp(activity, 5);
        loginPill.addView(lt, lptLp);
        loginPill.setContentDescription("登录");
        loginPill.setClickable(true);
        loginPill.setBackground(Ui.ripple(Ui.rounded(
                Ui.alpha(Ui.AC, Ui.light ? 0.12f : 0.18f), 0, Ui.dpf(activity, 16), 0),
                Ui.dpf(activity, 16)));
        // Opens the login entry page; this pill is shown only while refresh sees the user logged
        // out.
        loginPill.setOnClickListener(v -> activity.open(new LoginEntryPage(activity)));
        head.addView(loginPill, Ui.lp(-2, Ui.dp(activity, 32)));

        col.addView(head, Ui.lp(-1, -2));

        // tab：账号设备 / 局域网 / 直连
        LinearLayout tabs = Ui.row(activity);
        tabs.setPadding(Ui.dp(activity, 20), 0, Ui.dp(activity, 20), Ui.dp(activity, 6));
        mineTab = tabCell(activity, "账号设备");
        mineTab.setOnClickListener(v -> setHomeTab(HOME_MINE));
        lanTab = tabCell(activity, "局域网");
        lanTab.setOnClickListener(v -> setHomeTab(HOME_LAN));
        directTab = tabCell(activity, "直连");
        directTab.setOnClickListener(v -> setHomeTab(HOME_DIRECT));
        // Fresh layout params are created for each tab so that setting one right margin does not
        // affect another tab.
        LinearLayout.LayoutParams lp = Ui.lp(-2, -2); lp.rightMargin = Ui.dp(activity, 18);
        tabs.addView(mineTab, lp);
        lp = Ui.lp(-2, -2); lp.rightMargin = Ui.dp(activity, 18);
        tabs.addView(lanTab, lp);
        tabs.addView(directTab, Ui.lp(-2, -2));
        col.addView(tabs, Ui.lp(-1, -2));

        // 连接中：薄指示条 + 一句状态
        busyBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Indeterminate 2 dp bar, shown by setBusy only while the account tab is waiting for the
        // connection.
        busyBar.setIndeterminate(true);
        busyBar.setIndeterminateTintList(ColorStateList.valueOf(Ui.AC));
        col.addView(busyBar, Ui.lp(-1, Ui.dp(activity, 2)));
        busyText = Ui.text(activity, "", 12, Ui.TX3);
        busyText.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 6), Ui.dp(activity, 18), 0);
        col.addView(busyText, Ui.lp(-1, -2));
        // Both busy views start hidden until setBusy shows them.
        busyBar.setVisibility(View.GONE);
        busyText.setVisibility(View.GONE);

        // 提醒条：这台手机在别处上线时显示
        banner = Ui.row(activity);
        banner.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 8));
        // The banner is filled and shown only by showKicked; every other refresh branch hides it.
        banner.setBackground(Ui.rounded(Ui.alpha(Ui.WARN, 0.12f), Ui.alpha(Ui.WARN, 0.30f), Ui.dpf(activity, 12), 1));
        bannerText = Ui.text(activity, "", 13, Ui.WARN);
        banner.addView(bannerText, Ui.lp(0, -2, 1));
        LinearLayout.LayoutParams blp = Ui.lp(-1, -2);
        blp.setMargins(Ui.dp(activity, 16), Ui.dp(activity, 6), Ui.dp(activity, 16), 0);
        col.addView(banner, blp);
        banner.setVisibility(View.GONE);

        PullRefreshLayout pull = new PullRefreshLayout(activity);
        accountBody = pull;
        // 滚动后等停下再决定哪些卡片挂实时画面
        scroll = new ScrollView(activity) {
            @Override
            protected void onScrollChanged(int l, int t, int ol, int ot) {
                super.onScrollChanged(l, t, ol, ot);
                // Debounces live updates until the scroll settles.
                scheduleLive(SETTLE_MS);
            }
        };
        // Fill-viewport makes the list at least as tall as the scroll area, so pull-to-refresh
        // still works with few cards.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        list = Ui.column(activity);
        list.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), Ui.dp(activity, 24));
        // 列表一重新布局就重新算一次可见的实时卡片
        list.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> scheduleLive(0));
        // Each Section constructor appends its header and grid to list, so list must already
        // exist, and the online section ends up above the offline one.
        onlineSection = new Section(activity, true);
        offlineSection = new Section(activity, false);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        pull.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        empty = buildEmpty(activity);
        // The empty overlay is added after the scroll view, so it draws on top of it; refresh
        // toggles it.
        pull.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // 下拉刷新重新拉设备列表
        pull.configure(scroll, () -> wall.refreshDevices(err -> {
            // Finish is called on every completion, success or error, so the pull indicator always
            // resets; the list is only rebuilt if the page is still visible.
            pull.finish();
            if (err != null) Ui.toast(activity, err);
            if (visible) refresh();
        }));
        lanBody = new FrameLayout(activity);
        lanTabBody = new LanTab(activity);
        lanBody.addView(lanTabBody.view(), new FrameLayout.LayoutParams(-1, -1));
        lanBody.setVisibility(View.GONE);
        directBody = new FrameLayout(activity);
        directPage = new LanPage(activity, true);
        directBody.addView(directPage.view(), new FrameLayout.LayoutParams(-1, -1));
        directBody.setVisibility(View.GONE);
        // The swipe container reports ±1 steps to stepTab; all three tab bodies are stacked in it
        // and only one is visible at a time.
        swipe = new SwipeTabs(activity, this::stepTab);
        swipe.addView(accountBody, new FrameLayout.LayoutParams(-1, -1));
        swipe.addView(lanBody, new FrameLayout.LayoutParams(-1, -1));
        swipe.addView(directBody, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 lets the tab bodies take all height left after the header rows
        // and the update card.
        col.addView(swipe, Ui.lp(-1, 0, 1));

        // 有更新时底部的更新卡
        updateBox = new FrameLayout(activity);
        updateCard = new UpdateCard(activity, 0);
        FrameLayout.LayoutParams ucLp = new FrameLayout.LayoutParams(-1, -2);
        ucLp.setMargins(Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 12), Ui.dp(activity, 12));
        updateBox.addView(updateCard, ucLp);
        col.addView(updateBox, Ui.lp(-1, -2));

        // 同步模式的动作条：浮在底部。
        syncBar = Ui.row(activity);
        syncBar.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 8));
        syncBar.setBackground(Ui.rounded(Ui.PANEL, Ui.alpha(Ui.AC, 0.35f), Ui.dpf(activity, 14), 1));
        Ui.lift(syncBar, 14);
        syncBarText = Ui.text(activity, "", 14, Ui.TX);
        syncBar.addView(syncBarText, Ui.lp(0, -2, 1));
        TextView done = Ui.button(activity, "完成", true);
        done.setTextSize(14);
        done.setOnClickListener(v -> setSelecting(false));
        syncBar.addView(done, Ui.lp(-2, -2));
        FrameLayout.LayoutParams bLp = Ui.flp(-1, -2, Gravity.BOTTOM);
        bLp.setMargins(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), Ui.dp(activity, 12));
        root.addView(syncBar, bLp);
        syncBar.setVisibility(View.GONE);

        return root;
    }

    /** 空态：没登录（tag "guest"）和登录了但没电脑（tag "account"）各一块，refresh 时按登录态二选一。 */
    private View buildEmpty(Context c) {
        // Both empty-state panels are stacked in one frame; refresh picks one by its tag.
        FrameLayout box = new FrameLayout(c);

        LinearLayout guest = Ui.column(c);
        guest.setGravity(Gravity.CENTER);
        IconView gi = new IconView(c, "devices");
        gi.setColor(Ui.alpha(Ui.AC, 0.55f));
        guest.addView(gi, Ui.lp(Ui.dp(c, 52), Ui.dp(c, 52)));
        TextView gt = Ui.text(c, "还没有设备", 17, Ui.TX);
        gt.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams gtLp = Ui.lp(-2, -2); gtLp.topMargin = Ui.dp(c, 16);
        guest.addView(gt, gtLp);
        TextView gs = Ui.text(c, "右上角登录，或切到「局域网」连同一 Wi-Fi 的电脑", 13, Ui.TX3);
        gs.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams gsLp = Ui.lp(-2, -2);
        gsLp.topMargin = Ui.dp(c, 8);
        gsLp.leftMargin = Ui.dp(c, 32);
        gsLp.rightMargin = Ui.dp(c, 32);
        guest.addView(gs, gsLp);
        // Shown when logged out; refresh compares this tag against the login state.
        guest.setTag("guest");
        box.addView(guest, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout account = Ui.column(c);
        account.setGravity(Gravity.CENTER);
        IconView ai = new IconView(c, "monitor");
        ai.setColor(Ui.alpha(Ui.AC, 0.55f));
        account.addView(ai, Ui.lp(Ui.dp(c, 52), Ui.dp(c, 52)));
        TextView at = Ui.text(c, "还没有可以看的电脑", 16, Ui.TX);
        at.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams atLp = Ui.lp(-2, -2); atLp.topMargin = Ui.dp(c, 14);
        account.addView(at, atLp);
        TextView as = Ui.text(c, "电脑上登录同一个账号", 13, Ui.TX3);
        as.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams asLp = Ui.lp(-2, -2); asLp.topMargin = Ui.dp(c, 8);
        account.addView(as, asLp);
        // Shown when logged in but no device is listed.
        account.setTag("account");
        box.addView(account, new FrameLayout.LayoutParams(-1, -1));
        return box;
    }

    private TextView tabCell(Context c, String name) {
        // Starts in the unselected color; paintTabs applies the selected style.
        TextView t = Ui.text(c, name, 15, Ui.TX2);
        t.setPadding(0, Ui.dp(c, 4), 0, Ui.dp(c, 6));
        t.setContentDescription(name);
        return t;
    }

    private void paintTabs() {
        // Nothing to paint before build() has created the tabs.
        if (mineTab == null) return;          // build() 之前
        String cur = homeTab();
        TextView[] tabs = {mineTab, lanTab, directTab};
        String[] ids = {HOME_MINE, HOME_LAN, HOME_DIRECT};
        for (int i = 0; i < tabs.length; i++) {
            // Exactly one tab matches the stored id, because homeTab() returns one of the three
            // ids.
            boolean sel = ids[i].equals(cur);
            tabs[i].setTextColor(sel ? Ui.AC : Ui.TX2);
            tabs[i].setTypeface(sel ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /**
     * Active means sync mode is on or at least one device is synced; the pill then uses an accent
     * tint instead of the neutral fill.
     */
    private void paintSyncPill(boolean active) {
        // 同步模式中或有已同步的设备时用主色
        float r = Ui.dpf(activity, 19);
        syncPill.setBackground(Ui.ripple(Ui.rounded(active
                ? Ui.alpha(Ui.AC, Ui.light ? 0.12f : 0.18f)
                : (Ui.light ? 0xFFE4E9EE : Ui.alpha(0xAAE1F0, 0.10f)), 0, r, 0), r));
        syncPillIcon.setColor(active ? Ui.AC : Ui.TX);
        syncPillText.setTextColor(active ? Ui.AC : Ui.TX);
    }

    // ---- lifecycle ----

    @Override
    void onShow() {
        // Visible and not paused are set before refresh, so its scheduleLive call actually posts
        // and the local network and direct tabs may show.
        visible = true;
        paused = false;
        activity.setFullscreen(false);
        activity.keepScreenOn(true);
        wall.setControlled("");
        refresh();
    }

    @Override
    void onHide() {
        // Clearing visible first means anything posted afterwards is a no-op.
        visible = false;
        main.removeCallbacks(liveTask);
        // Resetting live makes the next updateLive report a change and repaint every row.
        live = new ArrayList<>();
        // setLive(false) saves each live card's last frame and releases its ScreenView.
        for (Row r : rows.values()) r.setLive(false);
        if (lanTabBody != null) lanTabBody.setVisible(false);
        // The direct page is hidden only if it was shown, keeping its show and hide calls paired.
        if (directShown) { directShown = false; directPage.onHide(); }
    }

    @Override
    void onResume() {
        // Rows were only detached on pause, so the refresh's scheduleLive reattaches them.
        paused = false;
        if (visible) refresh();
    }

    @Override
    void onPause() {
        // Rows keep their ScreenView but detach it; unlike onHide, no last frame is saved and no
        // session is closed here.
        paused = true;
        main.removeCallbacks(liveTask);
        for (Row r : rows.values()) r.pause();
    }

    @Override
    boolean onBack() {
        // Back first leaves sync mode and consumes the event; otherwise the caller handles it.
        if (selecting) { setSelecting(false); return true; }
        return false;
    }

    @Override
    void onWallChanged() { if (visible) refresh(); }

    @Override
    void onConfigChanged() {
        // 只请求重新布局，让网格按新尺寸重算列数
        if (list != null) list.requestLayout();
    }

    // ---- 列表 ----

    /** 进出同步模式：同步模式下禁用底栏、藏起更新卡。 */
    private void setSelecting(boolean on) {
        // Bottom navigation is disabled while selecting so the mode cannot be left by switching
        // pages; refresh then swaps chevrons for check marks on every card.
        selecting = on;
        activity.setNavAllowed(!on);
        updateBox.setVisibility(on ? View.GONE : View.VISIBLE);
        refresh();
    }

    /** 更新卡在屏幕上的矩形 [左, 上, 右, 下]；没显示时为 null。 */
    JSONArray debugUpdateCard() {
        // isShown is false when the card or any ancestor is not visible, as in sync mode when
        // updateBox is gone.
        if (updateCard == null || !updateCard.isShown()) return null;
        int[] loc = new int[2];
        updateCard.getLocationOnScreen(loc);
        // Screen coordinates: left and top from getLocationOnScreen, right and bottom by adding
        // the card's size.
        return new JSONArray().put(loc[0]).put(loc[1])
                .put(loc[0] + updateCard.getWidth()).put(loc[1] + updateCard.getHeight());
    }

    /** 每张卡片当前的显示状态，按设备 id 分开。 */
    JSONObject debugTiles() throws JSONException {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Row> e : rows.entrySet()) {
            Row r = e.getValue();
            int[] loc = new int[2];
            // x and y below are the thumbnail's center in screen coordinates.
            r.thumb.getLocationOnScreen(loc);
            JSONObject tile = new JSONObject()
                    .put("online", r.online)
                    .put("live", r.screen != null)
                    .put("started", r.screen != null && r.screen.started())
                    .put("text", r.note.getVisibility() == View.VISIBLE ? r.note.getText().toString() : "")
                    .put("relay", r.relay.getVisibility() == View.VISIBLE ? r.relay.getText().toString() : "")
                    .put("operator", r.operatorMark.getVisibility() == View.VISIBLE
                            ? r.operatorMark.getText().toString() : "")
                    .put("mark", r.syncMark.getVisibility() == View.VISIBLE)
                    .put("x", loc[0] + r.thumb.getWidth() / 2)
                    .put("y", loc[1] + r.thumb.getHeight() / 2)
                    .put("shown", r.isShown())
                    .put("h", r.getHeight())
                    .put("synced", wall.isSynced(e.getKey()));
            // A still only counts if its view is visible and actually has a bitmap.
            boolean still = r.still.getVisibility() == View.VISIBLE && r.still.getDrawable() != null;
            out.put(e.getKey(), tile.put("still", still).put("stillInfo", stillInfo(e.getKey())));
        }
        return out;
    }

    /** 最后一帧的尺寸和中心、左上四分点、右下四分点三个像素的颜色。 */
    private String stillInfo(String did) {
        // No saved frame gives an empty string.
        Bitmap bmp = LastFrames.get(activity, did);
        if (bmp == null) return "";
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Example: a 1280x720 frame samples (640,360), (320,180) and (960,540).
        int[][] points = {{w / 2, h / 2}, {w / 4, h / 4}, {w * 3 / 4, h * 3 / 4}};
        StringBuilder sb = new StringBuilder().append(w).append('x').append(h);
        for (int[] p : points) {
            // Clamping keeps each sample inside the bitmap for any size of at least one pixel.
            int x = Math.max(0, Math.min(w - 1, p[0]));
            int y = Math.max(0, Math.min(h - 1, p[1]));
            // Each pixel is appended as its ARGB int in hex, after the size written as WxH.
            sb.append(' ').append(Integer.toHexString(bmp.getPixel(x, y)));
        }
        return sb.toString();
    }

    boolean selecting() { return selecting; }

    /**
     * Moves the id to the front and caps the list at 64 entries. Example: [A,B,C] with C touched
     * becomes [C,A,B]. Each call writes the whole list back to the store.
     */
    private void touchRecent(String did) {
        recent.remove(did);
        recent.addFirst(did);
        while (recent.size() > 64) recent.removeLast();
        wall.store.put("recent", new JSONArray(recent).toString());
    }

    private boolean onlineOf(String did) {
        // Guest devices always count as online, so they always land in the online section.
        return wall.isGuest(did) || wall.rendezvous().isOnline(did);
    }

    /** 按屏幕上的卡片顺序（先在线、后离线）存下设备顺序，不在列表里的保持原位置之后。 */
    private void saveDeviceOrder() {
        // Example: stored [X,A,B] with the online grid showing [B,A] and no offline cards gives
        // [B,A,X]. On-screen cards keep their displayed order, and ids not on screen go after them
        // in their old relative order.
        List<String> next = new ArrayList<>();
        if (onlineSection != null) {
            for (Row r : onlineSection.grid.rows) if (!next.contains(r.did)) next.add(r.did);
        }
        if (offlineSection != null) {
            for (Row r : offlineSection.grid.rows) if (!next.contains(r.did)) next.add(r.did);
        }
        for (String did : deviceOrder) if (!next.contains(did)) next.add(did);
        deviceOrder.clear();
        deviceOrder.addAll(next);
        wall.store.put("deviceOrder", new JSONArray(deviceOrder).toString());
    }

    /**
     * A missing id ranks Integer.MAX_VALUE, so unranked devices sort after ranked ones;
     * Integer.compare avoids overflow between the two extremes.
     */
    private static int rank(List<String> order, String did) {
        int i = order.indexOf(did);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    /** 临时连的在前，然后在线、离线；各组内按手动顺序，在线的两台都没排过时按最近打开。 */
    private List<Device> ordered() {
        // Only account devices are filtered by viewable(); guest devices are all kept.
        List<Device> online = new ArrayList<>();
        List<Device> offline = new ArrayList<>();
        Rendezvous rv = wall.rendezvous();
        List<Device> guests = new ArrayList<>(wall.guests());
        for (Device d : wall.devices()) {
            if (!d.viewable()) continue;
            if (rv.isOnline(d.id)) online.add(d);
            else offline.add(d);
        }
        Comparator<Device> byOrder = (a, b) -> Integer.compare(rank(deviceOrder, a.id), rank(deviceOrder, b.id));
        guests.sort(byOrder);
        // Online devices fall back to recent order only when neither was placed by hand. Example:
        // deviceOrder [B], recent [C,A], online A,B,C gives B,C,A, because B outranks every
        // unranked device and C beats A by recency.
        online.sort((a, b) -> {
            if (deviceOrder.indexOf(a.id) < 0 && deviceOrder.indexOf(b.id) < 0) {
                return Integer.compare(rank(recent, a.id), rank(recent, b.id));
            }
            return byOrder.compare(a, b);
        });
        // Offline devices never use the recent order.
        offline.sort(byOrder);
        // Guests come first, and since onlineOf counts them online they head the online grid.
        List<Device> out = new ArrayList<>(guests);
        out.addAll(online);
        out.addAll(offline);
        return out;
    }

    /**
     * Re-renders the header, tab bodies, status rows, both sections, the empty state and the sync
     * bar, then schedules a live update; callers run it after any state change.
     */
    void refresh() {
        // list is null until build() has run.
        if (list == null) return;
        boolean loggedIn = wall.loggedIn();
        // On the transition to logged in, the account tab is selected. Because wasLogged starts
        // false, the first refresh while logged in also resets the tab to mine.
        if (loggedIn && !wasLogged) wall.store.put("homeTab", HOME_MINE);
        wasLogged = loggedIn;
        String state = wall.rendezvous().state();
        if (syncPill != null) syncPill.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (loginPill != null) loginPill.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        paintTabs();

        String tab = homeTab();
        boolean lan = HOME_LAN.equals(tab);
        boolean direct = HOME_DIRECT.equals(tab);
        if (accountBody != null) accountBody.setVisibility(tab.equals(HOME_MINE) ? View.VISIBLE : View.GONE);
        if (lanBody != null) lanBody.setVisibility(lan ? View.VISIBLE : View.GONE);
        if (directBody != null) directBody.setVisibility(direct ? View.VISIBLE : View.GONE);
        // The local network tab counts as visible only while this page is visible.
        if (lanTabBody != null) lanTabBody.setVisible(lan && visible);
        if (directPage != null) {
            boolean was = directShown;
            // Hiding the page or switching away from direct turns directShown false, and the
            // transition below calls onHide once.
            directShown = direct && visible;
            if (directShown && !was) directPage.onShow();
            else if (!directShown && was) directPage.onHide();
        }

        if (!loggedIn) {
            banner.setVisibility(View.GONE);
            setBusy(false, "");
        } else if ("kicked".equals(state)) {
            showKicked();
            setBusy(false, "");
        } else if (!"online".equals(state)) {
            banner.setVisibility(View.GONE);
            String err = wall.error();
            // The busy bar shows only on the account tab; its text is the wall's error, or a
            // generic connecting message when there is none.
            setBusy(HOME_MINE.equals(homeTab()), err.isEmpty() ? "正在连接…" : err);
        } else {
            banner.setVisibility(View.GONE);
            setBusy(false, "");
        }

        List<Device> devices = ordered();
        List<Row> onlineRows = new ArrayList<>();
        List<Row> offlineRows = new ArrayList<>();
        int synced = 0;
        for (Device d : devices) {
            // Rows are reused per device id, so a device keeps its card, live view and pulse
            // across refreshes.
            Row r = rows.get(d.id);
            if (r == null) {
                r = new Row(activity, d.id);
                rows.put(d.id, r);
            }
            (onlineOf(d.id) ? onlineRows : offlineRows).add(r);
            if (wall.isSynced(d.id)) synced++;
        }
        // The loop iterates over a copy so entries can be removed from rows during the scan.
        for (Map.Entry<String, Row> e : new ArrayList<>(rows.entrySet())) {
            Row r = e.getValue();
            if (!onlineRows.contains(r) && !offlineRows.contains(r)) {
                // A dropped row stops its live view before the map forgets it.
                r.setLive(false);
                rows.remove(e.getKey());
            }
        }
        // The sections receive their rows before the updates below, so the grids hold the new
        // lists.
        onlineSection.set(onlineRows);
        offlineSection.set(offlineRows);
        // The third argument is true when the group has two or more cards; only then is the drag
        // handle shown.
        for (Row r : onlineRows) r.update(wall.device(r.did), true, onlineRows.size() > 1);
        for (Row r : offlineRows) r.update(wall.device(r.did), false, offlineRows.size() > 1);
        // Unlike the bar count, syncedCount may include devices not currently listed.
        paintSyncPill(selecting || wall.syncedCount() > 0);

        if (empty instanceof FrameLayout) {
            FrameLayout box = (FrameLayout) empty;
            for (int i = 0; i < box.getChildCount(); i++) {
                View child = box.getChildAt(i);
                // The guest panel shows when logged out and the account panel when logged in; the
                // != flips the tag test.
                child.setVisibility("guest".equals(child.getTag()) != loggedIn ? View.VISIBLE : View.GONE);
            }
        }
        // A logged-in account that is still connecting has no devices yet, so it shows the busy
        // bar instead of the empty message.
        boolean none = devices.isEmpty() && (!loggedIn || "online".equals(state));
        empty.setVisibility(none && tab.equals(HOME_MINE) ? View.VISIBLE : View.GONE);
        syncBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // The count covers only devices in the current list.
        syncBarText.setText("同步 " + synced + " 台");
        // 同步模式下给底部的动作条留出位置
        list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), Ui.dp(activity, selecting ? 84 : 24));
        scheduleLive(0);
    }

    private void setBusy(boolean busy, String text) {
        // Nothing to update before build().
        if (busyBar == null || busyText == null) return;
        busyBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        busyText.setText(busy ? text : "");
        // The status line stays hidden when busy but the text is empty.
        busyText.setVisibility(busy && text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showKicked() {
        // The banner's children are rebuilt on each call, so repeated refreshes do not stack extra
        // buttons; bannerText is re-added first.
        banner.removeAllViews();
        bannerText.setText("这台手机在别处上线了");
        banner.addView(bannerText, Ui.lp(0, -2, 1));
        TextView resume = Ui.text(activity, "重新上线", 13, Ui.AC);
        resume.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 10), Ui.dp(activity, 6));
        // Asks the rendezvous to go back online on this phone.
        resume.setOnClickListener(v -> wall.rendezvous().resume());
        banner.addView(resume);
        TextView other = Ui.text(activity, "这是另一台", 13, Ui.TX2);
        other.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 4), Ui.dp(activity, 6));
        // Asks for confirmation before switching to a new device number and a fresh scan-to-login.
        other.setOnClickListener(v -> Sheet.confirm(activity, "这是另一台手机？",
                "换一个设备号，重新扫码登录。", "重新扫码", false, wall::newDevice));
        banner.addView(other);
        banner.setVisibility(View.VISIBLE);
    }

    private void scheduleLive(int delay) {
        // Any pending run is cancelled first, so repeated calls collapse into one run after the
        // latest delay.
        main.removeCallbacks(liveTask);
        // While hidden or paused the task is only cancelled, not posted.
        if (visible && !paused) main.postDelayed(liveTask, delay);
    }

    /** 在线分组里中心点落在滚动区内的卡片（最多 6 张）挂实时画面，其余会话关掉。 */
    private void updateLive() {
        // Cancels any duplicate queued run, since this run does the work now.
        main.removeCallbacks(liveTask);
        if (!visible || paused || list == null) return;
        // Positions are meaningless while layout is pending or the scroll view has no height, so
        // the check retries every 50 ms until it can measure.
        if (list.isLayoutRequested() || scroll.getHeight() == 0) {
            // 还没布局好，稍后再算
            main.postDelayed(liveTask, 50);
            return;
        }
        List<String> next = new ArrayList<>();
        // A folded online section has no visible cards, so every session gets closed.
        if (!onlineSection.folded) {
            int[] base = new int[2];
            scroll.getLocationInWindow(base);
            int[] loc = new int[2];
            for (Row r : onlineSection.grid.rows) {
                // Cards are taken in grid order, so at most the first six visible ones go live.
                if (next.size() >= 6) break;
                if (r.getHeight() <= 0) continue;
                r.getLocationInWindow(loc);
                // The card's center relative to the scroll view's top. Example: scroll top at
                // window y 300 with height 800, and a 100 px card at y 1050, gives 800, which is
                // still inside because the bound is inclusive.
                int center = loc[1] + r.getHeight() / 2 - base[1];
                if (center >= 0 && center <= scroll.getHeight()) next.add(r.did);
            }
        }
        // The change is checked before live is replaced.
        boolean changed = !next.equals(live);
        live = next;
        // Sessions for peers no longer chosen are closed; chosen peers without a session are
        // opened below.
        for (String peer : wall.openPeers()) {
            if (!next.contains(peer)) wall.close(peer);
        }
        for (String peer : next) {
            if (wall.session(peer) == null) wall.open(peer);
        }
        // Each row gains or loses its ScreenView to match the chosen set.
        for (Row r : rows.values()) r.setLive(next.contains(r.did));
        // Rows are repainted only when the set changed, because their error note depends on
        // whether a screen is attached.
        if (changed) {
            for (Row r : rows.values()) {
                boolean online = onlineOf(r.did);
                CardGrid g = online ? onlineSection.grid : offlineSection.grid;
                r.update(wall.device(r.did), online, g.rows.size() > 1);
            }
        }
    }

    /** 左右滑动切换 tab：我的设备 / 局域网 / 直连。 */
    static final class SwipeTabs extends FrameLayout {
        /**
         * Callback that receives +1 or -1 for a completed horizontal swipe.
         */
        private final IntConsumer onStep;
        private final int slop;
        private float downX, downY;
        private boolean dragging;

        SwipeTabs(Context c, IntConsumer onStep) {
            super(c);
            this.onStep = onStep;
            // Double the system slop keeps small sideways drifts from stealing vertical scrolls.
            slop = ViewConfiguration.get(c).getScaledTouchSlop() * 2;
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: downX = ev.getX(); downY = ev.getY(); dragging = false; break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX, dy = ev.getY() - downY;
                    // A horizontal move past the slop that is also more than 1.5 times the
                    // vertical move takes the gesture away from the children.
                    if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) { dragging = true; return true; }
                    break;
            }
            return false;
        }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX, dy = ev.getY() - downY;
                    // Covers gestures that reach this view directly, without a child claiming them
                    // first.
                    if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) dragging = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // The swipe must exceed a sixth of the width. Example: at 1080 px wide, a 200
                    // px move to the left gives +1, the next tab; a shorter move does nothing.
                    if (dragging && getWidth() > 0 && Math.abs(ev.getX() - downX) > getWidth() / 6f)
                        onStep.accept(ev.getX() - downX < 0 ? 1 : -1);
                    dragging = false; break;
                case MotionEvent.ACTION_CANCEL: dragging = false; break;
            }
            // Returning true keeps later events of the gesture coming here.
            return true;
        }
    }

    /** 往 direction 方向（1 下一个，-1 上一个）切一个 tab，到头就不动。 */
    private void stepTab(int direction) {
        // Example: on direct (index 2), +1 clamps to 2 and returns without changing anything; on
        // mine, -1 clamps to 0.
        String cur = homeTab();
        int idx = tabIndex(cur);
        int next = Math.max(0, Math.min(TAB_ORDER.length - 1, idx + direction));
        if (next == idx) return;
        setHomeTab(TAB_ORDER[next]);
    }

    private void onRowClick(Row r) {
        // In sync mode a tap toggles the device's synced flag, except for guest devices, which
        // only get a toast.
        boolean g = wall.isGuest(r.did);
        if (selecting) {
            if (g) { Ui.toast(activity, "临时连的电脑不能同步"); return; }
            wall.setSynced(r.did, !wall.isSynced(r.did));
            refresh();
            return;
        }
        // Offline account devices open without being recorded as recent.
        if (!g && !wall.rendezvous().isOnline(r.did)) {
            // 离线的不记入最近
            activity.open(new DevicePage(activity, r.did));
            return;
        }
        touchRecent(r.did);
        activity.open(new DevicePage(activity, r.did));
    }

    /**
     * Lets other pages record a device as recently opened.
     */
    void noteRecent(String did) { touchRecent(did); }

    /** 长按：临时连的问要不要关掉；其余进同步模式并切换这台的同步。 */
    private void onRowLongClick(Row r) {
        // Guest devices get a confirm sheet; forgetting one refreshes the list so its card is
        // removed.
        r.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (wall.isGuest(r.did)) {
            Device d = wall.device(r.did);
            // The title falls back to the first six characters of the id when the device lookup
            // returns null.
            Sheet.confirm(activity, "关掉「" + (d == null ? r.did.substring(0, 6) : d.label()) + "」？",
                    "再连要重新输识别码和密码", "关掉", true, () -> {
                wall.forgetGuest(r.did);
                refresh();
            });
            return;
        }
        // Enters sync mode if needed, then toggles this device, so one long press both starts
        // selecting and picks the card.
        if (!selecting) setSelecting(true);
        wall.setSynced(r.did, !wall.isSynced(r.did));
        refresh();
    }

    private void onSpeakerClick(Row r) {
        ViewSession s = wall.session(r.did);
        // A live session that cannot carry audio blocks the toggle with a toast.
        if (s != null && s.live() && !s.canAudio()) { Ui.toast(activity, "对方要更新到 1.4.0"); return; }
        boolean was = wall.audioOn(r.did);
        wall.setAudio(r.did, !was);
        boolean online = onlineOf(r.did);
        CardGrid g = online ? onlineSection.grid : offlineSection.grid;
        // Only this row is repainted, so the speaker icon follows the new state.
        r.update(wall.device(r.did), online, g.rows.size() > 1);
    }

    /** 缩略图的视频配置：尺寸按 16 对齐、封顶 960x540；太小返回 null。 */
    private JSONObject thumbConfig(String did, int width, int height) {
        // Sizes below 16 px mean the thumbnail has not been laid out; returning null makes
        // attachIfNeeded wait.
        if (width < 16 || height < 16) return null;
        // Rounds up to a multiple of 16 and caps the result. Example: 444 x 250 px becomes 448 x
        // 256, and a 2000 px width is capped at 960.
        int w = Math.min(960, (width + 15) / 16 * 16);
        int h = Math.min(540, (height + 15) / 16 * 16);
        try {
            JSONObject config = new JSONObject()
                    .put("on", true).put("width", w).put("height", h)
                    .put("fps", wall.store.integer("wallFps", 10))
                    .put("codec", FocusPage.preferredCodec(wall))
                    .put("ack", true);
            // A monitor is requested only when a positive value is stored for this device.
            int monitor = wall.store.integer("monitor:" + did, 0);
            if (monitor > 0) config.put("_monitor", monitor);
            return config;
        } catch (JSONException e) { return null; }
    }

    private static String osIcon(String os) {
        // Null-tolerant; any OS whose lowercase name starts with windows gets that icon, and every
        // other value gets the generic monitor.
        return os != null && os.toLowerCase(Locale.ROOT).startsWith("windows") ? "os-windows" : "monitor";
    }

    @Override
    boolean tab() { return true; }

    /** 一张卡：左缩略图右信息。实时画面用 ScreenView，最后一帧从 LastFrames 取。 */
    private final class Row extends FrameLayout implements ScreenView.Listener {
        /**
         * Device id this card stands for, also its key in rows.
         */
        final String did;
        final FrameLayout thumb;
        final ImageView still;
        final IconView osBig;
        final LinearLayout badge;
        final View dot;
        final TextView operatorMark;
        final LinearLayout info;
        final TextView name;
        final LinearLayout meta;
        final FrameLayout osBadge;
        final IconView osSmall;
        final TextView relay;
        final TextView syncMark;
        final TextView guestMark;
        final TextView note;
        final IconView chevron;
        final IconView check;

        final IconView speaker;
        final IconView dragHandle;

        ScreenView screen;                  // 只有实时时才有
        /**
         * Online state from the last update() call; it drives the badge, speaker, relay chip and
         * dimming.
         */
        boolean online;
        private ObjectAnimator pulse;
        /**
         * JSON text of the config last attached; an empty value forces the next attachIfNeeded to
         * reattach.
         */
        private String lastConfig = "";

        // 实时画面开始后定时存一帧
        private final Runnable grab = new Runnable() {
            @Override public void run() {
                // The chain ends by itself once the live view is gone or has not started.
                if (screen == null || !screen.started()) return;
                LastFrames.capture(getContext(), did, screen);
                // Re-posts itself, so a frame is saved every 30 seconds while the view stays live.
                postDelayed(this, 30_000);
            }
        };

        Row(Context c, String did) {
            super(c);
            this.did = did;
            float cr = Ui.dpf(c, 16);
            setBackground(Ui.ripple(Ui.rounded(Ui.GLASS, 0, cr, 0), cr));
            if (!Ui.light) setForeground(Ui.rounded(0, Ui.GLASS_BD, cr, 1));
            // The rounded outline with clipToOutline clips the thumbnail and live video to the
            // card's corners.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cr);
                }
            });
            setClipToOutline(true);

            LinearLayout main = Ui.row(c);
            addView(main, new FrameLayout.LayoutParams(-1, -1));

            // 缩略图：宽度由 CardGrid 按卡宽设置
            thumb = new FrameLayout(c);
            thumb.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, Ui.THUMB));
            still = new ImageView(c);
            still.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Hidden until paintLive finds a saved frame.
            still.setVisibility(GONE);
            thumb.addView(still, new FrameLayout.LayoutParams(-1, -1));

            osBig = new IconView(c, "monitor");
            osBig.setColor(Ui.alpha(Ui.light ? Ui.TX3 : 0x96DCEB, Ui.light ? 0.50f : 0.32f));
            thumb.addView(osBig, Ui.flp(Ui.dp(c, 30), Ui.dp(c, 30), Gravity.CENTER));

            // 左上角「在线」角标
            badge = Ui.row(c);
            badge.setPadding(Ui.dp(c, 7), Ui.dp(c, 3), Ui.dp(c, 8), Ui.dp(c, 3));
            badge.setBackground(Ui.rounded(0xB3071219, 0, Ui.dpf(c, 10), 0));
            dot = new View(c);
            dot.setBackground(Ui.rounded(0xFF34D399, 0, Ui.dpf(c, 3.5f), 0));
            badge.addView(dot, Ui.lp(Ui.dp(c, 7), Ui.dp(c, 7)));
            TextView bt = Ui.text(c, "在线", 11, 0xFFFFFFFF);
            LinearLayout.LayoutParams btLp = Ui.lp(-2, -2); btLp.leftMargin = Ui.dp(c, 4);
            badge.addView(bt, btLp);
            FrameLayout.LayoutParams blp = Ui.flp(-2, -2, Gravity.TOP | Gravity.START);
            blp.setMargins(Ui.dp(c, 6), Ui.dp(c, 6), 0, 0);
            thumb.addView(badge, blp);

            // 左下角：别人正在操作这台电脑
            operatorMark = Ui.text(c, "", 10, 0xFFE6F2F5);
            operatorMark.setSingleLine(true);
            operatorMark.setEllipsize(TextUtils.TruncateAt.END);
            operatorMark.setPadding(Ui.dp(c, 6), Ui.dp(c, 2), Ui.dp(c, 6), Ui.dp(c, 2));
            operatorMark.setBackground(Ui.rounded(0xCC071219, Ui.alpha(Ui.WARN, 0.40f), Ui.dpf(c, 8), 1));
            FrameLayout.LayoutParams olp = Ui.flp(-2, -2, Gravity.BOTTOM | Gravity.START);
            olp.setMargins(Ui.dp(c, 6), 0, Ui.dp(c, 6), Ui.dp(c, 6));
            thumb.addView(operatorMark, olp);
            // Shown by update only while another user is operating the device.
            operatorMark.setVisibility(GONE);

            // 缩略图尺寸变了要按新尺寸重新挂画面
            thumb.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // Only a real size change triggers a reattach; it is posted so the new width and
                // height are readable, and thumbConfig then computes a config at the new size.
                if (r - l != or - ol || b - t != ob - ot) post(() -> attachIfNeeded(wall.session(did)));
            });
            // The initial width of 148 dp is replaced by CardGrid through setThumbWidth.
            main.addView(thumb, Ui.lp(Ui.dp(c, 148), -1));

            info = Ui.column(c);
            info.setGravity(Gravity.CENTER_VERTICAL);
            info.setPadding(Ui.dp(c, 16), 0, Ui.dp(c, 2), 0);

            name = Ui.text(c, "", 17, Ui.TX);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(name, Ui.lp(-1, -2));

            // 元信息行：OS 方块 + 中转 / 同步 / 临时标记 + 错误提示
            meta = Ui.row(c);
            LinearLayout.LayoutParams mlp = Ui.lp(-1, Ui.dp(c, 24));
            mlp.topMargin = Ui.dp(c, 8);
            info.addView(meta, mlp);

            osBadge = new FrameLayout(c);
            osSmall = new IconView(c, "monitor");
            osSmall.setColor(0xFFFFFFFF);
            osBadge.addView(osSmall, Ui.flp(Ui.dp(c, 14), Ui.dp(c, 14), Gravity.CENTER));
            // The square behind the small OS icon is recolored in update by online state.
            meta.addView(osBadge, Ui.lp(Ui.dp(c, 22), Ui.dp(c, 22)));

            // 走服务器中转时显示
            relay = Ui.chip(c, "", Ui.WARN);
            relay.setSingleLine(true);
            LinearLayout.LayoutParams rlp = Ui.lp(-2, -2); rlp.leftMargin = Ui.dp(c, 8);
            // The text comes from wall.relayLabel() in update and is shown only when the session
            // goes through the relay.
            meta.addView(relay, rlp);

            syncMark = Ui.chip(c, "同步", Ui.AC);
            LinearLayout.LayoutParams smlp = Ui.lp(-2, -2); smlp.leftMargin = Ui.dp(c, 8);
            meta.addView(syncMark, smlp);

            guestMark = Ui.chip(c, "临时", Ui.WARN);
            LinearLayout.LayoutParams clp = Ui.lp(-2, -2); clp.leftMargin = Ui.dp(c, 8);
            meta.addView(guestMark, clp);

            note = Ui.text(c, "", 12, Ui.TX3);
            note.setSingleLine(true);
            note.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nlp = Ui.lp(0, -2, 1);
            nlp.leftMargin = Ui.dp(c, 8);
            meta.addView(note, nlp);

            main.addView(info, Ui.lp(0, -1, 1));

            // 右侧：箭头 / 勾
            FrameLayout right = new FrameLayout(c);
            chevron = new IconView(c, "chevron");
            chevron.setColor(Ui.TX3);
            right.addView(chevron, Ui.flp(Ui.dp(c, 18), Ui.dp(c, 18), Gravity.CENTER));

            check = new IconView(c, "check");
            int ip = Ui.dp(c, 4); check.setPadding(ip, ip, ip, ip);
            right.addView(check, Ui.flp(Ui.dp(c, 26), Ui.dp(c, 26), Gravity.CENTER));

            // The right column shows either the chevron or the sync check, depending on sync mode.
            main.addView(right, Ui.lp(Ui.dp(c, 44), -1));

            // 右上角声音开关
            speaker = new IconView(c, "volume-off");
            int sp = Ui.dp(c, 6); speaker.setPadding(sp, sp, sp, sp);
            speaker.setColor(Ui.TX2);
            speaker.setBackground(Ui.ripple(Ui.rounded(0, 0, Ui.dpf(c, 14), 0), Ui.dpf(c, 14)));
            speaker.setContentDescription("声音");
            speaker.setOnClickListener(v -> onSpeakerClick(this));
            LayoutParams slp = Ui.flp(Ui.dp(c, 30), Ui.dp(c, 30), Gravity.TOP | Gravity.END);
            slp.setMargins(0, Ui.dp(c, 1), Ui.dp(c, 7), 0);
            addView(speaker, slp);

            // 右下角拖拽把手：按住即拖，在同一网格内换位
            dragHandle = new IconView(c, "menu");
            int dp3 = Ui.dp(c, 6); dragHandle.setPadding(dp3, dp3, dp3, dp3);
            dragHandle.setColor(Ui.alpha(Ui.TX3, 0.72f));
            dragHandle.setContentDescription("按住拖动排序");
            dragHandle.setOnTouchListener(new OnTouchListener() {
                private float downX, downY;
                private float baseL, baseT;
                private boolean active;
                @Override public boolean onTouch(View v, MotionEvent ev) {
                    // Dragging only works inside a CardGrid with at least two cards; otherwise the
                    // touch is not consumed.
                    if (!(getParent() instanceof CardGrid)) return false;
                    CardGrid grid = (CardGrid) getParent();
                    if (grid.rows.size() < 2) return false;
                    switch (ev.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // 别让外层 ScrollView 抢走竖向拖动
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            downX = ev.getRawX(); downY = ev.getRawY();
                            // The card's layout position at touch-down; later positions are
                            // computed from it plus the finger's raw movement.
                            baseL = getLeft(); baseT = getTop();
                            active = true;
                            // Bringing the card to the front and raising its Z draws it above its
                            // neighbors while it moves; the grid still lays out by rows order, not
                            // child order.
                            bringToFront();
                            setTranslationZ(Ui.dpf(c, 8));
                            setScaleX(1.02f); setScaleY(1.02f);
                            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (!active) return false;
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            float dx = ev.getRawX() - downX, dy = ev.getRawY() - downY;
                            // 卡片跟着手指走；中心落到别的槽位时换位
                            float centerX = baseL + dx + getWidth() / 2f, centerY = baseT + dy + getHeight() / 2f;
                            int from = grid.rows.indexOf(Row.this);
                            int to = grid.slotAt(centerX, centerY);
                            if (from >= 0 && to >= 0 && from != to) {
                                // Moving the Row in the grid's list and requesting layout makes
                                // the other cards move into their new slots.
                                grid.rows.remove(from); grid.rows.add(to, Row.this);
                                grid.requestLayout();
                                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                            }
                            // Translation is recomputed against the current layout position, so
                            // the card stays under the finger after a swap. Example: baseL 0, dx
                            // 400 and a new left of 324 give translation 76.
                            setTranslationX(baseL + dx - getLeft());
                            setTranslationY(baseT + dy - getTop());
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (!active) return false;
                            active = false;
                            // Release animates the card back into its slot and resets the lift.
                            animate().translationX(0).translationY(0).translationZ(0)
                                    .scaleX(1f).scaleY(1f).setDuration(150).start();
                            // The new grid order is persisted, and live cards are re-chosen after
                            // a settle delay because positions changed.
                            saveDeviceOrder();
                            scheduleLive(SETTLE_MS);
                            return true;
                    }
                    return false;
                }
            });
            LayoutParams dlp = Ui.flp(Ui.dp(c, 30), Ui.dp(c, 30), Gravity.BOTTOM | Gravity.END);
            dlp.setMargins(0, 0, Ui.dp(c, 7), Ui.dp(c, 2));
            addView(dragHandle, dlp);

            setOnClickListener(v -> onRowClick(this));
            setOnLongClickListener(v -> { onRowLongClick(this); return true; });
        }

        void setThumbWidth(int w) {
            ViewGroup.LayoutParams lp = thumb.getLayoutParams();
            // Layout params are only reset when the width changes, so repeated measures do not
            // keep requesting layout.
            if (lp.width != w) { lp.width = w; thumb.setLayoutParams(lp); }
        }

        void setLive(boolean on) {
            // Returns when the requested state already holds, so repeated calls are cheap.
            if (on == (screen != null)) return;
            if (on) {
                screen = new ScreenView(getContext());
                screen.setBackgroundColor(0);
                screen.setCover(true);          // 铺满缩略图
                screen.setDrawCursor(false);    // 缩略图里不画鼠标
                screen.setListener(this);
                // Index 1 puts the live view above the still image but below the OS icon, badge
                // and operator mark.
                thumb.addView(screen, 1, new FrameLayout.LayoutParams(-1, -1));
            } else {
                removeCallbacks(grab);
                // The last frame is captured before release, so the card can fall back to it as a
                // still.
                LastFrames.capture(getContext(), did, screen);
                screen.release();
                thumb.removeView(screen);
                screen = null;
                lastConfig = "";
            }
            paintLive();
        }

        /**
         * Keeps the ScreenView but detaches it; clearing lastConfig forces a full reattach on
         * resume.
         */
        void pause() {
            if (screen != null) screen.detach();
            lastConfig = "";
            paintLive();
        }

        void update(Device d, boolean online, boolean shiftable) {
            this.online = online;
            // Without a device record, the card shows the first six characters of the id.
            name.setText(d == null ? did.substring(0, 6) : d.label());
            String os = osIcon(d == null ? "" : d.os);
            osBig.setIcon(os);
            osSmall.setIcon(os);

            boolean sync = wall.isSynced(did);
            // The chevron and check swap with sync mode.
            chevron.setVisibility(selecting ? View.GONE : View.VISIBLE);
            check.setVisibility(selecting ? View.VISIBLE : View.GONE);
            // 同组不止一张时才能拖动排序
            dragHandle.setVisibility(!selecting && shiftable ? View.VISIBLE : View.GONE);
            check.setIcon(sync ? "check" : "plus");
            check.setColor(sync ? Ui.ON_AC : Ui.TX2);
            check.setBackground(sync
                    ? Ui.gradient(Ui.AC_GRAD, Ui.dpf(getContext(), 13))
                    : Ui.rounded(Ui.light ? 0xFFFFFFFF : 0x99050B11,
                    Ui.alpha(Ui.LINE, Ui.light ? 0.30f : 0.50f), Ui.dpf(getContext(), 13), Ui.dp(getContext(), 1)));

            // The chip is hidden in sync mode because the check mark already shows the synced
            // state.
            syncMark.setVisibility((sync && !selecting) ? View.VISIBLE : GONE);
            badge.setVisibility(this.online ? View.VISIBLE : View.GONE);
            guestMark.setVisibility(d != null && d.guest ? View.VISIBLE : View.GONE);
            ViewSession session = wall.session(did);
            boolean on = wall.audioOn(did);
            speaker.setIcon(on ? "volume" : "volume-off");
            speaker.setColor(on ? Ui.AC : Ui.TX2);
            // 对方版本不支持声音时图标变淡
            speaker.setAlpha((session != null && session.live() && !session.canAudio()) ? 0.4f : 1f);
            speaker.setVisibility(this.online && !selecting ? View.VISIBLE : View.GONE);
            speaker.setContentDescription(on ? "声音开着，点了静音" : "静音，点了听声音");
            // The relay chip needs an online card with a session that reports it is going through
            // the relay.
            boolean viaRelay = this.online && session != null && session.viaRelay();
            relay.setText(wall.relayLabel());
            relay.setVisibility(viaRelay ? View.VISIBLE : View.GONE);
            relay.setClickable(false);

            // 实时画面挂着但会话没连上时，显示会话的错误
            String err = this.online && screen != null && session != null && !session.live() ? session.error : "";
            // Shows who else is operating the device, as reported by the session.
            boolean other = this.online && session != null && session.operatorOther();
            operatorMark.setText(other ? session.operatorName() + " 正在操作" : "");
            operatorMark.setVisibility(other ? View.VISIBLE : View.GONE);
            note.setText(err);
            note.setVisibility(err.isEmpty() ? GONE : View.VISIBLE);

            name.setTextColor(this.online ? Ui.TX : Ui.TX3);
            osBadge.setBackground(Ui.rounded(this.online
                    ? (Ui.light ? 0xFF14A898 : 0xFF1FB5A3)
                    : (Ui.light ? 0xFFB9C3CB : Ui.alpha(0x96DCEB, 0.25f)),
                    0, Ui.dpf(getContext(), 6), 0));
            // Offline thumbnails are dimmed to 70%.
            thumb.setAlpha(this.online ? 1f : 0.7f);

            paintLive();
            // Reattaches when the session or config differs from the last attach.
            attachIfNeeded(session);
        }

        private void paintLive() {
            // Live requires a started view that is still attached to a session; otherwise the
            // saved frame is shown.
            boolean live = screen != null && screen.started() && screen.session() != null;
            Bitmap snap = live ? null : LastFrames.get(getContext(), did);
            if (snap != null) still.setImageBitmap(snap);
            still.setVisibility(snap != null ? View.VISIBLE : View.GONE);
            // 既没有实时画面也没有最后一帧时显示 OS 图标占位
            osBig.setVisibility(!live && snap == null ? View.VISIBLE : View.GONE);
            // 实时画面显示中在线角标的小点呼吸闪烁
            if (live && visible && !paused) {
                // Created once and kept running until live ends, so repeated paints do not restart
                // it.
                if (pulse == null) {
                    pulse = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.3f);
                    pulse.setDuration(900); pulse.setRepeatMode(ObjectAnimator.REVERSE); pulse.setRepeatCount(-1);
                    pulse.start();
                }
            } else if (pulse != null) {
                // Cancelling can leave the dot partly faded, so its alpha is reset to full.
                pulse.cancel(); pulse = null; dot.setAlpha(1f);
            }
        }

        void attachIfNeeded(ViewSession s) {
            if (screen == null) return;
            // Hidden, paused or session-less cards detach, and lastConfig is cleared so the next
            // call reattaches.
            if (!visible || paused || s == null) { screen.detach(); lastConfig = ""; return; }
            JSONObject cfg = thumbConfig(s.peer, thumb.getWidth(), thumb.getHeight());
            if (cfg == null) return;                // 还没有尺寸
            String key = cfg.toString();
            if (screen.session() == s && key.equals(lastConfig)) return;   // 同一会话同一配置不重挂
            lastConfig = key;
            // The config key is recorded before attach, so the same session with the same size
            // will not reattach.
            screen.attach(s, cfg);
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Once off the window, the card stops its frame-saving chain and the pulse, and the
            // dot returns to full opacity.
            removeCallbacks(grab);
            if (pulse != null) { pulse.cancel(); pulse = null; dot.setAlpha(1f); }
        }

        // ---- ScreenView.Listener ----

        @Override public void onScreenStarted(ScreenView s) {
            // Repaints so the card switches from the still image to live video and starts the
            // pulse.
            paintLive();
            // 画面开始 3 秒后存第一帧
            removeCallbacks(grab);
            postDelayed(grab, 3_000);
        }

        /**
         * Cursor changes need no handling because thumbnails never draw the cursor.
         */
        @Override public void onCursorHiddenChanged(ScreenView s, boolean h) { }
    }

    // ---- 分组 ----

    /** 一个分组：可折叠的标题在上，卡片网格在下；折叠状态存到 store。 */
    private final class Section {
        final boolean online;
        /**
         * Read from and written back to the store key for this group, so folding survives
         * restarts.
         */
        boolean folded;
        final LinearLayout head;

        final TextView label;
        final IconView arrow;
        final CardGrid grid;

        /**
         * Appends its header and grid to list at construction, so the order of construction fixes
         * the order on screen.
         */
        Section(Context c, boolean online) {
            this.online = online;
            folded = wall.store.bool(online ? "foldOnline" : "foldOffline", false);

            head = Ui.row(c);
            head.setPadding(Ui.dp(c, 6), Ui.dp(c, 16), Ui.dp(c, 12), Ui.dp(c, 10));
            label = Ui.text(c, "", 14, Ui.TX2);
            head.addView(label, Ui.lp(-2, -2));
            arrow = new IconView(c, "chevron-up");
            arrow.setColor(Ui.TX2);
            LinearLayout.LayoutParams alp = Ui.lp(Ui.dp(c, 15), Ui.dp(c, 15));
            alp.leftMargin = Ui.dp(c, 6);
            head.addView(arrow, alp);
            head.setOnClickListener(v -> {
                // Toggles and persists the fold state, then repaints.
                folded = !folded;
                wall.store.put(online ? "foldOnline" : "foldOffline", folded);
                paint();
            });
            list.addView(head, Ui.lp(-2, -2));

            grid = new CardGrid(c);
            list.addView(grid, Ui.lp(-1, -2));
            // Both start hidden until set() provides rows.
            head.setVisibility(View.GONE);
            grid.setVisibility(View.GONE);
        }

        void set(List<Row> rows) {
            grid.setRows(rows);
            // The header shows the group name and its card count.
            label.setText((online ? "在线设备 " : "离线设备 ") + rows.size());
            paint();
        }

        void paint() {
            boolean has = !grid.rows.isEmpty();
            head.setVisibility(has ? View.VISIBLE : View.GONE);
            // The header stays visible when folded so the group can be unfolded; the grid needs
            // rows and an unfolded group.
            grid.setVisibility(has && !folded ? View.VISIBLE : View.GONE);
            arrow.setIcon(folded ? "chevron-down" : "chevron-up");
            head.setContentDescription((label.getText())
                    + (folded ? "，已折叠" : ""));
            // Folding changes which online cards are visible, so the live set is recomputed.
            scheduleLive(0);
        }
    }

    /** 卡片网格：列数自适应、等分填满，卡片等高。 */
    private final class CardGrid extends ViewGroup {
        /**
         * The display order of the cards; a drag reorders this list in place and onLayout follows
         * it.
         */
        List<Row> rows = new ArrayList<>();
        private int columns = 1, cardW, cardH;

        CardGrid(Context c) { super(c); }

        void setRows(List<Row> next) {
            // List equality compares elements in order, so an unchanged list skips all view work.
            if (next.equals(rows)) return;
            for (Row r : rows) {
                // Only rows that left the list and are still children of this grid are removed.
                if (next.contains(r) || r.getParent() != this) continue;
                removeView(r);
            }
            for (Row r : next) {
                if (r.getParent() == this) continue;
                // A row that moved between the online and offline grids is detached from its old
                // parent before being added.
                if (r.getParent() instanceof ViewGroup) ((ViewGroup) r.getParent()).removeView(r);
                addView(r);
            }
            rows = next;
            requestLayout();
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec), gap = Ui.dp(getContext(), 12);
            // Columns are the number of 300 dp cards with 12 dp gaps that fit, with at least one.
            // Example: 2000 px at density 2 gives gap 24 and (2000+24)/(600+24) = 3 columns, each
            // (2000-48)/3 = 650 px wide.
            int cols = Math.max(1, (w + gap) / (Ui.dp(getContext(), 300) + gap));
            columns = cols;
            cardW = (w - (cols - 1) * gap) / cols;
            // The thumbnail width is 42% of the card width, kept between 132 and 160 dp; the card
            // height is then 9/16 of that, giving a 16:9 thumbnail. Example: 650 px wide gives 273
            // px and a 154 px tall card.
            int th = Math.max(Ui.dp(getContext(), 132), Math.min(Ui.dp(getContext(), 160), Math.round(cardW * 0.42f)));
            cardH = Math.round(th * 9f / 16f);
            for (Row r : rows) {
                r.setThumbWidth(th);
                r.measure(MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cardH, MeasureSpec.EXACTLY));
            }
            int count = rows.size();
            // Ceiling division: 5 cards in 3 columns take 2 lines, with one gap between them.
            int lines = (count + cols - 1) / cols;
            setMeasuredDimension(w, lines * cardH + Math.max(0, lines - 1) * gap);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int gap = Ui.dp(getContext(), 12);
            for (int i = 0; i < rows.size(); i++) {
                // Slot i goes to column i % columns and line i / columns, so the rows list order
                // maps directly onto grid positions.
                int x = (i % columns) * (cardW + gap), y = (i / columns) * (cardH + gap);
                rows.get(i).layout(x, y, x + cardW, y + cardH);
            }
        }

        /** 拖拽时卡片中心点 → 网格槽位 */
        int slotAt(float x, float y) {
            // Returns -1 before the first measure or when the grid is empty.
            if (rows.isEmpty() || cardW <= 0 || cardH <= 0) return -1;
            int gap = Ui.dp(getContext(), 12);
            // The card center is converted back to its nearest slot by removing half a card and
            // dividing by the slot pitch. Example: cardW 650 and gap 24 with x = 1000 give
            // round(675/674) = 1, the second column.
            int col = Math.max(0, Math.min(columns - 1, Math.round((x - cardW / 2f) / (cardW + gap))));
            int lines = Math.max(0, Math.round((y - cardH / 2f) / (cardH + gap)));
            // The result is clamped to the last card, so a drag past the end lands on the final
            // slot.
            return Math.max(0, Math.min(rows.size() - 1, lines * columns + col));
        }
    }
}
