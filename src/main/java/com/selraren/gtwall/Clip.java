/*
 * Keeps the device clipboard and the controlling peers' clipboards in step, for text and images,
 * in both directions. Local changes go out either eagerly, where check reads the clip and pushes
 * text or hands images to sendImage, or lazily, where advertiseNow sends a numbered offer and
 * readFromRemote serves a later read only while offerId and clipStamp still match. Text and PNG
 * images from the primary peer are written into the system clipboard on the main looper, images
 * through a cached file and a ClipProvider URI. The fields last and lastImage hold the latest text
 * and image hash moved either way, so content that just moved is not sent back. Image reading,
 * transcoding, hashing and file writes run on one worker thread, which posts results back to the
 * main looper.
 */
package com.selraren.gtwall;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 两边剪贴板的同步：文字和图片两个方向都有，同一份只动一次，免得两边来回覆盖。
 * 要关：clipboard=false。
 */
final class Clip {
    /** 文字上限 1 MB */
    static final int MAX_BYTES = 1048576;
    /** 图片上限 32 MB */
    static final int MAX_IMAGE = 33554432;

    /**
     * Worker results and remote requests are posted here, so clipboard access and the bookkeeping
     * fields are touched from the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** 读图片、写文件、算哈希都不占主线程 */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        // One daemon thread: image jobs run one at a time in submission order, and the thread does
        // not keep the process alive.
        Thread t = new Thread(r, "gtwall-clip"); t.setDaemon(true); return t;
    });
    private final Wall wall;
    private final Context app;

    /**
     * Fetched lazily by manager() and cached after the first non-null lookup.
     */
    private ClipboardManager manager;
    /**
     * Guards attach and detach, so the listener is added at most once and removed only if it was
     * added.
     */
    private boolean listening;
    /** 最后一次【发出或收到】的文字——同一份文字只动一次（两边来回推送由此打住） */
    private String last = "";
    /** 最后一次【发出或收到】的图片的 sha256。volatile：主线程写、工作线程也读。 */
    private volatile String lastImage = "";
    /** 上一个系统时间戳——相同就是同一份，省一次读剪贴板 */
    private long lastStamp = -1;
    /** 发给控制端的提示编号：剪贴板换了内容（或强制重发）才加一 */
    private long offerId;
    /** 发上一条提示时剪贴板的时间戳；Android 8 以下没有时间戳，由监听器复位 */
    private long clipStamp = Long.MIN_VALUE;
    /**
     * Below API 26, stamp() always returns 0, so resetting clipStamp is the only way the next
     * advertiseNow sees a change and bumps offerId. check(false, …) then just posts an
     * advertisement.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener changed = () -> {
        if (Build.VERSION.SDK_INT < 26) clipStamp = Long.MIN_VALUE;
        check(false, null);
    };

    // ---- 诊断 ----
    /** 最后发出的那张图的 sha256 */
    private String outSha = "";
    /**
     * Hash of the last image written into the clipboard from a peer; read only by debugState.
     */
    private String inSha = "";
    /** 图片没进同步的原因 */
    private String imageNote = "";
    /** 发出 / 收到的图片计数 */
    private int emotesOut, emotesIn;
    /**
     * outBytes excludes the header byte; outTo counts the sessions whose sendClipImage returned
     * true.
     */
    private int outBytes, outTo;
    private int inBytes;

    /**
     * Keeps the application context, not the caller's, because this object outlives any one
     * screen.
     */
    Clip(Context c, Wall wall) {
        app = c.getApplicationContext(); this.wall = wall;
    }

    /** 总开关 */
    boolean enabled() {
        // The setting is read on every call, so turning it off takes effect without detaching.
        return wall.store.bool("clipboard", true);
    }

    /** 热键：对端都能自己来读就只发提示，否则直接读剪贴板推过去。 */
    void pushNow(Runnable done) {
        // deferred stays true only if there is at least one session and every session can read on
        // demand. With no sessions it falls through to check(true, done).
        List<ViewSession> sessions = wall.groupSessions();
        boolean deferred = !sessions.isEmpty();
        for (ViewSession s : sessions) deferred &= s.canClipDeferred();
        if (deferred && enabled()) {
            advertiseNow(false);
            if (done != null) done.run();
            return;
        }
        check(true, done);
    }

    /** 这段文字已经发出去了——别再当成新的推一遍 */
    void noteSent(String text) {
        // Clearing lastImage means copying the previous image again is treated as new.
        last = text;
        lastImage = "";
    }

    void attach() {
        ClipboardManager m = manager();
        if (m != null && !listening) {
            listening = true;
            m.addPrimaryClipChangedListener(changed);
            // 附着前复制的东西不算「新的」——别第一次附着就把陈年剪贴板刷出去
            if (lastStamp < 0) lastStamp = stamp(m);
        }
    }

    void detach() {
        ClipboardManager m = manager();
        if (m != null && listening) {
            listening = false;
            m.removePrimaryClipChangedListener(changed);
        }
    }

    /**
     * Only while attached; check(false, null) just posts an advertisement of the current clip.
     */
    void onFocus() {
        if (listening) check(false, null);
    }

    /** 按住的修饰键：Ctrl 左右 1/2、Shift 左右 4/8、Win 左右 16/32 */
    private int pasteModifiers;

    /**
     * 输入事件（每条 12 字节）进来之前先看一眼：记下修饰键，遇到粘贴手势
     * （Ctrl/Win+V、Shift+Insert）就先把剪贴板提示发出去。
     */
    void beforeInput(byte[] buf, int off, int len) {
        boolean paste = false;
        // Walks whole 12-byte records and ignores a partial tail. With len = 30, two records are
        // read and the last 6 bytes are skipped.
        for (int p = off; p + 12 <= off + len; p += 12)
            if (buf[p] == 7) pasteModifiers = 0;
            else if (buf[p] == 1) {
                // The key code is big-endian in bytes 2–3, and bit 0 of byte 1 marks key down. A
                // record whose first byte is 7 clears all held modifiers.
                int keyCode = (buf[p + 2] & 0xff) << 8 | (buf[p + 3] & 0xff);
                boolean down = (buf[p + 1] & 1) != 0;
                int k = 0;
                if (keyCode == 17 | keyCode == 162) k = 1;
                else if (keyCode == 163) k = 2;
                else if (keyCode == 16 | keyCode == 160) k = 4;
                else if (keyCode == 161) k = 8;
                else if (keyCode == 91) k = 16;
                else if (keyCode == 92) k = 32;
                // Release clears only that key's bit, so releasing left Ctrl while right Ctrl is
                // held keeps bit 2.
                pasteModifiers = down ? pasteModifiers | k : pasteModifiers & ~k;
                // Mask 0x33 means any Ctrl or Win bit and 0xc means any Shift bit. Example: left
                // Ctrl down sets 1, then V (86) down gives 1 & 0x33 ≠ 0, so it is a paste.
                if (down) paste = paste || (keyCode == 86/* V */ && (pasteModifiers & 0x33) != 0)
                        || (keyCode == 45/* Insert */ && (pasteModifiers & 0xc) != 0);
            }
        // 读剪贴板只在主线程上做
        if (paste && Looper.myLooper() == Looper.getMainLooper())
            advertiseNow(false);
    }

    /** 告诉能自己来读的控制端：这里有东西。 */
    void advertise() {
        main.post(() -> advertiseNow(false));
    }

    /**
     * force is set by readFromRemote when a request is stale, so peers receive a fresh id rather
     * than the one they failed with.
     */
    private void advertiseNow(boolean force) {
        if (!enabled()) return;
        ClipboardManager m = manager();
        if (m == null) return;
        long stamp = stamp(m);
        // Below API 26, stamp is 0. After the listener sets clipStamp to Long.MIN_VALUE the two
        // differ, so offerId goes up once; repeated offers without a new copy keep the same id.
        if (force || stamp != clipStamp) { clipStamp = stamp; offerId++; }
        android.content.ClipDescription d;
        // If the description cannot be read, the offer is dropped and nothing is sent; offerId may
        // already have been bumped.
        try { d = m.getPrimaryClipDescription(); } catch (RuntimeException e) { return; }
        if (d == null) return;
        // 2 = 图片，1 = 文字
        int kind = d.hasMimeType("image/*") ? 2 : 1;
        for (ViewSession s : wall.groupSessions())
            if (s.canClipDeferred()) s.clipMeta("offer", offerId, kind);
    }

    /**
     * 收到控制端的读请求：编号和时间戳都还对得上才发内容，对不上就重发提示。
     * 图片的字节在工作线程读，读完回主线程再核对一次。
     */
    void readFromRemote(ViewSession s, org.json.JSONObject o) {
        // A missing id reads as -1.
        if (!"read".equals(o.optString("op"))) return;
        long id = o.optLong("id", -1);
        main.post(() -> {
            // Re-checked on the main looper, because the session may have left the group or the
            // feature been disabled since the request arrived.
            if (!enabled() || !s.canClipDeferred() || !wall.groupSessions().contains(s)) return;
            ClipboardManager m = manager();
            // A stale id or changed timestamp means the peer asked about an older clip, so it gets
            // a forced new offer instead of data.
            if (m == null || id != offerId || stamp(m) != clipStamp) { advertiseNow(true); return; }
            ClipData clip = primary(m);
            // Kind 0 tells the peer that this offer has nothing to deliver.
            if (clip == null) { s.clipMeta("data", id, 0); return; }
            Uri imageUri = imageUri(clip);
            if (imageUri != null)
                worker.execute(() -> {
                    byte[] png = null;
                    // Any read failure, including running out of memory, leaves png null and is
                    // reported to the peer as kind 0.
                    try { png = loadPng(imageUri); } catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
                    final byte[] hold = png;
                    main.post(() -> {
                        if (!enabled() || !wall.groupSessions().contains(s)) return;
                        // 读图期间剪贴板换了——重发提示
                        if (id != offerId || stamp(m) != clipStamp)
                        { advertiseNow(true); return; }
                        s.clipMeta("data", id, hold == null ? 0 : 2);
                        if (hold != null) s.sendClipImage(hold);
                    });
                });
            else {
                String t = text(clip);
                // Empty text, or text over MAX_BYTES once encoded as UTF-8, is answered as kind 0
                // and not sent.
                boolean ok = t != null && !t.isEmpty()
                        && t.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES;
                s.clipMeta("data", id, ok ? 1 : 0);
                if (ok) s.sendClip(t);
            }
        });
    }

    private ClipboardManager manager() {
        if (manager == null) manager = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return manager;
    }

    /**
     * Only fromInput = true reads and pushes; otherwise it just posts an advertisement. done is
     * run on each return path, and for images only after the worker's result is handled on the
     * main looper.
     */
    private void check(boolean fromInput, Runnable done) {
        if (!fromInput) { advertise(); if (done != null) done.run(); return; }
        if (!enabled()) { if (done != null) done.run(); return; }
        ClipboardManager m = manager();
        if (m == null) { if (done != null) done.run(); return; }
        long stamp = stamp(m);
        if (!fromInput && Build.VERSION.SDK_INT >= 26
                && stamp >= 0 && stamp == lastStamp) { if (done != null) done.run(); return; }
        // Remembers this copy's timestamp for later comparisons.
        lastStamp = stamp;

        ClipData clip = primary(m);
        if (clip == null) { if (done != null) done.run(); return; }

        Uri imageUri = imageUri(clip);
        if (imageUri != null) { sendImage(imageUri, done); return; }

        String text = text(clip);
        if (text == null || text.isEmpty()) { if (done != null) done.run(); return; }
        lastImage = "";   // 切回文字——图片标记得让位，不然再复制同一张图不会再动

        // The same text as the last one sent or received is not pushed again.
        if (text.equals(last)) { if (done != null) done.run(); return; }
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            Log.info("[剪贴板] 复制的文字太大（上限 1 MB），不同步");
            if (done != null) done.run();
            return;
        }

        // last is set before sending, so the same text echoed back through fromRemote is ignored.
        last = text;
        for (ViewSession s : wall.groupSessions())
            s.sendClip(text);
        if (done != null) done.run();
    }

    /** 系统剪贴板的复制时间戳。Android 8 以下没有 → 返回 0 */
    private static long stamp(ClipboardManager m) {
        // Returns 0 below API 26, when there is no clip, or when the read throws, so 0 cannot tell
        // copies apart.
        if (Build.VERSION.SDK_INT < 26) return 0;
        try {
            android.content.ClipDescription d = m.getPrimaryClipDescription();
            return d == null ? 0 : d.getTimestamp();
        } catch (RuntimeException e) { return 0; }
    }

    /** 当前剪贴板；没有、为空或读不到都是 null */
    private static ClipData primary(ClipboardManager m) {
        try {
            // Any failure here, including a missing clip or a clip with no items, returns null, so
            // callers need one null check.
            if (!m.hasPrimaryClip()) return null;
            ClipData clip = m.getPrimaryClip();
            return clip == null || clip.getItemCount() == 0 ? null : clip;
        } catch (RuntimeException e) { return null; }
    }

    /**
     * Only the first item is used.
     */
    private String text(ClipData clip) {
        try {
            ClipData.Item item = clip.getItemAt(0);
            CharSequence cs = item.coerceToText(app);
            if (cs == null) return null;
            String s = cs.toString();
            // 只有 content URI 的条目，coerceToText 给的是 URI 本身——不算文字
            Uri u = item.getUri();
            return item.getText() == null && u != null && "content".equals(u.getScheme()) && s.equals(u.toString())
                    ? null : s;
        } catch (RuntimeException e) { return null; }
    }

    /**
     * 剪贴板里图片的那条 URI（content://），没有返回 null。描述声明是图片就直接用；
     * 否则条目不带文字且类型是 image/* 才算。
     */
    private Uri imageUri(ClipData clip) {
        try {
            android.content.ClipDescription d = clip.getDescription();
            // When the description declares an image type, the first content URI is taken even if
            // its item also carries text.
            boolean declared = d != null && d.hasMimeType("image/*");
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                Uri u = item.getUri();
                // Only content: URIs count; file and other schemes are skipped.
                if (u == null || !"content".equals(u.getScheme())) continue;
                if (declared) return u;
                if (item.getText() != null) continue;
                // The content resolver is asked for a type only for text-free items in a clip that
                // does not declare an image.
                String type = app.getContentResolver().getType(u);
                if (type != null && type.startsWith("image/")) return u;
            }
            return null;
        } catch (RuntimeException e) { return null; }
    }

    /** 有一个控制端能收图片就算。 */
    private boolean anyImagePeer() {
        for (ViewSession s : wall.groupSessions()) if (s.canClipImage()) return true;
        return false;
    }

    /** 读图、转码、算哈希在工作线程；发送和记账回主线程。 */
    private void sendImage(Uri uri, Runnable done) {
        last = "";   // 图片动了，文字的「上一次」就作废——再复制同一段文字得能动

        // 没人收图片就别去读它——大图的解码和转码不该为无处可去的东西买单
        if (!anyImagePeer()) {
            lastImage = "";
            imageNote = "控制的电脑不收图片（要 1.5.1 以上）";
            if (done != null) done.run();
            return;
        }
        // note starts as the low-memory message, so an OutOfMemoryError leaves that text in place.
        worker.execute(() -> {
            byte[] png = null;
            String hash = "";
            String note = "图片太大，手机内存不够";
            try {
                png = loadPng(uri);
                // The hash covers bytes from index 1, leaving out the header, like
                // imageFromRemote's hash, so the same PNG matches in both directions.
                hash = Clip.sha256(png, 1, png.length - 1);
                note = "";
            } catch (IOException e) {
                note = e.getMessage();
            } catch (OutOfMemoryError e) {
                // 内存不够：保留默认的提示
            } catch (RuntimeException e) {
                note = "读不了：" + e;
            }
            final byte[] done2 = png;
            final String note2 = note;
            final String hash2 = hash;
            main.post(() -> {
                // A failed read is only logged and stored in imageNote; lastImage is left as it
                // was.
                if (done2 == null) {
                    imageNote = note2;
                    Log.info("[剪贴板] 手机上复制的图片没发：" + note2);
                } else if (!enabled() || hash2.equals(lastImage)) {
                } else {
                    // Set before sending, so the same image echoed back by a peer is skipped by
                    // imageFromRemote.
                    lastImage = hash2;
                    int to = 0;
                    for (ViewSession s : wall.groupSessions())
                        if (s.sendClipImage(done2)) to ++;
                    // emotesOut goes up even when no session accepted the image (outTo = 0).
                    emotesOut ++;
                    outSha = hash2;
                    outBytes = done2.length - 1;
                    outTo = to;
                    imageNote = "";
                }
                if (done != null) done.run();
            });
        });
    }

    /**
     * 读进来（字节 0 留给表头），已是 PNG 就直接用，否则解码再转成 PNG。
     * 解码前先只读尺寸，按可用内存卡上限。
     */
    private byte[] loadPng(Uri uri) throws IOException {
        // raw holds the content from index 1, so n is the real content length.
        byte[] raw = readAll(app.getContentResolver(), uri);
        int n = raw.length - 1;
        if (isPng(raw, 1, n)) {
            raw[0] = 66;   // 原地填上字节 0
            return raw;
        }
        // inJustDecodeBounds 这趟只取尺寸，不分配点阵
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight.
        BitmapFactory.decodeByteArray(raw, 1, n, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0)
            throw new IOException("认不出这种图片格式");
        // Decoding needs about 4 bytes a pixel. Example: 4000×3000×4 = 48,000,000 passes when
        // maxMemory/3 is about 89 MB for a 256 MB heap, while 8000×6000×4 = 192,000,000 is
        // rejected.
        if ((long) opt.outWidth * opt.outHeight * 4 > Runtime.getRuntime().maxMemory() / 3)
            throw new IOException("图片太大（" + opt.outWidth + "×" + opt.outHeight + "）");

        Bitmap bmp = BitmapFactory.decodeByteArray(raw, 1, n);
        if (bmp == null) throw new IOException("解不开这张图片");
        try {
            // Starting capacity is twice the source size, at least 64 KB and at most MAX_IMAGE. A
            // 100 KB JPEG starts at 200 KB.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(MAX_IMAGE, Math.max(65536, n * 2)));
            buf.write(66);
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, buf))
                throw new IOException("转不成 PNG");
            // size() − 1 leaves out the header byte written first.
            if (buf.size() - 1 > MAX_IMAGE) throw new IOException("转成 PNG 以后太大（上限 32 MB）");
            return buf.toByteArray();
        } finally {
            // The bitmap is recycled whether the PNG encoding succeeds or throws.
            bmp.recycle();
        }
    }

    /**
     * 读出整份内容，字节 0 空着留给表头、内容从 1 开始。打不开、没权限、太大都报成 {@link IOException}。
     * 长度已知就一次分配；不知道就边读边攒，过上限即停。
     */
    private static byte[] readAll(ContentResolver cr, Uri uri) throws IOException {
        AssetFileDescriptor afd;
        try { afd = cr.openAssetFileDescriptor(uri, "r"); }
        catch (SecurityException e) { throw new IOException("没有权限读这张图片"); }
        if (afd == null) throw new IOException("打不开这张图片");
        try (InputStream in = afd.createInputStream()) {
            // getLength is negative (unknown) for some streams, which sends the read to the
            // growing-buffer path below.
            long len = afd.getLength();
            if (len > MAX_IMAGE) throw new IOException("图片太大（上限 32 MB）");
            if (len >= 0) {
                // One extra byte for the header; len is at most MAX_IMAGE here, so the int cast
                // fits.
                byte[] picture = new byte[(int) len + 1];
                int got = 1;
                while (got < picture.length) {
                    int n = in.read(picture, got, picture.length - got);
                    if (n < 0) break;
                    got += n;
                }
                // A stream shorter than its declared length is cut to what was read, index 0
                // included.
                return got == picture.length ? picture : java.util.Arrays.copyOf(picture, got);
            }
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream(1 << 20);
            // Placeholder at index 0 keeps the same layout as the known-length path.
            o.write(0);
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0;) {
                o.write(b, 0, n);
                // The limit is checked after each 64 KB chunk, so up to one chunk past MAX_IMAGE
                // may be buffered before the error.
                if (o.size() - 1 > MAX_IMAGE) throw new IOException("图片太大（上限 32 MB）");
            }
            return o.toByteArray();
        } finally {
            // The descriptor is closed separately from the stream, and a close failure is ignored.
            try { afd.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * The 8-byte signature that starts every PNG file, compared by isPng.
     */
    private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /**
     * Number of newest files save keeps in the cache directory.
     */
    private static final int KEEP_FILES = 4;

    /** 看文件头是不是 PNG 签名。 */
    static boolean isPng(byte[] buf, int off, int len) {
        // Buffers shorter than the signature are not PNG; off + len must lie inside buf.
        if (len < PNG_MAGIC.length) return false;
        for (int i = 0; i < PNG_MAGIC.length; i++)
            if (buf[off + i] != PNG_MAGIC[i]) return false;
        return true;
    }

    /** 内容哈希：同一张图靠它认出来，不来回发。 */
    static String sha256(byte[] b, int off, int len) {
        try {
            MessageDigest m = MessageDigest.getInstance("SHA-256");
            m.update(b, off, len);
            // Returns the digest as a hex string from Crypto.hex.
            return Crypto.hex(m.digest());
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }   // 每台安卓都有的
    }

    /** 收到控制端的文字：只收主控端的，同一段文字不重复写。 */
    void fromRemote(ViewSession s, String text) {
        // Only the primary peer may set the device clipboard; other sessions' text is dropped.
        if (!enabled() || text.isEmpty()) return;
        if (!wall.isPrimary(s.peer)) return;

        main.post(() -> {
            // Re-checked on the main looper, because last may have changed since the post.
            if (!enabled() || text.equals(last)) return;
            ClipboardManager m = manager();
            if (m == null) return;
            // last is updated before the write is tried.
            last = text;
            try { m.setPrimaryClip(ClipData.newPlainText("GT远程", text)); }
            catch (RuntimeException e) { Log.info("[剪贴板] 写不进手机剪贴板：" + e); return; }
            // Clearing lastImage lets the previous image count as new if it is copied again.
            lastImage = "";
            // 自己刚写的不算新复制
            lastStamp = stamp(m);
        });
    }

    /** 收到控制端剪贴板里的图片（{@code imageBytes} = 表头 + PNG）：落到缓存目录，再写进手机剪贴板。 */
    void imageFromRemote(ViewSession s, byte[] imageBytes) {
        // n excludes the header byte; empty or oversized payloads are dropped.
        int n = imageBytes.length - 1;
        if (!enabled() || n <= 0 || n > MAX_IMAGE) return;
        if (!wall.isPrimary(s.peer)) return;
        if (!isPng(imageBytes, 1, n)) {
            Log.info("[剪贴板] " + wall.deviceLabel(s.peer) + " 发来的图片不是 PNG，不要");
            return;
        }
        worker.execute(() -> {
            // Hashed on the worker; lastImage is volatile so this read sees the main looper's
            // latest value.
            String h = sha256(imageBytes, 1, n);
            if (h.equals(lastImage)) return;   // 这张刚发走 / 刚收过
            final String hash = h;
            final File f;
            // Saved under a name derived from the hash, as PNG.
            try { f = save(hash, imageBytes, 1, n, false); }
            catch (IOException e) { Log.info("[剪贴板] 存不下电脑发来的图片：" + e.getMessage()); return; }
            main.post(() -> {
                // Checked again because lastImage may have changed while the file was being
                // written.
                if (!enabled() || hash.equals(lastImage)) return;
                ClipboardManager m = manager();
                if (m == null) return;
                try {
                    m.setPrimaryClip(ClipData.newUri(app.getContentResolver(), "GT远程", ClipProvider.uri(f)));
                } catch (RuntimeException e) {
                    Log.info("[剪贴板] 图片写不进手机剪贴板：" + e);
                    return;
                }
                // Updating lastImage and lastStamp keeps this write from being pushed back to the
                // peers as a new local copy.
                lastImage = hash;
                last = "";
                lastStamp = stamp(m);
                emotesIn ++;
                inSha = hash;
                inBytes = n;
            });
        });
    }

    /** 落盘到缓存目录 clip，只留最近 4 份（刚存的这份总留着）。 */
    private File save(String hash, byte[] b, int off, int len, boolean jpeg) throws IOException {
        // Creates the cache subdirectory on first use and fails if it cannot.
        File dir = new File(app.getCacheDir(), "clip");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("建不了 " + dir);
        File f = new File(dir, ClipProvider.name(hash, jpeg));
        // A file with the same name and length is reused and only gets a new modification time.
        if (!f.isFile() || f.length() != len) {
            // 先写临时文件，写完再改名
            File part = new File(dir, f.getName() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) { out.write(b, off, len); }
            // Writing to .part first means the final name appears only once the whole file is
            // written.
            if (!part.renameTo(f)) { part.delete(); throw new IOException("存不下 " + f.getName()); }
        } else f.setLastModified(System.currentTimeMillis());   // 同一张图又来了一次：顶到最新
        File[] all = dir.listFiles();
        if (all != null && all.length > KEEP_FILES) {
            // Sorted newest first. Example: with 6 files, indexes 4 and 5 are deleted unless one
            // of them is f.
            Arrays.sort(all, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
            for (int i = KEEP_FILES; i < all.length; i++)
                if (!all[i].equals(f)) all[i].delete();
        }
        return f;
    }

    /** 最后一次发出或收到的文字 */
    String last() { return last; }

    /** 测试用：当前同步状态。 */
    org.json.JSONObject debugState() throws org.json.JSONException {
        // Text is cut to its first 200 characters so the state stays small.
        return new org.json.JSONObject()
                .put("enabled", enabled())
                .put("text", last.length() > 200 ? last.substring(0, 200) : last)
                .put("image", lastImage)
                .put("imagesOut", emotesOut).put("outSha", outSha).put("outBytes", outBytes).put("outTo", outTo)
                .put("imagesIn", emotesIn).put("inSha", inSha).put("inBytes", inBytes)
                .put("note", imageNote);
    }

    /** 测试用：直接跑一圈读剪贴板。 */
    void debugCheck(boolean fromInput) {
        check(fromInput, null);
    }

    /**
     * 测试用：做一张图进系统剪贴板，走的是真的发图路径（ClipProvider URI）。
     * 给了 path 就用那个文件；没给就现做一张 {@code w}×{@code h} 的渐变图，format 为 "jpeg" 时存成 JPEG。
     */
    org.json.JSONObject debugCopyImage(String path, int w, int h, int seed, String format)
            throws IOException, org.json.JSONException {
        byte[] png;
        boolean jpeg = false;
        if (path != null && !path.isEmpty()) {
            File f = new File(path);
            // Reads the whole file into a buffer sized from its length, with no header byte.
            byte[] raw = new byte[(int) f.length()];
            try (InputStream in = new FileInputStream(f)) {
                int got = 0;
                while (got < raw.length) {
                    int n = in.read(raw, got, raw.length - got);
                    if (n < 0) break;
                    got += n;
                }
            }
            png = raw;
            // Any file that is not PNG is treated as JPEG for the file name and the reported mime.
            jpeg = !isPng(raw, 0, raw.length);
        } else {
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            int[] row = new int[bmp.getWidth()];
            for (int y = 0; y < bmp.getHeight(); y++) {
                for (int x = 0; x < row.length; x++) {
                    // Red rises across the width and green down the height. Example: width 100, x
                    // = 50, seed = 1 gives r = 127 + 40 = 167; blue is seed × 70 masked to 8 bits.
                    int r = x * 255 / row.length + seed * 40, g = y * 255 / bmp.getHeight();
                    int pixel = 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (seed * 70 & 0xff);
                    row[x] = pixel;
                }
                bmp.setPixels(row, 0, row.length, 0, y, row.length, 1);
            }
            jpeg = "jpeg".equals(format);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            bmp.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, buf);
            bmp.recycle();
            png = buf.toByteArray();
        }
        // The hash covers the whole buffer from 0, because no header byte is reserved here.
        String hash = sha256(png, 0, png.length);
        File f = save(hash, png, 0, png.length, jpeg);
        ClipboardManager m = manager();
        m.setPrimaryClip(ClipData.newUri(app.getContentResolver(), "测试图片", ClipProvider.uri(f)));
        return new org.json.JSONObject().put("sha256", hash).put("bytes", png.length)
                .put("mime", jpeg ? "image/jpeg" : "image/png");
    }

    /** 测试用：写一段文字进系统剪贴板。 */
    void debugCopyText(String text) {
        manager().setPrimaryClip(android.content.ClipData.newPlainText("测试文字", text));
    }

    /** 测试用：读系统剪贴板，看里面是什么。 */
    org.json.JSONObject debugRead() throws org.json.JSONException {
        ClipboardManager m = manager();
        ClipData clip = m == null ? null : primary(m);
        if (clip == null) return new org.json.JSONObject().put("kind", "none");
        // Reports an image with its URI, mime, hash, size and PNG check; a read error goes under
        // "error".
        Uri u = imageUri(clip);
        if (u != null) {
            org.json.JSONObject o = new org.json.JSONObject().put("kind", "image").put("uri", u.toString())
                    .put("mime", String.valueOf(app.getContentResolver().getType(u)));
            try {
                byte[] b = readAll(app.getContentResolver(), u);
                // Lengths and hash leave out the header byte that readAll reserves.
                o.put("sha256", sha256(b, 1, b.length - 1)).put("bytes", b.length - 1).put("png", isPng(b, 1, b.length - 1));
            } catch (IOException | RuntimeException e) { o.put("error", String.valueOf(e.getMessage())); }
            return o;
        }
        String text = text(clip);
        return new org.json.JSONObject().put("kind", text == null ? "none" : "text").put("text", text == null ? "" : text);
    }

}
