package com.flurry.android;

/**
 * Stand-in: an event of a catalog item, its kind and the time the catalog was opened.
 */
final class j {

	final byte a;
	final long b;

	j(byte kind, long catalogTime) {
		a = kind;
		b = catalogTime;
	}
}
