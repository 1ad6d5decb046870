package com.telsarix.com;

/**
 * Null-safe comparison of two values.
 */
final class Equality {

	private Equality() {
	}

	/**
	 * @return True if both are null, or a equals b.
	 */
	static boolean areEqual(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
