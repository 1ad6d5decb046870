package com.telsarix.com;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * @return The theme resource an attribute of the context's theme names, or 0 if none.
	 */
	static int getThemeResId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * @return The context styled with the given theme over its own.
	 */
	static Context getThemedContext(final Context context, final int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * @return The colour of a colour attribute of the context's theme, or 0 if none.
	 */
	static int getColor(final Context context, final int attr) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		final int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * @return The theme's colour for controls: its primary text colour.
	 */
	static int getControlColor(final Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * Returns the colour of an inactive control: the theme's secondary text colour, or the
	 * accent at half its opacity where the theme has none.
	 */
	static int getInactiveColor(final Context context, final int accentColor) {
		final int color = getColor(context, android.R.attr.textColorSecondary);
		return color != 0 ? color : (accentColor & 0x00FFFFFF) | ((accentColor >>> 25) << 24);
	}
}
