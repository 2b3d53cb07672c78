/*
 * Wraps a scrolling view and turns a downward drag, begun while that view is at its top, into
 * pull-to-refresh. onInterceptTouchEvent watches the touch until the drag is clearly downward,
 * then claims the events. onTouchEvent moves the content and updates a hint, and a release past
 * the threshold runs the refresh callback. configure must run first. refreshing stays true,
 * blocking new pulls, until finish is called, which hides the hint and slides the content back.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

final class PullRefreshLayout extends FrameLayout
{
    private final int slop;
    private View scrolling;
    private Runnable refresh;
    private TextView hint;
    private float startX, startY, distance;
    private boolean eligible, pulling, refreshing;

    PullRefreshLayout(Context c)
    {
        super(c);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
    }

    void configure(View scrolling, Runnable refresh)
    {
        this.scrolling = scrolling;
        this.refresh = refresh;
        hint = Ui.text(getContext(), "\u4e0b\u62c9\u5237\u65b0", 12, Ui.TX2);
        hint.setGravity(Gravity.CENTER);
        addView(hint, new LayoutParams(-1, Ui.dp(getContext(), 44), Gravity.TOP));
        hint.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e)
    {
        // An active refresh or a multi-finger touch never starts a pull.
        if (refreshing || scrolling == null || e.getPointerCount() != 1) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            startX = e.getX();
            startY = e.getY();
            distance = 0f;
            pulling = false;
            // A pull is only possible if the content cannot scroll further up at the moment of
            // touch down.
            eligible = !scrolling.canScrollVertically(-1);
            return false;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && eligible)
        {
            float dx = e.getX() - startX, dy = e.getY() - startY;
            // A mostly sideways drag past slop ends eligibility for the rest of this gesture,
            // leaving horizontal swipes to the children.
            if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) { eligible = false; return false; }
            // Needs dy above slop and above 1.5 times dx; with slop 16 px, dx 10 and dy 20 give 20
            // > 16 and 20 > 15, so the pull starts.
            if (dy > slop && dy > Math.abs(dx) * 1.5f)
            {
                pulling = true;
                // Keeps ancestors from taking the remaining events of the pull.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        if (!pulling) return super.onTouchEvent(e);
        int action = e.getActionMasked();
        if (e.getPointerCount() != 1 || action == MotionEvent.ACTION_CANCEL)
        {
            finish();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE)
        {
            // Content follows at half the finger distance, capped at 80 dp, so the 96 dp release
            // threshold in raw distance shows as a 48 dp shift.
            distance = Math.max(0, e.getY() - startY);
            hint.setVisibility(VISIBLE);
            hint.setText(distance >= Ui.dp(getContext(), 96) ? "\u677e\u5f00\u5237\u65b0" : "\u4e0b\u62c9\u5237\u65b0");
            scrolling.setTranslationY(Math.min(Ui.dp(getContext(), 80), distance * .5f));
            return true;
        }
        if (action == MotionEvent.ACTION_UP)
        {
            pulling = false;
            getParent().requestDisallowInterceptTouchEvent(false);
            if (distance >= Ui.dp(getContext(), 96) && refresh != null)
            {
                refreshing = true;
                hint.setText("\u6b63\u5728\u5237\u65b0…");
                // The content rests at the 44 dp hint height while the refresh runs, until finish
                // moves it back.
                scrolling.animate().translationY(Ui.dp(getContext(), 44)).setDuration(120).start();
                refresh.run();
            }
            else finish();
        }
        return true;
    }

    void finish()
    {
        refreshing = pulling = eligible = false;
        distance = 0;
        if (hint != null) hint.setVisibility(GONE);
        if (scrolling != null) scrolling.animate().translationY(0).setDuration(150).start();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }
}
