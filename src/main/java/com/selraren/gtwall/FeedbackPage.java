/*
 * Builds the feedback chat screen. paint() merges Feedback's messages, DiagFeed's ticket cards and
 * Feedback's pending sends into one rows list that Adapter draws, and it keeps the scroll anchor;
 * it runs whenever either source reports a change. The composer reads and writes its draft through
 * fields on the shared Feedback object, and paintComposer() reflects them after each edit.
 * onShow() registers this page with both sources and the voice player; onHide() removes it and
 * stops recording and playback. The search, issue and diagnostic overlays sit above the column in
 * the root frame, and both onBack() and fitFill() check them.
 */
package com.selraren.gtwall;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问题反馈：群聊时间轴（文字、图片、视频、语音，夹着诊断工单卡片）、输入区（@、引用、图片、视频、
 * 语音），搜索 / 问题记录 / 诊断工单三层盖在上面，群主和管理员另有禁言、撤回、公告。
 */
final class FeedbackPage extends Page
        implements Feedback.Listener, DiagFeed.Listener, FeedbackVoice.PlayerListener {
    /**
     * Request codes that onActivityResult and onPermission use to tell results apart; each start
     * call passes one of them.
     */
    private static final int PICK_IMAGE = 0x1080;
    private static final int PICK_VIDEO = 0x1081;
    private static final int TAKE_PHOTO = 0x1082;
    private static final int MIC_PERMISSION = 0x1083;
    /** 时间轴最上面那行「加载更早的」。 */
    private static final Object OLDER = new Object();

    private final Feedback fb;
    private final DiagFeed diag;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A mixed list of the OLDER marker, Ticket cards, message JSONObjects and Feedback.Pending
     * sends. key() and Adapter switch on these types, and paint() rebuilds the whole list each
     * time.
     */
    private final List<Object> rows = new ArrayList<>();
    private final FeedbackVoice.Recorder recorder = new FeedbackVoice.Recorder();
    /**
     * Links inside messages either open in a browser or jump to a message id in this chat.
     */
    private final FeedbackMarkdown.Links links = new FeedbackMarkdown.Links() {
        @Override public void open(String url) { openUrl(url); }
        @Override public void jump(long id) { jumpTo(id); }
    };
    /**
     * A single shared instance, so removeCallbacks can cancel the delayed repaint that is queued
     * for the thinking line.
     */
    private final Runnable repaint = this::paint;

    private FeedbackSearch search;
    private FeedbackIssues issues;
    private DiagList diagList;
    private TextView status, notice, pill, thinking, replyBar, empty, hold, recordNote;
    private IconView issuesIcon, moreIcon, voiceIcon, plusIcon;
    private LinearLayout composer, quickRow;
    private HorizontalScrollView quick;
    private FeedbackVoice.LevelView level;
    private LinearLayout recordBox;
    private ListView list;
    private Adapter adapter;
    private EditText input;
    private TextView send;
    /**
     * The camera's output file from takePhoto(); onActivityResult checks that it exists and
     * deletes it after copying.
     */
    private File shot;
    /**
     * The id of the message drawn with a thicker accent border; jumpTo() sets it.
     */
    private long highlight;
    /** 跳到的那条：列表停在它上面，直到用户自己划。 */
    private long jumpTarget;
    /** 列表贴着最底下：有新消息就跟着往下走。 */
    private boolean stick = true;
    /**
     * The largest message id paint() has seen. A larger one arriving while the list is off the
     * bottom sets newBelow.
     */
    private long lastSeen;
    private boolean newBelow;
    /**
     * The unread count and @-me flag captured on open. The pill shows them until the first unread
     * row is scrolled to or the pill is tapped.
     */
    private int unreadOnOpen;
    private boolean atMeOnOpen;
    private boolean recording;
    private long recordStart;
    /**
     * The last text limit applied to the input. It starts at 0, so the first different value from
     * Feedback installs the filter.
     */
    private int shownTextMax;
    /**
     * A copy of the quick questions now shown. paintComposer compares against it to avoid
     * rebuilding the chips on every edit.
     */
    private List<String> shownAsks;

    FeedbackPage(MainActivity activity) {
        super(activity);
        fb = Feedback.get(activity);
        diag = DiagFeed.get(activity);
    }

    // ---------- 给别的类用的小工具 ----------

    /** 今天只给时分，昨天带「昨天」，今年给月日，更早带年份。 */
    static String timeLabel(long ms) {
        // A time of zero or less gives an empty label.
        if (ms <= 0L) return "";
        Calendar now = Calendar.getInstance();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(ms);
        String clock = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(ms));
        // A different calendar year always gets the full date, so the day-of-year difference below
        // only compares days within one year. With today 5 March, a time on 4 March gives 1, so it
        // reads 昨天 plus the clock.
        if (at.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            return new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.ROOT).format(new Date(ms));
        }
        int days = now.get(Calendar.DAY_OF_YEAR) - at.get(Calendar.DAY_OF_YEAR);
        // Zero or less covers today and any later time this year.
        if (days <= 0) return clock;
        if (days == 1) return "昨天 " + clock;
        return new SimpleDateFormat("M月d日 HH:mm", Locale.ROOT).format(new Date(ms));
    }

    static TextView aiChip(Context context) {
        TextView chip = Ui.chip(context, "AI", Ui.AC);
        chip.setTextSize(10);
        return chip;
    }

    static boolean isVideo(JSONObject file) {
        // A message counts as video by its MIME type prefix or, failing that, by its file name.
        return file != null && (file.optString("type", "").startsWith("video/")
                || FeedbackMedia.isVideoName(file.optString("name", "")));
    }

    /** 昵称的第一个字（整个表情算一个），没有就是「?」。 */
    static String firstChar(String nickname) {
        String value = nickname == null ? "" : nickname.trim();
        if (value.isEmpty()) return "?";
        BreakIterator chars = BreakIterator.getCharacterInstance();
        chars.setText(value);
        // next() gives the end of the first character cluster, and Latin letters are uppercased,
        // so " bob" gives "B".
        return value.substring(0, chars.next()).toUpperCase(Locale.ROOT);
    }

    View avatar(JSONObject row) {
        ProfileAvatar view = new ProfileAvatar(activity);
        view.update(row, row.optString("nickname", ""));
        return view;
    }

    // ---------- 盖层的回调 ----------

    void searchClosed() {
        // Closing each overlay recomputes the bottom fill, which stays at zero while any overlay
        // is open.
        fitFill();
    }

    void jumpFromSearch(long id) {
        jumpTo(id);
    }

    void issuesClosed() {
        fitFill();
    }

    void jumpFromIssue(long msgId) {
        jumpTo(msgId);
    }

    void diagClosed() {
        fitFill();
    }

    // ---------- 视图 ----------

    @Override
    View build() {
        MainActivity a = activity;
        FrameLayout root = new FrameLayout(a);
        LinearLayout column = Ui.column(a);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = Ui.topBar(a, "问题反馈", v -> activity.goBack());
        IconView find = barIcon(top, "search", "搜索聊天记录");
        find.setOnClickListener(v -> search.show());
        issuesIcon = barIcon(top, "help", "问题记录");
        issuesIcon.setOnClickListener(v -> issues.openList());
        moreIcon = barIcon(top, "more", "更多");
        moreIcon.setOnClickListener(v -> moreMenu());
        column.addView(top, Ui.lp(-1, -2));
        status = Ui.text(a, "", 12, Ui.WARN);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 0, 0, Ui.dp(a, 4));
        column.addView(status, Ui.lp(-1, -2));
        notice = Ui.text(a, "", 13, Ui.TX2);
        notice.setMaxLines(2);
        notice.setEllipsize(TextUtils.TruncateAt.END);
        notice.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 14), Ui.dp(a, 8));
        notice.setBackground(Ui.rounded(Ui.alpha(Ui.WARN, .12f), 0, Ui.dpf(a, 10), 0));
        notice.setOnClickListener(v -> Sheet.info(activity, "群公告",
                fb.notice() + (fb.noticeTime() > 0L ? "\n\n" + timeLabel(fb.noticeTime()) : "")));
        LinearLayout.LayoutParams noticeParams = Ui.lp(-1, -2);
        noticeParams.setMargins(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 4));
        column.addView(notice, noticeParams);

        FrameLayout middle = new FrameLayout(a);
        list = new ListView(a);
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setStackFromBottom(true);
        list.setClipToPadding(false);
        list.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 6));
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {
                // A finger scroll ends the jump hold, so paint() stops pinning the message it
                // jumped to.
                if (state == SCROLL_STATE_TOUCH_SCROLL) jumpTarget = 0L;
            }
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // Skipped while the list has no rows or has not been laid out yet.
                if (total == 0 || visible == 0 || list.getHeight() == 0) return;
                // stick records whether the last row is visible; paint() uses it to choose between
                // following new messages and holding position.
                stick = first + visible >= total;
                // Reaching the top row asks for older history, and loadingOlder keeps repeated
                // scroll events from stacking requests.
                if (first == 0 && fb.hasMore() && !fb.loadingOlder()) fb.loadOlder();
                // Seeing the bottom clears the new-below pill and marks the messages read.
                if (first + visible >= total && newBelow) {
                    newBelow = false;
                    paintPill();
                    fb.markRead();
                }
                // The open-time unread pill goes away once the first unread row has been scrolled
                // to.
                if (unreadOnOpen > 0 && first <= firstUnread()) {
                    unreadOnOpen = 0;
                    paintPill();
                }
            }
        });
        middle.addView(list, new FrameLayout.LayoutParams(-1, -1));
        empty = Ui.text(a, "", 14, Ui.TX3);
        empty.setGravity(Gravity.CENTER);
        middle.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // The empty view stands in for the list while rows is empty; paint() sets its text.
        list.setEmptyView(empty);
        pill = Ui.text(a, "", 13, Ui.ON_AC);
        pill.setPadding(Ui.dp(a, 14), Ui.dp(a, 7), Ui.dp(a, 14), Ui.dp(a, 7));
        pill.setBackground(Ui.gradient(Ui.AC_GRAD, Ui.dpf(a, 16)));
        pill.setOnClickListener(v -> pillTapped());
        FrameLayout.LayoutParams pillParams = Ui.flp(-2, -2, Gravity.END | Gravity.BOTTOM);
        pillParams.setMargins(0, 0, Ui.dp(a, 14), Ui.dp(a, 12));
        middle.addView(pill, pillParams);
        recordBox = Ui.column(a);
        recordBox.setGravity(Gravity.CENTER);
        recordBox.setPadding(Ui.dp(a, 20), Ui.dp(a, 16), Ui.dp(a, 20), Ui.dp(a, 14));
        recordBox.setBackground(Ui.rounded(0xCC000000, 0, Ui.dpf(a, 16), 0));
        level = new FeedbackVoice.LevelView(a);
        recordBox.addView(level, Ui.lp(Ui.dp(a, 150), Ui.dp(a, 40)));
        recordNote = Ui.text(a, "", 13, Color.WHITE);
        recordNote.setGravity(Gravity.CENTER);
        recordNote.setPadding(0, Ui.dp(a, 10), 0, 0);
        recordBox.addView(recordNote, Ui.lp(-2, -2));
        recordBox.setVisibility(View.GONE);
        // Hidden until startRecording() shows it.
        middle.addView(recordBox, Ui.flp(-2, -2, Gravity.CENTER));
        column.addView(middle, Ui.lp(-1, 0, 1));

        thinking = Ui.text(a, "", 12, Ui.TX3);
        thinking.setPadding(Ui.dp(a, 16), Ui.dp(a, 2), Ui.dp(a, 16), Ui.dp(a, 4));
        column.addView(thinking, Ui.lp(-1, -2));
        column.addView(buildComposer(a), Ui.lp(-1, -2));

        // The overlays are added after the column, so they draw above it.
        search = new FeedbackSearch(a, this);
        root.addView(search.build(), new FrameLayout.LayoutParams(-1, -1));
        issues = new FeedbackIssues(a, this);
        root.addView(issues.build(), new FrameLayout.LayoutParams(-1, -1));
        diagList = new DiagList(a, this);
        root.addView(diagList.build(), new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    private IconView barIcon(LinearLayout top, String name, String description) {
        IconView icon = new IconView(activity, name);
        int p = Ui.dp(activity, 10);
        icon.setPadding(p, p, p, p);
        icon.setColor(Ui.TX);
        icon.setContentDescription(description);
        icon.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0, Ui.dpf(activity, 12), 0), Ui.dpf(activity, 12)));
        top.addView(icon, Ui.lp(Ui.dp(activity, 44), Ui.dp(activity, 44)));
        return icon;
    }

    private View buildComposer(MainActivity a) {
        composer = Ui.column(a);
        composer.setBackgroundColor(Ui.light ? Color.WHITE : Ui.PANEL);
        composer.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 6));
        // When the composer's height changes, for example a second input line or the quick row
        // appearing, the bottom fill under it is updated.
        composer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != ob - ot) fitFill();
        });
        quick = new HorizontalScrollView(a);
        quick.setHorizontalScrollBarEnabled(false);
        quickRow = Ui.row(a);
        quick.addView(quickRow);
        composer.addView(quick, Ui.lp(-1, -2));
        replyBar = Ui.text(a, "", 12, Ui.TX2);
        replyBar.setSingleLine(true);
        replyBar.setEllipsize(TextUtils.TruncateAt.END);
        replyBar.setPadding(Ui.dp(a, 10), Ui.dp(a, 6), Ui.dp(a, 10), Ui.dp(a, 6));
        replyBar.setContentDescription("取消引用");
        replyBar.setOnClickListener(v -> {
            fb.draftReply = 0L;
            fb.draftReplyLabel = "";
            paintComposer();
        });
        composer.addView(replyBar, Ui.lp(-1, -2));

        LinearLayout line = Ui.row(a);
        line.setGravity(Gravity.BOTTOM);
        plusIcon = composerIcon(line, "plus-circle", "发图片、视频或诊断信息");
        plusIcon.setOnClickListener(v -> plusMenu());
        voiceIcon = composerIcon(line, "mic", "语音");
        voiceIcon.setOnClickListener(v -> {
            fb.draftVoice = !fb.draftVoice;
            paintComposer();
        });
        input = new EditText(a);
        input.setTextColor(Ui.TX);
        input.setHintTextColor(Ui.TX3);
        input.setTextSize(15);
        input.setMaxLines(5);
        input.setPadding(Ui.dp(a, 12), Ui.dp(a, 9), Ui.dp(a, 12), Ui.dp(a, 9));
        input.setBackground(Ui.rounded(Ui.INPUT_BG, 0, Ui.dpf(a, 18), 0));
        input.setContentDescription("输入框");
        // The saved draft is restored before the watcher is attached, so restoring it neither
        // opens the @ picker nor rewrites the draft.
        input.setText(fb.draftText);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a single typed '@' opens the picker; pasting several characters at once
                // does not.
                if (count == 1 && before == 0 && s.charAt(start) == '@') mention(start);
            }
            @Override public void afterTextChanged(Editable s) {
                // Every edit is stored in fb.draftText and refreshes the send button and the quick
                // row.
                fb.draftText = s.toString();
                paintComposer();
            }
        });
        LinearLayout.LayoutParams inputParams = Ui.lp(0, -2, 1);
        inputParams.setMargins(Ui.dp(a, 4), Ui.dp(a, 2), Ui.dp(a, 4), Ui.dp(a, 2));
        line.addView(input, inputParams);
        hold = Ui.text(a, "按住 说话", 15, Ui.TX);
        hold.setGravity(Gravity.CENTER);
        hold.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
        hold.setBackground(Ui.rounded(Ui.INPUT_BG, 0, Ui.dpf(a, 18), 0));
        // hold and input share one LayoutParams and take the same slot; paintComposer shows only
        // one of them.
        hold.setOnTouchListener((v, event) -> holdTouched(event));
        line.addView(hold, inputParams);
        send = Ui.button(a, "发送", true);
        send.setOnClickListener(v -> sendText());
        LinearLayout.LayoutParams sendParams = Ui.lp(-2, -2);
        sendParams.setMargins(Ui.dp(a, 4), 0, 0, Ui.dp(a, 2));
        line.addView(send, sendParams);
        composer.addView(line, Ui.lp(-1, -2));
        return composer;
    }

    private IconView composerIcon(LinearLayout line, String name, String description) {
        IconView icon = new IconView(activity, name);
        int p = Ui.dp(activity, 8);
        icon.setPadding(p, p, p, p);
        icon.setColor(Ui.TX2);
        icon.setContentDescription(description);
        line.addView(icon, Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 40)));
        return icon;
    }

    // ---------- 显示 ----------

    @Override
    void onShow() {
        // 进来之前攒下的未读和 @ 先记住，setPageVisible 会把它们清零。
        unreadOnOpen = fb.unread();
        atMeOnOpen = fb.atMe();
        fb.addListener(this);
        diag.addListener(this);
        FeedbackVoice.Player.setListener(this);
        fb.setPageVisible(true);
        diag.setVisible(true);
        paint();
        fitFill();
    }

    @Override
    void onHide() {
        // Undoes onShow, then discards any recording in progress, cancels the delayed repaint and
        // drops the bottom fill.
        fb.setPageVisible(false);
        diag.setVisible(false);
        fb.removeListener(this);
        diag.removeListener(this);
        FeedbackVoice.Player.setListener(null);
        FeedbackVoice.Player.stop("page");
        stopRecording(true);
        main.removeCallbacks(repaint);
        activity.setBottomFillExtra(0);
    }

    @Override
    void onPause() {
        // On pause, a recording is discarded rather than sent, and playback stops.
        stopRecording(true);
        FeedbackVoice.Player.stop("page");
    }

    @Override
    boolean onBack() {
        // Closes the first open overlay in the order search, issues, diagnostics; for issues,
        // back() may step back inside it. Returning false lets the back press reach the activity.
        if (search.isOpen()) search.close();
        else if (issues.isOpen()) issues.back();
        else if (diagList.isOpen()) diagList.close();
        else return false;
        return true;
    }

    @Override
    public void onFeedbackChanged() {
        paint();
        issues.onChanged();
    }

    @Override
    public void onDiagChanged() {
        paint();
        diagList.onChanged();
    }

    @Override
    public void onVoiceState(long id, String state) {
        // Voice state only changes how voice rows look, so the rows are redrawn without rebuilding
        // the list.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** 盖层开着时底色条不用垫输入区的高度。 */
    private void fitFill() {
        // Only the current page may set the activity's bottom fill; calls while another page is
        // shown do nothing.
        if (composer == null || activity.currentPage() != this) return;
        boolean covered = search.isOpen() || issues.isOpen() || diagList.isOpen();
        activity.setBottomFillExtra(covered ? 0 : composer.getHeight());
    }

    private void paint() {
        if (list == null) return;
        // Saves the first visible row's key and pixel offset before the rows are rebuilt, so the
        // same row can be put back afterwards.
        int first = list.getFirstVisiblePosition();
        View top = list.getChildAt(0);
        int offset = top == null ? 0 : top.getTop();
        String anchor = first < rows.size() ? key(rows.get(first)) : "";
        // Read before the rebuild: following the bottom is off while a jump is holding the list.
        boolean atBottom = stick && jumpTarget == 0L;

        rows.clear();
        List<JSONObject> messages = fb.messages();
        // The load-older row appears only when at least one message is loaded.
        if (fb.hasMore() && !messages.isEmpty()) rows.add(OLDER);
        List<JSONObject> cards = diag.cards();
        int card = 0;
        // Cards are taken in list order and each is placed before the first message that is not
        // older than it. Cards at 5 and 12 with messages at 3 and 10 give 3, card 5, 10, and card
        // 12 after the loop.
        for (JSONObject message : messages) {
            // 工单按提交时间插进聊天里。
            while (card < cards.size() && cards.get(card).optLong("created_at") <= message.optLong("time")) {
                rows.add(new Ticket(cards.get(card++)));
            }
            rows.add(message);
        }
        // While detached, the trailing cards and the pending sends are left off; otherwise both
        // follow the last message.
        if (!fb.detached()) {
            while (card < cards.size()) rows.add(new Ticket(cards.get(card++)));
            rows.addAll(fb.pending());
        }
        long last = messages.isEmpty() ? 0L : messages.get(messages.size() - 1).optLong("id");
        // New messages below count only after a first load, when lastSeen is above 0, and only
        // when the user is not following the bottom.
        if (!atBottom && last > lastSeen && lastSeen > 0L && !fb.detached()) newBelow = true;
        lastSeen = Math.max(lastSeen, last);
        adapter.notifyDataSetChanged();
        // A pending jump overrides the saved anchor and places the target a third of the way down
        // the list.
        if (jumpTarget > 0L) anchor = "m" + jumpTarget;
        // When following the bottom, the list jumps to the last row. Otherwise the saved row goes
        // back to its old offset; if that row is gone, the position is left to the list.
        if (atBottom) list.setSelection(rows.size() - 1);
        else {
            for (int i = 0; i < rows.size(); i++) {
                if (key(rows.get(i)).equals(anchor)) {
                    list.setSelectionFromTop(i, jumpTarget > 0L ? list.getHeight() / 3 : offset);
                    break;
                }
            }
        }
        empty.setText(fb.historyLoaded() ? "还没有消息，有问题直接说" : "加载中…");

        String error = fb.errorText();
        // With no error text, a link error before history has loaded shows as connecting.
        if (error.isEmpty() && fb.linkError() && !fb.historyLoaded()) error = "连接中…";
        status.setText(error);
        status.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        String board = fb.notice();
        notice.setText(board.isEmpty() ? "" : "公告：" + board);
        notice.setVisibility(board.isEmpty() ? View.GONE : View.VISIBLE);
        issuesIcon.setVisibility(fb.issuesOn() ? View.VISIBLE : View.GONE);
        moreIcon.setVisibility(diag.enabled() || fb.staff() ? View.VISIBLE : View.GONE);
        String think = fb.thinking();
        thinking.setText(think);
        thinking.setVisibility(think.isEmpty() ? View.GONE : View.VISIBLE);
        // Any earlier delayed repaint is dropped so only one is ever queued. It fires when
        // thinking ends but waits at least one second, so with 300 ms left it waits 1000 ms.
        main.removeCallbacks(repaint);
        // 「正在思考」到点自己消失。
        if (!think.isEmpty()) main.postDelayed(repaint, Math.max(1_000L, fb.thinkingEnds() - System.currentTimeMillis()));
        paintPill();
        paintComposer();
    }

    private void paintPill() {
        // Detached takes priority over the open-time unread count, which takes priority over
        // new-below. Three unread with an @ reads ↑ 3 条新消息，有人@你.
        String text = fb.detached() ? "回到最新"
                : unreadOnOpen > 0 ? "↑ " + unreadOnOpen + " 条新消息" + (atMeOnOpen ? "，有人@你" : "")
                : newBelow ? "↓ 有新消息" : "";
        pill.setText(text);
        pill.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void pillTapped() {
        // When detached, the tap goes back to the latest messages, and the code below then follows
        // the bottom.
        if (fb.detached()) {
            fb.backToLatest();
        } else if (unreadOnOpen > 0) {
            // The unread case scrolls to the first unread row and stops there, without following
            // the bottom.
            jumpTarget = 0L;
            list.setSelection(firstUnread());
            unreadOnOpen = 0;
            paintPill();
            return;
        }
        newBelow = false;
        jumpTarget = 0L;
        stick = true;
        paint();
    }

    /** 进来时第一条未读在哪一行。 */
    private int firstUnread() {
        // Walks back from the end and counts only other people's messages, skipping cards and
        // pending rows. Rows [m1, m2 mine, m3, pending] with 2 unread land on m1 at index 0, and
        // too few messages also stop at 0.
        int index = rows.size();
        for (int seen = 0; index > 0 && seen < unreadOnOpen; ) {
            Object row = rows.get(--index);
            if (row instanceof JSONObject && !((JSONObject) row).optBoolean("mine", false)) seen++;
        }
        return index;
    }

    private void paintComposer() {
        // Voice mode needs both the user's toggle and Feedback allowing voice.
        boolean voice = fb.draftVoice && fb.voiceOn();
        String text = input.getText().toString();
        long banned = fb.bannedUntil();
        // Muted when the user is personally banned, or when mute-all is on and the user is not
        // staff.
        boolean muted = banned > 0L || fb.muteAll() && !fb.staff();
        input.setVisibility(voice ? View.GONE : View.VISIBLE);
        hold.setVisibility(voice ? View.VISIBLE : View.GONE);
        hold.setEnabled(!muted);
        voiceIcon.setVisibility(fb.voiceOn() ? View.VISIBLE : View.GONE);
        voiceIcon.setIcon(voice ? "keyboard" : "mic");
        send.setVisibility(voice ? View.GONE : View.VISIBLE);
        send.setEnabled(!muted && !text.trim().isEmpty());
        send.setAlpha(send.isEnabled() ? 1f : .4f);
        input.setEnabled(!muted);
        // The hint shows the end of a personal ban first. For mute-all, no end is shown when
        // muteAllUntil is 0.
        long until = banned > 0L ? banned : fb.muteAllUntil();
        input.setHint(banned > 0L ? "你被禁言了，到 " + timeLabel(banned)
                : muted ? "全员禁言中" + (until > 0L ? "，到 " + timeLabel(until) : "") : "说点什么…");
        // The filters are replaced only when the limit changes, so typing does not reinstall them.
        if (fb.textMax() != shownTextMax) {
            shownTextMax = fb.textMax();
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(shownTextMax)});
        }
        replyBar.setText(fb.draftReply > 0L ? "回复 " + fb.draftReplyLabel + "  ✕" : "");
        replyBar.setVisibility(fb.draftReply > 0L ? View.VISIBLE : View.GONE);
        // AI 开着时，输入框空着就给几句快捷提问。
        List<String> asks = fb.quick();
        // Quick questions appear only while the input is empty, voice mode is off and the user is
        // not muted.
        boolean showQuick = !asks.isEmpty() && text.isEmpty() && !voice && !muted;
        quick.setVisibility(showQuick ? View.VISIBLE : View.GONE);
        if (showQuick && !asks.equals(shownAsks)) {
            shownAsks = new ArrayList<>(asks);
            quickRow.removeAllViews();
            for (String ask : asks) {
                TextView chip = Ui.text(activity, ask, 13, Ui.AC);
                chip.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 6), Ui.dp(activity, 12), Ui.dp(activity, 6));
                chip.setBackground(Ui.rounded(Ui.alpha(Ui.AC, .12f), 0, Ui.dpf(activity, 14), 0));
                // A chip sends its text at once, with no mentions and no quoted message.
                chip.setOnClickListener(v -> fb.send(ask, null, 0L));
                LinearLayout.LayoutParams params = Ui.lp(-2, -2);
                params.setMargins(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), Ui.dp(activity, 6));
                quickRow.addView(chip, params);
            }
        }
    }

    // ---------- 时间轴的行 ----------

    private static final class Ticket {
        /**
         * Wraps a diagnostic card so that rows can tell it apart from a chat message, since both
         * are JSONObjects.
         */
        final JSONObject row;

        Ticket(JSONObject row) {
            this.row = row;
        }
    }

    /**
     * Keys stay the same across rebuilds. The prefixes keep a card, a pending send and a message
     * with the same id apart, and "m" + id is what the jump anchor matches.
     */
    private static String key(Object row) {
        if (row == OLDER) return "older";
        if (row instanceof Ticket) return "d" + ((Ticket) row).row.optLong("id");
        if (row instanceof Feedback.Pending) return "p" + ((Feedback.Pending) row).key;
        return "m" + ((JSONObject) row).optLong("id");
    }

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        /**
         * Ids are just positions, and getView builds a new view on every call without reusing
         * convert.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convert, android.view.ViewGroup parent) {
            Object row = rows.get(position);
            if (row == OLDER) {
                TextView more = Ui.text(activity, fb.loadingOlder() ? "加载中…" : "上滑加载更早的消息", 12, Ui.TX3);
                more.setGravity(Gravity.CENTER);
                more.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 8));
                return more;
            }
            if (row instanceof Ticket) return diagList.card(((Ticket) row).row);
            if (row instanceof Feedback.Pending) return pendingRow((Feedback.Pending) row);
            return messageRow((JSONObject) row);
        }
    }

    private int bubbleMax() {
        // 68% of the screen width, so 1080 pixels gives 734.
        return Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.68f);
    }

    private View messageRow(JSONObject m) {
        MainActivity a = activity;
        String kind = m.optString("kind", "text");
        long time = m.optLong("time");
        // System messages get a centered grey line with the time, with no bubble or avatar.
        if ("system".equals(kind)) {
            TextView line = Ui.text(a, m.optString("text", "") + "  " + timeLabel(time), 12, Ui.TX3);
            line.setGravity(Gravity.CENTER);
            line.setPadding(Ui.dp(a, 24), Ui.dp(a, 8), Ui.dp(a, 24), Ui.dp(a, 8));
            return line;
        }
        boolean mine = m.optBoolean("mine", false);
        LinearLayout row = Ui.row(a);
        // The user's own messages align to the end and leave out the nickname.
        row.setGravity(Gravity.TOP | (mine ? Gravity.END : Gravity.START));
        row.setPadding(Ui.dp(a, 10), Ui.dp(a, 6), Ui.dp(a, 10), Ui.dp(a, 6));
        LinearLayout col = Ui.column(a);
        col.setGravity(mine ? Gravity.END : Gravity.START);
        LinearLayout head = Ui.row(a);
        if (!mine) head.addView(Ui.text(a, m.optString("nickname", ""), 12, Ui.TX3));
        if (fb.isBot(m)) {
            LinearLayout.LayoutParams chip = Ui.lp(-2, -2);
            chip.leftMargin = Ui.dp(a, 4);
            head.addView(aiChip(a), chip);
        }
        TextView clock = Ui.text(a, timeLabel(time), 11, Ui.TX3);
        clock.setPadding(Ui.dp(a, 6), 0, 0, 0);
        head.addView(clock);
        col.addView(head, Ui.lp(-2, -2));

        LinearLayout bubble = Ui.column(a);
        int pad = Ui.dp(a, 10);
        bubble.setPadding(pad, Ui.dp(a, 8), pad, Ui.dp(a, 8));
        boolean target = m.optLong("id") == highlight;
        // The jump target and messages that mention the user pass the accent color, and the jump
        // target also gets 2dp instead of 1dp.
        bubble.setBackground(Ui.rounded(mine ? Ui.alpha(Ui.AC, Ui.light ? .16f : .24f) : Ui.light ? Color.WHITE : Ui.PANEL,
                target || m.optBoolean("at_me", false) ? Ui.AC : 0, Ui.dpf(a, 14), target ? Ui.dp(a, 2) : Ui.dp(a, 1)));
        JSONObject quoted = m.optJSONObject("reply");
        if (quoted != null && quoted.optLong("id") > 0L) {
            // A recalled original shows 原消息已撤回. Otherwise it shows the nickname and the text, with
            // no colon when the nickname is empty.
            String said = quoted.optBoolean("gone", false) ? "原消息已撤回"
                    : (quoted.optString("nickname", "").isEmpty() ? "" : quoted.optString("nickname") + "：")
                    + quoted.optString("text", "");
            TextView quote = Ui.text(a, said, 12, Ui.TX3);
            quote.setMaxLines(2);
            quote.setEllipsize(TextUtils.TruncateAt.END);
            quote.setPadding(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 4));
            quote.setBackground(Ui.rounded(Ui.alpha(Ui.LINE, Ui.light ? .06f : .14f), 0, Ui.dpf(a, 8), 0));
            quote.setOnClickListener(v -> jumpTo(quoted.optLong("id")));
            LinearLayout.LayoutParams quoteParams = Ui.lp(-2, -2);
            quoteParams.bottomMargin = Ui.dp(a, 6);
            bubble.addView(quote, quoteParams);
        }
        View content = content(m, mine);
        android.view.ViewGroup.LayoutParams size = content.getLayoutParams();
        // media() gives its views FrameLayout params, so their width and height are copied into
        // params that suit the bubble's LinearLayout.
        bubble.addView(content, size == null ? Ui.lp(-2, -2) : Ui.lp(size.width, size.height));
        bubble.setOnLongClickListener(v -> {
            menu(m);
            return true;
        });
        // The content gets its own long press as well, because images, videos and links handle
        // clicks themselves.
        content.setOnLongClickListener(v -> {
            menu(m);
            return true;
        });
        col.addView(bubble, Ui.lp(-2, -2));
        JSONObject issue = m.optJSONObject("issue");
        // An attached issue shows as a tag under the bubble, and tapping it opens that issue.
        if (issue != null && issue.optLong("id") > 0L) {
            TextView tag = Ui.chip(a, FeedbackIssues.tagText(issue), FeedbackIssues.statusColor(issue.optString("status")));
            tag.setTextSize(11);
            tag.setOnClickListener(v -> issues.openDetail(issue.optLong("id"), false));
            LinearLayout.LayoutParams tagParams = Ui.lp(-2, -2);
            tagParams.topMargin = Ui.dp(a, 4);
            col.addView(tag, tagParams);
        }
        int side = Ui.dp(a, 36);
        LinearLayout.LayoutParams colParams = Ui.lp(-2, -2);
        colParams.setMargins(Ui.dp(a, 8), 0, Ui.dp(a, 8), 0);
        // Other people's avatars go before the column and the user's own after it.
        if (!mine) row.addView(avatar(m), Ui.lp(side, side));
        row.addView(col, colParams);
        if (mine) row.addView(avatar(m), Ui.lp(side, side));
        return row;
    }

    /** 气泡里的正文：文字（AI 的回复按 markdown）、图片、视频、语音或文件。 */
    private View content(JSONObject m, boolean mine) {
        MainActivity a = activity;
        String kind = m.optString("kind", "text");
        JSONObject file = m.optJSONObject("file");
        // Checked in order: voice, image, video file, other file, markdown, plain text; the first
        // match wins.
        if (FeedbackVoice.isVoice(m) && file != null) return voice(m, file, mine);
        if ("image".equals(kind) && file != null) {
            ImageView image = media(file);
            FeedbackMedia.into(image, file.optString("thumb", file.optString("url", "")), FeedbackMedia.THUMB_SIDE);
            image.setOnClickListener(v -> openImages(m));
            return image;
        }
        if ("file".equals(kind) && isVideo(file)) {
            FrameLayout box = new FrameLayout(a);
            ImageView cover = media(file);
            // A video without a thumbnail gets a frame taken from its URL instead.
            if (!file.optString("thumb", "").isEmpty()) FeedbackMedia.into(cover, file.optString("thumb"), FeedbackMedia.THUMB_SIDE);
            else FeedbackMedia.videoFrame(a, file.optString("url", ""), cover);
            box.addView(cover);
            IconView play = new IconView(a, "play");
            play.setColor(Color.WHITE);
            box.addView(play, Ui.flp(Ui.dp(a, 40), Ui.dp(a, 40), Gravity.CENTER));
            box.setContentDescription("视频 " + file.optString("name", ""));
            box.setOnClickListener(v -> activity.open(new FeedbackViewer(activity, file.optString("url", ""),
                    file.optString("name", "video.mp4"), true)));
            return box;
        }
        if ("file".equals(kind) && file != null) {
            TextView link = Ui.text(a, "[文件] " + file.optString("name", ""), 15, Ui.AC);
            link.setOnClickListener(v -> openUrl(FeedbackMedia.absolute(file.optString("url", ""))));
            return link;
        }
        String md = m.optString("md", "");
        // Markdown replies get their own view, and long press reaches the same menu through the
        // callback.
        if (!md.isEmpty()) return FeedbackMarkdown.view(a, md, bubbleMax(), links, () -> menu(m));
        SpannableString text = new SpannableString(m.optString("text", ""));
        FeedbackMarkdown.refs(text, new FeedbackMarkdown.Style(a, 15), links);
        TextView view = Ui.text(a, text, 15, Ui.TX);
        view.setMaxWidth(bubbleMax());
        view.setLineSpacing(Ui.dpf(a, 3), 1);
        // The link movement method is set only when refs() added spans, so plain text keeps normal
        // touch handling.
        if (text.getSpans(0, text.length(), Object.class).length > 0) view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    /** 图片 / 视频封面按原图比例缩进 180dp 见方。 */
    private ImageView media(JSONObject file) {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(Ui.rounded(Ui.alpha(Ui.LINE, .1f), 0, Ui.dpf(activity, 8), 0));
        int box = Ui.dp(activity, 180);
        int w = file.optInt("w", 0);
        int h = file.optInt("h", 0);
        // The longer side is fitted to 180dp and the other kept in proportion, with a 60dp floor.
        // At 3x, 4000×1000 gives 540×135, which is raised to 540×180. An unknown size gives a
        // square.
        float scale = w > 0 && h > 0 ? (float) box / Math.max(w, h) : 0f;
        image.setLayoutParams(new FrameLayout.LayoutParams(scale > 0f ? Math.max(Ui.dp(activity, 60), Math.round(w * scale)) : box,
                scale > 0f ? Math.max(Ui.dp(activity, 60), Math.round(h * scale)) : box));
        return image;
    }

    private void openImages(JSONObject m) {
        List<String[]> images = new ArrayList<>();
        int start = 0;
        for (JSONObject item : fb.messages()) {
            JSONObject file = item.optJSONObject("file");
            if (!"image".equals(item.optString("kind")) || file == null) continue;
            // The tapped message is found by identity in fb.messages() so the viewer opens on it;
            // start stays 0 if it is not there.
            if (item == m) start = images.size();
            images.add(new String[]{file.optString("url", ""), file.optString("name", "image.jpg")});
        }
        if (!images.isEmpty()) activity.open(new FeedbackViewer(activity, images, start));
    }

    private View voice(JSONObject m, JSONObject file, boolean mine) {
        MainActivity a = activity;
        long id = m.optLong("id");
        long ms = FeedbackVoice.durationOf(m);
        String account = fb.accountHint();
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL | (mine ? Gravity.END : Gravity.START));
        row.setMinimumWidth(FeedbackVoice.bubbleWidth(a, ms, activity.getResources().getDisplayMetrics().widthPixels, bubbleMax()));
        FeedbackVoice.WaveIcon wave = new FeedbackVoice.WaveIcon(a, id, !mine);
        wave.setColors(Ui.TX, Ui.AC);
        TextView length = Ui.text(a, FeedbackVoice.seconds(ms) + "″", 14, Ui.TX2);
        length.setPadding(Ui.dp(a, 6), 0, Ui.dp(a, 6), 0);
        if (mine) row.addView(length);
        row.addView(wave, Ui.lp(Ui.dp(a, 22), Ui.dp(a, 22)));
        if (!mine) row.addView(length);
        // A dot marks other people's voice messages not yet played on this account.
        if (!mine && !FeedbackVoice.played(a, account, id)) {
            View dot = new View(a);
            dot.setBackground(Ui.rounded(Ui.DG, 0, Ui.dpf(a, 4), 0));
            row.addView(dot, Ui.lp(Ui.dp(a, 8), Ui.dp(a, 8)));
        }
        row.setContentDescription(FeedbackVoice.label(ms));
        row.setOnClickListener(v -> {
            // Tapping the message that is playing stops it. Otherwise the message is marked
            // played, which removes its dot on the next redraw, and playback starts.
            if (FeedbackVoice.Player.isActive(id)) {
                FeedbackVoice.Player.stop("stopped");
                return;
            }
            FeedbackVoice.markPlayed(a, account, id);
            FeedbackVoice.Player.play(a, id, file.optString("url", ""), ms);
        });
        return row;
    }

    private View pendingRow(Feedback.Pending p) {
        MainActivity a = activity;
        LinearLayout row = Ui.column(a);
        row.setGravity(Gravity.END);
        row.setPadding(Ui.dp(a, 54), Ui.dp(a, 6), Ui.dp(a, 54), Ui.dp(a, 6));
        View body;
        // A pending row shows a voice length, an image preview, or the file name or text, dimmed
        // until it is sent.
        if (p.staged != null && p.staged.voice > 0) {
            body = Ui.text(a, FeedbackVoice.label(p.staged.voice), 15, Ui.TX);
        } else if (p.staged != null && p.staged.preview != null) {
            ImageView image = new ImageView(a);
            image.setImageBitmap(p.staged.preview);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(Ui.dp(a, 180));
            body = image;
        } else {
            TextView text = Ui.text(a, p.staged != null ? p.staged.name : p.text, 15, Ui.TX);
            text.setMaxWidth(bubbleMax());
            body = text;
        }
        body.setAlpha(.6f);
        int pad = Ui.dp(a, 10);
        body.setPadding(pad, Ui.dp(a, 8), pad, Ui.dp(a, 8));
        body.setBackground(Ui.rounded(Ui.alpha(Ui.AC, Ui.light ? .10f : .16f), 0, Ui.dpf(a, 14), 0));
        row.addView(body, Ui.lp(-2, -2));
        LinearLayout state = Ui.row(a);
        // The percentage is added only when it is 0 or more.
        state.addView(Ui.text(a, p.status + (p.percent >= 0 ? " " + p.percent + "%" : ""), 12, p.failed ? Ui.DG : Ui.TX3));
        if (p.failed) {
            TextView again = Ui.text(a, "  重试", 12, Ui.AC);
            // Failed sends offer retry and delete.
            again.setOnClickListener(v -> fb.retry(p));
            state.addView(again);
            TextView drop = Ui.text(a, "  删除", 12, Ui.TX2);
            drop.setOnClickListener(v -> fb.drop(p));
            state.addView(drop);
        }
        row.addView(state, Ui.lp(-2, -2));
        return row;
    }

    // ---------- 跳转 ----------

    private void jumpTo(long id) {
        if (id <= 0L) return;
        // Feedback first loads the messages around the id. paint() then anchors "m" + id a third
        // of the way down, and the row is drawn highlighted.
        fb.around(id, (error, found) -> {
            if (error != null || !found) {
                Ui.toast(activity, error != null ? error : "找不到这条消息了");
                return;
            }
            highlight = id;
            jumpTarget = id;
            paint();
        });
    }

    private void openUrl(String url) {
        try {
            // Opening a link with no app to handle it throws, and that shows as a toast.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException error) {
            Ui.toast(activity, "打不开这个链接");
        }
    }

    // ---------- 菜单 ----------

    private void say(String error, String ok) {
        Ui.toast(activity, error != null ? error : ok);
    }

    /**
     * Labels and actions are built in step, so the index picked in the sheet runs the matching
     * action.
     */
    private void menu(JSONObject m) {
        long id = m.optLong("id");
        String sender = m.optString("sender", "");
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("回复");
        actions.add(() -> {
            String said = Feedback.searchable(m);
            fb.draftReply = id;
            // The quoted preview is cut to 30 characters plus an ellipsis. Replying also leaves
            // voice mode so the text field shows.
            fb.draftReplyLabel = m.optString("nickname", "") + "：" + (said.length() > 30 ? said.substring(0, 30) + "…" : said);
            if (fb.draftVoice) fb.draftVoice = false;
            paintComposer();
            input.requestFocus();
        });
        if (!Feedback.searchable(m).isEmpty()) {
            labels.add("复制");
            actions.add(() -> {
                ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clip != null) clip.setPrimaryClip(ClipData.newPlainText("反馈", Feedback.searchable(m)));
            });
        }
        if (fb.canRecall(m)) {
            // On other people's messages, the same recall action is labeled 删除.
            labels.add(m.optBoolean("mine", false) ? "撤回" : "删除");
            actions.add(() -> Sheet.confirm(activity, "撤回这条消息？", "", "撤回", true,
                    () -> fb.recall(id, error -> say(error, "已撤回"))));
        }
        if (fb.staff() && fb.issuesOn()) {
            labels.add("记为问题");
            actions.add(() -> {
                String said = Feedback.searchable(m);
                // The title starts as the message text cut to 40 characters, which is also the
                // sheet's limit.
                Sheet.input(activity, "问题标题", said.length() > 40 ? said.substring(0, 40) : said, 40,
                        title -> fb.issueCreate(id, title, (error, code, issue) -> {
                            if (error != null) Ui.toast(activity, error);
                            else if (issue != null) issues.openDetail(issue.optLong("id"), false);
                        }));
            });
            labels.add("挂到问题");
            actions.add(() -> Sheet.input(activity, "挂到哪个问题（编号）", "", 12, value -> {
                long issueId;
                try {
                    // Every # is removed, so "#42" parses as 42; any other non-number shows an
                    // error.
                    issueId = Long.parseLong(value.trim().replace("#", ""));
                } catch (NumberFormatException bad) {
                    Ui.toast(activity, "问题编号不对");
                    return;
                }
                fb.issueLink(issueId, id, (error, code, issue) -> say(error, "已挂到问题 " + issueId));
            }));
        }
        // Staff can ban other senders but not the AI, and messages without a sender code get no
        // ban item.
        if (fb.staff() && !m.optBoolean("mine", false) && !sender.isEmpty() && !fb.isBot(m)) {
            labels.add(fb.banOf(sender) > 0L ? "解除禁言" : "禁言");
            actions.add(() -> banMenu(sender, m.optString("nickname", "")));
        }
        Sheet.options(activity, null, labels.toArray(new String[0]), -1, index -> actions.get(index).run());
    }

    private static final String[] BAN_LABELS = {"10 分钟", "1 小时", "1 天", "7 天"};
    /**
     * Minutes for each entry of BAN_LABELS, in the same order: 1440 is one day and 10080 is seven
     * days.
     */
    private static final int[] BAN_MINUTES = {10, 60, 1_440, 10_080};

    private void banMenu(String code, String nickname) {
        // An existing ban turns the action into a confirmation to lift it.
        if (fb.banOf(code) > 0L) {
            Sheet.confirm(activity, "解除 " + nickname + " 的禁言？", "", "解除", false,
                    () -> fb.unban(code, error -> say(error, "已解除禁言")));
            return;
        }
        Sheet.options(activity, "禁言 " + nickname, BAN_LABELS, -1,
                index -> fb.ban(code, BAN_MINUTES[index], error -> say(error, "已禁言")));
    }

    private void moreMenu() {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (diag.enabled()) {
            labels.add("诊断工单" + (diag.pending() > 0 ? "（" + diag.pending() + " 待处理）" : ""));
            actions.add(() -> {
                diagList.openList();
                fitFill();
            });
        }
        if (fb.staff()) {
            labels.add("群公告");
            actions.add(() -> Sheet.input(activity, "群公告", fb.notice(), 500,
                    text -> fb.saveNotice(text.trim(), error -> say(error, "公告已更新"))));
            if (fb.muteAll()) {
                labels.add("解除全员禁言");
                actions.add(() -> fb.setMuteAll(false, 0, error -> say(error, "已解除全员禁言")));
            } else {
                labels.add("全员禁言");
                // The three durations line up with the three labels, and 0 goes with 一直禁言.
                actions.add(() -> Sheet.options(activity, "全员禁言", new String[]{"10 分钟", "1 小时", "一直禁言"}, -1,
                        index -> fb.setMuteAll(true, new int[]{10, 60, 0}[index], error -> say(error, "已全员禁言"))));
            }
            labels.add("成员");
            actions.add(this::members);
        }
        // No sheet opens when the user has no entries.
        if (!labels.isEmpty()) Sheet.options(activity, null, labels.toArray(new String[0]), -1, index -> actions.get(index).run());
    }

    /** 成员列表：点谁就禁言或解除。 */
    private void members() {
        fb.loadMembers(error -> {
            if (error != null) {
                Ui.toast(activity, error);
                return;
            }
            JSONArray all = fb.members();
            String[] labels = new String[all.length()];
            for (int i = 0; i < all.length(); i++) {
                JSONObject member = all.optJSONObject(i);
                String code = member == null ? "" : member.optString("code", "");
                // Each entry falls back to the code when there is no nickname, and adds the ban
                // end when the member is banned.
                labels[i] = (member == null ? "" : member.optString("nickname", code))
                        + (fb.banOf(code) > 0L ? "（禁言到 " + timeLabel(fb.banOf(code)) + "）" : "");
            }
            Sheet.options(activity, "成员", labels, -1, index -> {
                JSONObject member = all.optJSONObject(index);
                if (member != null) banMenu(member.optString("code", ""), member.optString("nickname", ""));
            });
        });
    }

    private void plusMenu() {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Picking and shooting media are offered unless media is limited to admins and the user is
        // not staff; diagnostic upload is always offered.
        if (!fb.adminMediaOnly() || fb.staff()) {
            labels.add("图片");
            actions.add(() -> pick("image/*", PICK_IMAGE));
            labels.add("拍照");
            actions.add(this::takePhoto);
            labels.add("视频");
            actions.add(() -> pick("video/*", PICK_VIDEO));
        }
        labels.add("上传诊断信息");
        actions.add(() -> DiagDialog.open(activity));
        Sheet.options(activity, null, labels.toArray(new String[0]), -1, index -> actions.get(index).run());
    }

    private void pick(String type, int request) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, request);
        } catch (RuntimeException error) {
            Ui.toast(activity, "打不开文件选择器");
        }
    }

    private void takePhoto() {
        // The file lives in the provider's directory, so its content URI can be handed to the
        // camera with write permission.
        shot = new File(FeedbackProvider.dir(activity), "shot-" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FeedbackProvider.uri(shot))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, TAKE_PHOTO);
        } catch (RuntimeException error) {
            Ui.toast(activity, "打不开相机");
        }
    }

    @Override
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera returns no data URI, so its result is judged by the file existing; the
        // pickers supply the URI in data.
        Uri uri = requestCode == TAKE_PHOTO && shot != null && shot.isFile() ? FeedbackProvider.uri(shot)
                : (requestCode == PICK_IMAGE || requestCode == PICK_VIDEO) && data != null ? data.getData() : null;
        if (resultCode != android.app.Activity.RESULT_OK || uri == null) return;
        File taken = requestCode == TAKE_PHOTO ? shot : null;
        // 拷贝是阻塞的读写，放到后台。
        new Thread(() -> {
            // The copy runs on this thread and the send is posted back to the main thread. The
            // photo file is deleted in finally, whether or not the copy worked.
            try {
                Feedback.Staged staged = fb.copyIn(uri);
                main.post(() -> fb.sendMedia(staged));
            } catch (IOException error) {
                main.post(() -> Ui.toast(activity, error.getMessage()));
            } finally {
                if (taken != null) taken.delete();
            }
        }, "gtwall-feedback-pick").start();
    }

    // ---------- 发送 ----------

    private void sendText() {
        String text = input.getText().toString();
        // Blank text is not sent.
        if (text.trim().isEmpty()) return;
        // 只带还留在文字里的 @。
        JSONArray mentions = new JSONArray();
        // Only names that still appear as "@name" are sent as mentions. With Ann→c1 picked and
        // text "hi @Ann", the result is ["c1"]; deleting @Ann drops it.
        for (Map.Entry<String, String> picked : fb.draftPicked.entrySet()) {
            if (text.contains("@" + picked.getKey())) mentions.put(picked.getValue());
        }
        fb.send(text, mentions, fb.draftReply);
        fb.draftReply = 0L;
        fb.draftReplyLabel = "";
        fb.draftPicked.clear();
        // Clearing the input also clears fb.draftText through the watcher.
        input.setText("");
        newBelow = false;
        jumpTarget = 0L;
        // Following the bottom again, so the list scrolls to the sent message.
        stick = true;
    }

    /** 刚敲了个 @：从成员里挑一个（AI 开着时也能 @ 它）。 */
    private void mention(int at) {
        fb.loadMembers(error -> {
            List<String> names = new ArrayList<>();
            List<String> codes = new ArrayList<>();
            // The AI is offered first when one is set up, and the user's own account is left out.
            if (!fb.aiSender().isEmpty()) {
                names.add(fb.aiNickname());
                codes.add(fb.aiSender());
            }
            JSONArray all = fb.members();
            for (int i = 0; i < all.length(); i++) {
                JSONObject member = all.optJSONObject(i);
                if (member == null || member.optString("code", "").equals(fb.account())) continue;
                names.add(member.optString("nickname", ""));
                codes.add(member.optString("code", ""));
            }
            // An error is shown only when there is nobody to offer; if any names were found, the
            // list still opens.
            if (names.isEmpty()) {
                if (error != null) Ui.toast(activity, error);
                return;
            }
            Sheet.options(activity, "提醒谁看", names.toArray(new String[0]), -1, index -> {
                Editable text = input.getText();
                // The name is inserted only if the '@' is still at the same index, since the text
                // may have changed while the sheet was open.
                if (at >= text.length() || text.charAt(at) != '@') return;
                text.insert(at + 1, names.get(index) + " ");
                fb.draftPicked.put(names.get(index), codes.get(index));
            });
        });
    }

    // ---------- 语音 ----------

    private boolean holdTouched(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without mic permission, the first press asks for it and records nothing, so the
                // user has to press again.
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION);
                    return true;
                }
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Y is relative to the hold button, so dragging more than 60dp above its top
                // switches to cancel.
                if (recording) recordNote.setText(event.getY() < -Ui.dp(activity, 60) ? "松开取消" : "松开发送，上滑取消");
                return true;
            case MotionEvent.ACTION_UP:
                stopRecording(event.getY() < -Ui.dp(activity, 60));
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopRecording(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    void onPermission(int requestCode, boolean granted) {
        if (requestCode == MIC_PERMISSION) Ui.toast(activity, granted ? "按住说话" : "没有录音权限，发不了语音");
    }

    /**
     * Runs every 100 ms while recording: it feeds the level meter and stops the recording at the
     * server's length limit.
     */
    private final Runnable levelTick = new Runnable() {
        @Override
        public void run() {
            if (!recording) return;
            level.push(recorder.amplitude());
            long left = fb.voiceSeconds() * 1000L - (SystemClock.elapsedRealtime() - recordStart);
            // 到了服务器给的上限就自己停下来发出去。
            if (left <= 0L) {
                stopRecording(false);
                return;
            }
            // The countdown rounds up, so 9001 ms left shows 10 seconds.
            if (left < 10_000L) recordNote.setText("还能说 " + (left + 999L) / 1000L + " 秒");
            main.postDelayed(this, 100L);
        }
    };

    private void startRecording() {
        if (recording) return;
        FeedbackVoice.Player.stop("record");
        File file = new File(FeedbackMedia.dir(activity, "voice"), "voice-" + System.currentTimeMillis() + ".m4a");
        // The state is set before the recorder starts, so its callback can tell whether the user
        // has already let go.
        recording = true;
        recordStart = SystemClock.elapsedRealtime();
        level.clear();
        recordNote.setText("松开发送，上滑取消");
        recordBox.setVisibility(View.VISIBLE);
        hold.setText("松开 结束");
        recorder.start(activity, file, (ok, error) -> {
            // The level ticks start only if recording is still on when the recorder reports
            // success.
            if (ok && recording) {
                main.post(levelTick);
            } else if (!ok) {
                recording = false;
                recordBox.setVisibility(View.GONE);
                hold.setText("按住 说话");
                Ui.toast(activity, "录不了音：" + error);
            }
        });
    }

    private void stopRecording(boolean discard) {
        if (!recording) return;
        recording = false;
        main.removeCallbacks(levelTick);
        recordBox.setVisibility(View.GONE);
        hold.setText("按住 说话");
        // The press time is measured here and used when the recorder reports no length.
        long held = SystemClock.elapsedRealtime() - recordStart;
        recorder.stop(activity, discard, (file, ms) -> {
            // Nothing is sent when the recorder hands back no file.
            if (file == null) return;
            long length = ms > 0L ? ms : held;
            // Clips shorter than FeedbackVoice.MIN_MS are deleted instead of sent.
            if (length < FeedbackVoice.MIN_MS) {
                file.delete();
                Ui.toast(activity, "说话时间太短");
                return;
            }
            fb.sendVoice(file, file.getName(), "audio/mp4", (int) length);
        });
    }
}
