package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Touch capture over the remote screen.
 *
 * Moves are batched and sent once per Choreographer frame, using the newest
 * sample of each contact. Every frame carries the mask of active contacts.
 *
 * Touches that start more than a small tolerance past the picture's edges are
 * dropped before they reach the host.
 */
final class TabletTouch extends View {

    private static final int MAX = 10;

    private final ScreenView screen;
    private final Input input;
    private final TouchDots dots;
    // Slack past the picture edges before a touch is dropped.
    private final float edgeMargin;

    private final boolean[] active = new boolean[MAX];
    private final boolean[] dirty = new boolean[MAX];
    private HardMouse hardMouse;
    private final float[] nx = new float[MAX];
    private final float[] ny = new float[MAX];
    private final int[] pressure = new int[MAX];
    private boolean frameQueued;
    /**
     * Clear the flag before flushing so that a move arriving after this frame can queue the next
     * one.
     */
    private final Choreographer.FrameCallback onFrame = frameTimeNanos -> { frameQueued = false; flushMoves(); };
    private int frames;
    private boolean feedbackEnabled;

    void setClickFeedback(boolean enabled) {
        feedbackEnabled = enabled;
        // Dots left from the previous setting are cleared and redrawn.
        dots.reset();
        invalidate();
    }

    TabletTouch(Context c, ScreenView screen, Input input) {
        super(c);
        this.screen = screen;
        this.input = input;
        this.dots = new TouchDots(this);
        edgeMargin = Ui.dpf(c, 24.0F);
    }

    /** Handler for events coming from a hardware mouse. */
    void setHardMouse(HardMouse mouse) { hardMouse = mouse; }

    private boolean peerCanTouch() {
        ViewSession s = screen.session();
        return s != null && s.live() && s.canTouch();
    }

    private int mask() {
        int m = 0;
        // Bit i stands for slot i. With MAX = 10 the mask fits in the low 10 bits.
        for (int i = 0; i < MAX; i++) if (active[i]) m |= 1 << i;
        return m;
    }

    void cancel() {
        // Drop any pending batch first; its contacts are all sent as ending here.
        if (frameQueued) { frameQueued = false; Choreographer.getInstance().removeFrameCallback(onFrame); }
        int n = 0;
        for (int i = 0; i < MAX; i++) if (active[i]) n++;
        if (n > 0) {
            byte[] buf = new byte[n * 12];
            int off = 0;
            for (int i = 0; i < MAX; i++) {
                if (!active[i]) continue;
                // The countdown makes the second flag true only for the last event in the buffer.
                // Each contact is sent as a 12-byte event at its last known position.
                System.arraycopy(Input.touchEvent(false, --n == 0, true, i, 0, nx[i], ny[i]), 0, buf, off, 12);
                off += 12;
                active[i] = false;
                dirty[i] = false;
            }
            frames++;
            // Mask 0 because every contact was cleared above.
            input.touchFrame(buf, 0);
        }
        dots.reset();
    }

    @Override protected void onDetachedFromWindow() {
        // Stops a queued flush from running after the view leaves the window.
        if (frameQueued) { frameQueued = false; Choreographer.getInstance().removeFrameCallback(onFrame); }
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (feedbackEnabled) {
            dots.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Mouse events never reach the touch tracking below.
        if (hardMouse != null && HardMouse.isMouse(e)) return hardMouse.onTouch(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                down(e, e.getActionIndex());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                up(e, e.getActionIndex());
                return true;
            case MotionEvent.ACTION_MOVE:
                move(e);
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
            default:
                // Other actions are still consumed so the gesture stream keeps coming to this
                // view.
                return true;
        }
    }

    /** Hover events go to the mouse handler first; unhandled ones fall through. */
    @Override
    public boolean onHoverEvent(MotionEvent e) {
        if (hardMouse != null && hardMouse.onHover(e)) return true;
        return super.onHoverEvent(e);
    }

    /** Generic motion goes to the mouse handler first; unhandled events fall
     *  through to normal handling. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        if (hardMouse != null && hardMouse.onGeneric(e)) return true;
        return super.onGenericMotionEvent(e);
    }

    /** Uses the mouse handler's icon when it supplies one. */
    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent e, int pointerIndex) {
        PointerIcon icon = hardMouse == null ? null : hardMouse.pointerIcon(e, pointerIndex);
        return icon != null ? icon : super.onResolvePointerIcon(e, pointerIndex);
    }

    /** Distance (px) a point lies outside the picture's content rect. */
    private float outsideBy(float x, float y) {
        RectF c = screen.contentRect();
        float dx = x < c.left ? c.left - x : x > c.right ? x - c.right : 0f;
        float dy = y < c.top ? c.top - y : y > c.bottom ? y - c.bottom : 0f;
        // This is the larger of the two axis distances and is 0 anywhere inside the rect.
        return Math.max(dx, dy);
    }

    /** Contact pressure in the wire format: 0 when the reading is outside
     *  (0.02, 0.98), else 1..255. */
    static int pressureOf(MotionEvent e, int idx) {
        float p = e.getPressure(idx);
        // Readings at or below 0.02, at or above 0.98, or NaN all fail this test and send 0.
        if (!(p > 0.02f && p < 0.98f)) return 0;
        // For example, 0.5 gives round(127.5) = 128. The clamp keeps the result in 1..255.
        return Math.max(1, Math.min(255, Math.round(p * 255f)));
    }

    private void down(MotionEvent e, int idx) {
        int id = e.getPointerId(idx);
        if (id < 0 || id >= MAX) return;   // pointer id outside the tracked slots
        float vx = e.getX(idx), vy = e.getY(idx);
        // A rejected contact stays inactive, so its later moves and UP are ignored.
        if (!peerCanTouch() || outsideBy(vx, vy) > edgeMargin) { active[id] = false; return; }
        // Send pending moves of other contacts first, so they arrive in an earlier frame than this
        // DOWN.
        flushMoves();
        active[id] = true; dirty[id] = false;
        nx[id] = screen.toRemoteX(vx); ny[id] = screen.toRemoteY(vy);
        pressure[id] = pressureOf(e, idx);
        if (feedbackEnabled) dots.down(id, vx, vy);
        frames++;
        // The mask is taken after marking the slot active, so it includes the new contact.
        input.touchFrame(Input.touchEvent(true, true, false, id, pressure[id], nx[id], ny[id]), mask());
        screen.touchSuppressCursor();
    }

    private void move(MotionEvent e) {
        boolean changed = false;
        for (int idx = 0; idx < e.getPointerCount(); idx++) {
            int id = e.getPointerId(idx);
            if (id < 0 || id >= MAX || !active[id]) continue;
            float vx = e.getX(idx), vy = e.getY(idx);
            float x = screen.toRemoteX(vx), y = screen.toRemoteY(vy);
            dots.move(id, vx, vy);   // dots follow the finger even between frames
            // Only queue a frame when the position quantized to 16 bits
            // actually changed.
            if (Math.round(x * 65535f) == Math.round(nx[id] * 65535f)
                    && Math.round(y * 65535f) == Math.round(ny[id] * 65535f)) continue;
            nx[id] = x; ny[id] = y; pressure[id] = pressureOf(e, idx);
            dirty[id] = true;
            changed = true;
        }
        // At most one callback is posted per frame. Later moves only update the slots.
        if (changed && !frameQueued) {
            frameQueued = true;
            Choreographer.getInstance().postFrameCallback(onFrame);
        }
    }

    private void flushMoves() {
        int n = 0;
        for (int i = 0; i < MAX; i++) if (active[i] && dirty[i]) n++;
        if (n == 0) return;
        byte[] buf = new byte[n * 12];
        int off = 0;
        for (int i = 0; i < MAX; i++) {
            if (!active[i] || !dirty[i]) continue;
            // Only the last event of the batch gets the second flag set to true.
            System.arraycopy(Input.touchEvent(true, --n == 0, false, i, pressure[i], nx[i], ny[i]),
                    0, buf, off, 12);
            off += 12;
            dirty[i] = false;
        }
        frames++;
        input.touchFrame(buf, mask());
    }

    private void up(MotionEvent e, int idx) {
        int id = e.getPointerId(idx);
        if (id < 0 || id >= MAX || !active[id]) return;
        // Clearing dirty first keeps this contact out of the flushed batch.
        dirty[id] = false;          // the UP below carries the final position
        flushMoves();
        nx[id] = screen.toRemoteX(e.getX(idx)); ny[id] = screen.toRemoteY(e.getY(idx));
        active[id] = false;
        dots.up(id);
        frames++;
        // The mask is taken after clearing the slot, so it no longer includes this contact.
        input.touchFrame(Input.touchEvent(false, true, false, id, 0, nx[id], ny[id]), mask());
    }

    /** Debug snapshot of the touch state. */
    JSONObject debugState() throws JSONException {
        int down = 0; for (boolean a : active) if (a) down++;
        return new JSONObject()
            .put("down", down)
            .put("dots", dots.shown())
            .put("frames", frames);
    }
}
