package com.flurry.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flurry SDK's catalog screen (the SDK is not part of this project): its content
 * is a t, the header with the hook items below it, and a click on the header shows or hides the
 * items.
 */
public final class CatalogActivity extends Activity implements View.OnClickListener {

	/**
	 * The catalog entry the screen was opened for; this stand-in is opened for none.
	 */
	static final class Entry {
		long a;
	}

	static final class Offer {
		Entry b;
	}

	/**
	 * Gives a view for each hook name.
	 */
	final class Hooks {
		List a(Context context, List hookNames, Long entryId, int count, boolean refresh) {
			List views = new ArrayList();
			for (Object hookName : hookNames) {
				views.add(new v(CatalogActivity.this, (String) hookName));
			}
			return views;
		}
	}

	Offer f;
	final Hooks e = new Hooks();
	private final long a = System.currentTimeMillis();
	private t c;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c = new t(this, this);
		setContentView(c);
	}

	public void onClick(View view) {
		if (view.getId() == 10002) {
			c.a();
		}
	}

	// Records an event of a hook item.
	void a(j event) {
		Log.v("CatalogActivity", "item event " + event.a + " at " + event.b);
	}

	static long access$1000(CatalogActivity catalogActivity) {
		return catalogActivity.a;
	}
}
