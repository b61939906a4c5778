package com.flurry.android;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in: the catalog's header.
 */
final class m extends TextView {

	m(CatalogActivity catalogActivity, Context context) {
		super(context);
		setText("Catalog");
	}
}
