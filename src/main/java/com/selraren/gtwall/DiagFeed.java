/*
 * Keeps the in-memory diagnostic ticket state for one signed-in owner: the fetched identity, a
 * merged map of tickets, and per-ticket log upload progress. That state is read and written on the
 * main thread. Work runs on three executors, each posting its result back through the main
 * Handler: an I/O pool of two threads for credential reads and HTTP calls, a single thread for
 * packing and uploading, and a single thread for collecting. Async paths capture the owner string
 * first and drop their result if the owner changed, since adopt() wipes everything when the
 * credential switches. Polling runs only while visible, and listeners hear of every change through
 * onDiagChanged().
 */
package com.selraren.gtwall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 诊断工单的内存态：身份、工单列表、日志上传进度。
 * 状态只在主线程读写；凭证、网络和打包走后台线程池，结果切回主线程。
 */
final class DiagFeed {
    /** 轮询间隔。 */
    private static final long POLL_MS = 20_000;
    /** 身份超过这个时长就重新拉一次。 */
    private static final long ME_STALE_MS = 60_000;

    static volatile boolean debugFailPut;

    /**
     * Called from changed(), which in this class runs only inside main-thread posts, so
     * implementations may touch UI directly.
     */
    interface Listener {
        void onDiagChanged();
    }

    private static DiagFeed instance;

    /**
     * Lazy singleton; synchronized so concurrent first calls still build one instance, and only
     * the first caller's Context is kept, as its application context.
     */
    synchronized static DiagFeed get(Context context) {
        if (instance == null) instance = new DiagFeed(context);
        return instance;
    }

    /** 一张工单的日志上传状态。 */
    static final class Upload {
        final long id;
        /**
         * zip, size and sha256 are filled on the packing thread before the object reaches the main
         * thread through a post, so they need no volatile; running, percent and error are also
         * written off the main thread while cards read them.
         */
        File zip;
        long size;
        String sha256 = "";
        volatile boolean running;
        volatile String stage = "上传";
        /**
         * -1 means no byte has been sent yet; send() sets 0 before the PUT and then raises it
         * through 0–100.
         */
        volatile int percent = -1;
        /** 上传失败的文案。 */
        volatile String error = "";

        Upload(long id) {
            this.id = id;
        }
    }

    private final Context app;
    private final Wall wall;
    /**
     * Copy-on-write lets changed() iterate a snapshot, so a listener may remove itself inside its
     * own callback.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** 读凭证与网络请求。 */
    private final ExecutorService io = Executors.newFixedThreadPool(2, newThread("gtwall-diag-io"));
    /** 打包与上传，单独一条线程。 */
    private final ExecutorService work = Executors.newSingleThreadExecutor(newThread("gtwall-diag-pack"));
    /** 收集诊断信息，单独一条线程。 */
    private final ExecutorService collector = Executors.newSingleThreadExecutor(newThread("gtwall-diag-collect"));

    private final DiagApi api = new DiagApi();

    /** 当前凭证；没登录是空。 */
    private String owner = "";

    /**
     * Last identity from api.me(); its enabled, staff, pending, role and limits keys drive the
     * getters below, and an empty object reads as disabled.
     */
    private JSONObject me = new JSONObject();
    /**
     * Stamped on every identity response, success or failure; 0 after a reset makes the identity
     * count as stale at once.
     */
    private long meAt;
    private String meError = "";
    /**
     * Only one identity request in flight; extra refreshMeNow() calls while it is set are dropped,
     * not queued.
     */
    private boolean meLoading;

    /** 按 id 存的工单。 */
    private final Map<Long, JSONObject> tickets = new LinkedHashMap<>();
    /**
     * Base version sent with each incremental feed read; reset to 0 whenever the ticket table is
     * cleared, and only ever raised otherwise.
     */
    private long ver;
    /**
     * False until the first successful feed response after a reset, so that first batch is a
     * baseline and raises no new-ticket toast.
     */
    private boolean seeded;
    /**
     * Counts feed responses that passed the owner and generation checks; only debugState reads it.
     */
    private int polls;
    private boolean feedLoading;
    /** feedLoading 期间又调用——排队一次，读完再补一发，不重不漏。 */
    private boolean pollAgain;
    private String feedError = "";
    /** 工单加载代：换账号或换身份时加一，轮询结果对不上就丢。 */
    private int feedGen;

    /** 上传任务按 ticket id 存。一张卡最多一条——重传会原地盖过去。 */
    private final Map<Long, Upload> uploads = new HashMap<>();
    /** 我自己提交上来的工单——轮询能看见，但不为它弹新单提醒。 */
    private final Set<Long> own = new HashSet<>();

    private boolean visible;
    /**
     * These three keep the latest toast, link and submit outcome purely for debugState.
     */
    private String lastToast = "";
    private String lastLink = "";
    private String lastSubmit = "";

    /**
     * Reposts itself at the end of each run, before the credential read returns, so the 20 s
     * cadence ignores I/O latency; setVisible() removes the pending post, and the inner visible
     * check drops a read that lands after hiding.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!visible) return;
            readAuth(() -> {
                if (!visible) return;
                // Polls when the identity says enabled or is under 60 s old; only a stale,
                // disabled identity is fetched again. Example: enabled false and meAt 70 s ago
                // gives refreshMeNow(); enabled false and 30 s ago gives pollNow(), which returns
                // early.
                if (me.optBoolean("enabled", false) || System.currentTimeMillis() - meAt <= ME_STALE_MS) {
                    pollNow();
                } else {
                    refreshMeNow();
                }
            });
            main.postDelayed(this, POLL_MS);
        }
    };

    private DiagFeed(Context context) {
        app = context.getApplicationContext();
        wall = Wall.get(app);
    }

    /** 带名字的守护线程。 */
    private static java.util.concurrent.ThreadFactory newThread(String name) {
        // Daemon threads do not keep the process alive on their own; every thread from one factory
        // shares the same name.
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    void addListener(Listener listener) {
        // addIfAbsent keeps a listener registered once, so adding it twice still gives one
        // callback per change.
        listeners.addIfAbsent(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        for (Listener listener : listeners) listener.onDiagChanged();
    }

    // ---- 凭证 ----

    /** 在后台线程读凭证。 */
    private String auth() {
        // Runs on the io pool. An empty string means logged out or no stored token, and every
        // request path treats empty as not signed in.
        if (!wall.loggedIn()) return "";
        String token = wall.store.token();
        return token.isEmpty() ? "" : "Wall " + wall.deviceId() + "." + token;
    }

    /** 读一次凭证再回主线程——owner 切了，抱着旧凭证回来的结果不往新账号的数据上写。 */
    private void readAuth(Runnable next) {
        // The token is read off the main thread, but adopt() and the continuation run on main, so
        // owner and its dependent state only change there.
        io.execute(() -> {
            String token = auth();
            main.post(() -> {
                adopt(token);
                next.run();
            });
        });
    }

    /** 没登录一律空 owner。 */
    private String checkOwner() {
        // owner trails the real login by one readAuth round trip; checking loggedIn() here stops a
        // request right after logout even before adopt() runs.
        return wall.loggedIn() ? owner : "";
    }

    private void adopt(String value) {
        // Same credential is a no-op, so each tick keeps its state; any change, including to empty
        // on logout, drops identity, tickets, uploads and the own set, and bumps feedGen so feed
        // reads already running are discarded.
        if (value.equals(owner)) return;
        owner = value;
        me = new JSONObject();
        meAt = 0;
        meError = "";
        tickets.clear();
        ver = 0;
        seeded = false;
        feedGen++;
        uploads.clear();
        own.clear();
    }

    // ---- 读取 ----

    boolean enabled() {
        // Needs a non-empty owner, a current login and enabled true; after a non-network identity
        // error me is empty, so this reads false.
        return !owner.isEmpty() && wall.loggedIn() && me.optBoolean("enabled", false);
    }

    boolean staff() {
        return enabled() && me.optBoolean("staff", false);
    }

    int pending() {
        // Negative server counts clamp to 0, and non-staff always see 0.
        return staff() ? Math.max(0, me.optInt("pending", 0)) : 0;
    }

    int textMax() {
        JSONObject limits = me.optJSONObject("limits");
        // Server value clamped into 1..5000, default 1000 when limits or the key is missing; e.g.
        // text_max 8000 gives 5000 and text_max 0 gives 1.
        return Math.max(1, Math.min(5000, limits != null ? limits.optInt("text_max", 1000) : 1000));
    }

    long fileMax() {
        JSONObject limits = me.optJSONObject("limits");
        // Floor of 1 MiB and no ceiling, default 20 MiB; e.g. file_max 512000 gives 1048576.
        return limits != null ? Math.max(1024 * 1024L, limits.optLong("file_max", 20L * 1024 * 1024)) : 20L * 1024 * 1024;
    }

    int summaryMax() {
        JSONObject limits = me.optJSONObject("limits");
        // Floor of 4096 bytes, default 65536 when limits or the key is missing.
        return limits != null ? Math.max(4096, limits.optInt("summary_max", 65536)) : 65536;
    }

    /** 按创建时间正序，同一时间按 id。 */
    List<JSONObject> cards() {
        // Returns a fresh sorted copy, empty while disabled, so callers can keep it across later
        // merges; a missing created_at reads as 0 and sorts first.
        List<JSONObject> out = new ArrayList<>(enabled() ? tickets.values() : Collections.emptyList());
        Collections.sort(out, (a, b) -> {
            int c = Long.compare(a.optLong("created_at"), b.optLong("created_at"));
            return c != 0 ? c : Long.compare(a.optLong("id"), b.optLong("id"));
        });
        return out;
    }

    JSONObject ticket(long id) {
        // null for an id the table has never seen or lost in a reset.
        return tickets.get(id);
    }

    Upload upload(long id) {
        return uploads.get(id);
    }

    // ---- 轮询 ----

    /** 页面可见时开轮询，不可见时停。 */
    void setVisible(boolean value) {
        visible = value;
        // Removing the pending tick first means repeated true calls never stack two timers.
        main.removeCallbacks(tick);
        if (!value) return;
        readAuth(() -> {
            if (!visible) return;
            // Stricter than the tick: polls only when the identity is both fresh and enabled, so
            // becoming visible refetches identity unless it came in under 60 s ago.
            if (System.currentTimeMillis() - meAt <= ME_STALE_MS && me.optBoolean("enabled", false)) {
                pollNow();
            } else {
                refreshMeNow();
            }
        });
        main.postDelayed(tick, POLL_MS);
    }

    /** 重新读凭证并拉身份。 */
    void refreshMe() {
        readAuth(this::refreshMeNow);
    }

    /** 主线程调用；结果回主线程，换了 owner 的旧结果直接丢。 */
    private void refreshMeNow() {
        String current = checkOwner();
        // Logged out or already loading: return without any callback.
        if (current.isEmpty() || meLoading) return;
        meLoading = true;
        io.execute(() -> {
            JSONObject next = null;
            String code = "";
            try {
                next = api.me(current);
            } catch (DiagApi.Failure failure) {
                code = failure.code;
            }
            JSONObject fetched = next;
            String errCode = code;
            main.post(() -> {
                // Cleared before the owner check so a dropped stale response cannot block the next
                // identity request.
                meLoading = false;
                if (!current.equals(owner)) return;
                // Stamped on failure too, so a failing identity is retried about once per
                // ME_STALE_MS, not on every tick.
                meAt = System.currentTimeMillis();
                // Snapshot the old flags before replacing me so the change checks below can
                // compare.
                boolean wasEnabled = enabled();
                boolean wasStaff = staff();
                int oldPending = pending();
                if (fetched != null) {
                    me = fetched;
                    meError = "";
                } else {
                    meError = errCode;
                    // 网络错误保留旧身份，其他错误清空。
                    if (!"network".equals(errCode)) me = new JSONObject();
                }
                // Staff and non-staff see different ticket sets, so the table resets and feedGen
                // moves, making any running feed read restart from ver 0.
                if (wasStaff != staff()) {
                    // staff 变了，可见的工单不同，从头重拉。
                    tickets.clear();
                    ver = 0;
                    seeded = false;
                    feedGen++;
                    changed();
                }
                // Computed before pollNow(); the poll only schedules I/O, so listeners hear of an
                // enabled or pending change before any feed result.
                boolean enabledChanged = wasEnabled != enabled() || oldPending != pending();
                if (enabled() && visible) pollNow();
                if (enabledChanged) changed();
            });
        });
    }

    /**
     * 增量读 /feed 并把工单 merge() 进表。有新工单且是 staff 就弹吐司；
     * 第一次拉取只当基线，不弹。
     */
    void pollNow() {
        String current = checkOwner();
        // Coalesces calls: while a read is in flight any number of further calls set one flag and
        // produce exactly one follow-up read.
        if (current.isEmpty() || !me.optBoolean("enabled", false)) return;
        if (feedLoading) {
            pollAgain = true;
            return;
        }
        feedLoading = true;
        // ver and feedGen are captured now so the result can be matched to the table state it was
        // requested against.
        long base = ver;
        int gen = feedGen;
        io.execute(() -> {
            JSONObject doc = null;
            String err = "";
            try {
                doc = api.feed(current, base);
            } catch (DiagApi.Failure failure) {
                err = failure.code;
            }
            String feedErr = err;
            JSONObject feed = doc;
            main.post(() -> {
                feedLoading = false;
                // The queued flag is consumed before the owner check, so a stale response leaves
                // no pending poll behind for the new account.
                boolean again = pollAgain;
                pollAgain = false;
                if (!current.equals(owner)) return;
                // The table was reset while this read ran, so its delta against the old base is
                // thrown away and a fresh read starts; that read also covers any queued call.
                if (gen != feedGen) {
                    pollNow();
                    return;
                }
                // Posted rather than called so this result is merged and ver advanced before the
                // follow-up read captures its base.
                if (again) main.post(this::pollNow);
                polls++;
                // Overwritten on every response, so one success clears an earlier error.
                feedError = feedErr;
                // A failed read leaves ver and seeded alone, and the next poll retries from the
                // same base.
                if (feed == null) return;

                // A response without ver keeps the current one.
                long nextVer = feed.optLong("ver", ver);
                JSONArray cards = feed.optJSONArray("tickets");
                List<JSONObject> fresh = new ArrayList<>();
                boolean changed = false;
                int length = cards != null ? cards.length() : 0;
                for (int i = 0; i < length; i++) {
                    JSONObject item = cards.optJSONObject(i);
                    if (item == null) continue;
                    // Checked before merge(), which would insert the id and make every card look
                    // known.
                    boolean known = tickets.containsKey(item.optLong("id"));
                    if (merge(item)) changed = true;
                    // 新工单：之前没有 + 已有基线 + 不是我自己提交的。
                    if (!known && seeded && !item.optBoolean("mine", false)
                            && !own.contains(item.optLong("id"))) fresh.add(item);
                }
                // Only moves forward, so an out-of-order response cannot rewind the base.
                if (nextVer > ver) ver = nextVer;
                // Set even when the first response is empty, so tickets arriving later count as
                // new.
                seeded = true;
                if (!fresh.isEmpty() && staff()) {
                    // One new card is named by id and nickname, using the last one in feed order;
                    // e.g. three new cards give only the count 3.
                    JSONObject card = fresh.get(fresh.size() - 1);
                    String nickname = card.optString("nickname", "").trim();
                    toast(fresh.size() == 1
                            ? "收到新的诊断工单 #" + card.optLong("id") + (nickname.isEmpty() ? "" : "（" + nickname + "）")
                            : "收到 " + fresh.size() + " 张新的诊断工单");
                }
                if (changed) {
                    changed();
                    // A changed table can change the server's pending count, so staff refetch
                    // identity; refreshMeNow() drops this if a fetch is already running.
                    if (staff()) refreshMeNow();
                }
            });
        });
    }

    /** 把一张卡并进表。更旧的版本不盖新的。 */
    boolean merge(JSONObject card) {
        // Ignores null and ids of 0 or below. A card with a lower ver is rejected, an identical
        // text is skipped to avoid empty change callbacks, and an equal ver with other content
        // still replaces the old card; a missing ver reads as 0. Returns true only when the table
        // changed.
        long id = card == null ? 0 : card.optLong("id", 0);
        if (id <= 0) return false;
        JSONObject old = tickets.get(id);
        if (old != null && old.optLong("ver", 0) > card.optLong("ver", 0)) return false;
        if (old != null && old.toString().equals(card.toString())) return false;
        tickets.put(id, card);
        // 日志收完了就把进度清掉。
        Upload upload = uploads.get(id);
        // A running upload stays even when log_state is ok, because send() removes its own entry
        // after commit.
        if (upload != null && !upload.running && "ok".equals(card.optString("log_state"))) uploads.remove(id);
        return true;
    }

    private void toast(String message) {
        // Kept for debugState before the toast is shown and logged.
        lastToast = message;
        Ui.toast(app, message);
        Log.info("[诊断] " + message);
    }

    // ---- 读 ----

    /** 读单张工单详情并合并。 */
    void detail(long id, Got got) {
        request(got, token -> api.detail(token, id), doc -> {
            // Listeners fire only when the detail actually changed the table.
            if (merge(doc.optJSONObject("ticket"))) changed();
        });
    }

    /** 取工单日志的链接。 */
    void link(long id, Got got) {
        request(got, token -> api.link(token, id), doc -> {
            // Stored for lastLink(); the caller's Got still receives the whole response.
            lastLink = FeedbackMedia.absolute(doc.optString("url", ""));
        });
    }

    String lastLink() {
        return lastLink;
    }

    void list(String status, long beforeId, Got got) {
        // Pages of 30 are merged into the same table the feed fills, so listed cards also show up
        // in cards().
        request(got, token -> api.list(token, status, beforeId, "", 30), doc -> {
            JSONArray cards = doc.optJSONArray("tickets");
            boolean changed = false;
            int length = cards != null ? cards.length() : 0;
            // |= merges every card; a short-circuit || would stop after the first change.
            for (int i = 0; i < length; i++) changed |= merge(cards.optJSONObject(i));
            if (changed) changed();
        });
    }

    private interface Call {
        JSONObject run(String token) throws DiagApi.Failure;
    }

    private interface After {
        void got(JSONObject doc);
    }

    /**
     * Shared path for one-shot reads: fails fast with the auth message when logged out, runs the
     * call on the io pool, then on main applies after only on success and reports to got. A result
     * arriving after the owner changed is dropped without calling got.
     */
    private void request(Got got, Call call, After after) {
        String current = checkOwner();
        if (current.isEmpty()) {
            got.done(DiagApi.message("auth"), null);
            return;
        }
        io.execute(() -> {
            JSONObject doc = null;
            String err = null;
            try {
                doc = call.run(current);
            } catch (DiagApi.Failure failure) {
                // Uses the failure's message as user-facing text, where polling keeps only the
                // code.
                err = failure.getMessage();
            }
            JSONObject result = doc;
            String fault = err;
            main.post(() -> {
                if (!current.equals(owner)) return;
                if (result != null) after.got(result);
                got.done(fault, result);
            });
        });
    }

    interface Got {
        void done(String error, JSONObject doc);
    }

    // ---- 上传 ----

    /** 收集一次：返回脱敏前后两份 dump + 日志列表。 */
    interface Collected {
        void done(JSONObject diag, JSONObject redacted, List<Diag.LogItem> items);
    }

    interface Progress {
        /** 主线程上报。percent -1 表示这个阶段不知道总量；stage "失败" 时 message 带文案。 */
        void onProgress(String stage, int percent, String message, JSONObject ticket);
    }

    /** 在收集线程上收集，结果回主线程。 */
    void collect(MainActivity activity, Collected got) {
        // Collection and redaction run on their own thread; the raw dump, the redacted dump and
        // the log list come back together on the main thread.
        collector.execute(() -> {
            JSONObject diag = Diag.collect(activity);
            JSONObject redacted = new Redact(Diag.secrets(wall)).object(diag);
            List<Diag.LogItem> items = Diag.logs();
            main.post(() -> got.done(diag, redacted, items));
        });
    }

    /**
     * 提交一单 = 打包 + create +（有日志就）presign + PUT + commit，全在后台线程走完，主线程只收进度。
     */
    void submit(Context context, JSONObject diag, String description, boolean withLogs, Progress progress) {
        String current = checkOwner();
        if (current.isEmpty()) {
            progress.onProgress("失败", -1, DiagApi.message("auth"), null);
            return;
        }
        // Limits are read here because me is main-thread state; the worker only sees these copies.
        long limit = fileMax();
        int summaryLimit = summaryMax();
        work.execute(() -> {
            report(progress, "打包", -1, null, null);
            Diag.Packed packed;
            try {
                // Any exception from packing ends the submit with a failure report and no ticket
                // is created.
                packed = Diag.pack(context, wall, diag, description, withLogs, limit, String.valueOf(System.currentTimeMillis()));
            } catch (Exception failure) {
                lastSubmit = "pack " + failure.getMessage();
                Log.info("[诊断] 打包没成：" + failure);
                report(progress, "失败", -1, "打包没成：" + failure.getMessage(), null);
                return;
            }

            report(progress, "提交", -1, null, null);
            JSONObject doc;
            JSONObject ticket;
            JSONObject upload;
            try {
                JSONObject body = new JSONObject();
                body.put("description", packed.description);
                body.put("platform", "android");
                body.put("brief", packed.brief);
                body.put("summary", fit(packed.summary, summaryLimit));
                // Log metadata goes in the create body only when a zip exists, so a request with
                // logs whose pack produced no zip is sent as no-log.
                if (withLogs && packed.zip != null) {
                    body.put("logs", new JSONObject().put("size", packed.size).put("sha256", packed.sha256));
                }
                doc = api.create(current, body);
                ticket = doc.optJSONObject("ticket");
                upload = doc.optJSONObject("upload");
            } catch (DiagApi.Failure failure) {
                lastSubmit = "create " + failure.code;
                Log.info("[诊断] 提交没成：" + failure.code + " " + failure.getMessage());
                report(progress, "失败", -1, failure.getMessage(), null);
                return;
            } catch (JSONException impossible) {
                // JSONObject.put declares the checked JSONException; it is reported as a bad
                // request.
                report(progress, "失败", -1, DiagApi.message("bad_request"), null);
                return;
            }

            // A response without a ticket gives id 0, which merge() ignores.
            long id = ticket != null ? ticket.optLong("id", 0) : 0;
            main.post(() -> {
                // Added before the merge so the poll that later sees this ticket treats it as the
                // user's own and raises no toast.
                own.add(id);
                if (merge(ticket)) changed();
            });
            // 只记单号和日志包大小，不记描述正文。
            Log.info("[诊断] 交了工单 #" + id + (withLogs ? "，日志包 " + Diag.bytes(packed.size) : "，没附日志"));

            if (!withLogs || packed.zip == null) {
                lastSubmit = "ok " + id;
                report(progress, "完成", 100, null, ticket);
                return;
            }

            // 日志包改名带上单号，重传时按单号找；改名失败就用原文件。
            File zip = new File(packed.zip.getParentFile(), "GTWall-diag-t" + id + ".zip");
            // The id in the name lets retry() find this file by name once no Upload state holds
            // it; if renaming fails the original name is kept.
            if (!packed.zip.renameTo(zip)) zip = packed.zip;

            Upload state = new Upload(id);
            state.zip = zip;
            state.size = packed.size;
            state.sha256 = packed.sha256;

            // create gave no upload target, so one presign is tried; its failure message overrides
            // the create hint.
            if (upload == null) {
                // create 没给上传地址，再单独要一次。
                String hint = doc.optString("upload_error", "");
                try {
                    upload = api.presign(current, id, state.size, state.sha256).optJSONObject("upload");
                } catch (DiagApi.Failure failure) {
                    hint = failure.getMessage();
                }
                if (upload == null) {
                    // Falls back to the generic put message when neither create nor presign gave a
                    // reason.
                    state.error = hint.isEmpty() ? DiagApi.message("put") : hint;
                    Log.info("[诊断] 工单 #" + id + " 没拿到上传地址：" + state.error);
                    main.post(() -> {
                        // Stored not running, with its zip and error, so the card can offer a
                        // retry that reuses the package.
                        uploads.put(state.id, state);
                        changed();
                    });
                    lastSubmit = "upload " + state.error;
                    report(progress, "失败", -1, "工单 #" + id + " 已提交，但日志没传上去：" + state.error + "（卡片上可以「重传」）", ticket);
                    return;
                }
            }

            // send() blocks this thread through PUT and commit; null means it failed and wrote
            // state.error.
            JSONObject sent = send(current, state, upload, progress);
            lastSubmit = sent != null ? "ok " + id : "upload " + state.error;
            report(progress, sent != null ? "完成" : "失败", sent != null ? 100 : -1,
                    sent != null ? null : "工单 #" + id + " 已提交，但日志没传上去：" + state.error + "（卡片上可以「重传」）",
                    sent != null ? sent : ticket);
        });
    }

    /** 重传日志：之前的包还在就直接用，不在就重新收集打包。 */
    void retry(MainActivity activity, long id, Progress progress) {
        String current = checkOwner();
        JSONObject old = tickets.get(id);
        if (current.isEmpty() || old == null) {
            progress.onProgress("失败", -1, DiagApi.message(current.isEmpty() ? "auth" : "not_found"), null);
            return;
        }
        Upload state = uploads.get(id);
        // A retry while the same ticket is uploading returns silently, with no progress callback.
        if (state != null && state.running) return;
        String description = old.optString("description", "");
        long limit = fileMax();
        work.execute(() -> {
            Upload task = new Upload(id);
            // Prefers the zip kept in the upload state, else the file named after the ticket id in
            // the diagnostics directory.
            File source = state != null && state.zip != null && state.zip.isFile()
                    ? state.zip : new File(Diag.dir(app), "GTWall-diag-t" + id + ".zip");
            try {
                // A missing or zero-length file is treated as gone, and logs are collected and
                // packed again on this work thread.
                if (source.isFile() && source.length() > 0) {
                    task.zip = source;
                    task.size = source.length();
                    task.sha256 = DiagPack.sha256(source);
                } else {
                    report(progress, "收集", -1, null, null);
                    JSONObject diag = Diag.collect(activity);
                    report(progress, "打包", -1, null, null);
                    // The tag carries the ticket id here instead of a timestamp.
                    Diag.Packed packed = Diag.pack(app, wall, diag, description, true, limit, "t" + id);
                    task.zip = packed.zip;
                    task.size = packed.size;
                    task.sha256 = packed.sha256;
                }
            } catch (Exception failure) {
                report(progress, "失败", -1, "打包没成：" + failure.getMessage(), null);
                return;
            }

            report(progress, "提交", -1, null, null);
            JSONObject upload;
            try {
                // Retries always ask for a fresh upload target, since the one from create is not
                // kept.
                upload = api.presign(current, id, task.size, task.sha256).optJSONObject("upload");
            } catch (DiagApi.Failure failure) {
                Log.info("[诊断] 重传 #" + id + " 没成：presign " + failure.code);
                report(progress, "失败", -1, failure.getMessage(), null);
                return;
            }
            JSONObject ticket = send(current, task, upload, progress);
            Log.info("[诊断] 重传 #" + id + (ticket != null ? " 传好了" : " 没成：" + task.error));
            report(progress, ticket != null ? "完成" : "失败", ticket != null ? 100 : -1,
                    ticket != null ? null : task.error, ticket);
        });
    }

    /** 流式 PUT + commit。返回服务端回的最新卡；失败写 task.error、返回 null。 */
    private JSONObject send(String current, Upload task, JSONObject upload, Progress progress) {
        // running and percent are set before the post so cards never see this entry as idle; the
        // post replaces any earlier Upload for the id.
        task.running = true;
        task.percent = 0;
        main.post(() -> {
            uploads.put(task.id, task);
            changed();
        });
        report(progress, "上传", 0, null, null);
        // One-element array so the progress lambda can update the last reported percent.
        final int[] last = {-1};
        try {
            DiagApi.put(upload, task.zip, (sent, total) -> {
                // Long arithmetic capped at 100, and 0 when total is unknown; e.g. 3 MiB sent of
                // 12 MiB gives 25.
                int percent = total <= 0 ? 0 : (int) Math.min(100, sent * 100 / total);
                // Reports only when the whole percent changes, so at most 101 progress posts per
                // upload.
                if (percent == last[0]) return true;
                last[0] = percent;
                task.percent = percent;
                report(progress, "上传", percent, null, null);
                // Refreshes cards only when the percent lands on a multiple of 5.
                if (percent % 5 == 0) main.post(this::changed);   // 卡片上的进度，每 5% 刷一次
                return true;
            });
            JSONObject ticket = api.commit(current, task.id).optJSONObject("ticket");
            task.running = false;
            main.post(() -> {
                // Success removes the progress entry and merges the committed card in one
                // main-thread step.
                uploads.remove(task.id);
                merge(ticket);
                changed();
            });
            // An empty object still signals success when commit returns no ticket.
            return ticket != null ? ticket : new JSONObject();
        } catch (DiagApi.Failure failure) {
            // On failure the entry stays in uploads with its error and zip, so retry() can reuse
            // the package.
            task.running = false;
            task.error = failure.getMessage();
            Log.info("[诊断] 工单 #" + task.id + " 的日志没传上：" + failure.code + " " + failure.getMessage());
            main.post(this::changed);
            return null;
        }
    }

    private void report(Progress progress, String stage, int percent, String message, JSONObject ticket) {
        // Every stage update is posted, so Progress callbacks always run on the main thread, in
        // the order reported.
        main.post(() -> progress.onProgress(stage, percent, message, ticket));
    }

    static JSONObject fit(JSONObject summary, int limit) {
        return DiagPack.fit(summary, limit);
    }

    /** 调试导出：诊断状态的完整快照。 */
    JSONObject debugState() throws JSONException {
        // Reads the unsynchronized maps and state, so it belongs on the main thread; adding keys
        // here does not change any behavior.
        JSONObject out = new JSONObject();
        out.put("enabled", enabled());
        out.put("staff", staff());
        out.put("pending", pending());
        out.put("meError", meError);
        out.put("meAt", meAt);
        out.put("role", me.optString("role", ""));
        out.put("ver", ver);
        out.put("polls", polls);
        out.put("feedError", feedError);
        out.put("visible", visible);
        JSONArray cards = new JSONArray();
        for (JSONObject item : cards()) {
            cards.put(new JSONObject().put("id", item.optLong("id"))
                    .put("status", item.optString("status")).put("log", item.optString("log_state"))
                    .put("mine", item.optBoolean("mine")).put("account", item.optString("account"))
                    .put("created", item.optLong("created_at")));
        }
        out.put("tickets", cards);
        JSONObject progress = new JSONObject();
        // Keyed by ticket id as a string; zip reports whether the package file still exists.
        for (Upload upload : uploads.values()) {
            progress.put(String.valueOf(upload.id), new JSONObject()
                    .put("running", upload.running).put("percent", upload.percent)
                    .put("error", upload.error).put("zip", upload.zip != null && upload.zip.isFile()));
        }
        out.put("uploads", progress);
        out.put("lastToast", lastToast);
        out.put("lastLink", lastLink);
        out.put("lastSubmit", lastSubmit);
        // 日志文件状态。
        JSONObject logs = new JSONObject();
        File dir = Log.dir();
        // Without a log directory the file, crash and head sections are left out.
        if (dir != null) {
            File file = new File(dir, "GTWall.log");
            File prev = new File(dir, "GTWall.prev.log");
            logs.put("size", file.length());
            // -1 marks a missing previous log, as distinct from an empty one.
            logs.put("prev", prev.isFile() ? prev.length() : -1L);
            // 崩溃文件：从末尾 4096 字节里取测试标记处，没有标记就取开头一段。
            JSONArray crashes = new JSONArray();
            for (File crash : LogFile.crashes(dir)) {
                String head = "";
                try {
                    // Decoding only the tail can start mid-character; errors leave head empty.
                    head = new String(DiagPack.tail(crash, 4096L), StandardCharsets.UTF_8);
                    int at = head.indexOf("GTWALL_TEST_CRASH");
                    // 60 characters from the marker when it is present, otherwise the first 200
                    // characters of the tail.
                    head = at >= 0 ? head.substring(at, Math.min(head.length(), at + 60))
                            : head.substring(0, Math.min(200, head.length()));
                } catch (IOException failure) {
                    // 读不到就留空。
                }
                crashes.put(new JSONObject().put("name", crash.getName()).put("bytes", crash.length()).put("head", head));
            }
            logs.put("crashes", crashes);
            // 日志开头按字节读，最多 600 字节，不走 BufferedReader——可能是半行或非 UTF-8 字节。
            byte[] bits = new byte[600];
            int bitsLen = 0;
            if (file.isFile()) {
                try (InputStream input = new FileInputStream(file)) {
                    // read() may return fewer bytes than asked, so it loops until the buffer is
                    // full or the file ends.
                    while (bitsLen < bits.length) {
                        int read = input.read(bits, bitsLen, bits.length - bitsLen);
                        // -1 at end of file stops the loop; bytes already read are kept.
                        if (read <= 0) break;
                        bitsLen += read;
                    }
                } catch (IOException failure) {
                    // 读到多少算多少。
                }
            }
            // Decoding can split a multi-byte character at the 600-byte cut.
            logs.put("head", new String(bits, 0, bitsLen, StandardCharsets.UTF_8));
        }
        LogFile file = Log.file();
        // Rotation, drop and failure counters are added only when a log file object exists.
        if (file != null) {
            logs.put("rotations", file.rotations()).put("dropped", file.dropped()).put("failures", file.failures());
        }
        out.put("log", logs);
        return out;
    }
}
