/*
 * Runs one on-demand ViewSession of kind "file" per remote device and carries tool frames over it:
 * JSON requests for file and app lists, matched to replies by rid; remote terminals keyed by a
 * local id; pulls that write incoming files into Downloads; and uploads streamed from a background
 * thread. Outgoing frames go through send, which starts the session via ensure and parks frames in
 * outbox until onLink reports the link is up. Incoming frames reach onTool and are dispatched by
 * their first byte. Shared maps, counters and pull state sit behind one lock, and callbacks are
 * posted to the main thread. A repeating idleCheck closes the session after a minute without use
 * unless busy finds work, and a dropped link fails every waiter through failAll.
 */
package com.selraren.gtwall;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 远程工具：给每台设备备一条独立的"只传文件"会话（"file"），承载文件收发、文件/应用列表请求和远程终端。一分钟没用就关掉。
final class RemoteTools implements ViewSession.Tools {

    /**
     * Gets the same Job object again each time a transfer advances; every caller in this class
     * posts it on the main thread.
     */
    interface Progress { void onProgress(Job job); }

    /**
     * Called on the main thread with either a result and a null error, or a null result and an
     * error text from a timeout or a dropped link.
     */
    interface Reply { void onReply(JSONObject result, String error); }

    // 一次拉取/上传。后台传，面板上显示进度。
    static final class Job {
        final boolean upload;          // true 发文件给对方 / false 从对方取
        String state = "";             // receiving / sending / done / failed
        String name = "";              // 现在传的文件名
        long total;                    // 总字节
        long done;                     // 已传字节
        int files;                     // 完成几个文件
        int count;                     // 文件总数
        String error = "";
        String dir = "";               // 完成后落在哪
        /**
         * Set when the Job is built, so rate and rateText count from creation, including the time
         * runUpload spends waiting for the link.
         */
        final long startedAt = System.currentTimeMillis();
        volatile long endedAt;       // 结束时间，计速度要用
        volatile String path = "";      // 这批文件走的链路（取自会话）
        Job(boolean upload) { this.upload = upload; }
        /**
         * Average bytes per second, frozen once endedAt is set; e.g. 5,000,000 bytes done after
         * 2,500 ms gives 2,000,000. Under one second of elapsed time it returns -1.
         */
        long rate() {
            long end = endedAt > 0 ? endedAt : System.currentTimeMillis();
            long ms = end - startedAt;
            return ms < 1000 ? -1 : done * 1000 / ms;   // 字节/秒，不到一秒返回 -1
        }
        /**
         * Builds the log suffix with megabytes, seconds, MB/s and the link path; elapsed time is
         * clamped to at least 1 ms so the division never hits zero, e.g. 10,485,760 bytes over
         * 4,000 ms prints 10.0 MB, 4.0 s and 2.5 MB/s.
         */
        String rateText() {
            long end = endedAt > 0 ? endedAt : System.currentTimeMillis();
            long ms = Math.max(1, end - startedAt);
            return String.format(Locale.ROOT, "（%.1f MB，用了 %.1f 秒，%.1f MB/s，%s）",
                    done / 1048576.0, ms / 1000.0, done * 1000.0 / ms / 1048576.0, path);
        }
        /**
         * Serialises only what a progress view reads; dir, path and the timestamps are left out.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("upload", upload).put("state", state)
                    .put("name", name).put("done", done).put("total", total)
                    .put("files", files).put("count", count).put("error", error);
        }
    }

    // ==== 远程终端：回调一律回到主线程 ====
    interface Term {
        void onOpened(boolean ok, String shell, String error, boolean restorable, boolean resumed);   // 被控端开好/开不了
        void onData(byte[] data);     // 收到一段输出字节
        void onExit(String error, boolean restorable);   // 终端结束；连接断了时 restorable 为 true，对方退出时为 false
        void onReplayDone();          // 恢复时缓存回放完了
    }

    // ==== 拉取时正在收的一个文件：按 id 对上，校验偏移连续、长度不超 ====
    private final class Incoming {
        /**
         * Compared with the id in every data and end frame; frames carrying any other id are
         * dropped.
         */
        final int id;
        final long size;                           // 声明长度，收到的必须刚好这么多才收
        final String name;
        Uri uri;                                   // Android 10+：文件在 MediaStore 里
        OutputStream out;
        File file;                                 // Android 10 之前：直接写到盘上
        /**
         * Also the exact offset the next data frame must start at.
         */
        long got;                                  // 已写多少

        /**
         * Starts at 0, so the first written chunk always sends a progress receipt.
         */
        long ackAt;                              // 上次回执时间，节流回执
        Incoming(int id, long size, String name) { this.id = id; this.size = size; this.name = name; }
        /**
         * Closes the stream and removes the partial output, either the MediaStore row or the file
         * on disk. fileEnd clears uri after a successful save so the saved file is kept. Close and
         * delete failures are swallowed, so any cleanup path can call this.
         */
        void abort() {
            try { if (out != null) out.close(); } catch (IOException ignored) {}
            out = null;
            if (uri != null) {                     // 半成品删掉
                try { wall.app().getContentResolver().delete(uri, null, null); }
                catch (RuntimeException ignored) {}
            }
            if (file != null && file.exists() && !file.delete())
                Log.info("[工具] 删不掉没收全的 " + file);
        }
    }

    /**
     * Upper bound on file bytes per data frame; each frame adds a 13-byte header on top.
     */
    private static final int CHUNK = 128 * 1024;   // 一帧载荷
    /**
     * After this delay request removes its callback and reports a timeout or connection error.
     */
    private static final long REPLY_MS = 20_000;   // 一次请求等多久
    /**
     * Top folder for pulled files, under public Downloads from Android 10 and under the app's
     * external files directory before that.
     */
    static final String FOLDER = "GT远程";

    private final Wall wall;
    /**
     * Device id handed to the session and used in log labels and in the received list.
     */
    final String did;
    /**
     * Every callback and the idle timer run through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards session, outbox, replies, terms, the id counters and the pull fields; callbacks are
     * posted instead of being called while it is held.
     */
    private final Object lock = new Object();

    private ViewSession session;                         // 按需起，空闲 IDLE_MS 没在用就关
    private long lastUsed;                             // 最后打交道的时间，空闲判定用
    private static final long IDLE_MS = 60_000;        // 一分钟没用就断

    // 发往被控端的工具帧：连着就直接发，没连上先攒着，连上再发
    private final List<byte[]> outbox = new ArrayList<>();
    private final Map<Integer, Reply> replies = new HashMap<>();  // rid → 等回复的
    /**
     * Shared by request and pull, so a pull's rid never equals a pending request's rid, which
     * onTool relies on when it routes type 53 frames.
     */
    private int nextRid = 1;

    // 上传回执：用递增水位让等的人自己读
    private volatile int ackDone;      // 被控端已确认收到的最大文件 id
    /**
     * runUpload reads this at batch start and takes the difference as the number of files
     * confirmed in that batch.
     */
    private volatile int ackDoneCount; // 确认收到的文件总数
    private volatile String ackFailText = "";    // 收不了的原因
    /**
     * Compared with a batch's first id: any value at or above it means the current batch was
     * refused.
     */
    private volatile int ackFail;      // 被控端拒收的最大文件 id

    /**
     * Built from two 32-bit halves; waitBatch counts any change as progress.
     */
    private volatile long ackGot;      // 被控端已收字节
    /**
     * Ids for uploaded files grow across batches and are never reset, so batchStart separates this
     * batch's receipts from older ones.
     */
    private int nextFileId = 1;

    // 终端：id → 回调
    private final Map<Integer, Term> terms = new HashMap<>();
    /**
     * Local terminal ids start at 1 and are not reused within this instance.
     */
    private int nextTerm = 1;
    private final StringBuilder termTail = new StringBuilder();
    /**
     * Set by note and appended to debugLine when non-empty.
     */
    private String lastNote = "";   // 最近一条调试事件

    /**
     * Non-null while a pull runs; pull then refuses a second one and busy keeps the session open.
     */
    private Job pullJob;
    private Progress pullListener;
    /**
     * Rid of the running pull, 0 when none; begin frames must carry it in their fs field, and a
     * done reply carrying it ends the pull.
     */
    private int pullRid;

    /**
     * True from upload until its worker thread finishes; busy reads it so the idle check leaves
     * the session open.
     */
    private volatile boolean uploading;

    /**
     * Starts the ten-second idle timer at once; the timer reschedules itself until shutdown clears
     * the handler.
     */
    RemoteTools(Wall wall, String did) {
        this.wall = wall;
        this.did = did;
        main.postDelayed(this::idleCheck, 10_000);
    }

    // ============ 会话：只传文件的独立会话 ============

    private ViewSession ensure() {
        // Each call counts as use for the idle timer. A new session is built when there is none or
        // the old one no longer reports wanted, and this object is set as its tools before start
        // so its link and frame callbacks come here.
        synchronized (lock) {
            lastUsed = System.currentTimeMillis();
            if (session == null || !session.wanted()) {
                session = new ViewSession(wall, did, "file");
                session.tools = this;
                session.start();
                Log.info("[工具] 开只传文件的会话：" + wall.deviceLabel(did));
            }
            return session;
        }
    }

    /**
     * Reads the session under the lock but calls into it outside the lock, the same pattern
     * closedByServer, live and error follow; with no session the result is an empty string.
     */
    String sid() {
        ViewSession s;
        synchronized (lock) {
            s = session;
        }
        return s == null ? "" : s.sid();
    }

    // 服务器说对方已关，转给会话处理
    void closedByServer(String reason) {
        ViewSession s;
        synchronized (lock) {
            s = session;
        }
        // Does nothing when no session exists, so a close notice that arrives after the idle timer
        // dropped the session is ignored.
        if (s != null) s.closedByServer(reason);
    }

    boolean live() {
        ViewSession s;
        synchronized (lock) {
            s = session;
        }
        // False when there is no session; unlike send, this never starts one.
        return s != null && s.live();
    }

    String error() {
        ViewSession s;
        synchronized (lock) {
            s = session;
        }
        return s == null ? "" : s.error;
    }

    private boolean busy() {   // 有正在干的活就别关会话
        // Reentrant with the same lock, which matters because idleCheck calls busy while already
        // holding it.
        synchronized (lock) {
            return !replies.isEmpty() || pullJob != null || uploading || !terms.isEmpty();
        }
    }

    /**
     * Runs every ten seconds on the main thread. The session is detached and the outbox emptied
     * under the lock, so queued frames are discarded with it, but the close itself happens outside
     * the lock.
     */
    private void idleCheck() {
        ViewSession dead = null;
        synchronized (lock) {
            if (session != null && !busy() && System.currentTimeMillis() - lastUsed > IDLE_MS) {
                dead = session;
                session = null;
                outbox.clear();
            }
        }
        if (dead != null) {
            Log.info("[工具] 一分钟没用，关掉只传文件的会话：" + wall.deviceLabel(did));
            dead.close();
            wall.changed();
        }
        // Rescheduled every time, so the check keeps running after a close and covers the next
        // session ensure opens.
        main.postDelayed(this::idleCheck, 10_000);
    }

    /**
     * Removing every callback posted to main also cancels pending request timeouts and queued
     * notifications; failAll then reports the pending replies, terminals and pull once as
     * disconnected.
     */
    void shutdown() {
        ViewSession s;
        synchronized (lock) {
            s = session;
            session = null;
            outbox.clear();
        }
        main.removeCallbacksAndMessages(null);
        if (s != null) s.close();
        failAll("已断开");
    }

    // ============ 发控制帧 ============

    private void send(byte[] frame) {
        // Starts the session if needed. Nothing is queued when the link is live and checkedSend
        // either sends the frame within two seconds or handles it itself; otherwise the frame
        // waits in outbox for onLink.
        ViewSession s = ensure();
        if (s.live() && checkedSend(s, frame, 2000)) return;
        synchronized (lock) {
            outbox.add(frame);
        }
    }

    // 终端恢复（带 resumeKey 且 create=false）要对方支持 termresume1；不支持就直接报开不了，不发出去
    private boolean checkedSend(ViewSession s, byte[] frame, int deadlineMs) {
        // 0x70 is 112, the frame type openTerm builds.
        if (frame.length > 1 && (frame[0] & 0xFF) == 0x70) {   // 开终端
            JSONObject o = parse(frame);
            String resume = o.optString("resumeKey");
            // Only resuming an existing terminal (create false) needs the capability; a missing
            // create field counts as true, so fresh opens pass straight through.
            if (!resume.isEmpty() && !o.optBoolean("create", true) && !s.hasCap("termresume1")) {
                Term t;
                synchronized (lock) {
                    t = terms.remove(o.optInt("id"));
                }
                if (t != null) {
                    final Term fail = t;
                    main.post(() -> fail.onOpened(false, o.optString("shell"),
                            "对方版本不支持终端恢复，请更新被控端", false, false));
                }
                return true;   // 已处理，不必再攒
            }
        }
        // Returns what sendTool reports, so a failed send makes send park the frame.
        return s.sendTool(frame, deadlineMs);
    }

    /**
     * Frames are one type byte followed by UTF-8 JSON; the type is cut to a byte, which holds for
     * every type used here since all are below 256.
     */
    private static byte[] json(int type, JSONObject obj) {
        byte[] body = Crypto.utf8(obj.toString());
        byte[] out = new byte[1 + body.length];
        out[0] = (byte) type;
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }

    /**
     * Skips the type byte. An unreadable, empty or too-short body yields an empty object, so
     * callers read defaults through opt methods.
     */
    private static JSONObject parse(byte[] frame) {
        try {
            return new JSONObject(new String(frame, 1, frame.length - 1, "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * When the link comes up, queued frames are copied and cleared under the lock, then sent
     * outside it with five seconds each; a frame that fails here is not requeued. When the link
     * drops, every waiter is failed.
     */
    @Override
    public void onLink(ViewSession s, boolean linked) {
        if (linked) {
            List<byte[]> pending;
            synchronized (lock) {
                pending = new ArrayList<>(outbox);
                outbox.clear();
            }
            for (byte[] frame : pending) checkedSend(s, frame, 5000);
            wall.changed();
        } else {
            failAll("连接断了");
            wall.changed();
        }
    }

    /**
     * Takes all pending replies, terminals and the pull out of shared state under the lock and
     * aborts any half-received file, then notifies them in one main-thread task. Terminals get
     * restorable true, and the pull job is marked failed with the reason. Uploads are not touched
     * here; their thread watches the session's live state.
     */
    private void failAll(String reason) {
        Map<Integer, Reply> r;
        Map<Integer, Term> t;
        Job job;
        Progress listener;
        synchronized (lock) {
            r = new HashMap<>(replies);
            replies.clear();
            t = new HashMap<>(terms);
            terms.clear();
            job = pullJob;
            listener = pullListener;
            pullJob = null;
            pullListener = null;
            if (incoming != null) incoming.abort();
            incoming = null;
        }
        main.post(() -> {
            for (Reply cb : r.values()) cb.onReply(null, reason);
            for (Term cb : t.values()) cb.onExit(reason, true);
            if (job != null && listener != null) {
                job.state = "failed";
                job.error = reason;
                listener.onProgress(job);
            }
        });
    }

    // ============ 文件系列 / app 列表：发 JSON 等回复 ============

    private void request(int type, JSONObject obj, Reply cb) {
        // The callback is registered before the frame goes out so a fast reply finds it, and the
        // rid is written into the caller's object. Reply and timer both remove the callback under
        // the lock, so whichever comes first is the only one to call it.
        final int rid;
        synchronized (lock) {
            rid = nextRid++;
            replies.put(rid, cb);
        }
        try {
            obj.put("rid", rid);
        } catch (JSONException ignored) {
        }
        send(json(type, obj));
        main.postDelayed(() -> {
            Reply r;
            synchronized (lock) {
                r = replies.remove(rid);
            }
            // The timeout text depends on state: a live link that never answered, no session error
            // yet meaning never connected, or the session's own error.
            if (r != null) r.onReply(null, live() ? "对方没有回应" : (error().isEmpty() ? "还没连上" : error()));
        }, REPLY_MS);
    }

    /**
     * Type 53 carries file requests; replies come back as type 53 through onTool.
     */
    void fs(JSONObject obj, Reply cb) {
        request(53, obj, cb);
    }

    /**
     * Type 116 carries app list requests and their replies.
     */
    void apps(JSONObject obj, Reply cb) {
        request(116, obj, cb);
    }

    // ============ 收到被控端的帧 ============

    @Override
    public void onTool(ViewSession s, int type, byte[] frame) {
        // Every frame counts as use for the idle timer; callbacks are posted to the main thread
        // rather than called here.
        synchronized (lock) {
            lastUsed = System.currentTimeMillis();   // 收到帧就算在用
        }
        switch (type) {
            case 48 -> fileBegin(s, frame);   // 文件开始
            case 49 -> fileData(s, frame);    // 文件数据
            case 50 -> fileEnd(s, frame);     // 文件结束
            case 52 -> {                      // 上传回执
                // Receipt layout: type, 4-byte file id, status byte, two 4-byte halves of the
                // bytes received, then an optional UTF-8 reason; shorter frames are ignored.
                if (frame.length < 1 + 4 + 1 + 8) return;
                String died = frame.length > 14
                        ? new String(frame, 14, frame.length - 14, StandardCharsets.UTF_8) : "";
                int id = (int) Crypto.u32(frame, 1);
                int status = frame[5] & 0xFF;
                // Joins high and low halves into a 64-bit count, e.g. halves 1 and 0 give
                // 4,294,967,296.
                ackGot = (Crypto.u32(frame, 6) << 32) | Crypto.u32(frame, 10);
                // Status 1 counts a saved file and raises the highest confirmed id; status 2 is
                // kept only when newer than the last refusal; status 3 only updates ackGot.
                if (status == 1) {
                    ackDoneCount++;
                    if (id > ackDone) ackDone = id;
                }
                if (status == 2 && id > ackFail) {
                    ackFailText = died;
                    ackFail = id;
                }
            }
            case 53, 116 -> {                 // 文件系列 / app 列表的回复
                JSONObject o = parse(frame);
                int rid = o.optInt("rid", 0);
                // 拉取结束的通知
                if (type == 53 && "done".equals(o.optString("op")) && rid == pullRid) {
                    pullDone(o);
                    return;
                }
                Reply cb;
                synchronized (lock) {
                    cb = replies.remove(rid);
                }
                // A reply whose rid already timed out finds nothing in the map and is dropped.
                if (cb != null) main.post(() -> cb.onReply(o, null));
            }
            case 112 -> {                     // 终端开好/开不了
                JSONObject o = parse(frame);
                // A replay-done notice only reaches the terminal's callback and leaves it
                // registered.
                if (o.optBoolean("replayDone", false)) {
                    Term t;
                    synchronized (lock) {
                        t = terms.get(o.optInt("id"));
                    }
                    if (t != null) main.post(t::onReplayDone);
                    break;
                }
                Term t;
                synchronized (lock) {
                    t = terms.get(o.optInt("id", 0));
                    // A failed open unregisters the terminal; a successful one stays registered
                    // until exit, close or detach.
                    if (t != null && !o.optBoolean("ok", false))   // 开不了就不再留着
                        terms.remove(o.optInt("id", 0));
                }
                if (t != null) main.post(() -> t.onOpened(o.optBoolean("ok", false),
                        o.optString("shell", ""), o.optString("error", ""),
                        o.optBoolean("restorable", false), o.optBoolean("resumed", false)));
            }
            case 113 -> {                     // 终端输出
                if (frame.length < 1 + 4) return;
                int id = (int) Crypto.u32(frame, 1);
                // The posted task gets its own copy of the payload after the 5-byte header.
                byte[] data = Arrays.copyOfRange(frame, 5, frame.length);
                Term t;
                synchronized (lock) {
                    t = terms.get(id);
                }
                if (t != null) main.post(() -> t.onData(data));
            }
            case 115 -> {                     // 终端退出
                if (frame.length < 1 + 4) return;
                int id = (int) Crypto.u32(frame, 1);
                // id 后面跟的 JSON：parse 跳过首字节，所以从下标 4 截
                JSONObject status = frame.length > 5
                        ? parse(Arrays.copyOfRange(frame, 4, frame.length)) : new JSONObject();
                Term t;
                synchronized (lock) {
                    t = terms.remove(id);
                }
                // The exit text prefers the error field, then the exit code, e.g. code 0 gives
                // 已退出（0）; restorable is false because the remote side ended it.
                if (t != null)
                    main.post(() -> t.onExit(!status.optString("error").isEmpty() ? status.optString("error")
                            : status.has("code") ? "已退出（" + status.optInt("code") + "）" : "已退出",
                            false));
            }
            default -> {
            }
        }
    }

    // ============ 终端 ============

    // 发开终端请求，返回本地分配的终端 id
    int openTerm(int cols, int rows, String shell, String resumeKey, boolean create, Term t) {
        // The callback is registered before sending so the open reply can find it; on a peer
        // without termresume1, checkedSend removes it again and reports the failure.
        int id;
        synchronized (lock) {
            id = nextTerm++;
            terms.put(id, t);
        }
        try {
            send(json(112, new JSONObject().put("id", id)
                    .put("cols", cols).put("rows", rows).put("shell", shell)
                    .put("resumeKey", resumeKey).put("create", create)));
        } catch (JSONException e) { /* 不会发生 */ }
        return id;
    }

    void termInput(int id, byte[] bytes) {
        // Empty input sends nothing. The frame is type 113, a 4-byte terminal id, then the raw
        // bytes, the same layout as output frames.
        if (bytes.length == 0) return;
        byte[] frame = new byte[1 + 4 + bytes.length];
        frame[0] = 113;
        Crypto.putU32(frame, 1, id & 0xFFFFFFFFL);
        System.arraycopy(bytes, 0, frame, 5, bytes.length);
        send(frame);
    }

    /**
     * Goes through send, so a resize is queued while the link is down.
     */
    void termResize(int id, int cols, int rows) {
        try {
            send(json(114, new JSONObject().put("id", id).put("cols", cols).put("rows", rows)));
        } catch (JSONException ignored) {
        }
    }

    // 脱离：recycle 为 false 时直接关掉；否则只解绑本地回调，让被控端留着终端
    void termDetach(int id, boolean recycle) {
        // With recycle, the callback is removed first so later output for this id is dropped, and
        // the detach request goes out only on a live link, never through the outbox.
        if (!recycle) {
            termClose(id);
            return;
        }
        ViewSession s;
        synchronized (lock) {
            terms.remove(id);
            s = session;
        }
        if (s != null && s.live()) {
            try {
                s.sendTool(json(112, new JSONObject().put("op", "detach").put("id", id)), 1000);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * The exit frame is sent only if the terminal was still registered, so a second close, or a
     * close after a remote exit, sends nothing; like detach, it is not queued when the link is
     * down.
     */
    void termClose(int id) {
        Term t;
        synchronized (lock) {
            t = terms.remove(id);
        }
        if (t == null) return;
        byte[] frame = new byte[5];
        frame[0] = 115;
        Crypto.putU32(frame, 1, id & 0xFFFFFFFFL);
        ViewSession s;
        synchronized (lock) {
            s = session;
        }
        if (s != null && s.live()) s.sendTool(frame, 1000);
    }

    void note(String line) {
        lastNote = line;
    }

    /**
     * Prints "-" in place of session details when there is no session.
     */
    String debugLine() {   // 调试用：会话状态/终端数/最近事件
        ViewSession s;
        synchronized (lock) {
            s = session;
        }
        return (s == null ? "-" : s.state + "/" + s.path + "/" + s.error)
                + "/terms " + terms.size() + (lastNote.isEmpty() ? "" : "/" + lastNote);
    }

    String termTail() {
        synchronized (lock) {
            return termTail.toString();
        }
    }

    // ============ 拉取：从对方取文件，同一时间只能有一个 ============

    boolean pull(JSONArray paths, Progress listener) {
        // The job is built first, but while a pull runs a second call returns false without
        // sending. The rid comes from the shared counter and is kept only in pullRid, not in
        // replies.
        Job job = new Job(false);
        job.state = "receiving";
        job.dir = "下载/" + FOLDER;
        final int rid;
        synchronized (lock) {
            if (pullJob != null) return false;
            rid = nextRid++;
            pullRid = rid;
            pullJob = job;
            pullListener = listener;
        }
        ViewSession s0;
        synchronized (lock) {
            s0 = session;
        }
        // Records the link path only if a session already exists; on the first pull the session is
        // created later by send, so path stays empty.
        if (s0 != null) job.path = s0.path;
        try {
            send(json(53, new JSONObject().put("op", "pull").put("rid", rid)
                    .put("paths", paths)));
        } catch (JSONException e) {
            return false;
        }
        main.post(() -> listener.onProgress(job));
        return true;
    }

    /**
     * Only asks the peer to stop; local cleanup happens when the peer's done notice reaches
     * pullDone. With no pull running the rid sent is 0.
     */
    void cancelPull() {
        final int rid;
        synchronized (lock) {
            rid = pullRid;
        }
        try {
            send(json(53, new JSONObject().put("op", "cancel").put("rid", rid)));
        } catch (JSONException ignored) {
        }
    }

    // 对方说拉取结束：收尾，丢掉还没收完的文件
    private void pullDone(JSONObject o) {
        // Clears the pull state and aborts any file still open, then finishes the job: an empty
        // error means done, anything else failed. A bytes field larger than the running total
        // replaces it, e.g. a total of 3,000 and bytes 5,000 reports 5,000.
        final Job job;
        final Progress listener;
        synchronized (lock) {
            job = pullJob;
            listener = pullListener;
            pullJob = null;
            pullListener = null;
            pullRid = 0;
            if (incoming != null) incoming.abort();
            incoming = null;
        }
        if (job == null) return;
        String err = o.optString("error", "");
        job.endedAt = System.currentTimeMillis();
        job.state = err.isEmpty() ? "done" : "failed";
        job.error = err;
        Log.info("[工具] 从 " + wall.deviceLabel(did) + " 取文件：" + job.files + " 个"
                + (err.isEmpty() ? "" : "，" + err) + job.rateText());
        if (o.has("bytes")) job.total = Math.max(job.total, o.optLong("bytes", 0));
        if (listener != null) main.post(() -> listener.onProgress(job));
        wall.changed();
    }

    // ============ 逐文件接收：一次只一个在收 ============

    private Incoming incoming;

    // 回执帧：id、状态（1 收好 / 2 失败 / 3 进度）、已收字节（高 32 位在前）、原因
    private static void ack(ViewSession s, int id, int status, long got, String err) {
        // Same layout that onTool parses for incoming receipts: 14 header bytes, then the reason;
        // the send result is not checked.
        byte[] e = err.isEmpty() ? new byte[0] : Crypto.utf8(err);
        byte[] f = new byte[1 + 4 + 1 + 8 + e.length];
        f[0] = 52;
        Crypto.putU32(f, 1, id & 0xFFFFFFFFL);
        f[5] = (byte) status;
        Crypto.putU32(f, 6, (got >>> 32) & 0xFFFFFFFFL);                // 已收字节先高 32
        Crypto.putU32(f, 10, got & 0xFFFFFFFFL);                         // 再低
        System.arraycopy(e, 0, f, 14, e.length);
        s.sendTool(f, 2000);
    }

    // 收件路径净化：不准空段、"."、".."、冒号和控制字符，最多 16 段；不合规返回 null
    static List<String> safeParts(String name) {
        // Backslashes count as separators, each segment is trimmed, and the whole name is capped
        // at 400 characters. E.g. "a\b/c.txt" gives [a, b, c.txt], while "a//b", "/a" and "../x"
        // all return null.
        if (name == null || name.isEmpty() || name.length() > 400) return null;
        List<String> parts = new ArrayList<>();
        for (String p : name.replace('\\', '/').split("/")) {
            p = p.trim();
            if (p.isEmpty() || p.equals(".") || p.equals("..") || p.contains(":")) return null;
            for (int i = 0; i < p.length(); i++)                         // 控制字符不要
                if (p.charAt(i) < 0x20) return null;
            parts.add(p);
        }
        return parts.isEmpty() || parts.size() > 16 ? null : parts;
    }

    // 按扩展名取 MIME 类型，取不到就当二进制
    static String mimeOf(String name) {
        // The extension after the last dot is lower-cased, so "Photo.JPG" and "photo.jpg" map
        // alike; no dot, a trailing dot or an unknown extension falls back to octet-stream.
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String m = ext.isEmpty() ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m != null ? m : "application/octet-stream";
    }

    private void fileBegin(ViewSession s, byte[] frame) {
        // Begin frame: type, 4-byte id, then UTF-8 JSON holding name, size and fs, the pull's rid.
        if (frame.length < 1 + 4 + 1) return;
        int id = (int) Crypto.u32(frame, 1);
        JSONObject o;
        try {
            o = new JSONObject(new String(frame, 5, frame.length - 5, "UTF-8"));
        } catch (Exception e) {
            ack(s, id, 2, 0, "格式不对");
            return;
        }
        Job job;
        synchronized (lock) {
            job = pullJob;
            if (incoming != null) incoming.abort();   // 上一个没收完就来了新的，丢掉上一个
            incoming = null;
        }
        // Refuses files that do not belong to the running pull, including any begin frame that
        // arrives after the pull ended.
        if (job == null || o.optInt("fs", -1) != pullRid) {
            ack(s, id, 2, 0, "没有在拉文件");
            return;
        }
        List<String> parts = safeParts(o.optString("name", ""));
        if (parts == null) {
            ack(s, id, 2, 0, "文件名不合法");
            return;
        }
        // A missing or negative size becomes 0, and then only a file with no data can complete.
        long size = Math.max(0, o.optLong("size", 0));
        // The last segment is the file name and the rest become subfolders under FOLDER, e.g.
        // "docs/a.txt" is written as a.txt in GT远程/docs.
        String fileName = parts.get(parts.size() - 1);
        Incoming in = new Incoming(id, size, fileName);
        StringBuilder relDir = new StringBuilder(FOLDER);
        for (int i = 0; i < parts.size() - 1; i++) relDir.append('/').append(parts.get(i));
        try {
            Context ctx = wall.app();
            // From Android 10 the file is inserted into the public Downloads collection and
            // written through the resolver; earlier versions write into the app's external files
            // directory.
            if (Build.VERSION.SDK_INT >= 29) {
                // 公共下载目录，经 MediaStore 写
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                v.put(MediaStore.Downloads.MIME_TYPE, mimeOf(fileName));
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + relDir);
                v.put(MediaStore.Downloads.IS_PENDING, 1);               // 写完才算有
                in.uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (in.uri == null) throw new IOException("MediaStore 不给建");
                in.out = ctx.getContentResolver().openOutputStream(in.uri, "w");
            } else {
                File dir = new File(ctx.getExternalFilesDir(null), relDir.toString());
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("建不了目录");
                File f = new File(dir, fileName);
                // 重名时加 " (2)"、" (3)"……，最多试到 999
                for (int n = 2; f.exists() && n < 1000; n++) {
                    // Keeps the extension after the suffix, e.g. "a.txt" becomes "a (2).txt"; a
                    // name starting with a dot, like ".rc", gets the suffix at the end.
                    int dot = fileName.lastIndexOf('.');
                    String alt = dot > 0 ? fileName.substring(0, dot) + " (" + n + ")" + fileName.substring(dot)
                            : fileName + " (" + n + ")";
                    f = new File(dir, alt);
                }
                in.file = f;
                in.out = new FileOutputStream(f);
            }
            // openOutputStream may return null, so a missing stream is treated as a failure.
            if (in.out == null) throw new IOException("打不开");
        } catch (IOException | RuntimeException e) {
            // The MediaStore row or file created so far is removed before the refusal is sent.
            in.abort();
            Log.info("[工具] 存不了 " + fileName + "：" + e);
            ack(s, id, 2, 0, "手机上存不了（" + e.getMessage() + "）");
            return;
        }
        // Published only after the output is open.
        synchronized (lock) {
            incoming = in;
        }
        // The job shows the top folder for nested files and the file name otherwise; count and
        // total grow with each announced file.
        job.name = parts.size() > 1 ? parts.get(0) : fileName;
        job.count++;
        job.total += size;
        progress();
    }

    private void fileData(ViewSession s, byte[] frame) {
        // Data layout: type, 4-byte id, an 8-byte offset as two halves, then the payload. Frames
        // for any file other than the one being received are dropped without a receipt.
        if (frame.length < 1 + 4 + 8) return;
        Incoming in;
        synchronized (lock) {
            in = incoming;
        }
        int id = (int) Crypto.u32(frame, 1);
        if (in == null || in.id != id) return;
        long frameOff = (Crypto.u32(frame, 5) << 32) | Crypto.u32(frame, 9);
        int len = frame.length - (1 + 4 + 8);
        // The offset must equal the bytes already written and the chunk must fit the declared
        // size; e.g. with 131,072 bytes written, a frame at offset 0 or one running past the size
        // fails the file.
        if (frameOff != in.got || frameOff + len > in.size) {
            ack(s, id, 2, in.got, "数据不连续");
            in.abort();
            synchronized (lock) {
                incoming = null;
            }
            return;
        }
        try {
            in.out.write(frame, 1 + 4 + 8, len);
        } catch (IOException e) {
            ack(s, id, 2, in.got, "写入失败（手机存储满了？）");
            in.abort();
            synchronized (lock) {
                incoming = null;
            }
            return;
        }
        in.got += len;
        Job job;
        synchronized (lock) {
            job = pullJob;
        }
        // Job bytes count every written chunk, including chunks of files that later fail.
        if (job != null) job.done += len;
        // 回执节流：最多每 400ms 回一次进度
        long now = System.currentTimeMillis();
        if (now - in.ackAt >= 400) {
            in.ackAt = now;
            // Status 3 reports the bytes written so far to the sender.
            ack(s, id, 3, in.got, "");
            progress();
        }
    }

    private void fileEnd(ViewSession s, byte[] frame) {
        // End frame: type, id and a flag byte that is nonzero when the sender finished cleanly.
        // The receiver is cleared from shared state before anything else.
        if (frame.length < 1 + 4 + 1) return;
        Incoming in;
        synchronized (lock) {
            in = incoming;
            incoming = null;
        }
        int id = (int) Crypto.u32(frame, 1);
        if (in == null || in.id != id) return;
        // Complete only when the flag is set and the bytes written equal the declared size; e.g.
        // 900 of 1,000 bytes with the flag set is refused as incomplete, while a cleared flag
        // discards the file with no receipt.
        boolean complete = frame[5] != 0 && in.got == in.size;
        if (!complete) {
            in.abort();
            if (frame[5] != 0) ack(s, id, 2, in.got, "文件没收全");
            return;
        }
        try {
            in.out.close();
            in.out = null;
            String shown;
            if (in.uri != null) {
                ContentValues v = new ContentValues();
                // Clearing IS_PENDING makes the finished file visible in Downloads.
                v.put(MediaStore.Downloads.IS_PENDING, 0);
                wall.app().getContentResolver().update(in.uri, v, null, null);
                shown = in.uri.toString();
            } else {
                // Files written to disk get a uri from ReceivedProvider for the received list.
                shown = ReceivedProvider.uri(wall.app(), in.file).toString();
            }
            Uri ingested = in.uri;
            in.uri = null;   // 已保存，之后 abort 不再删它
            // A disk path is stored only for files written before Android 10; MediaStore files
            // record an empty path.
            remember(in.name, shown, in.size, ingested == null ? in.file.getAbsolutePath() : "");
        } catch (IOException | RuntimeException e) {
            in.abort();
            ack(s, id, 2, in.got, "保存失败");
            return;
        }
        // The sender gets status 1 only after the file is saved and recorded.
        ack(s, id, 1, in.got, "");
        Job job;
        synchronized (lock) {
            job = pullJob;
        }
        if (job != null) job.files++;
        progress();
    }

    /**
     * Posts the current job only while a pull runs; after pullDone or failAll cleared it, nothing
     * is posted.
     */
    private void progress() {
        final Job job;
        final Progress listener;
        synchronized (lock) {
            job = pullJob;
            listener = pullListener;
        }
        if (job != null && listener != null) main.post(() -> listener.onProgress(job));
    }

    // 记进"收到的文件"列表，新的在前，最多 200 条
    private void remember(String name, String uri, long bytes, String path) {
        // Locks on the Wall class, so instances for different devices do not interleave their
        // updates of the shared list. The newest entry goes first, then older ones until 200; an
        // unreadable stored list is replaced.
        synchronized (Wall.class) {
            JSONArray old;
            try {
                old = new JSONArray(wall.store.str("received", "[]"));
            } catch (JSONException e) {
                old = new JSONArray();
            }
            JSONArray next = new JSONArray();
            try {
                next.put(new JSONObject().put("name", name).put("uri", uri).put("size", bytes)
                        .put("at", System.currentTimeMillis()).put("from", wall.deviceLabel(did))
                        .put("path", path));
            } catch (JSONException ignored) {
            }
            for (int i = 0; i < old.length() && next.length() < 200; i++) {
                next.put(old.opt(i));
            }
            wall.store.put("received", next.toString());
        }
    }

    // ============ 上传：用户选文件后起，后台跑 ============

    void upload(List<Uri> uris, String destDir, Progress listener) {
        // Returns at once while the worker thread does the work. uploading is set before the
        // thread starts so the idle check sees it right away, and the finally clears it and
        // refreshes lastUsed so the session gets a full idle minute after the batch.
        Job job = new Job(true);
        job.state = "sending";
        job.count = uris.size();
        uploading = true;
        Thread t = new Thread(() -> {
            try {
                runUpload(uris, destDir, job, listener);
            } finally {
                uploading = false;
                synchronized (lock) {
                    lastUsed = System.currentTimeMillis();
                }
            }
        }, "gtwall-upload");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Resolves names and sizes first, waits for the link, sends each file in order under
     * increasing ids, then waits for the batch's receipts and reports the final job.
     */
    private void runUpload(List<Uri> uris, String destDir, Job job, Progress listener) {
        ContentResolver cr = wall.app().getContentResolver();
        List<String> names = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        // A name falls back to 文件 and a size to -1 when the provider gives nothing; unknown sizes
        // are measured later in sendOne.
        for (Uri u : uris) {
            String name = "文件";
            long size = -1;
            try (Cursor c = cr.query(u, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    if (!c.isNull(0)) name = c.getString(0);
                    if (!c.isNull(1)) size = c.getLong(1);
                }
            } catch (RuntimeException ignored) {   // 查不了就用兜底名
            }
            // file:// 直接从文件拿名字和大小
            if ("file".equals(u.getScheme()) && u.getPath() != null) {
                File f = new File(u.getPath());
                name = f.getName();
                size = f.length();
            }
            // Path separators in names become underscores, so each file is announced under a
            // single name.
            names.add(name.replace('/', '_').replace('\\', '_'));
            sizes.add(size);
            if (size > 0) job.total += size;
        }
        String error = "";
        ViewSession s = ensure();
        // 150 polls of 100 ms make the 15 seconds; the wait stops early if the session is no
        // longer wanted.
        for (int i = 0; i < 150 && !s.live(); i++) {   // 最多等 15 秒连上
            sleep(100);
            if (!s.wanted()) break;
        }
        if (!s.live()) error = error().isEmpty() ? "连不上对方" : error();
        job.path = s.path;
        byte[] buf = new byte[CHUNK];
        final int batchStart;   // 本批第一个文件 id
        synchronized (lock) {
            batchStart = nextFileId;
        }
        // Receipts counted before this batch, the baseline for this batch's count.
        int ackDoneBase = ackDoneCount;
        int done = 0;   // 最后一个发完的文件 id
        // Stops at the first error; done keeps the id of the last file fully sent.
        for (int i = 0; i < uris.size() && error.isEmpty(); i++) {
            int id;
            job.name = names.get(i);
            main.post(() -> listener.onProgress(job));
            synchronized (lock) {
                id = nextFileId++;
            }
            error = sendOne(s, cr, uris.get(i), names.get(i), sizes.get(i), destDir, job, listener, buf, id, batchStart);
            if (error.isEmpty()) {
                job.files++;
                done = id;
            }
        }
        // Even with every file sent, success still waits for the peer to confirm the last id.
        if (error.isEmpty() && done > 0) error = waitBatch(s, batchStart, done);
        // 失败时按实际收到的回执算完成数
        if (!error.isEmpty() && done > 0) {
            // On failure the shown count comes from receipts rather than files sent, e.g. five
            // sent with three confirmed since the baseline shows three.
            if (ackFail >= batchStart) {
                // 对方拒收后再等一小会儿，让已在途的回执到齐（300ms 没新回执或满 3 秒就停）
                int before = ackDoneCount;
                long quietAt = System.currentTimeMillis();
                long deadline = quietAt + 3000;
                while (s.live() && System.currentTimeMillis() - quietAt < 300
                        && System.currentTimeMillis() < deadline) {
                    sleep(20);
                    if (ackDoneCount != before) {
                        before = ackDoneCount;
                        quietAt = System.currentTimeMillis();
                    }
                }
            }
            job.files = Math.max(0, ackDoneCount - ackDoneBase);
        }
        job.endedAt = System.currentTimeMillis();
        job.state = error.isEmpty() ? "done" : "failed";
        job.error = error;
        Log.info("[工具] 发文件给 " + wall.deviceLabel(did) + "：" + job.files + "/" + job.count
                + (error.isEmpty() ? "" : "，" + error) + job.rateText());
        main.post(() -> listener.onProgress(job));
    }

    /**
     * A refusal whose id is below batchStart belongs to an earlier batch and is ignored; an empty
     * reason becomes 对方不收.
     */
    private String batchFailure(int batchStart) {
        if (ackFail < batchStart) return null;
        String text = ackFailText;
        return text.isEmpty() ? "对方不收" : text;
    }

    // 等对方确认这批全部收好；一分钟没有任何进展就算超时
    private String waitBatch(ViewSession s, int batchStart, int done) {
        // Polls every 10 ms and succeeds once the highest confirmed id reaches the last sent id.
        // Any change to that id or to ackGot restarts the one-minute quiet window, so a slow but
        // moving save does not time out. A refusal without a reason is reported here as 对方保存失败.
        int mark = ackDone;
        long gotMark = ackGot;
        long quietAt = System.currentTimeMillis();
        while (s.live() && System.currentTimeMillis() - quietAt < 60_000) {
            String fail = batchFailure(batchStart);
            if (fail != null) return fail.equals("对方不收") ? "对方保存失败" : fail;
            if (ackDone >= done) return "";
            if (ackDone != mark || ackGot != gotMark) {
                mark = ackDone;
                gotMark = ackGot;
                quietAt = System.currentTimeMillis();
            }
            sleep(10);
        }
        return s.live() ? "对方没有确认收到" : "连接断了";
    }

    /**
     * Sends one file as a begin frame, data frames of up to CHUNK bytes and an end frame; returns
     * an empty string on success or the error text. A refusal already recorded for the batch stops
     * it before anything is sent.
     */
    private String sendOne(ViewSession s, ContentResolver cr, Uri u, String name, long size,
                           String destDir, Job job, Progress listener, byte[] buf, int id, int batchStart) {
        String fail = batchFailure(batchStart);
        if (fail != null) return fail;
        if (size < 0) {   // 大小没拿到，先读一遍算出来
            try (InputStream in = cr.openInputStream(u)) {
                if (in == null) return "读不了 " + name;
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) total += n;
                size = total;
            } catch (IOException | RuntimeException e) {
                return "读不了 " + name;
            }
            // Sizes unknown in runUpload are added to the total only now.
            job.total += size;
        }
        JSONObject meta = new JSONObject();
        try {
            meta.put("name", name).put("size", size)
                    .put("mtime", System.currentTimeMillis() / 1000);
            if (destDir != null && !destDir.isEmpty()) meta.put("dest", destDir);
        } catch (JSONException ignored) {
        }
        byte[] mb = Crypto.utf8(meta.toString());
        byte[] open = new byte[1 + 4 + mb.length];
        open[0] = 48;
        Crypto.putU32(open, 1, id & 0xFFFFFFFFL);
        System.arraycopy(mb, 0, open, 5, mb.length);
        // The begin frame gets five seconds; if it fails, the link is treated as gone.
        if (!s.sendTool(open, 5000)) return "连接断了";

        long pos = 0;
        String err = null;
        try (InputStream in = cr.openInputStream(u)) {
            if (in == null) return "读不了 " + name;
            long lastShown = 0;
            // Reads at most the remaining declared size, so a file that grew is cut at its
            // announced size, while a stream that ends early leaves pos short.
            while (pos < size) {
                // Checked before each chunk, so a refusal for this batch stops the file partway.
                err = batchFailure(batchStart);
                if (err != null) break;
                int n = in.read(buf, 0, (int) Math.min(buf.length, size - pos));
                if (n <= 0) break;
                byte[] f = new byte[1 + 4 + 8 + n];
                f[0] = 49;
                Crypto.putU32(f, 1, id & 0xFFFFFFFFL);
                Crypto.putU32(f, 5, (pos >>> 32) & 0xFFFFFFFFL);         // 偏移先高 32
                Crypto.putU32(f, 9, pos & 0xFFFFFFFFL);                  // 再低
                System.arraycopy(buf, 0, f, 13, n);
                // 背压：发送队列超过 16 帧就等，最多等 6 秒
                int wait = 0;
                // 600 polls of 10 ms make the six seconds; after that the chunk is sent anyway
                // with a ten-second deadline.
                while (s.queued() > 16 && s.live() && wait < 600) {
                    sleep(10);
                    wait++;
                }
                if (!s.live() || !s.sendTool(f, 10000)) {
                    return "连接断了";
                }
                pos += n;
                job.done += n;
                long now = System.currentTimeMillis();   // 进度上报限频
                if (now - lastShown > 250) {
                    lastShown = now;
                    main.post(() -> listener.onProgress(job));
                }
            }
        } catch (IOException | RuntimeException e) {
            return "读不了 " + name;
        }
        // The end frame still goes out after a refusal or a short read, carrying flag 0 in those
        // cases.
        byte[] f = new byte[6];
        f[0] = 50;
        Crypto.putU32(f, 1, id & 0xFFFFFFFFL);
        f[5] = (byte) ((err == null && pos == size) ? 1 : 0);
        if (!s.sendTool(f, 5000)) return err != null ? err : "连接断了";
        if (err != null) return err;
        // A stream shorter than its declared size, e.g. 800 of 1,000 bytes read, fails here after
        // the end frame was sent.
        if (pos != size) return "文件读到一半变了";
        return "";
    }

    /**
     * Interrupts are swallowed, so each wait runs to its full length and the thread's interrupt
     * flag stays cleared.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
