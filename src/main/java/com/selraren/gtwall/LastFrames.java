/*
 * Keeps the last frame for each key both in memory and as a JPEG under filesDir/lastframe, with a
 * set of known-absent keys so misses skip the disk. get, save and forget guard the two collections
 * with the class lock, while writes and deletes run in submission order on one low-priority
 * background thread. capture takes a snapshot from a started ScreenView and passes any non-blank
 * result to save, and blank is the same empty-frame test used when reading.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 按 key 缓存最后一帧：内存留一份，另以 JPG 存在 filesDir/lastframe 下。
final class LastFrames {
    static final long EVERY_MS = 30_000;
    // 截帧最长边（像素）。
    static final int MAX_SIDE = 640;
    private static final Map<String, Bitmap> cache = new HashMap<>();
    /**
     * Keys known to have no usable frame, so get returns null without touching the disk. save
     * removes a key from it and forget adds one.
     */
    private static final Set<String> missing = new HashSet<>();
    /**
     * With a single thread, a forget queued after a save deletes the file only once that write has
     * finished.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread th = new Thread(r, "gtwall-lastframe");
        th.setPriority(Thread.MIN_PRIORITY); // 写盘线程用最低优先级
        return th;
    });

    private LastFrames() {}

    private static File file(Context cx, String specKey) {
        File dir = new File(cx.getFilesDir(), "lastframe");
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore,
        // so the key a:b/c maps to a_b_c.jpg.
        String name = specKey.replaceAll("[^0-9A-Za-z_-]", "_");
        return new File(dir, name + ".jpg");
    }

    // 读一帧：内存命中或 missing 短路都不碰磁盘；仅未知态才解码一次文件。
    // 解码失败或空帧记入 missing。
    static synchronized Bitmap get(Context cx, String specKey) {
        // Null or empty keys return null without recording anything.
        if (specKey == null || specKey.isEmpty()) return null;
        Bitmap b = cache.get(specKey);
        if (b != null) return b;
        if (missing.contains(specKey)) return null;
        File f = file(cx, specKey);
        if (f.isFile()) {
            // Decode errors, out of memory included, count as no frame.
            try { b = BitmapFactory.decodeFile(f.getPath()); } catch (RuntimeException | OutOfMemoryError e) { b = null; }
            if (b != null && blank(b)) b = null;
        }
        if (b == null) missing.add(specKey);
        else cache.put(specKey, b);
        return b;
    }

    // 截一帧存下；截图失败或空帧不存。
    static void capture(Context cx, String specKey, ScreenView screen) {
        if (screen == null || !screen.started() || specKey == null || specKey.isEmpty()) return;
        // The application context is captured so the snapshot callback does not hold on to the
        // caller's context.
        final Context app = cx.getApplicationContext();
        screen.snapshot(MAX_SIDE, bitmap -> {
            if (bitmap == null || LastFrames.blank(bitmap)) return;
            save(app, specKey, bitmap);
        });
    }

    // 空帧判定：取 3×3 九个采样点，全部 alpha 为 0 才算空；宽或高为 0 也算空。
    static boolean blank(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        if (w <= 0 || h <= 0) return true;
        for (int i = 1; i <= 3; i++) for (int j = 1; j <= 3; j++) {
            // Samples sit at quarter points, so w=8 gives x=2, 4 and 6. The >>>24 shift takes the
            // alpha byte of the ARGB pixel, and any non-zero alpha ends the check.
            if ((b.getPixel(Math.min(w - 1, w * i / 4), Math.min(h - 1, h * j / 4)) >>> 24) != 0) return false;
        }
        return true;
    }

    static void save(Context cx, String specKey, Bitmap bitmap) {
        File file;
        synchronized (LastFrames.class) {
            // The cache changes under the lock so get sees the new frame at once; disk work then
            // runs outside it.
            Bitmap old = cache.put(specKey, bitmap);
            missing.remove(specKey); // 新帧清掉之前的失败记录
            if (old == bitmap) return; // 同一张图不重复写盘
            file = file(cx, specKey);
        }
        io.execute(() -> {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
            // 先写 .tmp 再改名；单线程队列保证按提交顺序落盘。
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                // If compression reports failure, the rename is skipped and the previous file
                // stays in place.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) return;
            } catch (IOException | RuntimeException e) {
                tmp.delete();
                return;
            }
            // Writing under a temporary name first means a half-written JPEG never sits at the
            // final path.
            if (!tmp.renameTo(file)) {
                file.delete();                      // 改名失败：删掉旧文件再试一次
                if (!tmp.renameTo(file)) tmp.delete();
            }
        });
    }

    // 清掉该 key 的内存缓存和磁盘文件，并记入 missing。
    static void forget(Context cx, String specKey) {
        // Marking the key missing stops get from decoding the file before the queued delete has
        // run.
        synchronized (LastFrames.class) { cache.remove(specKey); missing.add(specKey); }
        File f = file(cx, specKey);
        io.execute(f::delete);
    }
}
