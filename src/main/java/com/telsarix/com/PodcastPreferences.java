package com.telsarix.com;

import android.content.Context;

/**
 * The app's player preferences.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * @return The player type saved under "player_type" in the app's default preferences,
	 *         STREAM when none is saved.
	 */
	static PlayerType getPlayerType(final Context context) {
		final String name = context.getSharedPreferences(context.getPackageName() + "_preferences",
				Context.MODE_PRIVATE).getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
