/*
 * Draws a floating control that collapses to a small ball; tapping the ball expands a row of cells
 * for choosing a mode, editing game keys, the virtual mouse and the menu. Taps are reported
 * through Listener. The displayed mode and mouse state change only when the owner calls setMode or
 * setVirtualMouse. The position is kept as fractions fx and fy of the bounds minus the ball size,
 * so setBounds should come before place. Two posted runnables share state: dim fades the idle
 * control after 2200 ms, and collapse closes an expanded strip after 4000 ms, or 900 ms after a
 * cell pick. Dragging takes over the touch stream once movement passes an 8dp slop.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// 浮动操作条：默认是一枚小球，点开展开模式和操作格，停几秒自己缩回去；位置用相对坐标存。
final class Capsule extends LinearLayout {
    /**
     * Callbacks for the owner. onMode receives one of the mode constants, and onMoved receives the
     * new fractions in 0..1.
     */
    interface Listener {
        void onMode(int mode);
        void onMoved(float fx, float fy);
        void onMenu();
        void onVirtualMouse();
        void onEditKeys();
    }

    /**
     * TABLET has no cell of its own; it can only be set through setMode, where it picks the tablet
     * ball icon.
     */
    static final int TOUCH = 0, GAME = 1, POINTER = 2, TABLET = 3;
    private final IconView ball;
    private final LinearLayout cells;
    private final TextView touchCell, pointerCell, gameCell, editCell, mouseCell;
    private final LinearLayout menuCell;
    private Listener listener;
    private int mode = TOUCH;
    private boolean virtualMouse;
    private boolean badge;
    private final Rect bounds = new Rect();
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean expanded;
    private boolean dragging;
    /**
     * downX and downY are raw screen coordinates at touch-down, and startX and startY are the
     * view's position at that moment. fx and fy are the saved relative position.
     */
    private float downX, downY, startX, startY, fx, fy;
    private final float slop;
    private final int ballSize;

    /**
     * Reads expanded when it runs, so an open strip fades back to full alpha and a collapsed ball
     * dims to 0.45.
     */
    private final Runnable dim = () -> animate().alpha(expanded ? 1f : 0.45f).setDuration(300).start();
    private final Runnable collapse = () -> setExpanded(false);
    private static final long COLLAPSE_MS = 4000;

    Capsule(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        slop = Ui.dpf(context, 8);
        ballSize = Ui.dp(context, 40);
        ball = new IconView(context, "touch");
        int pad = Ui.dp(context, 10);
        ball.setPadding(pad, pad, pad, pad);
        ball.setColor(Ui.AC);
        ball.setContentDescription("模式和菜单");
        ball.setBackground(Ui.rounded(Ui.alpha(Ui.FLOAT, 0.85f), Ui.alpha(Ui.AC, 0.55f),
                ballSize / 2f, Ui.dp(context, 1)));
        ball.setOnClickListener(v -> setExpanded(true));
        addView(ball, Ui.lp(ballSize, ballSize));

        cells = Ui.row(context);
        int cp = Ui.dp(context, 4);
        cells.setPadding(cp, cp, cp, cp);
        cells.setBackground(Ui.rounded(Ui.alpha(Ui.FLOAT, 0.9f), Ui.alpha(Ui.LINE, 0.35f),
                Ui.dpf(context, 23), Ui.dp(context, 1)));
        int cellw = Ui.dp(context, 48);
        touchCell = cell("触控");
        touchCell.setContentDescription("触控模式");
        touchCell.setOnClickListener(v -> pick(TOUCH));
        cells.addView(touchCell, Ui.lp(cellw, Ui.dp(context, 38)));
        pointerCell = cell("指针");
        pointerCell.setContentDescription("鼠标指针模式");
        pointerCell.setOnClickListener(v -> pick(POINTER));
        LinearLayout.LayoutParams gap = Ui.lp(cellw, Ui.dp(context, 38));
        gap.leftMargin = Ui.dp(context, 2);
        cells.addView(pointerCell, gap);
        gameCell = cell("游戏");
        gameCell.setContentDescription("游戏模式");
        gameCell.setOnClickListener(v -> pick(GAME));
        LinearLayout.LayoutParams g2 = Ui.lp(cellw, Ui.dp(context, 38));
        g2.leftMargin = Ui.dp(context, 2);
        cells.addView(gameCell, g2);
        editCell = cell("键位");
        editCell.setContentDescription("摆键位");
        editCell.setTextColor(Ui.TX);
        editCell.setBackground(Ui.ripple(Ui.rounded(0, 0, Ui.dpf(context, 19), 0),
                Ui.dpf(context, 19)));
        editCell.setOnClickListener(v -> {
            setExpanded(false);
            if (listener != null) listener.onEditKeys();
        });
        LinearLayout.LayoutParams g3 = Ui.lp(cellw, Ui.dp(context, 38));
        g3.leftMargin = Ui.dp(context, 2);
        cells.addView(editCell, g3);
        mouseCell = cell("鼠标");
        mouseCell.setContentDescription("虚拟鼠标");
        mouseCell.setOnClickListener(v -> {
            wake();
            if (listener != null) listener.onVirtualMouse();
            removeCallbacks(collapse);
            // After the mouse cell is used, the strip closes after 900 ms instead of the full
            // timeout.
            postDelayed(collapse, 900);
        });
        LinearLayout.LayoutParams g4 = Ui.lp(cellw, Ui.dp(context, 38));
        g4.leftMargin = Ui.dp(context, 2);
        cells.addView(mouseCell, g4);
        // 操作面板收进最后一格，前面用一条竖线隔开。
        View split = new View(context);
        split.setBackgroundColor(Ui.alpha(Ui.LINE, 0.25f));
        LinearLayout.LayoutParams sg = Ui.lp(Ui.dp(context, 1), Ui.dp(context, 18));
        sg.leftMargin = Ui.dp(context, 6);
        sg.rightMargin = Ui.dp(context, 2);
        cells.addView(split, sg);
        menuCell = Ui.row(context);
        menuCell.setGravity(Gravity.CENTER);
        menuCell.addView(new IconView(context, "menu"),
                Ui.lp(Ui.dp(context, 18), Ui.dp(context, 18)));
        TextView more = Ui.text(context, "操作", 13, Ui.TX);
        more.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams mp2 = Ui.lp(-2, -2);
        mp2.leftMargin = Ui.dp(context, 4);
        menuCell.addView(more, mp2);
        menuCell.setContentDescription("操作");
        menuCell.setBackground(Ui.ripple(Ui.rounded(0, 0, Ui.dpf(context, 19), 0),
                Ui.dpf(context, 19)));
        menuCell.setOnClickListener(v -> {
            setExpanded(false);
            if (listener != null) listener.onMenu();
        });
        cells.addView(menuCell, Ui.lp(Ui.dp(context, 64), Ui.dp(context, 38)));
        addView(cells, Ui.lp(-2, -2));
        cells.setVisibility(View.GONE);

        // Paints the cells for the initial mode and starts the dim timer.
        setMode(TOUCH);
        wake();
    }

    // 在“操作”格（收起时是小球）右上角画一个小点作提醒。
    void setBadge(boolean on) {
        if (badge == on) return;
        badge = on;
        invalidate();
    }
    boolean badge() { return badge; }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!badge) return;
        // The dot is drawn after the children so it sits above them. menuCell's coordinates are
        // relative to cells, so the cells offset is added when expanded.
        View anchor = expanded ? menuCell : ball;
        float cx = anchor.getX() + anchor.getWidth() - Ui.dpf(getContext(), 6);
        float cy = anchor.getY() + Ui.dpf(getContext(), 6);
        if (expanded) {
            cx += cells.getX();
            cy += cells.getY();
        }
        badgePaint.setColor(Ui.DG);
        canvas.drawCircle(cx, cy, Ui.dpf(getContext(), 4), badgePaint);
    }

    private TextView cell(String label) {
        TextView cell = Ui.text(getContext(), label, 13, Ui.TX);
        cell.setGravity(Gravity.CENTER);
        cell.setTypeface(Typeface.DEFAULT_BOLD);
        return cell;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only reports the choice. The highlighted cell changes only when setMode is called.
     */
    private void pick(int value) {
        wake();
        if (listener != null) listener.onMode(value);
        removeCallbacks(collapse);
        postDelayed(collapse, 900);
    }

    void setMode(int value) {
        mode = value;
        ball.setIcon(value == GAME ? "gamepad" : value == POINTER ? "pointer"
                : value == TABLET ? "tablet" : "touch");
        // 键位格只在游戏模式、鼠标格只在指针模式显示。
        editCell.setVisibility(mode == GAME ? View.VISIBLE : View.GONE);
        mouseCell.setVisibility(mode == POINTER ? View.VISIBLE : View.GONE);
        // Showing or hiding a cell changes the strip's width, so an open strip is placed again.
        if (expanded) position();
        paint(touchCell, mode == TOUCH);
        paint(pointerCell, mode == POINTER);
        paint(gameCell, mode == GAME);
        paintMouse();
    }

    void setVirtualMouse(boolean value) {
        virtualMouse = value;
        paintMouse();
    }

    private void paintMouse() {
        float radius = Ui.dpf(getContext(), 19);
        mouseCell.setTextColor(virtualMouse ? Ui.AC : Ui.TX);
        mouseCell.setBackground(Ui.ripple(Ui.rounded(virtualMouse ? Ui.alpha(Ui.AC, 0.16f) : 0,
                virtualMouse ? Ui.alpha(Ui.AC, 0.7f) : 0, radius,
                virtualMouse ? Ui.dp(getContext(), 1) : 0), radius));
    }

    private void paint(TextView cell, boolean on) {
        float radius = Ui.dpf(getContext(), 19);
        cell.setTextColor(on ? Ui.ON_AC : Ui.TX2);
        cell.setBackground(on ? Ui.gradient(Ui.AC_GRAD, radius)
                : Ui.ripple(Ui.rounded(0, 0, radius, 0), radius));
    }

    boolean expanded() { return expanded; }

    /**
     * Swaps the ball for the cells, places the control using its new size, and arms the collapse
     * timer only when opening.
     */
    void setExpanded(boolean value) {
        removeCallbacks(collapse);
        expanded = value;
        ball.setVisibility(value ? View.GONE : View.VISIBLE);
        cells.setVisibility(value ? View.VISIBLE : View.GONE);
        position();
        wake();
        if (value) postDelayed(collapse, COLLAPSE_MS);
    }

    void setBounds(Rect value) {
        bounds.set(value);
    }

    void place(float x, float y) {
        fx = ScreenView.clamp01(x);
        fy = ScreenView.clamp01(y);
        position();
    }

    // 展开时球在右半边就向左长；结果夹在 bounds 内。
    private void position() {
        // Measures with unspecified specs to get the natural size at once, because position may
        // run before any layout pass.
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        float baseX = bounds.left + fx * Math.max(0, bounds.width() - ballSize);
        float baseY = bounds.top + fy * Math.max(0, bounds.height() - ballSize);
        // On the right half, the open strip grows leftward so its right edge lines up with the
        // ball's. For example, with bounds 0..1000, ballSize 40, fx 0.8 and strip width 300: baseX
        // is 768, the ball's centre 788 is past 500, so x = 768 + 40 - 300 = 508.
        float x = expanded && baseX + ballSize / 2f > bounds.centerX() ? baseX + ballSize - w : baseX;
        // Centres the control vertically on the ball's row.
        float y = baseY + (ballSize - h) / 2f;
        // If the control is wider than the bounds, the outer max wins and the left edge is pinned
        // to bounds.left.
        setX(Math.max(bounds.left, Math.min(bounds.right - w, x)));
        setY(Math.max(bounds.top, Math.min(bounds.bottom - h, y)));
    }

    /**
     * Any interaction cancels the fade, resets alpha and scale, restarts the dim timer, and
     * restarts the collapse timer while open, so touching keeps the strip open.
     */
    void wake() {
        removeCallbacks(dim);
        animate().cancel();
        setAlpha(1f);
        setScaleX(1f);
        setScaleY(1f);
        postDelayed(dim, 2200);
        if (expanded) {
            removeCallbacks(collapse);
            postDelayed(collapse, COLLAPSE_MS);
        }
    }

    // 放大一下再弹回，引人注意。
    void nudge() {
        wake();
        setScaleX(1.5f);
        setScaleY(1.5f);
        animate().scaleX(1f).scaleY(1f).setDuration(450).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                dragging = false;
                wake();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > slop) {
                    dragging = true;
                    // 一旦认定拖拽，事件流就归胶囊。
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > slop) {
                    dragging = true;
                }
                if (dragging) {
                    float nx = startX + event.getRawX() - downX;
                    float ny = startY + event.getRawY() - downY;
                    // Clamps with the current width and height so the whole control stays inside
                    // bounds while dragging.
                    setX(Math.max(bounds.left, Math.min(bounds.right - getWidth(), nx)));
                    setY(Math.max(bounds.top, Math.min(bounds.bottom - getHeight(), ny)));
                    wake();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // 松手时把球的位置换成相对坐标存下。
                    float left = getX();
                    // Uses the same right-half test as position, but with the old fx. If the open
                    // strip grows leftward, the ball's left edge is the strip's right edge minus
                    // ballSize.
                    if (expanded && bounds.left + fx * Math.max(0, bounds.width() - ballSize) + ballSize / 2f > bounds.centerX()) left = getX() + getWidth() - ballSize;
                    float ballY = getY() + (getHeight() - ballSize) / 2f;
                    // Math.max(1f, ...) avoids dividing by zero or by a negative when the bounds
                    // are no larger than the ball. Clamping keeps fx and fy in 0..1.
                    fx = ScreenView.clamp01((left - bounds.left) / Math.max(1f, bounds.width() - ballSize));
                    fy = ScreenView.clamp01((ballY - bounds.top) / Math.max(1f, bounds.height() - ballSize));
                    if (listener != null) listener.onMoved(fx, fy);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
