/*
 * Robolectric checks of the Ui helpers that pages are built from (theme palette, alpha, dividers,
 * spacer), and of Scanner: start() with no camera, then raw luminance frames handed straight to
 * frame().
 */
package com.selraren.gtwall;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The Ui rules pages rely on, and the login scanner's decode and no-camera paths. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Ui.applyTheme sets static fields that every test reads, so each test ends back on the dark
     * palette whatever order the tests run in.
     */
    @After public void dark() { Ui.applyTheme(false); }

    @Test public void themeSwitchRepaintsPaletteAndNewViews() {
        Ui.applyTheme(false);
        // The dark values are captured first so both the switch to light and the switch back can
        // be compared against them.
        int darkBg = Ui.BG, darkTx = Ui.TX, darkAc = Ui.AC;
        Ui.applyTheme(true);
        assertTrue(Ui.light);
        assertNotEquals(darkBg, Ui.BG);
        assertNotEquals(darkTx, Ui.TX);
        assertNotEquals(darkAc, Ui.AC);
        // A view created after the switch must take the light TX as its text colour.
        assertEquals(Ui.TX, Ui.text(c, "x", 14, Ui.TX).getCurrentTextColor());
        Ui.applyTheme(false);
        assertFalse(Ui.light);
        assertEquals(darkBg, Ui.BG);
    }

    @Test public void alphaReplacesTheAlphaByte() {
        // Only the top byte changes, whatever it held before (none, 0xFF, 0x00): 0.10 gives 0x1A,
        // 0.5 gives 0x80 and 1 gives 0xFF, while the low 24 bits pass through.
        assertEquals(0x1AAAE1F0, Ui.alpha(0xAAE1F0, 0.10f));
        assertEquals(0x80112233, Ui.alpha(0xFF112233, 0.5f));
        assertEquals(0xFF112233, Ui.alpha(0x00112233, 1f));
    }

    @Test public void dividersAndSpacerSizeThemselvesWithoutParams() {
        LinearLayout col = Ui.column(c);
        View line = Ui.divider(c), inset = Ui.menuDivider(c);
        col.addView(line);
        col.addView(inset);
        LinearLayout bar = Ui.topBar(c, "标题", v -> {});
        TextView title = (TextView) bar.getChildAt(1);
        LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams) title.getLayoutParams();
        // The title is the bar's second child. Making it wrap_content with no weight leaves the
        // free width to the spacer, so the end label reaching the right padding proves the spacer
        // stretched.
        tp.width = -2; tp.weight = 0;
        bar.addView(Ui.spacer(c));
        TextView end = Ui.text(c, "尾", 14, Ui.TX);
        bar.addView(end);
        col.addView(bar, Ui.lp(-1, -2));
        int w = Ui.dp(c, 360);
        // An exact 360 dp width and a height capped at 2000 px, followed by layout, give the views
        // real sizes and positions to assert on.
        col.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        col.layout(0, 0, w, col.getMeasuredHeight());
        // The dividers were added with no LayoutParams, so these sizes come from the views
        // themselves: full width and at least 1 px tall, with the menu divider inset from the
        // left.
        assertTrue(line.getHeight() >= 1);
        assertEquals(w, line.getWidth());
        assertTrue(inset.getHeight() >= 1 && inset.getLeft() > 0);
        assertEquals(w - bar.getPaddingRight(), end.getRight());
    }

    @Test public void scannerDecodesAFrameAndReportsAMissingCamera() throws Exception {
        List<String> seen = new ArrayList<>();
        Scanner s = new Scanner(c, new TextureView(c), new Scanner.Listener() {
            @Override public boolean onCode(String text) { seen.add("code:" + text); return true; }
            @Override public void onCameraError(String message) { seen.add("error"); }
        });
        // With no camera available, start() must report through onCameraError before any frame is
        // given.
        s.start();
        assertEquals("error", seen.get(0));

        String text = "gtwall://login?c=gwa-0123456789abcdef";
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] lum = new byte[240 * 240];
        // The bit matrix becomes a row-major 8-bit luminance plane, with dark modules 0 and light
        // ones 255; the module at x=3, y=2 lands at index 2*240+3 = 483.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) lum[y * 240 + x] = (byte) (m.get(x, y) ? 0 : 255);
        // A frame of zero bytes holds no code, so it must not reach onCode.
        s.frame(new byte[240 * 240], 240, 240);
        s.frame(lum, 240, 240);
        // Results arrive asynchronously. This waits up to about 2 s (200 × 10 ms), idling the main
        // looper each turn so callbacks posted there can run.
        for (int i = 0; i < 200 && seen.size() < 2; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        // Exactly the error and one code, in that order; the blank frame adds nothing.
        assertEquals(List.of("error", "code:" + text), seen);
    }
}
