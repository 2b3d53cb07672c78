/*
 * Shows one agreement document read-only: a top bar with the document title, then a scrolling
 * column of bold headings, each followed by its body text. The top bar's back action and the
 * system back key both go through leave(), which tries the activity's history first and falls back
 * to the wall page.
 */
package com.selraren.gtwall;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 条款 / 隐私：只读展示一份文档；返回时回到上一页，回不去则回墙页。 */
final class AgreementPage extends Page {
    private final Agreements.Doc doc;

    AgreementPage(MainActivity activity, Agreements.Doc doc) {
        super(activity);
        this.doc = doc;
    }

    Agreements.Doc doc() {
        return doc;
    }

    @Override
    View build() {
        final MainActivity a = activity;
        LinearLayout root = Ui.column(a);
        root.addView(Ui.topBar(a, doc.title, v -> leave()), Ui.lp(-1, -2));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = Ui.column(a);
        body.setPadding(Ui.dp(a, 20), Ui.dp(a, 4), Ui.dp(a, 20), Ui.dp(a, 30));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, Ui.lp(-1, 0, 1));

        // Each section is a two-element array: index 0 is the heading and index 1 the paragraph.
        // The first heading gets a 12dp top margin and later ones 16dp, so sections stand apart.
        for (int i = 0; i < doc.sections.length; i++) {
            String[] sec = doc.sections[i];
            TextView h = Ui.text(a, sec[0], 14, Ui.TX);
            h.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams hp = Ui.lp(-1, -2);
            hp.topMargin = Ui.dp(a, i == 0 ? 12 : 16);
            body.addView(h, hp);

            TextView p = Ui.text(a, sec[1], 14, Ui.TX2);
            p.setLineSpacing(Ui.dp(a, 4), 1f);
            LinearLayout.LayoutParams pp = Ui.lp(-1, -2);
            pp.topMargin = Ui.dp(a, 6);
            body.addView(p, pp);
        }
        return root;
    }

    @Override
    void onShow() {
        // Fullscreen is switched off on every show, whatever state the earlier page left behind.
        activity.setFullscreen(false);
    }

    @Override
    boolean onBack() {
        leave();
        // Returning true marks the back press as handled here.
        return true;
    }

    private void leave() {
        // goBack() returning true means an earlier page was restored. Otherwise the wall page is
        // shown instead.
        if (activity.goBack()) return;
        activity.show(activity.wallPage());
    }
}
