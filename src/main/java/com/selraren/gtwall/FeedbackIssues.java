/*
 * Shows issue records as an overlay on the feedback page, with a searchable, tab-filtered, paged
 * list layer and a detail layer stacked in one FrameLayout whose visibility is toggled rather than
 * rebuilt. List and detail data come from asynchronous Feedback calls. Each request captures a
 * sequence number (seq or detailSeq) and drops its callback if a newer request has started, so
 * only the latest answer is painted. Pushed changes arrive through onChanged: it either reloads
 * everything when Feedback's reload counter moved, or merges each event newer than eventsSeen.
 * build must run before any open method, since those return early while root is null. Staff
 * actions send a patch through update and then repaint and reload the detail.
 */
package com.selraren.gtwall;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题记录屏:盖在 FeedbackPage 上,分列表(搜索框 + 「待处理/已解决/全部/我的」四个分段)
 * 和详情两层。详情里 staff 能直接改状态、改标题、合并;点「提到它的消息」行会关屏、跳回聊天。
 */
final class FeedbackIssues {
    /**
     * The tab field indexes this array, and statusParam, fits and paint all switch on positions 0
     * to 3. Index 3 also turns on the "mine" flag in list requests, so reordering these labels
     * changes behaviour, not just text.
     */
    private static final String[] TABS = {"待处理", "已解决", "全部", "我的"};

    private final MainActivity activity;
    private final FeedbackPage page;
    private final Feedback fb;
    /**
     * Main-looper handler used for the 400ms search debounce (typed) and the delayed detail reload
     * (reloadDetail); close removes both callbacks so neither fires after the screen is hidden.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private LinearLayout listLayer;
    private LinearLayout detailLayer;

    // —— 列表 ——
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * Selected tab index, 0 to 3, matching TABS; it starts at 0, so the screen first opens on the
     * pending tab.
     */
    private int tab;
    private String query = "";
    private boolean loading;
    private boolean more;
    /**
     * Set only after the first successful list response. Until then merge ignores pushed issues,
     * onChanged does not reload the list, and paint shows no empty-list message.
     */
    private boolean listLoaded;
    /**
     * Incremented by every reload. loadMore reads it without incrementing, so a reload started
     * while a page is in flight makes that page's callback stale and it is dropped.
     */
    private int seq;
    private String error = "";
    /**
     * open means the overlay is visible; detailOpen means the detail layer is the one showing.
     * close clears both, and openList clears only detailOpen.
     */
    private boolean open;
    private boolean detailOpen;

    private EditText input;
    private IconView clear;
    private LinearLayout tabs;
    private TextView note;
    private ListView list;
    private Adapter adapter;

    // —— 详情 ——
    private long detailId;
    private JSONObject detail;
    /**
     * Messages that mention the current issue, replaced on each successful detail load and reset
     * to empty when a different issue is opened.
     */
    private JSONArray links = new JSONArray();
    /**
     * The message that resolved the issue, or null; paintDetail shows its section only when it
     * carries a positive msg_id.
     */
    private JSONObject answer;
    /**
     * Incremented per loadDetail call so that only the newest detail response is applied.
     */
    private int detailSeq;
    private boolean detailLoading;
    private String detailError = "";
    private boolean fromList;          // 没有列表可退回去时,返回直接关屏
    /**
     * True while an update request is outstanding; action() refuses new actions and the action
     * buttons are drawn at half alpha.
     */
    private boolean busy;
    private String lastAction = "";    // 诊断用:上次操作和它的结果,debugState 里吐出来

    private TextView detailHead;
    private LinearLayout detailBody;
    private ScrollView detailScroll;

    /**
     * Snapshots of Feedback's event sequence and reload counter. onChanged compares against them
     * to decide between a full reload and merging only newer events, and reload refreshes both
     * after each list response.
     */
    private long eventsSeen;
    private int reloadsSeen;

    /**
     * Debounced search. Nothing happens when the overlay is closed or the trimmed text equals the
     * current query; for example, typing a trailing space after "crash" leaves query as "crash"
     * and starts no request.
     */
    private final Runnable typed = () -> {
        if (!open || input == null) return;
        String q = input.getText().toString().trim();
        if (q.equals(query)) return;
        query = q;
        reload(false);
    };
    /**
     * Held as a field so the same Runnable instance can be passed to removeCallbacks and
     * postDelayed, which lets repeated loadDetailSoon calls collapse into one reload.
     */
    private final Runnable reloadDetail = this::loadDetail;

    FeedbackIssues(MainActivity activity, FeedbackPage page) {
        this.activity = activity;
        this.page = page;
        // The counters are read at construction, so events that happened before this screen
        // existed are never merged one by one.
        fb = Feedback.get(activity);
        eventsSeen = fb.issueEventSeq();
        reloadsSeen = fb.issueReloads();
    }

    // ---------- 视图 ----------

    View build() {
        // Builds the overlay once and keeps references to its layers and widgets; the root starts
        // hidden and openList or openDetail makes it visible.
        root = new FrameLayout(activity);
        // 盖在 FeedbackPage 上面,露不露由 open 决定
        root.setBackground(Ui.pageBackground());
        root.setClickable(true);   // 吃掉点击,别让它穿到底下那条聊天列表上
        root.setVisibility(View.GONE);

        listLayer = buildList(activity);
        root.addView(listLayer, new FrameLayout.LayoutParams(-1, -1));

        // The detail layer is added after the list layer, so in the FrameLayout it draws on top
        // when both are laid out; visibility decides which one is shown.
        detailLayer = buildDetail(activity);
        detailLayer.setVisibility(View.GONE);
        root.addView(detailLayer, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    /**
     * Top bar, search box, segmented tabs, the empty or error note, and the ListView, stacked in a
     * column; the list takes the remaining height through weight 1.
     */
    private LinearLayout buildList(Context ctx) {
        LinearLayout col = Ui.column(ctx);

        LinearLayout bar = Ui.topBar(ctx, "问题记录", v -> close());
        bar.getChildAt(0).setContentDescription("关闭问题记录");
        col.addView(bar, Ui.lp(-1, -2));

        // 搜索框:停手 400ms 再搜;按搜索/回车立刻搜并收起键盘
        LinearLayout box = Ui.row(ctx);
        box.setPadding(Ui.dp(ctx, 10), 0, Ui.dp(ctx, 2), 0);
        box.setBackground(Ui.rounded(Ui.INPUT_BG,
                Ui.alpha(Ui.LINE, Ui.light ? 0.12f : 0.22f), Ui.dpf(ctx, 12), Ui.dp(ctx, 1)));
        IconView mag = new IconView(ctx, "search");
        mag.setColor(Ui.TX3);
        box.addView(mag, Ui.lp(Ui.dp(ctx, 16), Ui.dp(ctx, 16)));
        input = new EditText(ctx);
        input.setBackground(new ColorDrawable(Color.TRANSPARENT));
        input.setTextColor(Ui.TX);
        input.setHintTextColor(Ui.TX3);
        input.setHint("搜问题标题");
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Caps the query at 50 characters, which also limits what typed sends to the server.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        input.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 4), Ui.dp(ctx, 8));
        input.setContentDescription("问题搜索框");
        // Reacts to the IME search action or a hardware Enter key. It runs only on key down or
        // when no KeyEvent is supplied, so one Enter press does not search twice, and it returns
        // true in both cases so the key is consumed.
        input.setOnEditorActionListener((v, actionId, event) -> {
            boolean key = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !key) return false;
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                // Cancels the pending debounce before running the search immediately, so the same
                // query is not sent again 400ms later.
                main.removeCallbacks(typed);
                typed.run();
                hideKeyboard();
            }
            return true;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit shows or hides the clear button and restarts the 400ms debounce. The post
            // happens only while open, so text set while the screen is hidden queues no search.
            @Override public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                main.removeCallbacks(typed);
                if (open) main.postDelayed(typed, 400);
            }
        });
        box.addView(input, Ui.lp(0, -2, 1));
        clear = new IconView(ctx, "close");
        clear.setColor(Ui.TX3);
        int pad = Ui.dp(ctx, 9);
        clear.setPadding(pad, pad, pad, pad);
        clear.setContentDescription("清空问题搜索");
        // Clearing goes through afterTextChanged, which hides this button and schedules the
        // debounced reload with an empty query.
        clear.setOnClickListener(v -> input.setText(""));
        clear.setVisibility(View.GONE);
        box.addView(clear, Ui.lp(Ui.dp(ctx, 34), Ui.dp(ctx, 34)));
        LinearLayout.LayoutParams boxLp = Ui.lp(-1, -2);
        boxLp.setMargins(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), Ui.dp(ctx, 8));
        col.addView(box, boxLp);

        // Tapping the already selected tab does nothing. Switching tabs calls reload(false), which
        // empties the rows first so results from the old tab are not shown under the new one.
        tabs = Sheet.segmented(ctx, TABS, tab, i -> {
            if (i == tab) return;
            tab = i;
            reload(false);
        });
        // Shrinks each segment label to one line at 13sp and gives it an accessibility description
        // built from TABS[i], so the descriptions stay fixed while paint adds counts to the
        // visible text.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextSize(13);
            tab.setSingleLine(true);
            tab.setContentDescription("页签 " + TABS[i]);
        }
        LinearLayout.LayoutParams segLp = Ui.lp(-1, -2);
        segLp.setMargins(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), Ui.dp(ctx, 6));
        col.addView(tabs, segLp);

        note = Ui.text(ctx, "", 13, Ui.TX3);
        note.setGravity(Gravity.CENTER);
        note.setPadding(Ui.dp(ctx, 24), Ui.dp(ctx, 24), Ui.dp(ctx, 24), Ui.dp(ctx, 24));
        note.setVisibility(View.GONE);
        col.addView(note, Ui.lp(-1, -2));

        list = new ListView(ctx);
        list.setDivider(new ColorDrawable(Ui.alpha(Ui.LINE, Ui.light ? 0.08f : 0.12f)));
        list.setDividerHeight(Math.max(1, Ui.dp(ctx, 0.7f)));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, Ui.dp(ctx, 12));
        list.setVerticalScrollBarEnabled(false);
        adapter = new Adapter();
        list.setAdapter(adapter);
        // Dragging the list hides the keyboard. Paging starts when the last visible position
        // reaches the final or second-to-last row.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int state) {
                if (state == SCROLL_STATE_TOUCH_SCROLL) hideKeyboard();
            }
            @Override public void onScroll(AbsListView v, int first, int visible, int total) {
                // Example: total 20, first 12, visible 7 gives 19 >= 19, so loadMore runs. Its own
                // guards on loading and more stop repeated calls while a page is in flight.
                if (total > 0 && first + visible >= total - 1) loadMore();
            }
        });
        col.addView(list, Ui.lp(-1, 0, 1));
        return col;
    }

    private LinearLayout buildDetail(Context ctx) {
        LinearLayout col = Ui.column(ctx);
        col.setBackground(Ui.pageBackground());

        // The back arrow goes through back(), so a detail opened from the list returns to the list
        // instead of closing the overlay.
        LinearLayout bar = Ui.topBar(ctx, "问题", v -> back());
        bar.getChildAt(0).setContentDescription("问题详情返回");
        // Keeps the top bar's second child as the title view, and paintDetail rewrites it to the
        // current issue id.
        detailHead = (TextView) bar.getChildAt(1);
        col.addView(bar, Ui.lp(-1, -2));

        detailScroll = new ScrollView(ctx);
        detailScroll.setVerticalScrollBarEnabled(false);
        detailScroll.setClipToPadding(false);
        detailBody = Ui.column(ctx);
        detailBody.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 2), Ui.dp(ctx, 12), Ui.dp(ctx, 20));
        detailScroll.addView(detailBody, new FrameLayout.LayoutParams(-1, -2));
        col.addView(detailScroll, Ui.lp(-1, 0, 1));
        return col;
    }

    // ---------- 开 / 关 / 跳 ----------

    boolean isOpen() { return open; }

    /**
     * Shows the list layer and hides any detail. Because reload(listLoaded) keeps rows after the
     * first load, reopening shows the old rows while fresh data is fetched.
     */
    void openList() {
        if (root == null) return;
        open = true;
        detailOpen = false;
        detailLayer.setVisibility(View.GONE);
        listLayer.setVisibility(View.VISIBLE);
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        reload(listLoaded);   // 拉过就保留现有行再刷新;首开拉第一页
        paint();
    }

    /**
     * Ids of zero or less are ignored. Reopening the same id keeps the cached detail, links and
     * answer on screen while loadDetail refreshes them; a new id starts from Feedback's cached
     * copy with empty links. Dup_of links and update() also call this to move between issues.
     */
    void openDetail(long id, boolean fromList) {
        if (root == null || id <= 0) return;
        hideKeyboard();
        boolean wasOpen = open;
        open = true;
        this.fromList = fromList && wasOpen;   // 屏原本没开就没有列表可退
        detailOpen = true;
        if (id != detailId) {
            detailId = id;
            detail = fb.cachedIssue(id);   // 先用缓存顶着,详情拉回来之前不至于空白
            links = new JSONArray();
            answer = null;
        }
        detailError = "";
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        listLayer.setVisibility(View.GONE);
        detailLayer.setVisibility(View.VISIBLE);
        detailScroll.scrollTo(0, 0);
        loadDetail();
        paintDetail();
    }

    /**
     * Does nothing if already closed. It cancels the pending search and detail reload, hides the
     * keyboard and overlay, and then tells the page through issuesClosed.
     */
    void close() {
        if (root == null || !open) return;
        open = false;
        detailOpen = false;
        main.removeCallbacks(typed);
        main.removeCallbacks(reloadDetail);
        hideKeyboard();
        root.setVisibility(View.GONE);
        page.issuesClosed();
    }

    /** 返回:从列表进的详情 -> 列表,否则关屏 */
    void back() {
        // Only a detail that was reached from a visible list returns to the list; paint refreshes
        // the list in case onChanged skipped repainting while the detail was showing.
        if (detailOpen && fromList) {
            detailOpen = false;
            detailLayer.setVisibility(View.GONE);
            listLayer.setVisibility(View.VISIBLE);
            paint();
            return;
        }
        close();
    }

    /**
     * Closes the overlay before asking the page to jump, so the chat message is not covered by
     * this screen; ids of zero or less do nothing.
     */
    private void jump(long msgId) {
        if (msgId <= 0) return;
        close();
        page.jumpFromIssue(msgId);
    }

    // ---------- 列表数据 ----------

    private String statusParam() {
        // Tabs 2 and 3 both ask for every status; the "mine" tab differs only by the tab == 3 flag
        // passed next to this value in reload and loadMore.
        switch (tab) {
            case 1: return "solved";
            case 2: case 3: return "all";
            default: return "active";       // 待处理 = open + doing
        }
    }

    /**
     * keepScroll false empties the rows and resets more immediately, so the list shows the loading
     * note. true keeps the rows visible until the response replaces them wholesale. On error the
     * rows are left as they were and only the error text is set.
     */
    private void reload(boolean keepScroll) {
        int s = ++seq;
        if (!keepScroll) {
            rows.clear();
            more = false;
        }
        error = "";
        loading = true;
        paint();
        // Cursor 0 asks for the first page; loadMore passes the last row's id instead.
        fb.issues(statusParam(), tab == 3, query, 0, (err, items, hasMore) -> {
            if (s != seq) return;            // 期间又发了新的请求,丢掉旧的
            loading = false;
            if (err != null) {
                error = err;
            } else {
                rows.clear();
                rows.addAll(items);
                more = hasMore;
                listLoaded = true;
            }
            // After a list response the event and reload counters are moved to their current
            // values, so onChanged will not merge events from before this point into the fresh
            // rows.
            eventsSeen = fb.issueEventSeq();
            reloadsSeen = fb.issueReloads();
            paint();
            // Only a fresh reload scrolls back to the top; a keepScroll refresh leaves the
            // position alone.
            if (!keepScroll && list != null) list.setSelection(0);
        });
    }

    /**
     * Pages by cursor: the id of the last row is passed as before, which relies on rows being in
     * descending id order as merge also assumes. It is skipped while loading, when no more pages
     * exist, or when there are no rows to take a cursor from.
     */
    private void loadMore() {
        if (loading || !more || rows.isEmpty()) return;
        long before = rows.get(rows.size() - 1).optLong("id");
        loading = true;
        paint();
        int s = seq;
        fb.issues(statusParam(), tab == 3, query, before, (err, items, hasMore) -> {
            if (s != seq) return;
            loading = false;
            if (err != null) {
                Ui.toast(activity, err);
                // Paging pauses after a failed page; the next reload restores more from the server.
                more = false;
            } else {
                // Rows already present, for example ones inserted by merge while the page was
                // loading, are skipped by id so none shows twice.
                for (JSONObject issue : items) if (indexOf(issue.optLong("id")) < 0) rows.add(issue);
                // An empty page ends paging even if the server reports hasMore, so the scroll
                // listener cannot keep requesting the same cursor.
                more = hasMore && !items.isEmpty();
            }
            paint();
        });
    }

    /**
     * Linear scan by id; returns -1 when absent, which merge and loadMore use as the "not yet
     * listed" test.
     */
    private int indexOf(long id) {
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).optLong("id") == id) return i;
        return -1;
    }

    /**
     * Decides whether a pushed issue belongs to the current tab and search. A missing status
     * counts as open, and the title test is a case-insensitive substring match; for example, query
     * "Crash" matches the title "app crash on start". Closed issues fit only the all tab.
     */
    private boolean fits(JSONObject issue) {
        String status = issue.optString("status", "open");
        boolean ok;
        switch (tab) {
            case 0: ok = "open".equals(status) || "doing".equals(status); break;
            case 1: ok = "solved".equals(status); break;
            case 2: ok = true; break;
            // 「我的」在客户端判断不了,不往里接
            default: ok = false; break;
        }
        if (!ok) return false;
        if (query.isEmpty()) return true;
        return issue.optString("title", "").toLowerCase(Locale.ROOT)
                .contains(query.toLowerCase(Locale.ROOT));
    }

    /** 推来的一条问题:已在列表里就替换,否则按 id 倒序接进当前列表 */
    private void merge(JSONObject issue) {
        // An issue already in rows is replaced in place even when its new status no longer fits
        // the tab, so it stays listed until the next reload.
        long id = issue.optLong("id");
        int at = indexOf(id);
        if (at >= 0) {
            rows.set(at, issue);
            return;
        }
        // 列表还没拉过就不接
        if (!listLoaded || !fits(issue)) return;
        int i = 0;
        while (i < rows.size() && rows.get(i).optLong("id") > id) i++;
        if (i == rows.size() && more) return;   // 排在末尾之后、又还有下一页:留给下一页
        rows.add(i, issue);
    }

    /** 问题数据变了:整体重载时列表重拉、详情重拉;否则逐条接入新事件 */
    void onChanged() {
        // Called when Feedback's issue data changes. A changed reload counter means individual
        // events cannot be trusted, so both counters jump forward, the list is reloaded keeping
        // its rows, and any open detail is reloaded after a delay.
        if (root == null) return;
        if (fb.issueReloads() != reloadsSeen) {
            reloadsSeen = fb.issueReloads();
            eventsSeen = fb.issueEventSeq();
            if (open && listLoaded) reload(true);
            if (detailOpen) loadDetailSoon();
            return;
        }
        boolean dirty = false;
        // Events are consumed in order, and eventsSeen advances with each one, so a later call
        // only sees newer events.
        for (Feedback.IssueEvent ev : fb.issueEventsAfter(eventsSeen)) {
            eventsSeen = ev.seq;
            merge(ev.issue);
            dirty = true;
            // 正在看的这条,或合并进它的那条变了:详情跟着重拉
            if (ev.issue.optLong("id") == detailId || ev.issue.optLong("dup_of") == detailId) loadDetailSoon();
        }
        // The list is repainted when rows changed or when it is the visible layer; paint also
        // refreshes the tab counts.
        if (open && (dirty || !detailOpen)) paint();
    }

    // ---------- 列表绘制 ----------

    private void paint() {
        // A negative count from issueCount leaves that part of a label without a number. Example:
        // open 3, doing 2, solved 5, closed 1 gives "待处理 5", "已解决 5" and "全部 11". The all tab gets
        // a number only when all four counts are known.
        if (root == null) return;
        // 前三个页签带计数;「我的」不带
        int active = fb.issueCount("open"), doing = fb.issueCount("doing"),
            solved = fb.issueCount("solved"), closed = fb.issueCount("closed");
        String[] labels = TABS.clone();
        if (active >= 0 && doing >= 0) labels[0] = TABS[0] + " " + (active + doing);
        else if (active >= 0) labels[0] = TABS[0] + " " + active;
        if (solved >= 0) labels[1] = TABS[1] + " " + solved;
        if (active >= 0 && doing >= 0 && solved >= 0 && closed >= 0) labels[2] = TABS[2] + " " + (active + doing + solved + closed);
        for (int i = 0; i < tabs.getChildCount() && i < labels.length; i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            if (!labels[i].contentEquals(tab.getText())) tab.setText(labels[i]);   // 没改就不重设
        }
        String msg = "";
        // The note shows only when there are no rows, checked in this order: loading text, then
        // the error, then an empty-state message, and the last only after the first successful
        // load.
        if (rows.isEmpty()) {
            if (loading) msg = "加载中…";
            else if (!error.isEmpty()) msg = error;
            else if (listLoaded) msg = !query.isEmpty() ? "没有找到"
                    : tab == 3 ? "你还没有遇到过记下的问题"
                    : tab == 1 ? "还没有解决的问题"
                    : tab == 0 ? "没有待处理的问题" : "还没有问题记录";
        }
        note.setText(msg);
        // The note turns to the warning colour whenever an error is held, matching the case where
        // the error text is shown.
        note.setTextColor(error.isEmpty() ? Ui.TX3 : Ui.WARN);
        note.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
        // getCount depends on loading and more, so this also adds or removes the loading footer
        // row.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a new row view for each call, since the adapter does not reuse convertView. The row
     * handles its own click and opens the detail with fromList true.
     */
    private View issueRow(JSONObject issue) {
        Context ctx = activity;
        long id = issue.optLong("id");
        LinearLayout row = Ui.column(ctx);
        row.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 12), Ui.dp(ctx, 16), Ui.dp(ctx, 12));
        row.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        row.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, Color.TRANSPARENT, 0, 0), 0));

        LinearLayout top = Ui.row(ctx);
        top.addView(statusChip(ctx, issue.optString("status")));
        String category = issue.optString("category", "").trim();
        if (!category.isEmpty()) top.addView(chipWithGap(ctx, Ui.chip(ctx, category, Ui.TX2)));
        top.addView(Ui.spacer(ctx));
        top.addView(Ui.text(ctx, "问题 " + id, 12, Ui.TX3));
        row.addView(top, Ui.lp(-1, -2));

        TextView title = Ui.text(ctx, issue.optString("title", ""), 15, Ui.TX);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(Ui.dpf(ctx, 2), 1);
        LinearLayout.LayoutParams tlp = Ui.lp(-1, -2);
        tlp.topMargin = Ui.dp(ctx, 7);
        row.addView(title, tlp);

        // 元信息一句话:合并去向、几个人遇到、修在哪版、最近时间
        TextView meta = Ui.text(ctx, metaLine(issue), 12, Ui.TX3);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams mlp = Ui.lp(-1, -2);
        mlp.topMargin = Ui.dp(ctx, 5);
        row.addView(meta, mlp);

        row.setContentDescription("问题行 " + id);
        row.setClickable(true);
        row.setOnClickListener(v -> openDetail(id, true));
        return row;
    }

    /**
     * Example: dup_of 12, count 3, status solved, version "1.2", fix_platform "android" and
     * last_time set gives "已合并到 问题 12 · 3 人 · 安卓 1.2 已修复 · 最近 …". Issues that are not solved show
     * the reporting platform and client version instead; empty parts are left out.
     */
    private static String metaLine(JSONObject issue) {
        List<String> parts = new ArrayList<>();
        long dupOf = issue.optLong("dup_of", 0);
        if (dupOf > 0) parts.add("已合并到 问题 " + dupOf);
        int count = issue.optInt("count", 0);
        if (count > 0) parts.add(count + " 人");
        String fixed = fixedIn(issue);
        String status = issue.optString("status");
        if ("solved".equals(status) && !fixed.isEmpty()) parts.add(fixed + " 已修复");
        else {
            // 没修好的显示提出时的平台和版本
            String fix = (platformName(issue.optString("platform", "")) + " "
                    + issue.optString("client_version", "").trim()).trim();
            if (!fix.isEmpty()) parts.add(fix);
        }
        long last = issue.optLong("last_time", 0);
        // Falls back to the creation time when no last_time is recorded, and shows nothing when
        // neither is positive.
        if (last <= 0) last = issue.optLong("time", 0);
        if (last > 0) parts.add("最近 " + FeedbackPage.timeLabel(last));
        return TextUtils.join(" · ", parts);
    }

    // ---------- 详情 ----------

    private void loadDetailSoon() {
        if (!detailOpen) return;
        main.removeCallbacks(reloadDetail);
        main.postDelayed(reloadDetail, 400);
    }

    /**
     * Reloads the current detail. The callback is dropped if another load started or the user
     * moved to a different id. On error only detailError changes, so the previous detail, links
     * and answer stay on screen.
     */
    private void loadDetail() {
        long id = detailId;
        if (id <= 0) return;
        int s = ++detailSeq;
        detailLoading = true;
        fb.issue(id, (err, item, l, a) -> {
            if (s != detailSeq || id != detailId) return;
            detailLoading = false;
            if (err != null) detailError = err;
            else {
                detailError = "";
                detail = item;
                links = l;
                answer = a;
            }
            paintDetail();
        });
    }

    /**
     * Rebuilds the whole detail body from the current fields on every call, so any state change
     * only needs a repaint. With no detail yet, it shows loading text unless an error is held and
     * no load is running.
     */
    private void paintDetail() {
        if (detailBody == null) return;
        Context ctx = activity;
        detailHead.setText("问题 " + detailId);
        detailBody.removeAllViews();
        if (detail == null) {
            TextView t = Ui.text(ctx, detailLoading || detailError.isEmpty() ? "加载中…" : detailError, 13,
                    detailError.isEmpty() ? Ui.TX3 : Ui.WARN);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(ctx, 30), 0, Ui.dp(ctx, 30));
            detailBody.addView(t, Ui.lp(-1, -2));
            return;
        }
        // A missing status is treated as open, which also picks the open-state actions below.
        String status = detail.optString("status", "open");

        // —— 卡片 ——
        LinearLayout card = Ui.column(ctx);
        card.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 14));
        card.setBackground(Ui.card(ctx, 14));
        Ui.lift(card, 14);

        LinearLayout chips = Ui.row(ctx);
        TextView st = statusChip(ctx, status);
        st.setContentDescription("问题状态 " + statusLabel(status));
        chips.addView(st);
        String category = detail.optString("category", "").trim();
        if (!category.isEmpty()) chips.addView(chipWithGap(ctx, Ui.chip(ctx, category, Ui.TX2)));
        // A "staff" source is labelled as recorded by hand; any other value, including a missing
        // one, gets the AI label.
        chips.addView(chipWithGap(ctx, Ui.chip(ctx,
                "staff".equals(detail.optString("source")) ? "手动记的" : "AI 记的", Ui.TX3)));
        card.addView(chips, Ui.lp(-1, -2));

        TextView title = Ui.text(ctx, detail.optString("title", ""), 18, Ui.TX);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLineSpacing(Ui.dpf(ctx, 3), 1);
        title.setTextIsSelectable(true);
        title.setContentDescription("问题标题");
        LinearLayout.LayoutParams tlp = Ui.lp(-1, -2);
        tlp.topMargin = Ui.dp(ctx, 10);
        card.addView(title, tlp);

        // 已解决且知道修在哪版:显示哪版修好的
        String fixed = fixedIn(detail);
        if ("solved".equals(status) && !fixed.isEmpty())
            card.addView(line(ctx, fixed + " 已修复", statusColor("solved"), 14, 8));
        long dupOf = detail.optLong("dup_of", 0);
        if (dupOf > 0) {
            // Opens the target issue in this same overlay and passes the current fromList, so back
            // still leads to the list when there was one.
            TextView merged = line(ctx, "已合并到 问题 " + dupOf + " ›", Ui.AC2, 14, 8);
            merged.setContentDescription("合并到的问题 " + dupOf);
            merged.setOnClickListener(v -> openDetail(dupOf, fromList));
            card.addView(merged);
        }
        int count = detail.optInt("count", 0);
        if (count > 0) card.addView(line(ctx, count + " 人遇到过", Ui.TX2, 13, 10));
        // Reporting platform plus version, trimmed: "android" with " 1.3 " gives "安卓 1.3", and an
        // unknown platform with an empty version gives "".
        String fix = (platformName(detail.optString("platform", "")) + " "
                + detail.optString("client_version", "").trim()).trim();
        String nick = detail.optString("nickname", "").trim();
        if (!nick.isEmpty() || !fix.isEmpty())
            card.addView(line(ctx, "第一个提的：" + nick + (fix.isEmpty() ? "" : (nick.isEmpty() ? "" : " · ") + fix), Ui.TX2, 13, 4));
        long time = detail.optLong("time", 0), last = detail.optLong("last_time", 0);
        // The most recent mention is appended only when it is later than the creation time.
        if (time > 0) card.addView(line(ctx, "记下：" + FeedbackPage.timeLabel(time)
                + (last > time ? " · 最近有人提到：" + FeedbackPage.timeLabel(last) : ""), Ui.TX3, 12, 4));
        detailBody.addView(card, Ui.lp(-1, -2));

        // —— 操作(仅 staff)——
        if (fb.staff()) {
            HorizontalScrollView ascroll = new HorizontalScrollView(ctx);
            ascroll.setHorizontalScrollBarEnabled(false);
            ascroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayout actions = Ui.row(ctx);
            for (String act : actionsFor(status)) {
                TextView b = Ui.text(ctx, act, 13,
                        "已解决".equals(act) ? statusColor("solved") : Ui.TX);
                b.setTypeface(Typeface.DEFAULT_BOLD);
                b.setGravity(Gravity.CENTER);
                b.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 8), Ui.dp(ctx, 14), Ui.dp(ctx, 8));
                float r = Ui.dpf(ctx, 16);
                b.setBackground(Ui.ripple(Ui.rounded(
                        Ui.light ? Color.WHITE : Ui.alpha(0xaae1f0, 0.08f),
                        Ui.alpha(Ui.LINE, Ui.light ? 0.16f : 0.22f), r, Ui.dp(ctx, 1)), r));
                b.setClickable(true);
                b.setContentDescription("操作 " + act);
                // Dims the buttons while a request is outstanding; action() also returns early
                // while busy.
                b.setAlpha(busy ? 0.5f : 1);
                b.setOnClickListener(v -> action(act));
                LinearLayout.LayoutParams alp = Ui.lp(-2, -2);
                alp.rightMargin = Ui.dp(ctx, 8);
                actions.addView(b, alp);
            }
            ascroll.addView(actions);
            LinearLayout.LayoutParams slp = Ui.lp(-1, -2);
            slp.topMargin = Ui.dp(ctx, 12);
            detailBody.addView(ascroll, slp);
        }

        // —— 解决它的那条消息 ——
        if (answer != null && answer.optLong("msg_id", 0) > 0) {
            section(ctx, "解决它的那条");
            detailBody.addView(linkRow(ctx, answer, "解决它的消息 "), Ui.lp(-1, -2));
        }
        // —— 提到它的消息 ——
        section(ctx, links.length() > 0 ? "提到它的消息 " + links.length() : "提到它的消息");
        if (links.length() == 0) detailBody.addView(line(ctx, detailLoading ? "加载中…" : "没有挂着的消息", Ui.TX3, 13, 0));
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link == null) continue;
            LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
            if (i > 0) lp.topMargin = Ui.dp(ctx, 8);
            detailBody.addView(linkRow(ctx, link, "挂着的消息 "), lp);
        }
    }

    /**
     * Changes the given chip in place (smaller text and a left margin) and returns the same view
     * for chaining into addView.
     */
    private static View chipWithGap(Context ctx, TextView chip) {
        chip.setTextSize(11);
        LinearLayout.LayoutParams lp = Ui.lp(-2, -2);
        lp.leftMargin = Ui.dp(ctx, 6);
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * Full-width text line whose top margin comes in dp; it sets its own layout params, so callers
     * add it without any.
     */
    private static TextView line(Context ctx, String text, int color, float sp, int topDp) {
        TextView t = Ui.text(ctx, text, sp, color);
        t.setLineSpacing(Ui.dpf(ctx, 2), 1);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.topMargin = Ui.dp(ctx, topDp);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Adds a bold section header straight into detailBody, with fixed spacing above and below.
     */
    private void section(Context ctx, String text) {
        TextView t = Ui.text(ctx, text, 13, Ui.TX3);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.topMargin = Ui.dp(ctx, 18);
        lp.bottomMargin = Ui.dp(ctx, 8);
        lp.leftMargin = Ui.dp(ctx, 4);
        detailBody.addView(t, lp);
    }

    /** 消息行:一句摘要 + 点一下跳回聊天、定位那条消息 */
    private View linkRow(Context ctx, JSONObject link, String desc) {
        long msgId = link.optLong("msg_id", 0);
        boolean gone = link.optBoolean("gone", false);
        LinearLayout row = Ui.column(ctx);
        row.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10));
        row.setBackground(Ui.ripple(Ui.card(ctx, 12), Ui.dpf(ctx, 12)));

        LinearLayout top = Ui.row(ctx);
        TextView who = Ui.text(ctx, link.optString("nickname", ""), 12, Ui.TX2);
        who.setSingleLine(true);
        who.setEllipsize(TextUtils.TruncateAt.END);
        who.setMaxWidth(Ui.dp(ctx, 180));
        top.addView(who);
        if (fb.isBot(link)) {
            TextView bot = FeedbackPage.aiChip(ctx);
            LinearLayout.LayoutParams blp = Ui.lp(-2, -2);
            blp.leftMargin = Ui.dp(ctx, 6);
            top.addView(bot, blp);
        }
        top.addView(Ui.spacer(ctx));
        long time = link.optLong("time", 0);
        if (time > 0) top.addView(Ui.text(ctx, FeedbackPage.timeLabel(time), 11, Ui.TX3));
        row.addView(top, Ui.lp(-1, -2));

        String kind = link.optString("kind", "text");
        // Collapses runs of whitespace, including newlines, to single spaces so the three-line
        // limit shows more words.
        String text = link.optString("text", "").replaceAll("\\s+", " ").trim();
        // Labels by kind: an image with empty text gives "[图片]". Voice files show the voice label
        // and duration. Other files get a file prefix unless their text already starts with the
        // voice tag.
        if ("image".equals(kind)) text = text.isEmpty() ? "[图片]" : "[图片] " + text;
        else if ("file".equals(kind) && FeedbackVoice.isVoice(link))
            // 语音文件显示成语音标签和时长
            text = FeedbackVoice.label(FeedbackVoice.durationOf(link));
        else if ("file".equals(kind) && !text.startsWith("[语音]")) text = "[文件] " + text;
        TextView body = Ui.text(ctx, gone ? "（已撤回）" : text, 14, gone ? Ui.TX3 : Ui.TX);
        body.setMaxLines(3);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setLineSpacing(Ui.dpf(ctx, 2), 1);
        LinearLayout.LayoutParams blp = Ui.lp(-1, -2);
        blp.topMargin = Ui.dp(ctx, 5);
        row.addView(body, blp);

        row.setContentDescription(desc + msgId);
        // Recalled messages and links without a positive msg_id are not clickable, so jump is
        // reached only with a usable id.
        if (!gone && msgId > 0) {
            row.setClickable(true);
            row.setOnClickListener(v -> jump(msgId));
        }
        return row;
    }

    // ---------- 状态 ----------

    static String statusLabel(String status) {
        // Null and unknown statuses fall to the pending label, the same fallback that fits and
        // paintDetail use for a missing status.
        switch (status == null ? "" : status) {
            case "doing": return "处理中";
            case "solved": return "已解决";
            case "closed": return "已关闭";
            default: return "待处理";
        }
    }

    /**
     * Same fallback as statusLabel, so an unknown status gets the pending colour; closed uses the
     * theme's tertiary text colour.
     */
    static int statusColor(String status) {
        switch (status == null ? "" : status) {
            case "doing": return Ui.light ? 0xff2563eb : 0xff60a5fa;
            case "solved": return Ui.light ? 0xff15803d : 0xff4ade80;
            case "closed": return Ui.TX3;
            default: return Ui.light ? 0xffea580c : 0xfffb923c;
        }
    }

    static TextView statusChip(Context ctx, String status) {
        TextView chip = Ui.chip(ctx, statusLabel(status), statusColor(status));
        chip.setTextSize(11);
        return chip;
    }

    /**
     * Matching ignores case. Unknown or null platforms return an empty string, which the callers'
     * trim() then removes together with the joining space.
     */
    static String platformName(String platform) {
        switch (platform == null ? "" : platform.toLowerCase(Locale.ROOT)) {
            case "android": return "安卓";
            case "windows": return "电脑版";
            case "ios": return "iPhone";
            case "macos": return "Mac";
            case "linux": return "Linux";
            default: return "";
        }
    }

    /** 修好的版本,知道平台就带上平台名;没填版本返回空串 */
    static String fixedIn(JSONObject issue) {
        String version = issue.optString("version", "").trim();
        if (version.isEmpty()) return "";
        String p = platformName(issue.optString("fix_platform", ""));
        return p.isEmpty() ? version : p + " " + version;
    }

    /**
     * Example: id 7, status solved, fixed "安卓 1.2" and count 4 give "问题 7 · 已在 安卓 1.2 修复 · 4 人";
     * without a fix version the status label is used instead.
     */
    static String tagText(JSONObject issue) {
        StringBuilder sb = new StringBuilder("问题 ").append(issue.optLong("id"));
        String status = issue.optString("status", "open");
        String fixed = fixedIn(issue);
        sb.append(" · ").append("solved".equals(status) && !fixed.isEmpty() ? "已在 " + fixed + " 修复" : statusLabel(status));
        int count = issue.optInt("count", 0);
        if (count > 0) sb.append(" · ").append(count).append(" 人");
        return sb.toString();
    }

    /**
     * The default branch covers open and any unknown status. Merging is offered only for open and
     * doing issues, and changing the version only for solved ones. The labels must match the cases
     * in action().
     */
    private static List<String> actionsFor(String status) {
        List<String> out = new ArrayList<>();
        switch (status) {
            default:
                out.add("处理中");
                out.add("已解决");
                out.add("关闭");
                out.add("改标题");
                out.add("合并到…");
                break;
            case "doing":
                out.add("已解决");
                out.add("关闭");
                out.add("改标题");
                out.add("合并到…");
                break;
            case "solved":
                out.add("重开");
                out.add("改版本");
                out.add("改标题");
                break;
            case "closed":
                out.add("重开");
                out.add("改标题");
                break;
        }
        return out;
    }

    /**
     * Dispatches on the button label. Status changes go straight to update; solve, version and
     * merge open sheets first. JSONException from put is swallowed, so a failed build sends
     * nothing.
     */
    private void action(String name) {
        if (busy || detail == null) return;
        try {
            switch (name) {
                case "处理中": update(name, new JSONObject().put("status", "doing"), "已标成处理中"); break;
                case "关闭": update(name, new JSONObject().put("status", "closed"), "已关闭"); break;
                case "重开": update(name, new JSONObject().put("status", "open"), "已重新打开"); break;
                case "已解决":
                case "改版本": solveSheet(name); break;
                case "改标题":
                    // The title is capped at 40 characters; an empty or unchanged title sends no
                    // request.
                    Sheet.input(activity, "改标题", detail.optString("title", ""), 40, v -> {
                        String title = v == null ? "" : v.trim();
                        if (title.isEmpty() || title.equals(detail.optString("title", ""))) return;
                        try { update(name, new JSONObject().put("title", title), "改好了"); } catch (JSONException ignored) {}
                    });
                    break;
                case "合并到…": mergeSheet(); break;
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Captures the id before the request, then sets busy and repaints to dim the buttons. If the
     * server returns another issue as absorbed (for example after a merge), the detail moves to
     * it; otherwise the same issue is refreshed in place.
     */
    private void update(String act, JSONObject patch, String done) {
        long id = detailId;
        busy = true;
        paintDetail();
        fb.issueUpdate(id, patch, (err, result, absorbed) -> {
            busy = false;
            if (err != null) {
                lastAction = act + " " + err;
                Ui.toast(activity, err);
                paintDetail();
                return;
            }
            lastAction = act + " ok";
            Ui.toast(activity, done);
            // 返回的是另一条问题:跳去那条;否则就地刷新
            long now = absorbed == null ? id : absorbed.optLong("id", id);
            if (!detailOpen) return;   // 请求途中详情已经关了
            if (now != id) openDetail(now, fromList);
            else {
                // The id == detailId check keeps the returned issue from overwriting a detail the
                // user has since switched away from; loadDetail then refreshes links and answer.
                if (absorbed != null && id == detailId) detail = absorbed;
                paintDetail();
                loadDetail();
            }
        });
    }

    /**
     * Sheet.panel returns [dialog, content panel, action row], which is why elements 0, 1 and 2
     * are cast. The title depends on whether the issue is already solved.
     */
    private void solveSheet(String act) {
        Context ctx = activity;
        Object[] sheet = Sheet.panel(ctx, "solved".equals(detail.optString("status")) ? "改修好的版本" : "标成已解决");
        Dialog dialog = (Dialog) sheet[0];
        LinearLayout panel = (LinearLayout) sheet[1];

        Sheet.label(ctx, panel, "哪一版修好的");
        EditText input = new EditText(ctx);
        input.setText(detail.optString("version", ""));
        input.setHint("可不填，比如 1.13.0");
        input.setTextColor(Ui.TX);
        input.setHintTextColor(Ui.TX3);
        input.setTextSize(15);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setFilters(new InputFilter[]{
                // 只留数字、字母、点、下划线、减号和空格
                (src, start, end, dest, dstart, dend) -> {
                    StringBuilder kept = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char c = src.charAt(i);
                        if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                                || c == '.' || c == '_' || c == '-' || c == ' ') kept.append(c);
                    }
                    return kept.length() == end - start ? null : kept;
                },
                new InputFilter.LengthFilter(32)
        });
        int pad = Ui.dp(ctx, 10);
        input.setPadding(pad, pad, pad, pad);
        input.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.LINE, 0.16f), Ui.dpf(ctx, 10), Ui.dp(ctx, 1)));
        input.setContentDescription("修好的版本");
        panel.addView(input, Ui.lp(-1, -2));

        // 哪个平台修好的,预选问题上已有的 fix_platform
        Sheet.label(ctx, panel, "哪个平台");
        String[] platLabels = {"不分", "电脑版", "安卓", "Mac", "iPhone"};
        String[] platValues = {"", "windows", "android", "macos", "ios"};
        // A one-element array, so the segment callback lambda can change the chosen index.
        int[] platIndex = {0};
        String prefill = detail.optString("fix_platform", "");
        // A fix_platform that matches none of the values, including a missing one, leaves the
        // first option selected.
        for (int i = 0; i < 5; i++) if (platValues[i].equals(prefill)) platIndex[0] = i;
        LinearLayout seg = Sheet.segmented(ctx, platLabels, platIndex[0], i -> platIndex[0] = i);
        for (int i = 0; i < seg.getChildCount(); i++) {
            TextView tab = (TextView) seg.getChildAt(i);
            tab.setTextSize(12);
            tab.setSingleLine(true);
            tab.setContentDescription("修好的平台 " + platLabels[i]);
        }
        panel.addView(seg, Ui.lp(-1, -2));

        LinearLayout actions = (LinearLayout) sheet[2];
        Sheet.action(ctx, actions, "取消", false, v -> dialog.dismiss());
        // Sends status solved with the trimmed version (possibly empty) and the chosen platform
        // value. With 安卓 and "1.3" the toast reads "已标成在 安卓 1.3 修好"; with 不分 the platform is left
        // out.
        Sheet.action(ctx, actions, "确定", true, v -> {
            String version = input.getText().toString().trim();
            dialog.dismiss();
            try {
                update(act, new JSONObject()
                                .put("status", "solved")
                                .put("version", version)
                                .put("fix_platform", platValues[platIndex[0]]),
                        version.isEmpty() ? "已标成已解决"
                                : "已标成在 " + (platLabels[platIndex[0]].equals("不分") ? "" : platLabels[platIndex[0]] + " ") + version + " 修好");
            } catch (JSONException ignored) {}
        });
        dialog.show();
    }

    /**
     * Number-only input capped at 9 digits, so parsing cannot overflow a long. Empty, zero or
     * self-targeting input shows a toast and leaves the sheet open; valid input dismisses it and
     * sends dup_of.
     */
    private void mergeSheet() {
        Context ctx = activity;
        Object[] sheet = Sheet.panel(ctx, "合并到哪个问题");
        Dialog dialog = (Dialog) sheet[0];
        LinearLayout panel = (LinearLayout) sheet[1];
        EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("问题编号");
        input.setTextColor(Ui.TX);
        input.setHintTextColor(Ui.TX3);
        input.setTextSize(15);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        int pad = Ui.dp(ctx, 10);
        input.setPadding(pad, pad, pad, pad);
        input.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.AC, 0.35f), Ui.dpf(ctx, 10), Ui.dp(ctx, 1)));
        input.setContentDescription("合并到的问题编号");
        panel.addView(input, Ui.lp(-1, -2));
        LinearLayout actions = (LinearLayout) sheet[2];
        Sheet.action(ctx, actions, "取消", false, v -> dialog.dismiss());
        Sheet.action(ctx, actions, "合并", true, v -> {
            long target = 0;
            try { target = Long.parseLong(input.getText().toString().trim()); } catch (NumberFormatException ignored) {}
            if (target <= 0 || target == detailId) {
                Ui.toast(ctx, target == detailId ? "不能合并到自己" : "填问题编号");
                return;
            }
            dialog.dismiss();
            try { update("合并到…", new JSONObject().put("dup_of", target), "已合并到 问题 " + target); } catch (JSONException ignored) {}
        });
        Window window = dialog.getWindow();
        // Asks for the keyboard to be shown with the dialog, and requestFocus below puts the
        // cursor in the number field.
        if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        input.requestFocus();
    }

    // ---------- 键盘 ----------

    private void hideKeyboard() {
        // Uses the search box's window token; the layers share one window, so this also works when
        // the detail is showing.
        if (input == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    // ---------- 诊断用 ----------

    /** 当前列表和详情的状态,只吐字段 */
    JSONObject debugState() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("open", open);
        out.put("screen", !open ? "" : detailOpen ? "detail" : "list");
        out.put("tab", TABS[tab]);
        JSONArray tabs = new JSONArray();
        if (this.tabs != null)
            for (int i = 0; i < this.tabs.getChildCount(); i++) tabs.put(((TextView) this.tabs.getChildAt(i)).getText().toString());
        out.put("tabs", tabs);
        out.put("query", query);
        out.put("count", rows.size());
        JSONArray ids = new JSONArray();
        JSONObject statuses = new JSONObject();
        for (int i = 0; i < Math.min(rows.size(), 60); i++) {
            ids.put(rows.get(i).optLong("id"));
            statuses.put(String.valueOf(rows.get(i).optLong("id")), rows.get(i).optString("status"));
        }
        out.put("ids", ids);
        out.put("statuses", statuses);
        out.put("more", more);
        out.put("loading", loading);
        out.put("error", error);
        out.put("note", note != null && note.getVisibility() == View.VISIBLE ? note.getText().toString() : "");

        JSONObject det = new JSONObject();
        det.put("id", detailId);
        det.put("fromList", fromList);
        det.put("loading", detailLoading);
        det.put("error", detailError);
        if (detail != null) {
            det.put("status", detail.optString("status"));
            det.put("title", detail.optString("title"));
            det.put("version", detail.optString("version"));
            det.put("fixPlatform", detail.optString("fix_platform"));
            det.put("dupOf", detail.optLong("dup_of"));
            det.put("count", detail.optInt("count"));
        }
        JSONArray linkIds = new JSONArray();
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null) linkIds.put(link.optLong("msg_id"));
        }
        det.put("links", linkIds);
        det.put("answer", answer == null ? 0 : answer.optLong("msg_id"));
        // Actions are reported only for staff with a loaded detail, matching what paintDetail
        // draws.
        det.put("actions", detail != null && fb.staff()
                ? new JSONArray(actionsFor(detail.optString("status", "open"))) : new JSONArray());
        out.put("detail", det);
        out.put("lastAction", lastAction);
        return out;
    }

    // ---------- 列表适配 ----------

    private final class Adapter extends BaseAdapter {
        /**
         * One extra footer row appears only while a further page is loading under existing rows; a
         * first load shows the note instead.
         */
        @Override public int getCount() { return rows.size() + (loading && !rows.isEmpty() && more ? 1 : 0); }
        @Override public Object getItem(int p) { return p < rows.size() ? rows.get(p) : null; }
        @Override public long getItemId(int p) { return p; }
        @Override public boolean isEnabled(int p) { return false; }   // 行自己处理点击

        @Override
        public View getView(int p, View convert, ViewGroup parent) {
            // Positions past the real rows are the loading footer, which getItem reports as null.
            if (p >= rows.size()) {
                TextView more = Ui.text(activity, "加载中…", 12, Ui.TX3);
                more.setGravity(Gravity.CENTER);
                more.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 10));
                more.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
                return more;
            }
            return issueRow(rows.get(p));
        }
    }
}
