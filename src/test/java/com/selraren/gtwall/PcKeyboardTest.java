/*
 * Builds a SoftKeyboard around an Input whose feedback records each outgoing packet as text. It
 * then finds the PcKeyboard inside the SoftKeyboard and gives it a 720-pixel-wide layout so key
 * rectangles exist. A key is tapped by sending a down event and then an up event at the centre of
 * the rectangle that debugKeys reports. A key's drawn look is read by rendering the whole keyboard
 * to a bitmap, which native graphics mode fills with real pixels.
 */
package com.selraren.gtwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The 电脑键盘 page inside SoftKeyboard: taps go out through Input as Windows VK codes; a tapped modifier latches for the next key. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PcKeyboardTest {
    final List<String> sent = new ArrayList<>();
    SoftKeyboard soft;
    PcKeyboard kb;

    /**
     * Depth-first search that returns the first PcKeyboard in the tree, or null.
     */
    static PcKeyboard find(View v) {
        if (v instanceof PcKeyboard) return (PcKeyboard) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            PcKeyboard k = find(((ViewGroup) v).getChildAt(i));
            if (k != null) return k;
        }
        return null;
    }

    void tap(int code) throws Exception {
        JSONArray keys = kb.debugKeys().getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            JSONObject k = keys.getJSONObject(i);
            if (k.getInt("code") != code) continue;
            JSONArray r = k.getJSONArray("rect");
            // rect holds left, top, right and bottom, so the centre is the average of each pair.
            float x = (r.getInt(0) + r.getInt(2)) / 2f, y = (r.getInt(1) + r.getInt(3)) / 2f;
            long t = SystemClock.uptimeMillis();
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // The up event comes at the same point 50 ms after the down, making one short tap on
            // the first key with this code.
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        throw new AssertionError("no key " + code);
    }

    int pixelOf(int code) throws Exception {
        Bitmap b = Bitmap.createBitmap(kb.getWidth(), kb.getHeight(), Bitmap.Config.ARGB_8888);
        kb.draw(new Canvas(b));
        JSONArray keys = kb.debugKeys().getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            JSONArray r = keys.getJSONObject(i).getJSONArray("rect");
            // Samples 3 pixels in from the bottom-left corner of the key's rectangle.
            if (keys.getJSONObject(i).getInt("code") == code) return b.getPixel(r.getInt(0) + 3, r.getInt(3) - 3);
        }
        throw new AssertionError("no key " + code);
    }

    @Test public void latchedModifierGoesWithTheTappedKey() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Input input = new Input(Wall.get(app));
        input.setFeedback(packet -> sent.add(Input.describe(packet)));
        soft = new SoftKeyboard(app, input, new Store(app), "pc1");
        kb = find(soft);
        // Width is fixed at 720, and the height is left to the keyboard; layout must follow so the
        // rectangles and the drawing use real sizes.
        kb.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        kb.layout(0, 0, kb.getMeasuredWidth(), kb.getMeasuredHeight());
        int plain = pixelOf(Keys.CTRL);
        tap(Keys.CTRL);
        assertTrue(soft.latched(Keys.CTRL));
        // Tapping a modifier alone sends nothing.
        assertEquals(List.of(), sent);
        assertNotEquals(plain, pixelOf(Keys.CTRL));   // a latched modifier is drawn lit
        tap('C');
        // 0x0D is the Windows Enter code; it goes out without Ctrl, which shows the latch ended
        // with the C tap.
        tap(0x0D);
        tap(Keys.WIN);                                  // Win alone is sent at once
        assertEquals(List.of(Input.describe(Input.tapEvents('C', Keys.CTRL)), Input.describe(Input.tapEvents(0x0D)),
                Input.describe(Input.tapEvents(Keys.WIN))), sent);
        // Once the latch is spent, Ctrl draws as it did before.
        assertEquals(plain, pixelOf(Keys.CTRL));
    }
}
