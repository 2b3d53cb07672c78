/*
 * Shows a round profile picture: a letter on a gradient circle lies under an image view, and the
 * image covers it only when the profile has a usable avatar URL. The oval outline with clipping
 * rounds both children, and update reloads the picture only when the URL changes.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

final class ProfileAvatar extends FrameLayout
{
    private final TextView letter;
    private final ImageView image;
    private String url = "";

    ProfileAvatar(Context c)
    {
        super(c);
        letter = Ui.text(c, "?", 24, Ui.ON_AC);
        letter.setGravity(Gravity.CENTER);
        letter.setBackground(Ui.gradient(Ui.AC_GRAD, Ui.dpf(c, 40)));
        addView(letter, new FrameLayout.LayoutParams(-1, -1));
        image = new ImageView(c);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new FrameLayout.LayoutParams(-1, -1));
        setOutlineProvider(new ViewOutlineProvider()
        { @Override public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); } });
        setClipToOutline(true);
        setContentDescription("\u5934\u50cf");
    }

    void update(JSONObject p, String fallback)
    {
        letter.setText(FeedbackPage.firstChar(p.optString("nickname", fallback)));
        String next = p.optString("avatar", "");
        // An expired URL counts as empty, so the letter shows instead of a picture that will not
        // load.
        if (FeedbackMedia.expired(next)) next = "";
        // Comparing with the stored url avoids reloading on every refresh; the old drawable is
        // cleared first so a previous picture does not linger while the new one loads.
        if (!next.equals(url))
        {
            url = next;
            image.setImageDrawable(null);
            if (!url.isEmpty()) FeedbackMedia.into(image, url, 256);
        }
        image.setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
