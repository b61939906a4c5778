package com.flurry.android;

import android.widget.TextView;

/**
 * Stand-in: the view of one hook item, showing the hook's name.
 */
final class v extends TextView {

	private final CatalogActivity b;

	v(CatalogActivity catalogActivity, String hookName) {
		super(catalogActivity);
		b = catalogActivity;
		setText(hookName);
	}

	// The catalog that records the item's events
	final CatalogActivity a() {
		return b;
	}
}
