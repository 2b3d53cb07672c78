/*
 * Builds MainActivity through Robolectric, opens a LoginEntryPage and checks it through the view
 * tree. The logo has an image, the title and scan-login texts are present, and the agreement line
 * carries three clickable spans. Clicking the second span opens the privacy AgreementPage with
 * every section shown, and back returns to the entry page.
 */
package com.selraren.gtwall;

import static com.selraren.gtwall.LoopbackPc.views;
import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pages built on Page and Ui, shown through MainActivity: the login entry and an agreement opened from it. */
@RunWith(RobolectricTestRunner.class)
public class PagesShowTest {

    @Test public void loginEntryShowsLogoAndButtonsAndOpensAgreement() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginEntryPage entry = new LoginEntryPage(a);
        a.open(entry);
        assertSame(entry, a.currentPage());
        View v = entry.view;
        assertTrue(v.isAttachedToWindow());
        ImageView logo = views(v, ImageView.class).get(0);
        assertNotNull(logo.getDrawable());
        List<String> texts = new ArrayList<>();
        for (TextView t : views(v, TextView.class)) texts.add(t.getText().toString());
        assertTrue(texts.toString(), texts.contains("GT远程") && texts.contains("扫码登录"));

        TextView line = null;
        // If several texts start with the agreement phrase, the last one is used.
        for (TextView t : views(v, TextView.class)) if (t.getText().toString().startsWith("登录即表示同意")) line = t;
        ClickableSpan[] links = ((Spanned) line.getText()).getSpans(0, line.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        // The second of the three links must open the privacy document, as the cast and check
        // below require.
        links[1].onClick(line);
        AgreementPage doc = (AgreementPage) a.currentPage();
        assertSame(Agreements.PRIVACY, doc.doc());
        texts.clear();
        for (TextView t : views(doc.view, TextView.class)) texts.add(t.getText().toString());
        assertTrue(texts.contains("隐私政策"));
        // Each section is a title and body pair, and each must appear as a whole text.
        for (String[] sec : Agreements.PRIVACY.sections) assertTrue(texts.contains(sec[0]) && texts.contains(sec[1]));

        a.onBackPressed();
        assertSame(entry, a.currentPage());
    }
}
