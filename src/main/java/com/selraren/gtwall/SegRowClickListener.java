/*
 * Click listener that stores the values it was built with and, on each click, forwards them with
 * the clicked view to FocusPage._lambda$segRow$120, where the handling happens.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntPredicate;

public final class SegRowClickListener implements View.OnClickListener {
    public final IntPredicate predicate;
    public final int index;
    public final List list;
    public final Context context;
    public final TextView view;
    public final boolean[] flags;

    public SegRowClickListener(IntPredicate predicate, int index, List list, Context context,
            TextView view, boolean[] flags) {
        this.predicate = predicate;
        this.index = index;
        this.list = list;
        this.context = context;
        this.view = view;
        this.flags = flags;
    }

    @Override
    public final void onClick(View view) {
        // The handler receives two views: the stored TextView field and the view that was clicked.
        FocusPage._lambda$segRow$120(this.predicate, this.index, this.list, this.context, this.view, this.flags, view);
    }
}
