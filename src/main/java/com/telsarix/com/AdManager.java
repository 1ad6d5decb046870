package com.telsarix.com;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads no ad. The screen's ad container is hidden, so the
 * layout looks as it does when no ad is served.
 */
final class AdManager {

	private AdManager() {
	}

	/**
	 * Loads no ad; hides the ad container.
	 */
	static void loadAd(final Activity activity, final LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when a screen restarts; there is no ad to resume.
	 */
	static void onRestart() {
	}
}
