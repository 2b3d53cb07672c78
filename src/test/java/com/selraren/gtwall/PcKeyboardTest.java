package com.selraren.gtwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The 电脑键盘 page: taps send Windows VK codes; a tapped modifier latches for the next key (SoftKeyboard's rule). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PcKeyboardTest {
    final List<String> sent = new ArrayList<>();
    final List<Integer> latched = new ArrayList<>();
    final PcKeyboard kb = new PcKeyboard(RuntimeEnvironment.getApplication(), new PcKeyboard.Host() {
        // as SoftKeyboard: onModifier toggles the latch, onKey presses with the latched modifiers and clears them
        public void onModifier(int keyCode) { if (!latched.remove(Integer.valueOf(keyCode))) latched.add(keyCode); }
        public void onKey(int keyCode) { sent.add(latched + "+" + keyCode); latched.clear(); }
        public boolean latched(int keyCode) { return latched.contains(keyCode); }
    });

    void tap(int code) throws Exception {
        JSONArray keys = kb.debugKeys().getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            JSONObject k = keys.getJSONObject(i);
            if (k.getInt("code") != code) continue;
            JSONArray r = k.getJSONArray("rect");
            float x = (r.getInt(0) + r.getInt(2)) / 2f, y = (r.getInt(1) + r.getInt(3)) / 2f;
            long t = SystemClock.uptimeMillis();
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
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
            if (keys.getJSONObject(i).getInt("code") == code) return b.getPixel(r.getInt(0) + 3, r.getInt(3) - 3);
        }
        throw new AssertionError("no key " + code);
    }

    @Test public void latchedModifierGoesWithTheTappedKey() throws Exception {
        kb.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        kb.layout(0, 0, kb.getMeasuredWidth(), kb.getMeasuredHeight());
        int plain = pixelOf(Keys.CTRL);
        tap(Keys.CTRL);
        assertEquals(Arrays.asList(Keys.CTRL), latched);
        assertNotEquals(plain, pixelOf(Keys.CTRL));   // a latched modifier is drawn lit
        tap('C');
        tap(0x0D);
        tap(Keys.WIN);                                  // Win alone is sent at once
        assertEquals(Arrays.asList("[17]+67", "[]+13", "[]+91"), sent);
        assertEquals(plain, pixelOf(Keys.CTRL));
    }
}
