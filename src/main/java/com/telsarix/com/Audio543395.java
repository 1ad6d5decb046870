package com.telsarix.com;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telsarix.com.AudioService.PlaybackState;
import com.telsarix.com.CacheItem.CacheState;
import com.telsarix.com.Playlist.RepeatMode;
import com.telsarix.com.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This activity plays a collection of audio files. The playlist is built from
 * the track resource arrays and saved locally. A saved list is reloaded when
 * it is older than a day, and it can be rebuilt on explicit user request.
 */
public class Audio543395 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	private static boolean flagEnabled = true;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Dialog showing the track information.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Progress dialog shown while getting the track information.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write settings screen.
	 */
	private static final int WRITE_SYSTEM_SETTINGS_PERMISSION_CODE = 50;

	/**
	 * Request codes for the external storage permission, by kind of sound.
	 */
	private static final int WRITE_AUDIO_AS_RINGTONE_PERMISSION_CODE = 1;
	/**
	 * These codes double as pendingSoundType values, so the permission result can be mapped back
	 * to the kind of sound.
	 */
	private static final int WRITE_AUDIO_AS_NOTIFICATION_SOUND_PERMISSION_CODE = 2;
	private static final int WRITE_AUDIO_AS_ALARM_PERMISSION_CODE = 3;

	/**
	 * Context menu group ids.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION = 2;
	private static final int MENU_ITEM_ALARM = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_SHOW_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_CACHE_ITEM = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_SINGLE = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_FREE_ITEM = 19;

	/**
	 * True if the current playlist is expandable, otherwise false.
	 */
	private boolean playlistExpandable;

	/**
	 * True if the first track should be played once the playlist is ready.
	 */
	private boolean autoPlayFirst;

	/**
	 * True if the activity is being destroyed in order to process an
	 * orientation change, otherwise false. This is set in
	 * onRetainCustomNonConfigurationInstance().
	 */
	private boolean retainingForConfigChange;

	/**
	 * The track list.
	 */
	protected RecyclerView trackList;

	/**
	 * The track list layout manager.
	 */
	protected LinearLayoutManager trackLayoutManager;
	
	/**
	 * The menu item for refreshing the playlist. Saved here so we can start and
	 * stop its animation.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True if the refresh animation should start once the refresh action is ready.
	 */
	private boolean refreshSpinning;

	/**
	 * True if the toolbar needs a refresh action, otherwise false.
	 */
	private boolean needsRefreshAction;

	/**
	 * True if we're showing track information, otherwise false.
	 */
	boolean showingTrackInfo;

	/**
	 * The container for the general information about the current track,
	 * included in the alert dialog.
	 */
	private View trackInfoView;

	/**
	 * Track information track title text. Stored in the saved instance state.
	 */
	String trackInfoTitle;

	/**
	 * Track information track album text.
	 */
	String trackInfoAlbum;

	/**
	 * Track information artist text.
	 */
	String trackInfoArtist;

	/**
	 * Track information year text.
	 */
	String trackInfoYear;

	/**
	 * The shoutcast status if there is any, else null or empty.
	 */
	String trackInfoShoutcast;

	/**
	 * Track information description text.
	 */
	String trackInfoDescription;

	/**
	 * The scroll Y coordinate of the scroll view in the track info dialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * While track information is being fetched, this is the track that is
	 * being examined. Stored in the saved instance state.
	 */
	AudioItem pendingItem;

	/**
	 * An in-flight MetadataTask that is active while getting track information.
	 * This is only non-null while executing.
	 */
	MetadataTask metadataTask;

	/**
	 * The last stream URI whose metadata could not be read. Stored in the saved
	 * instance state so a stream already known to be bad is not queried again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The zero index of the track to auto-play after loading the playlist. Set
	 * to -1 to disable <code>AutoPlayTrack</code>.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The index of this activity in the list of activities. This is used for
	 * the share text.
	 */
	int activityIndex = -1;
	
	/**
	 * The type of sound we are expecting to set after we get the WRITE_EXTERNAL_STORAGE permission, if any.
	 * Defaults to -1.
	 */
	private int pendingSoundType = -1;
	
	/**
	 * The index of the track to set after we get the WRITE_EXTERNAL_STORAGE and WRITE_SYSTEM_SETTINGS permissions, if any.
	 * Defaults to -1.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * The player type configured in preferences.
	 * 
	 * @see PodcastPreferences
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The toast we are currently showing.
	 */
	private Toast toast = null;

	/**
	 * The app's accent color. Defaults to a translucent white.
	 */
	private int accentColor = 0xDFFFFFFF;
	
	/**
	 * An accent color suitable for making controls fade into the background in the currently-selected theme.
	 * Defaults to the same value as the accent color.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	
	/**
	 * True if we are bound to the music playback service, otherwise false.
	 */
	private boolean serviceBound = false;
	
	/**
	 * True if we are in the process of binding to the music playback service, otherwise
	 * false. Note that you may already be binding to it and still have serviceBound be false.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * The AudioService instance that's bound to us. Null if not bound.
	 */
	private AudioService audioService;
	
	/**
	 * True if the set ringtone context menu item should be enabled, otherwise false.
	 * Defaults to true.
	 */
	private boolean ringtoneMenuEnabled = true;

	/**
	 * True if the set notification context menu item should be enabled, otherwise false.
	 * Defaults to true.
	 */
	private boolean notificationMenuEnabled = true;

	/**
	 * True if the set alarm context menu item should be enabled, otherwise false.
	 * Defaults to true.
	 */
	private boolean alarmMenuEnabled = true;
	
	/**
	 * True if the share context menu item should be enabled, otherwise false.
	 * Defaults to true.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * True if the share menu item on the action bar should be enabled, otherwise false.
	 * Defaults to true.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * The music controls background color, set when the toolbar swatch is ready.
	 */
	private int toolbarColor;
	
	/**
	 * The service connection for playing music.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, 
				final IBinder binder) {
			// serviceRef.get() may yield null. Every use below checks audioService first.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			
			refreshPlayerUi();
			
			// The timer blinks only when the service is paused on this activity's list. A paused
			// different list leaves the timer steady.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {

				// Make the timer flash while paused.
				
				startTimeBlink();
			}
			
			// Without a playlist yet, auto-play waits for refreshTrackList, which reads the same
			// flags once the list arrives.
			if (playlist != null && audioService != null) {

				// If the service has a matching playlist, we use that one.
				// Otherwise, just push our playlist to the service.
				
				final Playlist targetList = audioService.getPlaylist();
				// An empty service gets our list with auto-play off and start position 0, so
				// binding alone never starts playback.
				if (targetList == null
						|| targetList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the lists match, the service's instance is adopted so both share one
					// current index and player state. A non-matching, non-empty service list is
					// left alone.
					if (playlist.matches(targetList)) {
						playlist = targetList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						final PlaylistAdapter adapter = 
								(PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(targetList);
						}
					}
				}

				// Start any requested auto-play now that the service is bound.
				
				if (autoPlayTrack >= 0) {
					// A specific track from the launching intent wins over autoPlayFirst. Both are
					// cleared, so each request plays once.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			
			// Refresh the shuffle and repeat indicators.
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;			
		}

	};
	
	/**
	 * The audio cache service, if we're bound to it. Null if not bound.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * The service connection for the audio cache service. 
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, 
				final IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			
			// Select our cache file, saving the one currently in use first.
			
			if ("audio_cache.dat".length() > 0) {
				// If a map is loaded under another name, it is registered and saved under that
				// name before switching. The second argument is true only when a map exists but no
				// file name is set.
				if (cacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.selectCache("audio_cache.dat", true);
						} else {
							AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.selectCache("audio_cache.dat", false);
						}
					}
				} else {
					// With no map loaded, the shared cache file is selected directly.
					cacheService.selectCache("audio_cache.dat", false);
				}
			}
			
			// Now, see if we have an old cache for this activity and merge it into the new one.
			
			// An older cache file named after this activity goes to AudioCacheLoader with the
			// merge-and-delete flag. This is skipped when the file does not exist or is already
			// the current file.
			final String oldCacheName = "Audio543395_cache.dat";
			if (oldCacheName.length() > 0
					&& !AudioCacheService.isNotFound(cacheService, oldCacheName)
					&& !oldCacheName.equals(cacheService.currentFilename)) {
				final Intent intent = 
						new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.telsarix.com.extra.FILENAME", 
						oldCacheName);
				intent.putExtra(
						"com.telsarix.com.extra.MERGE_AND_DELETE", 
						true);
				cacheService.startService(intent);
			}

			// Bring the rows' cache states up to date.

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingSession = null;
		}

	};
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingSession;
	
	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
		
	});
	
	/**
	 * Handler for broadcasts from the music service. 
	 */
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Handler for broadcasts from the song ringtone service. 
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Handler for broadcasts from the playlist manager. 
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Broadcast manager for this activity.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The current playlist or null if there is none.
	 */
	private Playlist playlist;
	
	/**
	 * The text last shown as the track title.
	 */
	private String statusText;
	
	/**
	 * The seek bar displaying the current position.
	 */
	private SeekBar seekBar;
	
	/**
	 * The text box indicating the current time.
	 */
	private TextView currentTimeView;
	
	/**
	 * The text box indicating the total time.
	 */
	private TextView totalTimeView;

	/**
	 * The text box showing the track title.
	 */
	private TextView titleView;
	
	/**
	 * The play button.
	 */
	private ImageButton playButton;
	
	/**
	 * The pause button.
	 */
	private ImageButton pauseButton;
	
	/**
	 * True when the next blink shows the current time, otherwise false.
	 */
	private boolean timeVisible = false;

	/**
	 * Handler used for posting dialog updates.
	 */
	private final Handler handler = new Handler();

	/**
	 * True if the cache service is bound or being bound, otherwise false.
	 */
	private boolean cacheBound;
	
	/**
	 * The display rotation when the activity was created.
	 */
	private int lastRotation = -1;

	/**
	 * Task that syncs the cache states with the playlist.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Our handler for refreshing the timer on the seek bar. 
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int milliseconds = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00.
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						setCurrentTimeText(TimeFormat.format(milliseconds));
					} else {
	
						// -1 means no more.
	
						seekBar.setProgress(milliseconds);
						setCurrentTimeText("0:00");
					}
					// This reschedules itself only while playing, so the one-second updates stop
					// on pause or stop until refreshPlayerUi posts them again.
					if (audioService.isPlaying()) {
	
						// Schedule myself for a second from now.
	
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}		

	};
	
	/**
	 * Called when the user clicks one of the items on the track list.
	 * 
	 * @param pos
	 *            The adapter position that was clicked.
	 */
	@Override
	public final void onItemClick(final int pos) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (pos < 0) {
			return;
		}

		playTrackAt(pos);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when a context menu is created for a track.
	 * 
	 * @param menu
	 *            The menu.
	 * @param pos
	 *            The adapter position that was clicked.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu,
			final int pos) {
		// The adapter position travels as the item id of every entry. The group id selects the
		// action in onContextItemSelected.
		if (playlist == null
				|| !playlist.isValidIndex(pos)) {
			return;
		}

		final AudioItem item = playlist.getItem(pos);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(
					MENU_ITEM_SHOW_TRACK_INFO,
					pos,
					0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs a phone radio. hasTelephony treats a missing
		// TelephonyManager as having one.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(
					MENU_ITEM_RINGTONE,
					pos,
					0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(
					MENU_ITEM_NOTIFICATION,
					pos,
					0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(
					MENU_ITEM_ALARM,
					pos,
					0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(
					MENU_ITEM_SHARE,
					pos,
					0,
					R.string.audio_context_menu_share);
		}

		// A downloadable file gets the cache actions that fit its state in the bound cache's
		// map. Without a map it counts as not cached.
		if (item != null && item.isDownloadable() && !item.type.isStream()) {
			final AudioCacheMap map = cacheService != null ? cacheService.cacheMap : null;
			final CacheState state = map != null ? map.getState(item.uri) : CacheState.NONE;
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				menu.add(
						MENU_ITEM_CANCEL_DOWNLOAD,
						pos,
						0,
						R.string.audio_context_menu_cancel_download);
			} else if (state == CacheState.NONE || !map.isCached(item.uri)) {
				menu.add(
						MENU_ITEM_DOWNLOAD_AND_PLAY,
						pos,
						0,
						R.string.audio_context_menu_download_and_play);
				menu.add(
						MENU_ITEM_CACHE_ITEM,
						pos,
						0,
						R.string.audio_context_menu_download);
			} else {
				menu.add(
						MENU_ITEM_PLAY,
						pos,
						0,
						R.string.audio_context_menu_play);
				menu.add(
						MENU_ITEM_PAUSE,
						pos,
						0,
						R.string.audio_context_menu_pause);
				menu.add(
						MENU_ITEM_STOP,
						pos,
						0,
						R.string.audio_context_menu_stop);
				menu.add(
						MENU_ITEM_REWIND,
						pos,
						0,
						R.string.audio_context_menu_rewind);
				menu.add(
						MENU_ITEM_FREE_ITEM,
						pos,
						0,
						R.string.audio_context_menu_delete_download);
			}
		}
	}	

	/**
	 * Returns the analytics activity title.
	 * 
	 * @return The title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio543395_activity_title);
	}

	/**
	 * Returns the analytics activity type, used for determining what kind of
	 * activity this is.
	 * 
	 * @return The activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Overridden to return false because we aren't interested in custom colors.
	 * 
	 * @return False always.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Overridden to return the class names of the parent hierarchy resource.
	 * 
	 * @return The string array with all the relationships.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Overridden because this is a master activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * True if the parent can be reached, otherwise false. 
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canNavigateUp(this, "material");
	}

	/**
	 * Returns that the toolbar is enabled.
	 * 
	 * @return Returns true always.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when an activity we launched exits, giving the requestCode you
	 * started it with.
	 * 
	 * @param requestCode
	 *            The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through
	 *            its setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller (various
	 *            data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(final int requestCode, 
			final int resultCode, final Intent data) {

		switch (requestCode) {
			case WRITE_SYSTEM_SETTINGS_PERMISSION_CODE:

				// If all is well, keep going. Otherwise, bail.

				if (canWriteSystemSettings()) {
					// If permission was granted, the pending request is replayed, and
					// setSoundWithPermission clears the pending values once done. If refused, the
					// request is dropped here.
					if (pendingSoundType != -1 &&
							pendingTrackIndex != -1) {
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the user presses the back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when one of the player controls is clicked.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this activity's list to the service even if it was playing
					// another one. It starts at the list's current index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					final Intent intent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
					intent.putExtra("com.telsarix.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.telsarix.com.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays our list, it moves the track. Otherwise only the local
				// current index moves and the rows are redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				final ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final RepeatMode mode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (mode) {
					case OFF:
						setRepeatMode(
								RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Called when an item in the context menu is selected.
	 * 
	 * @param item
	 *            The selected item.
	 * @return True if the user choice was handled, otherwise false.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id holds the adapter position, not a menu id. -1 marks an entry that is not a
		// track action, and it goes to the superclass.
		final int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_ITEM_SHOW_TRACK_INFO:
				if (playlist != null) {
					final AudioItem track = playlist.getItem(pos);
					if (track != null) {	
						track.type.isStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start fetching the metadata.
						pendingItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			case MENU_ITEM_RINGTONE:
				
				if (ringtoneMenuEnabled) {
					if (canWriteSystemSettings()) {
						// The type passed is a permission request code (1 ringtone, 2
						// notification, 3 alarm), not a RingtoneManager type.
						setSoundWithPermission(WRITE_AUDIO_AS_RINGTONE_PERMISSION_CODE, pos);
					} else {
						requestWriteSettingsPermission(WRITE_AUDIO_AS_RINGTONE_PERMISSION_CODE, pos);					
					}
				}
				return true;

			case MENU_ITEM_NOTIFICATION:
				
				if (notificationMenuEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(WRITE_AUDIO_AS_NOTIFICATION_SOUND_PERMISSION_CODE, pos);
					} else {
						requestWriteSettingsPermission(WRITE_AUDIO_AS_NOTIFICATION_SOUND_PERMISSION_CODE, pos);					
					}
				}
				return true;

			case MENU_ITEM_ALARM:
				
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(WRITE_AUDIO_AS_ALARM_PERMISSION_CODE, pos);
					} else {
						requestWriteSettingsPermission(WRITE_AUDIO_AS_ALARM_PERMISSION_CODE, pos);					
					}
				}
				return true;

			case MENU_ITEM_SHARE:
				
				if (shareMenuEnabled) {

					// Set up a Share intent for this item.

					Intent i = null;
					if (playlist != null) {
						final AudioItem track = playlist.getItem(pos);
						if (track != null) {
							String nowPlaying = formatNowPlaying(track);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(
										R.string.listening_to,
										ActivityNames.getName(this, activityIndex));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (i != null) {
						startActivity(i);
					}
				}
				return true;

			case MENU_ITEM_DOWNLOAD_AND_PLAY:
				
				// Download this track first and play it once it's downloaded.
				
				if (playlist != null) {
					final AudioItem track = playlist.getItem(pos);
					if (track != null && track.isDownloadable() &&
							!track.type.isStream()) {
						// Play intents for different tracks differ only in extras, and
						// PendingIntent matching ignores extras. A fresh request code keeps an
						// earlier track's intent from being reused.
						final int requestCode = RequestCodes.next();
						final String title = track.title;
						final Intent intent = 
								new Intent(
										"com.telsarix.com.audio.action.PLAY", 
										null, 
										this, 
										AudioService.class);
						intent.putExtra("com.telsarix.com.extra.TRACK_INDEX", pos);
						intent.putExtra("com.telsarix.com.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra(
									"com.telsarix.com.extra.PLAYLIST_ID",
									playlist.id);
						}
						intent.putExtra("com.telsarix.com.extra.PLAYLIST_MANAGER_PREFIX",
								Audio543395_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra(
									"com.telsarix.com.extra.TITLE",
									title);
						}
						// The play intent also carries a PendingIntent that loads this activity's
						// saved playlist file, under its own fresh request code.
						final Intent loadIntent = 
								Audio543395_PlaylistManager.createLoadIntent(this, "Audio543395_playlist.json");
						intent.putExtra(
								"com.telsarix.com.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, 
										RequestCodes.next(), 
										loadIntent, 
										0));
						
						// This PendingIntent is handed to the cache as the auto-play intent. A
						// null result queues nothing and shows an error.
						final PendingIntent autoPlayIntent = 
								PendingIntent.getService(this, 
										requestCode, 
										intent, 
										0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly. Otherwise the cache
							// service is started with the same request in intent extras.
							if (cacheService != null) {
								cacheService.enqueueDownload(
										track.uri, false, true, autoPlayIntent);
							} else {
								final Intent downloadIntent = new Intent(
										"com.telsarix.com.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);
								downloadIntent.putExtra("com.telsarix.com.extra.FROM_URI",
										track.uri);
								downloadIntent.putExtra(
										"com.telsarix.com.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.telsarix.com.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
							return true;
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case MENU_ITEM_CACHE_ITEM:
				
				if (playlist != null) {
					final AudioItem track = playlist.getItem(pos);
					// Streams and items that cannot be downloaded are ignored. A bound cache is
					// asked directly; otherwise the cache service is started with AUTOPLAY false.
					if (track != null && track.isDownloadable() &&
							!track.type.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(track.uri);
							return true;
						}

						// Fire up the cache to get it started.

						final Intent downloadIntent =
								new Intent(
										"com.telsarix.com.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
						downloadIntent.putExtra(
								"com.telsarix.com.extra.FROM_URI",
								track.uri);
						downloadIntent.putExtra(
								"com.telsarix.com.extra.AUTOPLAY",
								false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			case MENU_ITEM_CANCEL_DOWNLOAD:
				
				// Tell FileDownloader to cancel a queued or running download.

				if (playlist != null && cacheService != null) {
					final AudioItem track = playlist.getItem(pos);
					if (track != null) {
						final String uri = track.uri;
						// A cancel is sent only for a queued or downloading item. Other states, an
						// empty URI or an unloaded cache map do nothing.
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
							final CacheState state = cacheService.cacheMap.getState(uri);
							if (state == CacheState.QUEUED ||
									state == CacheState.DOWNLOADING) {
								final Intent canceler = 
										new Intent(
												"com.telsarix.com.FileDownloader.action.CANCEL", 
												null, 
												cacheService.getApplicationContext(), 
												FileDownloader.class);
								canceler.putExtra("com.telsarix.com.extra.FROM_URI",
										uri);
								// The timestamp and the current cache file name go with the cancel
								// request to FileDownloader.
								canceler.putExtra("com.telsarix.com.extra.TIMESTAMP",
										System.currentTimeMillis());
								canceler.putExtra(
										"com.telsarix.com.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFilename);
								cacheService.startService(canceler);
								return true;
							}
						}
					}
				}
				return true;

			case MENU_ITEM_PLAY:
			case MENU_ITEM_PLAY_SINGLE:

				playTrackAt(pos);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case MENU_ITEM_PAUSE:
				// Pause applies only when the service holds a matching list and the chosen row is
				// its current track. Stop below follows the same rule.
				if (audioService != null && playlist != null && 
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					final Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				return true;

			case MENU_ITEM_STOP:
				if (audioService != null && playlist != null && 
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					final Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				return true;

			case MENU_ITEM_REWIND:

				// Move the track back to its start, both in the player and in the cache.

				if (audioService != null && playlist != null) {
					boolean updated = false;
					// When the service is on this very track, it is also seeked to 0. Otherwise
					// only the cached resume position is reset, and only if the cache service is
					// bound.
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(pos), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(pos), 0);
						updated = true;
					}
					if (updated) {
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case MENU_ITEM_FREE_ITEM:
				if (playlist != null) {
					final AudioItem freeItem = playlist.getItem(pos);
					// Deleting goes to a bound cache directly, otherwise through a DELETE intent
					// to the cache service.
					if (freeItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(freeItem.uri);
							return true;
						}
						final Intent deleteIntent =
								new Intent(
										"com.telsarix.com.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
						deleteIntent.putExtra(
								"com.telsarix.com.extra.FROM_URI",
								freeItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            The saved state, or null if it is a cold start.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio543395_activity_title);

		// Inflate the music controls view stub.

		final ViewStub vs = findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep the id of its own root, instead of taking one
			// from the stub.
			vs.setInflatedId(View.NO_ID);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}
		
		// Connect all the buttons up.

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Configure the list that displays the items being played.

		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// Init activityIndex if it isn't set.

		if (activityIndex == -1) {
			// The index is where this class name, relative to the package, appears in the activity
			// class array. It stays -1 if the class is not listed.
			final String[] activities =
					getResources().getStringArray(R.array.activity_000_classes);
			final String ourName = getClass().getName();
			final String packageName = getPackageName() + ".";
			final int count = activities.length;
			for (int i = 0; i < count; i++) {
				if (ourName.equals(packageName + activities[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		// Restore state if it was supplied.

		boolean fetchingList = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restored track info, or a restored pending fetch, makes the playlist load below use
			// a max age of 0 instead of one day.
			fetchingList = showingTrackInfo;
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				fetchingList = true;
			}
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshSpinning =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Pull in the data from the intent.

		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The value is -1 when the extra is absent, which disables auto-play. A recreated
			// activity keeps the track its first creation started.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayFirst is always off at creation. Only autoPlayTrack from the intent triggers
		// auto-play.
		autoPlayFirst = false;

		// Get the current playlist.

		if (!Audio543395_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// The max age used below is 86,400,000 ms (24 × 60 × 60 × 1000), one day, or 0
				// while track info is being restored.
				needsRefreshAction = true;

				// Load the saved playlist, forcing a fresh one while track info is involved.

				loadPlaylist(!showingTrackInfo && !fetchingList ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// never passes through the playlist manager.
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio543395/playlist_970154_850642_543395";
				builder.origin = Playlist.Builder.Origin.RESOURCES;
				final Resources resources = getResources();
				builder.setTracks(
						resources.getStringArray(R.array.Audio543395_track_files),
						resources.getStringArray(R.array.Audio543395_track_titles),
						resources.getStringArray(R.array.Audio543395_track_descriptions),
						resources.getStringArray(R.array.Audio543395_track_types));
				builder.sourceType = Playlist.SourceType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			
			// While the manager is busy, a fresh launch reads expandability now. A recreated
			// activity keeps its restored flags.
			if (savedInstanceState == null) {
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this);			
			}
			// An expansion in progress asks for the refresh spinner, which stays pending until the
			// menu exists.
			if (Audio543395_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Get ready to control streams.

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads if required by our settings.
		
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	
		final Display display = 
				((WindowManager) getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}

	/**
	 * Called to create the specified dialog.
	 * 
	 * @param id
	 *            A dialog id.
	 * @return The new dialog object.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView =
						LayoutInflater.from(this).inflate(
								R.layout.audio_track_info,
								null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Both the button and cancelling clear showingTrackInfo, so a
								// closed dialog is not rebuilt from saved state.
								Audio543395.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio543395.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = 
						new ProgressDialog(this);
					progressDialog.setMessage
						(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling acts only while a metadata task is running.
									// removeDialog discards the managed dialog, so the next
									// request creates a new one.
									if (Audio543395.this.metadataTask != null) {
										Audio543395.this.metadataTask.cancel(true);
										Audio543395.this.metadataTask = null;
										Audio543395.this.pendingItem = null;
										Audio543395.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								}
							});
					dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Called when the options menu is created.
	 * 
	 * @param menu
	 *            The menu in which you place your items.
	 * @return You must return true for the menu to be displayed. Return false
	 *         or use the base implementation to block the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.audio_list_options_menu,
				menu);
		
		if (shareActionEnabled) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {				
				share.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Without a refresh action, the item is removed and refreshMenuItem is nulled, so later
		// spin requests only set refreshSpinning.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spin requested before the menu existed is applied now that refreshMenuItem is set.
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Reloads the content ad.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Called before the activity is shut down to give a chance to clean up.
	 */
	@Override
	protected void onDestroy() {
		
		// Clean up.

		if (metadataTask != null) {
			// cancel(true) also interrupts the task's worker thread if it is running.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called when one of the menu items on the options menu is selected.
	 * 
	 * @param item
	 *            The item clicked.
	 * @return True if we handled the event, otherwise false.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scroll to the list's current track; only without one is the toast shown.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					trackLayoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				
				// Save the list position and rebuild the playlist.

				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String nowPlaying = "";
				// The service's own now-playing text is preferred while it has a prepared track.
				// The "no track" placeholder is never shared.
				if (audioService != null &&
						audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlaying = 
								getString(
										R.string.listening_to,
										title);
					}
					final AudioItem nowItem = audioService.getCurrentItem();
					if (nowItem != null && nowItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += nowItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					// Without a prepared service, the list's current item is used. The activity
					// name is the last fallback.
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = 
							getString(
									R.string.listening_to,
									ActivityNames.getName(this, activityIndex));
				}
				final Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the client is about to stop interacting with the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the list position.

		savePlaybackPosition();
		
		retainingForConfigChange = false;
	}

	/**
	 * Called when a dialog needs to be prepared for display.
	 * 
	 * @param id
	 *            A dialog id.
	 * @param dialog
	 *            A dialog object.
	 */
	@Override
	protected void onPrepareDialog(final int id, 
			final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section is shown only when its text is non-empty. The heading and divider line
			// hide with it.
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// This branch runs every time the progress dialog is shown, so each
			// showDialog(DIALOG_GETTING_TRACK_INFO) starts a new fetch.
			final AudioItem target = pendingItem;
			if (target != null) {
				if (target.type.isStream()) {
					// A stream already recorded as unreadable is not queried again. Its dialog
					// shows only what the item holds.
					if (isNewBadHtml(target.uri)) {
						pendingItem = target;
	
						final StreamMetadataTask.Callback callback =
								new StreamMetadataTask.Callback() {
	
									@Override
									public void onMetadataFound(
											final StreamStatus metadata) {

										// Remember a stream whose metadata could not be read.

										if (metadata != null && metadata != StreamStatus.empty()) {
											// StreamStatus.empty() is compared by identity, so
											// only that shared instance counts as no metadata.
											lastBadHtml = null;
										} else {
											lastBadHtml = target.uri;
										}
										showTrackInfo(target, metadata);
									}
	
								};
	
						// Get stream metadata. The dialog stays up until it arrives.
	
						final StreamMetadataTask task =
								new StreamMetadataTask(callback);
						// The task is kept so cancelling the progress dialog or destroying the
						// activity can stop it.
						metadataTask = task;
						task.execute(new String[] { target.uri });
						return;
					}
	
					// Already known to be bad, so show what the item has.
	
					showTrackInfo(target, StreamStatus.empty());
					return;
				}

				pendingItem = target;
				final MetadataTask.Callback callback =
						new MetadataTask.Callback() {

							@Override
							public void onMetadataFound(
									final String title,
									final String artist,
									final String album,
									final String year) {
								// The dialog work is posted to the handler, so it runs on the
								// thread that created it, whichever thread calls back.
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											// Pending state is cleared before the info dialog is
											// shown, so a state saved afterwards holds no fetch to
											// resume.
											metadataTask = null;
											pendingItem = null;
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											// An empty or missing tag title falls back to the
											// playlist title. Artist, album and year are taken as
											// returned, even when empty.
											trackInfoTitle = title != null && title.length() > 0
													? title : target.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = target.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

						};
				if (target.isAsset()) {
					final AssetMetadataTask task =
							new AssetMetadataTask(callback);
					metadataTask = task;
					try {
						final String uri = target.uri;
						// A restored dialog may be prepared before the reloaded list arrives.
						final String folder = playlist != null ? playlist.folder : null;
						// For example, folder "music" and uri "a.mp3" open asset "music/a.mp3". A
						// null or empty folder opens the uri as it is.
						final String path = folder != null && !"".equals(folder)
								? folder + "/" + uri
								: uri;
						// openFd fails for an asset that is missing or stored compressed. The
						// catch then shows the item's own info.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (final IOException e) {
						e.printStackTrace();
	
						metadataTask = null;
						pendingItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
	
								@Override
								public void run() {
									// Show what the item has.
	
									showTrackInfo(target, null);
								}
								
							});
						}
						return;
					}
				}
				final RemoteMetadataTask task =
						new RemoteMetadataTask(callback);
				metadataTask = task;
				task.execute(new String[] { target.uri });
				return;
			}
			// With no pending item, the progress dialog is removed on the next turn of the message
			// loop.
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Didn't have an item.
						
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
					
				});
			}
		}
	}

	/**
	 * Called prior to showing the options menu.
	 * 
	 * @param menu
	 *            The menu in which you place your items.
	 * @return You must return true for the menu to be displayed. Return false
	 *         or use the base implementation to block the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		// Update shuffle and repeat mode to match the current settings.

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				shuffleItem = shuffleMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkItem = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				repeatItem = repeatMenu.findItem(checkItem);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when the response from requestPermissions() comes back.
	 * 
	 * @param requestCode
	 *          The request code passed to requestPermissions().
	 * @param permissions
	 *          The requested permissions.
	 * @param grantResults
	 *          The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, 
			final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case WRITE_AUDIO_AS_RINGTONE_PERMISSION_CODE:
				// Request codes equal the sound type stored by setSoundWithPermission. An empty
				// grantResults array, as from an interrupted request, counts as refused.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case WRITE_AUDIO_AS_NOTIFICATION_SOUND_PERMISSION_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case WRITE_AUDIO_AS_ALARM_PERMISSION_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, granted or not, including codes passed to
		// the superclass.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called when the activity restarts after being stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();

			// Pick up what the playlist manager did while we were stopped.
			
			final PlaylistStatus status = Audio543395_PlaylistManager.readStatus(this);
			// Only an expandable list checks the manager's status here. EXPANDED calls
			// expandPlaylist again and skips the load.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				
				// Load the saved copy if it is older than a day.
				
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Called to restore state.
	 * 
	 * @param state
	 *            The saved state.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Called when the activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * This is called when the activity is being destroyed and recreated.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This is set here and cleared again in onPause.
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to save state.
	 * 
	 * @param outState
	 *            The bundle to put state into. May not be null.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {

		// Call the superclass to save any view hierarchy.

		super.onSaveInstanceState(outState);

		// Save the item we're getting track info for.

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Save the last bad stream if we have it for this instance.

		outState.putString("LastBad7Html", lastBadHtml);

		// Save whether we're showing track information.

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The live scroll offset is read only while the info dialog is shown. Otherwise no offset
		// is saved, and a restore falls back to 0.
		if (showingTrackInfo && 
				trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the current track information if we have it.

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);

		// Save whether we're spinning.
		outState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		
		// Save whether we need a refresh button.
		outState.putBoolean("NeedRefreshAction",
				needsRefreshAction);
		
		// Save whether playlist is expandable.
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		
		// Save the status text.

		outState.putString("StatusText", statusText);

	}

	/**
	 * Called when the activity becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Get the player type.
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the music playing service.

		if (!serviceBound &&
				!serviceBinding) {
			// serviceBinding is set before bindService, so a second onStart before the connection
			// arrives does not bind twice. onStop clears it together with serviceBound.
			serviceBinding = true;
			
			Intent intent = new Intent("com.telsarix.com.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.telsarix.com.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service.

		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to hear about it via broadcast intents.

		if (audioReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// nulls it, which keeps registrations paired.
			final IntentFilter filter = new IntentFilter("com.telsarix.com.broadcast.STATE_CHANGED");
			filter.addAction("com.telsarix.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telsarix.com.broadcast.POSITION_CHANGED");
			filter.addAction("com.telsarix.com.broadcast.TRACK_CHANGED");
			filter.addAction("com.telsarix.com.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.telsarix.com.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telsarix.com.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.telsarix.com.Audio543395.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telsarix.com.Audio543395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telsarix.com.Audio543395.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telsarix.com.Audio543395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telsarix.com.Audio543395.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}
		
		// Set up our UI.

		refreshPlayerUi();
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist.

		if (playlistExpandable) {
			// No second save starts while the manager reports one in progress.
			if (!Audio543395_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Cancel any cache sync in progress.
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the music playing service.

		if (serviceBound || serviceBinding) {
			// A bind still waiting for its connection is unbound too.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Disconnect from the audio cache service.

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Stop listening for music events.

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Stop listening for ringtone events.

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop listening for playlist manager events.

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear out controls that we will re-find later.

		titleView = null;
		seekBar = null;
		
		// Stop the spinner.
		
		stopRefreshAnimation();
	}

	/**
	 * Called when the toolbar swatch is ready. Sets the music controls
	 * background and applies the body text color to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int bodyTextColor) {
		// -1 means no swatch color. Opaque white, 0xFFFFFFFF, is also -1 as an int and is ignored
		// the same way.
		if (color != -1) {
			toolbarColor = color;
			final LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {}
	
	/**
	 * Called to set the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcast receiver for audio cache service events. It does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles a broadcast signal.
		 * 
		 * @param context
		 *            Our context.
		 * @param intent
		 *            The intent that was broadcast.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		
		}
	}

	/**
	 * Broadcast receiver for getting updates on media playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles a broadcast signal.
		 * 
		 * @param context
		 *            Our context.
		 * @param intent
		 *            The intent that was broadcast.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// Only update the UI if the service is playing our playlist.

			final boolean forUs = isPlayingCurrentPlaylist();
			// Broadcasts are dropped unless the service's playlist matches ours, so a different
			// list playing never updates these controls.
			if (!forUs) {
				return;
			}

			if ("com.telsarix.com.broadcast.STATE_CHANGED".equals(action)) {

				// State change. Fetch new state from the intent.

				final String stateString =
						intent.getStringExtra("com.telsarix.com.extra.STATE");
				intent.getIntExtra("com.telsarix.com.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException if the STATE extra is missing, and
				// IllegalArgumentException if it names no PlaybackState.
				final PlaybackState state =
						PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {						
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayControls(false);

						resetTimeBlink();
						
						// A stopped player blanks the title, except that the "no track" text is
						// kept.
						if (statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
							// Leave the "no track" text.
						} else {
							setTrackTitleText("");
						}

						break;
					case Playing:
						refreshPlayerUi();
						updatePlayControls(
								true);
						resetTimeBlink();
						break;
					case Paused:

						// Set play button.

						updatePlayControls(
								false);

						// Start blinking the timer.

						startTimeBlink();
						break;
					default:
						break;
				}

				// Update the entire list when state changes.

				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.telsarix.com.broadcast.POSITION_CHANGED".equals(action)) {

				// Update the progress.

				if (seekBar != null) {
					int progress = intent.getIntExtra(
							"com.telsarix.com.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);

					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("com.telsarix.com.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				// Update the title.

				String title = intent
						.getStringExtra("com.telsarix.com.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					final PlaybackState state = audioService.getState();
					// While stopped, new now-playing text becomes an empty title unless the title
					// is currently "no track". This keeps it in step with the Stopped case above.
					if (state == PlaybackState.Stopped &&
							statusText != null &&
							!statusText
							.equals(getString(R.string.no_track))) {
						title = "";
					}
				} 

				setTrackTitleText(title);
			} else if ("com.telsarix.com.broadcast.TRACK_CHANGED".equals(action)) {

				// Nothing to do.
			} else if ("com.telsarix.com.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.telsarix.com.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// A null error message leaves the title unchanged.
					setTrackTitleText(errorMessage);
				}
			}
		}

	}
	
	/**
	 * Broadcast receiver for the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Handles a broadcast signal.
		 * 
		 * @param context
		 *            Our context.
		 * @param intent
		 *            The intent that was broadcast.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// See if it was a ringtone set or error notice.

			if ("com.telsarix.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.telsarix.com.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	/**
	 * Broadcast receiver for getting updates on playlists.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles a broadcast signal.
		 * 
		 * @param context
		 *            Our context.
		 * @param intent
		 *            The intent that was broadcast.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.telsarix.com.Audio543395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Note whether the service has no list or one that matches ours.

				boolean serviceKnown = true;
				// This is evaluated before playlist is replaced below, so it tests the service
				// against the list held before the load. It is true when the service has no list
				// or one that matches.
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)) {
					serviceKnown = false;
				}
					
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list comes from the manager's static holder, not from the broadcast.
				// Null leaves the UI as it was.
				Playlist newList = Audio543395_PlaylistManager.getCurrentPlaylist();
				
				if (newList != null) {
					playlist = newList;
					// The saved repeat and shuffle preferences override whatever modes the loaded
					// file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// This runs before refreshTrackList, so the service's current track is set on
					// the new list before the adapter draws it.
					syncServicePlaylist(playlist);

					// Refresh our UI's track list.

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save the new playlist.

					savePlaylist();
					
					// The list is handed over again only when the service had no list or one
					// matching the earlier list. serviceKnown implies audioService was non-null.
					if (serviceKnown) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					// Make the timer flash while paused.
					
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == PlaybackState.Paused) {
						startTimeBlink();
					}

					// Bring the new rows' cache states up to date.

					startCacheSync();
				}
			} else if ("com.telsarix.com.Audio543395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				
				// No saved list, so build it.
				
				expandPlaylist();
			} else if ("com.telsarix.com.Audio543395.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				boolean serviceKnown = true;
				// This is the same check as for a load, taken before playlist is replaced.
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)) {
					serviceKnown = false;
				}
					
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio543395_PlaylistManager.getCurrentPlaylist();
				
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					// Refresh our UI's track list.

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Unlike a load, there is no savePlaylist here. The expand intent already
					// asked the manager to save after expanding.
					if (serviceKnown) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Bring the new rows' cache states up to date.

					startCacheSync();
				}

				// Show that we're done.

				stopRefreshAnimation();
			} else if ("com.telsarix.com.Audio543395.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.telsarix.com.Audio543395.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String managerStatus = 
						intent.getStringExtra("com.telsarix.com.PlaylistManager.extra.STATUS");
				if (managerStatus != null) {
					// valueOf throws if the extra names no PlaylistStatus constant. Only an expand
					// error changes the UI.
					PlaylistStatus status =
							PlaylistStatus.valueOf(managerStatus);
					
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's
	 * current track when it is still in the new list.
	 * 
	 * @param newList The new playlist.
	 */
	private void syncServicePlaylist(final Playlist newList) {
		// Without a bound service or a list, this does nothing. newList's current index and player
		// state are left untouched.
		if (audioService == null || newList == null) {
			return;
		}
		final Playlist serviceList = audioService.getPlaylist();
		// If the service has no list there is nothing to reconcile. newList is handed over as it
		// is and keeps its own player state.
		if (serviceList != null) {
			Playlist.beginComparison();
			boolean same = true;
			// Called from the playlist receiver, playlist already refers to newList, so this
			// compares the service's list with the new one. The same object skips the field check.
			if (playlist != serviceList) {
				if (playlist instanceof Playlist) {
					if (!ObjectsCompat.equals(serviceList.name, playlist.name)
							|| !ObjectsCompat.equals(serviceList.id, playlist.id)
							|| !ObjectsCompat.equals(serviceList.ownerClassName, playlist.ownerClassName)
							|| !ObjectsCompat.equals(serviceList.folder, playlist.folder)
							|| !ObjectsCompat.equals(serviceList.shuffleMode, playlist.shuffleMode)
							|| !ObjectsCompat.equals(serviceList.source, playlist.source)
							|| !ObjectsCompat.equals(serviceList.repeatMode, playlist.repeatMode)
							|| !ObjectsCompat.equals(serviceList.origin, playlist.origin)
							|| !ObjectsCompat.equals(serviceList.items, playlist.items)
							|| !ObjectsCompat.equals(serviceList.shuffleOrder, playlist.shuffleOrder)) {
						same = false;
					}
				} else {
					same = false;
				}
			}
			if (!same) {
				// If the service holds a list that does not match, the method returns before
				// newList reaches the service. The service keeps its own list and newList gets no
				// player state.
				if (!serviceList.matches(newList)) {
					return;
				}

				// See if the service's current item is in the new list.

				int swapIndex = serviceList.getCurrentIndex();
				// The service's index is trusted only when the item there is the same track the
				// service reports as current. Otherwise the track is searched for in newList.
				if (swapIndex == -1 ||
						!AudioItem.sameTrack(serviceList.getItem(swapIndex), audioService.getCurrentItem())) {
					final AudioItem currentTrack = audioService.getCurrentItem();
					swapIndex = -1;
					if (currentTrack != null) {
						if (newList.items != null) {
							final int size = newList.items.size();
							for (int n = 0; n < size; n++) {
								// The first pass matches whole items with equals. The pass below
								// falls back to a case-insensitive URI match, so an item whose
								// other fields changed is still found.
								if (currentTrack.equals(newList.items.get(n))) {
									swapIndex = n;
									break;
								}
							}
						}
						if (swapIndex == -1) {
							final String uri = currentTrack.uri;
							if (newList.items != null && uri != null) {
								final int size = newList.items.size();
								for (int n = 0; n < size; n++) {
									if (uri.equalsIgnoreCase(newList.items.get(n).uri)) {
										swapIndex = n;
										break;
									}
								}
							}
						}
					}
				}
				// If neither pass found the track, swapIndex stays -1 and newList keeps the
				// current index it already had.
				if (newList.isValidIndex(swapIndex)) {
					newList.setCurrentIndex(swapIndex);
				}
			}

			// Copy the player's state to the new playlist.

			newList.playerState = audioService.getState();
		}

		// Set the new playlist in the service.

		audioService.setPlaylist(newList);
		audioService.startPosition = 0;
	}

	/**
	 * Formats a caption for sharing what is playing.
	 * 
	 * @param item The audio item.
	 * @return The "listening to" text.
	 */
	private String formatNowPlaying(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String title = item.title;
			if (title == null ||
					title.length() == 0) {
				// Without a title, only the URI is used, with no credits and no shareability
				// check.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					itemText = item.uri;
				}
			} else {
				itemText = title;
				String composers = item.composer;
				String lyricists = item.lyricist;
				String performers = item.performer;			
				boolean hasComposers = composers != null && composers.length() > 0;
				boolean hasLyricists = lyricists != null && lyricists.length() > 0;
				boolean hasPerformers = performers != null && performers.length() > 0;
				// Credits are joined in composer, lyricist, performer order, skipping empty ones.
				// For example, title "Song", composer "A" and performer "C" give "Song (A, C)".
				if (hasComposers || 
					hasLyricists ||
					hasPerformers) {
					itemText += " (";
					if (hasComposers) {
						itemText += composers;
						if (hasLyricists) {
							itemText += ", " + lyricists;
						}
						if (hasPerformers) {
							itemText += ", " + performers;
						}
					} else if (hasLyricists) {
						itemText += lyricists;
						if (hasPerformers) {
							itemText += ", " + performers;
						}
					} else if (hasPerformers) {
						itemText += performers;
					}
					itemText += ")";
				}
				// A shareable URI is appended after a single space.
				if (item.hasShareableUri()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			}
		}
		// A null item still yields the listening_to text, with an empty argument.
		return this.getString(R.string.listening_to, itemText);
	}

	private void setSoundWithPermission(final int type, int pos) {
		// These are stored first so the permission callbacks can finish the request later. They
		// are cleared at the end when the sound is set right away.
		this.pendingSoundType = type;
		this.pendingTrackIndex = pos;

		// See if we need the write permission.

		if (PackageManager.PERMISSION_GRANTED != 
				android.support.v4.content.ContextCompat
				.checkSelfPermission(
						this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// The request code used is the sound type, 1 to 3, which onRequestPermissionsResult
			// maps back to a RingtoneManager type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain, then request the permission. The request code is
				// the kind of sound we wanted to set.
				
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
	
							@Override
							public final void onClick(
									final DialogInterface dialog, 
									final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
								
										// The request code is read from pendingSoundType at click
										// time, not from the type argument.
										ActivityCompat
										.requestPermissions(
												Audio543395.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												Audio543395.this.pendingSoundType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
								
										// They decided not to update anything.
										
										Audio543395.this.pendingSoundType = -1;
										Audio543395.this.pendingTrackIndex = -1;
										break;
									default:
									
										// They decided not to update anything.
										
										Audio543395.this.pendingSoundType = -1;
										Audio543395.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
	
							@Override
							public final void onCancel(
									final DialogInterface dialog) {
								
								// They decided not to update anything.
								
								Audio543395.this.pendingSoundType = -1;
								Audio543395.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}		
			
			return;
		}

		// This converts the permission-code type to RingtoneManager's constant. Values outside 1
		// to 3 do nothing.
		switch (type) {
			case WRITE_AUDIO_AS_RINGTONE_PERMISSION_CODE:
				setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITE_AUDIO_AS_NOTIFICATION_SOUND_PERMISSION_CODE:
				setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case WRITE_AUDIO_AS_ALARM_PERMISSION_CODE:
				setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	private void loadPlaylist(long cacheMaxAge) {
		// cacheMaxAge is in milliseconds. The outcome arrives in PlaylistManagerReceiver.
		Intent intent = new Intent("com.telsarix.com.Audio543395.PlaylistManager.action.LOAD", null, this, Audio543395_PlaylistManager.class);
		intent.putExtra("com.telsarix.com.PlaylistManager.extra.FILENAME", "Audio543395_playlist.json");
		intent.putExtra("com.telsarix.com.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
		startService(intent);
	}

	/**
	 * Clears the track information shown by the info dialog, and its scroll position.
	 */
	void clearTrackInfo() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending fetch before the info dialog is shown, so a state saved afterwards holds
	 * no fetch to resume.
	 */
	void prepareTrackInfoDialog() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the info dialog's views from the track information fields. Each section is shown
	 * only when its text is non-empty; the heading and divider line hide with it.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		TextView titleText = 
				trackInfoView.findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(trackInfoTitle != null &&
					trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
		}
		View heading = trackInfoView.findViewById(R.id.artist_heading);
		View line = trackInfoView.findViewById(R.id.artist_line);
		TextView tv = 
				trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null &&
				trackInfoArtist.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(trackInfoArtist);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		tv = 
				trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null &&
				trackInfoAlbum.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(trackInfoAlbum);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		tv = 
				trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null &&
				trackInfoYear.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(trackInfoYear);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		tv = 
				trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null &&
				trackInfoShoutcast.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(
						trackInfoShoutcast);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		tv = 
				trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null &&
				trackInfoDescription.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(
						trackInfoDescription);
				tv.setVisibility(View.VISIBLE);
				final ScrollView scrollView = 
						trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so it runs after the dialog lays out the new
					// text. ScrollView clamps a scroll to the content height known at that
					// moment.
					scrollView.post(new Runnable() {
						
						@Override
						public void run() {
							scrollView.scrollTo(
									0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This is used for streams and for assets that could not be opened. A null or empty status
	 * shows only the item's title and description; artist, album and year are always blank.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus status) {
		// Clear pending indicators.

		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public final void run() {
									
					// Remove the progress dialog.
					
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Build the Shoutcast status string.

					String shoutcastStatus = "";
					if (status != null &&
							status != StreamStatus.empty()) {
						final String newLine = System
								.getProperty("line.separator");
						String streamTitle = status.getSongTitle();
						if (streamTitle.length() > 0) {
							// For example, item title "Radio" and stream title "Song" give
							// "Radio", two line separators, then "Song".
							trackInfoTitle = item.title +
									newLine + newLine + streamTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// Any nonzero online value shows as online.
						shoutcastStatus = 
								getString(status.online != 0 ?
										R.string.metadata_status_online :
												R.string.metadata_status_offline) +
										newLine;
						shoutcastStatus += 
								getString(R.string.metadata_current_listeners,
										status.currentListeners, status.uniqueListeners) +
								newLine;
						shoutcastStatus += 
								getString(R.string.metadata_peak_listeners,
										status.peakListeners) +
								newLine;
						shoutcastStatus += 
								getString(R.string.metadata_max_listeners,
										status.maxListeners) +
								newLine;
						shoutcastStatus += 
								getString(R.string.metadata_bitrate,
										status.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					// Store the values for the saved state bundle.

					trackInfoShoutcast = shoutcastStatus;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * The listener given as onOk also receives the cancel button, so callers tell the buttons
	 * apart by which. onCancel covers dismissal without a button.
	 */
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener onOk,
					DialogInterface.OnCancelListener onCancel) {
		final android.support.v7.app.AlertDialog.Builder builder = 
				new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk);

		// The cancel button uses the same listener.

		builder.setNegativeButton(android.R.string.cancel, onOk);
		builder.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows either the play or the pause button.
	 * 
	 * @param playing True to show pause, otherwise play is shown. 
	 */
	private void updatePlayControls(boolean playing) {
		// Pause is shown only when playing is true and the service holds our list. Otherwise play
		// is shown.
		boolean enable = true;		
		if (!playing || !isPlayingCurrentPlaylist()) {
			enable = false;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enable) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enable) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tells if the stream is not the last one known to be bad.
	 * 
	 * @param uri The stream URI.
	 * @return True if the URI is non-null and differs from the last bad one.
	 */
	private boolean isNewBadHtml(String uri) {
		// A null URI counts as known bad, so it is never queried.
		return uri != null &&
				!uri.equals(lastBadHtml);
	}

	/**
	 * Asks the user to grant the WRITE_SETTINGS permission. The result comes
	 * back in onActivityResult().
	 * <p>
	 * This is used for setting the ringtone, notification, and alarm sound.
	 */
	private void requestWriteSettingsPermission(final int type, final int pos) {
		// The pending values survive the trip to the settings screen. onActivityResult picks them
		// up under WRITE_SYSTEM_SETTINGS_PERMISSION_CODE.
		this.pendingSoundType = type;
		this.pendingTrackIndex = pos;
		final DialogInterface.OnClickListener okListener = 
				new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(
							final DialogInterface dialog, 
							final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.telsarix.com"));
								startActivityForResult(permissionIntent, WRITE_SYSTEM_SETTINGS_PERMISSION_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Audio543395.this.pendingSoundType = -1;
								Audio543395.this.pendingTrackIndex = -1;
								break;
							default:
								Audio543395.this.pendingSoundType = -1;
								Audio543395.this.pendingTrackIndex = -1;
								break;
						}
					}
				};
		final DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(
							final DialogInterface dialog) {
						Audio543395.this.pendingSoundType = -1;
						Audio543395.this.pendingTrackIndex = -1;
					}
				};
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				okListener,
				cancelListener);
	}

	/**
	 * Displays the specified message in a popup toast.
	 * 
	 * @param message The message to display.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the one on screen rather
			// than queueing another.
			if (toast == null) {
				toast = Toast.makeText(
						this,
						"",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Apply the theme color to the various widgets.
	 * 
	 * @param color The accent color, or -1 if the toolbar theme settings should be used.
	 */
	private void applyThemeColors(final int color) {
		// -1 means read the toolbar theme. Without a theme attribute, accentColor keeps its
		// earlier value, initially 0xDFFFFFFF.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(
					this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getControlColor(
						ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			accentColor = color;
		}
		// inactiveColor starts as the accent and is replaced by the theme's inactive shade when a
		// toolbar theme exists.
		inactiveColor = accentColor;
		int themeId = ThemeUtils.getThemeResId(
				this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		// Set the various controls to the accent color.

		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start out inactive.

		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(
					inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(
					inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	private void setTrackAsSound(int pos, int soundType) {
		// Only fully mounted storage is accepted. Read-only storage is treated like no storage.
		final boolean isMounted = 
			(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
		if (isMounted) {
			if (playlist != null) {
				final AudioItem item;
				// A position outside the list counts as no item and shows an error.
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				} else {
					item = null;
				}
				if (item != null) {
					boolean isStream = item.type.isStream();
					if (!isStream) {
						// Only ringtones need telephony. Notification and alarm sounds can be set
						// on any device.
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
									.show();
							return;
						}
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.telsarix.com.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.telsarix.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.telsarix.com.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(i);
					} else {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This takes a RingtoneManager type, whose ringtone, notification and alarm values are 1, 2
	 * and 4. The permission code 3, or any other value, throws.
	 */
	private String getSoundTypeLabel(int soundType) {
		int messageId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(messageId);
	}

	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	private void setTrackTitleText(String message) {
		this.statusText = message;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	private static String getAnalyticsEventName() {
		// The result is always "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	private void playTrackAt(int pos) {
		if (playlist != null) {
			// The index is set on the list before the service sees it, so the list handed over
			// carries the new current index.
			playlist.setCurrentIndex(pos);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		final AudioItem track;
		if (adapter != null) {
			// The track is looked up in the adapter's list. With no adapter, or no item at pos,
			// nothing plays, though the current index has already moved.
			track = adapter.playlist != null ? adapter.playlist.getItem(pos) : null;
		} else {
			track = null;
		}
		if (track == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
		
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.telsarix.com.extra.TRACK_INDEX", pos);
			startService(intent);
			
			// Make sure our title is reset to the current track after they start a track.
			
			titleView = null;
			
			// If not yet bound, the play intent doubles as the bind intent, and the UI refresh
			// then happens in onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.telsarix.com.Audio543395.PlaylistManager.action.SAVE", null, this, Audio543395_PlaylistManager.class);
		intent.putExtra("com.telsarix.com.PlaylistManager.extra.FILENAME", "Audio543395_playlist.json");
		// The manager reads the list from its static holder, so the holder is set before the
		// service starts.
		Audio543395_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Build a new playlist via the manager.

		final Intent intent = new Intent("com.telsarix.com.Audio543395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543395_PlaylistManager.class);

		// The stored builder list carries no tracks. The track resource ids travel in the intent
		// below.
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio543395/playlist_970154_850642_543395";
		builder.sourceType = Playlist.SourceType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		
		// Set the list before we start expanding it.
		
		Audio543395_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.telsarix.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543395_track_files);
		intent.putExtra("com.telsarix.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543395_track_titles);
		intent.putExtra("com.telsarix.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543395_track_descriptions);
		intent.putExtra("com.telsarix.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543395_track_types);
		intent.putExtra("com.telsarix.com.PlaylistManager.extra.FILENAME", "Audio543395_playlist.json");
		// The manager is told to save after expanding, which is why the EXPANDED handler does not
		// save.
		intent.putExtra(
				"com.telsarix.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Spin the refresh action while expanding.
		
		startRefreshAnimation();
	}

	/**
	 * Fills in the UI playlist and plays any requested track.
	 */
	private void refreshTrackList() {

		// Connect to the adapter if not already connected.

		if (trackList == null) {
			return;
		}

		// One adapter is created and then reused; only its playlist is swapped.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			final PlaylistAdapter adapter =
					(PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scrolling to the last saved position.

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex comes from this activity's own preferences, written by
			// savePlaybackPosition. It is 0 on first run.
			final int scrollPosition = prefs.getInt("listIndex", 0);

			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(scrollPosition);
			}
		}

		// Play the requested track, if any.

		if (playlist != null &&
				audioService != null) {
			
			if (autoPlayTrack >= 0) {
				// Play the requested song only if we are stopped or paused on
				// a different list.
				
				boolean listMatch = playlist.matches(audioService.getPlaylist());

				// A track starts only if the service is stopped, or paused on a different list. A
				// paused track of this list stays paused.
				if (audioService.isStopped() || 
						(audioService.isPaused() && !listMatch)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean listMatch = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() || 
						(audioService.isPaused() && !listMatch)) {
					playTrackAt(0);
				}
			}
			// Auto-play waits while the service is unbound. onServiceConnected consumes the same
			// flags.
			autoPlayFirst = false;
		}

	}

	private SharedPreferences getAppPreferences() {
		// The modes are kept in a file named by this fixed string, not by this class.
		return getSharedPreferences(
				"com.telsarix.com.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the saved repeat mode, falling back to the playlist's or the
	 * service's mode.
	 * 
	 * @return The current repeat mode.
	 */
	private RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getAppPreferences();
		// valueOf throws if the stored name is not a RepeatMode constant. The fallbacks below
		// apply only when no preferences object is returned.
		RepeatMode repeatMode = prefs != null ? 
				RepeatMode.valueOf(
						prefs.getString(
								"REPEAT_MODE",
								RepeatMode.OFF.name())) : 
								null;
		if (repeatMode != null) {
		} else if (playlist != null) {
			// Fallback to the active list's mode if we have one.
			repeatMode = playlist.repeatMode;
		} else if (audioService != null) {
			// Use the service's mode instead.
			repeatMode = audioService.getRepeatMode();
		}
		else {
			repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Returns the saved shuffle mode, falling back to the playlist's or the
	 * service's mode.
	 * 
	 * @return The current shuffle mode.
	 */
	private ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getAppPreferences();
		// valueOf throws if the stored name is not a ShuffleMode constant. The fallbacks below
		// apply only when no preferences object is returned.
		ShuffleMode shuffleMode = prefs != null ? 
				ShuffleMode.valueOf(
						prefs.getString(
								"PLAYLIST_MODE",
								ShuffleMode.SEQUENTIAL.name())) : 
								null;
		if (shuffleMode != null) {
		} else if (playlist != null) {
			// Fallback to the active list's mode if we have one.
			shuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			// Use the service's mode instead.
			shuffleMode = audioService.getShuffleMode();
		}
		else {
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaybackPosition() {

		// Save the list position we are currently viewing and the playlist state.

		int position = 0;
		if (trackLayoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible.
			position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						// playerState must be non-null, since name() is called on it.
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before this returns.
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingCurrentPlaylist() {
		int boolResult = 0;
		// This is true whenever the service holds a matching list, whether it is playing, paused
		// or stopped.
		if (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist())) {
			boolResult = 1;
		}
		return boolResult == 1;		
	}
	
	private boolean canWriteSystemSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists from API 23. Older versions count as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private boolean hasTelephony() {
		boolean telephony = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE means none.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telephony = true;
		}
		return telephony;
	}

	/**
	 * Spins the refresh action, or remembers to do so once the action exists.
	 */
	private void startRefreshAnimation() {
		boolean deferred = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			deferred = true;
		}
		// refreshSpinning becomes true only when there is no menu item yet, so onCreateOptionsMenu
		// repeats this call once the item exists.
		refreshSpinning = deferred;
	}

	/**
	 * Stops spinning the refresh action.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, which drops any spin still waiting for it.
		refreshSpinning = false;
	}

	/**
	 * Refreshes the player UI controls based on the current item.
	 */
	private void refreshPlayerUi() {
		// The seek bar is looked up again on each call, since onStop drops the reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
					isPlayingCurrentPlaylist()) {
				// Show metadata and make the seek bar active.

				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The seek bar range is the track duration, so progress values are
					// milliseconds, like the positions.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is none or it shows "no track", so an
					// error message already shown stays.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// No title so update.
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
	
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
	
						setCurrentTimeText("0:00");
					}
					int progressTotal = audioService.getDuration();
					if (progressTotal != -1) {
						setTotalTimeText(TimeFormat.format(progressTotal));
					} else {
						setTotalTimeText("0:00");					
					}
					if (audioService.isPlaying()) {
	
						// Schedule the progress update for a second from now.
	
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public final void onProgressChanged(SeekBar bar,
							final int progress, final boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								boolean listMatch = isPlayingCurrentPlaylist();
								// A drag moves playback only while the service holds our list, but
								// the time text follows the thumb either way.
								if (listMatch) {
									audioService.seekTo(progress);
								}
								
								// Update the timer's text immediately.
								
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
					
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}
					
				});
				updatePlayControls(
						audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayControls(
						false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(
						getString(R.string.no_track));
				resetTimeBlink();

				// Update the entire list to make sure it shuts off any active track.

				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starts blinking the current time if it isn't blinking already.
	 */
	private void startTimeBlink() {
		if (blinker != null) {
			// The running flag stops a second call from posting the task twice.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.delay);
				blinker.running = true;
			}
		}
	}
	
	private void resetTimeBlink() {
		
		// Stop the blinker and show the current time.

		if (blinker == null ||
				currentTimeView == null) {
			// Without a time view yet, nothing is cancelled and the running flag stays as it was.
			return;
		}

		blinker.handler.removeCallbacks(blinker.task);
		blinker.running = false;
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	/**
	 * Starts a CacheSyncTask for the rows, cancelling one still running first.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Tells whether the cached file exists.
	 * 
	 * @param fileName The cached file name.
	 * @return True if the file exists, otherwise false.
	 */
	private boolean cacheFileExists(String fileName) {
		// The result is false when the cache service is unbound or the name is null or empty.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Updates the shuffle display to show if shuffle is on or off.
	 * 
	 * @param mode The shuffle mode.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		final ImageButton image = 
				findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (mode) {
				case SEQUENTIAL:
					image.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle keeps the current drawable and only switches it to the accent color.
				case SHUFFLE:
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}		
	}
	
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			this.playlist.shuffleMode = mode;
			// Compute a new order every time shuffling is turned on.
			
			if (mode == ShuffleMode.SHUFFLE) {
				// A new random order is drawn each time shuffle is switched on, even if it was
				// already on.
				this.playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null
				? audioService.getPlaylist()
						: null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// Copy our new order if the number of tracks matches, otherwise
			// shuffle the service's list on its own.
			if (mode == ShuffleMode.SHUFFLE) {
				boolean initialized = false;
				// The service's list copies our order when it is empty or has the same number of
				// tracks. Otherwise it shuffles on its own.
				if (playlist != null &&
						playlist.shuffleOrder != null &&
						(serviceList.items == null ||
						serviceList.items.size() == 0 ||
						(playlist.shuffleOrder.size() == 
						serviceList.items.size()))) {
					// This is a copy, so a later shuffle of either list does not change the
					// other's order.
					serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					initialized = true;
				}
				if (!initialized) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		// Save the new shuffle mode.
		
		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored under "PLAYLIST_MODE", the key getShuffleMode reads.
				editor.putString(
						"PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		
		// Display a message if it was set.
		
		if (message != null &&
				message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Updates the repeat indicator to show the repeat mode.
	 * 
	 * @param mode The repeat mode.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		final ImageView image = 
				findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				case ONE_TRACK:
					image.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(
							ThemeUtils.getColor(
									this,
									R.attr.colorPrimary));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					image.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}	
	
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			// The service, the list and the saved preference are all updated, so getRepeatMode
			// sees the new mode.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		// Save the new repeat mode.
		
		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		
		// Display a message if it was set.
		
		if (message != null &&
				message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Brings the cache states of the playlist's tracks up to date.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		
		/**
		 * The activity to refresh.
		 */
		Audio543395 activity;
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			// activity must be set before execute. Its fields are read here from the background
			// thread.
			if (activity.playlist == null ||
					activity.cacheService == null) {
				return new Boolean(changed);
			}
			AudioCacheService cache = activity.cacheService;
			
			// Is the storage mounted? 
			
			String state = Environment.getExternalStorageState();
	        // Read-only storage counts as mounted here, unlike in setTrackAsSound.
	        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state) ||
	        		Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

			boolean autodownload = 
					NetworkUtils.isAutoDownloadAllowed();			
			if (activity.audioService != null) {
				// When the service plays another list, currentTrack is an empty item and no row
				// gets a play state.
				final boolean listMatch =
						activity.playlist.matches(activity.audioService.getPlaylist());
				
				// Get the current track being played.

				AudioItem currentTrack = listMatch ? activity.audioService
						.getCurrentItem() : AudioItem
						.empty();
	
				// Traverse the list and update the cache states as appropriate.

				final int totalTracks =
						activity.playlist.size();
				for (int i = 0; i < totalTracks && !isCancelled(); i++) {
					AudioItem track = activity.playlist.getItem(i);
					if (track == null) {
						continue;
					}
					String uri = track.uri;
	
					// See if this is the track currently playing.
	
					boolean isCurrentTrack =
							(currentTrack != null &&
							track.uri != null &&
							currentTrack.uri != null) ?
									AudioItem.normalizeUri(track.uri)
									.equalsIgnoreCase(
											AudioItem.normalizeUri(currentTrack.uri)) : false;
	
					if (cache.hasItem(uri)) {
						CacheItem item =
								cache.getItem(uri);
								
						// Check that the cached file is still there.
						
						if (item.available) {
							// An item flagged available whose file is missing, or whose storage is
							// unmounted, is marked unavailable.
							if (!(isMounted && activity.cacheFileExists(item.fileName))) {
								cache.setAvailable(uri,
										false);
								changed = true;
							}
						} else if (item.state == CacheState.DOWNLOADED) {
							// A downloaded item not flagged available becomes available if its
							// file exists. Otherwise its state resets to NONE.
							if (isMounted && activity.cacheFileExists(item.fileName)) {
								cache.setAvailable(uri,
										true);
							} else {	
								cache.setItemStatus(uri,
										CacheState.NONE);
							}
							changed = true;
						}
						
						// Auto-download or stop as required.
						
						CacheState cacheState =
								item.state;
						// Queued items are requested only when auto-download is allowed and the
						// track is a downloadable non-stream.
						if (autodownload &&
								cacheState == CacheState.QUEUED) {
							if (track.isDownloadable() &&
									!track.type.isStream()) {
								cache.requestDownload(track.uri);
							}
						} else if ((cacheState == CacheState.PLAYING ||
								cacheState == CacheState.STREAMING) &&
								(!listMatch || !isCurrentTrack)) {
							// Rows left in PLAYING or STREAMING that are not the service's current
							// track are set to STOPPED.
							cache.setItemStatus(uri, CacheState.STOPPED);
							changed = true;
						}
					}
					
					// Mark the current track with the player's state.
					
					if (listMatch &&
							isCurrentTrack) {						
						CacheState playState;
						if (activity.audioService.isPlaying()) {
							playState = activity.audioService.isStreaming() ?
									CacheState.STREAMING :
										CacheState.PLAYING;
						} else if (activity.audioService.isPaused()) {
							playState = CacheState.PAUSED;
						} else {
							// A stopped service leaves the current row's cache state as it is.
							continue;
						}

						cache.setItemStatus(uri, playState);
						changed = true;
					}
				}
			} else {
				final int totalTracks =
						activity.playlist.size();
				for (int i = 0; i < totalTracks && !isCancelled(); i++) {
					AudioItem track = activity.playlist.getItem(i);
					if (track == null) {
						continue;
					}
					String uri = track.uri;
	
					// Without a service, only file availability is reconciled; play states are
					// left untouched.
					if (cache.hasItem(uri)) {
						CacheItem item =
								cache.getItem(uri);
								
						// Check that the cached file is still there.
						
						if (item.available) {
							if (isMounted && activity.cacheFileExists(item.fileName)) {
								continue;
							}
							cache.setAvailable(uri,
									false);
						} else {
							if (item.state != CacheState.DOWNLOADED) {
								continue;
							}
							if (isMounted && activity.cacheFileExists(item.fileName)) {
								cache.setAvailable(uri,
										true);
							} else {	
								cache.setItemStatus(uri,
										CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			
			// Report any updates we may have made so we can refresh the UI.
			
			return new Boolean(changed);		
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only if something changed and the task was not cancelled.
			if (!isCancelled() && 
					changed &&
					activity.trackList != null) {
				// We made changes, so refresh the list.
				
				final RecyclerView.Adapter adapter = 
						activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} 
		}
	}
	
}
