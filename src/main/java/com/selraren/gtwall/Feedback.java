/*
 * Runs a single client for a group feedback chat. A daemon poll thread fetches /me once per
 * account, then long-polls for messages, settings, typing and issue updates, and hands each batch
 * to the main thread through a blocking runOnMain. Most list and profile state is changed in tasks
 * posted to the main thread, and listeners get one coalesced notification per burst. Outgoing
 * text, image, video and voice messages become Pending items that run on single-thread executors,
 * spaced by sendGate and sendGapMs. Failed network sends are resent automatically and can first be
 * checked against the server so they are not posted twice. Received messages are copied to a
 * per-account local store through one ordered write executor, and a window mode can swap the shown
 * list for a page around some id while the live inbox is kept aside.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state for one signed-in account at a time. When the poll thread sees a different auth
 * token, reset() clears everything, and callbacks that finish under a stale token check owner and
 * drop their result.
 */
final class Feedback {
    /**
     * A request that fails after running at least this long, with no earlier failure in the streak
     * and not for a timeout or DNS/connect reason, counts as a dropped connection in linkFailed:
     * it is retried after a short jitter and failStreak stays at zero.
     */
    private static final long CUT_AFTER_MS = 3_000L;
    /**
     * Backoff table. linkFailed indexes it with failStreak minus one and queue() with the resend
     * attempt count, and both clamp to the last entry. For example a third straight poll failure
     * picks 1,000 ms, which is then scaled to somewhere in 800–1,200 ms.
     */
    private static final long[] RETRY_MS = {0L, 500L, 1_000L, 2_000L, 4_000L, 8_000L};
    /**
     * Connect timeout for polls, and read timeouts in ms. The long read covers a wait=1 poll that
     * the server may hold open; the short one is used for /me and for quick polls right after a
     * failure.
     */
    private static final int CONNECT_MS = 6_000;
    private static final int POLL_READ_MS = 25_000;
    private static final int QUICK_READ_MS = 10_000;
    /**
     * Floor for sendGapMs. Limits from /me can only raise the gap above this value, never lower
     * it.
     */
    private static final long SEND_GAP_MS = 1_100L;
    /**
     * After a direct upload fails mid-way, directSkipUntil is pushed this far ahead (ten minutes),
     * and uploads go multipart until then.
     */
    private static final long DIRECT_SKIP_MS = 600_000L;
    /**
     * The thinking line is hidden once typing has been non-empty for this long (three minutes),
     * even if the server never clears it.
     */
    private static final long TYPING_MAX_MS = 180_000L;
    /**
     * 300 << 20 = 314,572,800 bytes. copyIn rejects a video whose reported size or copied byte
     * count goes past this.
     */
    static final long VIDEO_STAGE_MAX = 300L << 20;
    /** 这些错误换条路也没用，直接交给用户。 */
    private static final Set<String> FINAL_ERRORS = new HashSet<>(Arrays.asList("auth", "disabled",
            "muted", "muted_all", "forbidden", "too_large", "bad_file", "rate_limited", "no_space"));

    /**
     * Called on the main thread, from the delayed task posted by changed(), after any batch of
     * state updates.
     */
    interface Listener {
        void onFeedbackChanged();
    }

    /**
     * Receives null on success. On failure it receives text for the user, usually already passed
     * through textOf.
     */
    interface Done {
        void run(String error);
    }

    /**
     * One outgoing message from the moment it is queued until the server's copy shows up in the
     * inbox. Sender threads write status and progress while the main thread reads them, so most
     * fields are volatile.
     */
    static final class Pending {
        final long key;
        final String kind;
        final String text;
        final Staged staged;
        final JSONArray mentions;
        final long replyId;
        /**
         * Shown to the user as-is. percent -1 means there is no progress figure to draw.
         */
        volatile String status = "等待发送";
        volatile int percent = -1;
        volatile boolean failed;
        /**
         * Server id after success, and at least 1 even when the server returned no id.
         * settlePending drops the item once a message with this id is in the live list.
         */
        volatile long doneId;
        /**
         * firstAt and after are set once, on the first queue(): the local time and the poll cursor
         * at that moment. alreadySent uses both to limit its search.
         */
        volatile long firstAt;
        volatile long after;
        /**
         * File name actually sent for an attachment. alreadySent matches attachments by it, so it
         * stays empty for text and until upload() has chosen a name.
         */
        volatile String sentName = "";
        /**
         * Automatic resend count. Attachments stop after 3; text is instead limited by time since
         * firstAt.
         */
        volatile int attempts;
        /**
         * True while a delayed resend is scheduled. resendOne clears it before queueing, so only
         * one of the timer and resendWaiting requeues the item.
         */
        boolean waiting;
        /** 下一次发送前先核对是不是已经发出去了。 */
        volatile boolean verify;
        /**
         * Local time of a successful send.
         */
        long doneAt;
        /** 预签请求发出的时刻。 */
        volatile long presignAt;

        /**
         * key comes from pendingSeq and counts up within the process.
         */
        Pending(long key, String kind, String text, Staged staged, JSONArray mentions, long replyId) {
            this.key = key;
            this.kind = kind;
            this.text = text;
            this.staged = staged;
            this.mentions = mentions;
            this.replyId = replyId;
        }
    }

    /**
     * A picked or recorded file copied into the app's stage directory. voice > 0 marks a voice
     * message and holds its duration in ms; converted caches a transcoded video between attempts,
     * and convertFailed stops a second conversion attempt.
     */
    static final class Staged {
        final File file;
        final String name;
        final String mime;
        final boolean video;
        final int voice;
        volatile Bitmap preview;
        volatile File converted;
        volatile boolean convertFailed;

        /**
         * Image and video entries have voice 0.
         */
        Staged(File file, String name, String mime, boolean video) {
            this(file, name, mime, video, 0);
        }

        Staged(File file, String name, String mime, boolean video, int voice) {
            this.file = file;
            this.name = name;
            this.mime = mime;
            this.video = video;
            this.voice = voice;
        }

        /**
         * Builds a preview whose longest side is at most 240 px. Images go through
         * FeedbackMedia.decode with their EXIF rotation; videos use the sync frame nearest time 0.
         * Any RuntimeException or OutOfMemoryError leaves preview null instead of failing the
         * pick.
         */
        void makePreview() {
            try {
                if (!video) {
                    preview = FeedbackMedia.decode(file, 240, FeedbackMedia.exifRotation(file));
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getAbsolutePath());
                    Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        // Downscale only. A 1920×1080 frame gives 240/1920 = 0.125 and becomes
                        // 240×135, while a 200×100 frame gives scale 1 and is used unscaled.
                        float scale = Math.min(1f, 240f / Math.max(frame.getWidth(), frame.getHeight()));
                        preview = scale >= 0.999f ? frame : Bitmap.createScaledBitmap(frame,
                                Math.max(1, Math.round(frame.getWidth() * scale)),
                                Math.max(1, Math.round(frame.getHeight() * scale)), true);
                    }
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource or
                    // frame extraction throws. A failing release is ignored.
                    try {
                        retriever.release();
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
            } catch (RuntimeException | OutOfMemoryError ignored) {
            }
        }
    }

    private static Feedback instance;

    /**
     * Synchronized so only one instance is made, which means only one poll thread and one network
     * callback per process.
     */
    static synchronized Feedback get(Context context) {
        if (instance == null) instance = new Feedback(context);
        return instance;
    }

    /**
     * Application context, so the long-lived singleton does not hold on to a caller's activity.
     */
    private final Context app;
    private final Wall wall;
    private final FeedbackStore db;
    private final Api api = new Api("https://api.example/captcha-api", true);
    /**
     * Main-thread handler. Results from worker threads are posted here before they touch the
     * message lists, profile or flags.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can add or remove listeners while changed() is iterating.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Two daemon threads for one-off requests: profile saves, issues, search, history, members and
     * admin calls.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2, job -> {
        Thread thread = new Thread(job, "gtwall-feedback-io");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * One thread, so text and voice messages reach the server in the order they were queued.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "gtwall-feedback-send");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Separate single thread for images and videos, so a long upload or transcode does not hold up
     * text messages.
     */
    private final ExecutorService mediaSender = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "gtwall-feedback-media");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * One thread, so local-store deletes and writes apply in the order persist() submitted them.
     */
    private final ExecutorService dbWrites = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "gtwall-feedback-db");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Held around each rate-limited request (text post, voice upload, presign, commit), so the
     * sender and mediaSender threads never run the gap check and the request at the same time.
     */
    private final Object sendGate = new Object();
    /**
     * Monitor the poll thread sleeps on in waitFor. poke() notifies it to end a wait early.
     */
    private final Object wake = new Object();
    /**
     * The shown list, kept sorted by ascending id with no duplicates by insertInto. When detached
     * it holds a window page and the inbox sits in live.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    /**
     * Synchronized because sender threads call contains() and the progress callback checks
     * membership while the main thread adds and removes.
     */
    private final List<Pending> pending = Collections.synchronizedList(new ArrayList<>());
    /**
     * Inbox set aside while a window is shown. It is null when not detached.
     */
    private List<JSONObject> live;
    private boolean liveHasMore;
    private boolean detached;
    /**
     * Set while a notification is already scheduled, so further changed() calls in the same 40 ms
     * add no extra posts.
     */
    private boolean notifyQueued;
    private volatile boolean pageVisible;
    private volatile boolean ready;
    private boolean historyLoaded;
    private boolean hasMore = true;
    private int unread;
    private boolean atMe;
    private String error = "";
    /**
     * Token the current state belongs to. Async results compare against it and are dropped when
     * another non-empty token has taken over.
     */
    private volatile String owner = "";
    private volatile String lastPoll = "";
    private volatile int polls;
    /**
     * Bumped by reset(). Queued sends and progress callbacks compare their captured value against
     * it and stop when an account switch has happened.
     */
    private volatile int sendGeneration;
    private String lastAround = "";
    private String lastSearch = "";
    /**
     * Composer draft kept here so it outlives the page. reset() clears it.
     */
    String draftText = "";
    long draftReply;
    String draftReplyLabel = "";
    boolean draftVoice;
    final Map<String, String> draftPicked = new LinkedHashMap<>();
    private volatile boolean directUpload;
    /**
     * Local time before which uploads skip the direct path.
     */
    private volatile long directSkipUntil;
    private volatile int recallSeconds;
    /**
     * How many messages were first shown from the local store, reported in debugState.
     */
    private int shownFromLocal;
    /**
     * latest_id from the last /me. Incoming messages with an id at or below it are catch-up: they
     * are not counted as unread and system ones do not trigger refreshSoon.
     */
    private long catchUpUntil;
    /**
     * Last 20 request paths, for debugState. Guarded by locking on the deque itself.
     */
    private final ArrayDeque<String> requests = new ArrayDeque<>();
    /**
     * Member code mapped to ban end time in ms. loadMembers rebuilds it, and ban/unban edit it
     * after a successful call.
     */
    private final Map<String, Long> bans = new HashMap<>();

    /**
     * Starts the poll thread at once and keeps it running for the life of the process; it checks
     * auth() each round and idles while signed out.
     */
    private Feedback(Context context) {
        app = context.getApplicationContext();
        wall = Wall.get(app);
        db = new FeedbackStore(app);
        Thread thread = new Thread(this::pollLoop, "gtwall-feedback-poll");
        thread.setDaemon(true);
        thread.start();
        watchNetwork();
    }

    /**
     * Listens to the default network and kicks the poll only on a real change. Registration
     * failures are logged and otherwise ignored.
     */
    private void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                private Network last;
                private boolean lost;

                @Override
                public void onAvailable(Network network) {
                    // 只有真的换了网络（或者中间断过）才算一次「连接变化」。
                    boolean changed = lost || last != null && !network.equals(last);
                    last = network;
                    lost = false;
                    if (changed) kick("网络换了 / 回来了");
                }

                @Override
                public void onLost(Network network) {
                    lost = true;
                }
            });
        } catch (RuntimeException error) {
            Log.info("[反馈] 听不了网络变化：" + error);
        }
    }

    /**
     * kickAt is read by pollLoop. A request issued before the latest kick retries with no delay
     * after it fails.
     */
    private volatile int kicks;
    private volatile long kickAt;

    /** 网络变了：断开正在进行的请求，让轮询立刻重来。 */
    void kick(String why) {
        // Setting abortWhy before the disconnect makes the resulting IOException reach linkFailed
        // as an abort, which returns a zero delay and does not count as a failure.
        kicks++;
        kickAt = System.currentTimeMillis();
        noteLink("kick " + why);
        HttpURLConnection shot = inflight.get();
        if (shot != null) {
            abortWhy = why;
            // 在独立的线程里断开，不卡住网络回调。
            new Thread(shot::disconnect, "gtwall-feedback-kick").start();
        }
        // Also wakes a poll thread that is sleeping in waitFor.
        poke();
    }

    void addListener(Listener listener) {
        // addIfAbsent keeps a listener registered twice from being notified twice.
        listeners.addIfAbsent(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Coalesces notifications: the first call posts a task 40 ms ahead and later calls before it
     * runs return at once. The flag is cleared before listeners run, so a change made inside a
     * listener schedules a new pass.
     */
    private void changed() {
        if (notifyQueued) return;
        notifyQueued = true;
        main.postDelayed(() -> {
            notifyQueued = false;
            for (Listener listener : listeners) listener.onFeedbackChanged();
        }, 40L);
    }

    /**
     * An empty string means signed out or no token, and every caller treats "" that way. Otherwise
     * it returns "Wall " followed by the device id, a dot and the token.
     */
    private String auth() {
        if (!wall.loggedIn()) return "";
        String sk = wall.store.token();
        return sk.isEmpty() ? "" : "Wall " + wall.deviceId() + "." + sk;
    }

    /**
     * Going to the background records the time. On return, a request sent before backgrounding is
     * kicked if the app stayed away more than 10 s; for example, sent at T, backgrounded at T+2 s
     * and back at T+15 s gives a kick. Otherwise the poll is just woken.
     */
    void setForeground(boolean foreground) {
        this.foreground = foreground;
        if (!foreground) {
            backgroundAt = System.currentTimeMillis();
            return;
        }
        // 回到前台时，如果请求在进后台之前就发出、后台又待了 10 秒以上，那条连接多半已经死了。
        long sentAt = requestAt;
        boolean stuck = inflight.get() != null && sentAt > 0L && sentAt < backgroundAt
                && System.currentTimeMillis() - backgroundAt > 10_000L;
        if (stuck) kick("回到前台");
        else poke();
    }

    /**
     * Ends any waitFor the poll thread is in, so it starts its next round right away.
     */
    private void poke() {
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    /**
     * Showing the page clears unread, loads history the first time, and wakes the poll so it
     * leaves a 30 s background wait.
     */
    void setPageVisible(boolean visible) {
        pageVisible = visible;
        if (visible) {
            markRead();
            if (!historyLoaded) loadHistory();
            poke();
        }
        changed();
    }

    List<JSONObject> messages() {
        // Returns the live list object, not a copy, so callers see later inserts and removals.
        return messages;
    }

    List<Pending> pending() {
        return pending;
    }

    int unread() {
        // Signed-out users always see 0, even if a count is left over.
        return wall.loggedIn() ? unread : 0;
    }

    boolean atMe() {
        return atMe;
    }

    boolean ready() {
        return ready;
    }

    boolean historyLoaded() {
        return historyLoaded;
    }

    boolean hasMore() {
        return hasMore;
    }

    boolean loadingOlder() {
        return loadingOlder;
    }

    String error() {
        return error;
    }

    String errorText() {
        // Maps the error code to banner text. A "net" error shows only once slowLink() says the
        // outage has lasted, and other values are already server messages from failure(), shown
        // unchanged.
        switch (error) {
            case "":
                return "";
            case "net":
                // 一闪而过的断线不提示，断了一阵子才显示「正在重连」。
                return slowLink() ? "正在重连…" : "";
            case "auth":
                return "暂时连不上问题反馈，稍后自动重试";
            case "disabled":
                return "账号已停用";
            default:
                return error;
        }
    }

    boolean linkError() {
        // True for a network error, and also before the first /me succeeds while no other error is
        // set.
        return "net".equals(error) || error.isEmpty() && !ready;
    }

    /** 连续失败攒到这么多、或者断了这么久，才提示在重连。 */
    private static final int BANNER_FAILS = 2;
    /**
     * BANNER_MIN_MS pairs with BANNER_FAILS; BANNER_AFTER_MS alone is enough.
     */
    private static final long BANNER_MIN_MS = 1_000L;
    private static final long BANNER_AFTER_MS = 3_000L;

    /** 有没有到该提示断线的时候。 */
    boolean slowLink() {
        // downSince is set by markDown. Two failures 1.2 s into an outage give true; one failure
        // at 2 s gives false; any outage at 3 s gives true.
        long since = downSince;
        if (since <= 0L) return false;
        long down = System.currentTimeMillis() - since;
        return failStreak >= BANNER_FAILS && down >= BANNER_MIN_MS || down >= BANNER_AFTER_MS;
    }

    /**
     * Own profile. applyProfile replaces it, and role() and staff() read it.
     */
    private JSONObject profile = new JSONObject();
    /**
     * Volatile because the poll thread reads settings.version into each poll path while the main
     * thread replaces the object.
     */
    private volatile JSONObject settings = new JSONObject();
    private JSONArray members = new JSONArray();
    /**
     * Time of the last member fetch. loadMembers reuses a non-empty list for 60 s.
     */
    private long membersAt;
    private volatile long bannedUntil;

    /**
     * Replaces the own profile and copies its nickname and avatar into every loaded message that
     * is mine or has the same sender, and into the matching member entry. next must be non-null;
     * saveProfile only calls this after checking that a profile came back.
     */
    private void applyProfile(JSONObject next) {
        profile = next;
        String sender = next.optString("sender", "");
        // 当前显示的和窗口外的收件箱都要刷。
        ArrayList<JSONObject> candidates = new ArrayList<>(messages);
        if (live != null) candidates.addAll(live);
        for (JSONObject message : candidates) {
            if (message.optBoolean("mine") || sender.equals(message.optString("sender", ""))) {
                try {
                    message.put("nickname", next.optString("nickname", ""))
                            .put("avatar", next.optString("avatar", ""));
                } catch (JSONException ignored) {
                }
            }
        }
        // Reads members once into a local, since loadMembers may replace the field.
        JSONArray memberSnapshot = members;
        for (int index = 0; index < memberSnapshot.length(); index++) {
            JSONObject member = memberSnapshot.optJSONObject(index);
            if (member != null && sender.equals(member.optString("code", ""))) {
                try {
                    member.put("nickname", next.optString("nickname", ""))
                            .put("avatar", next.optString("avatar", ""));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    void saveNickname(String nickname, Done done) {
        // Length is counted in code points, so an emoji counts as one: 16 emoji pass, 17 are
        // rejected. A name that is only spaces is rejected too.
        String name = nickname.trim();
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 16) {
            done.run("昵称需为 1–16 个字");
            return;
        }
        saveProfile(name, null, done);
    }

    void saveAvatar(Uri uri, Done done) {
        saveProfile(null, uri, done);
    }

    /**
     * Works on the io pool. A nickname is posted as JSON; an avatar is decoded, turned upright,
     * cropped square, saved as JPEG and uploaded. The result is handled on the main thread and is
     * refused when the token has changed meanwhile.
     */
    private void saveProfile(String nickname, Uri avatar, Done done) {
        String token = auth();
        if (token.isEmpty()) {
            done.run("请先登录");
            return;
        }
        io.execute(() -> {
            JSONObject decoded = null;
            File avatarFile = null;
            String error;
            try {
                if (avatar == null) {
                    JSONObject body = new JSONObject().put("nickname", nickname);
                    decoded = api.post("/api/wall/chat/profile", body, token);
                } else {
                    // A bounds-only decode reads the image size without allocating pixels. The
                    // stream is opened again for each pass because a decode consumes it.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (InputStream input = app.getContentResolver().openInputStream(avatar)) {
                        BitmapFactory.decodeStream(input, null, bounds);
                    }
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("无法读取头像图片");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // Doubles the sample size until the longest side divided by it is at most
                    // 1024. A 4000 px side gives 4000, 2000, 1000, which stops at inSampleSize 4.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) {
                        options.inSampleSize *= 2;
                    }
                    Bitmap source;
                    try (InputStream input = app.getContentResolver().openInputStream(avatar)) {
                        source = BitmapFactory.decodeStream(input, null, options);
                    }
                    if (source == null) throw new IOException("无法读取头像图片");
                    // If the orientation tag cannot be read, the image stays as decoded.
                    int orientation = ExifInterface.ORIENTATION_NORMAL;
                    try (InputStream input = app.getContentResolver().openInputStream(avatar)) {
                        orientation = new ExifInterface(input).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    } catch (IOException ignored) {
                    }
                    Bitmap oriented = source;
                    Matrix matrix = new Matrix();
                    // Transpose is a 90° rotation plus a horizontal flip, and transverse is 270°
                    // plus a flip. postScale applies the flip after the rotation.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                            || orientation == ExifInterface.ORIENTATION_TRANSPOSE) {
                        matrix.setRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.setRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270
                            || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                        matrix.setRotate(270);
                    }
                    if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                            || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                            || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                        matrix.postScale(-1, 1);
                    } else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                        matrix.postScale(1, -1);
                    }
                    if (!matrix.isIdentity()) {
                        oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                                matrix, true);
                        // createBitmap can return the source itself, so the source is recycled
                        // only when a new bitmap was made.
                        if (oriented != source) source.recycle();
                    }
                    // Centre crop to a square. 1000×750 gives side 750, left 125 and top 0, and
                    // the result is scaled down to 512×512.
                    int side = Math.min(oriented.getWidth(), oriented.getHeight());
                    int left = (oriented.getWidth() - side) / 2;
                    int top = (oriented.getHeight() - side) / 2;
                    Bitmap crop = Bitmap.createBitmap(oriented, left, top, side, side);
                    // For a side of 512 or less the size is unchanged and the call may hand back
                    // crop itself. That is why the recycles below compare identities before
                    // freeing.
                    Bitmap square = Bitmap.createScaledBitmap(crop, Math.min(512, side),
                            Math.min(512, side), true);
                    // Temp file in the cache directory. The finally block deletes it whether or
                    // not the upload worked.
                    avatarFile = File.createTempFile("avatar-", ".jpg", app.getCacheDir());
                    try (FileOutputStream output = new FileOutputStream(avatarFile)) {
                        if (!square.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                            throw new IOException("头像编码失败");
                        }
                    }
                    if (square != crop) square.recycle();
                    if (crop != oriented) crop.recycle();
                    oriented.recycle();
                    decoded = api.upload("/api/wall/chat/avatar", token,
                            Collections.emptyMap(),
                            Collections.singletonList(new Api.Part("file", "avatar.jpg",
                                    "image/jpeg", avatarFile)), null);
                }
                // A success reply without a profile object is turned into an error, so
                // applyProfile is never passed null.
                error = failure(decoded);
                if (error.isEmpty() && decoded.optJSONObject("profile") == null) {
                    error = "服务器未返回资料，请重试";
                }
            } catch (IOException | JSONException | RuntimeException e) {
                error = e.getMessage() == null ? "保存失败，请重试" : e.getMessage();
            } finally {
                if (avatarFile != null) avatarFile.delete();
            }
            JSONObject saved = decoded;
            JSONObject localProfile = saved != null ? saved.optJSONObject("profile") : null;
            String result = error;
            main.post(() -> {
                // Checked on delivery: if the account changed while the request ran, the result is
                // not applied to the new account.
                if (!token.equals(auth())) {
                    done.run("账号已切换，请重新打开资料页");
                    return;
                }
                if (result.isEmpty()) {
                    applyProfile(localProfile);
                    changed();
                }
                done.run(result.isEmpty() ? null : textOf(result));
            });
        });
    }

    JSONObject profile() {
        return profile;
    }

    String role() {
        return profile.optString("role", "");
    }

    boolean staff() {
        // Owner and admin roles count as staff. Any other role, including an empty one, does not.
        String value = role();
        return "owner".equals(value) || "admin".equals(value);
    }

    String notice() {
        return settings.optString("notice", "").trim();
    }

    boolean muteAll() {
        // Mute-all holds while the flag is set and the end time is either absent (0 or less) or
        // still in the future.
        if (!settings.optBoolean("mute_all", false)) return false;
        long until = settings.optLong("mute_all_until", 0L);
        return until <= 0L || until > System.currentTimeMillis();
    }

    long muteAllUntil() {
        // 0 when mute-all is off or has run out; otherwise the end time, which may itself be 0 for
        // an open-ended mute.
        return muteAll() ? settings.optLong("mute_all_until", 0L) : 0L;
    }

    /** 自己被禁言的截止时间戳；0 是没事。 */
    long bannedUntil() {
        return bannedUntil > System.currentTimeMillis() ? bannedUntil : 0L;
    }

    /** 某个人被禁言的截止时间戳；0 是没事。 */
    long banOf(String account) {
        Long until = bans.get(account);
        return until != null && until > System.currentTimeMillis() ? until : 0L;
    }

    boolean adminMediaOnly() {
        return settings.optBoolean("admin_media_only", false);
    }

    /** 服务器允许的最长文字。 */
    int textMax() {
        return textMax;
    }

    /** 服务器开没开语音。 */
    boolean voiceOn() {
        return voiceOn;
    }

    /** 录音最长几秒，钳在 1–60。 */
    int voiceSeconds() {
        return Math.max(1, Math.min(60, voiceSeconds));
    }

    /** 撤回窗口，秒；0 是不让自己撤。 */
    int recallSeconds() {
        return recallSeconds;
    }

    /**
     * 给这条消息亮不亮「撤回」。
     * <p>
     * 群主/管理员随时能撤；自己的消息只能在撤回窗口内撤。
     */
    boolean canRecall(JSONObject message) {
        // Only text, image and file messages can be recalled. Staff can always recall; others only
        // their own messages within recallSeconds, measured on the server clock.
        String kind = message.optString("kind", "text");
        if (!"text".equals(kind) && !"image".equals(kind) && !"file".equals(kind)) return false;
        if (staff()) return true;
        // 用服务器的钟算时间。
        long ago = System.currentTimeMillis() + clockSkew - message.optLong("time", 0L);
        return message.optBoolean("mine", false) && recallSeconds > 0 && ago <= recallSeconds * 1000L;
    }

    /**
     * Server time minus local time. queue() sets it from the time of the last message the server
     * echoed back after a send.
     */
    private volatile long clockSkew;

    /**
     * Sender code of the signed-in user. Local-store reads and writes are keyed by it, and
     * persist() does nothing while it is empty.
     */
    private String account = "";

    /** 本地库按哪个账号开。 */
    String account() {
        return account;
    }

    /** 还没拿到账号时，用上次记下的。 */
    String accountHint() {
        // Before /me has run, falls back to the account saved for this token's hash by
        // rememberAccount.
        if (!account.isEmpty()) return account;
        String token = auth();
        return token.isEmpty() ? "" : savedAccount(token);
    }

    long noticeTime() {
        return settings.optLong("notice_time", 0L);
    }

    /** 在当前显示的消息里按 id 找。 */
    JSONObject find(long id) {
        return findIn(messages, id);
    }

    private static JSONObject findIn(List<JSONObject> list, long id) {
        // Walks from the newest end, since lookups are mostly for recent ids. Returns null when
        // absent.
        for (int index = list.size() - 1; index >= 0; index--) {
            if (list.get(index).optLong("id") == id) return list.get(index);
        }
        return null;
    }

    /** 进窗口模式之前的那份收件箱；没进窗口就是当前显示的这份。 */
    private List<JSONObject> liveList() {
        return detached && live != null ? live : messages;
    }

    /**
     * AI settings object from /me, or null when AI is off. setAi keeps aiOn and issuesOn in step
     * with it.
     */
    private JSONObject ai;
    private volatile boolean aiOn;
    /**
     * Set once a poll that asked for typing comes back without typing_ver. After that, ty is left
     * out of the poll until reset().
     */
    private volatile boolean tyOff;
    private JSONArray typing = new JSONArray();
    /**
     * Local time when typing went from empty to non-empty. thinking() measures TYPING_MAX_MS from
     * it.
     */
    private long typingSince;

    JSONObject ai() {
        return ai;
    }

    /** 谁是 AI。没开启 AI 就是空的。 */
    String aiSender() {
        return ai != null ? ai.optString("sender", "") : "";
    }

    String aiNickname() {
        String value = ai != null ? ai.optString("nickname", "").trim() : "";
        return value.isEmpty() ? "AI 助手" : value;
    }

    boolean isBot(JSONObject message) {
        // A role of "bot" marks a bot. Otherwise the sender is compared to the AI's sender, with
        // "code" as the fallback for member entries, which carry code instead of sender.
        if (message == null) return false;
        if ("bot".equals(message.optString("role", ""))) return true;
        String id = aiSender();
        return !id.isEmpty() && id.equals(message.optString("sender", message.optString("code", "")));
    }

    /** 时间轴上那行「正在思考…」。没有就是空串。 */
    String thinking() {
        // Uses the first typing entry's nickname, falling back to the AI's name. It returns empty
        // three minutes after typing began, even if the server never sent an empty list.
        if (ai == null || typing.length() == 0) return "";
        if (System.currentTimeMillis() - typingSince > TYPING_MAX_MS) return "";
        JSONObject item = typing.optJSONObject(0);
        String nickname = item != null ? item.optString("nickname", "").trim() : "";
        if (nickname.isEmpty()) nickname = aiNickname();
        return nickname + "正在思考…";
    }

    /** 那一行几点失效。 */
    long thinkingEnds() {
        return ai == null || typing.length() == 0 ? 0L : typingSince + TYPING_MAX_MS;
    }

    private void setAi(JSONObject value) {
        // An object without a sender counts as off. Turning AI off also clears typing, and
        // issue_counts carried in the object are merged into issueCounts.
        ai = value == null || value.optString("sender", "").isEmpty() ? null : value;
        aiOn = ai != null;
        issuesOn = ai != null && hasFeature("issues");
        if (ai == null && typing.length() > 0) typing = new JSONArray();
        JSONObject counts = ai == null ? null : ai.optJSONObject("issue_counts");
        if (counts != null) mergeCounts(counts);
    }

    boolean hasFeature(String name) {
        JSONArray features = ai == null ? null : ai.optJSONArray("features");
        if (features == null) return false;
        for (int i = 0; i < features.length(); i++) {
            if (name.equals(features.optString(i))) return true;
        }
        return false;
    }

    static final String[] QUICK = {
            "群里最近聊了什么？",
            "哪些问题解决了、哪些还没解决？",
    };

    /** 首屏快捷提问。 */
    List<String> quick() {
        // Takes the server's list trimmed, with blanks and duplicates removed, up to 8 entries.
        // The built-in prompts are used only when the server sent no array at all; an empty array
        // yields no buttons.
        List<String> out = new ArrayList<>();
        if (ai == null) return out;
        JSONArray actions = ai.optJSONArray("quick");
        if (actions != null) {
            for (int i = 0; i < actions.length() && out.size() < 8; i++) {
                String text = actions.optString(i, "").trim();
                if (!text.isEmpty() && !out.contains(text)) out.add(text);
            }
        }
        // 服务器没给快捷提问时用默认的。
        if (actions == null) Collections.addAll(out, QUICK);
        return out;
    }

    /**
     * issueVer is the last issue version seen, sent as iv. ivOff is set when a poll carrying iv
     * gets no issue_ver back, and stops iv until reset.
     */
    private volatile boolean issuesOn;
    private volatile long issueVer;
    private volatile boolean ivOff;
    /**
     * Issue status mapped to count. Keys are only added or overwritten, never removed, until
     * reset() replaces the object.
     */
    private JSONObject issueCounts = new JSONObject();

    boolean issuesOn() {
        return issuesOn;
    }

    /** 某个状态下面有多少条问题；-1 是还不知道，不是没有。 */
    int issueCount(String key) {
        return issueCounts.has(key) ? issueCounts.optInt(key, 0) : -1;
    }

    /** 合并计数，返回有没有变。 */
    private boolean mergeCounts(JSONObject incoming) {
        // {open:3} merged with {open:3, done:1} reports a change because done is new, and leaves
        // {open:3, done:1}. Keys missing from incoming keep their old values.
        boolean changed = false;
        Iterator<String> keys = incoming.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                int value = incoming.optInt(key, 0);
                if (!issueCounts.has(key) || issueCounts.optInt(key, 0) != value) changed = true;
                issueCounts.put(key, value);
            }
        } catch (JSONException ignored) {
        }
        return changed;
    }

    JSONObject cachedIssue(long id) {
        // Ids of 0 or below never match.
        return id > 0L ? issueCache.get(id) : null;
    }

    /**
     * Issue id mapped to the newest copy seen. applyIssue refuses copies with a lower ver.
     */
    private final Map<Long, JSONObject> issueCache = new HashMap<>();
    /** 本次会话见过的问题更新，序号递增，只留最近 300 条。 */
    private final ArrayDeque<IssueEvent> issueEvents = new ArrayDeque<>();
    private long issueEventSeq;
    /**
     * Counter exposed through issueReloads(). It is bumped when a poll reports more issues than it
     * carried, and on reset().
     */
    private int issueReloads;

    List<IssueEvent> issueEventsAfter(long seq) {
        // Returns events with a sequence above seq, oldest first. Events trimmed past the 300 cap
        // are simply not returned.
        List<IssueEvent> out = new ArrayList<>();
        for (IssueEvent event : issueEvents) {
            if (event.seq > seq) out.add(event);
        }
        return out;
    }

    long issueEventSeq() {
        return issueEventSeq;
    }

    int issueReloads() {
        return issueReloads;
    }

    /** 时间轴卡片上用的问题摘要。 */
    static JSONObject issueSummary(JSONObject issue) {
        // Always the same six keys with defaults. applyIssue compares summaries as strings, so a
        // fixed key order keeps equal issues equal.
        JSONObject out = new JSONObject();
        try {
            out.put("id", issue.optLong("id"));
            out.put("status", issue.optString("status", "open"));
            out.put("title", issue.optString("title", ""));
            out.put("count", issue.optInt("count", 0));
            out.put("version", issue.optString("version", ""));
            out.put("fix_platform", issue.optString("fix_platform", ""));
        } catch (JSONException ignored) {
        }
        return out;
    }

    /** 记住这条问题；refresh 时再就地刷新挂着它的消息。返回假 = 比缓存里的旧。 */
    private boolean applyIssue(JSONObject issue, boolean refresh) {
        // With refresh, each message listed in msg_ids gets the current summary, and messages that
        // carried this issue but are no longer listed lose it. Only inbox changes are written to
        // the local store.
        long id = issue == null ? 0L : issue.optLong("id", 0L);
        if (id <= 0L) return false;
        JSONObject old = issueCache.get(id);
        // Only a strictly lower ver is refused. An equal ver replaces the cached copy.
        if (old != null && old.optLong("ver", 0L) > issue.optLong("ver", 0L)) return false;
        issueCache.put(id, issue);
        if (!refresh) return true;
        JSONArray carried = issue.optJSONArray("msg_ids");
        Set<Long> carriers = new HashSet<>();
        long earliest = Long.MAX_VALUE;
        if (carried != null) {
            for (int i = 0; i < carried.length(); i++) {
                long msgId = carried.optLong(i, 0L);
                if (msgId > 0L) {
                    carriers.add(msgId);
                    earliest = Math.min(earliest, msgId);
                }
            }
        }
        // 列表可能被截断：早于最小 id 的消息不知道还挂不挂着，不能摘。
        boolean windowed = carried != null && carried.length() >= 200;
        JSONObject mini = issueSummary(issue);
        ArrayList<JSONObject> touched = new ArrayList<>();
        // 同一条消息可能同时在时间轴和收件箱里；刷新只做一次。
        Set<JSONObject> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<List<JSONObject>> scopes = new ArrayList<>();
        scopes.add(messages);
        if (detached && live != null) scopes.add(live);
        for (List<JSONObject> scope : scopes) {
            // True only for the inbox: messages when not detached, live when detached. Window-only
            // edits are not persisted.
            boolean render = scope == liveList();
            for (JSONObject message : scope) {
                if (!seen.add(message)) continue;
                long msgId = message.optLong("id");
                JSONObject existing = message.optJSONObject("issue");
                try {
                    if (carriers.contains(msgId)) {
                        if (existing != null && existing.toString().equals(mini.toString())) continue;
                        // Each message gets its own copy of the summary, so editing one message's
                        // issue in place does not change the others.
                        message.put("issue", new JSONObject(mini.toString()));
                    } else if (existing != null && existing.optLong("id") == id) {
                        if (windowed && msgId < earliest) continue;
                        message.remove("issue");
                    } else continue;
                } catch (JSONException ignored) {
                    continue;
                }
                // 只把收件箱里的改动写进本地库。
                if (render) touched.add(message);
            }
        }
        // Copies are made on this thread before persist hands them to dbWrites, so the writer
        // never sees these objects change under it.
        ArrayList<JSONObject> copies = new ArrayList<>();
        for (JSONObject message : touched) {
            try {
                copies.add(new JSONObject(message.toString()));
            } catch (JSONException ignored) {
            }
        }
        persist(copies, null);
        return true;
    }

    private int issuePolls;

    private void polledIssues(JSONArray items, boolean rawMore) {
        // Does nothing when there are no items and no more flag. Otherwise each item updates the
        // cache and tagged messages, is added to the 300-entry event log, and lands in a debug
        // string such as "12:open,15:done more".
        int count = items == null ? 0 : items.length();
        if (count == 0 && !rawMore) return;
        issuePolls++;
        StringBuilder seen = new StringBuilder();
        for (int index = 0; index < count; index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            applyIssue(item, true);
            issueEvents.addLast(new IssueEvent(++issueEventSeq, item));
            while (issueEvents.size() > 300) issueEvents.removeFirst();
            if (seen.length() > 0) seen.append(',');
            seen.append(item.optLong("id")).append(':').append(item.optString("status"));
        }
        if (rawMore) issueReloads++;
        lastIssues = seen + (rawMore ? " more" : "");
        refreshCountsSoon();
        changed();
    }

    private String lastIssues = "";

    private boolean countsQueued;

    /** 过一会儿重新拉一次问题计数。 */
    private void refreshCountsSoon() {
        // Debounced by 1.2 s and runs only while issues are on and the user is staff or the page
        // is visible. It fetches a one-item list just for its counts, which are merged only if the
        // token is still the owner.
        if (countsQueued || !issuesOn) return;
        if (!staff() && !pageVisible) return;
        countsQueued = true;
        main.postDelayed(() -> {
            countsQueued = false;
            String token = auth();
            if (token.isEmpty() || !issuesOn) return;
            io.execute(() -> {
                JSONObject reply;
                try {
                    reply = api.get("/api/wall/chat/issues?status=active&limit=1", token);
                } catch (IOException ignored) {
                    return;
                }
                JSONObject gained = failure(reply).isEmpty() ? reply.optJSONObject("counts") : null;
                if (gained == null) return;
                main.post(() -> {
                    if (token.equals(owner) && mergeCounts(gained)) changed();
                });
            });
        }, 1_200L);
    }

    private void saveIssueVer(long version) {
        // Saved as "account|version" so another account on the same device never reuses it. A
        // version of 0 is kept in memory but not saved.
        issueVer = version;
        if (!account.isEmpty() && version > 0L) {
            wall.store.put("feedbackIssueVer", account + "|" + version);
        }
    }

    private long savedIssueVer(String sender) {
        // Split at the first '|'. It returns 0 when the record is missing, belongs to another
        // sender, or its number does not parse.
        String record = wall.store.str("feedbackIssueVer", "");
        int split = record.indexOf('|');
        if (split <= 0 || !record.substring(0, split).equals(sender)) return 0L;
        try {
            return Long.parseLong(record.substring(split + 1));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    void issues(String status, boolean mine, String query, long before, IssueList done) {
        // The search text is trimmed and cut to 50 chars. before pages back from an issue id; the
        // page size is 30.
        String q = query == null ? "" : query.trim();
        if (q.length() > 50) q = q.substring(0, 50);
        String path = "/api/wall/chat/issues?status=" + Api.q(status)
                + (mine ? "&mine=1" : "") + (q.isEmpty() ? "" : "&q=" + Api.q(q))
                + (before > 0 ? "&before=" + before : "") + "&limit=30";
        // On error the callback gets an empty list and more=false. Issues in a successful reply
        // update the cache without touching messages.
        issueGet(path, (error, reply) -> {
            if (error != null) {
                done.done(error, new ArrayList<>(), false);
                return;
            }
            JSONObject gained = reply.optJSONObject("counts");
            if (gained != null) mergeCounts(gained);
            List<JSONObject> out = new ArrayList<>();
            JSONArray items = reply.optJSONArray("issues");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject issue = items.optJSONObject(i);
                    if (issue == null) continue;
                    applyIssue(issue, false);
                    out.add(issue);
                }
            }
            done.done(null, out, reply.optBoolean("more", false));
            changed();
        });
    }

    void issue(long id, IssueDetail done) {
        // A missing issue object is reported as "no such issue" even when the request itself
        // worked.
        String path = "/api/wall/chat/issues?id=" + id;
        issueGet(path, (error, reply) -> {
            JSONObject issue = reply == null ? null : reply.optJSONObject("issue");
            if (error != null || issue == null) {
                done.done(error == null ? "没有这个问题" : error, null, null, null);
                return;
            }
            applyIssue(issue, false);
            JSONArray links = reply.optJSONArray("links");
            done.done(null, issue, links == null ? new JSONArray() : links, reply.optJSONObject("answer"));
        });
    }

    /** 问题接口共用的 GET。 */
    private void issueGet(String path, Got done) {
        // Shared GET for issue endpoints. One retry after 300 ms on rate_limited; the result is
        // delivered on the main thread unless a different non-empty owner took over.
        String token = auth();
        if (token.isEmpty()) {
            done.got(textOf("auth"), null);
            return;
        }
        io.execute(() -> {
            JSONObject reply = null;
            String error = "net";
            try {
                try {
                    reply = api.get(path, token);
                    error = issueFailure(reply);
                } catch (IOException ignored) {
                    error = "net";
                }
                // 限流就等 300ms 再试一次。
                if ("rate_limited".equals(reply != null ? reply.optString("error", "") : "")) {
                    Thread.sleep(300L);
                    reply = api.get(path, token);
                    error = issueFailure(reply);
                }
            } catch (IOException ignored) {
                error = "net";
            } catch (InterruptedException cancelled) {
                return;
            }
            JSONObject owned = reply;
            String result = error;
            main.post(() -> {
                if (!token.equals(owner) && !owner.isEmpty()) return;
                done.got(result.isEmpty() ? null : textOf(result), owned);
            });
        });
    }

    /** 自己认识的错误码翻中文；别的留给通用词条。 */
    private static String issueFailure(JSONObject reply) {
        // A message sent by the server takes precedence. Known codes without a message get local
        // text; other codes go through failure() unchanged.
        String error = failure(reply);
        if (error.isEmpty() || reply == null) return error;
        String code = reply.optString("error", "");
        if (!reply.optString("message", "").isEmpty()) return error;
        switch (code) {
            case "forbidden":
                return "只有群主和管理员能改问题记录";
            case "not_found":
                return "没有这个问题或消息";
            case "bad_request":
                return "填的不对";
            case "rate_limited":
                return "操作太快了，稍等一下";
            case "disabled_feature":
                return "问题记录没有开";
            default:
                return error;
        }
    }

    void issueCreate(long messageId, String title, IssueDone done) {
        // A title is optional. It is trimmed and cut to 40 chars; an empty one is left out so the
        // server picks its own.
        JSONObject body = json("msg_id", messageId, null, null);
        String value = title == null ? "" : title.trim();
        try {
            if (!value.isEmpty()) {
                body.put("title", value.length() > 40 ? value.substring(0, 40) : value);
            }
        } catch (JSONException ignored) {
        }
        issuePost("/api/wall/chat/issues/create", body, done);
    }

    void issueUpdate(long id, JSONObject fields, IssueDone done) {
        JSONObject body;
        try {
            // Works on a copy, so the caller's fields object is not changed by adding id.
            body = new JSONObject(fields.toString()).put("id", id);
        } catch (JSONException error) {
            done.done("填的不对", "", null);
            return;
        }
        issuePost("/api/wall/chat/issues/update", body, done);
    }

    void issueLink(long id, long messageId, IssueDone done) {
        issuePost("/api/wall/chat/issues/link", json("id", id, "msg_id", messageId), done);
    }

    /** 创建、改项、挂消息共用。带回来的问题先更新缓存和时间轴。 */
    private void issuePost(String path, JSONObject body, IssueDone done) {
        // An issue object in the reply is applied to the cache and messages even when the reply
        // also carries an error.
        String token = auth();
        if (token.isEmpty()) {
            done.done(textOf("auth"), "", null);
            return;
        }
        io.execute(() -> {
            JSONObject reply = null;
            String error = "net";
            try {
                reply = api.post(path, body, token);
                error = issueFailure(reply);
            } catch (IOException ignored) {
                error = "net";
            }
            JSONObject owned = reply;
            String result = error;
            main.post(() -> {
                JSONObject issue = owned == null ? null : owned.optJSONObject("issue");
                if (issue != null) {
                    applyIssue(issue, true);
                    changed();
                }
                // Counts are refreshed only after a success.
                if (result.isEmpty()) refreshCountsSoon();
                done.done(result.isEmpty() ? null : textOf(result),
                        owned == null ? "" : owned.optString("error", ""), issue);
            });
        });
    }

    /**
     * Last typing version from a poll, sent back as ty so the server can hold the poll until
     * typing changes.
     */
    private volatile long typingVer;

    private void setTyping(JSONArray entries) {
        // A null list means nobody is typing. Equal content compared as strings is ignored, so no
        // notification is sent for a repeat.
        JSONArray next = entries == null ? new JSONArray() : entries;
        if (next.toString().equals(typing.toString())) return;
        if (next.length() > 0 && typing.length() == 0) typingSince = System.currentTimeMillis();
        typing = next;
        changed();
    }

    /** AI 的回复到了，擦掉对应的「正在思考」。 */
    private void answered(JSONObject message) {
        // Typing [{reply_to:5},{reply_to:7}] and a bot reply quoting 5 leaves [{reply_to:7}]. With
        // one entry and a reply that quotes nothing, the line is cleared; with one entry and a
        // quote that matches nothing, it stays.
        if (typing.length() == 0 || !isBot(message)) return;
        JSONObject quoted = message.optJSONObject("reply");
        long replyId = quoted == null ? 0L : quoted.optLong("id", 0L);
        JSONArray kept = new JSONArray();
        for (int index = 0; index < typing.length(); index++) {
            JSONObject item = typing.optJSONObject(index);
            if (item == null) continue;
            // 能配上引用的只擦恰好那个问题。
            if (replyId > 0L && item.optLong("reply_to", -1L) == replyId) continue;
            kept.put(item);
        }
        // 配不上引用、又只剩一条时整个擦掉。
        setTyping(kept.length() == typing.length() && typing.length() == 1 && replyId <= 0L
                ? new JSONArray() : kept);
    }

    boolean detached() {
        return detached;
    }

    /**
     * Puts the saved inbox back in place of the window, restoring its hasMore and dropping any
     * older-page load in progress.
     */
    void backToLatest() {
        if (!detached) return;
        messages.clear();
        if (live != null) messages.addAll(live);
        hasMore = liveHasMore;
        live = null;
        detached = false;
        loadingOlder = false;
        settlePending();
        changed();
    }

    void around(long id, Around done) {
        // An id already in the shown list needs no request, so done is told found=true at once.
        if (find(id) != null) {
            done.done(null, true);
            return;
        }
        String token = auth();
        if (token.isEmpty()) {
            done.done(textOf("auth"), false);
            return;
        }
        // Requests 50 messages around the id on the io pool and builds a window from them on the
        // main thread, unless the owner changed.
        io.execute(() -> {
            JSONObject reply = null;
            String error = "net";
            String path = "/api/wall/chat/messages?around=" + id + "&limit=50";
            try {
                logRequest(path);
                reply = api.get(path, token);
                error = failure(reply);
            } catch (IOException ignored) {
            }
            JSONObject owned = reply;
            String result = error;
            main.post(() -> {
                if (!token.equals(owner) && !owner.isEmpty()) return;
                if (!result.isEmpty()) {
                    lastAround = id + " " + result;
                    done.done(textOf(result), false);
                    return;
                }
                // 没有 more_before 的是不认识 around 的老服务器。
                if (!owned.has("more_before")) {
                    lastAround = id + " old";
                    // For servers without around support, found is true only if the id was already
                    // loaded in the shown or inbox list.
                    done.done(null, find(id) != null || findIn(liveList(), id) != null);
                    return;
                }
                JSONArray page = owned.optJSONArray("messages");
                if (page == null || page.length() == 0) {
                    lastAround = id + " empty";
                    done.done(null, false);
                    return;
                }
                enterWindow(page, owned.optBoolean("more_before", false), owned.optBoolean("more_after", false));
                lastAround = id + " ok " + (detached ? "detached" : "tail");
                done.done(null, true);
                changed();
            });
        });
    }

    /** 换成以 page 为内容的窗口。收件箱不动。 */
    private void enterWindow(JSONArray page, boolean moreBefore, boolean moreAfter) {
        // The inbox is set aside only on the first entry. Moving from one window to another keeps
        // the original inbox.
        if (!detached) {
            live = new ArrayList<>(messages);
            liveHasMore = hasMore;
        }
        // Delete records in the page are skipped, since a window only shows messages.
        messages.clear();
        for (int i = 0; i < page.length(); i++) {
            JSONObject item = page.optJSONObject(i);
            if (item != null && !"delete".equals(item.optString("kind"))) insertInto(messages, item);
        }
        hasMore = moreBefore;
        loadingOlder = false;
        detached = true;
        // 窗口后面没有更新的了：和收件箱接上，退出窗口模式。
        if (!moreAfter && !messages.isEmpty() && live != null) {
            long leftEdge = messages.get(0).optLong("id");
            for (JSONObject item : live) {
                if (item.optLong("id") >= leftEdge) insertInto(messages, item);
            }
            live = null;
            detached = false;
        }
        // A pending item whose id came in with the page can now be settled.
        settlePending();
    }

    /** 在全部历史里搜消息；服务器不支持搜索时退回搜已加载的。 */
    void search(String raw, long before, Found done) {
        // An empty query returns no results and no error without any request.
        String q = raw == null ? "" : raw.trim();
        if (q.isEmpty()) {
            done.done(null, new ArrayList<>(), false, false);
            return;
        }
        if (q.length() > 50) q = q.substring(0, 50);
        final String word = q;
        String token = auth();
        String path = "/api/wall/chat/search?q=" + Api.q(word)
                + (before > 0 ? "&before=" + before : "") + "&limit=30";
        io.execute(() -> {
            JSONObject reply = null;
            String error;
            boolean unsupported;
            try {
                int attempt = 0;
                // One retry after 700 ms on rate_limited; the second reply is used as-is. Not
                // found, or a message saying the endpoint is missing, marks search as unsupported.
                while (true) {
                    reply = api.get(path, token);
                    error = failure(reply);
                    String code = reply.optString("error", "");
                    String message = reply.optString("message", "").toLowerCase(Locale.ROOT);
                    unsupported = !error.isEmpty() && ("not_found".equals(code)
                            || message.contains("没有这个接口") || message.contains("not found")
                            || message.contains("404"));
                    if (!"rate_limited".equals(code) || attempt != 0) break;
                    Thread.sleep(700L);
                    attempt++;
                }
            } catch (IOException cut) {
                // 服务器不认识这个接口时退回本地搜。
                String text = String.valueOf(cut.getMessage());
                // Unsupported also covers an HTTP 404 or 405 failure whose exception message
                // starts that way.
                unsupported = text.startsWith("HTTP 404") || text.startsWith("HTTP 405");
                error = "net";
            } catch (InterruptedException cancelled) {
                return;
            }
            JSONObject owned = reply;
            String result = error;
            boolean local = unsupported;
            main.post(() -> {
                lastSearch = word + (local ? " local" : result.isEmpty() ? " ok" : " " + result);
                if (local) {
                    // The local fallback answers only the first page; with before set it returns
                    // an empty list, since local paging is not offered.
                    done.done(null, before > 0 ? new ArrayList<>() : searchLoaded(word), false, true);
                    return;
                }
                if (!result.isEmpty()) {
                    done.done(textOf(result), new ArrayList<>(), false, false);
                    return;
                }
                List<JSONObject> out = new ArrayList<>();
                JSONArray items = owned.optJSONArray("messages");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) out.add(item);
                    }
                }
                done.done(null, out, owned.optBoolean("more", false), false);
            });
        });
    }

    private List<JSONObject> searchLoaded(String word) {
        // Scans the inbox from newest to oldest, matching case-insensitively in the root locale,
        // and stops at 200 hits.
        String needle = word.toLowerCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> source = liveList();
        for (int i = source.size() - 1; i >= 0 && out.size() < 200; i--) {
            JSONObject item = source.get(i);
            if (searchable(item).toLowerCase(Locale.ROOT).contains(needle)) out.add(item);
        }
        return out;
    }

    static String searchable(JSONObject item) {
        // Text messages search their text; image and file messages search the file name, or the
        // text when there is no file object; other kinds never match.
        String kind = item.optString("kind", "text");
        if ("text".equals(kind)) return item.optString("text", "");
        if (!"image".equals(kind) && !"file".equals(kind)) return "";
        JSONObject file = item.optJSONObject("file");
        return file == null ? item.optString("text", "") : file.optString("name", "");
    }

    interface Found {
        void done(String error, List<JSONObject> messages, boolean more, boolean local);
    }

    private interface Got {
        void got(String error, JSONObject reply);
    }

    interface IssueList {
        void done(String error, List<JSONObject> issues, boolean more);
    }

    interface IssueDetail {
        void done(String error, JSONObject issue, JSONArray links, JSONObject stand);
    }

    interface IssueDone {
        void done(String error, String code, JSONObject issue);
    }

    /**
     * One issue update seen in a poll, with a sequence number that grows within the session.
     */
    static final class IssueEvent {
        final long seq;
        final JSONObject issue;

        IssueEvent(long seq, JSONObject issue) {
            this.seq = seq;
            this.issue = issue;
        }
    }

    /**
     * Last 10 upload routes taken, plus a counter, both guarded by the deque and read by
     * debugState.
     */
    private final ArrayDeque<String> uploadPaths = new ArrayDeque<>();
    private volatile int uploadSeq;

    /**
     * Runs forever on its own thread: idles while backgrounded or signed out, resets state when
     * the token changes, runs /me until ready, then polls messages after cursor. Each reply is
     * applied on the main thread before the next round, and failures back off through linkFailed.
     */
    private void pollLoop() {
        while (true) {
            String token;
            try {
                token = auth();
                if (!foreground || token.isEmpty()) {
                    // Signing out posts reset() once there is an owner to clear, and drops any
                    // outage state so no banner shows while idle.
                    if (token.isEmpty() && !owner.isEmpty()) main.post(this::reset);
                    if (failStreak > 0 || downSince > 0L) linkUp(false);
                    waitFor(token.isEmpty() ? 3_000L : 30_000L);
                    continue;
                }
                // A new token resets state on the main thread and adopts the token as owner.
                // runOnMain blocks until that is done, so later results in this round belong to
                // the new account.
                if (!token.equals(owner)) {
                    String next = token;
                    runOnMain(() -> {
                        reset();
                        owner = next;
                    });
                }
                if (!ready) {
                    // 还没拿到 /me 就按断线算，成功后再清掉。
                    if (downSince == 0L) markDown();
                    beginRequest();
                    JSONObject me = api.poll("/api/wall/chat/me?os=android&ver=" + Api.q("1.15.47"), token,
                            QUICK_READ_MS, CONNECT_MS, inflight, true);
                    String meError = failure(me);
                    // A /me error is a server answer, not a link failure: the link is marked up,
                    // the error shown, and the loop waits failWait before trying /me again.
                    if (!meError.isEmpty()) {
                        linkUp(true);
                        fail(meError);
                        waitFor(failWait(meError));
                        continue;
                    }
                    long latest = me.optLong("latest_id", -1L);
                    // Without latest_id the first page is fetched now, so the cursor has a base to
                    // poll after.
                    if (latest < 0L) {
                        // 服务器没给 latest_id：先拉首屏，后续才有 after 基线。
                        logRequest("/api/wall/chat/messages");
                        JSONObject history = api.get("/api/wall/chat/messages", token);
                        if (!failure(history).isEmpty()) throw new IOException(failure(history));
                        latest = history.optLong("latest_id", maxId(history.optJSONArray("messages")));
                        JSONArray historyMessages = history.optJSONArray("messages");
                        runOnMain(() -> {
                            mergeHistory(historyMessages);
                            historyLoaded = true;
                        });
                    }
                    JSONObject meProfile = me.optJSONObject("profile");
                    String sender = meProfile == null ? "" : meProfile.optString("sender", "");
                    List<JSONObject> local = Collections.emptyList();
                    long localMax = 0L;
                    boolean wiped = false;
                    if (!sender.isEmpty()) {
                        localMax = db.maxId(sender);
                        // 服务器最新比本地还旧、或者差得太远：本地记录作废。
                        if (localMax > 0L && latest >= 0L && (latest < localMax || latest - localMax > 2_000L)) {
                            Log.info("[反馈] 本地记录作废（本地到 " + localMax + "，服务端最新 " + latest + "）");
                            db.clear(sender);
                            wiped = true;
                            localMax = 0L;
                        }
                        if (localMax > 0L) local = db.latest(sender, 50);
                    }
                    // Locals copied into final variables for the task below.
                    JSONObject secondMe = me;
                    long firstLatest = latest;
                    String firstSender = sender;
                    List<JSONObject> firstLocal = local;
                    long finalLocalMax = localMax;
                    boolean shouldWipe = wiped;
                    // processPoll() must finish before linkUp(true). Resends started there then see
                    // ready state and the new cursor.
                    runOnMain(new FeedbackPollTask(this, secondMe, firstLatest, firstSender, firstLocal, finalLocalMax, shouldWipe));
                    linkUp(true);
                }
                // Flags and versions are read before the request so the idle check after it can
                // tell whether anything moved.
                boolean wantTy = aiOn && !tyOff;
                long seenTypingVer = typingVer;
                boolean wantIv = issuesOn && !ivOff;
                long seenIssueVer = issueVer;
                // 连接刚出过问题就不挂长轮询，用短超时尽快确认连上。
                boolean recent = failStreak > 0 || downSince > 0L;
                // Example path: "...messages?after=905&wait=1&v=3&ty=7&iv=12". wait=1 is dropped
                // right after a failure, so the quick poll returns at once.
                String path = "/api/wall/chat/messages?after=" + cursor + (recent ? "" : "&wait=1")
                        + "&v=" + settings.optLong("version", 0L)
                        + (wantTy ? "&ty=" + seenTypingVer : "")
                        + (wantIv ? "&iv=" + seenIssueVer : "");
                logRequest(path);
                long requestStartedAt = beginRequest();
                JSONObject reply = api.poll(path, token, recent ? QUICK_READ_MS : POLL_READ_MS, CONNECT_MS,
                        inflight, foreground);
                // Any reply, even an error, proves the link works, so the outage state is cleared
                // here.
                polls++;
                linkUp(true);
                String error = failure(reply);
                if (!error.isEmpty()) {
                    lastPoll = error;
                    fail(error);
                    waitFor(failWait(error));
                    continue;
                }
                lastPoll = "ok";
                // The token changed while this poll ran, so its reply is not applied.
                if (!token.equals(owner)) continue;
                JSONArray messages = reply.optJSONArray("messages");
                JSONObject nextSettings = reply.optJSONObject("settings");
                boolean hadTyping = reply.has("typing_ver");
                JSONArray polledTyping = reply.optJSONArray("typing");
                // A reply without typing_ver, when ty was sent, means no typing support and turns
                // ty off.
                if (hadTyping) typingVer = reply.optLong("typing_ver", 0L);
                else if (wantTy) tyOff = true;
                boolean hadIssues = reply.has("issue_ver");
                long newIssueVer = reply.optLong("issue_ver", 0L);
                // 服务器不回 issue_ver 就是不支持，别再带 iv。
                if (!hadIssues && wantIv) ivOff = true;
                JSONArray issueItems = reply.optJSONArray("issues");
                boolean issuesMore = reply.optBoolean("issues_more", false);
                runOnMain(new FeedbackPollBatchTask(this, nextSettings, hadTyping, polledTyping, messages, issueItems,
                        issuesMore, hadIssues, newIssueVer));
                // 长轮询立刻空着回来、版本也没变：歇一秒，别空转。
                if (!recent && (wantTy || wantIv) && System.currentTimeMillis() - requestStartedAt < 300L
                        && (messages == null || messages.length() == 0)
                        && typingVer == seenTypingVer && issueVer == seenIssueVer) {
                    waitFor(1_000L);
                }
            } catch (InterruptedException cancelled) {
                // Only runOnMain throws InterruptedException here; the thread then ends.
                return;
            } catch (IOException | RuntimeException e) {
                lastPoll = String.valueOf(e.getMessage());
                // linkFailed may mark the outage and returns the delay before the next try.
                long delay = linkFailed(e);
                // 请求发出后又被 kick 过，就马上重来。
                if (delay > 0L && kickAt >= requestAt) delay = 0L;
                // A zero delay, used for aborts and kicks, retries at once.
                if (delay > 0L) waitFor(delay);
            }
        }
    }

    /**
     * lastOutageMs is the length of the last outage; requestAt is the start time of the current
     * poll request; foreground gates polling.
     */
    private volatile long lastOutageMs;
    private volatile long lastSendAt;
    private volatile long backgroundAt;
    private volatile long requestAt;
    private volatile boolean foreground = true;

    /**
     * Clears a stale abort reason, so only a kick during this request makes its failure count as
     * an abort.
     */
    private long beginRequest() {
        abortWhy = null;
        return requestAt = System.currentTimeMillis();
    }

    /**
     * failStreak counts failed polls since the last success; downSince is the outage start time or
     * 0; resends counts automatic send retries.
     */
    private volatile int failStreak;
    private volatile long downSince;
    private volatile int resends;

    private void markDown() {
        // Schedules two redraws just after each banner threshold, so slowLink() is checked again
        // even if nothing else changes.
        downSince = System.currentTimeMillis();
        noteLink("down");
        // 到了该提示的时间点各刷新一次。
        main.postDelayed(this::changed, BANNER_MIN_MS + 50L);
        main.postDelayed(this::changed, BANNER_AFTER_MS + 50L);
    }

    private volatile int cuts;
    /** 自己踢断的请求会以 IOException 落到 catch 里，这里记着原因。 */
    private volatile String abortWhy;

    private long linkFailed(Exception error) {
        // Returns the delay in ms before the next poll. Aborts give 0, mid-stream cuts give a
        // jitter, and other failures grow failStreak and back off through RETRY_MS.
        long ran = System.currentTimeMillis() - requestAt;
        String killed = abortWhy;
        abortWhy = null;
        if (killed != null) {
            noteLink("aborted " + killed);
            return 0L;
        }
        // 请求跑了一阵子才断、之前一切正常：多半是中途断掉的连接，马上重连，不算失败。
        if (ran >= CUT_AFTER_MS
                && error instanceof IOException
                && !(error instanceof SocketTimeoutException)
                && !(error instanceof UnknownHostException)
                && !(error instanceof ConnectException)
                && !(error instanceof NoRouteToHostException)
                && failStreak == 0) {
            cuts++;
            noteLink("cut " + ran + "ms " + error.getMessage());
            return jitter();
        }
        int streak = ++failStreak;
        if (downSince == 0L) markDown();
        noteLink("fail " + streak + " " + error.getClass().getSimpleName() + " " + error.getMessage());
        main.post(() -> {
            // Logs only on the first change to "net", so a long outage does not log on every
            // retry.
            if (!"net".equals(this.error)) Log.info("[反馈] 连不上：" + error.getMessage());
            this.error = "net";
            changed();
        });
        // Streak 4 picks 2,000 ms and returns 1,600–2,400. Streak 6 or more picks 8,000 and
        // returns 6,400–9,600. Streak 1 picks 0 and returns a jitter.
        long base = RETRY_MS[Math.min(streak - 1, RETRY_MS.length - 1)];
        return base == 0L ? jitter() : Math.round(base * (0.8 + Math.random() * 0.4));
    }

    /**
     * 1–250 ms, so retries after many devices lose the link together do not all land at once.
     */
    private static long jitter() {
        return 1L + (long) (Math.random() * 250L);
    }

    private void linkUp(boolean restore) {
        // Clears outage state. If the link was down, the "net" error is cleared on the main
        // thread; with restore, the outage length is logged and sends waiting for a retry go out
        // now.
        long was = downSince;
        boolean wasDown = failStreak > 0 || was > 0L;
        failStreak = 0;
        downSince = 0L;
        if (!wasDown) return;
        if (restore) {
            if (was > 0L) lastOutageMs = System.currentTimeMillis() - was;
            noteLink("up " + lastOutageMs + "ms");
        }
        main.post(() -> {
            if ("net".equals(error)) error = "";
            changed();
            if (restore) resendWaiting();
        });
    }

    /** 最近 30 条连接事件，给调试看。 */
    private final ArrayDeque<String> linkEvents = new ArrayDeque<>();

    /**
     * Keeps the last 30 events with their local time. Synchronized because the poll thread, kick
     * and network callback all write here.
     */
    private void noteLink(String event) {
        synchronized (linkEvents) {
            linkEvents.addLast(System.currentTimeMillis() + " " + event);
            while (linkEvents.size() > 30) linkEvents.removeFirst();
        }
    }

    /**
     * Sleeps up to ms or until poke(). An interrupt is swallowed, so the loop just goes on.
     */
    private void waitFor(long ms) {
        synchronized (wake) {
            try {
                wake.wait(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Blocks the caller until the task has run on the main thread. The poll loop relies on this
     * order, for example reset() finishing before new data arrives.
     */
    private void runOnMain(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        main.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    /**
     * A null body means "net", and a body without success counts as success. auth and disabled
     * stay codes so callers can act on them; otherwise the server message wins, then the code,
     * then a generic text.
     */
    private static String failure(JSONObject body) {
        if (body == null) return "net";
        if (body.optBoolean("success", true)) return "";
        String error = body.optString("error", "");
        return "auth".equals(error) || "disabled".equals(error) ? error :
                !body.optString("message", "").isEmpty() ? body.optString("message") :
                        error.isEmpty() ? "服务暂时不可用" : error;
    }

    private long failWait(String error) {
        // A visible page retries every 10 s; otherwise auth waits 30 s, disabled 60 s, and
        // anything else 15 s.
        if (pageVisible) return 10_000L;
        return "auth".equals(error) ? 30_000L : "disabled".equals(error) ? 60_000L : 15_000L;
    }

    private void fail(String text) {
        main.post(() -> {
            if (!text.equals(error)) Log.info("[反馈] " + text);
            error = text;
            // auth and disabled also clear ready, so the next round runs /me again.
            if ("auth".equals(text) || "disabled".equals(text)) ready = false;
            changed();
        });
    }

    private static long maxId(JSONArray array) {
        // Highest positive id in the array, or 0 for null, empty or id-less arrays.
        long max = 0L;
        if (array == null) return max;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) max = Math.max(max, item.optLong("id", 0L));
        }
        return max;
    }

    /**
     * Applies one successful poll: clears the error, takes new settings, typing, messages and
     * issue updates, and saves a changed issue version.
     */
    void processPollBatch(JSONObject nextSettings, boolean hadTyping, JSONArray polledTyping, JSONArray messages,
                          JSONArray issueItems, boolean issuesMore, boolean hadIssues, long newIssueVer) {
        if (!this.error.isEmpty()) {
            this.error = "";
            changed();
        }
        // The first successful poll also starts history if the page is already open.
        if (pageVisible && !historyLoaded) loadHistory();
        if (nextSettings != null) {
            settings = nextSettings;
            changed();
        }
        // A reply with a version but no list clears typing via setTyping(null).
        if (hadTyping || polledTyping != null) setTyping(polledTyping);
        incoming(messages);
        if (issuesOn) {
            polledIssues(issueItems, issuesMore);
            if (hadIssues && newIssueVer != issueVer) saveIssueVer(newIssueVer);
        }
    }

    /**
     * Applies /me: leaves window mode, sets AI, switches account, seeds from local records, and
     * sets limits, unread counts and the poll cursor before marking ready.
     */
    void processPoll(JSONObject me, long latestId, String sender, List<JSONObject> local,
                     long localMax, boolean wiped) {
        backToLatest();
        setAi(me.optJSONObject("ai"));
        if (!sender.isEmpty() && (!sender.equals(account) || wiped)) {
            // Messages are cleared only when a previous account existed or the store was wiped. On
            // the very first login, messages already shown for this token stay.
            if (!account.isEmpty() || wiped) {
                messages.clear();
                historyLoaded = false;
                hasMore = true;
            }
            account = sender;
            // 记下这个登录对应哪个账号，下次离线启动时用。
            rememberAccount(sender);
        }
        // ai is non-null here because setAi sets issuesOn only when ai exists.
        if (issuesOn && issueVer == 0L) {
            // 本地记着的版本不比服务器新才用它。
            long serverVer = ai.optLong("issue_ver", 0L);
            long saved = savedIssueVer(sender);
            // A saved version not newer than the server's is kept, so the next poll replays what
            // changed since: saved 40 and server 42 gives iv=40. A saved 45 against server 42
            // falls back to 42.
            issueVer = saved > 0L && saved <= serverVer ? saved : serverVer;
            ivOff = false;
        }
        // 没有显示中的消息就先展示本地最近的。
        if (messages.isEmpty() && !local.isEmpty()) {
            for (JSONObject item : local) insert(item);
            shownFromLocal = local.size();
            historyLoaded = true;
            hasMore = true;
        }
        long tail = messages.isEmpty() ? 0L : messages.get(messages.size() - 1).optLong("id");
        catchUpUntil = latestId;
        bannedUntil = me.optLong("banned_until", 0L);
        JSONObject nextProfile = me.optJSONObject("profile");
        if (nextProfile != null) applyProfile(nextProfile);
        String mine = me.optString("role", "");
        // The top-level role fills in only when the profile has none, and only for owner or admin.
        if (profile.optString("role", "").isEmpty() && ("owner".equals(mine) || "admin".equals(mine))) {
            try {
                profile.put("role", mine);
            } catch (JSONException ignored) {
            }
        }
        JSONObject nextSettings = me.optJSONObject("settings");
        if (nextSettings != null) settings = nextSettings;
        JSONObject limits = me.optJSONObject("limits");
        if (limits != null) {
            imageMax = limits.optLong("image_max", imageMax);
            fileMax = limits.optLong("file_max", fileMax);
            textMax = limits.optInt("text_max", textMax);
            // send_interval_ms 1,000 gives 1,100 ms, the same as the floor; 2,000 gives 2,100 ms.
            // A missing value counts as 1,000.
            sendGapMs = Math.max(SEND_GAP_MS, limits.optLong("send_interval_ms", 1_000L) + 100L);
        }
        // Without limits, self-recall is off and direct upload is not used.
        recallSeconds = limits == null ? 0 : Math.max(0, limits.optInt("recall_seconds", 0));
        directUpload = limits != null && limits.optBoolean("direct_upload", false);
        applyVoiceLimits(limits);
        // unread -1 means the server sent no count. A conversation entry with an empty peer then
        // overrides the top-level count and at_me.
        int unreadCount = me.optInt("unread", -1);
        boolean aimedAtMe = me.optBoolean("at_me", false);
        JSONArray workspaces = me.optJSONArray("convs");
        if (workspaces != null) {
            for (int i = 0; i < workspaces.length(); i++) {
                JSONObject workspace = workspaces.optJSONObject(i);
                if (workspace != null && workspace.optString("peer", "").isEmpty()) {
                    unreadCount = workspace.optInt("unread", 0);
                    aimedAtMe = workspace.optBoolean("at_me", false);
                }
            }
        }
        // With local records, polling resumes after the newest local or shown id (local 900, tail
        // 905 gives 905); otherwise it starts from latest, so old messages are not polled again.
        cursor = localMax > 0L ? Math.max(localMax, tail) : Math.max(cursor, catchUpUntil);
        // An open page keeps unread at zero; a hidden one adopts the server count only when one
        // was given.
        if (pageVisible) {
            unread = 0;
            atMe = false;
        } else if (unreadCount >= 0) {
            unread = unreadCount;
            atMe = aimedAtMe;
        }
        ready = true;
        error = "";
        if (pageVisible && !historyLoaded) loadHistory();
        changed();
    }

    private volatile boolean voiceOn;
    private volatile long voiceMax = 3L << 20;
    private volatile int voiceSeconds = 60;
    private volatile long imageMax = 10L << 20;
    private volatile long fileMax = 20L << 20;
    private volatile int textMax = 1000;

    private void applyVoiceLimits(JSONObject limits) {
        // Voice is off when limits are missing or omit it. Size and duration limits keep their
        // earlier values when a key is missing.
        voiceOn = limits != null && limits.optBoolean("voice", false);
        if (limits == null) return;
        voiceMax = limits.optLong("voice_max", voiceMax);
        voiceSeconds = limits.optInt("voice_seconds", voiceSeconds);
    }

    /**
     * Clears all per-account state, including drafts and pending sends, and bumps sendGeneration
     * so queued sends for the old account stop. pollLoop runs it on the main thread before setting
     * the new owner.
     */
    private void reset() {
        account = "";
        detached = false;
        live = null;
        setAi(null);
        typing = new JSONArray();
        typingVer = 0L;
        tyOff = false;
        issueVer = 0L;
        ivOff = false;
        issueCache.clear();
        issueCounts = new JSONObject();
        issueEvents.clear();
        issueReloads++;
        lastIssues = "";
        bannedUntil = 0L;
        recallSeconds = 0;
        directUpload = false;
        directSkipUntil = 0L;
        voiceOn = false;
        draftVoice = false;
        bans.clear();
        shownFromLocal = 0;
        catchUpUntil = 0L;
        synchronized (requests) {
            requests.clear();
        }
        messages.clear();
        pending.clear();
        profile = new JSONObject();
        settings = new JSONObject();
        members = new JSONArray();
        membersAt = 0L;
        error = "";
        ready = false;
        historyLoaded = false;
        hasMore = true;
        unread = 0;
        atMe = false;
        readSent = 0L;
        cursor = 0L;
        owner = "";
        sendGeneration++;
        // 草稿属于上一个号，换号时清掉。
        draftText = "";
        draftReply = 0L;
        draftReplyLabel = "";
        draftPicked.clear();
        changed();
    }

    private void incoming(JSONArray batch) {
        // Each message is inserted or applied as a delete, unread and at-me are counted for new
        // messages from others, and accepted items and deletions go to the local store together.
        if (batch == null || batch.length() == 0) return;
        List<JSONObject> accepted = new ArrayList<>();
        List<Long> removed = new ArrayList<>();
        boolean changed = false;
        for (int i = 0; i < batch.length(); i++) {
            JSONObject message = batch.optJSONObject(i);
            if (message == null) continue;
            long id = message.optLong("id", 0L);
            // The cursor moves past delete records too, so they are not fetched again.
            cursor = Math.max(cursor, id);
            if ("delete".equals(message.optString("kind"))) {
                long deleted = message.optLong("delete_id", 0L);
                removed.add(deleted);
                // Messages quoting the deleted one are changed to show it as gone, and are added
                // to accepted so the change is stored.
                changed |= remove(deleted, accepted);
            } else if (insert(message)) {
                accepted.add(message);
                // A bot reply clears its matching thinking line.
                answered(message);
                if ("system".equals(message.optString("kind"))) {
                    // 新的系统消息可能改了设置，过一会儿重新拉一次 /me。
                    if (id > catchUpUntil) refreshSoon();
                } else if (!message.optBoolean("mine", false) && !pageVisible && id > catchUpUntil) {
                    unread++;
                    if (message.optBoolean("at_me", false)) atMe = true;
                }
                changed = true;
            }
        }
        // Runs even when changed is false, since persist() itself skips empty batches.
        persist(accepted, removed);
        if (changed) {
            settlePending();
            if (pageVisible) markRead();
            changed();
        }
    }

    private boolean insert(JSONObject message) {
        // Goes into the inbox; while detached, the window is left as it is.
        return insertInto(liveList(), message);
    }

    private static boolean insertInto(List<JSONObject> out, JSONObject message) {
        // Walks back from the tail, since new ids are usually the largest. [3,5,9] plus 7 stops at
        // index 2 and gives [3,5,7,9]; plus 5 finds 5 just before and returns false. Ids of 0 or
        // below are refused.
        long id = message.optLong("id", 0L);
        if (id <= 0L) return false;
        int index = out.size();
        while (index > 0 && out.get(index - 1).optLong("id") > id) index--;
        if (index > 0 && out.get(index - 1).optLong("id") == id) return false;
        out.add(index, message);
        return true;
    }

    private boolean remove(long deletedId, List<JSONObject> affected) {
        // While detached, quote changes in the window are not reported, so only inbox changes
        // reach the local store.
        boolean removed = removeFrom(messages, deletedId, detached ? null : affected);
        if (detached && live != null) removed |= removeFrom(live, deletedId, affected);
        return removed;
    }

    /**
     * Removes the message and marks any message quoting it as gone, dropping the quoted text. Each
     * quoting message is added to placeholders at most once; a null placeholders skips that.
     */
    private static boolean removeFrom(List<JSONObject> messages, long deletedId, List<JSONObject> placeholders) {
        boolean changed = false;
        for (int index = messages.size() - 1; index >= 0; index--) {
            JSONObject message = messages.get(index);
            if (message.optLong("id") == deletedId) {
                messages.remove(index);
                changed = true;
                continue;
            }
            JSONObject quoted = message.optJSONObject("reply");
            if (quoted != null && quoted.optLong("id") == deletedId && !quoted.optBoolean("gone")) {
                try {
                    quoted.put("gone", true).remove("text");
                    if (placeholders != null && !placeholders.contains(message)) {
                        placeholders.add(message);
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        return changed;
    }

    private void persist(List<JSONObject> stored, List<Long> removed) {
        // The author is read now, so a later account switch does not send these writes to the new
        // account. Lists are copied before the hand-off.
        String author = account;
        if (author.isEmpty() || (stored == null || stored.isEmpty()) && (removed == null || removed.isEmpty())) return;
        List<JSONObject> storedCopy = stored == null ? new ArrayList<>() : new ArrayList<>(stored);
        List<Long> removedCopy = removed == null ? new ArrayList<>() : new ArrayList<>(removed);
        dbWrites.execute(() -> {
            try {
                for (long id : removedCopy) db.delete(author, id);
                db.put(author, storedCopy);
            } catch (RuntimeException error) {
                // A store failure is only logged; the message stays shown.
                Log.info("[反馈] 本地记录没存上：" + error.getMessage());
            }
        });
    }

    private void logRequest(String path) {
        synchronized (requests) {
            requests.addLast(path);
            while (requests.size() > 20) requests.removeFirst();
        }
    }

    private void rememberAccount(String sender) {
        // Uses owner, which the poll loop sets before processPoll() runs.
        String key = authKey(owner);
        // The token itself is not stored, only its hash key next to the sender.
        if (!key.isEmpty()) wall.store.put("feedbackAccount", key + "|" + sender);
    }

    private String savedAccount(String token) {
        // Returns the sender saved for this exact token, or "" for an empty token, a missing
        // record or a record for another token.
        String record = wall.store.str("feedbackAccount", "");
        String key = authKey(token);
        int split = record.indexOf('|');
        return key.isEmpty() || split <= 0 || !record.substring(0, split).equals(key)
                ? "" : record.substring(split + 1);
    }

    private static String authKey(String token) {
        // First 16 hex chars of the SHA-256 of the token, as produced by Crypto.
        return token == null || token.isEmpty() ? ""
                : Crypto.hex(Crypto.sha256(new byte[][]{Crypto.utf8(token)})).substring(0, 16);
    }

    private void mergeHistory(JSONArray array) {
        // Delete records are skipped; every other item is inserted and stored, even those already
        // present, which the store receives again.
        if (array == null) return;
        List<JSONObject> stored = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null || "delete".equals(item.optString("kind"))) continue;
            insert(item);
            stored.add(item);
        }
        persist(stored, null);
        settlePending();
    }

    private void settlePending() {
        // Goes from the end so removal does not shift the items still to check. Items without a
        // server id stay.
        for (int i = pending.size() - 1; i >= 0; i--) {
            Pending item = pending.get(i);
            if (item.doneId > 0L && findIn(liveList(), item.doneId) != null) pending.remove(i);
        }
    }

    /**
     * Guards against starting a second history load while one is running. Cleared on the main
     * thread when the worker ends.
     */
    private boolean historyLoading;

    void loadHistory() {
        // Uses the saved account for this token when /me has not set one yet, so local records can
        // show before the network answers.
        String token = auth();
        if (token.isEmpty() || historyLoading) return;
        historyLoading = true;
        String starting = account.isEmpty() ? savedAccount(token) : account;
        io.execute(() -> {
            try {
                loadHistoryOn(token, starting);
            } finally {
                main.post(() -> historyLoading = false);
            }
        });
    }

    private void loadHistoryOn(String token, String starting) {
        // With local records, those alone are shown and the server is not asked; polling then
        // fills in what is newer.
        List<JSONObject> local = starting.isEmpty() ? Collections.emptyList() : db.latest(starting, 50);
        if (!local.isEmpty()) {
            main.post(() -> {
                // 这期间换了号就丢掉。
                if (!account.isEmpty() && !starting.equals(account)) return;
                account = starting;
                if (messages.isEmpty()) shownFromLocal = local.size();
                for (JSONObject message : local) insert(message);
                settlePending();
                historyLoaded = true;
                hasMore = true;
                if (pageVisible) markRead();
                changed();
            });
            return;
        }
        try {
            String path = "/api/wall/chat/messages";
            logRequest(path);
            JSONObject reply = api.get(path, token);
            String error = failure(reply);
            main.post(() -> {
                if (!token.equals(owner) && !owner.isEmpty()) return;
                if (!error.isEmpty()) {
                    this.error = error;
                    changed();
                    return;
                }
                JSONArray array = reply.optJSONArray("messages");
                mergeHistory(array);
                historyLoaded = true;
                // An empty first page means there is nothing older to fetch.
                hasMore = array != null && array.length() > 0;
                long latest = reply.optLong("latest_id", maxId(array));
                cursor = Math.max(cursor, latest);
                if (pageVisible) markRead();
                changed();
            });
        } catch (IOException error) {
            main.post(() -> {
                this.error = "net";
                changed();
            });
        }
    }

    private boolean loadingOlder;

    void loadOlder() {
        loadOlder(0L);
    }

    /** 往上翻：先从本地库取，本地没有再问服务器。spanFrom 给了就只补到它为止。 */
    void loadOlder(long spanFrom) {
        // Does nothing while a load runs, when the start was reached, or when nothing is shown.
        if (loadingOlder || !hasMore || messages.isEmpty()) return;
        String token = auth();
        if (token.isEmpty()) return;
        long oldest = messages.get(0).optLong("id");
        String sender = account;
        boolean startedDetached = detached;
        loadingOlder = true;
        changed();
        io.execute(() -> {
            // Inside a window the local store is skipped and the server asked. With spanFrom below
            // the oldest shown id, only that span is read from the store; otherwise the page
            // before the oldest id is read.
            List<JSONObject> stored = sender.isEmpty() || startedDetached ? Collections.emptyList()
                    : spanFrom > 0L && spanFrom < oldest ? db.span(sender, spanFrom, oldest, 30)
                    : db.before(sender, oldest, 50);
            JSONArray reply = null;
            if (stored.isEmpty()) {
                try {
                    String path = "/api/wall/chat/messages?before=" + oldest;
                    logRequest(path);
                    JSONObject object = api.get(path, token);
                    if (failure(object).isEmpty()) reply = object.optJSONArray("messages");
                } catch (IOException ignored) {
                }
            }
            JSONArray network = reply;
            main.post(() -> {
                // 这期间窗口换了或者最上面那条变了，就不往上贴。
                if (startedDetached != detached || messages.isEmpty()
                        || messages.get(0).optLong("id") != oldest) {
                    // If window mode flipped meanwhile, backToLatest or enterWindow already
                    // cleared loadingOlder, so it is left alone.
                    if (startedDetached == detached) loadingOlder = false;
                    changed();
                    return;
                }
                loadingOlder = false;
                if (!stored.isEmpty()) {
                    for (JSONObject item : stored) insert(item);
                    // A local page keeps hasMore true, since the server may hold older messages
                    // still.
                    hasMore = true;
                } else if (network != null && startedDetached) {
                    for (int index = 0; index < network.length(); index++) {
                        JSONObject item = network.optJSONObject(index);
                        if (item != null && !"delete".equals(item.optString("kind"))) {
                            // Window pages go straight into messages, not through insert(), which
                            // would put them in the inbox kept aside.
                            insertInto(messages, item);
                        }
                    }
                    hasMore = network.length() > 0;
                } else if (network != null) {
                    mergeHistory(network);
                    hasMore = network.length() > 0;
                }
                changed();
            });
        });
    }

    /**
     * Highest id already reported as read, so the same id is not posted twice.
     */
    private long readSent;
    /**
     * Reports the newest inbox id as read. On failure readSent is lowered below that id, so a
     * later markRead sends it again.
     */
    private final Runnable sendRead = () -> {
        List<JSONObject> visible = liveList();
        long latest = visible.isEmpty() ? 0L : visible.get(visible.size() - 1).optLong("id");
        String token = auth();
        if (latest > readSent && !token.isEmpty()) {
            readSent = latest;
            long toMark = latest;
            io.execute(() -> {
                try {
                    api.post("/api/wall/chat/read", new JSONObject().put("id", toMark), token);
                } catch (IOException | JSONException error) {
                    main.post(() -> readSent = Math.min(readSent, toMark - 1));
                }
            });
        }
    };

    void markRead() {
        // Clears the badge at once; the server call waits 800 ms and restarts on each call, so
        // quick scrolling sends one report.
        if (unread != 0 || atMe) {
            unread = 0;
            atMe = false;
            changed();
        }
        main.removeCallbacks(sendRead);
        main.postDelayed(sendRead, 800L);
    }

    JSONArray members() {
        return members;
    }

    void loadMembers(Done done) {
        // A non-empty list younger than 60 s is reused; refreshSoon sets membersAt to 0 to force a
        // fetch.
        if (System.currentTimeMillis() - membersAt < 60_000L && members.length() > 0) {
            done.run(null);
            return;
        }
        String token = auth();
        io.execute(() -> {
            JSONObject reply = null;
            String error = "net";
            try {
                reply = api.get("/api/wall/chat/members", token);
                error = failure(reply);
            } catch (IOException ignored) {
            }
            JSONObject owned = reply;
            String result = error;
            main.post(() -> {
                JSONArray next = owned == null ? null : owned.optJSONArray("members");
                if (next != null) {
                    members = next;
                    membersAt = System.currentTimeMillis();
                    // Bans are rebuilt from the member list, so an unbanned member drops out.
                    bans.clear();
                    for (int index = 0; index < next.length(); index++) {
                        JSONObject item = next.optJSONObject(index);
                        if (item != null && item.optLong("banned_until", 0L) > 0L) {
                            bans.put(item.optString("code", ""), item.optLong("banned_until"));
                        }
                    }
                    changed();
                }
                done.run(result.isEmpty() ? null : textOf(result));
            });
        });
    }

    private boolean refreshQueued;

    /**
     * Re-reads /me 500 ms later, debounced. It updates AI, ban, limits, settings and profile, but
     * not messages or cursor, and is ignored if the token changed meanwhile.
     */
    void refreshSoon() {
        if (refreshQueued) return;
        refreshQueued = true;
        main.postDelayed(() -> {
            refreshQueued = false;
            String token = auth();
            if (token.isEmpty()) return;
            io.execute(() -> {
                JSONObject reply;
                try {
                    reply = api.get("/api/wall/chat/me?os=android&ver=" + Api.q("1.15.47"), token);
                } catch (IOException ignored) {
                    return;
                }
                if (!failure(reply).isEmpty()) return;
                main.post(() -> {
                    if (!token.equals(owner)) return;
                    setAi(reply.optJSONObject("ai"));
                    // Saves the server's issue version only when none has been seen yet.
                    if (issuesOn && issueVer == 0L) saveIssueVer(ai.optLong("issue_ver", 0L));
                    bannedUntil = reply.optLong("banned_until", 0L);
                    JSONObject limits = reply.optJSONObject("limits");
                    directUpload = limits != null && limits.optBoolean("direct_upload", false);
                    applyVoiceLimits(limits);
                    JSONObject settings = reply.optJSONObject("settings");
                    if (settings != null) this.settings = settings;
                    JSONObject locald = reply.optJSONObject("profile");
                    if (locald != null) {
                        String mine = reply.optString("role", "");
                        if (locald.optString("role", "").isEmpty() && ("owner".equals(mine) || "admin".equals(mine))) {
                            try {
                                locald.put("role", mine);
                            } catch (JSONException ignored) {
                            }
                        }
                        applyProfile(locald);
                    }
                    // Staff also reload members, since a system message may have changed bans.
                    if (staff()) {
                        membersAt = 0L;
                        loadMembers(ignored -> {
                        });
                    }
                    changed();
                });
            });
        }, 500L);
    }

    void ban(String code, int minutes, Done done) {
        call("/api/wall/chat/ban", json("user", code, "minutes", minutes),
                reply -> bans.put(code, reply.optLong("until", System.currentTimeMillis() + minutes * 60_000L)), done);
    }

    void unban(String code, Done done) {
        call("/api/wall/chat/unban", json("user", code, null, null), reply -> bans.remove(code), done);
    }

    /**
     * minutes is sent only when turning on with a positive value; 0 means no end time.
     */
    void setMuteAll(boolean on, int minutes, Done done) {
        JSONObject body = json("on", on, null, null);
        if (on && minutes > 0) {
            try {
                body.put("minutes", minutes);
            } catch (JSONException ignored) {
            }
        }
        call("/api/wall/chat/mute_all", body, reply -> {
            JSONObject next = reply.optJSONObject("settings");
            if (next != null) settings = next;
            refreshSoon();
        }, done);
    }

    /**
     * Builds a one- or two-key object; a null key2 skips the second pair.
     */
    private static JSONObject json(String key, Object value, String key2, Object value2) {
        JSONObject out = new JSONObject();
        try {
            out.put(key, value);
            if (key2 != null) out.put(key2, value2);
        } catch (JSONException ignored) {
        }
        return out;
    }

    private interface Applied {
        void apply(JSONObject reply);
    }

    /**
     * Shared POST for admin actions: apply runs only on success with a reply, and callback always
     * gets null or user text.
     */
    private void call(String path, JSONObject body, Applied done, Done callback) {
        String token = auth();
        io.execute(() -> {
            JSONObject reply = null;
            String error = "net";
            try {
                reply = api.post(path, body, token);
                error = failure(reply);
            } catch (IOException ignored) {
            }
            JSONObject owned = reply;
            String result = error;
            main.post(() -> {
                if (result.isEmpty() && owned != null) {
                    done.apply(owned);
                    changed();
                }
                callback.run(result.isEmpty() ? null : textOf(result));
            });
        });
    }

    /** 把错误码翻成给人看的话。 */
    static String textOf(String error) {
        // Only auth, net and disabled are codes here; any other value is already a message and is
        // returned unchanged.
        switch (error) {
            case "auth":
                return "暂时连不上问题反馈，稍后再试";
            case "net":
                return "连不上服务器，检查一下网络";
            case "disabled":
                return "账号已停用";
            default:
                return error;
        }
    }

    interface Around {
        void done(String error, boolean found);
    }

    /**
     * After a successful recall the message is removed locally at once, not left for the poll's
     * delete record.
     */
    void recall(long id, Done done) {
        String token = auth();
        io.execute(() -> {
            String error = "net";
            try {
                JSONObject reply = api.post("/api/wall/chat/delete", new JSONObject().put("id", id), token);
                error = failure(reply);
            } catch (IOException | JSONException ignored) {
            }
            String result = error;
            main.post(() -> {
                if (result.isEmpty()) {
                    List<JSONObject> dirty = new ArrayList<>();
                    remove(id, dirty);
                    List<Long> gone = new ArrayList<>();
                    gone.add(id);
                    // The delete and the quoting messages marked gone go to the store in one
                    // batch.
                    persist(dirty, gone);
                    changed();
                }
                done.run(result.isEmpty() ? null : textOf(result));
            });
        });
    }

    void saveNotice(String notice, Done done) {
        String token = auth();
        io.execute(() -> {
            String error = "net";
            JSONObject reply = null;
            try {
                // The text is sent under both "notice" and "text".
                reply = api.post("/api/wall/chat/notice", new JSONObject().put("notice", notice).put("text", notice), token);
                error = failure(reply);
            } catch (IOException | JSONException ignored) {
            }
            JSONObject fresh = reply;
            String result = error;
            main.post(() -> {
                if (result.isEmpty()) {
                    JSONObject next = fresh == null ? null : fresh.optJSONObject("settings");
                    // Without settings in the reply, the notice and its time are set locally.
                    if (next != null) settings = next;
                    else
                        try {
                            settings.put("notice", notice).put("notice_time", System.currentTimeMillis());
                        } catch (JSONException ignored) {
                        }
                    changed();
                }
                done.run(result.isEmpty() ? null : textOf(result));
            });
        });
    }

    /** 把选中的图片或视频拷进暂存目录。 */
    Staged copyIn(Uri source) throws IOException {
        // Size and name come from the provider, and missing values fall back to the last path
        // segment, or "file".
        String display = "";
        long length = -1L;
        try (Cursor cursor = app.getContentResolver().query(source,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int title = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int size = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (title >= 0 && !cursor.isNull(title)) display = cursor.getString(title);
                if (size >= 0 && !cursor.isNull(size)) length = cursor.getLong(size);
            }
        } catch (RuntimeException ignored) {
        }
        if (display == null || display.isEmpty()) {
            display = source.getLastPathSegment() == null ? "file" : source.getLastPathSegment();
        }
        String reported = app.getContentResolver().getType(source);
        // The provider's MIME type wins; otherwise RemoteTools.mimeOf guesses from the name.
        // Lowercased for the checks below.
        String mime = (reported == null ? RemoteTools.mimeOf(display) : reported)
                .toLowerCase(Locale.ROOT);
        boolean video = mime.startsWith("video/") || FeedbackMedia.isVideoName(display);
        boolean image = mime.startsWith("image/");
        if (!video && !image) throw new IOException("只能发图片和视频");
        // Copy limit: images 64 MiB, videos 300 MiB. The reported size is only trusted for videos;
        // the copy loop also counts bytes.
        long maximum = video ? VIDEO_STAGE_MAX : 64L << 20;
        if (video && length > VIDEO_STAGE_MAX) throw new IOException("视频不能超过 300 MB");
        if (video) {
            // .m4v 其实就是 MP4，改成 .mp4。
            if (display.toLowerCase(Locale.ROOT).endsWith(".m4v")) {
                display = display.substring(0, display.length() - 4) + ".mp4";
            } else if (!FeedbackMedia.isVideoName(display)) {
                // A video without a known extension gets one from its MIME type, so "clip" with
                // video/webm becomes "clip.webm".
                display += extFor(mime);
            }
            // Only .mp4, .webm and .mov pass. Names ending in .3gp or .mkv from extFor are refused
            // here.
            if (!display.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|webm|mov)$")) {
                throw new IOException("只能发 MP4、WebM、MOV 视频");
            }
        }
        // A nanoTime prefix keeps names unique; reserved file-name characters become '_'.
        File file = new File(FeedbackMedia.dir(app, "stage"),
                "s" + System.nanoTime() + "-" + display.replaceAll("[\\\\/:*?\"<>|]", "_"));
        try (InputStream input = app.getContentResolver().openInputStream(source);
             OutputStream output = new FileOutputStream(file)) {
            if (input == null) throw new IOException("读不了这个文件");
            byte[] buffer = new byte[64 * 1024];
            int read;
            long total = 0;
            while ((read = input.read(buffer)) > 0) {
                total += read;
                if (total > maximum) throw new IOException(video ? "视频不能超过 300 MB" : "图片太大");
                output.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException error) {
            // A partial copy is deleted. Runtime errors become a generic IOException so callers
            // only handle one type.
            file.delete();
            throw error instanceof IOException ? (IOException) error
                    : new IOException("读不了这个文件");
        }
        Staged staged = new Staged(file, display, mime, video);
        staged.makePreview();
        return staged;
    }

    private static String extFor(String mime) {
        // Unknown video types default to .mp4.
        switch (mime) {
            case "video/quicktime":
                return ".mov";
            case "video/webm":
                return ".webm";
            case "video/3gpp":
                return ".3gp";
            case "video/x-matroska":
                return ".mkv";
            default:
                return ".mp4";
        }
    }

    void send(String text, JSONArray mentions, long replyId) {
        // Blank text is dropped without queueing. The text is trimmed before sending.
        String clean = text == null ? "" : text.trim();
        if (clean.isEmpty()) return;
        Pending item = new Pending(++pendingSeq, "text", clean, null, mentions, replyId);
        pending.add(item);
        queue(item);
        changed();
    }

    void sendMedia(Staged staged) {
        // When signed out, the staged file is deleted so the stage folder does not keep it.
        if (!wall.loggedIn()) {
            staged.file.delete();
            return;
        }
        Pending item = new Pending(++pendingSeq, staged.video ? "video" : "image", "", staged, null, 0L);
        pending.add(item);
        queue(item);
        changed();
    }

    /**
     * 发一条语音。
     *
     * @param file    编码好的临时文件，交给发送队列收尾删除。
     * @param millis  时长，毫秒，钳在 1–60 秒。
     */
    void sendVoice(File file, String name, String mime, int millis) {
        if (!wall.loggedIn()) {
            file.delete();
            return;
        }
        // 500 ms becomes 1,000 and 75,000 becomes 60,000.
        int ms = Math.max(1_000, Math.min(60_000, millis));
        Pending item = new Pending(++pendingSeq, "voice", "",
                new Staged(file, name, mime, false, ms), null, 0L);
        pending.add(item);
        queue(item);
        changed();
    }

    /** 失败的那条重新排队。 */
    void retry(Pending item) {
        // Only failed items can be retried. attempts is not reset, so an attachment that already
        // used its automatic retries gets none more.
        if (!item.failed) return;
        item.failed = false;
        item.status = "等待发送";
        item.percent = -1;
        changed();
        queue(item);
    }

    void drop(Pending item) {
        // Removing the item makes its progress callback return false, and the send result is
        // ignored once it arrives.
        pending.remove(item);
        if (item.staged != null) cleanup(item.staged);
        changed();
    }

    private void cleanup(Staged staged) {
        // Deletes the staged file, any transcoded copy, and the c- and t- webp files named after
        // it in the same folder.
        File dir = staged.file.getParentFile();
        String name = staged.file.getName();
        staged.file.delete();
        if (staged.converted != null) {
            staged.converted.delete();
            staged.converted = null;
        }
        // 按文件名配的缩略图一起删。
        if (dir != null) {
            new File(dir, "c-" + name + ".webp").delete();
            new File(dir, "t-" + name + ".webp").delete();
        }
    }

    /**
     * pendingSeq numbers items; cursor is the highest message id received, used as the poll's
     * after; inflight is shared with api.poll so kick can disconnect it.
     */
    private long pendingSeq;
    private volatile long cursor;
    private volatile long sendGapMs = SEND_GAP_MS;
    private final AtomicReference<HttpURLConnection> inflight = new AtomicReference<>();
    /**
     * Ids the server returned for our successful sends. alreadySent skips them, so an earlier
     * identical message is not taken for the one being checked.
     */
    private final Set<Long> confirmed = Collections.synchronizedSet(new HashSet<>());

    private void update(Pending item, String status, int percent) {
        // Fields are written from the worker; the redraw is posted to the main thread.
        item.status = status;
        item.percent = percent;
        main.post(this::changed);
    }

    /**
     * Runs one send on the right executor and handles the result on the main thread: success
     * settles the item, network failures are retried with backoff, and other errors mark it
     * failed.
     */
    private void queue(Pending item) {
        // Captured now; a reset() before the job runs makes it return without sending.
        int generation = sendGeneration;
        // Only the first queue sets these, so resends keep the original time and cursor for
        // alreadySent.
        if (item.firstAt == 0L) {
            item.firstAt = System.currentTimeMillis();
            item.after = cursor;
        }
        boolean media = isMedia(item);
        (media ? mediaSender : sender).execute(() -> {
            if (generation != sendGeneration) return;
            String token = auth();
            String error;
            boolean net;
            boolean maybeSent;
            long id = 0L;
            try {
                JSONObject found = null;
                // A resend after a possibly delivered attempt first looks for the message on the
                // server, and skips sending if it is found.
                if (item.verify) {
                    update(item, "发送中", -1);
                    found = alreadySent(item, token);
                    item.verify = false;
                }
                JSONObject reply;
                if (found != null) {
                    Log.info("[反馈] 补发前核对：#" + found.optLong("id") + " 已经发出去了，不再发");
                    // A found message is handled as a normal success reply.
                    reply = new JSONObject().put("success", true)
                            .put("id", found.optLong("id")).put("message", found);
                } else if (media) reply = upload(item, token);
                else synchronized (sendGate) {
                    sleepGap();
                    try {
                        if ("text".equals(item.kind)) {
                            update(item, "发送中", -1);
                            JSONObject body = new JSONObject().put("text", item.text);
                            if (item.mentions != null && item.mentions.length() > 0) body.put("mentions", item.mentions);
                            if (item.replyId > 0L) body.put("reply_id", item.replyId).put("reply_to", item.replyId);
                            reply = api.post("/api/wall/chat/messages", body, token);
                        } else {
                            reply = upload(item, token);
                        }
                    } finally {
                        // Set even on failure, so the next send still waits out the gap.
                        lastSendAt = System.currentTimeMillis();
                    }
                }
                error = failure(reply);
                String code = reply.optString("error", "");
                if ("muted".equals(code)) {
                    // 撞上禁言时立刻把本地状态对齐。
                    long until = reply.optLong("until", 0L);
                    main.post(() -> {
                        bannedUntil = until;
                        changed();
                    });
                } else if ("muted_all".equals(code)) {
                    main.post(this::refreshSoon);
                }
                id = reply.optLong("id", 0L);
                JSONObject message = reply.optJSONObject("message");
                if (message != null && id == 0L) id = message.optLong("id", 0L);
                // Recorded right away, so a later alreadySent on the other thread ignores this
                // message.
                if (error.isEmpty() && id > 0L) confirmed.add(id);
                if (error.isEmpty() && message != null) {
                    long time = message.optLong("time", 0L);
                    // The server time of our own just-sent message sets clockSkew.
                    if (time > 0L) clockSkew = time - System.currentTimeMillis();
                    main.post(() -> {
                        if (insert(message)) {
                            List<JSONObject> stored = new ArrayList<>();
                            stored.add(message);
                            persist(stored, null);
                        }
                        settlePending();
                        changed();
                    });
                }
                net = false;
                maybeSent = false;
            } catch (IOException caught) {
                // 连接断在请求发出之后的，可能已经发成功了：重发前先核对一遍。
                net = netError(caught);
                // A connection that failed before the request went out cannot have sent it;
                // anything else may have, so the next attempt verifies first.
                maybeSent = net && !neverSent(caught);
                // Errors that are not network errors carry their exception message as user text.
                error = !net && caught.getMessage() != null ? caught.getMessage() : "net";
            } catch (JSONException | RuntimeException caught) {
                net = false;
                maybeSent = false;
                error = "发不出去";
            }
            String result = error;
            boolean retryable = net;
            boolean verifyNext = maybeSent;
            long confirmedId = id;
            main.post(() -> {
                // A dropped or reset item is not updated.
                if (!pending.contains(item)) return;
                if (!result.isEmpty() && retryable && autoResend(item)) {
                    item.attempts++;
                    item.verify |= verifyNext;
                    item.status = "发送中";
                    item.percent = -1;
                    item.waiting = true;
                    resends++;
                    Log.info("[反馈] 没发出去，连上了自动再发（第 " + item.attempts + " 次）：" + result);
                    // attempts was just incremented: 1 gives 500 ms, 3 gives 2,000, 5 or more
                    // gives 8,000. Never below 500.
                    long wait = RETRY_MS[Math.min(item.attempts, RETRY_MS.length - 1)];
                    main.postDelayed(() -> resendOne(item), Math.max(500L, wait));
                    changed();
                    return;
                }
                if (result.isEmpty()) {
                    // At least 1, so the item counts as done even without a server id.
                    item.doneId = Math.max(1L, confirmedId);
                    item.doneAt = System.currentTimeMillis();
                    item.status = "已发送";
                    item.percent = -1;
                    if (item.staged != null) cleanup(item.staged);
                    // With no id, settlePending could never match it, so the item is removed now.
                    if (confirmedId <= 0L) pending.remove(item);
                    settlePending();
                    // Wakes the poll so the sent message arrives soon.
                    poke();
                } else {
                    item.failed = true;
                    item.status = "没发出去：" + textOf(result);
                    item.percent = -1;
                    Log.info("[反馈] 没发出去：" + result);
                }
                changed();
            });
        });
    }

    private static boolean isMedia(Pending item) {
        // Voice is not media here; it shares the text thread and sendGate.
        return "image".equals(item.kind) || "video".equals(item.kind);
    }

    /** 两次发送之间至少隔 sendGapMs。 */
    private void sleepGap() throws IOException {
        // With a 1,100 ms gap and the last send 400 ms ago, this sleeps 700 ms. An interrupt turns
        // into IOException "cancelled", which the direct and convert paths pass on untouched.
        long remain = sendGapMs - (System.currentTimeMillis() - lastSendAt);
        if (remain <= 0L) return;
        try {
            Thread.sleep(remain);
        } catch (InterruptedException cancelled) {
            Thread.currentThread().interrupt();
            throw new IOException("cancelled");
        }
    }

    /** 文字 30 分钟内一直自动重发；附件最多 3 次。 */
    private static boolean autoResend(Pending item) {
        // Text keeps retrying until 30 minutes after firstAt; attachments get 3 automatic
        // attempts.
        return "text".equals(item.kind)
                ? System.currentTimeMillis() - item.firstAt < 30 * 60_000L
                : item.attempts < 3;
    }

    private void resendOne(Pending item) {
        // Needs waiting set and the item still pending, so a dropped item is not resent.
        if (!item.waiting || !pending.contains(item)) return;
        item.waiting = false;
        queue(item);
    }

    private void resendWaiting() {
        // Iterates a copy, since queue and resendOne may change the list during the loop.
        for (Pending item : new ArrayList<>(pending)) resendOne(item);
    }

    /** 是网络的问题，不是服务器拒了。 */
    static boolean netError(IOException cause) {
        String message = cause.getMessage();
        // Any IOException whose message starts with "HTTP " also counts, so it is retried instead
        // of failing at once.
        return cause instanceof SocketException
                || cause instanceof InterruptedIOException
                || cause instanceof UnknownHostException
                || cause instanceof SSLException
                || cause instanceof EOFException
                || cause instanceof ProtocolException
                || message == null
                || message.startsWith("HTTP ")
                || message.contains("unexpected end of stream")
                || message.contains("Connection reset")
                || message.contains("connect")
                || message.contains("timeout")
                || message.contains("timed out");
    }

    private static boolean neverSent(IOException cause) {
        // Only failures before the request left the device: DNS, refused or unreachable
        // connections, and a timeout whose message mentions connect.
        return cause instanceof UnknownHostException
                || cause instanceof ConnectException
                || cause instanceof NoRouteToHostException
                || cause instanceof SocketTimeoutException
                && String.valueOf(cause.getMessage()).contains("connect");
    }

    /** 找没找到同样内容的自己消息。文字认内容，附件认文件名。 */
    private JSONObject alreadySent(Pending item, String token) throws IOException {
        // Reads up to 100 messages after the cursor at first queue, or the default page when that
        // cursor was 0, scanning newest first.
        String path = item.after > 0L
                ? "/api/wall/chat/messages?after=" + item.after + "&limit=100"
                : "/api/wall/chat/messages";
        JSONObject reply = api.get(path, token);
        if (!failure(reply).isEmpty()) return null;
        JSONArray items = reply.optJSONArray("messages");
        if (items == null) return null;
        // Only messages at most a minute older than firstAt on the server clock count: firstAt
        // 1,000,000 and skew 3,000 gives a limit of 943,000.
        long after = item.firstAt + clockSkew - 60_000L;
        for (int index = items.length() - 1; index >= 0; index--) {
            JSONObject message = items.optJSONObject(index);
            if (message == null || !message.optBoolean("mine", false)) continue;
            if (message.optLong("time", 0L) < after || confirmed.contains(message.optLong("id", 0L))) continue;
            String kind = message.optString("kind", "");
            if ("text".equals(item.kind)) {
                if ("text".equals(kind) && item.text.equals(message.optString("text", ""))) return message;
            } else {
                JSONObject file = message.optJSONObject("file");
                if (file != null && !item.sentName.isEmpty() && item.sentName.equals(file.optString("name", ""))) {
                    return message;
                }
            }
        }
        return null;
    }

    /** 压缩或转码后上传：能直传就直传，不行走 multipart。 */
    private JSONObject upload(Pending item, String token) throws IOException, JSONException {
        Staged staged = item.staged;
        // The staged file may have been cleaned up after an earlier success or drop.
        if (!staged.file.isFile()) throw new IOException("文件没了，请重新选");
        File upload;
        String name;
        String mime;
        String kind;
        int width = 0;
        int height = 0;
        int duration = 0;
        File preview = null;
        if (staged.voice > 0) {
            // 语音不压缩、不转码、没有预览图。
            upload = staged.file;
            name = staged.name;
            mime = staged.mime;
            kind = "voice";
            duration = staged.voice;
            if (upload.length() > voiceMax) {
                // The limit is shown in whole MiB, never below 1.
                throw new IOException("语音太大（最大 " + Math.max(1L, voiceMax >> 20) + " MB）");
            }
        } else if (staged.video) {
            // Videos are transcoded when needed, then checked against fileMax and sent as kind
            // "file".
            upload = staged.file;
            name = staged.name;
            mime = staged.mime;
            File converted = convertVideo(item);
            if (converted != null) {
                upload = converted;
                name = mp4Name(staged.name);
                mime = "video/mp4";
            }
            if (upload.length() > fileMax) {
                throw new IOException("视频不能超过 " + (fileMax >> 20) + " MB");
            }
            kind = "file";
        } else {
            // Images are prepared first, and the prepared file, its thumbnail and size go up,
            // limited by imageMax.
            update(item, "正在压缩", -1);
            FeedbackMedia.Prepared prepared = FeedbackMedia.prepareImage(staged.file, staged.name, staged.mime);
            if (prepared.file.length() > imageMax) {
                throw new IOException("图片不能超过 " + (imageMax >> 20) + " MB");
            }
            upload = prepared.file;
            name = prepared.name;
            mime = prepared.mime;
            preview = prepared.thumb;
            kind = "image";
            if (prepared.w > 0 && prepared.h > 0) {
                width = prepared.w;
                height = prepared.h;
            }
        }
        // Uploads stop via the progress callback when the account changes or the item is removed.
        int generation = sendGeneration;
        update(item, "发送中", 0);
        item.sentName = name;
        long[] lastReport = {0L};
        // Redraws at most every 200 ms, plus once at completion. Returning false asks the upload
        // to stop.
        Api.Progress progress = (done, total) -> {
            long now = System.currentTimeMillis();
            if (now - lastReport[0] > 200L || done == total) {
                lastReport[0] = now;
                update(item, "发送中", (int) (done * 100L / Math.max(1L, total)));
            }
            return generation == sendGeneration && pending.contains(item);
        };
        String path;
        // Direct upload is tried when the server allows it and no recent direct failure is
        // blocking it.
        if (directUpload && System.currentTimeMillis() >= directSkipUntil) {
            item.presignAt = 0L;
            try {
                JSONObject direct = uploadDirect(item, token, kind, upload, name, mime, preview, width, height, duration, progress);
                if (direct != null) {
                    notePath("direct");
                    return direct;
                }
                path = "multipart（不能直传）";
            } catch (DirectFailed retreat) {
                // 直传失败就走老路，一段时间内不再试直传。
                directSkipUntil = System.currentTimeMillis() + DIRECT_SKIP_MS;
                path = "multipart（直传失败：" + retreat.getMessage() + "）";
                Log.info("[反馈] 直传没成，走老路：" + retreat.getMessage());
                update(item, "发送中", 0);
            }
            // 预签也算一次发送，离它不到 sendGapMs 就等一等。
            long held = item.presignAt <= 0L ? 0L
                    : sendGapMs - (System.currentTimeMillis() - item.presignAt);
            if (held > 0L) {
                try {
                    Thread.sleep(held);
                } catch (InterruptedException cancelled) {
                    Thread.currentThread().interrupt();
                    throw new IOException("cancelled");
                }
            }
        } else path = "multipart";
        notePath(path);
        // kind always goes as a field; duration only for voice; width and height only when both
        // are known.
        Map<String, String> fields = new LinkedHashMap<>();
        List<Api.Part> parts = new ArrayList<>();
        fields.put("kind", kind);
        if (staged.voice > 0) fields.put("duration", String.valueOf(staged.voice));
        if (width > 0 && height > 0) {
            fields.put("w", String.valueOf(width));
            fields.put("h", String.valueOf(height));
        }
        parts.add(new Api.Part("file", name, mime, upload));
        if (preview != null) parts.add(new Api.Part("thumb", "thumb.webp", "image/webp", preview));
        // 撞上限流就等一等再传，最多再试两次；再传之前先核对上一次是不是其实已经发出去了。
        for (int attempt = 0; ; attempt++) {
            JSONObject reply;
            sleepGap();
            try {
                reply = api.upload("/api/wall/chat/upload", token, fields, parts, progress);
            } finally {
                lastSendAt = System.currentTimeMillis();
            }
            if (attempt >= 2 || !"rate_limited".equals(reply.optString("error", ""))) return reply;
            Log.info("[反馈] 老路 /upload 撞上每秒一条（第 " + (attempt + 1) + " 次）：等一下再传");
            sleepGap();
            JSONObject already = alreadySent(item, token);
            if (already != null) {
                return new JSONObject().put("success", true)
                        .put("id", already.optLong("id")).put("message", already);
            }
        }
    }

    /**
     * Transcodes to H.264 MP4 when the codec is not desktop-playable or the file is over fileMax.
     * Returns the converted file, null to send the original, or throws when the original is too
     * big and conversion failed.
     */
    private File convertVideo(Pending item) throws IOException {
        Staged staged = item.staged;
        // An earlier successful conversion is reused, and an earlier failure is not tried again.
        if (staged.converted != null && staged.converted.isFile()) return staged.converted;
        if (staged.convertFailed) return null;
        FeedbackTranscode.Info info = FeedbackTranscode.probe(staged.file);
        boolean badCodec = !info.videoMime.isEmpty()
                && !FeedbackTranscode.desktopPlayable(info.videoMime);
        boolean tooBig = staged.file.length() > fileMax;
        lastConvert = new JSONObject();
        try {
            lastConvert.put("in", info.json()).put("bytes", staged.file.length())
                    .put("badCodec", badCodec).put("tooBig", tooBig);
        } catch (JSONException ignored) {
        }
        // A playable, small enough video is sent as-is.
        if (!badCodec && !tooBig) return null;

        int generation = sendGeneration;
        update(item, "正在转换视频", 0);
        File converted = new File(staged.file.getParentFile(), "x-" + staged.file.getName() + ".mp4");
        // 超时按原视频时长估，至少一分钟。
        long timeoutMs = Math.max(60_000L, info.durationUs / 1000L * 4L + 30_000L);
        try {
            FeedbackTranscode.Result result = FeedbackTranscode.run(
                    staged.file, converted, fileMax, timeoutMs, percent -> {
                        update(item, "正在转换视频", percent);
                        // Returning false stops the transcode when the account changed or the item
                        // was dropped.
                        return generation == sendGeneration && pending.contains(item);
                    });
            Log.info("[反馈] 视频转成 H.264：" + FeedbackTranscode.codecName(info.videoMime)
                    + " " + info.width + "×" + info.height + " " + (staged.file.length() >> 10) + " KB"
                    + " → " + result.width + "×" + result.height + " " + (result.file.length() >> 10) + " KB"
                    + "，" + result.frames + " 帧，" + result.ms + " ms，" + result.encoder);
            try {
                lastConvert.put("ok", true).put("w", result.width).put("h", result.height)
                        .put("outBytes", result.file.length()).put("frames", result.frames)
                        .put("ms", result.ms).put("encoder", result.encoder)
                        .put("bitrate", result.bitrate);
            } catch (JSONException ignored) {
            }
            staged.converted = result.file;
            update(item, "发送中", 0);
            return result.file;
        } catch (IOException cause) {
            // A cancel is passed on as-is; only real failures mark the conversion as failed.
            if ("cancelled".equals(cause.getMessage())) throw cause;
            staged.convertFailed = true;
            // 转不成就发原文件；原文件太大才算失败。
            Log.info("[反馈] 视频没转成（" + FeedbackTranscode.codecName(info.videoMime) + " "
                    + info.width + "×" + info.height + "），发原文件：" + cause.getMessage());
            try {
                lastConvert.put("ok", false).put("error", String.valueOf(cause.getMessage()));
            } catch (JSONException ignored) {
            }
            update(item, "发送中", 0);
            // A too-big original cannot be sent either, so this becomes the send error.
            if (tooBig) {
                throw new IOException("视频超过 " + (fileMax >> 20) + " MB，压缩也没成功（" + cause.getMessage() + "）");
            }
            return null;
        }
    }

    /** 最近一次视频转码的情况，给调试看。 */
    private volatile JSONObject lastConvert = new JSONObject();

    static String mp4Name(String name) {
        // "clip.mov" gives "clip.mp4"; ".mov" keeps its leading dot and gives ".mov.mp4"; an empty
        // name gives "video.mp4".
        String base = name;
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);
        return (base.isEmpty() ? "video" : base) + ".mp4";
    }

    /**
     * Marks a direct upload that failed after presign, so upload() falls back to multipart and
     * pauses direct uploads.
     */
    private static final class DirectFailed extends IOException {
        DirectFailed(String message) { super(message); }
    }

    /**
     * 直传：先预签，再把文件 PUT 到给出的地址，最后提交。
     * <p>
     * 返回 null 表示不能直传、该走老路；抛 DirectFailed 表示直传中途失败。
     */
    private JSONObject uploadDirect(Pending item, String token, String kind, File file, String name, String mime,
                                    File preview, int width, int height, int duration,
                                    Api.Progress progress) throws IOException {
        // Presign carries kind, name, size, type, an optional duration and hash, and thumbnail
        // size. A JSON error before sending means multipart.
        JSONObject body = new JSONObject();
        try {
            body.put("kind", kind).put("name", name).put("size", file.length()).put("type", mime == null ? "" : mime);
            if (duration > 0) body.put("duration", duration);
            String sha256 = sha256(file);
            // A hash that cannot be computed is left out.
            if (!sha256.isEmpty()) body.put("sha256", sha256);
            if (preview != null) body.put("thumb", new JSONObject().put("size", preview.length()).put("type", "image/webp"));
        } catch (JSONException constructing) {
            return null;
        }
        JSONObject reply;
        try {
            // The presign counts as a send, so it runs under the gate after the gap.
            synchronized (sendGate) {
                sleepGap();
                item.presignAt = System.currentTimeMillis();
                reply = api.post("/api/wall/chat/upload/presign", body, token);
            }
        } catch (IOException cut) {
            if ("cancelled".equals(cut.getMessage())) throw cut;
            Log.info("[反馈] presign 不通：" + cut.getMessage());
            return null;
        }
        if (!reply.optBoolean("success", false)) {
            String error = reply.optString("error", "");
            // Final codes are returned to the caller as the reply; any other refusal,
            // direct_unavailable included, falls back to multipart.
            if (FINAL_ERRORS.contains(error)) return reply;
            if (!"direct_unavailable".equals(error)) Log.info("[反馈] presign 回 " + error + "：走老路");
            return null;
        }
        JSONObject upload = reply.optJSONObject("upload");
        JSONObject thumbSlot = preview == null ? null : reply.optJSONObject("thumb");
        // A grant without both url and id cannot be used, so multipart is used. A thumbnail slot
        // without them is just skipped.
        if (upload == null || upload.optString("url", "").isEmpty() || upload.optString("id", "").isEmpty()) return null;
        if (thumbSlot != null && (thumbSlot.optString("url", "").isEmpty() || thumbSlot.optString("id", "").isEmpty())) thumbSlot = null;
        // One progress bar covers both files: the thumbnail first from offset 0, then the file
        // from the thumbnail's length.
        long total = file.length() + (thumbSlot == null ? 0L : preview.length());
        try {
            if (thumbSlot != null) Api.put(thumbSlot.optString("url"), thumbSlot.optString("method", "PUT"),
                    thumbSlot.optJSONObject("headers"), preview, "image/webp", 0L, total, progress);
            Api.put(upload.optString("url"), upload.optString("method", "PUT"), upload.optJSONObject("headers"),
                    file, mime, thumbSlot == null ? 0L : preview.length(), total, progress);
        } catch (IOException cut) {
            if ("cancelled".equals(cut.getMessage())) throw cut;
            throw new DirectFailed(cut.getMessage() == null ? "PUT 失败" : cut.getMessage());
        }
        if (progress != null) progress.onProgress(total, total);
        JSONObject commit = new JSONObject();
        try {
            commit.put("id", upload.optString("id"));
            if (thumbSlot != null) commit.put("thumb_id", thumbSlot.optString("id"));
            if (width > 0 && height > 0) commit.put("w", width).put("h", height);
        } catch (JSONException constructing) {
            throw new DirectFailed("commit");
        }
        // The commit also counts as a send and is retried once on rate_limited.
        synchronized (sendGate) {
            try {
                reply = api.post("/api/wall/chat/upload/commit", commit, token);
                if (!reply.optBoolean("success", false) && "rate_limited".equals(reply.optString("error", ""))) {
                    // 限流就等够间隔再提交一次。
                    try {
                        // Waits the rest of the gap since the later of presign and last send, at
                        // least 300 ms. With a 1,100 ms gap and 200 ms elapsed, that is 900 ms.
                        Thread.sleep(Math.max(300L, sendGapMs - (System.currentTimeMillis()
                                - Math.max(item.presignAt, lastSendAt))));
                    } catch (InterruptedException cancelled) {
                        Thread.currentThread().interrupt();
                        throw new IOException("cancelled");
                    }
                    reply = api.post("/api/wall/chat/upload/commit", commit, token);
                }
            } finally {
                lastSendAt = System.currentTimeMillis();
            }
        }
        if (reply.optBoolean("success", false)) return reply;
        String error = reply.optString("error", "");
        // Final codes go back as the reply; other commit failures become DirectFailed and fall
        // back to multipart.
        if (!FINAL_ERRORS.contains(error)) throw new DirectFailed("commit " + error);
        return reply;
    }

    private static String sha256(File file) {
        // Hex SHA-256 of the file read in 64 KiB blocks, or "" when the file cannot be read.
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
            return Crypto.hex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return "";
        }
    }

    private void notePath(String path) {
        // Keeps the last 10 routes and counts all uploads.
        synchronized (uploadPaths) {
            uploadPaths.addLast(path);
            while (uploadPaths.size() > 10) uploadPaths.removeFirst();
            uploadSeq++;
        }
    }

    void debugDirectReset() {
        // Allows direct upload again at once and re-reads limits.
        directSkipUntil = 0L;
        refreshSoon();
    }

    /** 调试用的状态快照。 */
    JSONObject debugState() throws JSONException {
        // Reads fields the main thread changes, plus store counts when an account is set. Not
        // limited to one thread.
        JSONObject state = new JSONObject();
        state.put("ready", ready);
        state.put("profile", profile);
        state.put("error", error);
        state.put("unread", unread());
        state.put("atMe", atMe);
        state.put("cursor", cursor);
        state.put("polls", polls);
        state.put("lastPoll", lastPoll);
        JSONObject link = new JSONObject();
        long down = downSince;
        link.put("now", System.currentTimeMillis());
        link.put("failStreak", failStreak);
        link.put("downMs", down > 0L ? System.currentTimeMillis() - down : 0L);
        link.put("banner", slowLink());
        link.put("cuts", cuts);
        link.put("kicks", kicks);
        link.put("resends", resends);
        link.put("lastOutageMs", lastOutageMs);
        link.put("inflight", inflight.get() != null);
        {
            int waiting = 0;
            for (Pending item : pending) if (item.waiting) waiting++;
            link.put("waiting", waiting);
        }
        synchronized (linkEvents) {
            link.put("events", new JSONArray(linkEvents));
        }
        state.put("link", link);
        state.put("role", role());
        state.put("recallSeconds", recallSeconds);
        state.put("directUpload", directUpload);
        state.put("directSkipMs", Math.max(0L, directSkipUntil - System.currentTimeMillis()));
        synchronized (uploadPaths) {
            state.put("uploadPaths", new JSONArray(uploadPaths));
            state.put("uploads", uploadSeq);
        }
        state.put("convert", lastConvert);
        state.put("notice", notice());
        state.put("history", historyLoaded);
        state.put("page", pageVisible);
        state.put("count", messages.size());
        state.put("account", account);
        // Store counts appear only once an account is known.
        if (!account.isEmpty()) {
            state.put("localCount", db.count(account));
            state.put("localMax", db.maxId(account));
            state.put("localIds", new JSONArray(db.ids(account, 100)));
        }
        state.put("shownFromLocal", shownFromLocal);
        state.put("ai", ai == null ? JSONObject.NULL : ai);
        state.put("thinking", thinking());
        state.put("typing", typing.length());
        state.put("typingVer", typingVer);
        state.put("tyOff", tyOff);
        state.put("detached", detached);
        state.put("first", messages.isEmpty() ? 0L : messages.get(0).optLong("id"));
        state.put("lastShown", messages.isEmpty() ? 0L : messages.get(messages.size() - 1).optLong("id"));
        state.put("hasMore", hasMore);
        state.put("around", lastAround);
        state.put("search", lastSearch);
        state.put("features", ai != null && ai.optJSONArray("features") != null
                ? ai.optJSONArray("features") : new JSONArray());
        state.put("quickList", new JSONArray(quick()));
        state.put("issuesOn", issuesOn);
        state.put("issueVer", issueVer);
        state.put("ivOff", ivOff);
        state.put("issueCounts", issueCounts);
        state.put("issuePolls", issuePolls);
        state.put("lastIssues", lastIssues);
        state.put("issueReloads", issueReloads);
        JSONObject cache = new JSONObject();
        for (Map.Entry<Long, JSONObject> entry : issueCache.entrySet()) {
            cache.put(String.valueOf(entry.getKey()), entry.getValue().optString("status") + " "
                    + entry.getValue().optInt("count"));
        }
        state.put("issueCache", cache);
        state.put("bannedUntil", bannedUntil());
        state.put("muteAll", muteAll());
        state.put("muteAllUntil", muteAllUntil());
        JSONObject bansState = new JSONObject();
        for (Map.Entry<String, Long> entry : bans.entrySet()) {
            if (entry.getValue() > System.currentTimeMillis()) bansState.put(entry.getKey(), entry.getValue());
        }
        state.put("bans", bansState);
        synchronized (requests) {
            state.put("requests", new JSONArray(requests));
        }
        List<JSONObject> visible = liveList();
        JSONArray last = new JSONArray();
        // Covers only the last six inbox messages, with text cut to 200 chars.
        for (int i = Math.max(0, visible.size() - 6); i < visible.size(); i++) {
            JSONObject item = visible.get(i);
            JSONObject file = item.optJSONObject("file");
            JSONObject quoted = item.optJSONObject("reply");
            String text = item.optString("text", "");
            JSONObject line = new JSONObject().put("id", item.optLong("id"))
                    .put("kind", item.optString("kind"));
            if (text.length() > 200) text = text.substring(0, 200);
            line.put("text", text).put("mine", item.optBoolean("mine"))
                    .put("nickname", item.optString("nickname", ""))
                    .put("file", file == null ? "" : file.optString("name", ""))
                    .put("thumb", file != null && !file.optString("thumb", "").isEmpty())
                    .put("bot", isBot(item))
                    .put("reply", quoted == null ? 0L : quoted.optLong("id"))
                    .put("atMe", item.optBoolean("at_me"))
                    .put("md", !item.optString("md", "").isEmpty())
                    .put("issue", item.optJSONObject("issue") == null ? JSONObject.NULL
                            : item.optJSONObject("issue"))
                    .put("voice", FeedbackVoice.isVoice(item))
                    .put("duration", FeedbackVoice.isVoice(item) ? FeedbackVoice.durationOf(item) : 0L)
                    .put("type", file == null ? "" : file.optString("type", ""))
                    .put("replyVoice", quoted != null && FeedbackVoice.isVoice(quoted));
            last.put(line);
        }
        state.put("last", last);
        JSONArray pendings = new JSONArray();
        // Iterating the synchronized list without a lock of its own.
        for (Pending item : pending) {
            pendings.put(new JSONObject().put("kind", item.kind).put("status", item.status)
                    .put("failed", item.failed).put("done", item.doneId)
                    .put("duration", item.staged == null ? 0 : item.staged.voice));
        }
        state.put("pending", pendings);
        state.put("voiceOn", voiceOn);
        state.put("voiceMax", voiceMax);
        state.put("voiceSeconds", voiceSeconds());
        return state;
    }
}
