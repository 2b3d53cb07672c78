/*
 * Fetches a small JSON manifest from a fixed download site, decides whether it describes a newer
 * build, then downloads the package, checks its SHA-256 and hands it to the system installer. A
 * single shared instance keeps progress in volatile fields that the UI reads. Check, restore and
 * download work runs on short-lived threads that post their results back to a main-thread Handler.
 * That Handler also runs the periodic check and delivers listener callbacks. onForeground and
 * onBackground must follow the visible Activity, because scheduling and automatic installs depend
 * on them. Keys in Store let a verified package and a pending install carry over a process
 * restart.
 */
package com.selraren.gtwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 自更新：latest.json 里的版本一比大就提示，到下载站拉包校验装上。 */
final class Updater {
    /**
     * Callbacks always arrive on the main thread, because notifyChanged posts them through the
     * main Handler.
     */
    interface Listener {
        void onUpdateChanged();
    }

    /** 状态：IDLE→DOWNLOADING→VERIFYING→READY→装系统安装器；PERMISSION 等安装权限，FAILED 出错 */
    static final int IDLE = 0, DOWNLOADING = 1, VERIFYING = 2, READY = 3, PERMISSION = 4, FAILED = 5;

    // 下载站固定入口。前台首次 5 秒后查一次，之后每 30 分钟一次
    static final String BASE = "https://dl.vendor.example/gtwall/android/";
    private static final long FIRST_DELAY_MS = 5000L;
    private static final long INTERVAL_MS = 30 * 60 * 1000L;
    /**
     * Hard cap of 209,715,200 bytes. The download aborts once its running byte count passes it,
     * even if the manifest gives no size.
     */
    private static final long MAX_APK = 200 * 1024 * 1024L;

    /**
     * Passed with the content URI so ACTION_VIEW resolves to the package installer.
     */
    private static final String MIME = "application/vnd.android.package-archive";

    /**
     * Created once by the synchronized get and holds only the application context.
     */
    private static Updater instance;

    // latest.json 里的一条版本信息
    static final class Info {
        final String version;
        final int code;
        final String url;
        /**
         * 0 means the manifest gave no size. download then skips its length checks and uses
         * Content-Length for progress if the server sends one.
         */
        final long size;
        /**
         * Lowercase and exactly 64 hex characters, as enforced in parse.
         */
        final String sha256;
        final List<String> notes;

        Info(String version, int code, String url, long size, String sha256, List<String> notes) {
            this.version = version;
            this.code = code;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
            this.notes = notes;
        }
    }

    /**
     * Every result produced by a worker thread, every listener notification and the check timer go
     * through this Handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners during the notification loop.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so removeCallbacks can match the same Runnable instance; a new method
     * reference each time would never be removed.
     */
    private final Runnable checkTask = this::periodicCheck;
    private final Context app;
    private final Store store;
    // 运行中状态
    private volatile Info latest;
    /**
     * Written by worker threads and read by the UI, hence volatile, like the other running fields.
     */
    private volatile int state = IDLE;
    /**
     * Bytes received so far. total starts as the manifest size and is replaced by Content-Length
     * when that is positive.
     */
    private volatile long done;
    private volatile long total;
    private volatile String error = "";
    private volatile File apk;
    /**
     * Wall-clock time of the last installer launch; it is only reported by debugState.
     */
    private volatile long installLaunchedAt;
    /**
     * elapsedRealtime of the last check start. 0 means no check yet in this process, which
     * onForeground treats as the first run.
     */
    private long lastCheck;
    /**
     * Stops a second check thread from starting; the worker clears it in its finally block.
     */
    private volatile boolean checking;
    /**
     * Time of the last progress notification, used to throttle updates during download.
     */
    private long lastNotify;
    private boolean foreground;

    /**
     * Weak, so the singleton does not keep a destroyed activity alive. onBackground clears it.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);

    private Updater(Context c) {
        // The application context avoids retaining whichever activity first called get.
        app = c.getApplicationContext();
        store = Wall.get(c).store;
        // 上次没下完留下的 .part 半拉包清掉
        File[] old = dir().listFiles();
        // Only unfinished .part files are removed; a verified .apk is left for restore to reuse.
        if (old != null) for (File f : old) if (f.getName().endsWith(".part") && !f.delete())
            Log.info("[升级] 删不掉 " + f.getName());
    }

    static synchronized Updater get(Context c) {
        if (instance == null) instance = new Updater(c);
        return instance;
    }

    void addListener(Listener l) {
        // Registering the same listener twice does not double its callbacks.
        listeners.addIfAbsent(l);
    }

    void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void notifyChanged() {
        // Posted rather than called directly because download and fail call this from a worker
        // thread.
        main.post(() -> {
            for (Listener l : listeners) l.onUpdateChanged();
        });
    }

    // ---- 调试用 ----

    // 没有调试地址，总是走固定入口
    private String debugUrl() {
        return "";
    }

    /** latest.json 的地址：有调试地址就用它 */
    private String latestUrl() {
        String u = debugUrl();
        return u.isEmpty() ? BASE + "latest.json" : u;
    }

    /** 安装包地址必须在 latest.json 的同一目录下 */
    private String prefix() {
        String u = debugUrl();
        if (u.isEmpty()) return BASE;
        int cut = u.lastIndexOf('/');
        return cut > 0 ? u.substring(0, cut + 1) : BASE;
    }

    private boolean allowed(String url) {
        String p = prefix();
        // The URL must start with the prefix and with https; null is rejected.
        if (url == null || !url.startsWith(p) || !url.startsWith("https://")) return false;
        // 剩下的部分只许普通文件名字符，不许 .. 跳目录
        String rest = url.substring(p.length());
        // Example: prefix + "GTWall-2.apk" passes. "../x.apk" fails on "..", and "a.apk?x=1" fails
        // the character class, so query strings are rejected too.
        return !rest.isEmpty() && rest.matches("[A-Za-z0-9._\\-/]+") && !rest.contains("..");
    }

    // ---- 前台/后台/定时检查 ----

    void onForeground(Activity a) {
        foreground = true;
        current = new WeakReference<>(a);
        // 从设置里拿到安装权限回来，接着装
        if (state == PERMISSION && installAfterPermission && canInstall(a)) {
            installAfterPermission = false;
            store.remove("updateInstallPending");
            install(a);
        }
        // 重新排定时检查
        main.removeCallbacks(checkTask);
        if (!enabled()) return;
        // 首次：有待装的就马上查，否则等 5 秒；之后按间隔补齐
        long now = SystemClock.elapsedRealtime();
        // "1" is written by openPermission. It only shortens the first delay in a new process, so
        // a pending install resumes at once.
        boolean pending = lastCheck == 0 && "1".equals(store.str("updateInstallPending", ""));
        if (lastCheck == 0) {
            main.postDelayed(checkTask, pending ? 0 : FIRST_DELAY_MS);
        } else {
            // Example: last check 20 minutes ago posts the check after 10 minutes; 40 minutes ago
            // gives a negative value, clamped to 0, so it runs at once.
            main.postDelayed(checkTask, Math.max(0, INTERVAL_MS - (now - lastCheck)));
        }
    }

    void onBackground() {
        foreground = false;
        current = new WeakReference<>(null);
        main.removeCallbacks(checkTask);
    }

    private void periodicCheck() {
        check();
        // check only starts a thread and returns, so the next run is 30 minutes from now whatever
        // the result.
        main.removeCallbacks(checkTask);
        if (foreground && enabled()) main.postDelayed(checkTask, INTERVAL_MS);
    }

    /** 静默查一次：有结果就写进 latest，出错就当没查 */
    void check() {
        if (!enabled() || checking) return;
        checking = true;
        // Set before the request, so a failed check still counts toward the interval.
        lastCheck = SystemClock.elapsedRealtime();
        String url = latestUrl();
        new Thread(() -> {
            try {
                // The body is capped at 64 KiB and decoded as UTF-8. A rejected manifest makes
                // parse return null and leaves latest unchanged.
                Info info = parse(new String(fetch(url, 64 * 1024), "UTF-8"));
                if (info != null) main.post(() -> accept(info));
            } catch (IOException | JSONException | RuntimeException ignored) {
                // 查不到就算了，下回再查
            } finally {
                checking = false;
            }
        }, "gtwall-update-check").start();
    }

    // 从 url 拿字节，超过 limit 就放弃
    private static byte[] fetch(String url, int limit) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setUseCaches(false);
            // With redirects off, a 3xx response gives a non-200 code and an IOException, so the
            // prefix checked by allowed is the host actually contacted.
            conn.setInstanceFollowRedirects(false);
            if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try (InputStream in = conn.getInputStream()) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    // The size is checked after each write, so up to limit plus one 4096-byte
                    // buffer is held before the throw.
                    if (out.size() > limit) throw new IOException("太大");
                }
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    // 解析 latest.json；地址不在下载站下或者没有 sha256 就不认
    private Info parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        int code = o.optInt("versionCode", 0);
        String version = o.optString("version", "").trim();
        String sha = o.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
        String url = o.optString("url", "").trim();
        // Without an absolute url, a relative "file" is joined to prefix(), e.g. "GTWall-2.apk"
        // becomes prefix + "GTWall-2.apk". If both fields are present, url wins.
        if (url.isEmpty()) {
            String file = o.optString("file", "").trim();
            url = file.isEmpty() ? "" : prefix() + file;
        }
        // A positive versionCode, a 64-character hex hash as checked by Crypto.isHex, and an
        // allowed URL are all required.
        if (code <= 0 || !Crypto.isHex(sha, 64) || !allowed(url)) {
            Log.info("[升级] latest.json 不认：versionCode " + code + "，地址不在下载站下面或者没有 sha256");
            return null;
        }
        List<String> notes = new ArrayList<>();
        // Notes may be a JSON array or one newline-separated string. Blank entries are dropped,
        // e.g. "a\n\n b" gives ["a", "b"].
        JSONArray ja = o.optJSONArray("notes");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                String n = ja.optString(i, "").trim();
                if (!n.isEmpty()) notes.add(n);
            }
        } else {
            for (String n : o.optString("notes", "").split("\n")) if (!n.trim().isEmpty()) notes.add(n.trim());
        }
        // A missing version label falls back to the code, e.g. "80".
        if (version.isEmpty()) version = String.valueOf(code);
        // A negative size is clamped to 0, meaning unknown. The notes list is made unmodifiable
        // because Info is handed to the UI.
        return new Info(version, code, url, Math.max(0, o.optLong("size", 0)), sha, Collections.unmodifiableList(notes));
    }

    private void accept(Info info) {
        Info old = latest;
        latest = info;
        // 换版本了，旧的状态就不算数了（下载中、校验中的除外）
        if (old != null && (old.code != info.code || !old.sha256.equals(info.sha256))
                && state != DOWNLOADING && state != VERIFYING) {
            state = IDLE;
            error = "";
            installAfterPermission = false;
        }
        if (newer()) Log.info("[升级] 下载站上有新版本 " + info.version + "（" + info.code + "）");
        if (!newer()) {
            // 没有更新的版本了：旧的安装包就是废的，别记着了
            forgetDownloaded();
        } else if (apk == null && state == IDLE) {
            // 盘上要是正好有对得上的包，接着用，省得再下一遍
            restore(info);
        }
        notifyChanged();
    }

    /** 盘上要是正好有记着的那版已经校验过的安装包：直接接着用，省得再下一遍 */
    private void restore(Info info) {
        String file = store.str("updateReadyFile", "");
        // A package recorded for a different hash is ignored without reading the file.
        if (file.isEmpty() || !info.sha256.equals(store.str("updateReadySha", ""))) return;
        File f = new File(dir(), file);
        // Hashed on a worker thread; the result is applied on the main thread if nothing changed meanwhile.
        new Thread(() -> {
            // The file is fully re-hashed, so a truncated or altered file is not reused. sha256
            // returns "" on read errors, which never matches.
            boolean ok = f.isFile() && info.sha256.equals(sha256(f));
            main.post(() -> {
                // The identity check drops a stale result if another accept replaced latest or a
                // download started in the meantime.
                if (latest != info || apk != null || state != IDLE) return;
                if (ok) restored(info, f);
                else forgetDownloaded();
                notifyChanged();
            });
        }, "gtwall-update-restore").start();
    }

    private void restored(Info info, File f) {
        apk = f;
        // done and total are both set to the file length, so progress shows as complete.
        done = total = f.length();
        state = READY;
        Log.info("[升级] " + info.version + " 上次已经下好，核对过了");
        // 上次在权限这步被打断的，回来接着：在前台且权限真的下来了才往下装，否则等权限
        if (!"1".equals(store.str("updateInstallPending", ""))) return;
        Activity a = current.get();
        if (foreground && a != null && canInstall(a)) {
            store.remove("updateInstallPending");
            install(a);
        } else {
            // Without a foreground activity that has permission, the state waits in PERMISSION;
            // the next onForeground that sees permission granted continues the install.
            installAfterPermission = true;
            state = PERMISSION;
        }
    }

    /** 旧的安装包：删干净 + 清掉记录，下回用户再点升级就另下一份 */
    private void forgetDownloaded() {
        File[] files = dir().listFiles();
        // Every file in the update directory is deleted, both .part files and finished packages.
        if (files != null) for (File f : files) if (!f.delete()) Log.info("[升级] 删不掉 " + f.getName());
        store.remove("updateReadyFile");
        store.remove("updateReadySha");
        store.remove("updateInstallPending");
    }

    // 算一下文件的 sha256
    private static String sha256(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return Crypto.hex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            // Returns "" on failure; callers compare it with a 64-character hash, so a failure
            // reads as a mismatch.
            return "";
        }
    }

    // ---- 给 UI 的状态 ----

    Info latest() {
        return latest;
    }

    // 比本版的 versionCode（79）新
    boolean newer() {
        Info info = latest;
        // Per the comment above, 79 is this build's own code. Manifest code 80 counts as newer; 79
        // does not.
        return info != null && info.code > 79;
    }

    // 跳过只对记住的那版管用，更新的版本不算跳过
    boolean skipped() {
        Info l = latest;
        // Exact match only. Skipping 80 and then seeing 81 makes this false, so the prompt
        // returns.
        return l != null && store.integer("updateSkip", 0) == l.code;
    }

    // 要不要提示下载站上的新版
    boolean nag() {
        // A skipped version still shows while it is downloading, verifying, ready, waiting for
        // permission or failed, so progress and errors stay visible.
        return newer() && (!skipped() || state != IDLE);
    }

    void skip() {
        Info info = latest;
        if (info == null) return;
        store.put("updateSkip", info.code);
        notifyChanged();
    }

    int state() {
        return state;
    }

    long done() {
        return done;
    }

    long total() {
        return total;
    }

    String error() {
        return error;
    }

    /** 开始下载；已经下好的直接装 */
    void start(Activity a) {
        Info info = latest;
        if (info == null || !newer() || state == DOWNLOADING || state == VERIFYING) return;
        File f = apk;
        // A verified file in READY or PERMISSION is installed directly. FAILED, or a missing file,
        // falls through to a fresh download.
        if ((state == READY || state == PERMISSION) && f != null && f.isFile()) {
            // 已经下好校验过了，直接装
            install(a);
            return;
        }
        // The state is set on the calling thread before the worker starts, so a second tap sees
        // DOWNLOADING and returns.
        state = DOWNLOADING;
        done = 0;
        total = info.size;
        error = "";
        notifyChanged();
        new Thread(() -> download(a, info), "gtwall-update-download").start();
    }

    private File dir() {
        return new File(app.getCacheDir(), "update");
    }

    // 后台线程里跑：下载、边下边算 sha256、校验过了再改名
    private void download(Activity a, Info info) {
        File dir = dir();
        // Characters other than letters, digits, dot and hyphen are removed: version "1.2 beta/x"
        // gives "GTWall-1.2betax.apk", so the version cannot add path separators.
        String name = "GTWall-" + info.version.replaceAll("[^0-9A-Za-z.\\-]", "") + ".apk";
        File part = new File(dir, name + ".part");
        File dst = new File(dir, name);
        try {
            // 先清空缓存目录
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Problem("缓存目录建不了");
            File[] old = dir.listFiles();
            // Clearing the whole directory means at most one package is kept on disk.
            if (old != null) for (File f : old) if (!f.delete()) Log.info("[升级] 删不掉 " + f.getName());

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
            try {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                if (code != 200) throw new Problem("下载站回 HTTP " + code);
                // getContentLength returns -1 when the length is unknown. total then keeps the
                // manifest size.
                long len = conn.getContentLength();
                if (len > 0) total = len;
                // A size mismatch is caught before any body bytes are written.
                if (info.size > 0 && len > 0 && len != info.size) throw new Problem("大小和下载站说的对不上");
                // 边下边算 sha256，省得下完再把文件读一遍
                long total = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        total += n;
                        if (total > MAX_APK) throw new Problem("文件太大");
                        done = total;
                        long now = SystemClock.elapsedRealtime();
                        // Progress is notified at most about once every 150 ms; done is still
                        // updated on every chunk.
                        if (now - lastNotify > 150) {
                            lastNotify = now;
                            notifyChanged();
                        }
                    }
                    done = total;
                    // Catches a body that ended early when the manifest gave a size.
                    if (info.size > 0 && total != info.size) throw new Problem("没下完整");
                }
            } finally {
                conn.disconnect();
            }

            // Verification is quick because the digest was built during the download.
            state = VERIFYING;
            notifyChanged();
            // On a mismatch the partial file is deleted and fail is called directly, so the user
            // sees the hash message instead of the generic network one.
            if (!Crypto.hex(md.digest()).equals(info.sha256)) {
                if (!part.delete()) Log.info("[升级] 删不掉 " + part.getName());
                fail("校验没通过（下到的文件不对）");
                return;
            }
            // The .apk name appears only after the hash matches, so restore finds a finished name
            // only for a verified download.
            if (!part.renameTo(dst)) throw new Problem("存不下（手机空间不够？）");

            apk = dst;
            state = READY;
            // Saved so restore can reuse the file after a restart without downloading again.
            store.put("updateReadyFile", name);
            store.put("updateReadySha", info.sha256);
            Log.info("[升级] " + info.version + " 下好了，sha256 对上了");
            notifyChanged();
            // The installer is started from the main thread, and only if the app is still in the
            // foreground; otherwise the user starts it later through start.
            main.post(() -> {
                if (foreground) install(a);
            });
        } catch (Problem e) {
            if (part.exists() && !part.delete()) Log.info("[升级] 删不掉 " + part.getName());
            fail(e.getMessage());
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            if (part.exists() && !part.delete()) Log.info("[升级] 删不掉 " + part.getName());
            Log.info("[升级] 下载出错：" + e);
            fail("下载失败，检查一下网络");
        }
    }

    private void fail(String msg) {
        error = msg;
        state = FAILED;
        Log.info("[升级] " + msg);
        notifyChanged();
    }

    // ---- 装系统安装器 ----

    static boolean canInstall(Context c) {
        // Below API 26 there is no per-app install permission to check.
        return Build.VERSION.SDK_INT < 26 || c.getPackageManager().canRequestPackageInstalls();
    }

    void install(Activity a) {
        File f = apk;
        // Covers the cached file disappearing, for example after the system clears the cache.
        if (f == null || !f.isFile()) {
            fail("安装包不见了，重新下载");
            return;
        }
        if (!canInstall(a)) {
            state = PERMISSION;
            notifyChanged();
            return;
        }
        // Moving from PERMISSION back to READY means a later start launches the installer again.
        state = READY;
        try {
            // The read grant lets the installer open the content URI from ApkProvider; NEW_TASK
            // lets the installer run in its own task.
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkProvider.uri(f), MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
            // Launching the installer does not mean the package was installed, so the state stays
            // READY.
            installLaunchedAt = System.currentTimeMillis();
            store.remove("updateInstallPending");
            Log.info("[升级] 打开了系统安装器");
        } catch (RuntimeException e) {
            // 有的定制 rom 不认这个入口：明说出错了
            fail("打不开系统的安装程序");
            return;
        }
        notifyChanged();
    }

    /**
     * Not persisted itself. The "updateInstallPending" key carries the intent across restarts, and
     * restored turns it back into this flag.
     */
    private boolean installAfterPermission;

    /** 去系统设置给安装权限；记下待装，回来接着装 */
    void openPermission(Activity a) {
        installAfterPermission = true;
        store.put("updateInstallPending", "1");  // 记下来：进程被杀了回来也还接着装
        try {
            // Opens the per-app unknown-sources screen first; where that action cannot be handled,
            // it falls back to the general security settings.
            a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + app.getPackageName())));
        } catch (RuntimeException e) {
            try {
                a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            } catch (RuntimeException e2) {
                Ui.toast(a, "打不开系统设置");
            }
        }
    }

    // 用浏览器打开下载站
    static void openPage(Activity a) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE)));
        } catch (RuntimeException e) {
            Ui.toast(a, "打不开浏览器");
        }
    }

    // 调试：换 latest.json 地址并马上查
    void debugSetUrl(String url) {
        store.put("debugUpdateUrl", url == null ? "" : url.trim());
        // Clearing the flag allows a new check to start even while an earlier request is still in
        // flight.
        checking = false;
        if (!debugUrl().isEmpty()) check();
    }

    // 调试：清掉所有更新状态
    void debugReset() {
        latest = null;
        state = IDLE;
        error = "";
        done = total = 0;
        apk = null;
        installAfterPermission = false;
        installLaunchedAt = 0L;
        // Also deletes every downloaded file and the persisted ready and pending keys; the skip
        // mark is cleared next.
        forgetDownloaded();
        store.remove("updateSkip");
        notifyChanged();
    }

    // debug 用状态的快照
    JSONObject debugState() throws JSONException {
        Info info = latest;
        // Indexed by the state constants 0 to 5, in order.
        String[] names = {"idle", "downloading", "verifying", "ready", "permission", "failed"};
        JSONObject o = new JSONObject();
        o.put("enabled", enabled());
        o.put("state", names[state]);
        o.put("version", info == null ? "" : info.version);
        o.put("code", info == null ? 0 : info.code);
        o.put("notes", info == null ? new JSONArray() : new JSONArray(info.notes));
        o.put("newer", newer());
        o.put("skipped", skipped());
        o.put("nag", nag());
        o.put("done", done);
        o.put("total", total);
        o.put("error", error);
        o.put("installLaunchedAt", installLaunchedAt);
        o.put("canInstall", canInstall(app));
        return o;
    }

    // 自更新一直开着
    private boolean enabled() {
        return true;
    }

    /** 带着给用户看的错误信息的失败 */
    private static final class Problem extends IOException {
        Problem(String m) {
            super(m);
        }
    }
}
