/*
 * Builds the login entry screen as a scrolling column. It holds a back control, the logo block,
 * two buttons that open the scan and email login pages, a hint, and an agreement line whose links
 * open AgreementPage. The email button is kept in a field so its visibility can follow
 * wall.emailSupported(). refreshEmail runs at the end of build, on each onShow and on each
 * onWallChanged, and it tolerates calls that come before build. onShow also turns off fullscreen
 * and keep-screen-on and asks wall for an email probe before refreshing.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * <p>登录入口页：中间 logo+文字，下面「扫码登录」主按钮、「邮箱登录」次按钮；
 * 邮箱入口按 {@code wall.emailSupported()} 显隐。
 * 底部小字「登录即表示同意《许可协议》《隐私政策》与《未成年人使用须知》」，点开进对应协议页。</p>
 */
final class LoginEntryPage extends Page {

    private LinearLayout emailButton;

    LoginEntryPage(MainActivity activity) {
        super(activity);
    }

    @Override
    View build() {
        final MainActivity a = activity;
        FrameLayout root = new FrameLayout(a);
        ScrollView scroll = new ScrollView(a);
        // fillViewport stretches the column to the screen height when its content is shorter,
        // giving the spacer views height to fill.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = Ui.column(a);
        col.setPadding(Ui.dp(a, 24), Ui.dp(a, 6), Ui.dp(a, 24), Ui.dp(a, 22));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT for FrameLayout params.
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = Ui.row(a);
        IconView back = new IconView(a, "back");
        back.setColor(Ui.TX);
        int bp = Ui.dp(a, 10);
        back.setPadding(bp, bp, bp, bp);
        back.setContentDescription("返回");
        // A transparent rounded shape wrapped in a ripple, so only the touch feedback is visible.
        back.setBackground(Ui.ripple(Ui.rounded(Color.TRANSPARENT, 0, Ui.dpf(a, 22), 0), Ui.dpf(a, 22)));
        back.setOnClickListener(v -> {
            // When goBack reports nothing to return to, the wall page is shown instead, so the
            // back control always leaves this page.
            if (!a.goBack()) a.show(a.wallPage());
        });
        top.addView(back, Ui.lp(Ui.dp(a, 44), Ui.dp(a, 44)));
        col.addView(top, Ui.lp(-1, -2));

        LinearLayout brand = Ui.column(a);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.gtwall_logo);
        logo.setContentDescription("GT远程");
        brand.addView(logo, Ui.lp(Ui.dp(a, 64), Ui.dp(a, 64)));
        TextView wordmark = Ui.wordmark(a, 28);
        LinearLayout.LayoutParams wm = Ui.lp(-2, -2);
        wm.topMargin = Ui.dp(a, 16);
        brand.addView(wordmark, wm);
        TextView sub = Ui.text(a, "登录后即可远程控制你的电脑", 13, Ui.TX3);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = Ui.lp(-2, -2);
        sp.topMargin = Ui.dp(a, 8);
        brand.addView(sub, sp);
        LinearLayout.LayoutParams bl = Ui.lp(-1, -2);
        bl.topMargin = Ui.dp(a, 36);
        col.addView(brand, bl);

        // First of two identical spacers; the second sits above the agreement line, so the buttons
        // and hint lie between them.
        col.addView(Ui.spacer(a), Ui.lp(-1, 1, 1f));

        LinearLayout scan = entryButton(a, "扫码登录", "camera", true);
        scan.setOnClickListener(v -> a.open(new LoginPage(a)));
        col.addView(scan, Ui.lp(-1, Ui.dp(a, 52)));

        // Kept in a field so refreshEmail can show or hide it later.
        emailButton = entryButton(a, "邮箱登录", "mail", false);
        emailButton.setOnClickListener(v -> a.open(new EmailLoginPage(a)));
        LinearLayout.LayoutParams ep = Ui.lp(-1, Ui.dp(a, 52));
        ep.topMargin = Ui.dp(a, 12);
        col.addView(emailButton, ep);

        TextView hint = Ui.text(a, "电脑端打开 GT远程 › 手机登录，用相机扫二维码", 12, Ui.TX3);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = Ui.lp(-1, -2);
        hp.topMargin = Ui.dp(a, 14);
        col.addView(hint, hp);

        col.addView(Ui.spacer(a), Ui.lp(-1, 1, 1f));

        TextView agree = agreementLine(a);
        LinearLayout.LayoutParams gp = Ui.lp(-1, -2);
        gp.topMargin = Ui.dp(a, 10);
        col.addView(agree, gp);

        // Sets the email button's first visibility here, because any earlier refreshEmail call
        // returned early while the field was still null.
        refreshEmail();
        return root;
    }

    /** 登录方式入口钮：主钮 = 渐变底 + ON_AC 字；次钮 = 淡 AC 底 + AC 字。 */
    private LinearLayout entryButton(Context ctx, String label, String icon, boolean primary) {
        LinearLayout btn = Ui.row(ctx);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(Ui.dp(ctx, 24), 0, Ui.dp(ctx, 24), 0);
        float r = Ui.dpf(ctx, 26);
        // The primary button uses the AC_GRAD gradient with ON_AC content. The secondary uses AC
        // at 0.12 alpha behind AC content.
        if (primary) {
            btn.setBackground(Ui.ripple(Ui.gradient(Ui.AC_GRAD, r), r));
        } else {
            btn.setBackground(Ui.ripple(
                    Ui.rounded(Ui.alpha(Ui.AC, 0.12f), 0, r, 0), r));
        }
        IconView ic = new IconView(ctx, icon);
        ic.setColor(primary ? Ui.ON_AC : Ui.AC);
        btn.addView(ic, Ui.lp(Ui.dp(ctx, 20), Ui.dp(ctx, 20)));
        TextView t = Ui.text(ctx, label, 17, primary ? Ui.ON_AC : Ui.AC);
        t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tp = Ui.lp(-2, -2);
        tp.leftMargin = Ui.dp(ctx, 8);
        btn.addView(t, tp);
        btn.setClickable(true);
        btn.setFocusable(true);
        btn.setContentDescription(label);
        return btn;
    }

    /** 同意书超链一行：三个协议名高亮、点开对应协议页。 */
    private TextView agreementLine(Context ctx) {
        // Each token passed to link must appear verbatim in this string, because link finds it
        // with indexOf.
        final String all = "登录即表示同意《许可协议》《隐私政策》与《未成年人使用须知》";
        SpannableString sp = new SpannableString(all);
        link(sp, all, "《许可协议》", Agreements.LICENSE);
        link(sp, all, "《隐私政策》", Agreements.PRIVACY);
        link(sp, all, "《未成年人使用须知》", Agreements.CHILD);
        TextView t = Ui.text(ctx, all, 11, Ui.TX3);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(Ui.dp(ctx, 3), 1f);
        // Replaces the plain text from Ui.text with the spanned copy. LinkMovementMethod is what
        // delivers taps to the ClickableSpans.
        t.setText(sp);
        t.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the colour Android paints over a link while it is pressed.
        t.setHighlightColor(Color.TRANSPARENT);
        return t;
    }

    private void link(SpannableString sp, String all, String token, final Agreements.Doc doc) {
        int i = all.indexOf(token);
        // Only the first occurrence is linked, and a missing token leaves the text unlinked rather
        // than failing.
        if (i < 0) return;
        sp.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                activity.open(new AgreementPage(activity, doc));
            }

            @Override public void updateDrawState(TextPaint ds) {
                // Links take the accent colour and drop the default underline.
                ds.setColor(Ui.AC);
                ds.setUnderlineText(false);
            }
        }, i, i + token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** 邮箱入口按 {@code wall.emailSupported()} 显隐。 */
    private void refreshEmail() {
        // onShow or onWallChanged can arrive before build has created the button.
        if (emailButton == null) return;
        emailButton.setVisibility(wall.emailSupported() ? View.VISIBLE : View.GONE);
    }

    @Override
    void onShow() {
        activity.setFullscreen(false);
        activity.keepScreenOn(false);
        // Starts the email probe, then applies the currently known support state right away.
        wall.emailProbeSoon(true);
        refreshEmail();
    }

    @Override
    void onWallChanged() {
        refreshEmail();
        if (view != null) view.requestLayout(); // 入口按钮显隐后重排
    }
}
