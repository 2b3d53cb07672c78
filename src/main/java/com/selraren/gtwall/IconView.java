/*
 * Draws one named line icon as vector strokes on a 24-unit square grid. The grid is scaled to the
 * largest square that fits the padded content area, and that square is centred. Setters store the
 * icon name, a flat colour or a gradient and request a redraw. onDraw then configures one shared
 * Paint, and draw maps the name through a switch onto lines, polylines, rounded rectangles,
 * circles, arcs and paths. One Path and one RectF are reused across all shapes, so each shape
 * resets or sets them before use. A name with no matching case is drawn as a plain circle.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Stroke caps and joins are set once here. onDraw sets colour, shader, width and style again on
 * every frame, so these are the only paint settings that carry over between frames.
 */
final class IconView extends View {
    /**
     * Shared by every helper and case. Cases that switch to FILL put STROKE back before returning,
     * so each shape after them still starts as an outline.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every path-based shape. Each user calls reset first; otherwise the previous
     * shape's segments would be drawn again.
     */
    private final Path path = new Path();
    /**
     * Reused by rect and by the arc cases. Each user sets its bounds immediately before drawing.
     */
    private final RectF oval = new RectF();
    private String name;
    /**
     * Applied to the paint at the start of each onDraw.
     */
    private int color = Ui.TX;
    /**
     * Null means the flat colour is used. Otherwise the colours become a LinearGradient with null
     * positions, which spreads them evenly; LinearGradient needs at least two colours.
     */
    private int[] gradient;

    /**
     * Round caps and joins soften line ends and corners. They stay in effect for every icon,
     * because onDraw never changes them.
     */
    IconView(Context context, String name) {
        super(context);
        this.name = name;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Each setter stores its value and calls invalidate, so the change shows on the next frame.
     */
    void setIcon(String name) {this.name = name; invalidate();}
    void setColor(int color) {this.color = color; invalidate();}
    /**
     * Stores the caller's array itself. Passing null returns the icon to the flat colour.
     */
    void setGradient(int[] colors) {this.gradient = colors; invalidate();}

    /**
     * Example: a 100x60 view with no padding gives width 100, height 60 and size 60. Scale is then
     * 60/24 = 2.5, and the translation is (100-60)/2 = 20 on x and 0 on y. The grid is therefore
     * drawn as a 60-pixel square centred horizontally.
     */
    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // Skips drawing when padding leaves no room or before the view has a size, which also
        // avoids a zero scale.
        if (size <= 0f) return;
        float scale = size / 24f;
        // Paired with restore below, so the translate and scale do not leak into whatever the
        // canvas draws next.
        canvas.save();
        canvas.translate(getPaddingLeft() + (width - size) / 2f, getPaddingTop() + (height - size) / 2f);
        canvas.scale(scale, scale);
        paint.setColor(color);
        // The gradient runs diagonally in grid units from (2,2) to (22,22), top-left to
        // bottom-right of the icon at any view size. CLAMP extends the end colours beyond that
        // range, and a new shader is built on every frame.
        paint.setShader(gradient == null ? null : new LinearGradient(2, 2, 22, 22, gradient, null, Shader.TileMode.CLAMP));
        // Width is in grid units and scales with the canvas; at scale 2.5 it becomes 4.5 pixels.
        paint.setStrokeWidth(1.8f);
        paint.setStyle(Paint.Style.STROKE);
        draw(canvas, name);
        // The shader is dropped after drawing; the next frame rebuilds it from the gradient field.
        paint.setShader(null);
        canvas.restore();
    }

    private void line(Canvas canvas, float a, float b, float c, float d) {canvas.drawLine(a, b, c, d, paint);}
    /**
     * Values are read as x,y pairs and must hold at least one pair. The first pair starts the path
     * and each later pair adds a straight segment; close adds a segment back to the first point.
     * For example, the check icon passes (5,12.5), (10,17.5), (19,7).
     */
    private void poly(Canvas canvas, boolean close, float... values) {
        path.reset();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
        if (close) path.close();
        canvas.drawPath(path, paint);
    }
    /**
     * The same radius is used on both axes, giving circular corners.
     */
    private void rect(Canvas canvas, float l, float t, float r, float b, float radius) {
        oval.set(l, t, r, b);
        canvas.drawRoundRect(oval, radius, radius, paint);
    }
    /**
     * Fills the circle with the current colour or shader, then returns the paint to STROKE so
     * later outlines stay hollow.
     */
    private void dot(Canvas canvas, float x, float y, float radius) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * All coordinates are in the 24-unit grid, and one id draws one icon. Some cases share an
     * outline and differ only in an extra mark, chosen by comparing id inside the case.
     */
    private void draw(Canvas canvas, String id) {
        switch (id) {
            case "plus": line(canvas, 12, 5, 12, 19); line(canvas, 5, 12, 19, 12); break;
            case "plus-circle": canvas.drawCircle(12, 12, 9, paint); line(canvas, 12, 8, 12, 16); line(canvas, 8, 12, 16, 12); break;
            // A filled triangle pointing right, built directly on the shared path; style goes back
            // to STROKE before break.
            case "play": paint.setStyle(Paint.Style.FILL); path.reset(); path.moveTo(8, 5); path.lineTo(19, 12); path.lineTo(8, 19); path.close(); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); break;
            case "user": canvas.drawCircle(12, 8.5f, 4, paint); path.reset(); path.moveTo(4.5f, 20.5f); path.cubicTo(5, 15.5f, 8, 13.5f, 12, 13.5f); path.cubicTo(16, 13.5f, 19, 15.5f, 19.5f, 20.5f); canvas.drawPath(path, paint); break;
            case "launch": poly(canvas, false, 11, 5, 5, 5, 5, 19, 19, 19, 19, 13); line(canvas, 11.5f, 12.5f, 20, 4); poly(canvas, false, 14, 4, 20, 4, 20, 10); break;
            // Traces the whole gear as one closed outline of eight teeth, 45 degrees apart,
            // starting straight up at -90 degrees.
            case "gear": {
                path.reset();
                for (int i = 0; i < 8; i++) {
                    double center = Math.toRadians(i * 45 - 90);
                    // Each tooth has four points: an inner root at -17 degrees, two outer tips at
                    // -9 and +9, and an inner root at +17. Example for i=0, j=0: angle -107
                    // degrees, x = 12 + cos(-107°)*6.6 ≈ 10.07 and y = 12 + sin(-107°)*6.6 ≈ 5.69.
                    double[] angles = {center - Math.toRadians(17), center - Math.toRadians(9),
                            center + Math.toRadians(9), center + Math.toRadians(17)};
                    float[] radii = {6.6f, 9.4f, 9.4f, 6.6f};
                    for (int j = 0; j < angles.length; j++) {
                        float x = 12f + (float) (Math.cos(angles[j]) * radii[j]);
                        float y = 12f + (float) (Math.sin(angles[j]) * radii[j]);
                        // Only the very first point starts the path; every other point extends it,
                        // so the teeth join into one shape.
                        if (i == 0 && j == 0) path.moveTo(x, y); else path.lineTo(x, y);
                    }
                }
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawCircle(12, 12, 3, paint);
                break;
            }
            case "upload": line(canvas, 12, 15, 12, 4); poly(canvas, false, 7.5f, 8.5f, 12, 4, 16.5f, 8.5f); line(canvas, 5, 19.5f, 19, 19.5f); break;
            case "check": poly(canvas, false, 5, 12.5f, 10, 17.5f, 19, 7); break;
            case "close": line(canvas, 6, 6, 18, 18); line(canvas, 18, 6, 6, 18); break;
            // A rounded body outline, a cross on the left and two filled buttons on the right.
            case "gamepad": {
                path.reset();
                path.moveTo(7, 7); path.lineTo(17, 7); path.cubicTo(21, 7, 22.5f, 13, 22, 16);
                path.cubicTo(21.5f, 19, 18.5f, 19.5f, 17, 17); path.lineTo(15.5f, 15); path.lineTo(8.5f, 15);
                path.lineTo(7, 17); path.cubicTo(5.5f, 19.5f, 2.5f, 19, 2, 16); path.cubicTo(1.5f, 13, 3, 7, 7, 7);
                path.close(); canvas.drawPath(path, paint);
                line(canvas, 7.5f, 9.5f, 7.5f, 12.5f); line(canvas, 6, 11, 9, 11);
                dot(canvas, 16, 10, 1); dot(canvas, 17.8f, 12, 1); break;
            }
            case "command": {
                canvas.drawCircle(7, 7, 2.6f, paint); canvas.drawCircle(17, 7, 2.6f, paint);
                canvas.drawCircle(7, 17, 2.6f, paint); canvas.drawCircle(17, 17, 2.6f, paint);
                line(canvas, 9.6f, 7, 9.6f, 17); line(canvas, 14.4f, 7, 14.4f, 17);
                line(canvas, 7, 9.6f, 17, 9.6f); line(canvas, 7, 14.4f, 17, 14.4f); break;
            }
            case "keyboard": {
                rect(canvas, 2.5f, 6, 21.5f, 18, 2.5f);
                // Top row dots at x = 6, 9, 12, 15 and 18, five in all.
                for (int x = 6; x <= 18; x += 3) dot(canvas, x, 9.8f, 0.9f);
                // Second row at x = 7.5, 10.5, 13.5 and 16.5, four dots offset half a step from
                // the row above.
                for (int x = 7; x <= 16; x += 3) dot(canvas, x + 0.5f, 12.6f, 0.9f);
                line(canvas, 8, 15.3f, 16, 15.3f); break;
            }
            case "keyboard-hide": {
                rect(canvas, 3.5f, 3, 20.5f, 13.5f, 2.2f);
                // Four dots at x = 7.2, 10.4, 13.6 and 16.8.
                for (int i = 0; i < 4; i++) dot(canvas, i * 3.2f + 7.2f, 6.6f, 0.85f);
                line(canvas, 8.5f, 10, 15.5f, 10);
                poly(canvas, false, 8.5f, 17, 12, 20.5f, 15.5f, 17); break;
            }
            case "palette": {
                canvas.drawCircle(12, 12, 8.5f, paint);
                // The oval matches the circle above (centre 12, radius 8.5). The arc starts at 90
                // degrees (bottom) and sweeps 180 degrees clockwise through the left side to the
                // top; close joins top to bottom, so filling it shades the left half.
                path.reset(); oval.set(3.5f, 3.5f, 20.5f, 20.5f); path.addArc(oval, 90, 180); path.close();
                paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); break;
            }
            case "mouse": rect(canvas, 6.5f, 3, 17.5f, 21, 5.5f); line(canvas, 12, 3, 12, 9.5f); line(canvas, 6.5f, 9.5f, 17.5f, 9.5f); break;
            case "pointer": poly(canvas, true, 6.5f, 3.5f, 6.5f, 18, 10, 14.8f, 12.5f, 20.3f, 14.7f, 19.3f, 12.3f, 14, 17, 14); break;
            case "devices": poly(canvas, false, 13.5f, 14.5f, 2.5f, 14.5f, 2.5f, 4, 18.5f, 4, 18.5f, 7.5f); line(canvas, 6.5f, 18.5f, 10.5f, 18.5f); line(canvas, 8.5f, 14.5f, 8.5f, 18.5f); rect(canvas, 15, 9.5f, 21.5f, 20.5f, 1.6f); line(canvas, 17.5f, 18.2f, 19, 18.2f); break;
            case "os-windows": rect(canvas, 4, 4, 11, 11, .8f); rect(canvas, 13, 4, 20, 11, .8f); rect(canvas, 4, 13, 11, 20, .8f); rect(canvas, 13, 13, 20, 20, .8f); break;
            case "windows": rect(canvas, 3.5f, 4, 15.5f, 13.5f, 2); rect(canvas, 8.5f, 10, 20.5f, 19.5f, 2); break;
            case "connect": rect(canvas, 3, 4.5f, 21, 16, 2); line(canvas, 12, 16, 12, 19.5f); line(canvas, 8.5f, 19.5f, 15.5f, 19.5f); line(canvas, 7.5f, 10.25f, 15, 10.25f); poly(canvas, false, 12, 7.5f, 15, 10.25f, 12, 13); break;
            case "monitor": rect(canvas, 3, 4.5f, 21, 16, 2); line(canvas, 12, 16, 12, 19.5f); line(canvas, 8.5f, 19.5f, 15.5f, 19.5f); break;
            case "screens": rect(canvas, 1.5f, 4, 13, 12.5f, 1.5f); rect(canvas, 11, 8.5f, 22.5f, 17, 1.5f); line(canvas, 5, 16, 8.5f, 16); line(canvas, 15, 20.5f, 19, 20.5f); break;
            case "sync": {
                // Two 140-degree arcs on one circle: 200 to 340 degrees across the top and 20 to
                // 160 across the bottom. Each arc is paired with a small arrowhead polyline.
                path.reset(); oval.set(4, 4, 20, 20); path.addArc(oval, 200, 140); canvas.drawPath(path, paint);
                poly(canvas, false, 16.5f, 2.5f, 18.6f, 5.6f, 15.3f, 7.2f);
                path.reset(); path.addArc(oval, 20, 140); canvas.drawPath(path, paint);
                poly(canvas, false, 7.5f, 21.5f, 5.4f, 18.4f, 8.7f, 16.8f); break;
            }
            case "desktop": rect(canvas, 3, 4.5f, 21, 17.5f, 2); line(canvas, 3, 14, 21, 14); dot(canvas, 6, 15.8f, .9f); line(canvas, 9, 20.5f, 15, 20.5f); break;
            case "search": canvas.drawCircle(10.5f, 10.5f, 6, paint); line(canvas, 15, 15, 20, 20); break;
            case "drive": rect(canvas, 3, 7, 21, 17, 2.5f); dot(canvas, 17, 12, 1.1f); line(canvas, 6.5f, 12, 12, 12); break;
            case "file": poly(canvas, true, 6, 3, 14, 3, 19, 8, 19, 21, 6, 21); poly(canvas, false, 14, 3, 14, 8, 19, 8); break;
            case "image": rect(canvas, 3, 5, 21, 19, 2); canvas.drawCircle(8.5f, 9.5f, 1.6f, paint); poly(canvas, false, 3.5f, 17, 9, 12.5f, 13, 16, 16, 13.5f, 20.5f, 17.5f); break;
            case "camera": rect(canvas, 3, 7, 21, 19.5f, 2.5f); poly(canvas, false, 8, 7, 9.5f, 4.5f, 14.5f, 4.5f, 16, 7); canvas.drawCircle(12, 13, 3.6f, paint); break;
            case "tablet": rect(canvas, 3, 5, 21, 19, 2.4f); dot(canvas, 9.2f, 12, 1.4f); dot(canvas, 14.8f, 12, 1.4f); break;
            case "download": line(canvas, 12, 4, 12, 15); poly(canvas, false, 7.5f, 11, 12, 15.5f, 16.5f, 11); line(canvas, 5, 19.5f, 19, 19.5f); break;
            case "folder": poly(canvas, true, 3, 6.5f, 9.5f, 6.5f, 11.5f, 8.5f, 21, 8.5f, 21, 19, 3, 19); break;
            case "terminal": rect(canvas, 2.5f, 4.5f, 21.5f, 19.5f, 2.5f); poly(canvas, false, 6.5f, 9.5f, 9.5f, 12, 6.5f, 14.5f); line(canvas, 11.5f, 15, 16.5f, 15); break;
            case "assist": path.reset(); path.moveTo(4, 5); path.lineTo(20, 5); path.quadTo(21, 5, 21, 6); path.lineTo(21, 15); path.quadTo(21, 16, 20, 16); path.lineTo(11, 16); path.lineTo(7, 20); path.lineTo(7, 16); path.lineTo(4, 16); path.quadTo(3, 16, 3, 15); path.lineTo(3, 6); path.quadTo(3, 5, 4, 5); path.close(); canvas.drawPath(path, paint); line(canvas, 8, 10.5f, 15.5f, 10.5f); poly(canvas, false, 13, 8, 15.5f, 10.5f, 13, 13); break;
            // Both ids share the shield outline; the off variant adds a diagonal slash, the other
            // adds a check mark.
            case "shield": case "shield-off": {
                path.reset();
                path.moveTo(12, 3); path.lineTo(19.5f, 6); path.lineTo(19.5f, 11.5f); path.cubicTo(19.5f, 16f, 16.5f, 19.3f, 12, 21);
                path.cubicTo(7.5f, 19.3f, 4.5f, 16, 4.5f, 11.5f); path.lineTo(4.5f, 6); path.close();
                canvas.drawPath(path, paint);
                if ("shield-off".equals(id)) line(canvas, 4, 4, 20, 20);
                else poly(canvas, false, 8.5f, 12, 11, 14.5f, 15.5f, 9.5f);
                break;
            }
            case "mic": rect(canvas, 9, 3, 15, 14.5f, 3); path.reset(); oval.set(5.5f, 5.5f, 18.5f, 17.5f); path.addArc(oval, 0, 180); canvas.drawPath(path, paint); line(canvas, 12, 17.5f, 12, 21); line(canvas, 9, 21, 15, 21); break;
            // The speaker body is a closed polygon for both ids. Sound waves or a cross are then
            // chosen by id.
            case "volume": case "volume-off": {
                poly(canvas, true, 3.5f, 9, 7.5f, 9, 12.5f, 5, 12.5f, 19, 7.5f, 15, 3.5f, 15);
                if ("volume".equals(id)) {
                    // Arcs from -50 to +50 degrees are centred on the right, where 0 degrees
                    // points; useCenter false keeps them as open curves without wedge lines.
                    oval.set(10.5f, 8.5f, 17.5f, 15.5f); canvas.drawArc(oval, -50, 100, false, paint);
                    oval.set(10, 5, 21, 19); canvas.drawArc(oval, -50, 100, false, paint);
                } else {
                    line(canvas, 15.5f, 9.5f, 20.5f, 14.5f); line(canvas, 20.5f, 9.5f, 15.5f, 14.5f);
                }
                break;
            }
            case "quality": rect(canvas, 3, 6, 19, 17, 2); line(canvas, 8, 20, 14, 20); line(canvas, 11, 17, 11, 20); poly(canvas, false, 7, 13.5f, 9.5f, 10.5f, 12, 13, 15, 9.5f); break;
            case "expand": rect(canvas, 6.5f, 6, 17.5f, 18, 1.8f); poly(canvas, false, 3, 8, 3, 16); poly(canvas, false, 21, 8, 21, 16); break;
            case "fullscreen": poly(canvas, false, 4, 9, 4, 4, 9, 4); poly(canvas, false, 15, 4, 20, 4, 20, 9); poly(canvas, false, 20, 15, 20, 20, 15, 20); poly(canvas, false, 9, 20, 4, 20, 4, 15); break;
            case "unfullscreen": poly(canvas, false, 9, 4, 9, 9, 4, 9); poly(canvas, false, 15, 4, 15, 9, 20, 9); poly(canvas, false, 20, 15, 15, 15, 15, 20); poly(canvas, false, 9, 20, 9, 15, 4, 15); break;
            // Two 50-degree arcs on a wide oval curve around the upright device rectangle on
            // opposite sides.
            case "rotate": rect(canvas, 8, 3, 16, 21, 2); path.reset(); oval.set(2, 6, 22, 18); path.addArc(oval, 200, 50); canvas.drawPath(path, paint); path.reset(); path.addArc(oval, 20, 50); canvas.drawPath(path, paint); break;
            case "menu": line(canvas, 5, 7.5f, 19, 7.5f); line(canvas, 5, 12, 19, 12); line(canvas, 5, 16.5f, 19, 16.5f); break;
            case "edit": poly(canvas, true, 4, 20, 5, 15.5f, 15.5f, 5, 19, 8.5f, 8.5f, 19); line(canvas, 13, 7.5f, 16.5f, 11); break;
            case "trash": line(canvas, 4, 7, 20, 7); poly(canvas, false, 9, 7, 9.5f, 4, 14.5f, 4, 15, 7); poly(canvas, false, 6, 7, 7, 20, 17, 20, 18, 7); break;
            case "mail": rect(canvas, 3, 5, 21, 19, 2.2f); poly(canvas, false, 4.5f, 7.5f, 12, 13, 19.5f, 7.5f); break;
            case "more": dot(canvas, 6, 12, 1.6f); dot(canvas, 12, 12, 1.6f); dot(canvas, 18, 12, 1.6f); break;
            case "clipboard": rect(canvas, 5, 5, 19, 21, 2); rect(canvas, 9, 3, 15, 7, 1.5f); line(canvas, 8.5f, 12, 15.5f, 12); line(canvas, 8.5f, 16, 13.5f, 16); break;
            case "chevron": poly(canvas, false, 9.5f, 5.5f, 16, 12, 9.5f, 18.5f); break;
            case "chevron-up": poly(canvas, false, 5.5f, 14.5f, 12, 8, 18.5f, 14.5f); break;
            case "chevron-down": poly(canvas, false, 5.5f, 9.5f, 12, 16, 18.5f, 9.5f); break;
            // Two quadratic curves through (12,3) and (12,21) form a lens shape around a circular
            // pupil; eye-off adds a slash.
            case "eye": case "eye-off": path.reset(); path.moveTo(2.5f, 12); path.quadTo(12, 3, 21.5f, 12); path.quadTo(12, 21, 2.5f, 12); path.close(); canvas.drawPath(path, paint); canvas.drawCircle(12, 12, 3, paint); if ("eye-off".equals(id)) line(canvas, 4, 4, 20, 20); break;
            // Same lens as the eye icon, but with a filled pupil.
            case "watch": path.reset(); path.moveTo(2.5f, 12); path.quadTo(12, 3, 21.5f, 12); path.quadTo(12, 21, 2.5f, 12); path.close(); canvas.drawPath(path, paint); dot(canvas, 12, 12, 2.6f); break;
            case "pulse": rect(canvas, 2.5f, 4.5f, 21.5f, 19.5f, 2.5f); poly(canvas, false, 5, 12.5f, 8.5f, 12.5f, 10.5f, 8, 13.5f, 16.5f, 15.5f, 11, 19, 11); break;
            // The rounded body is added to the path in a clockwise direction, with a tail polyline
            // and three filled dots.
            case "chat": path.reset(); oval.set(3, 4, 21, 17); path.addRoundRect(oval, 4, 4, Path.Direction.CW); canvas.drawPath(path, paint); poly(canvas, false, 8, 17, 7, 21, 12, 17); dot(canvas, 8, 10.5f, 1.2f); dot(canvas, 12, 10.5f, 1.2f); dot(canvas, 16, 10.5f, 1.2f); break;
            case "wheel": rect(canvas, 6.5f, 3, 17.5f, 21, 5.5f); line(canvas, 12, 7, 12, 11); break;
            case "help": canvas.drawCircle(12, 12, 8.5f, paint); path.reset(); path.moveTo(9.3f, 9.6f); path.cubicTo(9.3f, 6.6f, 14.7f, 6.6f, 14.7f, 9.8f); path.cubicTo(14.7f, 11.6f, 12, 11.8f, 12, 13.8f); canvas.drawPath(path, paint); dot(canvas, 12, 16.6f, 1); break;
            case "info": canvas.drawCircle(12, 12, 8.5f, paint); line(canvas, 12, 11, 12, 16.5f); dot(canvas, 12, 7.8f, 1); break;
            // The oval is centred at (12,14) with radius 9; an arc starting at 180 degrees and
            // sweeping 180 draws the upper half as a dial, with a needle from the centre.
            case "speed": path.reset(); oval.set(3, 5, 21, 23); path.addArc(oval, 180, 180); canvas.drawPath(path, paint); line(canvas, 12, 14, 16.5f, 8.5f); dot(canvas, 12, 14, 1.4f); break;
            case "touch": path.reset(); path.moveTo(10, 13); path.lineTo(10, 5.5f); path.cubicTo(10, 3.5f, 13, 3.5f, 13, 5.5f); path.lineTo(13, 10.5f); path.lineTo(17.5f, 11.5f); path.cubicTo(19, 11.8f, 19.8f, 13, 19.5f, 14.5f); path.lineTo(18.5f, 19f); path.cubicTo(18.2f, 20.3f, 17, 21, 15.8f, 21); path.lineTo(12, 21); path.cubicTo(11, 21, 10.2f, 20.6f, 9.6f, 19.8f); path.lineTo(6.2f, 15.4f); path.cubicTo(5.5f, 14.4f, 6.6f, 13, 7.8f, 13.6f); path.lineTo(10, 15); canvas.drawPath(path, paint); break;
            case "tune": line(canvas, 4, 8, 20, 8); line(canvas, 4, 16, 20, 16); dot(canvas, 9, 8, 2); dot(canvas, 15, 16, 2); break;
            case "settings": {
                line(canvas, 4, 7, 20, 7); line(canvas, 4, 12, 20, 12); line(canvas, 4, 17, 20, 17);
                // Knobs are filled with the background first so the slider lines don't show through them.
                Shader shader = paint.getShader(); paint.setShader(null);
                paint.setStyle(Paint.Style.FILL); paint.setColor(Ui.BG);
                canvas.drawCircle(9, 7, 2.4f, paint); canvas.drawCircle(15, 12, 2.4f, paint); canvas.drawCircle(8, 17, 2.4f, paint);
                // Shader, colour and style are restored from the field and local before the rings
                // are stroked. Because the rings are drawn after the background discs, they sit on
                // top of them.
                paint.setShader(shader); paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(9, 7, 2.4f, paint); canvas.drawCircle(15, 12, 2.4f, paint); canvas.drawCircle(8, 17, 2.4f, paint);
                break;
            }
            case "logout": poly(canvas, false, 10, 4, 5, 4, 5, 20, 10, 20); line(canvas, 10, 12, 20, 12); poly(canvas, false, 16, 8, 20, 12, 16, 16); break;
            case "exit": poly(canvas, false, 13, 4, 5, 4, 5, 20, 13, 20); line(canvas, 10, 12, 20.5f, 12); poly(canvas, false, 17, 8.5f, 20.5f, 12, 17, 15.5f); break;
            case "esc": rect(canvas, 3, 6, 21, 18, 3); poly(canvas, false, 9.5f, 9.5f, 7, 12, 9.5f, 14.5f); line(canvas, 7, 12, 16, 12); break;
            case "notice": poly(canvas, true, 4, 9.5f, 8, 9.5f, 15, 5, 15, 19, 8, 14.5f, 4, 14.5f); line(canvas, 18, 9, 18.5f, 15); break;
            case "smile": canvas.drawCircle(12, 12, 9, paint); dot(canvas, 9, 10, 1.15f); dot(canvas, 15, 10, 1.15f); path.reset(); oval.set(8, 9.5f, 16, 16.5f); path.addArc(oval, 25, 130); canvas.drawPath(path, paint); break;
            case "hud": rect(canvas, 8.2f, 3.2f, 15.8f, 20.8f, 3.8f); dot(canvas, 12, 8.4f, .95f); dot(canvas, 12, 12, .95f); dot(canvas, 12, 15.6f, .95f); break;
            case "apps": rect(canvas, 4, 4, 10.5f, 10.5f, 2.2f); rect(canvas, 13.5f, 4, 20, 10.5f, 2.2f); rect(canvas, 4, 13.5f, 10.5f, 20, 2.2f); line(canvas, 16.75f, 13.5f, 16.75f, 20); line(canvas, 13.5f, 16.75f, 20, 16.75f); break;
            case "grid": rect(canvas, 3.5f, 4.5f, 11, 11, 2); rect(canvas, 13, 4.5f, 20.5f, 11, 2); rect(canvas, 3.5f, 13, 11, 19.5f, 2); rect(canvas, 13, 13, 20.5f, 19.5f, 2); break;
            case "portrait": rect(canvas, 7, 3, 17, 21, 2); line(canvas, 10.5f, 17.5f, 13.5f, 17.5f); break;
            case "landscape": rect(canvas, 3, 7, 21, 17, 2); line(canvas, 17.5f, 10.5f, 17.5f, 13.5f); break;
            // Each arc starts at 225 degrees and sweeps 90, covering the upward-facing quarter.
            // The three ovals shrink toward the dot at (12,18.6).
            case "wifi": oval.set(2.5f, 5, 21.5f, 24); canvas.drawArc(oval, 225, 90, false, paint); oval.set(6, 8.5f, 18, 20.5f); canvas.drawArc(oval, 225, 90, false, paint); oval.set(9.5f, 12, 14.5f, 17); canvas.drawArc(oval, 225, 90, false, paint); dot(canvas, 12, 18.6f, 1.3f); break;
            case "back": poly(canvas, false, 15, 5, 8, 12, 15, 19); break;
            // An unrecognised id still draws something visible: a circle of radius 8.
            default: canvas.drawCircle(12, 12, 8, paint); break;
        }
    }
}
