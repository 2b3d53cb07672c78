/*
 * Hosts every screen of the app in one window: pages are views swapped in and out of a content
 * frame, with a back stack of earlier pages and a bottom navigation bar laid over tab pages. Every
 * page change goes through show(). It rebuilds the cached pages when the light/dark choice has
 * changed, repaints the root and window chrome, sizes the content around the nav, pads for the
 * live insets, and switches the per-page extras: immersive mode, high refresh rate and the Wi-Fi
 * lock. Inset changes, wall-model changes, feedback unread counts, gear events and key or joystick
 * input all reach the current page through here. A delayed task parks sessions once the app has
 * stayed in the background.
 */
package com.selraren.gtwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Set;

/**
 * Single-activity host for the app.
 *
 * <p>One window holds every page as a child view (see {@link Page}) so that
 * switching pages is just a view swap, never an Activity transition.
 *
 * <p>Views are built imperatively in code.
 */
public final class MainActivity extends Activity
        implements Wall.Listener, Feedback.Listener {

    /**
     * applyOrientation compares against these orientation strings. themeLight compares against
     * literals with the same values as the theme strings, so the two sets must stay in step.
     */
    static final String ORIENT_AUTO = "auto";
    static final String ORIENT_LANDSCAPE = "landscape";
    static final String ORIENT_PORTRAIT = "portrait";
    static final String THEME_DARK = "dark";
    static final String THEME_LIGHT = "light";
    static final String THEME_SYSTEM = "system";

    /** Page stack, newest on top. */
    private final ArrayDeque<Page> stack = new ArrayDeque<>();

    // Root holds the content area plus, on top, the bottom nav that spans the
    // full window and extends into the bottom inset area.
    private FrameLayout root;
    /**
     * Holds exactly one page view at a time, because show() removes the old view before adding the
     * new one.
     */
    private FrameLayout content;
    /**
     * Replaced by buildNav whenever the pages are rebuilt for a new theme, so any reference held
     * elsewhere goes stale after a theme switch.
     */
    private BottomNav nav;
    // View at the very bottom, behind the feedback page, painted to match its
    // panel so the bottom inset area does not show a different surface.
    private View bottomFill;
    // Extra fill height (px) requested by the feedback page; only applied
    // while the root has side padding.
    private int fillExtra;
    // Page currently on screen.
    private Page current;
    /**
     * These three tab pages are created lazily by their accessors. Theme rebuilds and logout set
     * them to null, so the next accessor call builds a fresh instance with the current palette.
     */
    private WallPage wallPage;
    private AssistPage assistPage;
    private MinePage minePage;
    // 显示切口的安全边距，来自最近一次 window insets。
    private final Rect cutout = new Rect();
    // 系统栏的边距；底边在输入法弹出时取输入法的高度。
    private final Rect bars = new Rect();
    // 输入法是否可见（仅 API 30+ 能读到）。
    private boolean imeShowing;
    // onStart 到 onStop 之间为真；parkTask 到点时据此判断是否真的在后台。
    private boolean started;
    /**
     * Posts to the main looper, so parkTask runs on the UI thread in order with the lifecycle
     * callbacks that read and write started.
     */
    private final Handler backgroundHandler =
            new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in onStart and onStop cancels exactly the
     * pending post.
     */
    private final Runnable parkTask = this::parkSessions;

    /**
     * Written only by setFullscreen. show() passes immersive && focusPage, so immersive never
     * survives a switch to a non-FocusPage page.
     */
    private boolean immersive;
    // onResume 到 onPause 之间为真；Wi-Fi 锁只在这期间持有。
    private boolean resumed;
    // FocusPage 在前台时持有的 Wi-Fi 低延迟锁。
    private WifiManager.WifiLock wifiLock;
    /**
     * Limits the acquisition log message to the first acquire during this activity's lifetime.
     */
    private boolean wifiLockLogged;
    // 当前这批页面是按哪套主题（浅色与否）建的。
    private boolean builtLight;
    /**
     * Login state seen on the previous onWallChanged call. It starts false, so it only catches a
     * logged-in to logged-out transition after a logged-in state has been recorded.
     */
    private boolean wasLoggedIn;
    /**
     * Set when the theme preference changes while a dark-only page is showing. show() clears it
     * when it finally rebuilds, and pages can read it through themeDirty().
     */
    private boolean themeDirty;

    // False while a page asks to hide the bottom nav.
    private boolean navAllowed = true;

    /** App-wide wall model. */
    Wall wall() {
        return wall;
    }

    /**
     * Assigned in onCreate before readPhoneHz and every page is created, since all of them read
     * it.
     */
    private Wall wall;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Log.init(this);
        // Must be set before readPhoneHz below, which pushes display facts into the wall.
        wall = Wall.get(this);

        // Resolve the theme palette first so the pages we build below are
        // themed.
        builtLight = themeLight();
        // Sets the static Ui palette (Ui.light and its colors) that page and nav construction
        // read, so it has to run before any view is built.
        Ui.applyTheme(builtLight);

        Window window = getWindow();
        // Let the window draw into the display cutout area.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // The attributes object is a copy, so the change takes effect only when it is written
            // back.
            window.setAttributes(lp);
        }
        // Read the display's real ceiling now, before the first page opens a display.
        readPhoneHz();

        root = new FrameLayout(this);
        // Lets the nav and the bottom fill, which use negative margins, draw into the root's inset
        // padding instead of being clipped at it.
        root.setClipToPadding(false);
        // Black until the first show() calls paintRoot with the real page background.
        root.setBackgroundColor(Color.BLACK);
        content = new FrameLayout(this);
        // Pages are children of the root, which is padded by the live insets.
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        bottomFill = new View(this);
        // Zero height here; fitBottomFill sizes it from the insets once a feedback page is
        // current.
        FrameLayout.LayoutParams bfLp = new FrameLayout.LayoutParams(-1, 0, Gravity.BOTTOM);
        root.addView(bottomFill, 0, bfLp);   // behind content; shown only on the feedback page
        bottomFill.setVisibility(View.GONE);
        setContentView(root);
        // Recomputes cutout and bars from every inset dispatch and re-pads the root. The insets
        // are returned unchanged, so child views still receive them.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Cleared first, so a device without a cutout, or below API 28, ends up with all-zero
            // cutout insets and not stale values.
            cutout.setEmpty();
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                DisplayCutout dc = insets.getDisplayCutout();
                cutout.set(dc.getSafeInsetLeft(), dc.getSafeInsetTop(),
                        dc.getSafeInsetRight(), dc.getSafeInsetBottom());
            }
            readBars(insets);
            padForInsets();   // FocusPage covers everything; others respect insets
            return insets;
        });

        // The nav must exist before the first show(), which sets its visibility and selection.
        buildNav();
        // current is still null here, so the status and nav bar colors fall back to Ui.BG.
        paintWindow();

        wall.addListener(this);
        wall.start();

        // The feedback inbox drives the mine-tab unread dot.
        Feedback.get(this).addListener(this);

        // The first page is always the wall tab. show() also triggers the first padForInsets.
        show(wallPage());

        // Gear changes are forwarded to the foreground FocusPage.
        Gear gear = Gear.get(this);
        gear.setListener(this::onGearChanged);
        gear.start();

        Debug.attach(this);

    }

    @Override
    protected void onDestroy() {
        wall.removeListener(this);
        // Both listeners are removed, so neither model calls back into a destroyed activity.
        Feedback.get(this).removeListener(this);
        // Gives the visible page its hide callback, the same one it gets when show() navigates
        // away from it.
        if (current != null) current.onHide();
        // Releases the Wi-Fi lock if a FocusPage still held it.
        setWifiLowLatency(false);
        super.onDestroy();
    }

    /**
     * Read the system-bar insets. On API 30+ the bottom edge also covers the
     * IME when it is open.
     */
    private void readBars(WindowInsets insets) {
        // API 30 and up. The IME inset is read separately and can replace the nav-bar bottom, for
        // example a 48 px nav bar and an 800 px keyboard give a bottom of 800.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets b = insets.getInsets(WindowInsets.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            imeShowing = insets.isVisible(WindowInsets.Type.ime());
            // Bottom reserve = nav bar, or the IME when it is open
            bars.set(b.left, b.top, b.right, Math.max(b.bottom, ime.bottom));
        } else {
            // Older APIs cannot report IME visibility, so the nav and bottom fill always extend
            // down through the bottom inset there.
            imeShowing = false;
            bars.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }

    /**
     * Compose the root padding from the live insets. FocusPage fills the
     * screen; immersive mode avoids only the cutout; other pages avoid both
     * the cutout and the system bars.
     */
    private void padForInsets() {
        // A FocusPage draws edge to edge, under the cutout and the system bars.
        if (current instanceof FocusPage) {
            root.setPadding(0, 0, 0, 0);
        } else if (immersive) {
            root.setPadding(cutout.left, cutout.top, cutout.right, cutout.bottom);
        } else {
            // Top padding applies only when a status bar inset exists. With bars.top 0 and
            // cutout.top 80 the top is 0; with bars.top 100 it is 100.
            int top = bars.top > 0 ? Math.max(cutout.top, bars.top) : 0;
            root.setPadding(Math.max(cutout.left, bars.left), top,
                    Math.max(cutout.right, bars.right),
                    Math.max(cutout.bottom, bars.bottom));
        }
        // Both fit methods read the root's padding to size their negative margins, so they must
        // run after setPadding.
        fitNav();
        fitBottomFill();
    }

    /** Set the extra bottom-fill height; skips the layout pass when unchanged. */
    void setBottomFillExtra(int px) {
        // Avoids a layout pass when the feedback page reports the same height again.
        if (px == fillExtra) return;
        fillExtra = px;
        fitBottomFill();
    }

    private void fitBottomFill() {
        if (bottomFill == null) return;
        // The fill reaches down through the bottom inset and out through the
        // root's side padding.
        boolean on = current instanceof FeedbackPage;
        int base = 0;
        // The fill only reaches into the bottom inset on the feedback page, and not while the IME
        // is up, because then the bottom inset is the keyboard.
        if (on && !imeShowing) base = Math.max(0, Math.max(bars.bottom, cutout.bottom));
        int left = root.getPaddingLeft();
        int right = root.getPaddingRight();
        // Example: side padding 40, fillExtra 20 and base 48 give a view 68 px tall. A bottom
        // margin of -48 puts 48 px of it in the bottom padding and 20 px over the content.
        int extra = left > 0 || right > 0 ? fillExtra : 0;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomFill.getLayoutParams();
        if (lp != null) {
            lp.height = base + extra;
            // Negative margins push the view out through the root's padding on the bottom and both
            // sides, so the colored band reaches the screen edges.
            lp.bottomMargin = -base;
            lp.leftMargin = -left;
            lp.rightMargin = -right;
            bottomFill.setLayoutParams(lp);
        }
        // 底色跟随主题。
        bottomFill.setBackgroundColor(Ui.light ? Color.WHITE : Ui.PANEL);
        // GONE whenever the computed height is zero, so a zero-height view never takes a layout
        // slot.
        bottomFill.setVisibility(on && base + extra > 0 ? View.VISIBLE : View.GONE);
    }

    /** 按当前页铺 root 的背景。 */
    private void paintRoot(Page page) {
        // The root background sits behind the page and shows in the padded inset area: black for a
        // FocusPage, the login color for a LoginPage, the themed page drawable otherwise.
        if (page instanceof FocusPage) {
            root.setBackgroundColor(Color.BLACK);
        } else if (page instanceof LoginPage) {
            root.setBackgroundColor(LoginPage.bg());
        } else {
            root.setBackground(Ui.pageBackground());
        }
    }

    /** Paint the window chrome (status bar, nav bar, window background) to
     *  match the current page. */
    private void paintWindow() {
        Window w = getWindow();
        // Chrome color follows the same page split as paintRoot, with Ui.BG for ordinary pages and
        // for the null page during onCreate.
        int chrome = current instanceof LoginPage ? LoginPage.bg()
                : current instanceof FocusPage ? Color.BLACK
                : Ui.BG;
        w.setStatusBarColor(chrome);
        // A tab page with the nav shown gives the system nav bar the nav's own color, so the bar
        // appears to continue into the bottom inset.
        int navColor = current != null && current.tab() && navAllowed ? Ui.NAV_BG : chrome;
        // The feedback page's nav band matches its bottom fill.
        w.setNavigationBarColor(current instanceof FeedbackPage
                ? (Ui.light ? Color.WHITE : Ui.PANEL) : navColor);
        if (Build.VERSION.SDK_INT >= 29) {
            // Turns off the system's contrast scrim, so the nav bar shows exactly the color set
            // above.
            w.setNavigationBarContrastEnforced(false);
        }
        // The window background uses the same chrome color.
        w.setBackgroundDrawable(new ColorDrawable(chrome));
    }

    WallPage wallPage() {
        // Lazy creation. The instance survives until a theme rebuild or logout nulls the field.
        if (wallPage == null) wallPage = new WallPage(this);
        return wallPage;
    }

    AssistPage assistPage() {
        if (assistPage == null) assistPage = new AssistPage(this);
        return assistPage;
    }

    MinePage minePage() {
        if (minePage == null) minePage = new MinePage(this);
        return minePage;
    }

    Page currentPage() { return current; }

    /** Replace the stack with a fresh root page (used by bottom-nav tabs). */
    void showTab(Page page) {
        // Clearing first means back from a tab never returns to pages opened before it; goBack
        // then falls through to its wall rule.
        stack.clear();
        show(page);
    }

    /** Push a page on top of the current one. */
    void open(Page page) {
        // Pushes only a different page, so reopening the current page neither duplicates a stack
        // entry nor does anything, because show() is a no-op for it.
        if (current != null && current != page) stack.push(current);
        show(page);
    }

    /** Pop back to the previous page. Returns false if there is nowhere to go. */
    boolean goBack() {
        // Back order: the stack first, then the wall page for a logged-in user. Only when both
        // fail does it return false, and onBackPressed then moves the task to the back.
        if (!stack.isEmpty()) {
            show(stack.pop());
            return true;
        }
        // A logged-in user on a non-wall page with an empty stack backs out
        // to the wall.
        if (current != null && current != wallPage && wall.loggedIn()) {
            show(wallPage());
            return true;
        }
        return false;
    }

    /** Peek at the previous page without popping it. */
    Page previousPage() { return stack.peek(); }

    /** Swap the visible page. A no-op when already showing it. */
    void show(Page page) {
        // Identity check, so passing the page already on screen skips every repaint and callback
        // below.
        if (current == page) return;
        // Hide and unmount the page being left.
        if (current != null) {
            View old = current.view;
            current.onHide();
            // The old view is removed before the new one is added, which keeps content to a single
            // page.
            if (old != null) content.removeView(old);
        }

        // The theme changed since the pages were built: rebuild them, and
        // show the rebuilt counterpart when it is a different page.
        boolean lightPage = !page.darkOnly() && themeLight();
        if (!page.darkOnly() && lightPage != builtLight) {
            builtLight = lightPage;
            // Any deferred switch marked dirty by applyThemeNow is being carried out now.
            themeDirty = false;
            Ui.applyTheme(lightPage);
            // rebuildPages also clears the stack, so old-palette pages are never popped back.
            Page rebuilt = rebuildPages(page);
            // The nav holds palette colors too, so it is recreated with the new theme.
            buildNav();
            if (rebuilt != page) {
                // Nulling current lets the recursive call pass the identity check without hiding a
                // view that is already removed. The recursion ends because builtLight now matches.
                current = null;
                show(rebuilt);
                return;
            }
        }
        current = page;
        // Applied on every show, so a dark-only page switches the palette to dark and the next
        // normal page restores the built theme.
        Ui.applyTheme(page.darkOnly() ? false : builtLight);

        // FocusPage 不改方向请求。
        boolean focusPage = page instanceof FocusPage;
        // orientation() always returns "auto", which maps to SCREEN_ORIENTATION_UNSPECIFIED.
        if (!focusPage) applyOrientation(orientation());
        paintRoot(page);
        paintWindow();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        // 内容区为导航栏让路
        lp.bottomMargin = page.tab() ? navReserve() : 0;
        content.addView(page.view(), lp);
        nav.setVisibility(page.tab() && navAllowed ? View.VISIBLE : View.GONE);
        nav.select(page);
        // The page view was just added after the nav, so the nav has to be raised again to stay
        // drawn above it.
        nav.bringToFront();
        // Padding depends on whether current is a FocusPage, so it is recomputed after current
        // changes.
        padForInsets();
        // 沉浸只属于 FocusPage
        setFullscreen(immersive && focusPage);
        setHighRefresh(focusPage);
        // Wi-Fi 低延迟锁只在 FocusPage 且 RESUMED 期间持有。
        setWifiLowLatency(focusPage && resumed);
        page.onShow();
        page.onWallChanged();   // pick up any wall change from before it was entered
    }

    /** Drop the cached pages after a theme change and return the page that
     *  should stand in for the requested one. */
    private Page rebuildPages(Page requested) {
        // Identity checks are taken before the fields are nulled, since afterwards they could no
        // longer be compared.
        boolean wasWall = requested == wallPage;
        boolean wasAssist = requested == assistPage;
        boolean wasMine = requested == minePage;
        wallPage = null;
        assistPage = null;
        minePage = null;
        stack.clear();
        // Logged out: login-flow pages are rebuilt fresh (AgreementPage keeps its doc), LoginPage
        // and EmailLoginPage are kept as they are, and every other page becomes a fresh wall page.
        if (!wall.loggedIn()) {
            if (requested instanceof LoginEntryPage) return new LoginEntryPage(this);
            if (requested instanceof AgreementPage) {
                return new AgreementPage(this, ((AgreementPage) requested).doc());
            }
            return requested instanceof LoginPage
                    || requested instanceof EmailLoginPage
                    ? requested : wallPage();
        }
        // Assist and mine tabs come back as new instances from the accessors, which were just
        // nulled.
        if (wasAssist) return assistPage();
        if (wasMine) return minePage();
        // A fresh mine page is pushed beneath the rebuilt settings page, so back lands on the mine
        // tab.
        if (requested instanceof SettingsPage) {
            stack.push(minePage());
            return new SettingsPage(this);
        }
        if (!wasWall && !requested.tab() && !(requested instanceof LoginPage)) return wallPage();
        // The wall page itself and every remaining page are replaced by a fresh wall page.
        return wallPage();
    }

    // ---- Theme palette ---------------------------------------------------

    String themePref() { return wall.store.str("theme", "light"); }

    void setThemePref(String value) {
        // Persisted first, because applyThemeNow reads the preference back through themeLight().
        wall.store.put("theme", value);
        applyThemeNow();
    }

    /**
     * Only "dark" and "system" are special. "system" follows the night bit of uiMode, and "light"
     * or any unknown value means light. Example: "system" with night mode on gives false.
     */
    boolean themeLight() {
        String pref = themePref();
        if ("dark".equals(pref)) return false;
        if ("system".equals(pref)) {
            return (getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    != android.content.res.Configuration.UI_MODE_NIGHT_YES;
        }
        return true;
    }

    private void applyThemeNow() {
        // No rebuild when the resolved theme already matches the pages on screen.
        if (themeLight() == builtLight) return;
        // A dark-only page defers the switch; it is only marked dirty here.
        if (current != null && current.darkOnly()) {
            themeDirty = true;
            return;
        }
        Page page = current;
        if (page == null) return;
        View old = page.view;
        page.onHide();
        if (old != null) content.removeView(old);
        // The old view is already removed and current is nulled, so show() gets past its identity
        // check and runs the rebuild path for this same page.
        current = null;
        show(page);
    }

    boolean themeDirty() { return themeDirty; }

    /**
     * && binds tighter than ||, so the LanHub check applies only to a FocusPage. The other listed
     * pages count as LAN context unconditionally.
     */
    private boolean lanContext(Page page) {
        return page instanceof LanPage || page instanceof EmailLoginPage
                || page instanceof LoginEntryPage
                || page instanceof AgreementPage
                || page instanceof FocusPage
                && LanHub.isLan(((FocusPage) page).did());
    }

    // ---- Wall.Listener ---------------------------------------------------

    @Override
    public void onWallChanged() {
        boolean logged = wall.loggedIn();
        // Logged-in to logged-out transition: writes "mine" under the homeTab key, drops every
        // cached page and the stack, and lands on a fresh wall tab.
        if (wasLoggedIn && !logged) {
            // Logout: reset the stack and cached pages and land on the wall.
            wasLoggedIn = false;
            wall.store.put("homeTab", "mine");
            stack.clear();
            wallPage = null;
            assistPage = null;
            minePage = null;
            showTab(wallPage());
            return;
        }
        wasLoggedIn = logged;
        // Logged out without a recorded transition, while on a page outside the listed set: the
        // same reset as a logout, minus the homeTab write.
        if (!logged
                && !(current instanceof WallPage)
                && !(current instanceof LoginPage)
                && !lanContext(current)
                && !(current instanceof AssistPage)
                && !(current instanceof MinePage)
                && !(current instanceof SettingsPage)) {
            // Logged out while on a logged-in page -- reset cleanly.
            stack.clear();
            wallPage = null;
            assistPage = null;
            minePage = null;
            showTab(wallPage());
            return;
        }
        // Login finished on one of the login pages: that page sees the change first, then the
        // stack is cleared and the wall tab shown.
        if (wall.loggedIn()
                && (current instanceof LoginPage
                        || current instanceof EmailLoginPage
                        || current instanceof LoginEntryPage)) {
            stack.clear();
            if (current != null) current.onWallChanged();
            showTab(wallPage());
            return;
        }
        // Every other case just forwards the change to the visible page.
        if (current != null) current.onWallChanged();
    }

    // ---- Input and lifecycle ---------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /** A FocusPage gets every key first. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A FocusPage that returns true consumes the key, including back. Otherwise normal
        // dispatch, and so onBackPressed, runs.
        if (current instanceof FocusPage
                && ((FocusPage) current).onKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Joystick moves go to a FocusPage first. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick MOVE events are offered to the FocusPage. Every other generic motion goes
        // through normal dispatch.
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK)
                && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && current instanceof FocusPage
                && ((FocusPage) current).onPadMotion(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /** Gear changes are handled only by a foreground FocusPage. */
    private void onGearChanged(String action) {
        // Taken into a local, so the type check and the call see the same page.
        Page page = current;
        if (page instanceof FocusPage) {
            ((FocusPage) page).onGearChanged(action);
        }
    }

    @Override
    public void onBackPressed() {
        // Back order: the page's own handler, then the page stack, and only then the task moves to
        // the back without finishing.
        if (current != null && current.onBack()) return;
        if (goBack()) return;
        // Nowhere left to go back to: minimize rather than exit.
        moveTaskToBack(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the first result is considered. An empty results array, as delivered when the
        // request is cancelled, counts as denied.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // LoginPage takes a one-argument callback. Other pages also receive the request code.
        if (current instanceof LoginPage) {
            ((LoginPage) current).onPermission(granted);
        } else if (current != null) {
            current.onPermission(requestCode, granted);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (current != null) current.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A night-mode change only matters when the preference follows the system. applyThemeNow
        // itself skips when nothing resolves differently.
        if ("system".equals(themePref())) applyThemeNow();
        // Rotation or a display change alters the size, refresh rate and safe insets, so the wall
        // gets fresh values.
        readPhoneHz();
        if (current != null) current.onConfigChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the lock release, so a show() that runs while paused does not take the
        // lock again.
        resumed = false;
        setWifiLowLatency(false);
        if (current != null) current.onPause();
        Updater.get(this).onBackground();
        Feedback.get(this).setForeground(false);
        wall.onBackground();
    }

    /** 进后台后延迟 {@code wall.backgroundCloseMs} 再收会话，见 {@link #started}。 */
    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        // Removing first keeps a single pending park even if onStop runs twice without an onStart
        // between.
        backgroundHandler.removeCallbacks(parkTask);
        // Sessions are parked only after wall.backgroundCloseMs, so a quick switch away and back
        // keeps them.
        backgroundHandler.postDelayed(parkTask, wall.backgroundCloseMs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Cancels a park that has not run yet. unpark() returning true means parked sessions were
        // brought back, which is logged.
        backgroundHandler.removeCallbacks(parkTask);
        if (wall.unpark()) {
            Log.line("[连接] 回到前台：收掉的会话连回来");
        }
    }

    /** 到点时仍在后台才收会话；回到前台的 onStart 会取消它。 */
    private void parkSessions() {
        // Guards against a post that fired after the activity was already started again.
        if (started) return;
        // 投屏页声明要保留的不收（见 Wall.parkForBackground）。
        Set<String> keep = current instanceof FocusPage
                ? ((FocusPage) current).keepInBackground()
                : Collections.emptySet();
        wall.parkForBackground(keep);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // onShow 时可能还没 resumed，这里补上（重复调用无副作用）。
        setWifiLowLatency(current instanceof FocusPage);
        if (current != null) current.onResume();
        // Reapplies the current immersive state and the light-bar flags, which also re-pads the
        // root.
        setFullscreen(immersive);
        Updater.get(this).onForeground(this);
        wall.onForeground();
        Feedback.get(this).setForeground(true);
    }

    // ---- Feedback inbox (Feedback.Listener) ----------------------------

    @Override
    public void onFeedbackChanged() {
        // Dot shown whenever the inbox reports at least one unread item. The nav check covers
        // callbacks arriving while no nav exists.
        if (nav != null) nav.setMineDot(Feedback.get(this).unread() > 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapply the system UI flags once the window has focus.
        if (hasFocus) setFullscreen(immersive);
        if (hasFocus && current instanceof FocusPage) {
            wall.clip().onFocus();
        }
        if (hasFocus && current instanceof AssistPage) {
            ((AssistPage) current).onFocus();
        }
    }

    // ---- Bottom navigation --------------------------------------------

    /** Bottom margin that tab pages reserve for the nav bar. */
    int navReserve() {
        // 64 dp, the same height buildNav and fitNav give the nav, so a tab page's content ends
        // exactly at the nav's top.
        return Ui.dp(this, 64);
    }

    /**
     * Show or hide the nav bar on tab pages, and adjust the current page's
     * bottom margin to match.
     */
    void setNavAllowed(boolean allowed) {
        // Stored before the early return, so a page shown later still honors the latest request.
        navAllowed = allowed;
        if (current == null) return;
        nav.setVisibility(current.tab() && allowed ? View.VISIBLE : View.GONE);
        View cv = current.view();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cv.getLayoutParams();
        // Matches the margin show() applies for tab pages, but drops it to 0 while the nav is
        // hidden, so content fills the space.
        int want = current.tab() && allowed ? navReserve() : 0;
        if (lp != null && lp.bottomMargin != want) {
            lp.bottomMargin = want;
            cv.setLayoutParams(lp);
        }
        // The system nav bar color depends on navAllowed, so the chrome is repainted.
        paintWindow();
    }

    /** The nav bar is currently shown. */
    boolean navShown() { return nav != null && nav.getVisibility() == View.VISIBLE; }

    private void buildNav() {
        // Removes the previous nav from the root, so a theme rebuild never stacks two bars.
        if (nav != null) root.removeView(nav);
        nav = new BottomNav(this);
        // Bottom-anchored, full window width; fitNav() sizes it against the insets.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                -1, Ui.dp(this, 64), Gravity.BOTTOM);
        lp.setMargins(0, 0, 0, 0);
        root.addView(nav, lp);
        nav.setVisibility(View.GONE);   // shown per page in show()
        // Carries the unread state over to the new instance, which starts with its dot hidden.
        nav.setMineDot(Feedback.get(this).unread() > 0);
        fitNav();
    }

    /**
     * 底栏向下延伸盖住底部边距、向两侧盖住 root 的内边距；输入法弹出时不向下延伸。
     */
    private void fitNav() {
        if (nav == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                nav.getLayoutParams();
        if (lp == null) return;
        // Example at density 2: 64 dp is 128 px. With bars.bottom 96 the nav is 224 px tall with a
        // bottom margin of -96, so 96 px fill the bottom padding and the items keep 96+10 px of
        // bottom padding.
        int bottom = Math.max(bars.bottom, cutout.bottom);
        // While the IME is up the bottom padding is the keyboard height, so the nav stays its
        // plain height and sits above the keyboard.
        int inset = !imeShowing ? Math.max(0, bottom) : 0;
        int gap = Ui.dp(this, 5);
        int left = root.getPaddingLeft();
        int right = root.getPaddingRight();
        lp.gravity = Gravity.BOTTOM;
        lp.height = Ui.dp(this, 64) + inset;
        lp.bottomMargin = -inset;
        lp.leftMargin = -left;
        lp.rightMargin = -right;
        nav.setLayoutParams(lp);
        // The padding mirrors the negative margins, so the tab items stay inside the safe area
        // while the background reaches the screen edges.
        nav.setPadding(left + gap, gap, right + gap, inset + gap);
    }

    /** Three-tab bottom nav with an unread dot on the mine tab. */
    private final class BottomNav extends LinearLayout {
        /**
         * Index order is fixed: 0 wall, 1 assist, 2 mine. select() and setMineDot rely on it.
         */
        private final Item[] items;
        /**
         * 1 dp in pixels as a float, used as the height of the top hairline rectangle.
         */
        private final float hairline;
        private final Paint hairPaint = new Paint();

        BottomNav(MainActivity a) {
            super(a);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int pad = Ui.dp(a, 5);
            setPadding(pad, pad, pad, pad);
            hairline = Ui.dpf(a, 1);
            setBackground(Ui.rounded(Ui.NAV_BG, 0, 0, 0));
            // A stronger elevation shadow on the light theme than on dark.
            setElevation(Ui.dpf(a, Ui.light ? 8 : 2));
            setClickable(true);

            items = new Item[] {
                    new Item(a, "devices", "我的设备", () -> { showTab(wallPage()); }),
                    new Item(a, "assist", "远程协助", () -> { showTab(assistPage()); }),
                    new Item(a, "user", "我的", () -> { showTab(minePage()); }),
            };
            // Width 0 with weight 1 gives the three tabs equal widths.
            for (Item it : items) addView(it, Ui.lp(0, -1, 1));
        }

        /** Hairline along the bar's top edge. */
        @Override
        protected void dispatchDraw(Canvas c) {
            // Drawn after the children, so the hairline sits over them along the top edge.
            super.dispatchDraw(c);
            hairPaint.setColor(Ui.alpha(Ui.LINE, Ui.light ? 0.10f : 0.22f));
            c.drawRect(0, 0, getWidth(), hairline, hairPaint);
        }

        /**
         * Index 2 is the mine tab.
         */
        void setMineDot(boolean on) { items[2].setDot(on); }

        void select(Page page) {
            // Only the three tab page types light up an item. Any other page leaves all items off.
            items[0].setOn(page instanceof WallPage);
            items[1].setOn(page instanceof AssistPage);
            items[2].setOn(page instanceof MinePage);
        }
    }

    /**
     * A tab item: icon over label, with a small dot overlaid on the icon's top-end corner and a
     * rounded ripple background.
     */
    private static final class Item extends LinearLayout {
        private final IconView icon;
        private final TextView label;
        private final GradientDrawable pill;
        private final View dot;

        Item(MainActivity a, String iconName, String text, Runnable onClick) {
            super(a);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            icon = new IconView(a, iconName);
            // A frame around the icon, so the dot can overlay the icon's top-end corner instead of
            // taking its own row.
            FrameLayout holder = new FrameLayout(a);
            holder.addView(icon, Ui.flp(Ui.dp(a, 24), Ui.dp(a, 24),
                    Gravity.CENTER));
            dot = new View(a);
            dot.setBackground(Ui.rounded(0xFFEF4444, 0,
                    Ui.dpf(a, 4), 0));
            // Hidden until setDot(true).
            dot.setVisibility(GONE);
            holder.addView(dot, Ui.flp(Ui.dp(a, 8), Ui.dp(a, 8),
                    Gravity.TOP | Gravity.END));
            addView(holder, Ui.lp(Ui.dp(a, 32), Ui.dp(a, 24)));
            label = Ui.text(a, text, 11, Ui.TX2);
            label.setSingleLine(true);
            LayoutParams llp = Ui.lp(-2, -2);
            llp.topMargin = Ui.dp(a, 3);
            addView(label, llp);

            // Gives each tab a spoken label built from its visible text.
            setContentDescription("底部菜单 " + text);
            setClickable(true);
            float rr = Ui.dpf(a, 27);
            // Transparent pill with a 27 dp corner radius; the ripple uses the same radius, so the
            // touch feedback is rounded.
            pill = Ui.rounded(Color.TRANSPARENT, 0, rr, 0);
            setBackground(Ui.ripple(pill, rr));
            // The click runs the tab's action, which shows that tab page through showTab.
            setOnClickListener(v -> onClick.run());
        }

        void setOn(boolean on) {
            // Clears any gradient, so the flat color set next is what is drawn.
            icon.setGradient(null);
            icon.setColor(on ? Ui.AC : (Ui.light ? 0xFF2A3942 : Ui.TX2));
            label.setTextColor(on ? Ui.AC : (Ui.light ? 0xFF2A3942 : Ui.TX2));
            label.setTypeface(on ? Typeface.create("sans-serif-medium",
                    Typeface.NORMAL) : Typeface.DEFAULT);
            // The pill stays transparent in both states; selection shows through color, typeface
            // and the selected flag.
            pill.setColor(Color.TRANSPARENT);
            setSelected(on);
        }

        void setDot(boolean on) { dot.setVisibility(on ? VISIBLE : GONE); }
    }

    // ---- Orientation -----------------------------------------------------

    /** 方向策略，目前固定为 auto。 */
    String orientation() { return "auto"; }

    /** Effective orientation from the current configuration. */
    boolean isLandscape() {
        return getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Any value other than the two named constants, including "auto", leaves the orientation to
     * the system.
     */
    void applyOrientation(String value) {
        switch (value) {
            case ORIENT_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ORIENT_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    // ---- Fullscreen ------------------------------------------------------

    boolean fullscreen() { return immersive; }

    void setFullscreen(boolean on) {
        immersive = on;
        View decor = getWindow().getDecorView();
        // Both branches keep the three LAYOUT flags, so content always lays out behind the bars;
        // padForInsets supplies the avoidance. Only the "on" branch hides the bars.
        int flags = on
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Light system bar icons on light-themed pages
        if (!on && current != null && !current.darkOnly() && Ui.light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light navigation bar flag exists only from API 26.
            if (Build.VERSION.SDK_INT >= 26) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        decor.setSystemUiVisibility(flags);
        // Padding depends on immersive, so it is recomputed. The root check covers a call made
        // before onCreate has built the root.
        if (root != null) padForInsets();
    }

    @SuppressWarnings("deprecation")
    private Display display() {
        // Activity.getDisplay() exists from API 30; older releases use the window manager's
        // default display.
        return Build.VERSION.SDK_INT >= 30 ? getDisplay()
                : getWindowManager().getDefaultDisplay();
    }

    /**
     * The display's fastest supported refresh rate, clamped to 30..500;
     * 60 when there is no display.
     */
    int phoneMaxHz() {
        // Takes the highest rate among the current rate and every supported mode, then clamps it.
        // Modes 60/90/120 give 120; a 24 Hz-only panel gives 30; no display gives 60.
        Display d = display();
        if (d == null) return 60;
        float max = d.getRefreshRate();
        for (Display.Mode m : d.getSupportedModes()) {
            max = Math.max(max, m.getRefreshRate());
        }
        return Math.max(30, Math.min(500, Math.round(max)));
    }

    /** Push the phone's refresh rate, pixel size, density and corner safe
     *  insets into the wall. Called from onCreate / onConfigurationChanged. */
    void readPhoneHz() {
        wall.setPhoneHz(phoneMaxHz());
        int[] px = phonePixels();
        wall.setPhonePixels(px[0], px[1]);
        wall.setPhoneDensity(getResources().getDisplayMetrics().density);
        int[] corners = cornerInsets();
        // Orientation is taken from the current window bounds, not the configuration.
        boolean landscape = currentWidth() > currentHeight();
        int horizontal = corners[0] + corners[2];
        int vertical = corners[1] + corners[3];
        // The totals are swapped by orientation. Insets {40,50,40,50} in portrait give horizontal
        // 80 and vertical 100, passed as (100, 80); in landscape the horizontal total comes first.
        wall.setPhoneSafe(landscape ? horizontal : vertical,
                landscape ? vertical : horizontal);
    }

    /** TL/TR/BR/BL rounded-corner radii in pixels, 0 where the panel is
     *  square or the API is unavailable. */
    int[] cornerRadii() {
        Display display = display();
        int[] out = new int[4];
        // Below API 31, or without a display, all four radii stay 0.
        if (display == null || Build.VERSION.SDK_INT < 31) return out;
        int[] ids = {RoundedCorner.POSITION_TOP_LEFT,
                RoundedCorner.POSITION_TOP_RIGHT,
                RoundedCorner.POSITION_BOTTOM_RIGHT,
                RoundedCorner.POSITION_BOTTOM_LEFT};
        for (int i = 0; i < ids.length; i++) {
            RoundedCorner corner = display.getRoundedCorner(ids[i]);
            // Corners with no rounded-corner info count as radius 0, and negative radii are
            // clamped to 0.
            out[i] = corner == null ? 0 : Math.max(0, corner.getRadius());
        }
        return out;
    }

    /** Left/top/right/bottom safe insets covering the rounded corners and
     *  any display cutout. */
    int[] cornerInsets() {
        Display display = display();
        int[] radius = new int[4];
        if (display != null && Build.VERSION.SDK_INT >= 31) {
            int[] ids = {RoundedCorner.POSITION_TOP_LEFT,
                    RoundedCorner.POSITION_TOP_RIGHT,
                    RoundedCorner.POSITION_BOTTOM_RIGHT,
                    RoundedCorner.POSITION_BOTTOM_LEFT};
            // Same corner order as cornerRadii: TL, TR, BR, BL.
            for (int i = 0; i < ids.length; i++) {
                RoundedCorner c = display.getRoundedCorner(ids[i]);
                radius[i] = c == null ? 0 : Math.max(0, c.getRadius());
            }
        }
        // Cutout safe insets count too.
        int[] cutoutInsets = new int[4];
        // Display.getCutout() is used only from API 29; below that, the cutout contributes zeros.
        if (display != null && Build.VERSION.SDK_INT >= 29) {
            DisplayCutout cutout = display.getCutout();
            if (cutout != null) {
                cutoutInsets[0] = cutout.getSafeInsetLeft();
                cutoutInsets[1] = cutout.getSafeInsetTop();
                cutoutInsets[2] = cutout.getSafeInsetRight();
                cutoutInsets[3] = cutout.getSafeInsetBottom();
            }
        }
        int[] out = new int[4];
        for (int i = 0; i < radius.length; i++) {
            int r = radius[i];
            if (r <= 0) continue;
            // Conservative visual square inscribed in the quarter circle:
            // x^2 + y^2 = r^2, x=y  =>  r * (1 - 1/sqrt(2)).
            int rounded = (int) Math.ceil(r * (1.0 - 1.0 / Math.sqrt(2.0))) + 1;
            out[i] = rounded;
        }
        int[] insets = new int[4];
        // Each edge takes the larger of its two corners and the cutout inset on that side. Left
        // uses TL and BL, top uses TL and TR, right TR and BR, bottom BL and BR.
        insets[0] = Math.max(cutoutInsets[0], Math.max(out[0], out[3]));
        insets[1] = Math.max(cutoutInsets[1], Math.max(out[0], out[1]));
        insets[2] = Math.max(cutoutInsets[2], Math.max(out[1], out[2]));
        insets[3] = Math.max(cutoutInsets[3], Math.max(out[3], out[2]));
        return insets;
    }

    private int currentWidth() {
        // Current window bounds from API 30. Older releases fall back to the real full-display
        // metrics.
        if (Build.VERSION.SDK_INT >= 30) {
            return getWindowManager().getCurrentWindowMetrics().getBounds().width();
        }
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.widthPixels;
    }

    private int currentHeight() {
        if (Build.VERSION.SDK_INT >= 30) {
            return getWindowManager().getCurrentWindowMetrics().getBounds().height();
        }
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    /** The panel's pixel size as {long edge, short edge}, clamped and rounded
     *  down to an even number. */
    int[] phonePixels() {
        int portraitWidth;
        int portraitHeight;
        if (Build.VERSION.SDK_INT >= 30) {
            // Maximum window metrics give the full display bounds, independent of the current
            // window size.
            Rect max = getWindowManager().getMaximumWindowMetrics().getBounds();
            portraitWidth = max.width();
            portraitHeight = max.height();
        } else {
            android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            portraitWidth = dm.widthPixels;
            portraitHeight = dm.heightPixels;
        }
        // Clamped to 640..7680 for the long edge and 480..4320 for the short edge, then &~1 clears
        // the low bit. Example: 1080×2341 gives {2340, 1080}.
        int longEdge = Math.max(640, Math.min(7680, Math.max(portraitWidth, portraitHeight))) & ~1;
        int shortEdge = Math.max(480, Math.min(4320, Math.min(portraitWidth, portraitHeight))) & ~1;
        return new int[] { longEdge, shortEdge };
    }

    /**
     * When on, prefer the fastest display mode at the current physical
     * resolution; when off, let the system decide.
     */
    private void setHighRefresh(boolean on) {
        Display d = display();
        if (d == null) return;
        // Mode id 0 means no preferred mode, so the system picks freely.
        int modeId = 0;   // 0 = let the system decide
        if (on) {
            Display.Mode cur = d.getMode();
            Display.Mode best = cur;
            for (Display.Mode m : d.getSupportedModes()) {
                // Only modes with the current physical resolution are considered, and a mode must
                // beat the best rate by more than 0.5 Hz, so near-identical rates do not replace
                // each other.
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                        && m.getPhysicalHeight() == cur.getPhysicalHeight()
                        && m.getRefreshRate() > best.getRefreshRate() + 0.5f) {
                    best = m;
                }
            }
            modeId = best.getModeId();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Skips setAttributes when the preferred mode is unchanged, avoiding a window relayout on
        // every page switch.
        if (lp.preferredDisplayModeId == modeId) return;
        lp.preferredDisplayModeId = modeId;
        // The refresh rate hint goes back to 0 when the mode preference is released.
        lp.preferredRefreshRate = on ? phoneMaxHz() : 0f;
        getWindow().setAttributes(lp);
    }

    /**
     * 持有或释放 Wi-Fi 低延迟锁（API 29 以下用高性能模式）。
     */
    private void setWifiLowLatency(boolean on) {
        try {
            if (on) {
                // Created once and reused; later calls only acquire or release it.
                if (wifiLock == null) {
                    WifiManager wm = (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    // Without a Wi-Fi service the call quietly does nothing.
                    if (wm == null) return;
                    wifiLock = wm.createWifiLock(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                            "gtwall:focus");
                    // Not reference-counted, so one release undoes any number of acquires; the
                    // isHeld checks keep the calls balanced.
                    wifiLock.setReferenceCounted(false);
                }
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                    if (!wifiLockLogged) {
                        wifiLockLogged = true;
                        Log.info("[网络] 进桌面：Wi-Fi 切到低延迟（不省电）"
                                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? "" : "（老系统：高性能模式）"));
                    }
                }
            } else if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (RuntimeException e) {
            Log.info("[网络] Wi-Fi 低延迟锁拿不到：" + e);
        }
    }

    void keepScreenOn(boolean on) {
        // Adds or clears FLAG_KEEP_SCREEN_ON on the window; the flag lasts until it is explicitly
        // cleared.
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
