package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

// Shows the Draw2 raster scaled to the view's size.
final class Draw2View extends View {
    interface Host {
        // The view was attached to a window or got a non-empty size.
        void onDraw2ViewReady(Draw2View view);

        // onDraw finished drawing the bitmap.
        void onDraw2ViewPresented(Draw2View view);

        // The view was detached from its window.
        void onDraw2ViewUnavailable(Draw2View view);
    }

    private final Host host;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private Bitmap bitmap;

    Draw2View(Context context, Host host) {
        super(context);
        this.host = host;
        setVisibility(INVISIBLE);
    }

    void setBitmap(Bitmap value) { bitmap = value; }

    // Returns a copy of the current bitmap at the given size, or null if there is none.
    Bitmap snapshot(int width, int height) {
        Bitmap source = bitmap;
        if (source == null || source.isRecycled()) return null;
        if (source.getWidth() == width && source.getHeight() == height) {
            return source.copy(Bitmap.Config.ARGB_8888, false);
        }
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap current = bitmap;
        if (current != null && !current.isRecycled()) {
            destination.set(0, 0, getWidth(), getHeight());
            paint.setFilterBitmap(current.getWidth() != getWidth() ||
                    current.getHeight() != getHeight());
            canvas.drawBitmap(current, null, destination, paint);
        }
        host.onDraw2ViewPresented(this);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        host.onDraw2ViewReady(this);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) host.onDraw2ViewReady(this);
    }

    @Override protected void onDetachedFromWindow() {
        host.onDraw2ViewUnavailable(this);
        super.onDetachedFromWindow();
    }
}
