/*
 * A bar with two touch modes. When draggable, the finger moves it within set bounds and Listener
 * hears the start, each move and the drop. When swipe is enabled and there are at least two
 * monitors, a swipe along its length, or a press and drag starting in its leading edge strip,
 * picks the next or previous index through SwipeListener. A glowing thumb drawn over the children
 * shows the position; it redraws about every 33 ms during a gesture and fades out after one. The
 * intercept and touch handlers share the gesture flags, which reset on touch down and on release.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.widget.LinearLayout;

final class QuickBar extends LinearLayout
{
    interface Listener
    {
        void onTouched();
        void onDragging(float x, float y);
        void onDragged(float x, float y);
    }

    interface SwipeListener
    {
        void onPick(int index);
    }

    private Listener listener;
    private SwipeListener swipeListener;
    private final float slop;
    private final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * swiping marks a swipe along the bar; barHold marks a touch that began in the edge strip;
     * barDrag marks that such a touch moved at least slop; decided marks that a free drag has
     * begun.
     */
    private boolean swipeEnabled, swiping, decided, barHold, barDrag;
    /**
     * swipeFraction is the thumb position from 0 to 1. It starts at -1, which makes dispatchDraw
     * place the thumb from monitorCurrent, and every touch down resets it to the current index's
     * fraction.
     */
    private float swipeFraction = -1f, swipeStartFraction;
    private int monitorTotal, monitorCurrent;
    /**
     * End of the window in which the thumb stays visible after a gesture.
     */
    private long indicatorUntil;
    /**
     * Down time of the gesture already reported through onTouched, so down can run from both
     * handlers for one gesture but notifies only once.
     */
    private long touchedDownTime = -1;
    private float minX, maxX, minY, maxY, downX, downY, startX, startY;
    private boolean draggable, dragging;

    QuickBar(Context c)
    {
        super(c);
        slop = Ui.dpf(c, 8);
        setClickable(true);
    }

    void setListener(Listener l) { listener = l; }

    void setSwipeListener(SwipeListener l) { swipeListener = l; }

    void setSwipeEnabled(boolean value)
    {
        swipeEnabled = value;
        if (!value) swiping = barHold = barDrag = false;
        invalidate();
    }

    void setMonitorState(int total, int current)
    {
        total = Math.max(0, total);
        // Clamps current into 0..total-1; total 3 and current 7 give 2, and total 0 gives 0.
        current = Math.max(0, Math.min(Math.max(0, total - 1), current));
        if (monitorTotal == total && monitorCurrent == current) return;
        monitorTotal = total;
        monitorCurrent = current;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        float viewWidth = getWidth(), viewHeight = getHeight();
        if (viewWidth <= 0f || viewHeight <= 0f) return;
        boolean vertical = getOrientation() == VERTICAL;
        // No indicator unless swiping is enabled and there are at least two monitors.
        if (!swipeEnabled || monitorTotal < 2) return;
        long now = System.currentTimeMillis();
        boolean active = swiping || barHold || barDrag;
        float alpha = 1f;
        if (!active)
        {
            long remaining = indicatorUntil - now;
            if (remaining <= 0) return;
            // Outside a gesture the alpha fades over the last 260 ms of the window; 130 ms left
            // gives 0.5.
            alpha = Math.min(1f, remaining / 260f);
        }
        float thick = Ui.dpf(getContext(), 5), inset = Ui.dpf(getContext(), 2);
        float track = (vertical ? viewHeight : viewWidth) - 2 * inset;
        // Track 400 px with 4 monitors gives thumb min(100, 100) = 100 (at least 24 dp) and room
        // 300.
        float thumb = thumbLength(track), room = Math.max(0, track - thumb);
        float fraction = swipeFraction >= 0 ? swipeFraction
            : monitorCurrent / (float) (monitorTotal - 1);
        fraction = Math.max(0, Math.min(1, fraction));
        float main = inset + room * fraction;
        float left = vertical ? inset : main, right = vertical ? inset + thick : main + thumb;
        float top = vertical ? main : inset, bottom = vertical ? main + thumb : inset + thick;
        float radius = thick / 2f;
        // Pulses the glow between 0.6 and 1.0 with a sine period of about 1.07 s.
        float beat = .8f + .2f * (float) Math.sin(now / 170.0);
        int color = Ui.AC2;
        indicator.setShader(null);
        indicator.setAlpha(255);
        // Three glow layers, widest and faintest first, are drawn under the gradient thumb.
        float[] inflations = { 6, 3.5f, 1.5f };
        float[] glowAlpha = { .10f, .16f, .30f };
        for (int i = 0; i < inflations.length; i++)
        {
            float inflate = Ui.dpf(getContext(), inflations[i]);
            indicator.setColor(Ui.alpha(color, glowAlpha[i] * alpha * beat));
            canvas.drawRoundRect(left - inflate, top - inflate, right + inflate,
                bottom + inflate, radius + inflate, radius + inflate, indicator);
        }
        indicator.setAlpha(Math.round(255 * alpha));
        indicator.setShader(new LinearGradient(left, top, vertical ? left : right,
            vertical ? bottom : top, 0xFFE2F7FF, color, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, indicator);
        indicator.setShader(null);
        indicator.setColor(0xCCFFFFFF);
        indicator.setAlpha(Math.round(0xCC * alpha));
        // Draws a thin light line along the thumb's middle, stopping 0.55 of the thickness short
        // of each end.
        if (vertical)
        {
            float centerX = (left + right) / 2, half = thick * .11f;
            canvas.drawRoundRect(centerX - half, top + thick * .55f,
                centerX + half, bottom - thick * .55f, half, half, indicator);
        }
        else
        {
            float centerY = (top + bottom) / 2, half = thick * .11f;
            canvas.drawRoundRect(left + thick * .55f, centerY - half,
                right - thick * .55f, centerY + half, half, half, indicator);
        }
        indicator.setAlpha(255);
        // Keeps the animation running; the loop ends once the fade window passes or swiping is
        // disabled, because the early returns skip this call.
        postInvalidateDelayed(33);
    }

    void setDraggable(boolean value, float left, float right, float top, float bottom)
    {
        draggable = value;
        minX = left;
        // Each max is kept at least its min, so the clamps in onTouchEvent stay valid even with
        // reversed bounds.
        maxX = Math.max(left, right);
        minY = top;
        maxY = Math.max(top, bottom);
        if (!value) dragging = false;
    }

    boolean dragging() { return dragging; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e)
    {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            swiping = barDrag = false;
            // A down in the edge strip is claimed at once, so children never get that gesture.
            barHold = swipeEnabled && !draggable && inBarStrip(e);
            down(e);
            // The starting fraction comes from the current index, or 0 with fewer than two
            // monitors.
            swipeStartFraction = monitorTotal > 1
                ? monitorCurrent / (float) (monitorTotal - 1) : 0;
            swipeFraction = swipeStartFraction;
            if (barHold)
            {
                dragBar(e);
                invalidate();
            }
            return barHold;
        }
        if (action == MotionEvent.ACTION_MOVE)
        {
            if (barHold)
            {
                dragBar(e);
                float delta = getOrientation() == VERTICAL
                    ? e.getRawY() - downY : e.getRawX() - downX;
                // barDrag is set once the finger has moved slop along the bar; only then does the
                // release count as a pick.
                if (!barDrag && Math.abs(delta) >= slop) barDrag = true;
                return true;
            }
            // A swipe from inside the bar is claimed once movedAlong holds, and by Android's
            // intercept rules the child then receives a cancel.
            if (swipeEnabled && !draggable && !swiping && movedAlong(e))
            {
                swiping = decided = true;
                dragSwipe(e);
                return true;
            }
            if (swiping)
            {
                dragSwipe(e);
                return true;
            }
            // In draggable mode the gesture is taken from the children once the finger has moved
            // past slop.
            return draggable && decide(e);
        }
        // Release events are taken while a swipe or strip press is active.
        return swiping || barHold;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            // If the intercept claimed the down, down already ran; otherwise the down arrives here
            // because no child consumed it.
            if (!barHold)
            {
                down(e);
                swipeStartFraction = monitorTotal > 1
                    ? monitorCurrent / (float) (monitorTotal - 1) : 0;
                swipeFraction = swipeStartFraction;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE)
        {
            if (barHold)
            {
                dragBar(e);
                float delta = getOrientation() == VERTICAL
                    ? e.getRawY() - downY : e.getRawX() - downX;
                if (!barDrag && Math.abs(delta) >= slop) barDrag = true;
                return true;
            }
            if (!swiping && swipeEnabled && !draggable && movedAlong(e)) swiping = true;
            if (swiping)
            {
                dragSwipe(e);
                return true;
            }
            if (draggable) decide(e);
            // Until decide succeeds, moves are consumed without moving the bar.
            if (!dragging) return true;
            // The new position is the start position plus the raw finger delta, clamped to the
            // bounds; raw coordinates stay steady while the view itself moves.
            float newX = startX + e.getRawX() - downX;
            float newY = startY + e.getRawY() - downY;
            setX(Math.max(minX, Math.min(maxX, newX)));
            setY(Math.max(minY, Math.min(maxY, newY)));
            if (listener != null) listener.onDragging(getX(), getY());
            return true;
        }
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return true;
        if (!swiping && !barHold)
        {
            if (dragging)
            {
                dragging = false;
                if (listener != null) listener.onDragged(getX(), getY());
            }
            decided = false;
            return true;
        }
        // A pick happens only on a real release after a swipe or bar drag; a cancel, or a tap in
        // the strip, only flashes the indicator.
        boolean picked = e.getActionMasked() == MotionEvent.ACTION_UP && (swiping || barDrag);
        float delta = getOrientation() == VERTICAL ? e.getRawY() - downY : e.getRawX() - downX;
        boolean backward = delta < 0;
        int total = monitorTotal, current = monitorCurrent;
        swiping = barHold = barDrag = decided = false;
        if (picked && total >= 2 && swipeListener != null)
            swipeListener.onPick(((current + (backward ? -1 : 1)) % total + total) % total);
        // The thumb stays up for 600 ms and then fades; the delayed redraw at 650 ms makes sure a
        // frame is drawn after the window ends.
        indicatorUntil = System.currentTimeMillis() + 600;
        postInvalidateDelayed(650);
        return true;
    }

    private boolean inBarStrip(MotionEvent e)
    {
        if (draggable || monitorTotal < 2) return false;
        float edge = Ui.dpf(getContext(), 22);
        return getOrientation() == VERTICAL ? e.getX() <= edge : e.getY() <= edge;
    }

    private boolean movedAlong(MotionEvent e)
    {
        float deltaX = e.getRawX() - downX, deltaY = e.getRawY() - downY;
        boolean vertical = getOrientation() == VERTICAL;
        float along = vertical ? deltaY : deltaX, across = vertical ? deltaX : deltaY;
        // Needs at least twice slop along the bar and more than 1.2 times the movement across it.
        return Math.abs(along) >= slop * 2 && Math.abs(along) > Math.abs(across) * 1.2f;
    }

    private void dragSwipe(MotionEvent e)
    {
        boolean vertical = getOrientation() == VERTICAL;
        float extent = vertical ? getHeight() : getWidth();
        if (extent <= 0) return;
        float delta = vertical ? e.getRawY() - downY : e.getRawX() - downX;
        float room = Math.max(0, extent - Ui.dpf(getContext(), 2) * 2);
        room = Math.max(1, room - thumbLength(room));
        // The drag is measured against the free room; room 300 px, start 0.5 and delta +60 give
        // 0.7.
        swipeFraction = Math.max(0, Math.min(1, swipeStartFraction + delta / room));
        invalidate();
    }

    private void dragBar(MotionEvent e)
    {
        boolean vertical = getOrientation() == VERTICAL;
        float extent = vertical ? getHeight() : getWidth();
        if (extent <= 0) return;
        float inset = Ui.dpf(getContext(), 2);
        float track = Math.max(0, extent - inset * 2);
        float thumb = thumbLength(track);
        float room = Math.max(0, track - thumb);
        float local = (vertical ? e.getY() : e.getX()) - inset;
        // Centers the thumb under the finger; local 150, thumb 100 and room 300 give (150 - 50) /
        // 300 = 0.33.
        float fraction = room <= 0 ? 0 : (local - thumb / 2) / room;
        swipeFraction = Math.max(0, Math.min(1, fraction));
        invalidate();
    }

    private float thumbLength(float track)
    {
        // The thumb is a quarter of the track or one monitor's share, whichever is smaller, but
        // never under 24 dp.
        return Math.max(Ui.dpf(getContext(), 24),
            Math.min(track * .25f, track / Math.max(1, monitorTotal)));
    }

    private void down(MotionEvent e)
    {
        downX = e.getRawX();
        downY = e.getRawY();
        startX = getX();
        startY = getY();
        dragging = decided = false;
        // The parent stops intercepting as soon as the bar is touched.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        if (listener != null && e.getDownTime() != touchedDownTime) listener.onTouched();
        touchedDownTime = e.getDownTime();
    }

    private boolean decide(MotionEvent e)
    {
        if (decided) return true;
        // A free drag starts only after a straight-line move beyond slop; once decided, later
        // moves pass at once.
        if (Math.hypot(e.getRawX() - downX, e.getRawY() - downY) <= slop) return false;
        decided = dragging = true;
        return true;
    }
}
