/*
 * Appends log lines to a file from a single daemon writer thread; callers only enqueue into a
 * bounded queue and never touch the stream. The writer takes one item, drains up to 499 more and
 * writes the batch. When the next line would push the main file past the limit, it renames main to
 * the previous-file name and opens a fresh main that starts with the Header text. flush inserts a
 * Marker into the same queue and waits until the writer reaches it. Static helpers write crash
 * records directly, list them newest first and prune all but the newest few; out and size are
 * touched only by the writer thread.
 */
package com.selraren.gtwall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>文件日志写入器：一个<b>专用后台线程</b>顺序写 {@link #main}（{@code GTWall.log}），调用方 {@link #add} 只入队。</p>
 * <ul>
 *   <li>有界队列 {@value #QUEUE_MAX} 行，满了丢（计数 {@link #dropped}）——宁可丢日志也不阻塞也不爆内存；</li>
 *   <li>写盘失败不抛给任何线程：打开/写失败就计数 + 记一行 {@link #lastError}，下轮再试；</li>
 *   <li>轮转：{@link #main} 超过 {@link #rotateAt} 就改名成 {@link #prev}（覆盖旧前文），开新 main 并先写一份 {@link #header}
 *       ——最多留两代；</li>
 *   <li>崩溃记录 {@code crash-*.txt} 归 {@link #prune} 只留最近 {@value #KEEP_CRASHES} 份。</li>
 * </ul>
 */
final class LogFile {

    static final String MAIN = "GTWall.log";
    static final String PREV = "GTWall.prev.log";
    static final String CRASH_PREFIX = "crash-";
    /**
     * 2 << 20 is 2,097,152 bytes.
     */
    static final long ROTATE_BYTES = 2L << 20;
    static final int KEEP_CRASHES = 5;
    private static final int QUEUE_MAX = 4000;

    /** 轮转时在新文件开头写的那段；每次轮转时取一次。 */
    interface Header {
        String text();
    }

    volatile Header header;

    private final File dir;
    private final long rotateAt;
    /**
     * Holds String lines and Marker objects. The capacity of QUEUE_MAX makes add drop items
     * instead of blocking when full.
     */
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>(QUEUE_MAX);

    private volatile Thread thread;
    /**
     * Writer-thread state. out is null until ensureOpen runs and again after a failed write, and
     * size tracks the main file's bytes for the rotation check.
     */
    private OutputStream out;
    private long size;

    private volatile long dropped;
    private volatile int rotations;
    private volatile int failures;
    private volatile String lastError = "";

    LogFile(File dir, long rotateBytes) {
        this.dir = dir;
        // The limit has a floor of 4096 bytes, so a request of 1000 becomes 4096.
        this.rotateAt = Math.max(4096, rotateBytes);
    }

    File dir() {
        return dir;
    }

    File main() {
        return new File(dir, MAIN);
    }

    File prev() {
        return new File(dir, PREV);
    }

    long dropped() {
        return dropped;
    }

    int rotations() {
        return rotations;
    }

    int failures() {
        return failures;
    }

    String lastError() {
        return lastError;
    }

    /** 起后台写线程（幂等）；写线程是 daemon，不阻塞进程退出。 */
    synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::loop, "gtwall-log");
        thread.setDaemon(true);
        thread.setPriority(2); // 低优先级
        thread.start();
    }

    /** 入队一行（不带换行）。队列满就丢并计数——返回 false。 */
    boolean add(String line) {
        if (line == null) return true;
        // Non-blocking offer. A null line is ignored but still reported as accepted.
        if (queue.offer(line)) return true;
        synchronized (this) {
            dropped++;
        }
        return false;
    }

    /** 等写线程把现有队列落盘（最多 {@code timeoutMs} ms）。 */
    boolean flush(long timeoutMs) {
        if (thread == null) return false;
        if (Thread.currentThread() == thread) return false; // 写线程上同步等自己会死锁——拒绝。
        Marker m = new Marker();
        try {
            // The marker queues behind every line added before it, so its countdown means the
            // writer has handled those lines, whether or not writing them succeeded. The enqueue
            // and the wait each get the full timeout, so the call can take up to about twice
            // timeoutMs; a zero or negative timeout becomes 1 ms.
            if (!queue.offer(m, Math.max(1, timeoutMs), TimeUnit.MILLISECONDS)) return false;
            return m.done.await(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void loop() {
        final List<Object> batch = new ArrayList<>();
        while (true) {
            try {
                batch.clear();
                batch.add(queue.take());      // 阻塞等第一行；中断 = 该退了。
                queue.drainTo(batch, 499);    // 多攒一点一次写。
                write(batch);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                failures++;
                lastError = String.valueOf(e);
            }
        }
    }

    private void write(List<Object> batch) {
        List<Marker> marks = new ArrayList<>();
        try {
            for (Object o : batch) {
                if (o instanceof Marker) {
                    marks.add((Marker) o);
                    continue;
                }
                // Rotation is judged on the UTF-8 byte length of the line plus its newline.
                byte[] b = (o + "\n").getBytes(StandardCharsets.UTF_8);
                ensureOpen();
                // A non-empty file rotates first when this line would overflow it: at size
                // 2,097,000, a 200-byte line gives 2,097,200, above 2,097,152. The size > 0 test
                // keeps one oversized line from rotating an empty file.
                if (size > 0 && size + b.length > rotateAt) rotate();
                out.write(b);
                size += b.length;
            }
            // One flush per batch rather than per line.
            if (out != null) out.flush();
        } catch (IOException e) {
            // 写失败就算了：丢掉这批、关流，下轮重开再试。
            failures++;
            lastError = String.valueOf(e);
            closeQuietly();
        } finally {
            // 不管写成没写成，等待方都放行。
            for (Marker m : marks) m.done.countDown();
        }
    }

    private void ensureOpen() throws IOException {
        if (out != null) return;
        // The second isDirectory covers the directory appearing between the first check and a
        // failed mkdirs.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("建不了日志目录");
        }
        File f = main();
        size = f.length(); // 接着已有文件写：续上实际长度。
        out = new FileOutputStream(f, true);
    }

    private void rotate() throws IOException {
        closeQuietly();
        File prev = prev();
        // Only one previous generation survives: the old prev is deleted before main is renamed
        // onto its name.
        if (prev.exists() && !prev.delete()) throw new IOException("删不掉 " + PREV);
        if (!main().renameTo(prev)) throw new IOException("改不了名 " + MAIN);
        rotations++;
        out = new FileOutputStream(main(), false); // 改名后新文件，必是空的。
        size = 0;
        Header current = header;
        // The header is read once per rotation, on the writer thread. Null or empty text writes
        // nothing, and a missing trailing newline is added.
        String h = current == null ? null : current.text();
        if (h != null && !h.isEmpty()) {
            if (!h.endsWith("\n")) h += "\n";
            byte[] b = h.getBytes(StandardCharsets.UTF_8);
            out.write(b);
            size += b.length;
        }
    }

    private void closeQuietly() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException ignore) {
            // 关不上也得继续。
        }
        // Setting out to null makes the next write reopen the main file through ensureOpen.
        out = null;
    }

    /**
     * <p>独立写一份崩溃记录（同步写、不依赖写线程）。
     * 开头是时间和 {@code head}，正文是堆栈 + 最近若干行日志。</p>
     *
     * @return 写成的文件；写不成返回 null。
     */
    static File writeCrash(File dir, String head, Throwable t, long now, String recent) {
        try {
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) return null;
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date(now));
            File f = new File(dir, CRASH_PREFIX + stamp + ".txt");
            // Name clashes get suffixes -1 through -99; after that, the last candidate is used
            // even if it exists.
            for (int i = 1; f.exists() && i < 100; i++) f = new File(dir, CRASH_PREFIX + stamp + "-" + i + ".txt");
            StringBuilder sb = new StringBuilder();
            sb.append("时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ROOT).format(new Date(now))).append('\n');
            if (head != null && !head.isEmpty()) sb.append(head.endsWith("\n") ? head : head + "\n");
            sb.append('\n').append(stackOf(t));
            if (recent != null && !recent.isEmpty()) sb.append("\n最近的日志：\n").append(recent);
            // Opened without append, so the record replaces any file of the same name.
            try (OutputStream os = new java.io.FileOutputStream(f)) {
                os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            // Runs after each successful write, keeping the newest KEEP_CRASHES records including
            // this one.
            prune(dir, KEEP_CRASHES);
            return f;
        } catch (IOException | RuntimeException e) {
            return null; // 记崩溃时又出错——放弃。
        }
    }

    /** 堆栈文本（含 caused by 链，{@code Throwable.printStackTrace} 自带）。 */
    static String stackOf(Throwable t) {
        if (t == null) return "（没有异常）\n";
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            t.printStackTrace(pw);
        }
        return sw.toString();
    }

    /** 崩溃记录清单（新→旧）。 */
    static List<File> crashes(File dir) {
        // A null dir or a failed listing yields an empty list.
        File[] fs = dir == null ? null : dir.listFiles((d, n) -> n.startsWith(CRASH_PREFIX) && n.endsWith(".txt"));
        List<File> out = new ArrayList<>();
        if (fs == null) return out;
        // Descending by name, so pruning with keep = 5 over seven records deletes indices 5 and 6.
        java.util.Arrays.sort(fs, (a, b) -> b.getName().compareTo(a.getName())); // 名字带时间戳，字典序 = 时间序
        out.addAll(java.util.Arrays.asList(fs));
        return out;
    }

    /** 只留最近 {@code keep} 份崩溃记录，其余删掉。 */
    static void prune(File dir, int keep) {
        List<File> fs = crashes(dir);
        for (int i = keep; i < fs.size(); i++) fs.get(i).delete();
    }

    /** flush 用的分界标记：写线程处理到它就放行等待方。 */
    private static final class Marker {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    }
}
