package com.telsarix.com;

/**
 * How the player gets its audio.
 */
enum PlayerType {
	/* plays the audio as it arrives */
	STREAM
}
