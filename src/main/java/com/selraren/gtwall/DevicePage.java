/*
 * Runs the detail page for one wall device: a live 16:9 preview with overlays, a row of function
 * tiles, a quick-launch grid and an info card. build() creates the views once and keeps them in
 * fields. onShow adds a ScreenView into the preview and calls refresh(), which reads Wall, Device
 * and ViewSession state and repaints the chip, enter button, notes, still frame, tool dimming,
 * info rows and apps grid. refresh() runs again on resume, on wall changes and when the first
 * frame arrives, and background work (wake, rename, remove) posts it back onto the UI thread. The
 * lastConfig and appsSig signatures let refresh() run often without re-attaching the stream or
 * rebuilding the grid.
 */
package com.selraren.gtwall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One wall tile, opened: live preview + the functions a viewer uses. */
final class DevicePage extends Page implements ScreenView.Listener {

    /**
     * Device id this page shows; it keys the "apps:" and "monitor:" store entries, and the title
     * falls back to its first six characters, so it needs at least six.
     */
    final String did;

    /**
     * Created in onShow and released and nulled in onHide, so it is null while the page is hidden;
     * every use checks for null first.
     */
    private ScreenView screen;
    /**
     * Sits under the ScreenView and shows the last saved frame while no live picture is on screen.
     */
    private ImageView still;
    private FrameLayout preview;
    private TextView stateChip, previewNote, operatorNote, infoPath, infoRtt, infoOs, infoVersion;
    private TextView enterButton;
    private Ui.IconLabel fileTile, termTile;
    private LinearLayout appsCard, appsGrid;
    private TextView appsEmpty;
    private TextView title;
    /**
     * True between onShow and onHide; it gates grab, onResume and onWallChanged, so a hidden page
     * does not reopen sessions or keep capturing.
     */
    private boolean visible;
    // Grab a frame every 30 s while the live preview shows, so the wall tile stays fresh.
    private final Runnable grab = new Runnable() {
        // Stops rescheduling itself once the page is hidden or the screen is gone or not yet
        // started; otherwise it reposts on the preview's queue, which is why
        // preview.removeCallbacks(grab) cancels the chain.
        @Override public void run() {
            if (!visible || screen == null || !screen.started()) return;
            LastFrames.capture(activity, did, screen);
            preview.postDelayed(this, 30_000);
        }
    };
    /**
     * attach() compares this with the new config; clearing it to "" forces the next attach to be
     * sent even for the same session.
     */
    private String lastConfig = ""; // signature of the attach we asked for
    private String appsSig = "";    // re-render the quick-launch grid only when the list changed
    /**
     * Empty while a launch is pending or none was made; otherwise "ok" or the error text.
     */
    private String lastLaunch = ""; // outcome of the last launch tap, reported by debugState

    DevicePage(MainActivity a, String d) { super(a); did = d; }

    /**
     * Builds the whole view tree once and keeps references in fields for refresh(); it must run
     * before onShow, which inserts the ScreenView into the preview built here.
     */
    @Override View build() {
        MainActivity a = activity;
        LinearLayout root = Ui.column(a);
        LinearLayout bar = Ui.topBar(a, "", v -> activity.goBack());
        // Child 1 of the top bar is taken as its title; it is switched from weight fill to wrap
        // content so the state chip sits right after it and the spacer takes the rest.
        title = (TextView) bar.getChildAt(1);
        LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams) title.getLayoutParams();
        tp.width = ViewGroup.LayoutParams.WRAP_CONTENT; tp.weight = 0;
        title.setMaxWidth(Ui.dp(a, 220));
        stateChip = Ui.chip(a, "", Ui.AC);
        LinearLayout.LayoutParams cp = Ui.lp(-2, -2);
        cp.leftMargin = Ui.dp(a, 8);
        bar.addView(stateChip, cp);
        bar.addView(Ui.spacer(a));
        root.addView(bar, Ui.lp(-1, -2));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = Ui.column(a);
        body.setPadding(Ui.dp(a, 16), Ui.dp(a, 4), Ui.dp(a, 16), Ui.dp(a, 24));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Weight 1 with zero height lets the scroll area fill everything below the bar.
        root.addView(scroll, Ui.lp(-1, 0, 1));

        // ---- preview: 16:9 ----
        preview = new FrameLayout(a) {
            // 16:9 of the width, capped at 55% of the screen height.
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Example: a width of 1080 gives round(607.5) = 608; on a 1000 px tall display the
                // cap is 550, so the preview is measured 1080x550.
                int w = View.MeasureSpec.getSize(widthMeasureSpec);
                int h = Math.round(w * 9f / 16f);
                int cap = Math.round(getResources().getDisplayMetrics().heightPixels * 0.55f);
                if (h > cap) h = cap;
                super.onMeasure(
                        View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            }
        };
        final float pr = Ui.dpf(a, 16);
        preview.setBackground(Ui.rounded(Ui.SCREEN_BG, 0, pr, 0));
        // The outline plus clipToOutline clips the children (screen, still image) to the same
        // rounded corners the background draws.
        preview.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), pr); }
        });
        preview.setClipToOutline(true);
        if (Ui.light) preview.setElevation(Ui.dpf(a, 2)); // the preview card lifts too
        preview.setContentDescription("画面");
        preview.setOnClickListener(v -> enter(false));
        // Child order is still image, preview note, operator note, enter button; onShow inserts
        // the ScreenView at index 1, so video draws above the still image but under the notes and
        // button.
        still = new ImageView(a);
        still.setScaleType(ImageView.ScaleType.CENTER_CROP);
        still.setVisibility(View.GONE);
        preview.addView(still, new FrameLayout.LayoutParams(-1, -1));
        previewNote = Ui.text(a, "", 13, 0xFFA7C1CA);
        preview.addView(previewNote, Ui.flp(-2, -2, Gravity.CENTER));
        operatorNote = Ui.text(a, "", 12, 0xFFE6F2F5);
        operatorNote.setSingleLine(true);
        operatorNote.setEllipsize(TextUtils.TruncateAt.END);
        operatorNote.setPadding(Ui.dp(a, 8), Ui.dp(a, 3), Ui.dp(a, 8), Ui.dp(a, 3));
        operatorNote.setBackground(Ui.rounded(0xCC071219, Ui.alpha(Ui.WARN, 0.4f),
                Ui.dpf(a, 9), 1));
        FrameLayout.LayoutParams op = Ui.flp(-2, -2, Gravity.TOP | Gravity.START);
        op.setMargins(Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10), 0);
        preview.addView(operatorNote, op);
        // Stays hidden until refresh() sees another operator on a live session.
        operatorNote.setVisibility(View.GONE);
        TextView enter = Ui.button(a, "进入桌面  ›", true);
        enterButton = enter;
        enter.setTextSize(15);
        enter.setPadding(Ui.dp(a, 22), Ui.dp(a, 10), Ui.dp(a, 18), Ui.dp(a, 10));
        // Gradient background so the entry button stands out from the page's other buttons.
        enter.setBackground(Ui.ripple(
                Ui.gradient(new int[]{0xFF7DF0DC, 0xFF5EEAD4, 0xFF5CCFF5}, Ui.dpf(a, 22)),
                Ui.dpf(a, 22)));
        enter.setTextColor(Ui.ON_AC);
        enter.setElevation(Ui.dpf(a, 4));
        enter.setOnClickListener(v -> enter(false));
        FrameLayout.LayoutParams ep = Ui.flp(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ep.bottomMargin = Ui.dp(a, 14);
        preview.addView(enter, ep);
        LinearLayout.LayoutParams pp = Ui.lp(-1, -2);
        pp.topMargin = Ui.dp(a, 4);
        body.addView(preview, pp);

        // ---- functions: what a viewer uses, as one even row ----
        LinearLayout grid = Ui.row(a);
        grid.setPadding(Ui.dp(a, 6), Ui.dp(a, 10), Ui.dp(a, 6), Ui.dp(a, 10));
        grid.setBackground(Ui.card(a, 16));
        Ui.lift(grid, 16);
        // Watch mode opens the focus view directly and never triggers a wake, even when offline.
        func(grid, "watch", "观看模式", v -> enter(true));
        // The file and terminal tiles are kept so refresh() can dim them by session capability.
        fileTile = func(grid, "folder", "文件传输", v -> openFiles());
        termTile = func(grid, "terminal", "终端", v -> openTerminal());
        func(grid, "more", "更多", v -> moreMenu());
        LinearLayout.LayoutParams gp = Ui.lp(-1, -2);
        gp.topMargin = Ui.dp(a, 14);
        body.addView(grid, gp);

        // ---- quick launch: apps added by hand, opened with one tap ----
        appsCard = Ui.column(a);
        appsCard.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12));
        appsCard.setBackground(Ui.card(a, 16));
        Ui.lift(appsCard, 16);
        LinearLayout ahead = Ui.row(a);
        TextView atitle = Ui.text(a, "快速启动", 15, Ui.TX);
        atitle.setTypeface(Typeface.DEFAULT_BOLD);
        ahead.addView(atitle, Ui.lp(0, -2, 1));
        TextView add = Ui.text(a, "+ 添加", 14, Ui.AC);
        add.setPadding(Ui.dp(a, 10), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6));
        add.setContentDescription("添加应用");
        // The picker edits the stored list; paintApps rereads the store and rebuilds only when its
        // text differs from appsSig.
        add.setOnClickListener(v -> activity.open(new AppPickerPage(activity, did)));
        ahead.addView(add);
        appsCard.addView(ahead, Ui.lp(-1, -2));
        appsEmpty = Ui.text(a, "还没有添加", 13, Ui.TX3);
        LinearLayout.LayoutParams oep = Ui.lp(-1, -2);
        oep.topMargin = Ui.dp(a, 8);
        appsCard.addView(appsEmpty, oep);
        appsGrid = Ui.column(a);
        appsCard.addView(appsGrid, Ui.lp(-1, -2));
        LinearLayout.LayoutParams akp = Ui.lp(-1, -2);
        akp.topMargin = Ui.dp(a, 14);
        body.addView(appsCard, akp);
        // paintApps sets this on every refresh from whether the live session allows apps.
        appsCard.setVisibility(View.GONE); // shown when the session supports apps

        LinearLayout info = Ui.column(a);
        info.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
        info.setBackground(Ui.card(a, 16));
        Ui.lift(info, 16);
        // Each call returns the value view; refresh() fills it.
        infoPath = infoRow(info, "线路");
        info.addView(Ui.divider(a));
        infoRtt = infoRow(info, "延迟");
        info.addView(Ui.divider(a));
        infoOs = infoRow(info, "系统");
        info.addView(Ui.divider(a));
        infoVersion = infoRow(info, "版本");
        LinearLayout.LayoutParams ip = Ui.lp(-1, -2);
        ip.topMargin = Ui.dp(a, 14);
        body.addView(info, ip);
        return root;
    }

    /** One tile of the function row: tinted icon, small label under it. */
    private Ui.IconLabel func(LinearLayout row, String glyph, String txt, View.OnClickListener c) {
        // Each tile gets weight 1 in the row, so the four tiles share the width evenly.
        Ui.IconLabel w = new Ui.IconLabel(activity, glyph, txt, 26, 12);
        w.icon.setColor(Ui.AC);
        w.label.setTextColor(Ui.TX);
        w.setOnClickListener(c);
        w.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        row.addView(w, Ui.lp(0, -2, 1));
        return w;
    }

    /**
     * Adds a key/value row to the card: key on the left with weight 1, value right-aligned on one
     * line, at least 44 dp tall; returns the value view.
     */
    private TextView infoRow(LinearLayout c, String key) {
        LinearLayout r = Ui.row(activity);
        r.setPadding(Ui.dp(activity, 14), 0, Ui.dp(activity, 14), 0);
        r.setMinimumHeight(Ui.dp(activity, 44));
        r.addView(Ui.text(activity, key, 14, Ui.TX2), Ui.lp(0, -2, 1));
        TextView v = Ui.text(activity, "", 14, Ui.TX);
        v.setSingleLine(true);
        r.addView(v);
        c.addView(r, Ui.lp(-1, -2));
        return v;
    }

    /**
     * The ScreenView is created only when missing, so a repeated onShow reuses it; both signatures
     * are cleared so refresh() re-attaches and repaints the grid.
     */
    @Override void onShow() {
        visible = true;
        activity.setFullscreen(false);
        activity.keepScreenOn(true); // the preview is live
        wall.setControlled("");
        if (screen == null) {
            screen = new ScreenView(activity);
            screen.setBackgroundColor(Ui.SCREEN_BG);
            screen.setDrawCursor(false);
            screen.setListener(this);
            preview.addView(screen, 1, new FrameLayout.LayoutParams(-1, -1));
        }
        lastConfig = "";
        appsSig = "";
        refresh();
    }

    /**
     * The grab chain is cancelled before the view is released so no capture runs against a
     * released ScreenView.
     */
    @Override void onHide() {
        visible = false;
        preview.removeCallbacks(grab);
        if (screen != null) {
            // Persist the tile's last frame before the view dies, then release.
            LastFrames.capture(activity, did, screen);
            screen.release();
            preview.removeView(screen);
            screen = null;
        }
    }

    /**
     * Only the stream is detached and the view is kept; clearing lastConfig makes the refresh on
     * resume send the config again, which the signature check would otherwise skip.
     */
    @Override void onPause() {
        if (screen != null) screen.detach();
        lastConfig = "";
    }

    @Override void onResume() {
        if (visible) refresh();
    }

    @Override void onWallChanged() { if (visible) refresh(); }

    /**
     * Guest devices count as online without asking the rendezvous service.
     */
    private boolean online() {
        return wall.isGuest(did) || wall.rendezvous().isOnline(did);
    }

    /**
     * Known device missing and not a guest means it was removed, so the page leaves instead of
     * painting.
     */
    private void refresh() {
        Device d = wall.device(did);
        if (d == null && !wall.isGuest(did)) { activity.goBack(); return; }
        title.setText(d == null ? did.substring(0, 6) : d.label());
        boolean online = online();
        boolean temp = d != null && d.guest;
        // The temporary label wins over online state, but color follows online first: an offline
        // guest shows the temporary label in the muted color.
        stateChip.setText(temp ? "临时" : online ? "● 在线" : "离线");
        int col = !online ? Ui.TX3 : (temp ? Ui.WARN : Ui.AC);
        stateChip.setTextColor(col);
        stateChip.setBackground(Ui.rounded(
                Ui.light ? Ui.alpha(online ? Ui.AC : Ui.TX3, 0.10f)
                            : 0xB30B1A22, // night: fixed dark tint
                Ui.alpha(col, 0.3f), Ui.dpf(activity, 8), 1));

        // Wake state first, because it decides what the enter button says.
        boolean wakeable = !online && d != null && d.canWake();
        // No plan is fetched while a wake is already running.
        boolean waking = wakeable && wall.isWaking(did);
        Wall.WakePlan plan = wakeable && !waking ? wall.wakePlan(did) : null;
        TextView eb = enterButton;
        if (eb != null) {
            eb.setText(!wakeable ? "进入桌面  ›" : (waking ? "正在开机…" : "开机"));
            // Alpha is 0.7 while waking, 0.45 when the plan says waking is not possible, otherwise
            // 1.
            eb.setAlpha(waking ? 0.7f : ((plan != null && !plan.can) ? 0.45f : 1f));
            // The button is hidden only when the device is offline and cannot be woken.
            eb.setVisibility(online || wakeable ? View.VISIBLE : View.GONE);
        }

        ViewSession s = null;
        // Offline note: waking text, else the wall's wake note, else a plain not-online text when
        // that note is empty.
        String note = waking ? "正在开机…" : (wakeable ? (wall.wakeNote(did).isEmpty() ? "这台不在线" : wall.wakeNote(did)) : "这台不在线");
        // Parked: only reuse an existing session; otherwise open one.
        if (online) s = wall.parked() ? wall.session(did) : wall.open(did);
        // attach() may defer itself until the preview is laid out and then re-run refresh().
        if (s != null && screen != null) attach(s);
        boolean live = s != null && s.live();
        // Online note: empty when live, the connecting text when there is no session or no error,
        // else the session's error text.
        note = !online ? note : (live ? "" : (s == null || s.error.isEmpty() ? "连接中…" : s.error));
        previewNote.setText(note);
        previewNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);

        // The last frame kept, shown while nothing is live.
        boolean showing = live && screen != null && screen.started();
        Bitmap still = showing ? null
                : LastFrames.get(activity, did);
        if (still != null) this.still.setImageBitmap(still);
        this.still.setAlpha(online ? 1f : 0.7f); // dimmed while offline
        this.still.setVisibility(still != null ? View.VISIBLE : View.GONE);
        if (screen != null)
            screen.setBackgroundColor(showing || still == null ? Ui.SCREEN_BG : 0x00000000);

        // Only a live session is asked whether another operator is in control.
        boolean busy = live && s.operatorOther();
        operatorNote.setText(busy ? s.operatorName() + " 正在操作" : "");
        operatorNote.setVisibility(busy ? View.VISIBLE : View.GONE);

        // Dim the tools the live session does not allow.
        fileTile.setAlpha(!live || s.canFs() ? 1f : 0.75f);
        termTile.setAlpha(!live || s.canTerm() ? 1f : 0.45f);

        // Online but not live shows the same note as the preview in the path row.
        infoPath.setText(live ? s.pathName() : (online ? note : "—"));
        infoRtt.setText(live && s.rttMs >= 0 ? s.rttMs + " ms" : "—");
        String os = d == null ? "" : d.os;
        infoOs.setText(os.isEmpty() ? "Windows" : os);
        // The version comes from the session welcome first, then from the stored device.
        String ver = live ? s.welcome.optString("version", "") : "";
        if (ver.isEmpty() && d != null) ver = d.version;
        infoVersion.setText(ver.isEmpty() ? "—" : ver);
        paintApps(live && s.canApps());
    }

    /**
     * Sends the preview size and stream settings to the ScreenView for this session, skipping the
     * call when nothing changed since the last attach.
     */
    private void attach(ViewSession s) {
        // Without a laid-out size, retry after layout.
        if (preview.getWidth() < 16 || preview.getHeight() < 16) {
            preview.post(this::refresh);
            return;
        }
        // Ask for the preview's own size, rounded up to a multiple of 16, capped at 1280x720.
        JSONObject cfg;
        try {
            cfg = new JSONObject()
                    .put("on", true)
                    .put("width", Math.min(1280, ((preview.getWidth() + 15) / 16) * 16))
                    .put("height", Math.min(720, ((preview.getHeight() + 15) / 16) * 16))
                    .put("fps", Math.max(15, wall.store.integer("wallFps", 10)))
                    .put("codec", FocusPage.preferredCodec(wall))
                    .put("ack", true)
                    .put("focus", true);
            // A monitor choice is added only when the stored value is positive.
            int mon = wall.store.integer("monitor:" + did, 0);
            if (mon > 0) cfg.put("_monitor", mon);
        } catch (JSONException e) { return; }
        String sig = cfg.toString();
        // A different session or a changed size or setting produces a new signature and a new
        // attach.
        if (screen.session() == s && sig.equals(lastConfig)) return;
        lastConfig = sig;
        screen.attach(s, cfg);
    }

    /**
     * refresh() hides the note and still image now that frames are showing; the first capture is 3
     * s later and then every 30 s, and removing callbacks first keeps only one chain running.
     */
    @Override public void onScreenStarted(ScreenView v) {
        // First frame is on screen: start periodic capture after a short delay.
        refresh();
        preview.removeCallbacks(grab);
        preview.postDelayed(grab, 3_000);
    }

    @Override public void onCursorHiddenChanged(ScreenView v, boolean hidden) { }

    private void enter(boolean watch) { enter(watch, null); }

    /**
     * Opens the focus view. An offline machine that can be woken is woken instead, unless
     * watching or opening a specific tool.
     */
    private void enter(boolean watch, String open) {
        if (!online()) {
            Device d = wall.device(did);
            // Only a plain enter wakes; watch mode or a specific tool on an offline device just
            // shows the not-online toast.
            if (!watch && open == null && d != null && d.canWake()) { wakeUp(); return; }
            Ui.toast(activity, "这台不在线");
            return;
        }
        // The device is recorded as recently used on the wall page before the focus view opens.
        if (wall.isGuest(did) || wall.rendezvous().isOnline(did)) activity.wallPage().noteRecent(did);
        activity.open(new FocusPage(activity, did, watch, open));
    }

    /** Wakes an offline machine following its wake plan, off the UI thread. */
    private void wakeUp() {
        // A second tap while waking does nothing; a plan that cannot wake shows its reason, and
        // one that can may still show a note before the wake runs on a background thread.
        if (wall.isWaking(did)) return;
        Wall.WakePlan p = wall.wakePlan(did);
        if (!p.can) { Ui.toast(activity, p.why); return; }
        if (!p.why.isEmpty()) Ui.toast(activity, p.why);
        new Thread(() -> {
            String error = wall.wake(did);
            activity.runOnUiThread(() -> {
                if (error != null) Ui.toast(activity, error);
                // refresh() afterwards moves the enter button between its wake, waking and enter
                // states.
                refresh();
            });
        }, "gtwall-wake-ask").start();
    }

    /**
     * Returns the session only when it is live; otherwise toasts either a still-connecting or a
     * not-online message and returns null.
     */
    private ViewSession liveSession() {
        ViewSession s = wall.session(did);
        if (s == null || !s.live()) {
            Ui.toast(activity, online() ? "还没连上，稍等一下" : "这台不在线");
            return null;
        }
        return s;
    }

    private void openFiles() {
        if (liveSession() == null) return;
        activity.open(new FilePage(activity, did));
    }

    private void openTerminal() {
        ViewSession s = liveSession();
        if (s == null) return;
        // Older agents have no terminal.
        if (!s.canTerm()) { Ui.toast(activity, "对方要更新到 1.6.0"); return; }
        activity.open(new TermPage(activity, did));
    }

    /**
     * Dispatches a menu label in order: close connection (guests only), remove, rename, sync
     * toggle, and any other label goes to RemotePower.
     */
    private void deviceAction(String action) {
        Device d = wall.device(did);
        if ("关掉连接".equals(action)) {
            // Closing applies only to guest devices.
            if (d == null || !d.guest) return;
            Sheet.confirm(activity, "关掉「" + d.label() + "」？",
                    "再连要重新输识别码和密码", "关掉", true, () -> {
                wall.forgetGuest(did);
                activity.goBack();
            });
            return;
        }
        if ("从账号移除".equals(action)) { confirmRemove(d); return; }
        if ("改名".equals(action)) {
            Sheet.input(activity, "改名", d == null ? "" : d.label(), 32, txt -> {
                if (txt.trim().isEmpty()) return;
                // The new title shows at once; refresh() after the network call repaints it from
                // the wall's device data, and a failure is toasted.
                title.setText(txt.trim()); // shown now -- the network follows
                new Thread(() -> {
                    String error = wall.renameDevice(did, txt);
                    activity.runOnUiThread(() -> {
                        if (error != null) Ui.toast(activity, error);
                        refresh();
                    });
                }, "gtwall-rename").start();
            });
            return;
        }
        // Toggle group-control membership.
        if (action.contains("同步")) {
            wall.setSynced(did, !wall.isSynced(did));
            return;
        }
        // The remaining labels are the ones RemotePower.actions added to the menu.
        RemotePower.run(activity, wall, did, action, msg -> Ui.toast(activity, msg));
    }

    /** Confirms, then removes the device from the account off the UI thread. */
    private void confirmRemove(Device d) {
        String name = d == null ? did.substring(0, 6) : d.label();
        // The warning depends on online state: an online machine is told it will be logged out.
        String wording = online()
                ? "它现在在线，移除后会被退出登录；要用时在那台电脑上重新登录"
                : "要用时在那台电脑上重新登录就会回来";
        Sheet.confirm(activity, "移除「" + name + "」？", wording, "移除", true, () ->
        new Thread(() -> {
            String err = wall.removeDevice(did);
            activity.runOnUiThread(() -> {
                if (err != null) { Ui.toast(activity, "移除失败：" + err); return; }
                // The page leaves only if it is still on top, since the user may have moved on
                // while the call ran.
                if (activity.currentPage() == this) activity.goBack();
            });
        }, "gtwall-remove").start());
    }

    /**
     * Builds the "more" sheet; optional items shift positions, so the handler matches labels,
     * except audio, which is always index 0.
     */
    private void moreMenu() {
        ViewSession s = wall.session(did);
        boolean audio = wall.audioOn(did);
        boolean live = s != null && s.live();
        // Privacy is offered only on a live session that supports it manually, not automatically,
        // and not in assist mode.
        boolean priv = live && !s.canPrivacyAuto() && s.canPrivacy() && !wall.isAssist(did);
        boolean privOn = "on".equals(wall.privacyPref(did));
        SuperScreen superScreen = wall.superScreen();
        // Super-screen is hidden in assist mode; its label shows on or exited only when the live
        // session supports displays.
        boolean zoom = !wall.isAssist(did);
        String zoomText = live && s.canDisplay()
                ? "超级屏：" + (superScreen.active(did, s) ? "开" : "已退出") : "超级屏";
        List<String> items = new ArrayList<>();
        items.add("声音：" + (audio ? "开" : "关")); // index 0 is the one a tap toggles directly
        if (zoom) items.add(zoomText);
        if (priv) items.add("防窥屏：" + (privOn ? "开" : "关"));
        items.add("重连");
        Device md = wall.device(did);
        if (md != null && md.guest) {
            items.add("关掉连接");
        } else {
            items.add("改名");
            items.add(wall.isSynced(did) ? "不再同步" : "加进同步（群控）");
            items.addAll(RemotePower.actions(wall, did));
            items.add("从账号移除");
        }
        // s, audio and privOn are captured at menu open, so the handler acts on the state when the
        // sheet was shown.
        final boolean liveFinal = live;
        Sheet.options(activity, "更多", items.toArray(new String[0]), -1, which -> {
            String label = items.get(which);
            if (which == 0) {
                // The capability check applies only to a live session; when not live the toggle
                // goes straight to the wall.
                if (liveFinal && !s.canAudio()) {
                    Ui.toast(activity, "对方要更新到 1.4.0");
                    return;
                }
                wall.setAudio(did, !audio);
            } else if (label.startsWith("超级屏")) {
                // Opening with a tool set never wakes an offline device.
                enter(false, "screen");
            } else if (label.startsWith("防窥屏")) {
                togglePrivacy(s, privOn);
            } else if ("重连".equals(label)) {
                // Closes the session and clears lastConfig so the refresh 300 ms later opens a new
                // session and attaches again.
                wall.close(did); lastConfig = ""; preview.postDelayed(this::refresh, 300);
            } else {
                deviceAction(label);
            }
        });
    }

    /**
     * on is the current preference: the opposite is saved ("on" or "") before the command is sent
     * with !on.
     */
    private void togglePrivacy(ViewSession s, boolean on) {
        if (s == null || !s.live()) { Ui.toast(activity, "还没连上，稍等一下"); return; }
        if (!s.canPrivacy()) { Ui.toast(activity, "对方要更新到 1.5.0"); return; }
        wall.setPrivacyPref(did, on ? "" : "on"); // save the preference first
        s.sendPrivacy(!on);
    }

    // ---- quick launch: apps saved for this device ---------------------------

    /** The locally-saved quick-launch list; an unreadable entry reads as empty. */
    static JSONArray savedApps(Wall w, String did) {
        // A missing entry reads as "[]", an empty list.
        try { return new JSONArray(w.store.str("apps:" + did, "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }

    /** Decodes a base64 icon; null when missing or invalid. */
    static Bitmap icon(String png) {
        if (png == null || png.isEmpty()) return null;
        try {
            // Flag 0 is Base64.DEFAULT; bad base64 throws IllegalArgumentException, and bytes that
            // are not an image make decodeByteArray return null.
            byte[] b = Base64.decode(png, 0);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (IllegalArgumentException e) { return null; }
    }

    /** Paint the grid from the local list. */
    private void paintApps(boolean show) {
        appsCard.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        JSONArray list = savedApps(wall, did);
        // The list text is the signature; an unchanged list keeps the existing cells.
        String sig = list.toString();
        if (sig.equals(appsSig)) return;     // skip rebuilding an unchanged list
        appsSig = sig;
        appsGrid.removeAllViews();
        appsEmpty.setVisibility(list.length() == 0 ? View.VISIBLE : View.GONE);
        MainActivity a = activity;
        LinearLayout row = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject app = list.optJSONObject(i);
            if (app == null) continue;
            // A new row starts at every fourth index: six apps give rows of four and two.
            if (i % 4 == 0) {
                row = Ui.row(a);
                LinearLayout.LayoutParams rp = Ui.lp(-1, -2);
                rp.topMargin = Ui.dp(a, 10);
                appsGrid.addView(row, rp);
            }
            LinearLayout cell = Ui.column(a);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(Ui.dp(a, 2), Ui.dp(a, 4), Ui.dp(a, 2), Ui.dp(a, 4));
            ImageView iv = new ImageView(a);
            Bitmap bmp = icon(app.optString("icon", ""));
            if (bmp != null) iv.setImageBitmap(bmp);
            // No icon: a tinted placeholder instead of an empty gap.
            else iv.setImageDrawable(Ui.rounded(Ui.alpha(Ui.AC, 0.20f), 0, Ui.dpf(a, 10), 0));
            cell.addView(iv, Ui.lp(Ui.dp(a, 40), Ui.dp(a, 40)));
            String name = app.optString("name", "");
            TextView tv = Ui.text(a, name, 12, Ui.TX);
            tv.setGravity(Gravity.CENTER);
            tv.setMaxLines(2);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams np = Ui.lp(-1, -2);
            np.topMargin = Ui.dp(a, 5);
            cell.addView(tv, np);
            cell.setContentDescription("打开 " + name);
            cell.setBackground(Ui.ripple(Ui.rounded(0, 0, Ui.dpf(a, 12), 0), Ui.dpf(a, 12)));
            String id = app.optString("id", "");
            cell.setOnClickListener(v -> launch(id, name));
            // at is the index in the stored list when painted; removal rereads the store, copies
            // every other entry and saves, then refresh() repaints because the signature changed.
            final int at = i;
            // Long press removes the app from quick launch.
            cell.setOnLongClickListener(v -> {
                Sheet.confirm(activity, "从快速启动里拿掉「" + name + "」？", null, "拿掉", true, () -> {
                    JSONArray now = savedApps(wall, did);
                    JSONArray kept = new JSONArray();
                    for (int k = 0; k < now.length(); k++) if (k != at) kept.put(now.opt(k));
                    wall.store.put("apps:" + did, kept.toString());
                    refresh();
                });
                return true;
            });
            row.addView(cell, Ui.lp(0, -2, 1));
        }
        if (row != null) // pad the last row so its cells keep their width
            for (int k = row.getChildCount(); k < 4; k++) row.addView(new View(a), Ui.lp(0, 1, 1));
    }

    /**
     * Asks the device's tools to launch the app by id; the callback sets lastLaunch to "ok" or the
     * error text and toasts the result. A JSON build failure sends nothing.
     */
    private void launch(String id, final String name) {
        // Cleared first so debugState reports empty while the request is pending.
        lastLaunch = "";
        try {
            wall.tools(did).apps(new JSONObject().put("op", "launch").put("id", id), (reply, err) -> {
                lastLaunch = reply != null && reply.optBoolean("ok") ? "ok" : (err != null ? err :
                        reply.optString("error", "没打开"));
                if (reply != null && reply.optBoolean("ok")) {
                    Ui.toast(activity, "已在电脑上打开「" + name + "」");
                } else {
                    Ui.toast(activity, err != null ? err : (reply.optString("error", "没打开").isEmpty()
                            ? "没打开" : reply.optString("error")));
                }
            });
        } catch (JSONException ignored) {}
    }

    /**
     * Snapshot of the page for debugging: apps is -1 when the card is hidden, caps is an empty
     * array without a session or caps list, and operator is the overlay text only while it shows.
     */
    JSONObject debugState() throws JSONException {
        ViewSession s = wall.session(did);
        return new JSONObject()
                .put("did", did)
                .put("online", online())
                .put("started", screen != null && screen.started())
                .put("apps", appsCard.getVisibility() == View.VISIBLE
                        ? savedApps(wall, did).length() : -1)
                .put("live", s != null && s.live())
                .put("caps", s == null ? new JSONArray()
                        : s.welcome.optJSONArray("caps") == null ? new JSONArray() : s.welcome.optJSONArray("caps"))
                .put("launch", lastLaunch)
                .put("operator", operatorNote.getVisibility() == View.VISIBLE
                        ? operatorNote.getText().toString() : "");
    }
}
