/*
 * Turns Android mouse and touchpad input into calls on Input: absolute or relative moves, presses
 * and releases of remote buttons 0–4, and wheel ticks. Hover, generic motion, touch,
 * captured-pointer and mouse back/forward key events all pass through track or onCaptured into
 * buttons, which compares each event with the held and seen masks and keyBindings so every remote
 * press gets exactly one release. A back key that can't be placed is held for BACK_WAIT_MS on the
 * main-looper handler until its key up, a pointer BACK bit or the timer decides it. While the
 * remote cursor is hidden, pointer capture is requested on the view given to setCaptureView; the
 * owner must pass capture changes to onCaptureChanged, and a 60 ms watch drops capture once the
 * cursor shows.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class HardMouse {

    /**
     * canForward gates every entry point. onMouseAt gets remote coordinates after each absolute
     * move, and onMouseActive is called only when the active flag flips.
     */
    interface Host {
        boolean canForward();

        void onMouseAt(float x, float y);

        void onMouseActive(boolean active);

        void hint(String reason);
    }

    /**
     * Longest time from finger down to up that padUp still turns into a click, and only for a
     * legacy stream that never passed padSlop.
     */
    private static final long PAD_TAP_MS = 400;
    /** 鼠标返回键“点一下还是按住”的判定窗口。 */
    private static final long BACK_WAIT_MS = 40;

    /**
     * Manufacturer and brand are joined and lowercased with Locale.ROOT, so the substring match
     * doesn't depend on the device language. It runs once, into COLOR_OS_FAMILY.
     */
    private static boolean isColorOsFamily() {
        String vendor = (android.os.Build.MANUFACTURER + " " + android.os.Build.BRAND)
                .toLowerCase(java.util.Locale.ROOT);
        return vendor.contains("oneplus") || vendor.contains("oppo") || vendor.contains("realme");
    }

    private static final boolean COLOR_OS_FAMILY = isColorOsFamily();

    /** MotionEvent 按钮位 → 对方按钮序号。 */
    private static final int[][] BUTTONS = {
            {MotionEvent.BUTTON_PRIMARY, 0},
            {MotionEvent.BUTTON_SECONDARY, 1},
            {MotionEvent.BUTTON_TERTIARY, 2},
            {MotionEvent.BUTTON_BACK, 3},
            {MotionEvent.BUTTON_FORWARD, 4},
    };

    private final Context context;
    private final ScreenView screen;
    private final Input input;
    private final Host host;
    /**
     * Touch slop in pixels. A pad gesture that moves further than this from its down point becomes
     * a scroll and can no longer be a tap.
     */
    private final float padSlop;

    /**
     * backDecide is posted through this handler, and cancelBack removes it from this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True from an ambiguous BACK key down until its key up, the BACK_WAIT_MS timeout, or a
     * pointer event that carries BUTTON_BACK.
     */
    private boolean backPending;

    /**
     * 收到过真正的副键事件就亮这个：此后不再把后退键/返回键推断成副键或主键。
     */
    private boolean seenSecondary;
    /**
     * 返回键待定期间指针事件已带上后退键位：这次按键的抬起直接吞掉。
     */
    private boolean backSwallowed;

    private View captureView;
    private boolean captured;
    private boolean active;
    /**
     * Set by suspendCapture so askCapture stops asking again. The next touch ACTION_DOWN clears
     * it.
     */
    private boolean captureSuspended;

    /** 捕获期间对方光标开始显示的时刻，0 表示仍隐藏。 */
    private long shownSince;

    /**
     * Checks every 60 ms while captured. It stops rescheduling once captured is false, and
     * releaseCapture also removes it.
     */
    private final Runnable captureWatch = new Runnable() {
        @Override
        public void run() {
            if (!captured || captureView == null) return;
            if (stillWanted()) {
                captureView.postDelayed(this, 60);
            } else {
                releaseCapture();
            }
        }
    };

    /** 等待期过了返回键仍按着：当作按住，发出按下。 */
    private final Runnable backDecide = new Runnable() {
        @Override
        public void run() {
            if (!backPending) return;
            backPending = false;
            // Recording binding 1 here lets the later key up find and release it through
            // keyButtons.remove.
            keyButtons.put(KeyEvent.KEYCODE_BACK, 1);
            input.button(1, true);
            statButtons++;
        }
    };

    /**
     * Key code to the remote button a key press holds down. It is used to release on key up, and
     * buttons() reads it to strip pointer bits the key already covers: back mapped to 1 or 3,
     * forward mapped to 4.
     */
    private final Map<Integer, Integer> keyButtons = new HashMap<>();
    /** 已向对方发出按下的按钮（MotionEvent 掩码）。 */
    private int held;
    /** 上次看到的按钮状态（MotionEvent 掩码）。 */
    private int seen;
    /** 按下时 buttonState 为 0：按主键按住处理。 */
    private boolean assumedPrimary;
    /** 手指工具、无按钮的按下：按触控板手势处理。 */
    private boolean padStream;
    /**
     * Before API 29 the classification is forced to 0, which equals CLASSIFICATION_NONE, so every
     * finger stream there is legacy and scrollable.
     */
    private boolean padLegacy;
    private boolean padScrollable;
    private boolean padScrolling;
    /**
     * Once any button shows up in a pad stream, the rest of that stream is handled as plain
     * tracking.
     */
    private boolean padButtons;
    private float padDownX;
    private float padDownY;
    private float padLastX;
    private float padLastY;
    private long padDownAt;
    /**
     * Fractional wheel remainders, carried between calls to wheel(). padUp clears them so a
     * leftover fraction doesn't leak into the next gesture.
     */
    private float wheelAcc;
    private float hwheelAcc;

    private float lastX;
    private float lastY;
    /**
     * Cleared on hover exit, release and capture changes so the next event sets a new base and
     * doesn't send one large relative jump.
     */
    private boolean haveLast;

    /** 按形状和缩放缓存的指针图标。 */
    private final Map<Long, PointerIcon> icons = new HashMap<>();
    /** 交付量统计，见 debugState。 */
    private int statMoves;
    private int statButtons;
    private int statWheel;

    HardMouse(Context context, ScreenView screen, Input input, Host host) {
        this.context = context;
        this.screen = screen;
        this.input = input;
        this.host = host;
        this.padSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setCaptureView(View view) {
        captureView = view;
    }

    /**
     * Checks only pointer 0's tool type, or else the event source.
     */
    static boolean isMouse(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
                || event.isFromSource(InputDevice.SOURCE_MOUSE);
    }

    boolean active() {
        return active;
    }

    boolean captured() {
        return captured;
    }

    /**
     * Calling it again has no effect, so the host hears only the inactive-to-active change.
     */
    private void use() {
        if (active) return;
        active = true;
        host.onMouseActive(true);
    }

    /**
     * Finger input takes over. Every remote button this class pressed is released and capture is
     * dropped so nothing stays held on the remote side.
     */
    void fingerTouched() {
        if (!active) return;
        active = false;
        releaseButtons();
        releaseCapture();
        haveLast = false;
        host.onMouseActive(false);
    }

    /**
     * Does the same cleanup as fingerTouched but keeps active and doesn't notify the host.
     */
    void release() {
        releaseButtons();
        releaseCapture();
        haveLast = false;
    }

    /**
     * Releases only bits in held, the ones actually pressed remotely, plus every key-bound button.
     * Clearing seen makes buttons still down on the next event count as new presses, and
     * cancelBack stops a pending timer from pressing button 1 later.
     */
    private void releaseButtons() {
        for (int[] binding : BUTTONS) {
            if ((held & binding[0]) != 0) input.button(binding[1], false);
        }
        for (int btn : keyButtons.values()) input.button(btn, false);
        keyButtons.clear();
        held = 0;
        seen = 0;
        assumedPrimary = false;
        padStream = false;
        cancelBack();
    }

    boolean onHover(MotionEvent event) {
        if (!isMouse(event) || !host.canForward()) return false;
        use();
        // Clearing haveLast on exit stops re-entry from sending a delta that spans the time the
        // pointer was away.
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
            haveLast = false;
        } else {
            track(event, event.getButtonState());
        }
        return true;
    }

    boolean onGeneric(MotionEvent event) {
        if (!isMouse(event) || !host.canForward()) return false;
        use();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_SCROLL) {
            // Scroll events are always consumed, but they reach the remote only over the content
            // or while captured.
            if (inside(event.getX(), event.getY()) || captured) {
                wheel(event.getAxisValue(MotionEvent.AXIS_VSCROLL),
                        event.getAxisValue(MotionEvent.AXIS_HSCROLL));
            }
            return true;
        }
        if (action == MotionEvent.ACTION_BUTTON_PRESS || action == MotionEvent.ACTION_BUTTON_RELEASE) {
            track(event, event.getButtonState());
            return true;
        }
        return false;
    }

    /**
     * 鼠标或触控板经触摸通道送来的事件。
     *
     * <p>不带按钮的手指按下按触控板处理（滚动、轻点）；其余按下时 buttonState 为 0 的当作主键按住。</p>
     */
    boolean onTouch(MotionEvent event) {
        // Unlike onHover and onGeneric, a blocked touch is still consumed and returns true.
        if (host.canForward()) use(); else return true;
        int buttons = event.getButtonState();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                captureSuspended = false;
                // A pad gesture needs a finger tool and no button bits at down. Anything else is
                // treated as a mouse press.
                padStream = buttons == 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER;
                if (padStream) {
                    assumedPrimary = false;
                    padButtons = false;
                    padScrolling = false;
                    int clazz = Build.VERSION.SDK_INT >= 29 ? event.getClassification() : 0;
                    padLegacy = clazz == MotionEvent.CLASSIFICATION_NONE;
                    padScrollable = clazz == MotionEvent.CLASSIFICATION_NONE
                            || clazz == MotionEvent.CLASSIFICATION_TWO_FINGER_SWIPE;
                    padDownX = padLastX = event.getX();
                    padDownY = padLastY = event.getY();
                    padDownAt = event.getEventTime();
                    // Moves or aligns the cursor without pressing anything.
                    track(event, 0);
                    return true;
                }
                // Handles a press that reports buttonState 0. Down sends BUTTON_PRIMARY, so button
                // 0 goes down; each move ORs it back in; up passes the real state, 0, so buttons()
                // releases button 0.
                assumedPrimary = buttons == 0;
                track(event, assumedPrimary ? MotionEvent.BUTTON_PRIMARY : buttons);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (padStream) padMove(event, buttons);
                else track(event, assumedPrimary ? buttons | MotionEvent.BUTTON_PRIMARY : buttons);
                return true;
            case MotionEvent.ACTION_UP:
                if (padStream) padUp(event, buttons);
                else {
                    assumedPrimary = false;
                    track(event, buttons);
                    // Up ends the gesture, so queued soon-moves are pushed out together with the
                    // release.
                    input.flush();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel within 500 ms of a capture request, on API 26 or later, only drops the
                // assumed primary and leaves held buttons for later events to release. Any other
                // cancel releases everything.
                if (Build.VERSION.SDK_INT >= 26
                        && SystemClock.uptimeMillis() - captureAskedAt < 500)
                    assumedPrimary = false;
                else
                    releaseButtons();
                padStream = false;
                return true;
        }
        return true;
    }

    /**
     * Example with padSlop 16: a down at (100,100) moving to (110,115) is about 18 px away, so
     * scrolling starts. Each later move sends its delta from padLastX/padLastY, but only with one
     * pointer and when the gesture began inside the content or while captured.
     */
    private void padMove(MotionEvent event, int buttons) {
        if (buttons != 0 || padButtons) {
            padButtons = true;
            track(event, buttons);
            return;
        }
        float x = event.getX(), y = event.getY();
        if (!padScrolling && Math.hypot(x - padDownX, y - padDownY) > padSlop)
            padScrolling = true;
        if (padScrolling && padScrollable && event.getPointerCount() == 1
                && (inside(padDownX, padDownY) || captured)) {
            padScroll(x - padLastX, y - padLastY);
        }
        padLastX = x;
        padLastY = y;
    }

    /**
     * Tap example: down at 1000 ms and up at 1300 ms is within 400 ms, with no scrolling, so
     * button 0 is pressed and released once.
     */
    private void padUp(MotionEvent event, int buttons) {
        padStream = false;
        if (padButtons) {
            track(event, buttons);
        } else {
            if (!padScrolling && padLegacy && event.getEventTime() - padDownAt <= PAD_TAP_MS
                    && (inside(padDownX, padDownY) || captured)) {
                input.button(0, true);
                input.button(0, false);
                statButtons++;
            }
        }
        wheelAcc = 0;
        hwheelAcc = 0;
        input.flush();
    }

    /**
     * Scales the local pixel delta by remote size over content-rect size, with max(1) guarding a
     * zero rect, then divides by the display scale (125 if unknown). With no session, a 540 px
     * high rect and dy 250: 250 × (1080/540) / 125 = 4 ticks, sent as input.wheel(480). The
     * horizontal delta is negated.
     */
    private void padScroll(float dx, float dy) {
        ViewSession session = screen.session();
        RectF rect = screen.contentRect();
        float yToRemote = (session == null ? 1080f : session.screenHeight()) / Math.max(1f, rect.height());
        float xToRemote = (session == null ? 1920f : session.screenWidth()) / Math.max(1f, rect.width());
        ViewSession.Display display = session == null ? null : session.display();
        float scale = (display == null || display.scale <= 0 ? 125 : display.scale) * 100f / 100f;
        wheel(dy * yToRemote / scale, -dx * xToRemote / scale);
    }

    /**
     * Always false until the screen has started.
     */
    private boolean inside(float x, float y) {
        return screen.started() && screen.contentRect().contains(x, y);
    }

    /**
     * Uptime of the last capture request. askCapture uses it to throttle, and the ACTION_CANCEL
     * branch uses it to spot a cancel that follows a request.
     */
    private long captureAskedAt;

    /**
     * With the remote cursor hidden and no capture, moves go out as relative deltas; a captured
     * stream arrives through onCaptured instead. Otherwise the position is mapped to remote
     * coordinates. In both modes a move outside the content is sent only while a button is held,
     * so drags carry on past the edge.
     */
    private void track(MotionEvent event, int buttons) {
        float x = event.getX(), y = event.getY();
        boolean inside = inside(x, y);
        if (screen.cursorHidden()) {
            //对方光标隐藏：请求指针捕获，未捕获时按相对位移发送
            askCapture();
            if (!captured && haveLast && (inside || held != 0)) {
                input.moveBySoon(x - lastX, y - lastY);
                statMoves++;
            }
        } else if (inside || held != 0) {
            float rx = screen.toRemoteX(x), ry = screen.toRemoteY(y);
            input.moveSoon(rx, ry);
            host.onMouseAt(rx, ry);
            statMoves++;
        }
        lastX = x;
        lastY = y;
        haveLast = true;
        buttons(buttons, inside);
    }

    private void buttons(int buttons, boolean inside) {
        // Latches once. From then on the back button is never remapped to secondary, here or in
        // onKey.
        if ((buttons & MotionEvent.BUTTON_SECONDARY) != 0) seenSecondary = true;
        Integer back4 = keyButtons.get(KeyEvent.KEYCODE_BACK);
        Integer extra = keyButtons.get(KeyEvent.KEYCODE_FORWARD);
        // A value of 1 or 3 means the back key already drives a remote button, so the pointer's
        // back bit is dropped to avoid pressing it twice. The ColorOS remap is then skipped too.
        if (back4 != null && (back4 == 1 || back4 == 3))
            buttons &= ~MotionEvent.BUTTON_BACK;
        else if (COLOR_OS_FAMILY && !seenSecondary
                && (buttons & MotionEvent.BUTTON_BACK) != 0
                && (back4 == null || back4 != 3)) {
            //ColorOS 系机型未见过副键时，把后退键当副键
            if (backPending) cancelBack();
            buttons = (buttons & ~MotionEvent.BUTTON_BACK) | MotionEvent.BUTTON_SECONDARY;
        }
        if (extra != null && extra == 4)
            buttons &= ~MotionEvent.BUTTON_FORWARD;
        // Any button bit switches a running pad stream over to plain tracking in padMove.
        if (buttons != 0) padButtons = true;
        //待定的返回键其实是鼠标后退键：交给按钮状态处理，吞掉它的按键事件
        if (backPending && (buttons & MotionEvent.BUTTON_BACK) != 0) {
            backPending = false;
            backSwallowed = true;
            main.removeCallbacks(backDecide);
        }

        // Presses are found by comparing with seen. A press outside the content while not captured
        // is stored in seen but not held, so its later release is never forwarded either.
        for (int[] binding : BUTTONS) {
            int remote = binding[0];
            boolean down = (buttons & remote) != 0;
            boolean was = (seen & remote) != 0;
            if (down && !was) {
                if (inside || captured) {
                    input.button(binding[1], true);
                    held |= binding[0];
                    statButtons++;
                }
            } else if (!down && was) {
                //只松开确实发出过按下的按钮
                if ((remote & held) != 0) {
                    input.button(binding[1], false);
                    held &= ~binding[0];
                }
            }
        }
        // Stores the remapped mask, so the next event is compared with what was actually acted on.
        seen = buttons;
    }

    /**
     * Example: three calls with 0.4 give 0.4, 0.8, then 1.2, which sends one tick as wheel(120)
     * and keeps 0.2. The int cast truncates toward zero, so −1.5 sends −1 and keeps −0.5.
     */
    private void wheel(float vertical, float horizontal) {
        //累积小数部分，满一刻再发
        wheelAcc += vertical;
        hwheelAcc += horizontal;
        int vticks = (int) wheelAcc;
        int hticks = (int) hwheelAcc;
        if (vticks != 0) {
            input.wheel(vticks * 120);
            wheelAcc -= vticks;
            statWheel++;
        }
        if (hticks != 0) {
            input.hwheel(hticks * 120);
            hwheelAcc -= hticks;
            statWheel++;
        }
    }

    /**
     * 鼠标发出的返回/前进键：按扫描码映射成对方的按钮。
     * 无法判定的返回键先等 BACK_WAIT_MS：期间松开就补发一次点击，仍按着就当按住。
     */
    boolean onKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Any other key, or one not from a mouse source, returns false and is left to the normal
        // key handling.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_FORWARD) return false;
        if (!event.isFromSource(InputDevice.SOURCE_MOUSE)) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!host.canForward()) return false;
            use();
            // Repeats are consumed without pressing again.
            if (event.getRepeatCount() > 0) return true;
            int binding;
            int scan = event.getScanCode();
            //Linux 扫描码：273 BTN_RIGHT，275 BTN_SIDE，276 BTN_EXTRA，277 BTN_FORWARD，278 BTN_BACK
            if (scan == 273) {
                // If the pointer path already pressed back, button 3, for this physical press,
                // that press is released and cleared from both masks so no later path releases it
                // a second time.
                if ((held & MotionEvent.BUTTON_BACK) != 0) {
                    input.button(3, false);
                    held &= ~MotionEvent.BUTTON_BACK;
                    seen &= ~MotionEvent.BUTTON_BACK;
                }
                binding = 1;
            } else if (scan == 275 || scan == 278) {
                binding = 3;
            } else if (scan == 276 || scan == 277 || keyCode == KeyEvent.KEYCODE_FORWARD) {
                binding = 4;
            } else {
                // On the devices matched by COLOR_OS_FAMILY, back means secondary until a real
                // secondary press has been seen.
                if (COLOR_OS_FAMILY && !seenSecondary) {
                    binding = 1;
                } else {
                    // If the pointer already reports the BACK bit, the key is the back button.
                    // Otherwise the answer waits for BACK_WAIT_MS.
                    if ((seen & MotionEvent.BUTTON_BACK) != 0) binding = 3;
                    else {
                        backPending = true;
                        backSwallowed = false;
                        main.removeCallbacks(backDecide);
                        main.postDelayed(backDecide, BACK_WAIT_MS);
                        return true;
                    }
                }
            }
            keyButtons.put(keyCode, binding);
            // keyButtons still records 3, so the key up does the release. buttons() also strips
            // the pointer BACK bit while back maps to 3.
            if (binding == 3 && (held & MotionEvent.BUTTON_BACK) != 0) {
                // The pointer path already pressed button 3; the key takes over that press.
                held &= ~MotionEvent.BUTTON_BACK;
                return true;
            }
            input.button(binding, true);
            statButtons++;
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK && backPending) {
                //等待期内松开：补发一次点击
                cancelBack();
                input.button(1, true);
                input.button(1, false);
                statButtons++;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK && backSwallowed) {
                backSwallowed = false;
                return true;
            }
            // A key up with no recorded binding returns false and is passed on.
            Integer binding = keyButtons.remove(keyCode);
            if (binding == null) return false;
            input.button(binding, false);
            return true;
        }
        // Other actions, such as ACTION_MULTIPLE, are consumed only when the key is bound or a
        // back press is in flight.
        return keyButtons.containsKey(keyCode)
                || keyCode == KeyEvent.KEYCODE_BACK && (backPending || backSwallowed);
    }

    private void cancelBack() {
        backPending = false;
        backSwallowed = false;
        main.removeCallbacks(backDecide);
    }

    /**
     * 画面内用对方光标形状作指针图标；形状未知或取不到时用系统箭头。
     */
    PointerIcon pointerIcon(MotionEvent event, int pointerIndex) {
        // Returns null while forwarding is blocked or the pointer is outside the content.
        if (!isMouse(event) || !host.canForward()) return null;
        if (!inside(event.getX(pointerIndex), event.getY(pointerIndex))) return null;
        ScreenView.CursorShape shape = screen.cursorShape();
        if (shape == null || screen.cursorHiddenRaw())
            return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ARROW);
        float scale = screen.cursorScale(shape, false);
        long key = screen.cursorShapeId() * 1000L + Math.round(100f * scale);
        PointerIcon cached = icons.get(key);
        if (cached != null) return cached;
        PointerIcon icon;
        try {
            // Both sides are at least 1 px, and the hotspot is clamped to the last pixel of the
            // scaled bitmap.
            int width = Math.max(1, Math.round(shape.bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(shape.bitmap.getHeight() * scale));
            icon = PointerIcon.create(Bitmap.createScaledBitmap(shape.bitmap, width, height, true),
                    Math.min(width - 1, shape.hotX * scale), Math.min(height - 1, shape.hotY * scale));
        } catch (RuntimeException | OutOfMemoryError e) {
            icon = PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ARROW);
        }
        // The cache is cleared in one go once it passes 48 entries.
        if (icons.size() > 48) icons.clear();
        icons.put(key, icon);
        return icon;
    }

    void refreshIcon(View target) {
        if (!active) return;
        // Clears any icon set on the target view, and only while the mouse is active.
        if (target != null) target.setPointerIcon(null);
    }

    /**
     * Pointer capture needs API 26. Focus is requested first because capture is granted to a
     * focused view.
     */
    private void askCapture() {
        if (Build.VERSION.SDK_INT < 26 || captureView == null) return;
        if (captured || captureSuspended) return;
        //500ms 内不重复请求
        long now = SystemClock.uptimeMillis();
        if (now - captureAskedAt < 500) return;
        captureAskedAt = now;
        captureView.requestFocus();
        captureView.requestPointerCapture();

    }

    private void releaseCapture() {
        if (Build.VERSION.SDK_INT < 26 || captureView == null) return;
        captureView.removeCallbacks(captureWatch);
        // Also checks the view itself, so a capture the flag missed is released too. captured is
        // cleared at once, so a later onCaptureChanged(false) returns early.
        if (captured || captureView.hasPointerCapture()) captureView.releasePointerCapture();
        captured = false;
    }

    /**
     * Repeated reports are ignored. haveLast is reset because captured events carry deltas rather
     * than positions, and the 60 ms watch starts only when capture is gained.
     */
    void onCaptureChanged(boolean got) {
        if (captured == got) return;
        captured = got;
        haveLast = false;
        Log.info("[外设] 鼠标指针" + (got
                ? "锁在画面里了（对方光标藏着：发相对位移）" : "放开了"));
        if (got) {
            shownSince = 0;
            if (captureView != null) {
                captureView.removeCallbacks(captureWatch);
                captureView.postDelayed(captureWatch, 60);
            }
        }
    }

    /**
     * 对方光标隐藏时保持捕获；光标显示超过 80ms 就不再需要。
     */
    private boolean stillWanted() {
        if (!active || !host.canForward()) return false;
        if (screen.cursorHidden()) { shownSince = 0; return true; }
        long now = SystemClock.uptimeMillis();
        if (shownSince == 0) shownSince = now;
        return now - shownSince <= 80;
    }

    /** 鼠标不再使用、不能转发或对方光标已显示时放开捕获。 */
    void refresh() {
        if (!captured) return;
        if (!active || !host.canForward() || !screen.cursorHidden()) releaseCapture();
    }

    /**
     * Suspension lasts until the next touch ACTION_DOWN.
     */
    void suspendCapture() {
        if (!captured) return;
        captureSuspended = true;
        releaseCapture();
    }

    boolean onCaptured(MotionEvent event) {
        // While forwarding is blocked, the captured event is consumed and capture is dropped.
        if (!host.canForward()) {
            releaseCapture();
            return true;
        }
        use();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_SCROLL) {
            wheel(event.getAxisValue(MotionEvent.AXIS_VSCROLL),
                    event.getAxisValue(MotionEvent.AXIS_HSCROLL));
            return true;
        }
        if (event.isFromSource(InputDevice.SOURCE_TOUCHPAD)) {
            //触控板给的是绝对坐标：自己算位移
            float x = event.getX(), y = event.getY();
            if (action == MotionEvent.ACTION_MOVE && haveLast) input.moveBySoon(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
            haveLast = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        } else {
            // The current event and each batched historical sample carry relative deltas, so
            // summing them gives the whole movement since the last event.
            float dx = event.getX(), dy = event.getY();
            for (int i = 0; i < event.getHistorySize(); i++) {
                dx += event.getHistoricalX(i);
                dy += event.getHistoricalY(i);
            }
            if (dx != 0 || dy != 0) {
                input.moveBySoon(dx, dy);
                statMoves++;
            }
        }
        // A captured event has no on-screen position, so it counts as inside. Cancel skips button
        // handling, which keeps held buttons held.
        if (action != MotionEvent.ACTION_CANCEL) buttons(event.getButtonState(), true);
        // Checks after every event, so capture ends as soon as the cursor has been visible past
        // the grace period.
        if (!stillWanted()) releaseCapture();
        return true;
    }

    /** 调试用的状态与计数。 */
    JSONObject debugState() throws JSONException {
        return new JSONObject()
                .put("active", active).put("captured", captured)
                .put("held", held).put("moves", statMoves)
                .put("buttons", statButtons).put("wheel", statWheel)
                .put("icons", icons.size());
    }
}
