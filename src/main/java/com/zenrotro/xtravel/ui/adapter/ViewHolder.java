/*
 * A single static helper. Any row passed to it must not use its tag for anything else, because the
 * tag is replaced by the cache and cast to it.
 */
package com.zenrotro.xtravel.ui.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds a child of a list row once and caches it in a SparseArray kept as the row's tag.
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> views = (SparseArray<View>) view.getTag();
        if (views == null) {
            views = new SparseArray<View>();
            view.setTag(views);
        }
        View child = views.get(id);
        // A lookup that found nothing stores null, which reads as absent, so a missing id is
        // searched for again on every call.
        if (child == null) {
            child = view.findViewById(id);
            views.put(id, child);
        }
        return (T) child;
    }
}
