/*
 * A vertical LinearLayout that shows a header view followed by an optional list of v item views,
 * all of which send clicks to the CatalogActivity. The constructor fetches the items through
 * a(Context) and shows them right away. a() toggles whether the items are visible, and a(List)
 * swaps in new items. Both rebuild the whole layout through populate, which keeps the header
 * first.
 */
package com.flurry.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class t extends LinearLayout {
    private CatalogActivity activity;
    private View header;
    private boolean itemsShown = true;
    /**
     * Holds the last item list given to populate. A null list leaves it unchanged, so toggling can
     * redraw the same items.
     */
    private List items = new ArrayList();

    public t(CatalogActivity catalogActivity, Context context) {
        super(context);
        this.activity = catalogActivity;
        // The header is always the first child.
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP);
        this.header = new m(catalogActivity, context);
        this.header.setId(10002);
        this.header.setOnClickListener(this.activity);
        populate(a(context), this.itemsShown);
    }

    /**
     * Asks the activity's e object for views using the names hook0, hook1 and hook2, the entry id
     * and the values 1 and true. Each returned view is wired to the activity as its click
     * listener.
     */
    final List a(Context context) {
        List hookNames = new ArrayList();
        for (int i = 0; i < 3; i++) {
            hookNames.add("hook" + i);
        }
        // Null when activity.f or activity.f.b is null.
        Long entryId = this.activity.f == null || this.activity.f.b == null ? null : Long.valueOf(this.activity.f.b.a);
        List views = this.activity.e.a(context, hookNames, entryId, 1, true);
        Iterator it = views.iterator();
        while (it.hasNext()) {
            ((v) it.next()).setOnClickListener(this.activity);
        }
        return views;
    }

    final void a() {
        this.itemsShown = !this.itemsShown;
        // Passing null keeps the stored items and only flips whether they are shown.
        populate(null, this.itemsShown);
    }

    final void a(List list) {
        populate(list, this.itemsShown);
    }

    private void populate(List list, boolean showItems) {
        // Every child is removed and added again, so the header stays at index 0 and the items
        // follow in list order.
        removeAllViews();
        LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        addView(this.header, layoutParams);
        if (list != null) {
            this.items.clear();
            this.items.addAll(list);
        }
        if (showItems) {
            for (v item : (List<v>) this.items) {
                addView(item, layoutParams);
                // Each item shown gets a new j, built from byte 3 and a value from the activity,
                // on every repopulate.
                item.a().a(new j((byte) 3, CatalogActivity.access$1000(this.activity)));
            }
        }
        refreshDrawableState();
    }

    final List b() {
        // Returns the live internal list, so callers see later replacements and can change it.
        return this.items;
    }
}
