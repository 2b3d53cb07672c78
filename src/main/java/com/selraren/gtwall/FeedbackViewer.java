/*
 * Shows one feedback video or a swipeable set of images full-screen on a black page, with a back
 * button, and for images a position counter and a save button. build creates the views, and
 * onShow, onHide and onPause then start, stop and pause the work, so build must run before onShow
 * because play and loadImage use those views. For video, each play bumps a generation counter.
 * Delayed checks and the background diagnose compare against that counter, so results from an
 * earlier try are dropped. Player errors, picture-less playback and slow preparing all go through
 * diagnose, which probes the link and the stream on a worker thread before posting a message and
 * buttons. For images, ZoomView draws and handles gestures, its fling calls step to move through
 * gallery, and save downloads the current image on a thread and writes it into the system picture
 * library.
 */
package com.selraren.gtwall;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

// 手机版反馈区的媒体查看器：大图支持双指缩放/双击/拖动/左右滑切换相邻，可保存到相册；
// 视频用系统自带播放器，放不了时按原因说人话。
final class FeedbackViewer extends Page {

    /**
     * Request code passed to requestPermissions; onPermission ignores results that carry any other
     * code.
     */
    private static final int STORAGE_PERMISSION = 4401;

    /**
     * Set once in the constructor; it decides whether build creates a VideoView or a ZoomView, and
     * the counter and save button exist only when it is false.
     */
    private final boolean video;
    /**
     * url and name always mirror the entry at index; step changes all three together, and async
     * callbacks compare a captured url with the current one to notice that the user has moved on.
     */
    private final List<String[]> gallery = new ArrayList<String[]>(); // {url, name}
    private int index;
    private String url;
    private String name;

    private MediaController controls;
    private VideoView player;
    private ZoomView zoom;
    private ProgressBar spinner;
    private TextView note;
    private TextView retry;
    private TextView outside;
    private TextView counter;
    private TextView saveBtn;
    /**
     * Generation number bumped by every play(); timers and diagnose capture it and do nothing once
     * it has changed, so a retry silences everything left over from the previous attempt.
     */
    private int attempt;
    /**
     * loaded is set when the video prepares or the bitmap arrives; failed is set by a player error
     * or by a dead link found after a stall; play clears both.
     */
    private boolean loaded;
    private boolean failed;
    /** 视频放不出来的原因（network/codec/other），自测用；空=正常或还没放。 */
    private String why = "";
    /** 视频编码描述（如 "video/avc 1920x1080"），放不出来时给自测看。 */
    private String codec = "";
    private String saved = ""; // 最近一次保存结果（自测用）

    FeedbackViewer(MainActivity activity, String url, String name, boolean video) {
        super(activity);
        this.url = url;
        this.name = name;
        this.video = video;
        // A single entry leaves index at 0, so paintCounter hides the counter and step never
        // moves.
        this.gallery.add(new String[] {url, name});
    }

    // 一组图片：从第 start 张开始看，可以左右滑切换。
    FeedbackViewer(MainActivity activity, List<String[]> images, int start) {
        super(activity);
        this.video = false;
        this.gallery.addAll(images);
        // Clamps start into [0, size-1]: start 7 with 3 images gives 2, and -1 gives 0. An empty
        // list also yields 0 and the get below throws, so callers must pass at least one image.
        this.index = Math.max(0, Math.min(images.size() - 1, start));
        this.url = gallery.get(index)[0];
        this.name = gallery.get(index)[1];
    }

    @Override
    View build() {
        Context c = activity;
        FrameLayout root = new FrameLayout(c);
        root.setBackgroundColor(0xFF000000);

        if (video) {
            player = new VideoView(c);
            root.addView(player, Ui.flp(-1, -2, Gravity.CENTER));
            // Back is consumed on both key-down and key-up. On up the controls hide and the
            // activity's back handling runs, so one press leaves the page even while the controls
            // are showing.
            controls = new MediaController(c) {
                @Override public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            hide();
                            activity.onBackPressed();
                        }
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            controls.setAnchorView(player);
            player.setMediaController(controls);
            // Runs once the stream is prepared: it marks the load done, which stops the 8 s and 30
            // s timers from acting, then starts playback and shows the controls for 2.5 s.
            player.setOnPreparedListener(mp -> {
                loaded = true;
                spinner.setVisibility(View.GONE);
                note.setVisibility(View.GONE);
                player.start();
                controls.show(2500);
                // 有声无画：库说能放，画面却是黑的。判出来走"用别的 app 打开"的出路。
                final int gen = attempt;
                // gen is compared again after 1.5 s, so a retry in the meantime cancels this
                // check. If the player has left a valid state, for example after onHide stopped
                // it, getVideoWidth throws IllegalStateException, which is ignored.
                player.postDelayed(() -> {
                    if (gen != attempt || failed) return;
                    try {
                        // A width of 0 means no picture track is rendering; diagnose path 1 only
                        // ends up showing anything when the cause turns out to be the codec.
                        if (mp.getVideoWidth() <= 0) diagnose(0, 0, 1);
                    } catch (IllegalStateException ignored) {
                    }
                }, 1500);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                // failed blocks the black-picture check and both play timers. The placeholder note
                // shows at once and is replaced when diagnose posts its finding.
                failed = true;
                spinner.setVisibility(View.GONE);
                note.setText("这个视频手机上放不了，正在看是什么原因…");
                note.setVisibility(View.VISIBLE);
                outside.setVisibility(View.VISIBLE);
                Log.info("[反馈] 视频放不了：" + what + "/" + extra);
                // 查一下具体原因再告诉用户
                diagnose(what, extra, 0);
                return true; // 自己接管，别让系统弹个莫名其妙的框
            });
            player.setContentDescription("视频播放");
        } else {
            zoom = new ZoomView(c);
            zoom.setContentDescription("大图");
            // A fling on the image calls step with +1 or -1.
            zoom.swipe = this::step; // 图片区左右滑切相邻
            root.addView(zoom, new FrameLayout.LayoutParams(-1, -1));
        }

        spinner = new ProgressBar(c);
        root.addView(spinner, Ui.flp(Ui.dp(c, 40), Ui.dp(c, 40), Gravity.CENTER));

        LinearLayout mid = Ui.column(c);
        mid.setGravity(Gravity.CENTER_HORIZONTAL);
        note = Ui.text(c, "", 14f, 0xFFEAF6F8);
        note.setVisibility(View.GONE);
        note.setGravity(Gravity.CENTER);
        note.setLineSpacing(Ui.dpf(c, 3), 1f);
        // Caps the message at 82% of the screen width, for example 1080 px gives round(885.6) =
        // 886 px.
        note.setMaxWidth(Math.round(c.getResources().getDisplayMetrics().widthPixels * 0.82f));
        mid.addView(note, Ui.lp(-2, -2));
        retry = Ui.button(c, "重试", true);
        retry.setVisibility(View.GONE);
        // Retry only becomes visible through diagnose, which runs only in video mode, where player
        // exists.
        retry.setOnClickListener(v -> play());
        LinearLayout.LayoutParams rlp = Ui.lp(-2, -2);
        rlp.topMargin = Ui.dp(c, 14);
        mid.addView(retry, rlp);
        outside = Ui.button(c, "用别的应用打开", false);
        outside.setVisibility(View.GONE);
        outside.setOnClickListener(v -> {
            try {
                // Hands the absolute URL to any app that accepts the matching video or image
                // wildcard type; if none exists, a toast is shown instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(FeedbackMedia.absolute(url)),
                                video ? "video/*" : "image/*")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Ui.toast(activity, "手机上没有能打开它的应用");
            }
        });
        LinearLayout.LayoutParams olp = Ui.lp(-2, -2);
        olp.topMargin = Ui.dp(c, 14);
        mid.addView(outside, olp);
        root.addView(mid, Ui.flp(-2, -2, Gravity.CENTER));

        LinearLayout back = Ui.row(c);
        back.setPadding(Ui.dp(c, 8), Ui.dp(c, 6), Ui.dp(c, 14), Ui.dp(c, 6));
        back.setBackground(Ui.ripple(Ui.rounded(0x66000000, 0, Ui.dpf(c, 18), 0), Ui.dpf(c, 18)));
        IconView iv = new IconView(c, "back");
        iv.setColor(0xFFFFFFFF);
        back.addView(iv, Ui.lp(Ui.dp(c, 24), Ui.dp(c, 24)));
        TextView bl = Ui.text(c, "返回", 14f, 0xFFFFFFFF);
        LinearLayout.LayoutParams bpl = Ui.lp(-2, -2);
        bpl.leftMargin = Ui.dp(c, 2);
        back.addView(bl, bpl);
        back.setContentDescription("返回");
        back.setOnClickListener(v -> activity.goBack());
        FrameLayout.LayoutParams blp = Ui.flp(-2, -2, Gravity.TOP | Gravity.START);
        blp.setMargins(Ui.dp(c, 10), Ui.dp(c, 10), 0, 0);
        root.addView(back, blp);

        // The counter and save button are added only for images; paintCounter runs here so the
        // position shows before the first swipe.
        if (!video) {
            counter = Ui.text(c, "", 14f, 0xFFFFFFFF);
            counter.setPadding(Ui.dp(c, 12), Ui.dp(c, 5), Ui.dp(c, 12), Ui.dp(c, 5));
            counter.setBackground(Ui.rounded(0x66000000, 0, Ui.dpf(c, 14), 0));
            FrameLayout.LayoutParams clp = Ui.flp(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            clp.topMargin = Ui.dp(c, 14);
            root.addView(counter, clp);
            saveBtn = Ui.text(c, "保存", 14f, 0xFFFFFFFF);
            saveBtn.setPadding(Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 14), Ui.dp(c, 8));
            saveBtn.setBackground(Ui.ripple(Ui.rounded(0x66000000, 0, Ui.dpf(c, 18), 0), Ui.dpf(c, 18)));
            saveBtn.setContentDescription("保存");
            saveBtn.setOnClickListener(v -> save());
            FrameLayout.LayoutParams slp = Ui.flp(-2, -2, Gravity.TOP | Gravity.END);
            slp.setMargins(0, Ui.dp(c, 10), Ui.dp(c, 10), 0);
            root.addView(saveBtn, slp);
            paintCounter();
        }
        return root;
    }

    /**
     * Video mode has no counter, so this returns early. Otherwise index 2 of 5 reads "3 / 5", and
     * the label hides when there is only one image.
     */
    private void paintCounter() {
        if (counter == null) return;
        counter.setText((index + 1) + " / " + gallery.size());
        counter.setVisibility(gallery.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /** 左右滑切相邻。越界不动。 */
    private void step(int delta) {
        // Out-of-range moves are dropped, for example delta -1 at index 0 gives -1 and nothing
        // changes; otherwise the current entry moves and the new image loads.
        int next = index + delta;
        if (next < 0 || next >= gallery.size()) return;
        index = next;
        url = gallery.get(index)[0];
        name = gallery.get(index)[1];
        paintCounter();
        loadImage();
    }

    private void loadImage() {
        // The captured URL tags this load: a bitmap or timeout that arrives after the user swiped
        // elsewhere is ignored.
        final String ourUrl = url;
        loaded = false;
        note.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        // Clears the previous picture so it does not stay on screen under the spinner while the
        // next one loads.
        zoom.setBitmap(null);
        FeedbackMedia.load(activity, ourUrl, 2560, bm -> {
            if (!ourUrl.equals(url)) return; // 用户已经滑去下一张
            loaded = true;
            spinner.setVisibility(View.GONE);
            zoom.setBitmap(bm);
        });
        // After 10 s with no bitmap for the same image, a network hint appears; the spinner keeps
        // running and a late bitmap still replaces it.
        spinner.postDelayed(() -> {
            if (!loaded && ourUrl.equals(url)) {
                note.setText("图片还没拉下来，检查一下网络");
                note.setVisibility(View.VISIBLE);
            }
        }, 10000);
    }

    /**
     * Before Android 10 it first asks for storage permission and returns; onPermission calls save
     * again once access is granted.
     */
    private void save() {
        // 安卓10以前才要存储权限；10+走 MediaStore，不需要。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
            return;
        }
        final String ourUrl = url;
        final String ourName = name;
        // Disabled until the worker reports back, so only one save runs at a time.
        saveBtn.setEnabled(false);
        new Thread(() -> {
            String result;
            try {
                File tmp = FeedbackMedia.download(activity, ourUrl, 30 * 1024 * 1024L);
                // The "ok " prefix marks success; the UI callback checks it to pick the toast
                // text.
                result = "ok " + saveToGallery(tmp, ourName);
            } catch (IOException | RuntimeException e) {
                // Any IO or runtime failure is turned into its message, with a fixed fallback when
                // the message is null.
                result = e.getMessage() == null ? "存不了" : e.getMessage();
            }
            final String out = result;
            // saved, the button and the toast are all touched only on the UI thread.
            activity.runOnUiThread(() -> {
                saved = out;
                saveBtn.setEnabled(true);
                Ui.toast(activity, out.startsWith("ok ") ? "已保存到相册" : "没存上：" + out);
            });
        }, "gtwall-feedback-save").start();
    }

    @Override
    void onPermission(int requestCode, boolean granted) {
        if (requestCode != STORAGE_PERMISSION) return;
        if (granted) save();
        else Ui.toast(activity, "没有存储权限，存不了");
    }

    /** 存进系统相册——安卓10+走 MediaStore（不要存储权限），更早版本写公共目录并通知媒体库。 */
    private String saveToGallery(File tmp, String wanted) throws IOException {
        // Replaces the characters \ / : * ? " < > | with underscores, so "a/b:c.png" becomes
        // "a_b_c.png"; a null name becomes empty and then gets a timestamp name.
        String fileName = wanted == null ? "" : wanted.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        String mime = sniffImage(tmp); // 以文件头为准，不信文件名
        String ext = mime.equals("image/png") ? ".png"
                : mime.equals("image/webp") ? ".webp" : mime.equals("image/gif") ? ".gif" : ".jpg";
        if (fileName.isEmpty()) fileName = "GT远程-" + System.currentTimeMillis();
        // Appends the sniffed extension unless the name already ends in png, jpg, jpeg, webp or
        // gif in any case. So "photo" sniffed as PNG becomes "photo.png", while "shot.JPG" is kept
        // as it is.
        if (!fileName.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|webp|gif)$")) fileName += ext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GT远程");
            // IS_PENDING 1 keeps the new row hidden from other apps while the bytes are copied;
            // the update to 0 below publishes it.
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            ContentResolver cr = activity.getContentResolver();
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new IOException("相册不给建");
            // Copies in 64 KiB chunks until read reports end of stream.
            try (InputStream in = new FileInputStream(tmp); OutputStream out = cr.openOutputStream(uri, "w")) {
                if (out == null) throw new IOException("打不开");
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (IOException | RuntimeException e) {
                cr.delete(uri, null, null); // 写一半的占位立刻收掉
                throw e;
            }
            cv.clear();
            cv.put(MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(uri, cv, null, null);
            // The content URI string is what save prefixes with "ok ".
            return uri.toString();
        }
        // Before Android 10 the file goes into a folder under the public Pictures directory, which
        // is created if it is missing.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GT远程");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("建不了目录");
        File dest = new File(dir, fileName);
        // The name always carries an extension by now, so the dot index is valid. "cat.png"
        // becomes "cat (2).png", then "cat (3).png"; the loop stops at "(999)".
        for (int i = 2; dest.exists() && i < 1000; i++) { // 同名给个序号，别覆盖掉上一张
            int dot = fileName.lastIndexOf('.');
            dest = new File(dir, fileName.substring(0, dot) + " (" + i + ")" + fileName.substring(dot));
        }
        try (InputStream in = new FileInputStream(tmp); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        // Tells the media scanner about the new file so gallery apps list it.
        MediaScannerConnection.scanFile(activity, new String[] {dest.getAbsolutePath()},
                new String[] {mime}, null);
        return dest.getAbsolutePath();
    }

    /** 读文件头判真身。 */
    private static String sniffImage(File f) {
        // Reads the first 12 bytes. A short read or an IO error falls back to JPEG.
        byte[] b = new byte[12];
        try (InputStream in = new FileInputStream(f)) {
            if (in.read(b) < 12) return "image/jpeg";
        } catch (IOException e) {
            return "image/jpeg";
        }
        // Checks the PNG signature byte 0x89 followed by "PNG", then RIFF plus "WEBP" at offset 8,
        // then "GIF"; anything else counts as JPEG.
        if ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E'
                && b[10] == 'B' && b[11] == 'P') return "image/webp";
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "image/jpeg";
    }

    @Override
    void onShow() {
        activity.setFullscreen(false);
        activity.keepScreenOn(video); // 放视频不许息屏
        // Every time the page shows, the video starts over or the current image reloads.
        if (video) play();
        else loadImage();
    }

    @Override
    void onHide() {
        // Undoes onShow: it clears keep-screen-on, hides the controls and releases playback, so
        // the next onShow prepares the stream again through play.
        activity.keepScreenOn(false);
        if (controls != null) controls.hide();
        if (player != null) player.stopPlayback();
    }

    @Override
    void onPause() {
        if (player != null && player.isPlaying()) player.pause();
    }

    private void play() {
        // Starts a new generation and clears the outcome of the last one, so stale timers and
        // diagnose results see a different attempt and stop.
        final int gen = ++attempt;
        failed = false;
        loaded = false;
        why = "";
        note.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        outside.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        // Setting the URI starts preparing; success goes to the prepared listener and failure to
        // the error listener.
        player.setVideoURI(Uri.parse(FeedbackMedia.absolute(url)));
        // 几秒还没准备好就先查一下原因
        spinner.postDelayed(() -> {
            if (gen != attempt || loaded || failed) return;
            diagnose(0, 0, 2);
        }, 8000);
        // After 30 s it gives a gentle hint and offers another app, but keeps waiting for the
        // player.
        spinner.postDelayed(() -> {
            if (gen != attempt || loaded || failed) return;
            note.setText("视频还在加载，网络有点慢…");
            note.setVisibility(View.VISIBLE);
            outside.setVisibility(View.VISIBLE);
        }, 30000);
    }

    /**
     * 给放不出来的视频找原因，按原因给出不同的提示。
     * path：0=播放器报错，1=只有声音没画面，2=半天没准备好。
     */
    private void diagnose(int mpErr, int mpExtra, int path) {
        // gen and the URL are captured on the UI thread; the result is dropped later if a new
        // attempt has started.
        final int gen = attempt;
        final String probeUrl = FeedbackMedia.absolute(url);
        new Thread(() -> {
            String reason = "network";
            String detail;
            String message;
            FeedbackTranscode.Info info = new FeedbackTranscode.Info();
            // A dead link decides the case on every path, with reason "network" and a retry
            // button.
            String problem = linkProblem(probeUrl); // 先看链接本身通不通
            if (problem != null) {
                message = "视频没拉下来（" + problem + "）\n检查一下网络再重试";
            } else if (path == 2) {
                // 链接是通的，只是慢：先不下结论
                message = "";
                // An empty reason makes the UI callback return at once, so a slow but live link
                // changes nothing.
                reason = "";
            } else {
                MediaExtractor ex = new MediaExtractor();
                try {
                    // Opens the stream over the network; fill then supplies videoMime, width and
                    // height, which drive the branches below.
                    ex.setDataSource(probeUrl, new HashMap<>());
                    FeedbackTranscode.fill(ex, info);
                    // For example " 1920×1080" when a width was read, or empty otherwise.
                    String res = info.width > 0 ? " " + info.width + "×" + info.height : "";
                    // No video track gives "other"; a track this phone can't decode gives "codec";
                    // a decodable track with a player error gives "other"; a decodable track that
                    // played only sound gives "codec".
                    if (info.videoMime.isEmpty()) {
                        message = path == 1
                                ? "这个视频只有声音" : "这个视频手机上放不了（读不出画面）";
                        reason = "other";
                    } else if (!FeedbackTranscode.canDecode(info.videoMime, info.width, info.height)) {
                        message = "这个视频是 " + FeedbackTranscode.codecName(info.videoMime) + res
                                + " 编码，这台手机解不了"
                                + (path == 1 ? "（只放得出声音）" : "")
                                + "\n可以用别的播放器试试";
                        reason = "codec";
                    } else if (path != 1) {
                        // 说能解码，播放器却报错
                        message = "这个视频（" + FeedbackTranscode.codecName(info.videoMime) + res
                                + "）手机上放不了（错误 " + mpErr + "/" + mpExtra + "）";
                        reason = "other";
                    } else {
                        // 说能解码，却只放出了声音
                        message = "这个视频（" + FeedbackTranscode.codecName(info.videoMime) + res
                                + "）手机只放出了声音\n可以用别的播放器试试";
                        reason = "codec";
                    }
                } catch (IOException | RuntimeException e) {
                    // The link answered but the extractor failed, so the reason stays "network"
                    // and a retry is offered.
                    message = "视频没拉下来，可能是网络问题\n检查一下网络再重试";
                } finally {
                    ex.release();
                }
            }
            // Uses a plain x, for example "video/avc 1920x1080", and is empty when no video type
            // was read.
            detail = info.videoMime.isEmpty() ? "" : info.videoMime + " " + info.width + "x" + info.height;
            if (!reason.isEmpty()) {
                Log.info("[反馈] 视频放不了的原因：" + reason + " " + detail
                        + (problem == null ? "" : " " + problem)
                        + (path == 1 ? "（只有声音）" : path == 2 ? "（半天没准备好）" : ""));
            }
            final String fReason = reason;
            final String fDetail = detail;
            final String fMessage = message;
            activity.runOnUiThread(() -> {
                // Filters stale or empty results. A stall check is dropped once the player has
                // prepared or failed in the meantime, and the sound-only check only ever reports a
                // codec cause.
                if (gen != attempt || fReason.isEmpty()) return;
                if (path == 2 && (loaded || failed)) return;
                if (path == 1 && !"codec".equals(fReason)) return;
                // 半天没准备好：停掉播放，按失败处理
                if (path == 2) {
                    failed = true;
                    player.stopPlayback(); // 别让系统播放器等到天荒地老
                    spinner.setVisibility(View.GONE);
                }
                why = fReason;
                codec = fDetail;
                note.setText(fMessage);
                note.setVisibility(View.VISIBLE);
                outside.setVisibility(View.VISIBLE);
                // "重试"留给网络/偶发，编码问题重试一万次也是同一个结论。
                retry.setVisibility("codec".equals(fReason) ? View.GONE : View.VISIBLE);
            });
        }, "gtwall-video-why").start();
    }

    /** 视频放不了时探路：链接死了就直说。 */
    static String linkProblem(String url) {
        // Makes up to 6 requests, following redirects by hand with 8 s connect and read timeouts,
        // and asks only for bytes 0-1. It blocks on network I/O, which is why diagnose calls it
        // from its worker thread; null means the link answered with 200 or 206.
        HttpURLConnection c = null;
        try {
            URL at = new URL(url);
            for (int hops = 0; hops < 6; hops++) {
                c = (HttpURLConnection) at.openConnection();
                c.setInstanceFollowRedirects(false); // 跳转自己跟
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Range", "bytes=0-1"); // 只要前两个字节
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = c.getHeaderField("Location");
                    // The connection is closed and cleared here so finally only closes the one
                    // still open.
                    c.disconnect();
                    c = null;
                    if (loc == null || loc.isEmpty()) return "服务器跳转没给地址";
                    // A Location holding only a path is resolved against the current URL; six
                    // redirects in a row end the loop with the too-many-redirects text.
                    at = new URL(at, loc); // 相对跳转照样接得住
                    continue;
                }
                if (code == 200 || code == 206) return null;
                if (code == 403) return "链接失效了，HTTP 403";
                if (code == 404 || code == 410) return "服务器上没有这个文件了，HTTP " + code;
                if (code == 429) return "请求太频繁，服务器暂时不给，HTTP 429";
                return "服务器回 HTTP " + code;
            }
            return "跳转太多次";
        } catch (SocketTimeoutException e) {
            return "连接超时"; // 它是 IOException 的子类，得排在它前头
        } catch (IOException | RuntimeException e) {
            return "连不上服务器";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Snapshot for self-tests: zoom reads 0 in video mode, and note is reported only while it is
     * visible.
     */
    JSONObject debugState() throws JSONException {
        return new JSONObject().put("video", video).put("loaded", loaded).put("failed", failed)
                .put("name", name).put("playing", player != null && player.isPlaying())
                .put("zoom", zoom == null ? 0.0 : zoom.scale())
                .put("why", why).put("codec", codec).put("note", note != null && note.getVisibility() == View.VISIBLE ? note.getText().toString() : "")
                .put("videoW", player != null ? player.getWidth() : 0).put("attempt", attempt)
                .put("index", index).put("count", gallery.size()).put("url", url).put("saved", saved);
    }

    @Override
    boolean darkOnly() {
        return true;
    }

    /** 自己实现的缩放看图：双指缩放、双击在1x/2.5x切换、单指拖动平移（放大后才拖得动）。 */
    static final class ZoomView extends View {

        private final ScaleGestureDetector pinch;
        private final GestureDetector gestures;
        /**
         * The draw transform is rebuilt on every frame from fit, scale, tx and ty.
         */
        private final Matrix matrix = new Matrix();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private Bitmap bitmap;
        private float fit = 1f;   // 把图完整塞进屏幕时的基础缩放
        private float scale = 1f; // 用户缩放倍数（叠在fit之上，1x=刚好塞下）
        /**
         * tx and ty are screen-pixel offsets of the image's top-left corner; clamp keeps them in
         * range.
         */
        private float tx;
        private float ty;
        /** 单指快速一扫（左/右）：放大时不打断操作，没放大时交给上层切相邻图。 */
        IntConsumer swipe;

        float scale() {
            return scale;
        }

        ZoomView(Context context) {
            super(context);
            pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Each pinch step multiplies the current scale, so factors of 1.2 then 1.5
                    // reach 1.8, always around the fingers' focus point.
                    zoomAt(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // dx and dy are the distance moved since the last event, taken old minus new,
                    // so subtracting moves the image with the finger; at 1x clamp re-centres it,
                    // so dragging has no effect.
                    tx -= dx;
                    ty -= dy;
                    clamp();
                    invalidate();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Above 1.05 it returns to 1x, otherwise it zooms to 2.5x around the tap.
                    zoomAt(scale > 1.05f ? 1f : 2.5f, e.getX(), e.getY());
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    // 只看真左右扫：水平占优且够快。放大后不抢——用户是在拖着看。
                    if (swipe == null || scale > 1.05f) return false;
                    // Needs horizontal speed at least 1.3 times the vertical speed and at least
                    // 600 px/s. vx -900 with vy 400 passes and moves to the next image, while vx
                    // 500 is too slow.
                    if (Math.abs(vx) < Math.abs(vy) * 1.3f || Math.abs(vx) < 600) return false;
                    swipe.accept(vx < 0 ? 1 : -1);
                    return true;
                }
            });
        }

        void setBitmap(Bitmap bm) {
            bitmap = bm;
            // A new image always starts at 1x, and null clears the view; reset skips an unsized
            // view, and onSizeChanged repeats it once a size is known.
            scale = 1f;
            reset();
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            reset();
        }

        private void reset() {
            if (bitmap == null || getWidth() == 0) return;
            // For a 1080×1920 view and a 2000×1000 bitmap, fit is min(0.54, 1.92) = 0.54, so the
            // image draws 1080×540 with tx 0 and ty (1920-540)/2 = 690.
            fit = Math.min((float) getWidth() / bitmap.getWidth(),
                    (float) getHeight() / bitmap.getHeight());
            tx = (getWidth() - bitmap.getWidth() * fit * scale) / 2f;
            ty = (getHeight() - bitmap.getHeight() * fit * scale) / 2f;
            clamp();
        }

        private void zoomAt(float next, float fx, float fy) {
            if (bitmap == null) return;
            // Limits scale to 1–6. The offset is scaled about the focus so the pixel under the
            // fingers stays put: with tx 0, focus 540 and scale 1 to 2, k is 2 and tx becomes 540
            // - 540×2 = -540.
            next = Math.max(1f, Math.min(6f, next));
            float k = next / scale;
            tx = fx - (fx - tx) * k;
            ty = fy - (fy - ty) * k;
            scale = next;
            clamp();
            invalidate();
        }

        /** 图比屏幕大时拖不出边；比屏幕小时钉在正中——别甩飞。 */
        private void clamp() {
            if (bitmap == null) return;
            float w = bitmap.getWidth() * fit * scale;
            float h = bitmap.getHeight() * fit * scale;
            // A wider image keeps tx in [viewWidth - w, 0], so no edge pulls inside the view; w
            // 2160 in a 1080 view allows -1080 to 0. A narrower image is centred.
            tx = w <= getWidth() ? (getWidth() - w) / 2f : Math.max(getWidth() - w, Math.min(0f, tx));
            ty = h <= getHeight() ? (getHeight() - h) / 2f : Math.max(getHeight() - h, Math.min(0f, ty));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            pinch.onTouchEvent(event);
            // Panning and flinging are skipped during a pinch so two-finger movement doesn't also
            // drag or switch images; returning true keeps the whole gesture stream coming to this
            // view.
            if (!pinch.isInProgress()) gestures.onTouchEvent(event);
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) return;
            matrix.reset();
            // Scaling is applied before the translation, so tx and ty stay in screen pixels rather
            // than being scaled.
            matrix.postScale(fit * scale, fit * scale);
            matrix.postTranslate(tx, ty);
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }
}
