/*
 * Shows one remote screen. Decoded video goes to a SurfaceView or TextureView, DrawLayer or
 * Draw2Layer can take over the picture, and CursorView draws the remote mouse above them. Session
 * callbacks arrive through the host and sink interfaces, and most view work is posted to the main
 * looper. computeBase fits the picture into the view minus insets and rounded corners.
 * applyTransform then adds zoom and pan, recomputes the on-screen content rect and moves the
 * cursor. The coordinate helpers map local pixels to the remote 0..1 range through that content
 * rect, and the keyboard cover saves and restores zoom and pan.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 单屏画面组件。 */
final class ScreenView extends FrameLayout implements VideoDecoder.Host, ScreenSink, DrawLayer.Owner, Draw2Layer.Owner {

    /**
     * Callbacks to the owner of the view; onScreenStarted fires once per session, when video, Draw
     * or Draw 2 first shows a picture.
     */
    interface Listener {
        void onScreenStarted(ScreenView view);

        void onCursorHiddenChanged(ScreenView view, boolean hidden);

        /** 画面显示区域的像素宽度变了。 */
        default void onContentResized(ScreenView view) {
        }
    }

    /** 远端鼠标形状。 */
    static final class CursorShape {
        final Bitmap bitmap;
        final int hotX;
        final int hotY;
        final boolean blank;
        /**
         * Divisor for the bitmap height; cursorScale divides by it twice, once to get the logical
         * shape height and once on the final scale.
         */
        final int hi;

        CursorShape(Bitmap bitmap, int hotX, int hotY, boolean blank, int hi) {
            this.bitmap = bitmap;
            this.hotX = hotX;
            this.hotY = hotY;
            this.blank = blank;
            // Clamped to at least 1, so the divisions in cursorScale never divide by zero or a
            // negative value.
            this.hi = Math.max(1, hi);
        }
    }

    /**
     * True selects a SurfaceView for the video, false a TextureView; fixed for the life of the
     * view.
     */
    private final boolean direct;
    private final View canvas;
    /**
     * Set and cleared by the surface callbacks in the constructor; null whenever no valid output
     * exists, and every reader checks that.
     */
    private Surface surface;
    private float frameRate;

    /** 向系统声明画面帧率，仅 Android 11+。 */
    private void voteFrameRate() {
        // Surface.setFrameRate exists only from API 30, so older devices return without voting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        Surface target = surface;
        if (target == null || !target.isValid()) return;
        // A RuntimeException from the vote is logged and swallowed, so a failed vote never reaches
        // the caller.
        try {
            target.setFrameRate(frameRate,
                    android.view.Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        } catch (RuntimeException closing) {
            Log.info("[画面] 投刷新率没成：" + closing);
        }
    }

    /** 按当前显示的画面取一张长边不超过 maxSide 的缩略图。 */
    void snapshot(int maxSide, java.util.function.Consumer<Bitmap> done) {
        // done always gets exactly one call: null when nothing has been shown or the size is
        // unknown, else a bitmap or null from the branches below.
        if (!started || videoW <= 0 || videoH <= 0) {
            done.accept(null);
            return;
        }
        // Only shrinks, never enlarges. For example, maxSide 320 on 1920x1080 gives shrink 1/6 and
        // a 320x180 output; maxSide 4000 keeps the output at 1920x1080.
        float shrink = Math.min(1f, (float) maxSide / Math.max(videoW, videoH));
        int outW = Math.max(1, Math.round(videoW * shrink));
        int outH = Math.max(1, Math.round(videoH * shrink));
        try {
            // Sources are tried in the order they stack on screen: Draw 2 first, then Draw, then
            // the video surface.
            if (draw2Showing && draw2View != null) {
                done.accept(draw2View.snapshot(outW, outH));
                return;
            }
            if (drawShowing && drawView != null) {
                if (!drawView.isAvailable()) {
                    done.accept(null);
                } else {
                    Bitmap full = drawView.getBitmap();
                    if (full == null) {
                        done.accept(null);
                    } else {
                        // drawView fills the whole ScreenView, so the picture is cut out of its
                        // bitmap along the content rect, clipped to the bitmap bounds.
                        int left = Math.max(0, Math.round(content.left));
                        int top = Math.max(0, Math.round(content.top));
                        int right = Math.min(full.getWidth(), Math.round(content.right));
                        int bottom = Math.min(full.getHeight(), Math.round(content.bottom));
                        // A crop under 2 pixels on either side, such as when the content is panned
                        // almost fully out of view, counts as no picture.
                        if (right - left < 2 || bottom - top < 2) {
                            done.accept(null);
                        } else {
                            done.accept(Bitmap.createScaledBitmap(
                                    Bitmap.createBitmap(full, left, top, right - left, bottom - top),
                                    outW, outH, true));
                        }
                    }
                }
                return;
            }
            // A TextureView is copied from its own surface with PixelCopy. If the copy fails or no
            // valid surface exists, getBitmap at the output size is the fallback.
            if (canvas instanceof TextureView) {
                TextureView tv = (TextureView) canvas;
                Surface target = surface;
                if (target != null && target.isValid()) {
                    Bitmap bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
                    // PixelCopy scales into the preallocated bitmap, and the result callback runs
                    // on the main handler, so done may be called after this method returns.
                    PixelCopy.request(target, bitmap, result -> {
                        if (result == PixelCopy.SUCCESS) done.accept(bitmap);
                        else done.accept(tv.isAvailable() ? tv.getBitmap(outW, outH) : null);
                    }, main);
                } else {
                    done.accept(tv.isAvailable() ? tv.getBitmap(outW, outH) : null);
                }
            } else if (surface != null && surface.isValid()) {
                Bitmap bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
                // A SurfaceView has no getBitmap, so a failed PixelCopy yields null.
                PixelCopy.request((SurfaceView) canvas, bitmap,
                        result -> done.accept(result == PixelCopy.SUCCESS ? bitmap : null), main);
            } else {
                done.accept(null);
            }
        } catch (RuntimeException | OutOfMemoryError failed) {
            done.accept(null);
        }
    }

    /**
     * Sums three counters, so the value changes whenever the decoder, Draw or Draw 2 reports a new
     * image.
     */
    long keySerial() {
        return decoder.keySerial() + drawKeys + draw2Keys;
    }

    int keyWidth() {
        // While a drawing layer shows, videoW holds the size that layer last reported in
        // onDrawShown or onDraw2Shown.
        return drawing() ? videoW : decoder.keyWidth();
    }

    int keyHeight() {
        return drawing() ? videoH : decoder.keyHeight();
    }

    boolean shownSinceKey() {
        // A drawing layer counts as always shown, so only plain video depends on the decoder.
        return drawing() || decoder.shownSinceKey();
    }

    int videoWidth() {
        return videoW;
    }

    int videoHeight() {
        return videoH;
    }

    boolean direct() {
        return direct;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Where the picture sits at zoom 1, in view pixels, after insets, aspect fitting and the
     * corner shrink.
     */
    private final RectF base = new RectF();
    /**
     * The picture on screen after zoom and pan: base moved by panX/panY and scaled by zoom from
     * its top-left. All remote coordinate mapping goes through this rect.
     */
    private final RectF content = new RectF();
    /**
     * Access order is on, so each get also marks a shape as recently used, and eviction drops the
     * shape that has gone unused longest.
     */
    @SuppressWarnings("serial")
    private final java.util.Map<Long, CursorShape> shapes =
            new java.util.LinkedHashMap<Long, CursorShape>(64, 0.75f, true) {
                /** 最多留 64 个形状，最久没用的先丢。 */
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<Long, CursorShape> eldest) {
                    return size() > 64;
                }
            };
    private final CursorView cursorView;
    private final VideoDecoder decoder;
    private final Rect fitInset = new Rect();
    private ViewSession session;
    private Listener listener;
    private boolean cover;
    /**
     * Actual size: when not in cover mode, base takes the picture's own pixel size instead of
     * fitting the view.
     */
    private boolean actual;
    /**
     * Scale applied to the video and Draw 2 views; it stays between minZoom and zoomCeiling when
     * set through zoomTo.
     */
    private float zoom = 1f;
    private float zoomFloor = 1f;
    private float zoomCeiling = 6f;
    private int sideCoverLeft;
    private int sideCoverRight;
    private int[] roundRadii;
    private boolean alignTop;
    private int alignTopPx;
    /**
     * 0 means no fixed zoom; otherwise a percent in 50..600, and it also lowers minZoom.
     */
    private int zoomPercent;
    private float panX;
    private float panY;
    /**
     * Pixels at the bottom covered by the soft keyboard; 0 when none.
     */
    private float kbCover;
    /**
     * Set when the user zooms or pans while the keyboard covers the view, and cleared when the
     * keyboard rises or is dismissed.
     */
    private boolean userMoved;
    /** 键盘升起前用户的缩放和平移，收起键盘时还原。 */
    private float savedZoom = 1f;
    private float savedPanX;
    private float savedPanY;
    private boolean keyboardSaved;
    private int videoW;
    private int videoH;
    private int decodedW;
    private int decodedH;
    private boolean started;
    /**
     * Cursor state as last reported by the remote side; the cursor coordinates are fractions 0..1
     * of the remote screen, starting at its center.
     */
    private boolean cursorKnown;
    private boolean cursorVisible;
    private boolean cursorOffscreen;
    private long cursorShape;
    private float cursorX = 0.5f;
    private float cursorY = 0.5f;
    private boolean cursorHidden;
    private boolean cursorTouchHidden;
    private boolean drawCursor = true;
    private boolean drawShowing;
    /** Draw 每次出图计一次，并入 keySerial。 */
    private volatile long drawKeys;
    /** Draw 2 每次出图计一次，并入 keySerial。 */
    private volatile long draw2Keys;
    private volatile DrawLayer draw;
    private TextureView drawView;
    /** Draw 2 出图用的视图。 */
    private volatile Draw2View draw2View;
    private volatile boolean draw2Showing;
    /** 守 draw 的创建和释放。 */
    private final Object drawLock = new Object();
    /** 守 draw2 的创建和释放。 */
    private final Object draw2Lock = new Object();
    private volatile Draw2Layer draw2;
    /**
     * Packed form of the last cursor report. Volatile because onCursor compares it before posting
     * to the main thread.
     */
    private volatile long lastCursorKey = -1;
    /**
     * Remote display scale in percent, cached together with the welcome object it was read from
     * (scaleFrom); 0 means unknown.
     */
    private int remoteScale;
    private JSONObject scaleFrom;
    private int forcedCursor;
    private Runnable onCursorMoved;
    private Runnable onCursorChanged;
    /**
     * Starts at -1, so the first layout with a listener always sends onContentResized.
     */
    private int notifiedBaseW = -1;

    ScreenView(Context context, boolean direct) {
        super(context);
        this.direct = direct;
        setBackgroundColor(Ui.SCREEN_BG);
        setClipChildren(true);
        decoder = new VideoDecoder(this);
        // SurfaceView owns its Surface through the holder, so the destroy callback only drops it
        // from the decoder and does not release it.
        if (direct) {
            SurfaceView view = new SurfaceView(context);
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Votes the frame rate again because each new Surface starts without a vote.
                    surface = holder.getSurface();
                    voteFrameRate();
                    decoder.setSurface(surface);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Cleared before dropSurface, so snapshot and voteFrameRate stop using the
                    // dying surface.
                    surface = null;
                    decoder.dropSurface();
                }
            });
            canvas = view;
        } else {
            TextureView view = new TextureView(context);
            // Opaque, because the video covers the whole view and no blending with what lies below
            // is needed.
            view.setOpaque(true);
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    surface = new Surface(texture);
                    decoder.setSurface(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // This Surface was made from the texture in onSurfaceTextureAvailable, so it
                    // is released here after the decoder lets go of it.
                    Surface old = surface;
                    surface = null;
                    decoder.dropSurface();
                    if (old != null) old.release();
                    // Returning true lets TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });
            canvas = view;
        }
        // Pivot at the top-left, so scaling grows right and down from the layout origin;
        // applyTransform's content rect math relies on this.
        canvas.setPivotX(0);
        canvas.setPivotY(0);
        // Placeholder size only; onMeasure and onLayout give the canvas the size and position of
        // base.
        addView(canvas, new FrameLayout.LayoutParams(1, 1));

        cursorView = new CursorView(context);
        // Added last, so the cursor stays above the video; the 14x21 dp size matches the default
        // arrow CursorView draws.
        addView(cursorView, new FrameLayout.LayoutParams(Ui.dp(context, 14), Ui.dp(context, 21)));
        cursorView.setVisibility(INVISIBLE);
    }

    ScreenView(Context context) {
        this(context, false);
    }

    void setCover(boolean value) {
        if (cover == value) return;
        cover = value;
        requestLayout();
    }

    void setActual(boolean value) {
        if (actual == value) return;
        actual = value;
        // Toggling actual size drops any zoom and pan the user made, falling back to the fixed
        // percent or zoom 1 (or minZoom if higher).
        zoom = zoomPercent > 0 ? zoomPercent / 100f : Math.max(minZoom(), 1f);
        panX = 0;
        panY = 0;
        requestLayout();
    }

    boolean actual() {
        return actual;
    }

    /** 固定缩放百分比（50~600），0 表示跟随适应/原始。 */
    void setZoomPercent(int percent) {
        // Out-of-range values are clamped, not rejected: 30 becomes 50 and 900 becomes 600, while
        // 0 stays 0 to follow fit or actual size.
        if (percent != 0) percent = Math.max(50, Math.min(600, percent));
        if (percent == zoomPercent) return;
        zoomPercent = percent;
        zoom = percent > 0 ? percent / 100f : Math.max(minZoom(), 1f);
        panX = 0;
        panY = 0;
        requestLayout();
        // Applied right away with the old base so the picture reacts at once; the requested layout
        // reapplies it with the new base.
        applyTransform();
    }

    int zoomPercent() {
        return zoomPercent;
    }

    /** 画面四边要让出的像素。 */
    void setFitInsets(int left, int top, int right, int bottom) {
        // Compared before clamping, so negative input is stored as 0 and, when repeated, triggers
        // another layout.
        if (fitInset.left == left && fitInset.top == top
                && fitInset.right == right && fitInset.bottom == bottom) {
            return;
        }
        fitInset.set(Math.max(0, left), Math.max(0, top),
                Math.max(0, right), Math.max(0, bottom));
        requestLayout();
    }

    /** 屏幕四角的圆角半径（左上、右上、右下、左下），画面会缩到不被圆角切到。 */
    void setRoundCorners(int[] radii) {
        // A non-null array needs at least four entries; an array whose first four values are all 0
        // or less counts as no rounding and is stored as null. The copy keeps later edits by the
        // caller from changing the stored radii.
        int[] copy = radii != null && (radii[0] > 0 || radii[1] > 0 || radii[2] > 0 || radii[3] > 0)
                ? radii.clone() : null;
        if (java.util.Arrays.equals(roundRadii, copy)) {
            return;
        }
        roundRadii = copy;
        requestLayout();
    }

    /** 本地坐标的点是否落在屏幕圆角之外。 */
    private boolean cutByCorner(float x, float y) {
        // Works in screen coordinates, so the view's screen position is added to the local point
        // before the test.
        int[] radii = roundRadii;
        if (radii == null) return false;
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the root view size once it is laid out, otherwise the display metrics.
        float width = getRootView().getWidth() > 0 ? getRootView().getWidth() : metrics.widthPixels;
        float height = getRootView().getHeight() > 0 ? getRootView().getHeight() : metrics.heightPixels;
        x += loc[0];
        y += loc[1];
        float[][] centers = {
            {radii[0], radii[0]},
            {width - radii[1], radii[1]},
            {width - radii[2], height - radii[2]},
            {radii[3], height - radii[3]}
        };
        // A corner applies only when the point lies in that corner's square; there the point is
        // cut if it lies farther from the arc center than the radius.
        boolean[] inside = {
            x < radii[0] && y < radii[0],
            x > width - radii[1] && y < radii[1],
            x > width - radii[2] && y > height - radii[2],
            x < radii[3] && y > height - radii[3]
        };
        for (int i = 0; i < 4; i++) {
            if (radii[i] <= 0 || !inside[i]) continue;
            float dx = x - centers[i][0];
            float dy = y - centers[i][1];
            // The 0.5 added to the squared radius allows for rounding right on the arc.
            if (dx * dx + dy * dy > (float) radii[i] * radii[i] + 0.5f) {
                return true;
            }
        }
        return false;
    }

    /** 框的四个角里是否有落在圆角外的。 */
    private boolean cornersCut(float left, float top, float right, float bottom) {
        // Each corner is tested half a pixel inward, so a box edge lying exactly on the view edge
        // is judged by the pixel inside it.
        float margin = 0.5f;
        return cutByCorner(left + margin, top + margin)
            || cutByCorner(right - margin, top + margin)
            || cutByCorner(right - margin, bottom - margin)
            || cutByCorner(left + margin, bottom - margin);
    }

    /** 左、上、右、下。 */
    JSONArray fitInsets() {
        // Same order as setFitInsets.
        return new JSONArray().put(fitInset.left).put(fitInset.top)
                .put(fitInset.right).put(fitInset.bottom);
    }

    int fitLeft() {
        return fitInset.left;
    }

    /** 画面顶边向 alignTopPx（本视图坐标）靠，而不是垂直居中。 */
    void setAlignTop(boolean align, int trimBottomAt) {
        // trimBottomAt is in this view's coordinates; computeBase subtracts the top inset and
        // never moves the picture below where centering would put it.
        if (alignTop == align && alignTopPx == trimBottomAt) return;
        alignTop = align;
        alignTopPx = trimBottomAt;
        requestLayout();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    ViewSession session() {
        return session;
    }

    void attach(ViewSession value, JSONObject sizeOverride) {
        // Revived on every attach, so it undoes a previous release of the decoder.
        decoder.revive();
        ViewSession old = session;
        if (old != null && old != value) {
            old.hide(this);
        }
        // A new session starts with nothing shown: the cursor is hidden and Draw state is dropped
        // until the new session draws again. Reattaching the same session keeps all of this.
        if (session != value) {
            started = false;
            updateCursor();
            DrawLayer holder = draw;
            if (holder != null) holder.forget();
            releaseDraw2();
        }
        session = value;
        // Called even for the same session, so a new sizeOverride is passed on each time.
        value.show(this, sizeOverride);
    }

    void detach() {
        ViewSession old = session;
        if (old != null) old.hide(this);
        session = null;
        // Only Draw 2 is torn down here; the Draw layer and decoder stay for a later attach.
        releaseDraw2();
    }

    void release() {
        // Releases everything detach does, plus the decoder and the Draw layer.
        detach();
        decoder.release();
        releaseDraw();
        releaseDraw2();
    }

    private void releaseDraw() {
        // Nothing to release when neither the layer nor its view exists, so repeated calls are
        // cheap.
        if (draw == null && drawView == null) return;
        DrawLayer holder;
        // The field is swapped under drawLock, so drawLayer either sees the old layer before the
        // swap or builds a new one after it.
        synchronized (drawLock) {
            holder = draw;
            draw = null;
        }
        if (holder != null) holder.dispose();
        TextureView old = drawView;
        drawView = null;
        // Removing the view and clearing drawShowing are posted to the main handler. drawView is
        // cleared at once, so onMeasure and onLayout stop sizing the old view before it leaves.
        main.post(() -> {
            if (old != null) removeView(old);
            drawShowing = false;
        });
    }


    @Override
    public void onVideo(ViewSession value, int flags, int codec, int seq, int sentMs,
            long sessionId, byte[] data, int offset, int length) {
        // Video packets go straight to the decoder; output reaches this view through the
        // VideoDecoder.Host callbacks.
        decoder.onVideo(value, flags, codec, seq, sentMs, sessionId, data, offset, length);
    }

    @Override
    public void onFreshFps(int fps) {
        decoder.noteFresh(fps);
    }

    @Override
    public void onReset() {
        // A reset clears the decoder, makes the Draw layer forget its state without disposing it,
        // and drops Draw 2 entirely.
        decoder.onReset();
        DrawLayer holder = draw;
        if (holder != null) holder.forget();
        releaseDraw2();
    }

    private DrawLayer drawLayer() {
        // Double-checked creation: the volatile read skips the lock once a layer exists, and the
        // check under drawLock makes sure only one layer gets built.
        DrawLayer existing = draw;
        if (existing != null) return existing;
        synchronized (drawLock) {
            if (draw == null) draw = new DrawLayer(getContext(), this);
            return draw;
        }
    }

    @Override
    public void onDraw(ViewSession value, byte[] data, int offset, int length) {
        // Draw and Draw 2 take turns: a batch for one releases the other, so at most one of them
        // builds pictures at a time.
        releaseDraw2();
        drawLayer().onBatch(value, data, offset, length);
    }

    private Draw2Layer draw2Layer() {
        Draw2Layer existing = draw2;
        if (existing != null) return existing;
        synchronized (draw2Lock) {
            if (draw2 == null) {
                draw2 = new Draw2Layer(getContext(), this);
                draw2.attach();
            }
            return draw2;
        }
    }

    @Override
    public void onDraw2(ViewSession value, byte[] data, int offset, int length) {
        // Mirror of onDraw: a Draw 2 batch tears down the Draw layer first.
        releaseDraw();
        draw2Layer().onBatch(value, data, offset, length);
    }

    private void releaseDraw2() {
        // drawShowing is left alone here, so Draw can keep showing while Draw 2 goes away.
        if (draw2 == null && draw2View == null) return;
        Draw2Layer holder;
        synchronized (draw2Lock) {
            holder = draw2;
            draw2 = null;
        }
        Draw2View old = draw2View;
        draw2View = null;
        draw2Showing = false;
        if (holder != null) holder.dispose();
        // Posted because view removal and the size fallback touch the view hierarchy.
        main.post(() -> {
            if (old != null) removeView(old);
            // Draw 没在出图时退回解码出的视频尺寸
            if (!drawShowing && decodedW > 0 && (decodedW != videoW || decodedH != videoH)) {
                videoW = decodedW;
                videoH = decodedH;
                requestLayout();
            }
        });
    }

    @Override
    public void onTile(ViewSession value, byte[] data, int offset, int length) {
        drawLayer().onTile(value, data, offset, length);
    }

    @Override
    public void onDrawView(TextureView view) {
        // Only the first view is taken; later calls are ignored until releaseDraw clears drawView.
        if (drawView != null) return;
        drawView = view;
        view.setPivotX(0);
        view.setPivotY(0);
        // 叠在视频之上
        addView(view, indexOfChild(canvas) + 1, new FrameLayout.LayoutParams(1, 1));
        requestLayout();
    }

    @Override
    public void onDrawShown(int width, int height) {
        // Each shown Draw picture bumps drawKeys, so keySerial moves even while the decoder is
        // idle.
        drawShowing = true;
        drawKeys++;
        DrawLayer holder = draw;
        if (holder != null) holder.setContent(content.left, content.top, content.width(), content.height());
        // Adopts the drawn picture's size as the video size, so aspect, keyWidth and layout follow
        // the Draw picture.
        if (width != videoW || height != videoH) {
            videoW = width;
            videoH = height;
            requestLayout();
        }
        // The first picture from any source marks the screen started and shows the cursor; the
        // same block appears in onDraw2Shown and onFrameRendered.
        if (!started) {
            started = true;
            updateCursor();
            Listener target = listener;
            if (target != null) target.onScreenStarted(this);
        }
    }

    @Override
    public void onDrawHidden() {
        drawShowing = false;
        // Draw 2 没在出图时退回解码出的视频尺寸
        if (!draw2Showing && decodedW > 0 && (decodedW != videoW || decodedH != videoH)) {
            videoW = decodedW;
            videoH = decodedH;
            requestLayout();
        }
    }

    @Override
    public void onDraw2View(Draw2View view) {
        Draw2Layer current = draw2;
        // 只收当前这一层的视图
        if (current == null || current.view != view) {
            return;
        }
        // A second view for the same layer is ignored while one is already attached.
        if (draw2View != null) {
            return;
        }
        draw2View = view;
        // 插在光标下面
        addView(view, indexOfChild(cursorView), new FrameLayout.LayoutParams(1, 1));
        requestLayout();
    }

    @Override
    public void onDraw2Shown(int width, int height) {
        Draw2Layer current = draw2;
        Draw2View view = draw2View;
        if (current == null || view == null || current.view != view) {
            return;
        }
        // Draw 2 widens the zoom range to 0.25..8; onDraw2Hidden restores 1..6.
        zoomFloor = 0.25f;
        zoomCeiling = 8f;
        draw2Showing = true;
        draw2Keys++;
        if (width != videoW || height != videoH) {
            videoW = width;
            videoH = height;
            requestLayout();
        }
        if (!started) {
            started = true;
            updateCursor();
            Listener target = listener;
            if (target != null) target.onScreenStarted(this);
        }
    }

    @Override
    public void onDraw2Hidden() {
        draw2Showing = false;
        // 恢复默认缩放范围
        zoomFloor = 1f;
        zoomCeiling = 6f;
        // With the floor back at 1, a zoom below 1 is raised to 1 unless a fixed percent holds it.
        if (zoom < 1f && zoomPercent == 0) {
            zoom = 1f;
            applyTransform();
        }
        // Draw 没在出图时退回解码出的视频尺寸
        if (!drawShowing && decodedW > 0 && (decodedW != videoW || decodedH != videoH)) {
            videoW = decodedW;
            videoH = decodedH;
            requestLayout();
        }
    }

    /**
     * True while either drawing layer shows a picture; the video size then comes from that layer
     * instead of the decoder.
     */
    boolean drawing() {
        return drawShowing || draw2Showing;
    }

    JSONObject drawDebug() {
        DrawLayer holder = draw;
        if (holder == null) return null;
        // Adds the view size and the transforms of the Draw view and the video canvas to the
        // layer's own debug data; JSON errors are ignored so the partial object is still returned.
        JSONObject json = holder.debug();
        try {
            json.put("drawing", drawShowing)
                    .put("view", drawView == null ? "" : drawView.getWidth() + "x" + drawView.getHeight());
            if (drawView != null) {
                json.put("transform", new JSONArray()
                        .put(drawView.getScaleX())
                        .put(Math.round(drawView.getTranslationX()))
                        .put(Math.round(drawView.getTranslationY()))
                        .put(drawView.getLeft())
                        .put(drawView.getTop()));
                json.put("videoTransform", new JSONArray()
                        .put(canvas.getScaleX())
                        .put(Math.round(canvas.getTranslationX()))
                        .put(Math.round(canvas.getTranslationY()))
                        .put(canvas.getLeft())
                        .put(canvas.getTop()));
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    JSONObject draw2Debug() {
        Draw2Layer holder = draw2;
        if (holder == null) {
            return null;
        }
        JSONObject json = holder.debug();
        try {
            json.put("drawing", draw2Showing);
            if (draw2View != null) {
                json.put("transform", new JSONArray()
                        .put(draw2View.getScaleX())
                        .put(Math.round(draw2View.getTranslationX()))
                        .put(Math.round(draw2View.getTranslationY()))
                        .put(draw2View.getLeft())
                        .put(draw2View.getTop()));
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    JSONObject drawCompare(byte[] pictures, com.selraren.gtwall.DrawFormat.Rect region, int size) {
        DrawLayer holder = draw;
        return holder == null ? null : holder.compare(pictures, region, size);
    }

    boolean started() {
        return started;
    }

    int shownFps() {
        Draw2Layer pixels = draw2;
        // Reports frame rate for whichever source is on screen: Draw 2, then Draw, then the
        // decoder.
        if (draw2Showing && pixels != null) {
            return pixels.shownFps();
        }
        DrawLayer image = draw;
        return drawShowing && image != null ? image.shownFps() : decoder.shownFps();
    }

    LiveFps.Reading fpsReading(int target) {
        Draw2Layer pixels = draw2;
        if (draw2Showing && pixels != null) {
            return pixels.fpsReading(target);
        }
        DrawLayer image = draw;
        return drawShowing && image != null ? image.fpsReading(target) : decoder.fpsReading(target);
    }

    JSONObject decoderStats() {
        return decoder.stats();
    }

    /** 声明画面帧率，仅 Android 11+ 生效。 */
    void setFrameRate(float value) {
        // Skips repeated votes for the same rate.
        if (frameRate == value) return;
        frameRate = value;
        voteFrameRate();
    }

    @Override
    public void onFrameRendered(long renderAt) {
        // Render times are passed to both drawing layers even while video is on screen.
        DrawPerf.video.shown(System.currentTimeMillis(), renderAt);
        DrawLayer layer = draw;
        if (layer != null) layer.videoRendered(renderAt);
        Draw2Layer layer2 = draw2;
        if (layer2 != null) layer2.videoRendered(renderAt);
        // The started flag is checked here and again inside the posted task, so several frames
        // rendered before the post runs still start the screen only once.
        if (started) return;
        main.post(() -> {
            if (started) return;
            started = true;
            updateCursor();
            Listener target = listener;
            if (target != null) target.onScreenStarted(this);
        });
    }

    /** 触摸时先藏起画上的光标，等下一条光标报文再露。 */
    void touchSuppressCursor() {
        // Cleared by the next cursor report in onCursor.
        if (cursorTouchHidden) return;
        cursorTouchHidden = true;
        updateCursor();
    }

    private void updateCursor() {
        if (cursorView == null) return;
        // 不该画或还没画面时藏起来
        if (!drawCursor || !started || !cursorKnown || cursorTouchHidden
                || cursorHiddenRaw() || cursorOffscreen || content.width() <= 1f) {
            if (cursorView.getVisibility() != INVISIBLE) cursorView.setVisibility(INVISIBLE);
            return;
        }
        // A shape id with no bitmap yet falls back to the default arrow with scale 1 and a hotspot
        // at 0,0.
        CursorShape shape = shapes.get(cursorShape);
        if (shape != null && shape.blank) shape = null;
        cursorView.setShape(shape == null ? null : shape.bitmap);
        float scale = shape == null ? 1f : cursorScale(shape, true);
        // The hotspot is scaled with the bitmap, so the remote cursor position lands on the
        // hotspot pixel.
        float left = fromRemoteX(cursorX) - (shape == null ? 0 : shape.hotX * scale);
        float top = fromRemoteY(cursorY) - (shape == null ? 0 : shape.hotY * scale);
        // The scale is set only when it changes.
        if (cursorView.getScaleX() != scale) {
            cursorView.setScaleX(scale);
            cursorView.setScaleY(scale);
        }
        cursorView.setTranslationX(left);
        cursorView.setTranslationY(top);
        if (cursorView.getVisibility() != VISIBLE) cursorView.setVisibility(VISIBLE);
    }

    JSONObject debugCursor() throws JSONException {
        // Coordinates are reported back in the remote 0..65535 range, and the size is the
        // on-screen size after scaling.
        boolean shown = cursorView.getVisibility() == VISIBLE;
        return new JSONObject()
                .put("shown", shown)
                .put("known", cursorKnown)
                .put("draw", drawCursor)
                .put("touchHidden", cursorTouchHidden)
                .put("x", Math.round(cursorX * 65535f))
                .put("y", Math.round(cursorY * 65535f))
                .put("w", Math.round(cursorView.getWidth() * cursorView.getScaleX()))
                .put("h", Math.round(cursorView.getHeight() * cursorView.getScaleY()))
                .put("shape", cursorShape() != null);
    }

    /**
     * Draws either the remote cursor bitmap at its own size or, with no bitmap, a white arrow with
     * a black outline scaled by display density.
     */
    private static final class CursorView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path arrow = new Path();
        private Bitmap bitmap;
        private final int arrowW;
        private final int arrowH;

        CursorView(Context context) {
            super(context);
            setPivotX(0);
            setPivotY(0);
            float scale = Ui.dpf(context, 1);
            arrowW = Ui.dp(context, 14);
            arrowH = Ui.dp(context, 21);
            // The outline starts half a dp inside the view, so the 1.1 dp stroke is not clipped at
            // the top-left.
            float x = 0.5f * scale;
            float y = 0.5f * scale;
            arrow.moveTo(x, y);
            arrow.lineTo(x, 17.5f * scale);
            arrow.lineTo(4.9f * scale, 13.5f * scale);
            arrow.lineTo(7.9f * scale, 20.1f * scale);
            arrow.lineTo(10.7f * scale, 18.8f * scale);
            arrow.lineTo(7.8f * scale, 12.4f * scale);
            arrow.lineTo(13.1f * scale, 12.4f * scale);
            arrow.close();
        }

        void setShape(Bitmap value) {
            if (value == bitmap) return;
            // The bitmap or the arrow size decides whether the view needs new bounds.
            boolean resize = (value == null ? arrowW : value.getWidth()) != getWidth()
                    || (value == null ? arrowH : value.getHeight()) != getHeight();
            bitmap = value;
            if (resize) {
                int width = value == null ? arrowW : value.getWidth();
                int height = value == null ? arrowH : value.getHeight();
                // Measured and laid out directly because ScreenView places the cursor only by
                // translation; the layout params are updated too, so the next onMeasure keeps this
                // size.
                measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                layout(0, 0, width, height);
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null) {
                    params.width = width;
                    params.height = height;
                }
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A bitmap is drawn as is; scaling comes from the view's scaleX/scaleY set in
            // updateCursor.
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, paint);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dpf(getContext(), 1.1f));
            paint.setColor(Color.BLACK);
            canvas.drawPath(arrow, paint);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Computes base here so children can be measured at the fitted size before onLayout runs.
        super.onMeasure(widthSpec, heightSpec);
        computeBase();
        canvas.measure(
                MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(base.width())), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(base.height())), MeasureSpec.EXACTLY));
        // The Draw view covers the whole ScreenView, not base, because it is positioned by the
        // content rect passed to DrawLayer.setContent.
        if (drawView != null) {
            drawView.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, getMeasuredWidth()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, getMeasuredHeight()), MeasureSpec.EXACTLY));
        }
        if (draw2View != null) {
            // 跟视频层一个尺寸
            draw2View.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(base.width())), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(base.height())), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        computeBase();
        // 宽度变了才通知
        int baseWidth = Math.round(base.width());
        // Checked before the listener exists as well, so notifiedBaseW stays unchanged until
        // someone can be told.
        if (baseWidth != notifiedBaseW && listener != null) {
            notifiedBaseW = baseWidth;
            post(() -> {
                Listener target = listener;
                if (target != null) target.onContentResized(this);
            });
        }
        int canvasW = Math.round(base.width());
        int canvasH = Math.round(base.height());
        // The canvas sits at base; zoom and pan are added later as view transforms, not layout.
        canvas.layout(Math.round(base.left), Math.round(base.top),
                Math.round(base.left) + canvasW, Math.round(base.top) + canvasH);
        if (drawView != null) drawView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // 跟视频层同一个位置
        if (draw2View != null) draw2View.layout(Math.round(base.left), Math.round(base.top),
                Math.round(base.left) + canvasW, Math.round(base.top) + canvasH);
        // The cursor is laid out at the origin and then moved by translation.
        cursorView.layout(0, 0, cursorView.getMeasuredWidth(), cursorView.getMeasuredHeight());
        applyTransform();
    }

    private void computeBase() {
        // 画面在扣掉四边后的区域里摆放
        float left = fitInset.left;
        float top = fitInset.top;
        float area = getMeasuredWidth() - fitInset.left - fitInset.right;
        float high = getMeasuredHeight() - fitInset.top - fitInset.bottom;
        // With no room left after the insets, base becomes a 1x1 rect at the origin, so later
        // divisions by its size stay finite.
        if (area <= 0 || high <= 0) {
            base.set(0, 0, 1, 1);
            return;
        }
        float aspect = aspect();
        float w = area;
        float h = area / aspect;
        // Fit keeps all of the picture inside, cover fills the area and may overflow. For example,
        // a 16:9 picture in 1000x600 fits as 1000x562.5; cover gives 1066.7x600.
        if (cover ? h < high : h > high) {
            h = high;
            w = high * aspect;
        }
        int[] shown = shownSize();
        // Actual size takes the picture's own pixels, even when they are larger than the area.
        if (actual && !cover && shown != null) {
            w = shown[0];
            h = shown[1];
        }
        float width = w;
        float hh = h;
        // Snaps to the exact pixel size when it fits within 1.5 px; for example 1000x562.5 becomes
        // 1000x562, avoiding a scale of almost but not exactly 1.
        if (!cover && shown != null && Math.abs(width - shown[0]) < 1.5f
                && Math.abs(hh - shown[1]) < 1.5f && shown[0] <= area + 0.5f
                && shown[1] <= high + 0.5f) {
            // 跟真实尺寸差不到一两个像素且放得下时，直接用真实尺寸
            width = shown[0];
            hh = shown[1];
        }
        float originX = left + (area - width) / 2f;
        // With alignTop, the top moves up toward alignTopPx but never below the centered position.
        float originY = (alignTop
                ? Math.min((high - hh) / 2f, Math.max(0, alignTopPx - top)) : (high - hh) / 2f)
                + top;
        // 四角被圆角切到时，二分找出不被切的最大比例
        if (roundRadii != null && !cover && !actual
                && fitInset.isEmpty()
                && cornersCut(originX, originY, originX + width, originY + hh)) {
            // Searches ratios in 0.5..1; 18 halvings narrow it to about 2e-6. lo always holds a
            // ratio whose corners were not cut or the 0.5 floor.
            float lo = 0.5f;
            float hi = 1f;
            for (int step = 0; step < 18; step++) {
                float mid = (lo + hi) / 2f;
                float mw = width * mid;
                float mh = hh * mid;
                float mx = left + (area - mw) / 2f;
                float my = (alignTop
                        ? Math.min((high - mh) / 2f, Math.max(0, alignTopPx - top)) : (high - mh) / 2f) + top;
                if (cornersCut(mx, my, mx + mw, my + mh)) {
                    hi = mid;
                } else {
                    lo = mid;
                }
            }
            // Floored to whole pixels, then recentered with the same rules as above.
            width = (float) Math.floor(width * lo);
            hh = (float) Math.floor(hh * lo);
            originY = top + (alignTop ? Math.min((high - hh) / 2f, Math.max(0, alignTopPx - top))
                    : (high - hh) / 2f);
            originX = left + (area - width) / 2f;
        }
        base.set(originX, originY, originX + width, originY + hh);
    }

    private void applyTransform() {
        // Pan is clamped first, so the content rect and cursor below use the final position.
        clampPan();
        canvas.setScaleX(zoom);
        canvas.setScaleY(zoom);
        canvas.setTranslationX(panX);
        canvas.setTranslationY(panY);
        // Draw 2 跟视频层同一套变换
        if (draw2View != null) {
            draw2View.setScaleX(zoom);
            draw2View.setScaleY(zoom);
            draw2View.setTranslationX(panX);
            draw2View.setTranslationY(panY);
        }
        // Because the pivot is 0,0, zooming scales from base.left/top plus the pan.
        content.set(base.left + panX, base.top + panY,
                base.left + panX + base.width() * zoom, base.top + panY + base.height() * zoom);
        // Draw 的图跟着同一套坐标走
        DrawLayer holder = draw;
        if (holder != null) holder.setContent(content.left, content.top, content.width(), content.height());
        updateCursor();
        // 带滞回地告诉远端是否放大
        ViewSession attached = session;
        if (attached != null) {
            // Between 1.2 and 1.5 the last state is kept; zoom 1.3 after 1.6 still counts as
            // zoomed.
            if (zoom >= 1.5f) attached.setDrawZoomed(true);
            else if (zoom <= 1.2f) attached.setDrawZoomed(false);
        }
    }

    /** 左右两侧被遮住的宽度。 */
    void setSideCover(int left, int right) {
        // Negative widths become 0, and a real change reclamps the pan at once.
        left = Math.max(0, left);
        right = Math.max(0, right);
        if (sideCoverLeft == left && sideCoverRight == right) return;
        sideCoverLeft = left;
        sideCoverRight = right;
        applyTransform();
    }

    float visibleLeft() {
        // Kept below the view width, so the visible band always has at least 1 px.
        return Math.min(sideCoverLeft, Math.max(0, getWidth() - 1));
    }

    float visibleRight() {
        // At least 1 px right of visibleLeft even when the covers overlap.
        return Math.max(visibleLeft() + 1f, getWidth() - (float) sideCoverRight);
    }

    /** 适应尺寸下画面的左边缘。 */
    float baseLeft() {
        return base.left;
    }

    private void clampPan() {
        float left = visibleLeft();
        float right = visibleRight(), bottom = visibleBottom();
        float width = base.width() * zoom;
        float height = base.height() * zoom;
        // Content narrower than the visible band is centered on base and kept inside it; wider
        // content may pan but never leaves a gap at either edge. For example, base 0..1000 at zoom
        // 2 in a 0..1000 band allows panX from -1000 to 0.
        if (width <= right - left) {
            float centeredX = base.centerX() - width / 2f;
            panX = Math.max(left, Math.min(right - width, centeredX)) - base.left;
        } else {
            panX = Math.max(right - width - base.left,
                    Math.min(left - base.left, panX));
        }
        // The vertical band runs from the view top to visibleBottom; with the keyboard up,
        // centering uses only the part above the keyboard.
        if (height <= bottom) {
            float centeredY = alignTop ? base.top
                    : (kbCover > 0 ? (bottom - height) / 2f : base.centerY() - height / 2f);
            // centeredY is in view coordinates; subtracting base.top turns it into a pan offset.
            panY = Math.max(0f, Math.min(bottom - height, centeredY)) - base.top;
        } else {
            float floor = bottom - height - base.top;
            float ceiling = -base.top;
            panY = Math.max(floor, Math.min(ceiling, panY));
        }
    }

    /** 没被键盘盖住的底边。 */
    float visibleBottom() {
        float bottom = getHeight();
        // At least 1 px stays visible even when the keyboard covers everything.
        if (kbCover > 0) bottom = Math.max(1, bottom - kbCover);
        return bottom;
    }

    boolean pannable() {
        // A 1 px tolerance lets rounding alone not count as pannable.
        return zoom > 1.01f || content.width() > visibleRight() - visibleLeft() + 1f
                || content.height() > visibleBottom() + 1f;
    }

    float minZoom() {
        // zoomFloor is limited to 0.2..1, so the widened 0.25 floor of Draw 2 passes through, and
        // a fixed percent below it lowers it further.
        float floor = Math.max(0.2f, Math.min(1f, zoomFloor));
        if (zoomPercent > 0) {
            floor = Math.min(floor, zoomPercent / 100f);
        }
        // Example: with base 800 px high and 400 px above the keyboard, the floor drops to 0.5 so
        // the whole picture fits above the keyboard.
        if (kbCover <= 0 || base.height() <= 1) return floor;
        // 键盘在时允许缩到画面整个露在键盘上方
        return Math.max(0.2f, Math.min(floor, visibleBottom() / base.height()));
    }

    float panX() {
        return panX;
    }

    float panY() {
        return panY;
    }

    RectF contentRect() {
        return content;
    }

    float zoom() {
        return zoom;
    }

    void zoomTo(float value, float focusX, float focusY) {
        // Clamps to minZoom..zoomCeiling, so a pinch past the limits stops at the limit.
        value = Math.max(minZoom(), Math.min(zoomCeiling, value));
        float ratio = value / zoom;
        float contentX = focusX - (base.left + panX);
        float contentY = focusY - (base.top + panY);
        // Keeps the focus point over the same picture point: from zoom 1 to 2 with base.left 0,
        // pan 0 and focus 100, panX becomes -100, and the point that was 100 px in is now 200 px
        // in at the same spot.
        panX += contentX - contentX * ratio;
        panY += contentY - contentY * ratio;
        zoom = value;
        // Only zooming under the keyboard counts as a user move; otherwise the flag stays as it
        // was.
        if (kbCover > 0) userMoved = true;
        applyTransform();
    }

    void panBy(float dx, float dy) {
        panX += dx;
        panY += dy;
        // 键盘在时记下用户自己动过
        if (kbCover > 0 && (dx != 0 || dy != 0)) userMoved = true;
        applyTransform();
    }

    void setKeyboardCover(float cover) {
        // The state is saved before the early return, so the first rising cover always records the
        // zoom and pan from before the keyboard.
        cover = Math.max(0, cover);
        // 键盘升起：存下缩放和平移
        if (cover > 0 && !keyboardSaved) {
            keyboardSaved = true;
            savedZoom = zoom;
            savedPanX = panX;
            savedPanY = panY;
            userMoved = false;
        }
        // Changes under half a pixel are ignored, except a drop to zero while a state is saved,
        // which must still restore.
        if (Math.abs(cover - kbCover) < 0.5f && !(cover <= 0 && keyboardSaved)) return;
        kbCover = cover;
        // 键盘收起：还原缩放和平移
        if (cover <= 0 && keyboardSaved) {
            keyboardSaved = false;
            userMoved = false;
            zoom = savedZoom;
            panX = savedPanX;
            panY = savedPanY;
        }
        // The restored zoom may be below the new minZoom, so it is raised before transforming.
        zoom = Math.max(minZoom(), zoom);
        applyTransform();
    }

    float keyboardCover() {
        return kbCover;
    }

    boolean userMoved() {
        return userMoved;
    }

    void autoPanY(float nextPanY) {
        // The value is still clamped by clampPan inside applyTransform.
        panY = nextPanY;
        applyTransform();
    }

    void debugZoom(float value) {
        zoom = Math.max(minZoom(), value);
        // Centers the scaled picture in the view before clamping.
        panX = getWidth() / 2f - base.left - base.width() * zoom / 2f;
        panY = getHeight() / 2f - base.top - base.height() * zoom / 2f;
        applyTransform();
    }

    int videoW() {
        return videoW;
    }

    int videoH() {
        return videoH;
    }

    JSONObject debugView() throws JSONException {
        return new JSONObject()
                .put("actual", actual)
                .put("video", new JSONArray().put(videoW).put(videoH))
                .put("cover", Math.round(kbCover))
                .put("visibleBottom", Math.round(visibleBottom()))
                .put("minZoom", minZoom())
                .put("pannable", pannable())
                .put("userMoved", userMoved)
                .put("saved", keyboardSaved)
                .put("savedZoom", savedZoom)
                .put("savedPanX", Math.round(savedPanX))
                .put("savedPanY", Math.round(savedPanY))
                .put("base", new JSONArray()
                        .put(Math.round(base.left)).put(Math.round(base.top))
                        .put(Math.round(base.right)).put(Math.round(base.bottom)));
    }

    void resetZoom() {
        // Leaves fixed-percent mode and returns to fit or actual size at zoom 1 (or minZoom if
        // higher).
        zoomPercent = 0;
        zoom = Math.max(minZoom(), 1f);
        panX = 0;
        panY = 0;
        applyTransform();
    }

    /** 本地坐标 -> 远端 0..1，超出画面的钳到边上。 */
    float toRemoteX(float x) {
        // Dividing by at least 1 keeps a collapsed content rect from dividing by zero; results are
        // clamped to 0..1.
        return clamp01((x - content.left) / Math.max(1f, content.width()));
    }

    float toRemoteY(float y) {
        return clamp01((y - content.top) / Math.max(1f, content.height()));
    }

    float fromRemoteX(float x) {
        // No clamping here: values outside 0..1 map outside the content rect.
        return content.left + x * content.width();
    }

    float fromRemoteY(float y) {
        return content.top + y * content.height();
    }

    void setDrawCursor(boolean value) {
        if (drawCursor == value) return;
        drawCursor = value;
        updateCursor();
    }

    boolean drawsCursor() {
        return drawCursor;
    }

    float remoteCursorX() {
        return cursorX;
    }

    float remoteCursorY() {
        return cursorY;
    }

    boolean cursorKnown() {
        return cursorKnown;
    }

    CursorShape cursorShape() {
        CursorShape shape = shapes.get(cursorShape);
        return shape == null || shape.blank ? null : shape;
    }

    long cursorShapeId() {
        return cursorShape;
    }

    /** 光标图的放大倍数，不小于画面相对远端屏幕的缩放。 */
    private float cursorScaleOf(float shapeH, boolean follow) {
        ViewSession session = this.session;
        // The on-screen width per remote pixel; 1920 stands in as the remote width when no session
        // is attached. follow picks the zoomed content rect over base.
        float scale = (follow ? content : base).width()
                / Math.max(1f, session == null ? 1920f : session.screenWidth());
        // Compared by identity, so the display scale is read again only when the session's welcome
        // object changes.
        if (session != null && session.welcome != scaleFrom) {
            scaleFrom = session.welcome;
            ViewSession.Display display = session.display();
            remoteScale = display == null ? 0 : display.scale;
        }
        float shapeScale = Math.max(1f, shapeH);
        // A remote scale of 150% gives 48; without one, the larger of 32 and the shape height is
        // used.
        float fontScale = remoteScale > 0 ? remoteScale * 32f / 100f : Math.max(32f, shapeScale);
        float dpf = Ui.dpf(getContext(), 1);
        // Aims for about 24 dp scaled by the remote scale, kept within 16..28 dp of shape height,
        // and never smaller than the picture's own scale. With density 3, a 32 px shape and 100%:
        // 1.5, 2.25 and 2.625 give 2.25.
        return Math.max(scale, Math.max(16f * dpf / shapeScale, Math.min(24f * dpf / fontScale, 28f * dpf / shapeScale)));
    }

    float cursorScale(CursorShape shape, boolean follow) {
        // Example: a 64 px bitmap with hi 2 is a 32 px shape; the 2.25 above divided by 2 is
        // 1.125, drawn 72 px high.
        return cursorScaleOf(shape.bitmap.getHeight() / (float) shape.hi, follow) / shape.hi;
    }

    boolean cursorHidden() {
        // 没接上 session 或远端前台是游戏时才信远端的隐藏
        if (!cursorHiddenRaw()) return false;
        ViewSession value = session;
        // With no session the remote hide state is used as is.
        return value == null || value.foregroundGame();
    }

    boolean cursorHiddenRaw() {
        return cursorHidden;
    }

    void debugForceCursor(int type) {
        forcedCursor = type;
        updateCursor();
    }

    private void updateHidden() {
        CursorShape shape = shapes.get(cursorShape);
        // Hidden means the remote cursor is known and on screen but invisible, has shape id 0, or
        // has a fully transparent shape; offscreen is not treated as hidden.
        boolean hidden = cursorKnown && !cursorOffscreen
                && (!cursorVisible || cursorShape == 0
                || (shape != null && shape.blank));
        // The listener hears only real changes.
        if (hidden == cursorHidden) return;
        cursorHidden = hidden;
        Listener target = listener;
        if (target != null) target.onCursorHiddenChanged(this, hidden);
    }

    @Override
    public void onCursor(int x, int y, int state, long shape) {
        // 全零的报文不算数
        if (state == 0 && shape == 0L && x == 0 && y == 0) {
            return;
        }
        // Packs x into the top 16 bits, y into the next 16, and state from bit 30, XORed with the
        // low 30 bits of the shape id.
        long key = (long) x << 48 | (long) y << 32 | (long) state << 30
                ^ (shape & 0x3FFFFFFFL);
        // Checked on the calling thread, so identical reports never post work to the main thread.
        if (key == lastCursorKey) return;
        lastCursorKey = key;
        main.post(() -> {
            // Computed before the fields change, from the previous shape, visibility and known
            // state.
            boolean formChanged = !cursorKnown || cursorShape != shape
                    || cursorVisible != (state != 0);
            cursorTouchHidden = false;
            cursorKnown = true;
            cursorVisible = state != 0;
            // State 0 is invisible, 2 is offscreen, and any other value is visible on screen.
            cursorOffscreen = state == 2;
            // 65535 is the full remote range, so 32768 maps to about 0.5; tiny rounding changes do
            // not count as motion.
            boolean moved = Math.abs(cursorX - x / 65535f) > 0.000001f
                    || Math.abs(cursorY - y / 65535f) > 0.000001f;
            cursorShape = shape;
            cursorX = x / 65535f;
            cursorY = y / 65535f;
            updateHidden();
            updateCursor();
            // onCursorChanged runs only for form changes, while onCursorMoved runs for moves and
            // form changes alike.
            if (formChanged && onCursorChanged != null) onCursorChanged.run();
            if ((moved || formChanged) && onCursorMoved != null) onCursorMoved.run();
        });
    }

    void setOnCursorMoved(Runnable run) {
        onCursorMoved = run;
    }

    void setOnCursorChanged(Runnable run) {
        onCursorChanged = run;
    }

    @Override
    public void onCursorShape(long shape, int width, int height, int hotX, int hotY, byte[] pixels,
                              int offset, int hi) {
        // The size check is done in long, so a large width times height cannot overflow past the
        // buffer length.
        if (pixels == null || width <= 0 || height <= 0 || offset < 0 || offset > pixels.length
                || (long) width * height * 4L > pixels.length - offset) {
            return;
        }
        int[] argb = new int[width * height];
        boolean blank = true;
        for (int i = 0; i < argb.length; i++) {
            // Pixels arrive as 4 bytes each in blue, green, red, alpha order and are repacked into
            // ARGB ints.
            int base = offset + i * 4;
            int blue = pixels[base] & 0xff;
            int green = pixels[base + 1] & 0xff;
            int red = pixels[base + 2] & 0xff;
            int alpha = pixels[base + 3] & 0xff;
            // A shape is blank only if every pixel has alpha 0.
            if (alpha != 0) blank = false;
            argb[i] = alpha << 24 | red << 16 | green << 8 | blue;
        }
        // The bitmap is built on the calling thread; only the map update runs on the main thread,
        // where the map is read.
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        boolean empty = blank;
        main.post(() -> {
            // A shape id received again replaces the old bitmap.
            shapes.put(shape, new CursorShape(bitmap, hotX, hotY, empty, hi));
            updateHidden();
            updateCursor();
            // 当前形状到了，通知一次
            if (shape == cursorShape && onCursorChanged != null) onCursorChanged.run();
        });
    }

    float aspect() {
        int[] shown = shownSize();
        // The order is the shown picture's size, then the session's screen size, then 16:9.
        if (shown != null) return (float) shown[0] / shown[1];
        ViewSession session = this.session;
        if (session != null) return (float) session.screenWidth() / session.screenHeight();
        return 16f / 9f;
    }

    private int[] shownSize() {
        Draw2Layer layer2 = draw2;
        // Draw 2 wins over Draw, and Draw over video, each only when its framebuffer size is
        // positive.
        if (draw2Showing && layer2 != null && layer2.fbW > 0 && layer2.fbH > 0) {
            return new int[] { layer2.fbW, layer2.fbH };
        }
        DrawLayer layer = draw;
        if (drawShowing && layer != null && layer.fbW > 0 && layer.fbH > 0) {
            return new int[] { layer.fbW, layer.fbH };
        }
        return videoW > 0 && videoH > 0 ? new int[] { videoW, videoH } : null;
    }

    @Override
    public void onVideoSize(int width, int height) {
        main.post(() -> {
            // The decoded size is stored even while drawing, so the fallback on hide can return to
            // it.
            decodedW = width;
            decodedH = height;
            // While a drawing layer shows, its size stays in charge of videoW/videoH.
            if (drawing()) return;
            boolean changed = width != videoW || height != videoH;
            videoW = width;
            videoH = height;
            if (changed) {
                requestLayout();
            }
        });
    }

    static float clamp01(float value) {
        // Values in 0..1 pass through unchanged; NaN fails both tests and is returned as is.
        if (value < 0) return 0;
        if (value > 1) return 1;
        return value;
    }
}
