package com.telsarix.com;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Playback service. It plays the tracks of one playlist with a MediaPlayer, takes its commands
 * as started intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) or as direct calls through its
 * LocalBinder, and reports what it does as local broadcasts. When a track ends it moves on as
 * the list's repeat and shuffle modes say.
 */
public class AudioService extends Service {

	/**
	 * The player's states, sent by name in the STATE_CHANGED broadcast.
	 */
	public enum PlaybackState {
		/** A track is being prepared. */
		Preparing,
		/** Nothing is playing. */
		Stopped,
		/** A track is playing. */
		Playing,
		/** A track is paused. */
		Paused
	}

	/* action prefix of the commands */
	private static final String ACTION = "com.telsarix.com.audio.action.";

	/* action prefix of the broadcasts */
	private static final String BROADCAST = "com.telsarix.com.broadcast.";

	/* extra prefix */
	private static final String EXTRA = "com.telsarix.com.extra.";

	/* file name of the audio cache map that may hold a track's file */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/* playlists loaded by the playlist manager, keyed by playlist id; written on its worker thread */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

	/**
	 * Position in milliseconds at which the next prepared track starts; it is used once and
	 * then reset to 0.
	 */
	public int startPosition;

	/* whether setPlaylist starts the list's current track at once */
	private boolean autoPlay;

	/* LocalBroadcastManager is used to send broadcasts to the clients */
	private LocalBroadcastManager broadcastManager;

	/* the list being played */
	private Playlist playlist;

	/* the track being played, kept after a stop so clients can find it in a new list */
	private AudioItem currentItem;

	/* the player of the current track, null while stopped */
	private MediaPlayer player;

	/* true once the player is prepared, until it is stopped */
	private boolean prepared;

	/* true when the current track comes from the network rather than an asset or a cached file */
	private boolean streaming;

	/* the player's state */
	private PlaybackState state = PlaybackState.Stopped;

	/* listens for the playlist manager while a PLAY waits for its list to be loaded */
	private BroadcastReceiver loadReceiver;

	/* id of the list a pending PLAY waits for */
	private String pendingPlaylistId;

	/* track a pending PLAY plays once its list is loaded */
	private int pendingTrackIndex;

	/**
	 * Makes a loaded playlist available to PLAY intents that name its id.
	 *
	 * @param list The playlist; one without an id is ignored.
	 */
	public static void registerPlaylist(final Playlist list) {
		if (list != null && list.id != null) {
			playlists.put(list.id, list);
		}
	}

	/**
	 * Forgets the playlist registered under a list's id: that list was rebuilt, so a later
	 * PLAY naming the id loads it again.
	 *
	 * @param list The playlist.
	 */
	public static void releasePlaylist(final Playlist list) {
		if (list != null && list.id != null) {
			playlists.remove(list.id);
		}
	}

	/**
	 * Gets the local broadcast manager the service reports through.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		/* create the local broadcast manager */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Binds a client, which reaches the service through the binder's serviceRef.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<>(this);
	}

	/**
	 * Carries out a command: PLAY, PAUSE, STOP, PREVIOUS or NEXT.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			handlePlay(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				play(playlist.previous());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				play(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		// START (the bind action) needs nothing here.
		return START_NOT_STICKY;
	}

	/**
	 * Stops playing and stops waiting for a list.
	 */
	@Override
	public void onDestroy() {
		cancelPendingLoad();
		releasePlayer();
		setState(PlaybackState.Stopped);
		super.onDestroy();
	}

	/**
	 * @return The action that plays a track.
	 */
	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	/**
	 * @return The action that pauses playback.
	 */
	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	/**
	 * @return The action that stops playback.
	 */
	public String getStopAction() {
		return ACTION + "STOP";
	}

	/**
	 * @return The action that plays the previous track.
	 */
	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/**
	 * @return The action that plays the next track.
	 */
	public String getNextAction() {
		return ACTION + "NEXT";
	}

	/**
	 * @return The player's state.
	 */
	public PlaybackState getState() {
		return state;
	}

	/**
	 * @return The list being played, or null.
	 */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service a list. The track playing goes on; with auto-play on, the list's current
	 * track starts at once.
	 *
	 * @param list The list.
	 */
	public void setPlaylist(final Playlist list) {
		playlist = list;
		if (autoPlay && list != null && list.isValidIndex(list.getCurrentIndex())) {
			play(list.getCurrentIndex());
		}
	}

	/**
	 * Sets whether setPlaylist starts the list's current track.
	 *
	 * @param autoPlay True to start it.
	 */
	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * @return True while a track is prepared (playing or paused).
	 */
	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * @return The current track's title (its uri when it has none), or "" without a track.
	 */
	public String getNowPlayingText() {
		final AudioItem item = currentItem;
		if (item == null) {
			return "";
		}
		if (item.title != null && item.title.length() > 0) {
			return item.title;
		}
		return item.uri != null ? item.uri : "";
	}

	/**
	 * @return The track being played or last played, or null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves playback to a position. While a track is still preparing, it starts there instead.
	 *
	 * @param milliseconds The position.
	 */
	public void seekTo(final int milliseconds) {
		if (prepared) {
			player.seekTo(milliseconds);
			final Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", milliseconds);
			broadcastManager.sendBroadcast(intent);
		} else if (state == PlaybackState.Preparing) {
			startPosition = milliseconds;
		}
	}

	/**
	 * @return The position in milliseconds, or -1 without a prepared track.
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return The track's duration in milliseconds, or -1 without a prepared track.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * @return True while playing.
	 */
	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/**
	 * @return True while stopped.
	 */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * @return True while paused.
	 */
	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * @return True when the current track is read from the network.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * @return The list's repeat mode, OFF without a list.
	 */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Sets the list's repeat mode, which decides what plays when a track ends.
	 *
	 * @param mode The mode.
	 */
	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * @return The list's shuffle mode, SEQUENTIAL without a list.
	 */
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Handles PLAY: resumes the paused track, plays a track of the current list, or finds the
	 * list named by PLAYLIST_ID, loading it through the playlist manager when none is registered.
	 *
	 * @param intent The PLAY intent.
	 */
	private void handlePlay(final Intent intent) {
		final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		cancelPendingLoad();
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			final Playlist registered = playlists.get(id);
			if (registered != null) {
				playlist = registered;
			} else {
				loadAndPlay(intent, id, index);
				return;
			}
		}
		play(index);
	}

	/**
	 * Sends the intent's PLAYLIST_LOAD_INTENT and plays the track once the playlist manager
	 * broadcasts that the list is loaded.
	 *
	 * @param intent The PLAY intent.
	 * @param id The id of the list.
	 * @param index The track to play.
	 */
	private void loadAndPlay(final Intent intent, final String id, final int index) {
		final PendingIntent loader = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		final String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		if (loader == null || prefix == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		pendingPlaylistId = id;
		pendingTrackIndex = index;
		loadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent loaded) {
				// Other lists loaded meanwhile are not ours.
				if (pendingPlaylistId != null && pendingPlaylistId.equals(
						loaded.getStringExtra("com.telsarix.com.PlaylistManager.extra.PLAYLIST_ID"))) {
					final Playlist list = playlists.get(pendingPlaylistId);
					final int track = pendingTrackIndex;
					cancelPendingLoad();
					if (list != null) {
						playlist = list;
						play(track);
					} else {
						broadcastError(getString(R.string.error_no_playlist));
					}
				}
			}

		};
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			loader.send();
		} catch (PendingIntent.CanceledException e) {
			cancelPendingLoad();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Stops waiting for a list to be loaded.
	 */
	private void cancelPendingLoad() {
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
		pendingPlaylistId = null;
	}

	/**
	 * Plays a track of the current list; the paused current track resumes instead.
	 *
	 * @param requested The track's index; -1 means the list's current track (or the first).
	 */
	private void play(final int requested) {
		if (playlist == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		int index = requested;
		if (index < 0) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		final AudioItem item = playlist.getItem(index);
		if (item == null) {
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		playlist.setCurrentIndex(index);

		// Resume the paused track.

		if (state == PlaybackState.Paused && prepared && AudioItem.sameTrack(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		releasePlayer();
		currentItem = item;
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		final Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(text);

		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(final MediaPlayer prepared) {
				onPlayerPrepared(prepared);
			}

		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(final MediaPlayer completed) {
				onTrackEnded(completed);
			}

		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(final MediaPlayer failed, final int what, final int extra) {
				if (failed == player) {
					fail("MediaPlayer error " + what + "/" + extra);
				}
				return true;
			}

		});
		try {
			setDataSource(mp, item);
			mp.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Gives the player the track's source: its asset, else its cached file, else its uri.
	 *
	 * @param mp The player.
	 * @param item The track.
	 * @throws IOException When the source cannot be opened.
	 */
	private void setDataSource(final MediaPlayer mp, final AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			final String folder = playlist.folder;
			final String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
			final AssetFileDescriptor fd = getAssets().openFd(path);
			try {
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				fd.close();
			}
			return;
		}
		final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (cache != null && cache.isCached(item.uri)) {
			final String path = cache.getPath(item.uri);
			if (path != null && new File(path).exists()) {
				mp.setDataSource(path);
				return;
			}
		}
		streaming = item.hasShareableUri();
		mp.setDataSource(item.uri);
	}

	/**
	 * Starts the prepared track at the start position.
	 *
	 * @param mp The prepared player.
	 */
	private void onPlayerPrepared(final MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		prepared = true;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Moves on when a track ends, as the list's repeat and shuffle modes say; stops at the end.
	 *
	 * @param mp The player whose track ended.
	 */
	private void onTrackEnded(final MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		final int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
		if (next == -1) {
			stop();
		} else {
			// The state is still Playing, so a repeated track is prepared again, not resumed.
			play(next);
		}
	}

	/**
	 * Pauses the playing track.
	 */
	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Stops playback and lets the service end once nothing is bound.
	 */
	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * Stops, then reports a track that cannot be played, so the report outlasts the Stopped state.
	 *
	 * @param message What went wrong.
	 */
	private void fail(final String message) {
		stop();
		broadcastError(getNowPlayingText() + ": " + message);
	}

	/**
	 * Releases the player, if any.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	/**
	 * Sets the state, keeps the list's player state in step and broadcasts it.
	 *
	 * @param newState The state.
	 */
	private void setState(final PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		final Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error message.
	 *
	 * @param message The message.
	 */
	private void broadcastError(final String message) {
		final Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Creates a broadcast intent in the default category, which the clients' filters require.
	 *
	 * @param name The broadcast's name.
	 * @return The intent.
	 */
	private static Intent broadcast(final String name) {
		final Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
