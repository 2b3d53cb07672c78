/*
 * Turns touches on a full-size overlay into remote mouse input. It draws its own cursor over a
 * ScreenView, keeps the cursor position normalized to 0..1 in nx/ny, and sends moves, clicks,
 * button holds and wheel steps through Input. Each pointer id is bound once, on down, to a role in
 * roles: touchpad drag, a key, the wheel strip or the palm of the floating body. Later moves and
 * ups for that id go only to the matching handler. The single-finger pad, two-finger pad, body and
 * wheel each keep their own state fields, which cancel() resets together. A physical mouse is
 * handed to HardMouse when one is set.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 触控板模式：单指拖动＝相对移动指针，点按＝左键，点按后紧接拖动＝左键拖动，
 * 长按松手＝右键、长按后拖动＝左键拖动，双指点按＝右键，双指滑动＝滚动，双指捏合＝缩放。
 *
 * 鼠标本体：浮窗上一排左键｜滚轮｜右键，下方手掌区用来拖动浮窗。每根手指按下时
 * 先判定落在哪个部件上，之后一直按该部件处理；落在浮窗外的手指是移动指针。
 */
final class MousePad extends FrameLayout {

    /**
     * Used only in endTwo, where a two-finger tap must lift within TAP_MS * 2 = 520 ms to count as
     * a right click.
     */
    private static final long TAP_MS = 260L;
    /**
     * A pad press that starts within 300 ms of the last single-finger left click (lastTapAt) is
     * armed. Moving it past padSlop then holds the left button and drags, for example a tap at
     * 1000 ms and a press at 1200 ms.
     */
    private static final long TAP_DRAG_MS = 300L;
    /**
     * Size of roles. Pointer ids outside 0..15 are dropped by pointerDown, pointersMove and
     * pointerUp.
     */
    private static final int MAX_POINTERS = 16;

    // 每根手指当前站位：拖动指针，或落在鼠标本体浮窗的哪个部件上
    private static final int R_NONE = 0;
    /**
     * Also what partAt returns for any press outside the shown body, so fingers off the body move
     * the pointer.
     */
    private static final int R_PAD = 1;     // 拖动指针（含双指）
    private static final int R_LEFT = 2;    // 左键
    private static final int R_RIGHT = 3;   // 右键
    private static final int R_WHEEL = 4;   // 滚轮
    /**
     * A palm press never clicks on release. Moving it only repositions the body, because
     * onKeyLongPress can set leftHeld only for the left key.
     */
    private static final int R_PALM = 5;    // 手掌区：拖动浮窗

    private final ScreenView screen;
    private final Input input;
    /**
     * Bound to the main looper. The long-press runnables are posted with postAtTime against
     * MotionEvent event times, which share the uptimeMillis clock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * density converts pixel motion into dp for the speeds computed by smooth, wheelMove and the
     * fling frame.
     */
    private final float density, slop;                      // 拖动判定阈值 8dp
    private final float palmSlop;                           // 手掌区阈值 3dp
    private final float padSlop;                            // 触控板阈值 6dp
    /**
     * One wheel notch is 24dp of finger travel at gain 1, which adds 1 to wheelAcc and yields one
     * 120-unit wheel event.
     */
    private final float notch;                              // 滚轮一格的行程
    /**
     * At least 600 ms, even when the system long-press timeout is shorter. It times both the pad
     * long-press and the left-key hold.
     */
    private final long longPressMs;
    /**
     * Bounding box of the vector arrow, used as the cursor size when the screen reports no cursor
     * bitmap.
     */
    private final float arrowW, arrowH;                    // 箭头外接盒

    // 箭头：箭头尖在原点；白色填充 + 深色描边
    private final Path arrow = new Path();
    private final Paint arrowFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arrowLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the click ripple and the held or long-press ring. Its colour is set again before
     * each draw.
     */
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);   // 按住/长按信号环
    private int rippleColor = Ui.AC;
    /**
     * Bitmap filtering is on because the cursor bitmap is drawn scaled into shapeDst.
     */
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused for every frame's cursor bitmap destination.
     */
    private final RectF shapeDst = new RectF();

    // 状态
    private final Rect area = new Rect();                  // 浮窗可落位的范围（父坐标）
    /**
     * Remote-normalized coordinates mapped to view pixels by screen.fromRemoteX/Y. Changes are
     * detected after rounding both values to 65535 steps.
     */
    private float nx = 0.5f, ny = 0.5f;                    // 指针位置（归一化）
    /**
     * Fractions of the free travel (area size minus body size), so 0 puts the body at the left or
     * top edge of area and 1 at the right or bottom edge.
     */
    private float bodyFx = 0.86f, bodyFy = 0.78f;          // 浮窗左上角在可用范围内的比例
    private boolean bodyOn;                                // 鼠标本体开关
    /**
     * While set, new touches get R_NONE, the cursor and ripple are not drawn, and centerTip and
     * follow send or redraw nothing.
     */
    private boolean ghost;                                  // 整个浮窗和指针让路
    // 手指路由表：按指针 id 记录站位
    private final int[] roles = new int[MAX_POINTERS];
    /**
     * bodyPointer is the only finger allowed on the keys and palm, and -1 means none. bodyPart is
     * the part it landed on.
     */
    private int bodyPointer = -1, bodyPart = R_NONE;
    private float bodyDownX, bodyDownY, bodyLastX, bodyLastY;
    private long bodyLastAt;
    private float bodySpeed;                               // dp/s，平滑后
    private boolean bodyMoved;                             // 位移越过阈值
    private boolean leftHeld;                              // 左键是否已按住
    /**
     * Run when a finger that actually moved the body lifts, after bodyFx/bodyFy already hold the
     * new position.
     */
    private Runnable onBodyMoved;
    /**
     * Only one finger drives the wheel strip. A second finger landing there gets R_NONE.
     */
    private int wheelPointer = -1;                         // 谁在滚轮条上
    /**
     * wheelAcc holds fractional notches. roll turns each whole unit into one ±120 wheel event and
     * keeps the remainder.
     */
    private float wheelLastY, wheelSpeed, wheelAcc;
    private long wheelLastAt, lastTickAt;
    /**
     * In dp/s. A value of 0 means no fling is running, and stopFling, paintKeys and debugState
     * test exactly that.
     */
    private float flingV;                                   // 惯性滚动速度（正=手指上滑）
    private long flingAt;
    /**
     * Kept as one instance so handler.removeCallbacks can find the same runnable it posted.
     */
    private final Runnable keyLongPress = this::onKeyLongPress;
    /**
     * First and second pad finger ids. Both at or above 0 means two-finger mode. A third pad
     * finger is ignored.
     */
    private int padA = -1, padB = -1;
    private boolean feedbackEnabled;
    private long rippleAt;                                 // 0 = 不画
    private float rippleX, rippleY;
    /**
     * Centroid and finger distance for the two-finger gesture. startSpan and startZoom are the
     * baseline that the pinch scales from.
     */
    private float lastCx, lastCy, startCx, startCy, startSpan, startZoom;   // 双指
    /**
     * lastTapAt is set only by a single-finger left click and feeds padArmed. twoDownAt times the
     * two-finger tap.
     */
    private long lastTapAt, padDownAt, twoDownAt;
    private boolean padMoved, padLong, padDrag, padArmed, twoMoved;
    private int gesture;                                   // 双指手势：0 未定，1 滚动，2 缩放
    private float padLastX, padLastY, padDownX, padDownY, padSpeed;
    /**
     * Uptime of the last move, click or hold sent. remoteCursor ignores reports for 500 ms after
     * it.
     */
    private long padLastAt, sentAt;
    private float lastTipX, lastTipY;                      // 上一帧箭头尖位置
    /**
     * Two-finger scroll amounts in wheel units. Only whole multiples of 120 are sent, and the rest
     * carries over.
     */
    private float scrollAccX, scrollAccY;
    /**
     * Receives the tags "long", "padDrag" and "mouseHold" when those states begin.
     */
    private Consumer<String> hints;

    private HardMouse hardMouse;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the cursor redraw when the screen's mapping moves the tip without any touch on this
        // view, for example a pan or zoom done elsewhere.
        getViewTreeObserver().addOnPreDrawListener(follow);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(follow);
        // Also removes the fling frame callback, so the Choreographer stops driving wheel events
        // after detach.
        stopFling();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Placement is posted to run later on the main thread instead of inside the size callback.
        // placeBody itself still skips while width is 0 or area is empty.
        post(this::placeBody);
    }

    MousePad(Context c, ScreenView screen, Input input) {
        super(c);
        this.screen = screen;
        this.input = input;
        setWillNotDraw(false);
        density = c.getResources().getDisplayMetrics().density;
        slop = Ui.dpf(c, 8);
        palmSlop = Ui.dpf(c, 3);
        padSlop = Ui.dpf(c, 6);
        notch = Ui.dpf(c, 24);
        // Both the pad long-press and the left-key hold use this delay.
        longPressMs = Math.max(600, ViewConfiguration.getLongPressTimeout());

        arrowW = Ui.dpf(c, 12.6f);
        arrowH = Ui.dpf(c, 19.6f);
        // Called with a unit of 1dp, so the path's 12.6 × 19.6 extent matches arrowW × arrowH.
        buildArrow(Ui.dpf(c, 1));
        arrowFill.setColor(0xFFFFFFFF);
        arrowLine.setStyle(Paint.Style.STROKE);
        arrowLine.setStrokeWidth(Ui.dpf(c, 1.2f));
        arrowLine.setStrokeJoin(Paint.Join.ROUND);
        arrowLine.setColor(0xF2061218);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dpf(c, 2));
        ring.setColor(Ui.AC);

        // 鼠标本体浮窗：左键｜滚轮｜右键一排大键，下方手掌区
        bodyW = Ui.dp(c, 172);
        bodyH = Ui.dp(c, 136);
        body = Ui.column(c);
        int bp = Ui.dp(c, 6);
        body.setPadding(bp, bp, bp, bp);
        body.setBackground(Ui.rounded(Ui.alpha(Ui.FLOAT, 0.62f),
                Ui.alpha(Ui.LINE, 0.4f), Ui.dpf(c, 22), Ui.dp(c, 1)));
        body.setAlpha(0.92f);

        keys = Ui.row(c);
        leftKey = key(c, "左", "鼠标左键");
        // Both keys have weight 1, so they split evenly what the 32dp wheel and its two 6dp
        // margins leave.
        keys.addView(leftKey, Ui.lp(0, -1, 1));
        wheel = new WheelStrip(c);
        wheel.setContentDescription("鼠标滚轮");
        LinearLayout.LayoutParams wlp = Ui.lp(Ui.dp(c, 32), -1);
        wlp.leftMargin = Ui.dp(c, 6);
        wlp.rightMargin = Ui.dp(c, 6);
        keys.addView(wheel, wlp);
        rightKey = key(c, "右", "鼠标右键");
        keys.addView(rightKey, Ui.lp(0, -1, 1));
        // The key band is 72dp high. The palm takes the rest of the body's height through weight 1
        // with height 0.
        body.addView(keys, Ui.lp(-1, Ui.dp(c, 72)));
        // 手掌区：拖动浮窗（见 bodyMove）
        palm = Ui.row(c);
        palm.setGravity(Gravity.CENTER);
        palm.setContentDescription("拖动虚拟鼠标");
        IconView grip = new IconView(c, "mouse");
        grip.setColor(Ui.alpha(Ui.TX, 0.7f));
        palm.addView(grip, Ui.lp(Ui.dp(c, 26), Ui.dp(c, 26)));
        LinearLayout.LayoutParams plp = Ui.lp(-1, 0, 1);
        plp.topMargin = Ui.dp(c, 6);
        body.addView(palm, plp);
        addView(body, new LayoutParams(bodyW, bodyH));
        // Starts hidden. Only applyBody shows it, once bodyOn is true and ghost is false.
        body.setVisibility(GONE);
        // Sets the initial idle backgrounds of both keys and the wheel.
        paintKeys();
    }

    void setClickFeedback(boolean enabled) {
        feedbackEnabled = enabled;
        // Clearing rippleAt also drops any ripple still fading.
        rippleAt = 0;
        invalidate();
    }

    // ===== 鼠标本体 =====

    private final LinearLayout body;
    private final LinearLayout keys;
    private final TextView leftKey, rightKey;
    private final View wheel;
    private final LinearLayout palm;
    private final int bodyW, bodyH;

    private static TextView key(Context c, String label, String desc) {
        TextView t = Ui.text(c, label, 20, Ui.TX);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setContentDescription(desc);
        return t;
    }

    /**
     * Tip at the origin, so dispatchDraw only has to translate to the tip. Every point scales with
     * u.
     */
    private void buildArrow(float u) {
        arrow.reset();
        arrow.moveTo(0, 0);
        arrow.lineTo(0, 17 * u);
        arrow.lineTo(4.4f * u, 13 * u);
        arrow.lineTo(7.4f * u, 19.6f * u);
        arrow.lineTo(10.2f * u, 18.3f * u);
        arrow.lineTo(7.3f * u, 11.9f * u);
        arrow.lineTo(12.6f * u, 11.9f * u);
        arrow.close();
    }

    void setHints(Consumer<String> h) {
        hints = h;
    }

    void setOnBodyMoved(Runnable r) {
        onBodyMoved = r;
    }

    void setHardMouse(HardMouse hm) {
        hardMouse = hm;
    }

    /** 浮窗可落位的范围（父坐标矩形） */
    void setArea(Rect r) {
        // Copies the rectangle and places the body at its stored fractions inside the new area.
        area.set(r);
        placeBody();
    }

    void enter() {
        // Adopts the remote cursor only when the screen knows it. Otherwise the last nx/ny stay.
        if (screen.cursorKnown()) {
            nx = ScreenView.clamp01(screen.remoteCursorX());
            ny = ScreenView.clamp01(screen.remoteCursorY());
        }
        placeBody();
        invalidate();
    }

    /** 箭头尖位置变化时重画 */
    private final ViewTreeObserver.OnPreDrawListener follow = () -> {
        // lastTipX/Y are the tip as last drawn in dispatchDraw. A redraw is requested only when
        // the mapped tip moved more than half a pixel. Returning true lets the frame draw.
        if (getVisibility() == VISIBLE) {
            float tx = tipX(), ty = tipY();
            if (Math.abs(tx - lastTipX) > 0.5f || Math.abs(ty - lastTipY) > 0.5f) invalidate();
        }
        return true;
    };

    void centerTip(boolean sendMove) {
        nx = 0.5f; ny = 0.5f;
        // Sends the centred position only when asked and not in ghost mode, and stamps sentAt so a
        // stale remote report cannot pull the tip back.
        if (sendMove && !ghost) { input.moveSoon(nx, ny); sentAt = SystemClock.uptimeMillis(); }
        invalidate();
    }
    float tipNx() { return nx; }
    float tipNy() { return ny; }

    void setBody(boolean on) {
        // Repeated calls with the same value do nothing, so no fade restarts.
        if (bodyOn == on) return;
        bodyOn = on;
        if (!on) releaseBody();        // 关闭时左键不能一直按着
        applyBody();
    }
    boolean bodyOn() { return bodyOn; }

    void setBodyPos(float fx, float fy) {
        bodyFx = ScreenView.clamp01(fx);
        bodyFy = ScreenView.clamp01(fy);
        placeBody();
    }
    float bodyFx() { return bodyFx; }
    float bodyFy() { return bodyFy; }

    void setGhost(boolean g) {
        // Entering ghost calls cancel, which releases a held left button and drops every finger's
        // role. Those fingers stay ignored until they lift.
        if (ghost == g) return;
        ghost = g;
        if (g) cancel();
        applyBody();
    }
    boolean ghost() { return ghost; }

    /**
     * The body is shown only when switched on and not in ghost mode. partAt, fadeBody and the
     * fade-out end action all test this.
     */
    private boolean bodyShown() { return bodyOn && !ghost; }

    private void applyBody() {
        // Cancels any running fade first, so a fade-in and a fade-out never fight over alpha.
        body.animate().cancel();
        if (bodyShown()) {
            body.setVisibility(VISIBLE);
            placeBody();
            body.setAlpha(0);
            body.animate().alpha(0.92f).setDuration(160).start();
        } else if (body.getVisibility() == VISIBLE) {
            // 淡出结束时再确认一次，期间重新显示则不隐藏
            body.animate().alpha(0).setDuration(140).withEndAction(
                    () -> { if (!bodyShown()) body.setVisibility(GONE); }).start();
        }
        invalidate();
    }

    private void placeBody() {
        if (getWidth() == 0 || area.isEmpty()) return;
        // Example: with area.left 100, width 1000 px and bodyW 400 px, bodyFx 0.86 gives bx = 100
        // + 0.86 × 600 = 616. When the body is wider than area, the free travel is 0 and bx stays
        // at area.left.
        float bx = area.left + bodyFx * Math.max(0, area.width() - bodyW);
        float by = area.top + bodyFy * Math.max(0, area.height() - bodyH);
        // Moves the view only when it is more than half a pixel off, to avoid churn from repeated
        // calls.
        if (Math.abs(body.getX() - bx) > 0.5f || Math.abs(body.getY() - by) > 0.5f) {
            body.setX(bx);
            body.setY(by);
        }
    }

    private void moveBody(float x, float y) {
        if (area.isEmpty()) return;
        // Inverse of placeBody. Free travel is at least 1 px, so the fractions below never divide
        // by zero.
        float w = Math.max(1, area.width() - bodyW), h = Math.max(1, area.height() - bodyH);
        x = Math.max(area.left, Math.min(area.left + w, x));
        y = Math.max(area.top, Math.min(area.top + h, y));
        body.setX(x);
        body.setY(y);
        // Stores the position as fractions so a later setArea or size change keeps the body at the
        // same relative spot.
        bodyFx = ScreenView.clamp01((x - area.left) / w);
        bodyFy = ScreenView.clamp01((y - area.top) / h);
    }

    void follow(float remoteX, float remoteY) {
        // Unlike remoteCursor, this always adopts the given position and skips only the redraw in
        // ghost mode.
        nx = ScreenView.clamp01(remoteX);
        ny = ScreenView.clamp01(remoteY);
        if (!ghost) invalidate();
    }

    /** 远端报告的指针位置：本地正在操作时不跟 */
    void remoteCursor(float remoteX, float remoteY) {
        // Remote reports are ignored while a pad finger, a body finger or a held left button is
        // active, so local motion is not overwritten.
        if (ghost || padA >= 0 || bodyPointer >= 0 || leftHeld) return;
        // 刚发出移动后的一段时间内忽略远端回报，避免旧位置把箭头拉回去
        if (SystemClock.uptimeMillis() - sentAt < 500) return;
        float rx = ScreenView.clamp01(remoteX), ry = ScreenView.clamp01(remoteY);
        // Compared at 65535 steps, so a report equal to the local position causes no redraw.
        if (Math.round(rx * 65535) == Math.round(nx * 65535)
                && Math.round(ry * 65535) == Math.round(ny * 65535)) return;
        nx = rx;
        ny = ry;
        invalidate();
    }

    /**
     * Full reset for ACTION_CANCEL, ghost mode and a fresh ACTION_DOWN with leftovers. Any held
     * left button is released before the flags clear.
     */
    void cancel() {
        rippleAt = 0;
        handler.removeCallbacks(keyLongPress);
        handler.removeCallbacks(padLongPress);
        stopFling();
        // Sends the release once whether the hold came from the body key or from a pad drag.
        if (leftHeld || padDrag) input.button(0, false);
        leftHeld = padDrag = padLong = false;
        bodyPointer = wheelPointer = padA = padB = -1;
        bodyPart = R_NONE;
        // Fingers still down become R_NONE and are ignored until they lift.
        Arrays.fill(roles, R_NONE);
        paintKeys();
        fadeBody();
        invalidate();
    }

    /** 只松本体上的手指（拖动指针继续） */
    private void releaseBody() {
        // Body-only counterpart of cancel, used when the body is switched off. Pad fingers keep
        // R_PAD and their pad state.
        handler.removeCallbacks(keyLongPress);
        stopFling();
        if (leftHeld) input.button(0, false);
        leftHeld = false;
        for (int i = 0; i < MAX_POINTERS; i++) if (roles[i] != R_PAD) roles[i] = R_NONE;
        bodyPointer = wheelPointer = -1;
        bodyPart = R_NONE;
        paintKeys();
    }

    // ===== 绘制 =====

    private float tipX() { return clampX(screen.fromRemoteX(nx)); }
    private float tipY() { return clampY(screen.fromRemoteY(ny)); }

    /** 把箭头尖钳在内容与可见区域的交集内 */
    private float clampX(float x) {
        // The tip is kept inside both the drawn content and the visible part of the screen. When
        // they do not overlap (hi < lo), the left bound wins.
        RectF cr = screen.contentRect();
        float lo = Math.max(screen.visibleLeft(), cr.left),
                hi = Math.min(getWidth() > 0 ? screen.visibleRight() - 1 : cr.right, cr.right);
        return hi < lo ? lo : Math.max(lo, Math.min(hi, x));
    }
    private float clampY(float y) {
        RectF cr = screen.contentRect();
        // The bottom bound is the smaller of this view's height and the screen's visible bottom,
        // minus one pixel.
        float lo = Math.max(0, cr.top),
                hi = Math.min(getHeight() > 0 ? Math.min(getHeight(), screen.visibleBottom()) - 1 : cr.bottom, cr.bottom);
        return hi < lo ? lo : Math.max(lo, Math.min(hi, y));
    }

    /** 当前指针图形的尺寸（px） */
    private float[] cursorSize() {
        // Only debugState reads this.
        ScreenView.CursorShape cs = screen.cursorShape();
        if (cs == null) return new float[]{arrowW, arrowH};
        float s = screen.cursorScale(cs, false);
        return new float[]{cs.bitmap.getWidth() * s, cs.bitmap.getHeight() * s};
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        // 箭头和信号环画在子视图之上
        super.dispatchDraw(c);
        // Children draw first, so the ring, ripple and cursor sit on top of the body. The tip
        // drawn here is what the pre-draw listener compares against.
        float tx = tipX(), ty = tipY();
        lastTipX = tx; lastTipY = ty;
        long dt = System.currentTimeMillis() - rippleAt;
        if (feedbackEnabled && !ghost && !screen.cursorHidden() && dt < 320) {
            // Ripple over 320 ms. At dt = 160, k = 0.5, so the radius is 8 + 8 = 16dp and alpha is
            // 0.425. postInvalidateOnAnimation keeps frames coming until it ends.
            float k = dt / 320f;
            ring.setColor(Ui.alpha(rippleColor, (1 - k) * 0.85f));
            c.drawCircle(rippleX, rippleY, Ui.dpf(getContext(), 8 + k * 16), ring);
            postInvalidateOnAnimation();
        }
        if (ghost || screen.cursorHidden()) return;
        // Only one ring is drawn. A held or dragging left button takes precedence over the
        // long-press ring.
        if (feedbackEnabled && (leftHeld || padDrag)) {
            ring.setColor(Ui.AC);
            c.drawCircle(tx, ty, Ui.dpf(getContext(), 11), ring);
        } else if (feedbackEnabled && padLong) {
            ring.setColor(Ui.AC2);
            c.drawCircle(tx, ty, Ui.dpf(getContext(), 11), ring);
        }
        ScreenView.CursorShape cs = screen.cursorShape();
        if (cs != null) {                  // 真实指针图形：按 hotspot 对齐
            float s = screen.cursorScale(cs, false);
            // Aligns the bitmap hotspot with the tip. With hotX 4 and scale 2, the bitmap's left
            // edge lands 8 px left of the tip.
            shapeDst.set(tx - cs.hotX * s, ty - cs.hotY * s,
                    tx + (cs.bitmap.getWidth() - cs.hotX) * s, ty + (cs.bitmap.getHeight() - cs.hotY) * s);
            c.drawBitmap(cs.bitmap, null, shapeDst, shapePaint);
        } else {                           // 矢量箭头：箭头尖在原点
            c.save();
            c.translate(tx, ty);
            c.drawPath(arrow, arrowFill);
            c.drawPath(arrow, arrowLine);
            c.restore();
        }
    }

    private void showRipple(int color) {
        if (!feedbackEnabled) return;
        rippleX = tipX();
        rippleY = tipY();
        rippleColor = color;
        rippleAt = System.currentTimeMillis();
        invalidate();
    }

    // ===== 拖动手势共用 =====

    /** 速度（dp/s）平滑：间隔过长或没有上次速度时直接取瞬时值 */
    private float smooth(float prev, float dx, float dy, long dt) {
        // dt is floored at 4 ms. Example: 6 px in 30 ms at density 2 is 3dp, or 100 dp/s. With a
        // previous 200, the result is 200 + (100 − 200) × 0.5 = 150. A gap over 120 ms or no
        // previous speed takes 100 directly.
        dt  = Math.max(4, dt);
        float v = (float) Math.hypot(dx, dy) / density * 1000 / dt;
        return dt > 120 || prev <= 0 ? v : prev + (v - prev) * Math.min(1, dt / 60f);
    }

    private void drag(float dx, float dy, float v) {
        // With the cursor hidden, raw pixel motion scaled by Input.lookPerPixel goes out as
        // relative movement. No gain is applied and nx/ny are not changed.
        if (screen.cursorHidden()) {                     // 指针隐藏：发相对位移
            float s = Input.lookPerPixel(getContext());
            input.moveBySoon(dx * s, dy * s);
            return;
        }
        float g = gain(v);
        moveTip(tipX() + dx * g, tipY() + dy * g);
    }

    /** 把箭头尖移到 (x,y)：越过可见边缘时先平移画面，再钳位并发送 */
    private void moveTip(float x, float y) {
        if (screen.pannable()) {
            RectF cr = screen.contentRect();
            float hi = Math.min(getHeight(), screen.visibleBottom()),
                    eL = screen.visibleLeft(), eR = screen.visibleRight();
            float px, py;
            // Pans by the overshoot, capped by how much content lies beyond that edge. Example:
            // with eL 0, x = −10 and cr.left = −4, the pan is 4 px right. The clamp then keeps the
            // tip inside.
            if (x < eL && cr.left < eL) px = Math.min(eL - x, eL - cr.left);
            else if (x > eR - 1 && cr.right > eR) px = -Math.min(x - (eR - 1), cr.right - eR);
            else px = 0;
            if (y < 0 && cr.top < 0) py = Math.min(-y, -cr.top);
            else if (y > hi - 1 && cr.bottom > hi) py = -Math.min(y - (hi - 1), cr.bottom - hi);
            else py = 0;
            if (px != 0 || py != 0) screen.panBy(px, py);
        }
        x = clampX(x);
        y = clampY(y);
        // nx/ny are updated even when nothing is sent, so the drawn tip follows sub-step motion.
        float rx = screen.toRemoteX(x), ry = screen.toRemoteY(y);
        // 量化后位置没变就不发
        if (Math.round(rx * 65535) != Math.round(nx * 65535)
                || Math.round(ry * 65535) != Math.round(ny * 65535)) {
            input.moveSoon(rx, ry);
            sentAt = SystemClock.uptimeMillis();
        }
        nx = rx;
        ny = ry;
        invalidate();
    }

    private void click(int button) {
        // With the cursor hidden, the click goes wherever the remote cursor already is. Otherwise
        // it targets nx/ny. Button 1 is right, 0 is left.
        if (screen.cursorHidden()) input.clickHere(button);
        else input.click(nx, ny, button, 1);
        sentAt = SystemClock.uptimeMillis();
        showRipple(button == 1 ? Ui.AC2 : Ui.AC);     // 右键 AC2，左键 AC
    }

    private void holdLeft() {
        // Moves to the tip first so the press lands where the arrow is drawn. It is skipped when
        // the cursor is hidden.
        if (!screen.cursorHidden()) input.move(nx, ny);
        input.button(0, true);
        sentAt = SystemClock.uptimeMillis();
    }

    /** 按下点落在本体的哪个部件上；本体不可见或不在本体上 = R_PAD */
    private int partAt(float rx, float ry) {
        // Coordinates are in this view's space. The fixed bodyW/bodyH are used, and anything
        // inside the body but outside the key band counts as palm.
        if (!bodyShown() || body.getVisibility() != VISIBLE) return R_PAD;
        float x = rx - body.getX(), y = ry - body.getY();
        if (x < 0 || y < 0 || x >= bodyW || y >= bodyH) return R_PAD;
        float ky = y - keys.getTop();
        if (ky < 0 || ky >= keys.getHeight()) return R_PALM;       // 键带之外都是手掌区
        float hit = Ui.dpf(getContext(), 6);                       // 滚轮左右各放宽 6dp
        x -= keys.getLeft();
        // Example: with the wheel at 80–112 px inside the key row and a 12 px hit margin, x = 70
        // is wheel and x = 60 is left key.
        if (x >= wheel.getLeft() - hit && x < wheel.getRight() + hit) return R_WHEEL;
        return x < wheel.getLeft() ? R_LEFT : R_RIGHT;
    }

    // ===== 多点触摸路由 =====

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch is taken before the keys, wheel and palm views see it. Parts are resolved
        // only through partAt.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A physical mouse skips the touch routing and is handled by HardMouse.
        if (hardMouse != null && HardMouse.isMouse(event)) return hardMouse.onTouch(event);
        long when = event.getEventTime();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Arrays.fill(roles, R_NONE);
                // A new gesture starting while fingers still hold roles, for example after a
                // missed up, first releases buttons and clears state through cancel.
                if (bodyPointer >= 0 || wheelPointer >= 0 || padA >= 0) cancel();
                pointerDown(event, 0, when);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown(event, event.getActionIndex(), when);
                break;
            case MotionEvent.ACTION_MOVE: {
                pointersMove(event, when);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                pointerUp(event, event.getActionIndex(), when);
                break;
            case MotionEvent.ACTION_UP:
                pointerUp(event, event.getActionIndex(), when);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
        }
        return true;
    }

    private void pointerDown(MotionEvent event, int idx, long when) {
        int id = event.getPointerId(idx);
        if (id < 0 || id >= MAX_POINTERS) return;
        float rx = event.getX(idx), ry = event.getY(idx);
        // In ghost mode the finger gets R_NONE and stays inert until it lifts.
        int part = ghost ? R_NONE : partAt(rx, ry);
        int newRole = R_NONE;
        switch (part) {
            case R_PAD:
                if (padA < 0) {
                    padA = id;
                    newRole = R_PAD;
                    padDown(rx, ry, when);
                } else if (padB < 0) {
                    padB = id;
                    newRole = R_PAD;
                    startTwo(event, when);
                }
                break;
            case R_LEFT: case R_RIGHT: case R_PALM:
                if (bodyPointer >= 0) break;                      // 本体已有手指
                newRole = part;
                bodyDown(part, id, rx, ry, when);
                break;
            case R_WHEEL:
                if (wheelPointer >= 0) break;
                newRole = part;
                wheelDown(id, ry, when);
                break;
        }
        // Written even when no handler accepted the finger, so a stale role from an earlier use of
        // this id is cleared.
        roles[id] = newRole;
    }

    private void pointersMove(MotionEvent event, long when) {
        // Runs once per event before the loop. padA's move is then skipped while padB is down.
        if (padA >= 0 && padB >= 0) moveTwo(event);
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            if (id < 0 || id >= MAX_POINTERS) continue;
            float rx = event.getX(i), ry = event.getY(i);
            switch (roles[id]) {
                case R_PAD:
                    if (id != padA || padB >= 0) break;           // 双指时由 moveTwo 处理
                    padMove(rx, ry, when);
                    break;
                case R_LEFT: case R_RIGHT: case R_PALM:
                    if (id != bodyPointer) break;
                    bodyMove(rx, ry, when);
                    break;
                case R_WHEEL:
                    if (id != wheelPointer) break;
                    wheelMove(ry, when);
                    break;
            }
        }
    }

    private void pointerUp(MotionEvent event, int idx, long when) {
        int id = event.getPointerId(idx);
        if (id < 0 || id >= MAX_POINTERS) return;
        int role = roles[id];
        // The role is cleared before dispatch. A finger whose role was R_NONE does nothing on
        // lift.
        roles[id] = R_NONE;
        switch (role) {
            case R_PAD:
                // Either finger lifting ends the two-finger gesture. The other finger is demoted
                // to R_NONE, so it cannot start a single-finger drag or click.
                if (padB >= 0 && (id == padA || id == padB)) {
                    endTwo(when);
                    // 双指结束后留下的那根手指不再参与，须抬起重按
                    int keep = (id == padA ? padB : padA);
                    if (keep >= 0 && keep < MAX_POINTERS) roles[keep] = R_NONE;
                    padA = padB = -1;
                } else if (id == padA) {
                    padUp(when);
                    padA = -1;
                }
                break;
            case R_LEFT: case R_RIGHT: case R_PALM:
                if (id == bodyPointer) bodyUp();
                break;
            case R_WHEEL:
                if (id == wheelPointer) wheelUp(when);
                break;
        }
    }

    // ===== 单指：原地松手=左键，长按松手=右键，点按后紧接拖动或长按后拖动=左键拖动 =====

    private final Runnable padLongPress = this::onPadLongPress;

    private void padDown(float x, float y, long when) {
        padLastX = padDownX = x;
        padLastY = padDownY = y;
        padLastAt = padDownAt = when;
        padSpeed = 0;
        padMoved = padLong = padDrag = false;
        // Example: a left click at 1000 ms and a press at 1200 ms give padArmed true. A press
        // while the body's left button is held never arms.
        padArmed = !leftHeld && when - lastTapAt < TAP_DRAG_MS;
        input.dropFraction();
        // No long-press is scheduled with a hidden cursor or a held left button, so those presses
        // can only click or move.
        if (!screen.cursorHidden() && !leftHeld)
            handler.postAtTime(padLongPress, when + longPressMs);
    }

    private void onPadLongPress() {
        // Fires only if the single pad finger is still down, unmoved and not under a held button.
        // It only sets padLong, and the release or the move decides right click or drag.
        if (padA < 0 || padB >= 0 || padMoved || leftHeld) return;
        padLong = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
        if (hints != null) hints.accept("long");
    }

    private void padMove(float x, float y, long when) {
        if (!padMoved) {
            float moved = (float) Math.hypot(x - padDownX, y - padDownY);
            if (moved < padSlop) return;
            padMoved = true;
            handler.removeCallbacks(padLongPress);
            // 起点放在阈值圆周上，避免越过阈值的那一下产生跳跃
            padLastX = padDownX + (x - padDownX) * padSlop / moved;
            padLastY = padDownY + (y - padDownY) * padSlop / moved;
            // A long-press or an armed tap turns the first real move into a left-button drag. The
            // long-press already vibrated, so only the armed case buzzes here.
            if ((padLong || padArmed) && !leftHeld && !screen.cursorHidden()) {
                holdLeft();
                padDrag = true;
                if (!padLong) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (hints != null) hints.accept("padDrag");
            }
            // padLong is cleared on any move, so a long-press that then moves never becomes a
            // right click.
            padLong = false;
            invalidate();
        }
        float dx = x - padLastX, dy = y - padLastY;
        padSpeed = smooth(padSpeed, dx, dy, when - padLastAt);
        padLastX = x;
        padLastY = y;
        padLastAt = when;
        drag(dx, dy, padSpeed);
    }

    private void padUp(long when) {
        handler.removeCallbacks(padLongPress);
        // Pending moves are sent before any button change, so the release or click happens at the
        // final position.
        input.flush();
        if (padDrag) {
            input.button(0, false);
            padDrag = false;
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            invalidate();
            return;
        }
        // A moved finger never clicks. A long-pressed, unmoved finger right-clicks.
        if (padMoved) return;
        if (padLong) {                              // 长按+松手＝右键
            padLong = false;
            click(1);
            return;
        }
        // A slow press without padLong gives nothing. This happens when no long-press was
        // scheduled or it returned early, for example with the cursor hidden.
        if (when - padDownAt > longPressMs) return;
        if (leftHeld) return;
        click(0);
        // Only a left click records lastTapAt, so only that can arm a following tap-drag.
        lastTapAt = when;
    }

    // ===== 双指：点按=右键，滑动=滚动，捏合=缩放 =====

    private int indexOf(MotionEvent e, int id) {
        // Returns −1 for an unset id. Otherwise the event's index for that id, as reported by
        // findPointerIndex.
        return id < 0 ? -1 : e.findPointerIndex(id);
    }

    private void startTwo(MotionEvent event, long when) {
        handler.removeCallbacks(padLongPress);
        input.flush();
        // A second finger during a tap-drag or long-press ends it. The left button is released
        // before two-finger handling starts.
        if (padDrag) {                              // 拖动中又落一指：先松开左键
            input.button(0, false);
            padDrag = false;
        }
        padLong = false;
        int ia = indexOf(event, padA), ib = indexOf(event, padB);
        if (ia < 0 || ib < 0) return;
        gesture = 0;
        twoMoved = false;
        twoDownAt = when;
        startSpan = span(event, ia, ib);
        startZoom = screen.zoom();
        lastCx = startCx = (event.getX(ia) + event.getX(ib)) / 2;
        lastCy = startCy = (event.getY(ia) + event.getY(ib)) / 2;
        scrollAccX = scrollAccY = 0;
        invalidate();
    }

    private static float span(MotionEvent e, int ia, int ib) {
        return (float) Math.hypot(e.getX(ia) - e.getX(ib), e.getY(ia) - e.getY(ib));
    }

    private void moveTwo(MotionEvent event) {
        int ia = indexOf(event, padA), ib = indexOf(event, padB);
        if (ia < 0 || ib < 0) return;
        float cx = (event.getX(ia) + event.getX(ib)) / 2, cy = (event.getY(ia) + event.getY(ib)) / 2;
        float span = span(event, ia, ib);
        if (gesture == 0) {
            // Until a gesture is chosen, TouchMouse.decideTwo compares the span change and
            // centroid travel against slop, returning 0 undecided, 1 scroll or 2 zoom.
            gesture = TouchMouse.decideTwo(Math.abs(span - startSpan),
                    (float) Math.hypot(cx - startCx, cy - startCy), slop);
            if (gesture != 0) twoMoved = true;   // 已判定手势就不再算点按
            if (gesture == 2) {
                // Zoom restarts its baseline at the moment it is chosen, so the pre-slop span
                // change does not jump the zoom.
                startSpan = span;
                startZoom = screen.zoom();
            } else if (gesture == 1 && !screen.cursorHidden()) {
                // Before the first scroll step, the remote cursor is moved to the tip so wheel
                // events act under the drawn arrow.
                input.move(nx, ny);
                sentAt = SystemClock.uptimeMillis();
            }
        }
        if (gesture == 1) scroll(cx - lastCx, cy - lastCy);
        else if (gesture == 2) {
            // Example: with startZoom 1, startSpan 200 px and span 300 px, the zoom is 1.5. The
            // floor of 1 keeps a zero start span from dividing by zero.
            screen.zoomTo(startZoom * span / Math.max(1, startSpan), cx, cy);
            screen.panBy(cx - lastCx, cy - lastCy);     // 缩放同时跟随平移
            invalidate();
        }
        lastCx = cx;
        lastCy = cy;
    }

    private void endTwo(long when) {
        // A right click needs two fingers that never settled on a gesture and lifted within 520
        // ms.
        if (!twoMoved && when - twoDownAt < TAP_MS * 2) click(1);     // 双指点按＝右键
        // A pinch ending between 1.0 and 1.08 snaps back to 1.
        if (gesture == 2 && screen.zoom() < 1.08f
                && screen.zoom() > 1.0f) screen.resetZoom();   // 接近 1 倍时吸回原大小
        gesture = 0;
        invalidate();
    }

    /** 双指滑动换算成滚轮量，满 120 发一次 */
    private void scroll(float dx, float dy) {
        ViewSession s = screen.session();
        RectF cr = screen.contentRect();
        // kh and kw convert view pixels into remote pixels. Without a session, 1080 and 1920 are
        // used.
        float kh = (s == null ? 1080f : s.screenHeight()) / Math.max(1, cr.height());
        float kw = (s == null ? 1920f : s.screenWidth()) / Math.max(1, cr.width());
        ViewSession.Display d = s == null ? null : s.display();
        float scale = (d != null && d.scale > 0 ? d.scale : 125) * 100f / 100f;
        // Example: with dy 30 px, kh 2 and scale 125, each step adds 57.6. The third step reaches
        // 172.8, sends 120 and keeps 52.8. Truncation rounds toward zero, so small moves back and
        // forth send nothing.
        scrollAccY += dy * kh / scale * 120f;     // 手指下移 → 滚轮正向
        // Horizontal scrolling uses the opposite sign to the finger's x motion.
        scrollAccX += -dx * kw / scale * 120f;
        int vy = (int) (scrollAccY / 120) * 120;
        int hx = (int) (scrollAccX / 120) * 120;
        if (vy != 0) {
            input.wheel(vy);
            scrollAccY -= vy;
        }
        if (hx != 0) {
            input.hwheel(hx);
            scrollAccX -= hx;
        }
    }

    // ===== 本体：左右键、手掌区 =====

    private void onKeyLongPress() {
        // 左键长按＝按住左键，之后移动手指即拖动
        if (bodyPart != R_LEFT || bodyPointer < 0 || bodyMoved) return;
        // Only an unmoved finger still on the left key reaches here. From then on its moves drag
        // the pointer with the button down.
        leftHeld = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        holdLeft();
        paintKeys();
        invalidate();
        if (hints != null) hints.accept("mouseHold");
    }

    private void bodyDown(int part, int id, float x, float y, long when) {
        bodyPointer = id;
        bodyPart = part;
        bodyLastX = bodyDownX = x;
        bodyLastY = bodyDownY = y;
        bodyLastAt = when;
        bodySpeed = 0;
        bodyMoved = leftHeld = false;
        input.dropFraction();
        // Only the left key can turn into a hold. The right key and the palm only click or move
        // the body.
        if (part == R_LEFT) handler.postAtTime(keyLongPress, when + longPressMs);
        paintKeys();
    }

    private void bodyMove(float x, float y, long when) {
        if (!bodyMoved) {
            // The palm reacts after 3dp. Keys need 8dp, so a slightly shaky key press still
            // clicks.
            float limit = bodyPart == R_PALM ? palmSlop : slop;
            float moved = (float) Math.hypot(x - bodyDownX, y - bodyDownY);
            if (moved < limit) return;
            bodyMoved = true;
            if (!leftHeld) handler.removeCallbacks(keyLongPress);
            // As in padMove, tracking resumes on the threshold circle, so the body does not jump
            // by the slop.
            bodyLastX = bodyDownX + (x - bodyDownX) * limit / moved;
            bodyLastY = bodyDownY + (y - bodyDownY) * limit / moved;
            // Once moved, the body fades to 0.5 and the key loses its pressed look.
            fadeBody();
            paintKeys();
        }
        float dx = x - bodyLastX, dy = y - bodyLastY;
        bodySpeed = smooth(bodySpeed, dx, dy, when - bodyLastAt);
        bodyLastX = x;
        bodyLastY = y;
        bodyLastAt = when;
        if (leftHeld) drag(dx, dy, bodySpeed);       // 按住左键：拖动指针
        else moveBody(body.getX() + dx, body.getY() + dy);    // 否则拖动浮窗
    }

    private void bodyUp() {
        handler.removeCallbacks(keyLongPress);
        boolean wasHeld = leftHeld;
        // Order on release: a held button is released after flushing moves. Otherwise a moved
        // finger or the palm does not click, and an unmoved key press clicks left or right.
        if (leftHeld) {
            input.flush();
            input.button(0, false);
            leftHeld = false;
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else if (bodyMoved || bodyPart == R_PALM) {    // 拖开浮窗或点手掌区：不点击
            if (bodyMoved && onBodyMoved != null) onBodyMoved.run();
        } else {
            click(bodyPart == R_LEFT ? 0 : 1);
        }
        bodyPointer = -1;
        bodyPart = R_NONE;
        paintKeys();
        fadeBody();
        if (wasHeld) invalidate();
    }

    private void paintKeys() {
        Context c = getContext();
        float r = Ui.dpf(c, 11);
        // The pressed look lasts only until the finger moves. The left key shows state 2 with
        // "拖动中" while held.
        boolean press = bodyPointer >= 0 && !bodyMoved;
        paintKey(leftKey, leftHeld ? 2 : (press && bodyPart == R_LEFT) ? 1 : 0, r);
        leftKey.setText(leftHeld ? "拖动中" : "左");
        leftKey.setTextSize(leftHeld ? 15 : 20);
        paintKey(rightKey, press && bodyPart == R_RIGHT ? 1 : 0, r);
        // The wheel is highlighted while a finger is on it or a fling runs.
        boolean spin = wheelPointer >= 0 || flingV != 0;
        wheel.setBackground(Ui.rounded(Ui.alpha(spin ? Ui.AC : Ui.FILL, spin ? 0.35f : 0.12f),
                Ui.alpha(Ui.LINE, 0.25f), Ui.dpf(c, 12), Ui.dp(c, 1)));
    }

    /** state：0 常态，1 按下，2 按住 */
    private static void paintKey(TextView t, int state, float r) {
        if (state == 2) {
            t.setTextColor(Ui.ON_AC);
            t.setBackground(Ui.gradient(Ui.AC_GRAD, r));
        } else {
            t.setTextColor(Ui.TX);
            t.setBackground(Ui.rounded(Ui.alpha(state == 1 ? Ui.AC : Ui.FILL, state == 1 ? 0.35f : 0.14f),
                    Ui.alpha(Ui.LINE, 0.3f), r, 1));
        }
    }

    /** 拖动浮窗时半透明 */
    private void fadeBody() {
        // Alpha is 0.5 while a body finger has moved, otherwise 0.92. The fade restarts only when
        // the target differs by 0.01 or more.
        if (!bodyShown()) return;
        float alpha = bodyPointer >= 0 && bodyMoved ? 0.5f : 0.92f;
        if (Math.abs(body.getAlpha() - alpha) < 0.01f) return;
        body.animate().cancel();
        body.animate().alpha(alpha).setDuration(120).start();
    }

    // ===== 滚轮 =====

    private void wheelDown(int id, float y, long when) {
        // Touching the wheel stops a running fling at once.
        stopFling();
        wheelPointer = id;
        wheelLastY = y;
        wheelLastAt = when;
        wheelSpeed = 0;
        wheelAcc = 0;
        paintKeys();
    }

    private void wheelMove(float y, long when) {
        // dy is positive when the finger moves up.
        float dy = wheelLastY - y;                  // 手指上滑为正
        long dt = Math.max(1, when - wheelLastAt);
        wheelLastY = y;
        wheelLastAt = when;
        float v = dy / density * 1000 / dt;
        // Speed is smoothed by 40% toward the new sample when moves arrive within 120 ms. After a
        // longer pause the raw value is used.
        if (dt <= 120) v = wheelSpeed + (v - wheelSpeed) * 0.4f;
        wheelSpeed = v;
        // Example: 24dp of slow travel is one notch, or one 120 event. At 1250 dp/s the gain is 2,
        // so the same travel gives two events.
        roll(dy / notch * wheelGain(Math.abs(v)));
    }

    private void wheelUp(long when) {
        wheelPointer = -1;
        // Flings only after a fast flick, over 700 dp/s, whose last move came within 60 ms of the
        // lift.
        if (Math.abs(wheelSpeed) > 700 && when - wheelLastAt < 60) startFling(wheelSpeed);
        paintKeys();
    }

    /** 滚轮速度增益：慢时 1 倍，快时最多 3 倍 */
    private static float wheelGain(float absSpeed) {
        // Linear between 500 and 2000 dp/s. 1250 dp/s gives 1 + 750 × 2 / 1500 = 2.
        if (absSpeed <= 500) return 1f;
        if (absSpeed >= 2000) return 3f;
        return 1f + (absSpeed - 500) * 2f / 1500;
    }

    private void roll(float delta) {
        // Whole notches are sent one at a time, and the fractional remainder carries to the next
        // call in either direction.
        wheelAcc += delta;
        while (wheelAcc >= 1) {
            input.wheel(120);
            wheelAcc -= 1;
            tick();
        }
        while (wheelAcc <= -1) {
            input.wheel(-120);
            wheelAcc += 1;
            tick();
        }
    }

    private void tick() {
        long now = SystemClock.uptimeMillis();
        // Haptic ticks come at most once per 35 ms, however many notches one call sends.
        if (now - lastTickAt < 35) return;           // 振动节流
        lastTickAt = now;
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    private void startFling(float v) {
        // Capped at ±6000 dp/s. A frame callback is posted once and reposted by flingFrame itself.
        flingV = Math.max(-6000, Math.min(6000, v));
        flingAt = SystemClock.uptimeMillis();
        Choreographer.getInstance().postFrameCallback(flingFrame);
        paintKeys();
    }

    private void stopFling() {
        if (flingV == 0) return;
        flingV = 0;
        Choreographer.getInstance().removeFrameCallback(flingFrame);
        paintKeys();
    }

    private final Choreographer.FrameCallback flingFrame = t -> {
        if (flingV == 0) return;
        long now = SystemClock.uptimeMillis();
        // Frame gap capped at 50 ms, so a stalled frame cannot dump a burst of notches. Example:
        // at 700 dp/s and 16 ms, 11.2dp becomes about 0.47 notch.
        float dt = Math.min(0.05f, (now - flingAt) / 1000f);
        flingAt = now;
        roll(flingV * dt * MousePad.this.density / MousePad.this.notch);
        // Time constant 0.35 s, so speed falls to about 37% after 0.35 s. The fling stops below 90
        // dp/s.
        flingV *= (float) Math.exp(-dt / 0.35f);    // 指数衰减
        if (Math.abs(flingV) < 90) stopFling();
        else Choreographer.getInstance().postFrameCallback(MousePad.this.flingFrame);
    };

    // ===== 实体鼠标 =====

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // HardMouse gets the hover event first. The default handling runs only when it is absent
        // or returns false.
        return hardMouse != null && hardMouse.onHover(event) || super.onHoverEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return hardMouse != null && hardMouse.onGeneric(event) || super.onGenericMotionEvent(event);
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        PointerIcon icon = hardMouse == null ? null : hardMouse.pointerIcon(event, pointerIndex);
        // Falls back to the default pointer icon when HardMouse has none for this event.
        return icon == null ? super.onResolvePointerIcon(event, pointerIndex) : icon;
    }

    // ===== 调试 =====

    JSONObject debugState() throws JSONException {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        JSONObject o = new JSONObject();
        o.put("longPressMs", longPressMs);
        // Positions are in screen pixels, using this view's on-screen origin. tipRemote is in
        // 65535 steps, as in the send comparisons.
        o.put("tip", new JSONArray().put(Math.round(loc[0] + tipX())).put(Math.round(loc[1] + tipY())));
        o.put("tipRemote", new JSONArray().put(Math.round(nx * 65535)).put(Math.round(ny * 65535)));
        o.put("bodyOn", bodyOn);
        boolean shown = bodyShown() && body.getVisibility() == VISIBLE;
        o.put("bodyShown", shown);
        if (shown) {
            // The body is reported as left, top, right and bottom using the fixed bodyW/bodyH.
            o.put("body", new JSONArray().put(Math.round(loc[0] + body.getX())).put(Math.round(loc[1] + body.getY()))
                    .put(Math.round(loc[0] + body.getX() + bodyW)).put(Math.round(loc[1] + body.getY() + bodyH)));
            o.put("left", center(leftKey));
            o.put("right", center(rightKey));
            o.put("wheel", center(wheel));
            o.put("palm", center(palm));
        }
        o.put("held", leftHeld);
        o.put("drag", padDrag);
        o.put("padLong", padLong);
        o.put("feedback", feedbackEnabled);
        o.put("rippleColor", rippleColor);
        o.put("pad", padA);
        o.put("sentAgo", SystemClock.uptimeMillis() - sentAt);
        float[] size = cursorSize();
        o.put("cursor", new JSONArray().put(Math.round(size[0])).put(Math.round(size[1])));
        o.put("cursorShape", screen.cursorShape() != null);
        o.put("ghost", ghost);
        o.put("bodyAlpha", Math.round(body.getAlpha() * 100) / 100.0);
        o.put("fling", flingV != 0);
        return o;
    }

    private static JSONArray center(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // Screen-pixel centre of the view, with integer division of its size.
        return new JSONArray().put(loc[0] + v.getWidth() / 2).put(loc[1] + v.getHeight() / 2);
    }

    /** 指针加速：速度（dp/s）→ 增益，0.5 到 2.4 倍 */
    static float gain(float v) {
        // Piecewise-linear. 120 dp/s gives 0.5 + 80 × 0.5 / 160 = 0.75, and 1050 dp/s gives 1 +
        // 550 × 1.4 / 1100 = 1.7. It is flat at 1 between 200 and 500.
        if (v <= 40) return 0.5f;
        if (v <= 200) return 0.5f + (v - 40) * 0.5f / 160;
        if (v <= 500) return 1f;
        if (v <= 1600) return 1f + (v - 500) * 1.4f / 1100;
        return 2.4f;
    }

    /** 滚轮条：四道横纹 */
    private static final class WheelStrip extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

        WheelStrip(Context c) {
            super(c);
            line.setColor(Ui.alpha(Ui.TX, 0.55f));
            line.setStrokeWidth(Ui.dpf(c, 1.5f));
            line.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Four lines at 1/5 to 4/5 of the height, inset 30% of the width on each side.
            float w = getWidth(), h = getHeight(), inset = 0.3f * w;
            for (int i = 1; i <= 4; i++) {
                float y = i * h / 5;
                canvas.drawLine(inset, y, w - inset, y, line);
            }
        }
    }

}
