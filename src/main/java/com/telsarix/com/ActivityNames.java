package com.telsarix.com;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the app's screens by their index in the activity_000_classes array.
 */
final class ActivityNames {

	private ActivityNames() {
	}

	/**
	 * Returns the label of the screen at the given index, or the app's label when the index is
	 * not in the array or the screen is not declared.
	 * 
	 * @param context A context of the app.
	 * @param index The screen's index in activity_000_classes.
	 * @return The screen's name.
	 */
	static String getName(final Context context, final int index) {
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		final PackageManager pm = context.getPackageManager();
		if (index >= 0 && index < classes.length) {
			try {
				return pm.getActivityInfo(new ComponentName(context.getPackageName(),
						context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
			} catch (final PackageManager.NameNotFoundException e) {
				// Falls through to the app's label.
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
