package com.flurry.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class t extends LinearLayout {
    private CatalogActivity d;
    private View a;
    private boolean c = true;
    private List b = new ArrayList();

    public t(CatalogActivity catalogActivity, Context context) {
        super(context);
        this.d = catalogActivity;
        // Vertical orientation with top gravity; view a is always the first child.
        setOrientation(1);
        setGravity(48);
        this.a = new m(catalogActivity, context);
        this.a.setId(10002);
        this.a.setOnClickListener(this.d);
        a(a(context), this.c);
    }

    /**
     * Builds items for "hook0".."hook2" and sends their clicks to the activity.
     */
    final List a(Context context) {
        List hookNames = new ArrayList();
        for (int i = 0; i < 3; i++) {
            hookNames.add("hook" + i);
        }
        // Null when d.f or d.f.b is null.
        Long entryId = this.d.f == null || this.d.f.b == null ? null : Long.valueOf(this.d.f.b.a);
        List views = this.d.e.a(context, hookNames, entryId, 1, true);
        Iterator it = views.iterator();
        while (it.hasNext()) {
            ((v) it.next()).setOnClickListener(this.d);
        }
        return views;
    }

    final void a() {
        this.c = !this.c;
        a(null, this.c);
    }

    final void a(List list) {
        a(list, this.c);
    }

    /**
     * A null list keeps the previous items; a non-null list replaces them. When showItems is
     * false, only the header is shown.
     */
    private void a(List list, boolean showItems) {
        removeAllViews();
        // Match parent width, wrap content height.
        LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, 0, 0, 0);
        addView(this.a, layoutParams);
        if (list != null) {
            this.b.clear();
            this.b.addAll(list);
        }
        if (showItems) {
            for (v item : (List<v>) this.b) {
                addView(item, layoutParams);
                item.a().a(new j((byte) 3, CatalogActivity.access$1000(this.d)));
            }
        }
        refreshDrawableState();
    }

    /**
     * Returns the live list, not a copy.
     */
    final List b() {
        return this.b;
    }
}
