/*
 * Sends app log messages to up to three places: logcat under tag GTWall, an in-memory ring of the
 * last 200 timestamped lines, and a LogFile whose background thread writes to disk. Lines sent to
 * the file before init are stamped and held in a bounded early buffer. init hands them to the
 * LogFile in arrival order when it publishes it. init also installs an uncaught-exception handler
 * that writes a separate crash record before passing the exception on.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>App 内存日志（同时镜像到 {@code logcat tag=GTWall}） + 文件日志（{@link LogFile}，后台线程写）。
 * <ul>
 *   <li>{@link #line(String)}：logcat + 内存日志，<b>不写文件</b>；</li>
 *   <li>{@link #info(String)}：logcat + 内存日志 + 文件；</li>
 *   <li>{@link #fileOnly(String)}：只写文件。</li>
 * </ul>
 */
final class Log {

    /**
     * Ring size for remember: once a 201st line arrives, the oldest is removed from the front.
     */
    private static final int CAP = 200;
    private static final ArrayDeque<String> RECENT = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe, so TIME is only used inside the RECENT lock and STAMP
     * only inside synchronized (STAMP).
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);

    /** 文件日志实例；{@link #init} 之前的内容先攒在 {@link #EARLY}，init 之后一次写进去。 */
    private static volatile LogFile file;
    private static final ArrayDeque<String> EARLY = new ArrayDeque<>();
    /**
     * When the pre-init burst exceeds 300 formatted lines, the oldest are dropped, so only the
     * last 300 reach the file.
     */
    private static final int EARLY_CAP = 300;

    /** 崩溃报告开头的版本与机型信息（{@link #init} 时拼好）。 */
    private static volatile String crashHead = "";

    private Log() {}

    /** 本地日志行：logcat + 内存日志环（不进文件）。 */
    static void line(String msg) {
        android.util.Log.i("GTWall", msg);
        remember(msg);
    }

    /** App 内部事件：logcat + 内存日志 + 文件。 */
    static void info(String msg) {
        android.util.Log.i("GTWall", msg);
        remember(msg);
        toFile('I', msg);
    }

    /** 只进文件、不进内存环、不进 logcat，不挤占最近 {@value #CAP} 行。 */
    static void fileOnly(String msg) {
        toFile('D', msg);
    }

    private static void remember(String msg) {
        synchronized (RECENT) {
            RECENT.addLast(TIME.format(new Date()) + " " + msg);
            while (RECENT.size() > CAP) RECENT.removeFirst();
        }
    }

    /** 写进文件日志（线程安全、非阻塞）；{@link #init} 之前先攒着。遮敏 IPv6 + 把行内换行对齐。 */
    private static void toFile(char level, String msg) {
        // A null message becomes an empty body. Continuation lines get a four-space indent, so a
        // multi-line message reads as one stamped entry.
        String body = Redact.ipv6(msg == null ? "" : msg).replace("\n", "\n    ");
        String formatted;
        synchronized (STAMP) {
            formatted = STAMP.format(new Date()) + " " + level + " " + body;
        }
        // Unlocked fast path: once file is published, lines go straight into the LogFile queue.
        LogFile f = file;
        if (f != null) {
            f.add(formatted);
            return;
        }
        synchronized (EARLY) {
            // Re-read under EARLY, because init drains EARLY and sets file under this same lock. A
            // line therefore either lands in EARLY before the drain or sees the published file,
            // never neither.
            f = file;
            if (f != null) {
                f.add(formatted);
                return;
            }
            EARLY.addLast(formatted);
            while (EARLY.size() > EARLY_CAP) EARLY.removeFirst();
        }
    }

    /** 最近 {@value #CAP} 行（换行拼接）。 */
    static String recent() {
        StringBuilder sb = new StringBuilder();
        synchronized (RECENT) {
            for (String l : RECENT) sb.append(l).append('\n');
        }
        return sb.toString();
    }

    /** 最近 n 行（换行拼接）。 */
    static String recent(int n) {
        StringBuilder sb = new StringBuilder();
        synchronized (RECENT) {
            // Keeps only the newest n lines. With 200 lines and n = 40, skip is 160. An n at or
            // above the size returns everything, and n of zero or less returns an empty string.
            int skip = Math.max(0, RECENT.size() - n), i = 0;
            for (String l : RECENT) { if (i++ >= skip) sb.append(l).append('\n'); }
        }
        return sb.toString();
    }

    // ---------- 文件日志 ----------

    /** 调一次：把文件日志接上应用的日志目录 + 装「崩溃前写崩溃记录」的全局未捕获异常处理器。幂等。 */
    static void init(Context ctx) {
        // Unlocked check; the re-check under Log.class lets only one caller build the LogFile and
        // install the crash handler.
        if (file != null) return;
        Context app = ctx.getApplicationContext();
        synchronized (Log.class) {
            if (file != null) return;
            LogFile f = new LogFile(new File(app.getFilesDir(), "logs"), LogFile.ROTATE_BYTES);
            f.header = () -> {
                // 轮转时在新文件开头补一份设备块 + 前文尾巴标记。
                synchronized (STAMP) {
                    return STAMP.format(new Date()) + " I " + Diag.deviceBlock(app).replace("\n", "\n    ")
                            + "\n" + STAMP.format(new Date()) + " I （接着 " + LogFile.PREV + "）";
                }
            };
            // `EARLY` is drained and `file` is published under the same lock, so buffered lines are
            // queued ahead of anything later `toFile` calls add directly.
            f.start();
            synchronized (EARLY) {
                for (String l : EARLY) f.add(l);
                EARLY.clear();
                file = f;
            }
            crashHead = "GT远程 安卓 1.15.47（79）\n"
                    + "机型：" + Build.MANUFACTURER + " " + Build.MODEL + "，Android " + Build.VERSION.RELEASE
                    + "（API " + Build.VERSION.SDK_INT + "）\n";
            installCrashHandler();
        }
        // Only the caller that completed setup reaches this point; the others returned early. This
        // line now goes straight into the file queue.
        info(Diag.deviceBlock(app));
        // crashes lists newest first, so index 0 is the latest record left by an earlier run.
        List<File> crashes = LogFile.crashes(file.dir());
        if (!crashes.isEmpty()) info("[启动] 留着 " + crashes.size() + " 份崩溃记录，最近一份 " + crashes.get(0).getName());
    }

    /** 文件日志目录（未 {@link #init} 时 null）。 */
    static File dir() {
        LogFile f = file;
        return f == null ? null : f.dir();
    }

    /** 文件日志实例（未 {@link #init} 时 null）。 */
    static LogFile file() {
        return file;
    }

    /** 等写盘完成。未初始化时直接 false。 */
    static boolean flush(long timeoutMs) {
        LogFile f = file;
        return f != null && f.flush(timeoutMs);
    }

    /** 全局未捕获异常：记一行 + 独立写崩溃记录 + flush（最长 600ms），再交给原处理器；没有原处理器就自己结束进程。 */
    private static void installCrashHandler() {
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                LogFile f = file;
                if (f != null) {
                    String head = crashHead + "线程：" + t.getName() + "（id " + t.getId() + "）\n";
                    // Written synchronously on the crashing thread rather than through the queue,
                    // so the record does not depend on the writer thread draining again.
                    File crash = LogFile.writeCrash(f.dir(), head, e, System.currentTimeMillis(), recent(40));
                    info("[崩溃] " + t.getName() + "：" + e + (crash == null ? "（崩溃记录没写成）" : "，记在 " + crash.getName()));
                    // Gives queued lines, including the crash line above, about 600 ms to reach
                    // disk. If the crash happens on the writer thread itself, flush returns false
                    // at once.
                    f.flush(600);
                }
            } catch (Throwable ignore) {
                // 崩溃时还在崩——别让日志记录自己再抛一次。
            }
            if (prev != null) {
                prev.uncaughtException(t, e);
            } else {
                // Without an earlier handler, the process is ended here so it does not linger
                // after the uncaught exception.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }
}
