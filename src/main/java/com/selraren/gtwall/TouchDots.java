/*
 * Keeps up to MAX touch pointers in parallel arrays indexed by pointer id and draws each one as a
 * filled circle with a shaded ring. down, move, tint and up change a slot and ask the host view to
 * redraw; the host is expected to call draw from its own drawing. Released dots fade and grow over
 * FADE_MS, and draw keeps requesting frames only while some dot is still fading. clear starts a
 * fade for every held dot, while reset drops all of them at once.
 */
package com.selraren.gtwall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.Arrays;

/** 触摸可视化：每根按着的手指画一个点，抬起后点向外扩散并淡出。 */
final class TouchDots {
    /**
     * Every method that takes a pointer ignores indices outside 0..MAX-1.
     */
    static final int MAX = 10;
    /** 抬起后淡出所用的时长。 */
    private static final long FADE_MS = 220L;

    private final View host;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius, ringWidth;
    private final float[] x = new float[MAX], y = new float[MAX];
    private final boolean[] down = new boolean[MAX];

    /** 抬起的时刻；0 表示没有在淡出。 */
    private final long[] upAt = new long[MAX];
    private final int[] color = new int[MAX];

    TouchDots(View host) {
        this.host = host;
        radius = Ui.dpf(host.getContext(), 15);
        ringWidth = Ui.dpf(host.getContext(), 2);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(ringWidth);
        shade.setStyle(Paint.Style.STROKE); shade.setStrokeWidth(Ui.dpf(host.getContext(), 1.5f));
    }

    void down(int pointer, float px, float py) {
        if (pointer < 0 || pointer >= MAX) return;
        // Setting upAt to 0 cancels any fade still running in this slot, so a new press takes over
        // a dot that is fading out.
        x[pointer] = px; y[pointer] = py; down[pointer] = true; upAt[pointer] = 0; color[pointer] = Color.WHITE;
        host.invalidate();
    }

    /** 小于半像素的移动不重画。 */
    void move(int pointer, float px, float py) {
        if (pointer < 0 || pointer >= MAX || !down[pointer]) return;
        // Both axes must move less than half a pixel for the move to be skipped; a move along one
        // axis alone still redraws.
        if (Math.abs(x[pointer] - px) < 0.5f && Math.abs(y[pointer] - py) < 0.5f) return;
        x[pointer] = px; y[pointer] = py; host.invalidate();
    }

    /** 给按着的点定个颜色。 */
    void tint(int pointer, int argb) {
        if (pointer < 0 || pointer >= MAX || !down[pointer]) return;
        color[pointer] = argb; host.invalidate();
    }

    void up(int pointer) {
        if (pointer < 0 || pointer >= MAX) return;
        if (!down[pointer]) return;
        // A non-zero upAt marks the slot as fading, and draw measures elapsed time from it.
        down[pointer] = false; upAt[pointer] = SystemClock.uptimeMillis();
        host.invalidate();
    }

    /** 抬起所有按着的点，让它们淡出。 */
    void clear() {
        for (int i = 0; i < MAX; i++) {
            // Only held slots get a new start time; slots already fading keep their original upAt.
            if (down[i]) upAt[i] = SystemClock.uptimeMillis();
            down[i] = false;
        }
        host.invalidate();
    }

    /** 立即清掉所有点，不做淡出。 */
    void reset() { Arrays.fill(down, false); Arrays.fill(upAt, 0); host.invalidate(); }

    /** 现在按着的点数。 */
    int shown() {
        int n = 0;
        for (boolean pressed : down) if (pressed) n++;
        return n;
    }

    /** 某根按着的手指现在的位置；没按着时返回 null。 */
    float[] at(int pointer) {
        if (pointer < 0 || pointer >= MAX || !down[pointer]) return null;
        // Returns a new array, so a caller that changes it does not move the stored dot.
        return new float[]{x[pointer], y[pointer]};
    }

    /** 画出所有按着和正在淡出的点。 */
    void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        boolean any = false;
        for (int i = 0; i < MAX; i++) {
            // 按着的点不透明；淡出结束的点清零后跳过。
            float fade;
            if (down[i]) { fade = 1; }
            else if (upAt[i] != 0 && (fade = 1 - (float) (now - upAt[i]) / FADE_MS) > 0) { any = true; }
            else { upAt[i] = 0; continue; }
            int c = color[i];
            fill.setColor(Ui.alpha(c, 0.22f * fade));     // 内圈填色
            ring.setColor(Ui.alpha(c, 0.9f * fade));      // 外圈
            shade.setColor(Ui.alpha(Color.BLACK, 0.32f * fade));
            // 抬起后随淡出向外扩散。
            float spread = radius * (1 + 0.5f * (1 - fade));
            // fade is 1 - elapsed/220. At 110 ms fade is 0.5, so spread is radius × 1.25 and the
            // ring alpha is 0.45.
            canvas.drawCircle(x[i], y[i], spread, fill);
            // 圆环内外各描一圈深色边。
            canvas.drawCircle(x[i], y[i], spread + ringWidth * .5f + shade.getStrokeWidth() * .5f, shade);
            canvas.drawCircle(x[i], y[i], spread - ringWidth * .5f - shade.getStrokeWidth() * .5f, shade);
            canvas.drawCircle(x[i], y[i], spread, ring);
        }
        // Held dots never set any, so they redraw only through invalidate calls from move and
        // tint.
        if (any) host.postInvalidateOnAnimation();   // 只在真有东西在淡出时才排下一帧。
    }
}
