/*
 * Runs a full-page chat-history search overlay on top of the feedback page, backed by
 * Feedback.search. Each edit restarts a 400 ms timer, the search key searches at once, and every
 * new search bumps seq so callbacks from older requests are dropped. Scrolling near the end
 * fetches the next page, using the last row's id as the cursor and merging rows by id. Tapping a
 * result hides the overlay, tells the page that search closed and asks it to jump to that message.
 * build must run first, because show, close and paint do nothing while root is null.
 */
package com.selraren.gtwall;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat-history search mode. It owns the result list, pagination,
 * keyboard handling and jumping to a chosen result.
 */
final class FeedbackSearch {
    private final MainActivity activity;
    private final FeedbackPage page;
    private final Feedback fb;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<JSONObject> results = new ArrayList<>();
    /**
     * Debounced search. It reads the text at the moment it fires and does nothing once the overlay
     * is closed.
     */
    private final Runnable typed = () -> { if (this.open && this.input != null) start(this.input.getText().toString()); };

    private LinearLayout root;
    private EditText input;
    private IconView clear;
    private ListView list;
    private TextView note;
    private Adapter adapter;
    private boolean open;
    private boolean loading;
    private boolean more;
    /**
     * Copied from the search callback and only reported by debugState.
     */
    private boolean local;
    private String query = "";
    private String error = "";
    /**
     * Generation counter. Each callback captures the value from when its request started and is
     * ignored if the counter has moved on.
     */
    private int seq;

    FeedbackSearch(MainActivity activity, FeedbackPage page) {
        this.activity = activity;
        this.page = page;
        fb = Feedback.get(activity);
    }

    View build() {
        MainActivity a = activity;
        root = Ui.column(a);
        root.setBackground(Ui.pageBackground());
        // Being clickable lets the overlay take touches, so taps don't fall through to the views
        // beneath it.
        root.setClickable(true);
        root.setVisibility(View.GONE);

        LinearLayout bar = Ui.row(a);
        bar.setPadding(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        IconView back = new IconView(a, "back");
        int p = Ui.dp(a, 10);
        back.setPadding(p, p, p, p);
        back.setColor(Ui.TX);
        back.setContentDescription("关闭搜索");
        back.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0, Ui.dpf(a, 12), 0),
                Ui.dpf(a, 12)));
        back.setOnClickListener(v -> close());
        bar.addView(back, Ui.lp(Ui.dp(a, 44), Ui.dp(a, 44)));

        LinearLayout search = Ui.row(a);
        search.setPadding(Ui.dp(a, 10), 0, Ui.dp(a, 2), 0);
        search.setBackground(Ui.rounded(Ui.INPUT_BG, Ui.alpha(Ui.LINE, Ui.light ? .12f : .22f),
                Ui.dpf(a, 12), Ui.dp(a, 1)));
        IconView icon = new IconView(a, "search");
        icon.setColor(Ui.TX3);
        search.addView(icon, Ui.lp(Ui.dp(a, 18), Ui.dp(a, 18)));

        input = new EditText(a);
        input.setBackground(new ColorDrawable(Color.TRANSPARENT));
        input.setTextColor(Ui.TX);
        input.setHintTextColor(Ui.TX3);
        input.setHint("搜索聊天记录");
        input.setTextSize(15);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        input.setPadding(Ui.dp(a, 8), Ui.dp(a, 9), Ui.dp(a, 4), Ui.dp(a, 9));
        input.setContentDescription("搜索输入框");
        input.setOnEditorActionListener((view, id, event) -> {
            // A hardware Enter sends both a down and an up event. Acting only on ACTION_DOWN, or
            // on a null event from the IME action, runs one search per press, and returning true
            // consumes both events.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (id == EditorInfo.IME_ACTION_SEARCH || enter) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The pending debounce is dropped so the same text isn't searched a second
                    // time 400 ms later.
                    main.removeCallbacks(typed);
                    start(input.getText().toString());
                    hideKeyboard();
                }
                return true;
            }
            return false;
        });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each edit restarts the timer, so only a pause of 400 ms triggers a search. Text set
            // while the overlay is closed only toggles the clear button.
            public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                main.removeCallbacks(typed);
                if (open) main.postDelayed(typed, 400);
            }
        });
        search.addView(input, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        clear = new IconView(a, "close");
        clear.setColor(Ui.TX3);
        p = Ui.dp(a, 9);
        clear.setPadding(p, p, p, p);
        clear.setContentDescription("清空搜索");
        clear.setOnClickListener(v -> {
            // Emptying the text goes through the watcher, so a debounced start("") later clears
            // the results.
            input.setText("");
            showKeyboard();
        });
        clear.setVisibility(View.GONE);
        search.addView(clear, Ui.lp(Ui.dp(a, 36), Ui.dp(a, 36)));

        LinearLayout.LayoutParams searchParams = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        searchParams.leftMargin = Ui.dp(a, 2);
        bar.addView(search, searchParams);
        root.addView(bar, Ui.lp(-1, ViewGroup.LayoutParams.WRAP_CONTENT));

        note = Ui.text(a, "", 13, Ui.TX3);
        note.setGravity(Gravity.CENTER);
        note.setPadding(Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24));
        note.setVisibility(View.GONE);
        root.addView(note, Ui.lp(-1, ViewGroup.LayoutParams.WRAP_CONTENT));

        list = new ListView(a);
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setClipToPadding(false);
        list.setPadding(0, Ui.dp(a, 2), 0, Ui.dp(a, 12));
        list.setVerticalScrollBarEnabled(false);
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_TOUCH_SCROLL) hideKeyboard();
            }
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The check fires when the last or second-to-last item is visible. It runs on
                // every scroll callback, including after repaints, so loadMore filters out repeat
                // calls.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1) loadMore();
            }
        });
        root.addView(list, Ui.lp(-1, 0, 1));
        return root;
    }

    boolean isOpen() { return open; }

    void show() {
        if (root == null) return;
        open = true;
        root.setVisibility(View.VISIBLE);
        // Raises the overlay above its siblings in the parent so it draws over the page.
        root.bringToFront();
        paint();
        showKeyboard();
    }

    void close() {
        // The open check means searchClosed runs only once per show. A result tap has already
        // cleared open, so a later close does nothing.
        if (root == null || !open) return;
        open = false;
        main.removeCallbacks(typed);
        hideKeyboard();
        root.setVisibility(View.GONE);
        page.searchClosed();
    }

    /**
     * Resets all paging state before each search. An empty or whitespace-only query makes no
     * request and just repaints to a blank list. Example: typing "ab" and then "abc" sends
     * requests with seq 1 and 2. If the "ab" reply comes back last, current is 1 while seq is 2,
     * so it is ignored.
     */
    private void start(String raw) {
        String value = raw == null ? "" : raw.trim();
        seq++;
        results.clear();
        more = false;
        local = false;
        error = "";
        query = value;
        if (value.isEmpty()) {
            loading = false;
            paint();
            return;
        }
        loading = true;
        paint();
        int current = seq;
        // The first page is requested with 0 as the cursor.
        fb.search(value, 0L, (err, rows, hasMore, fromLocal) -> {
            if (current != seq) return;
            loading = false;
            if (err != null) error = err;
            else {
                results.addAll(rows);
                more = hasMore;
                local = fromLocal;
            }
            paint();
            // New results always start scrolled to the top.
            if (list != null) list.setSelection(0);
        });
    }

    private void loadMore() {
        // Only one request runs at a time. A page is fetched only when the previous reply reported
        // more, and never for an empty query or list.
        if (loading || !more || results.isEmpty() || query.isEmpty()) return;
        // The id of the last row held is the cursor for the next page.
        long before = results.get(results.size() - 1).optLong("id");
        loading = true;
        paint();
        int current = seq;
        fb.search(query, before, (err, rows, hasMore, fromLocal) -> {
            if (current != seq) return;
            loading = false;
            // A paging error shows a toast and keeps the rows already loaded. Paging pauses, since
            // the repaint would otherwise call onScroll at the end again; a new search restores it.
            if (err != null) {
                Ui.toast(activity, err);
                more = false;
            } else {
                // Rows whose id is already in the list are skipped, so overlap between pages adds
                // no duplicates. The check scans the whole list for every new row.
                for (JSONObject row : rows) {
                    long id = row.optLong("id");
                    boolean seen = false;
                    for (JSONObject old : results) if (old.optLong("id") == id) { seen = true; break; }
                    if (!seen) results.add(row);
                }
                // An empty page ends paging even when hasMore is true. Otherwise onScroll would
                // ask for the same cursor again and again.
                more = hasMore && !rows.isEmpty();
            }
            paint();
        });
    }

    private void paint() {
        if (root == null) return;
        // The note shows only while the list is empty. Its priority is loading, then the error,
        // then "no results" for a non-empty query. An empty query hides it.
        String text = results.isEmpty() ? (loading ? "搜索中…" : (!error.isEmpty() ? error : (query.isEmpty() ? "" : "没有找到"))) : "";
        note.setText(text);
        note.setTextColor(error.isEmpty() ? Ui.TX3 : Ui.WARN);
        note.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private View resultRow(JSONObject row) {
        MainActivity a = activity;
        LinearLayout r = Ui.row(a);
        r.setGravity(Gravity.TOP);
        r.setPadding(Ui.dp(a, 14), Ui.dp(a, 10), Ui.dp(a, 14), Ui.dp(a, 10));
        r.setLayoutParams(new AbsListView.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        r.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0, 0, 0), 0));
        int size = Ui.dp(a, 36);
        r.addView(page.avatar(row), Ui.lp(size, size));

        LinearLayout body = Ui.column(a);
        LinearLayout head = Ui.row(a);
        TextView name = Ui.text(a, row.optString("nickname", ""), 13, Ui.TX2);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setMaxWidth(Ui.dp(a, 170));
        head.addView(name);
        if (fb.isBot(row)) {
            TextView chip = FeedbackPage.aiChip(a);
            LinearLayout.LayoutParams lp = Ui.lp(-2, -2);
            lp.leftMargin = Ui.dp(a, 6);
            head.addView(chip, lp);
        }
        head.addView(Ui.spacer(a));
        long at = row.optLong("time", 0);
        // A missing or zero time leaves the header without a time label.
        if (at > 0) head.addView(Ui.text(a, FeedbackPage.timeLabel(at), 12, Ui.TX3));
        body.addView(head, Ui.lp(-1, -2));

        TextView detail = Ui.text(a, "", 14, Ui.TX);
        detail.setText(snippet(row, query));
        detail.setMaxLines(2);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        detail.setLineSpacing(Ui.dpf(a, 2), 1);
        LinearLayout.LayoutParams dlp = Ui.lp(-1, -2);
        dlp.topMargin = Ui.dp(a, 4);
        body.addView(detail, dlp);
        LinearLayout.LayoutParams blp = Ui.lp(0, -2, 1);
        blp.leftMargin = Ui.dp(a, 10);
        r.addView(body, blp);

        long targetId = row.optLong("id");
        r.setContentDescription("搜索结果 " + targetId);
        r.setClickable(true);
        // open is cleared before searchClosed, matching close(), so a later close() does nothing.
        // The page is told that search closed before the jump is requested.
        r.setOnClickListener(v -> {
            hideKeyboard();
            open = false;
            main.removeCallbacks(typed);
            root.setVisibility(View.GONE);
            page.searchClosed();
            page.jumpFromSearch(targetId);
        });
        return r;
    }

    /**
     * Builds the two-line preview text. Images and non-voice files get a tag prefix, and voice
     * rows show a duration label instead of text. Matching ignores case through Locale.ROOT
     * lowercasing. The highlight spans are shifted by the prefix length, because the prefix is not
     * part of the searched text.
     */
    static CharSequence snippet(JSONObject row, String rawQuery) {
        String kind = row.optString("kind", "text");
        String text = Feedback.searchable(row).replaceAll("\\s+", " ").trim();
        String prefix = "";
        if ("image".equals(kind)) prefix = "[图片] ";
        else if ("file".equals(kind) && FeedbackVoice.isVoice(row)) text = FeedbackVoice.label(FeedbackVoice.durationOf(row));
        else if ("file".equals(kind)) prefix = FeedbackPage.isVideo(row.optJSONObject("file")) ? "[视频] " : "[文件] ";
        String lower = text.toLowerCase(Locale.ROOT);
        String q = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        int hit = q.isEmpty() ? -1 : lower.indexOf(q);
        // A match past index 18 cuts the text to start 12 characters before it, behind an
        // ellipsis. Example: a hit at 30 keeps text from 18 onward, and the match then sits at
        // index 13. If lowercasing changed the length, indices in lower don't line up with text,
        // so both trimming and highlighting are skipped.
        if (hit > 18 && lower.length() == text.length()) {
            text = "…" + text.substring(hit - 12);
            lower = text.toLowerCase(Locale.ROOT);
        }
        SpannableString out = new SpannableString(prefix + text);
        if (q.isEmpty() || lower.length() != text.length()) return out;
        int at = lower.indexOf(q);
        while (at >= 0) {
            int start = at + prefix.length();
            int end = start + q.length();
            out.setSpan(new ForegroundColorSpan(Ui.AC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after each match, so overlapping matches are not marked: "aa" in
            // "aaa" is highlighted once.
            at = lower.indexOf(q, at + q.length());
        }
        return out;
    }

    private void hideKeyboard() {
        if (input == null) return;
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    private void showKeyboard() {
        if (input == null) return;
        // Focus and the cursor move at once. The keyboard request is posted until the view has
        // been laid out, and it checks open again in case the overlay closed in between.
        input.requestFocus();
        input.setSelection(input.getText().length());
        input.post(() -> {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            if (manager != null && open) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Snapshot of the search state for diagnostics. The id list is capped at the first 40 results.
     */
    JSONObject debugState() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("open", open);
        out.put("input", input == null ? "" : input.getText().toString());
        out.put("query", query);
        out.put("count", results.size());
        out.put("more", more);
        out.put("loading", loading);
        out.put("local", local);
        out.put("error", error);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < Math.min(results.size(), 40); i++) ids.put(results.get(i).optLong("id"));
        out.put("ids", ids);
        return out;
    }

    private final class Adapter extends BaseAdapter {
        /**
         * One extra footer row appears only while a further page loads. During the first load the
         * list is empty and the note shows the loading text.
         */
        @Override public int getCount() { return results.size() + (loading && !results.isEmpty() ? 1 : 0); }
        @Override public Object getItem(int i) { return i < results.size() ? results.get(i) : null; }
        @Override public long getItemId(int i) { return i; }
        /**
         * Disabling every item turns off the list's own click and selection. Result rows handle
         * taps with their own listener.
         */
        @Override public boolean isEnabled(int i) { return false; }
        /**
         * convertView is never reused, so a fresh row is built on each call.
         */
        @Override public View getView(int i, View convertView, ViewGroup parent) {
            if (i >= results.size()) {
                TextView more = Ui.text(activity, "加载中…", 12, Ui.TX3);
                more.setGravity(Gravity.CENTER);
                more.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 10));
                more.setLayoutParams(new AbsListView.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
                return more;
            }
            return resultRow(results.get(i));
        }
    }
}
