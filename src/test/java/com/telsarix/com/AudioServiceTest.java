/*
 * Drives AudioService through the Audio543395 screen that AppHost.start() launches, with each tap,
 * click or menu choice followed by host.pump() so the service has acted before the checks.
 * host.advance moves time on so tracks of AppHost.TRACK_MILLIS reach their end. assertPlaying ties
 * together the service state, the list's player state, the current index and the now-playing
 * title. The tests cover play, pause and stop, next and previous with the seek bar, how repeat and
 * shuffle pick the next track and survive a restart, sharing and going to the current track, a
 * play for a list not yet loaded, and the choice between a cached file and streaming.
 */
package com.telsarix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telsarix.com.AudioService.PlaybackState;
import com.telsarix.com.Playlist.RepeatMode;
import com.telsarix.com.Playlist.ShuffleMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The playback service as the screen drives it: a row tap, the controls, the seek bar, the
 * options menu, a row's context menu, and what plays when a track ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix of the intent extra names the service reads and sends.
	 */
	private static final String EXTRA = "com.telsarix.com.extra.";

	private AppHost host;
	/**
	 * Replaced after each restart or recreate, since the old activity's views no longer show.
	 */
	private Audio543395 a;
	private AudioService s;
	private String[] titles;

	@Before
	public void setUp() {
		host = AppHost.start();
		a = host.activity();
		s = host.service(AudioService.class);
		// Titles in row order, so titles[i] is what the screen and the service show for row i.
		titles = a.getResources().getStringArray(R.array.Audio543395_track_titles);
	}

	@Test
	public void aTappedRowPlaysPausesResumesAndStops() {
		tap(1);
		assertPlaying(1);
		assertEquals(titles[1], text(R.id.track_title));
		assertFalse(shown(R.id.play));
		assertTrue(shown(R.id.pause));
		assertEquals(AppHost.TRACK_MILLIS, seekBar().getMax());
		menu(R.id.share);
		assertEquals("Listening to " + titles[1], shared());

		// 700 ms of play before pausing makes the paused position at least 700.
		host.advance(700);
		click(R.id.pause);
		assertEquals(PlaybackState.Paused, s.getState());
		assertEquals(PlaybackState.Paused, s.getPlaylist().playerState);
		assertTrue(shown(R.id.play));
		final int at = s.getPosition();
		assertTrue(at >= 700);
		final Set<Integer> seen = new HashSet<>();
		// Four 250 ms steps sample the elapsed-time view; two distinct visibilities mean it blinks
		// while paused, and the position stays put.
		for (int k = 0; k < 4; k++) {
			host.advance(250);
			seen.add(a.findViewById(R.id.time_current).getVisibility());
		}
		assertEquals("the time blinks", 2, seen.size());
		assertEquals(at, s.getPosition());

		click(R.id.play);
		assertPlaying(1);
		assertTrue("resumed, not restarted", s.getPosition() >= at);
		assertTrue(shown(R.id.pause));

		// Stop unprepares the player and reports -1 as the position; the screen's time goes back
		// to 0:00.
		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, s.getState());
		assertFalse(s.isPrepared());
		assertEquals(-1, s.getPosition());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextPreviousAndTheSeekBarMoveTheServiceOnThisListOnly() {
		tap(0);
		click(R.id.next);
		assertPlaying(1);
		click(R.id.prev);
		assertPlaying(0);
		// Previous from row 0 wraps to the last row, row 2.
		click(R.id.prev);
		assertPlaying(2);
		assertEquals(titles[2], text(R.id.track_title));

		final SeekBar bar = seekBar();
		// A user drag to 1500 seeks the service there, and the time shows whole seconds, 0:01.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		host.pump();
		assertEquals(1500, s.getPosition());
		assertEquals("0:01", text(R.id.time_current));

		// Another list in the service: Next moves only this screen's row, and a drag seeks nothing.
		final Playlist other = list("other", "asset", "x.ogg", "y.ogg");
		// The service now holds a different list whose own index is 1. Next wraps the screen's
		// list from row 2 to row 0, while the service keeps its list, its index and the track it
		// was playing.
		other.setCurrentIndex(1);
		s.setPlaylist(other);
		click(R.id.next);
		assertEquals(0, shownList().getCurrentIndex());
		assertTrue(rows().findViewHolderForAdapterPosition(0).itemView.isActivated());
		assertSame(other, s.getPlaylist());
		assertEquals(1, other.getCurrentIndex());
		assertEquals(titles[2], s.getCurrentItem().title);
		assertEquals(PlaybackState.Playing, s.getState());
		// The drag to 100 does not seek, since the position stays at or past 1500.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
		assertTrue(s.getPosition() >= 1500);
	}

	@Test
	public void aRotationKeepsTheLaunchTrackPlaying() {
		// Without the manager the list is built at once, ready when the service connects.
		a.getPackageManager().setComponentEnabledSetting(new ComponentName(a, Audio543395_PlaylistManager.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		a = host.restart();
		// Launched to play row 1 and rotated while it plays: it plays on, not from the start.
		a.getIntent().putExtra("AutoPlayTrack", 1);
		tap(1);
		host.advance(700);
		// recreate rebuilds the activity, as a rotation does, so a is read again from the host.
		host.controller().recreate();
		a = host.activity();
		host.pump();
		assertPlaying(1);
		assertTrue("not restarted", s.getPosition() >= 700);
	}

	@Test
	public void aTrackEndMovesOnAsTheRepeatModeSays() {
		// Each click on the repeat indicator moves one step: ONE_TRACK, then ALL_TRACKS, then OFF,
		// with a toast for each.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, s.getRepeatMode());
		tap(1);
		endTrack();
		assertPlaying(1);
		// Under 100 ms in means the same track started again, not carried on.
		assertTrue("played again from the start", s.getPosition() < 100);

		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ALL_TRACKS, s.getRepeatMode());
		tap(2);
		// Under ALL_TRACKS, the end of the last row wraps to row 0.
		endTrack();
		assertPlaying(0);
		assertEquals(titles[0], text(R.id.track_title));

		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.OFF, s.getRepeatMode());
		tap(1);
		// With repeat off, row 1 moves to row 2, and the end of row 2 stops playback with the
		// index left at 2.
		endTrack();
		assertPlaying(2);
		endTrack();
		assertEquals(PlaybackState.Stopped, s.getState());
		assertEquals(2, s.getPlaylist().getCurrentIndex());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleFollowsItsOrderAndTheModesAreReadBackAfterARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(ShuffleMode.SHUFFLE, s.getShuffleMode());
		// Play follows the list's shuffle order from its first entry; after the third track ends,
		// playback stops.
		final List<Integer> order = s.getPlaylist().shuffleOrder;
		tap(order.get(0));
		for (int k = 1; k < 3; k++) {
			endTrack();
			assertPlaying(order.get(k));
		}
		endTrack();
		assertEquals(PlaybackState.Stopped, s.getState());

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(ShuffleMode.SEQUENTIAL, s.getShuffleMode());

		// Choosing both modes from the menu sets them on the service. The restart then builds a
		// new list that the adapter and the service share, with the modes read back and shown: the
		// repeat-one icon, and the shuffle icon tinted with the accent color using SRC_IN.
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(ShuffleMode.SHUFFLE, s.getShuffleMode());
		assertEquals(RepeatMode.ONE_TRACK, s.getRepeatMode());
		final Playlist before = s.getPlaylist();

		a = host.restart();
		assertNotSame("the reloaded list", before, s.getPlaylist());
		assertSame(shownList(), s.getPlaylist());
		assertEquals(ShuffleMode.SHUFFLE, s.getShuffleMode());
		assertEquals(RepeatMode.ONE_TRACK, s.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
				((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		final int accent = ReflectionHelpers.getField(a, "accentColor");
		assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
				((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertEquals(RepeatMode.ALL_TRACKS, s.getRepeatMode());
		assertEquals(ShuffleMode.SEQUENTIAL, s.getShuffleMode());
		// The second restart checks the list the screen shows, confirming that ALL_TRACKS and
		// SEQUENTIAL were also kept.
		a = host.restart();
		assertEquals(RepeatMode.ALL_TRACKS, shownList().repeatMode);
		assertEquals(ShuffleMode.SEQUENTIAL, shownList().shuffleMode);
	}

	@Test
	public void aRowIsSharedAndGoToCurrentTrackAnswers() {
		// The internal ContextMenuBuilder is made through reflection; row 2's view fills it, and
		// the share entry is found by its title.
		final ContextMenu menu = (ContextMenu) ReflectionHelpers.callConstructor(
				ReflectionHelpers.loadClass(getClass().getClassLoader(),
						"com.android.internal.view.menu.ContextMenuBuilder"),
				ReflectionHelpers.ClassParameter.from(Context.class, a));
		rows().findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
		MenuItem share = null;
		for (int k = 0; k < menu.size(); k++) {
			if (a.getString(R.string.audio_context_menu_share).equals(menu.getItem(k).getTitle())) {
				share = menu.getItem(k);
			}
		}
		a.onContextItemSelected(share);
		assertEquals("Listening to " + titles[2], shared());

		menu(R.id.goto_current_track);
		// Nothing has played yet, so Go to current track only shows a toast.
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		// Row 31 of 35 plays, the list is back at its top: Go to current track brings it into view.
		for (int k = 3; k < 35; k++) {
			host.addTrack(new AudioItem(shownList().getItem(0).uri, "Track " + k, null, AudioItem.Type.ASSET));
		}
		rows().getAdapter().notifyDataSetChanged();
		host.chooseRowAction(14, 31);
		rows().scrollToPosition(0);
		host.advance(100);
		assertEquals(null, rows().findViewHolderForAdapterPosition(31));
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		host.advance(100);
		assertTrue(rows().findViewHolderForAdapterPosition(31) != null);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aPlayForAListNotRegisteredLoadsItThroughTheManagerFirst() {
		// The refresh makes the manager load the list, and its id is kept. The service is then
		// given another list, so this play names a list it does not hold. The play carries the
		// manager's action prefix and a PendingIntent that loads the playlist file.
		a = host.restart();
		menu(R.id.refresh);
		final String id = shownList().id;
		s.setPlaylist(list("other", "asset", "x.ogg"));
		final Intent play = new Intent(s.getPlayAction(), null, a, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 2)
				.putExtra(EXTRA + "PLAYLIST_ID", id)
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio543395_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 7,
						Audio543395_PlaylistManager.createLoadIntent(a, "Audio543395_playlist.json"), 0));
		a.startService(play);
		host.pump();
		final Playlist loaded = Audio543395_PlaylistManager.getCurrentPlaylist();
		assertSame(loaded, s.getPlaylist());
		assertEquals(id, loaded.id);
		assertPlaying(2);

		// Now registered, the list plays at once.
		s.setPlaylist(list("other", "asset", "x.ogg"));
		// putExtra changes the same intent, so only TRACK_INDEX differs from the first play.
		a.startService(play.putExtra(EXTRA + "TRACK_INDEX", 0));
		host.pump();
		assertSame(loaded, s.getPlaylist());
		assertPlaying(0);
	}

	@Test
	public void aTrackPlaysFromTheCacheElseFromItsUriAndAFailureIsReported() throws Exception {
		final List<DataSource> sources = new ArrayList<>();
		// Every data source the player is given is recorded, and each one reports a length of
		// TRACK_MILLIS.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
		});
		final List<String> errors = new ArrayList<>();
		final IntentFilter filter = new IntentFilter("com.telsarix.com.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent i) {
				errors.add(i.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}, filter);
		final String[] uris = { "http://127.0.0.1/a.ogg", "http://127.0.0.1/b.ogg" };
		// The first URI maps to an existing empty file and plays from it. The second maps to a
		// file that does not exist, so it is played from its URI and streams.
		final File cached = new File(a.getCacheDir(), "a.ogg");
		assertTrue(cached.createNewFile());
		// The map registered under audio_cache.dat is reused if there is one; otherwise a new one
		// is registered.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if (map == null) {
			map = new AudioCacheMap(null);
			AudioCacheService.registerCacheMap("audio_cache.dat", map);
		}
		map.setPath(uris[0], cached.getPath());
		map.setPinned(uris[0], true);
		map.setPath(uris[1], new File(a.getCacheDir(), "gone.ogg").getPath());
		map.setPinned(uris[1], true);
		s.setPlaylist(list("files", "file", uris[0], uris[1]));

		playOnService(0);
		assertEquals(DataSource.toDataSource(cached.getPath()), sources.get(sources.size() - 1));
		assertFalse(s.isStreaming());
		assertEquals(PlaybackState.Playing, s.getState());
		playOnService(1);
		assertEquals(DataSource.toDataSource(uris[1]), sources.get(sources.size() - 1));
		assertTrue(s.isStreaming());
		assertEquals(AppHost.TRACK_MILLIS, s.getDuration());

		// A tapped row whose asset is missing: the message stays in the title, the service stopped.
		final int row = host.addTrack(new AudioItem("missing.ogg", "Missing", null, AudioItem.Type.ASSET));
		rows().getAdapter().notifyDataSetChanged();
		// Scrolling to the new row and advancing lets it be laid out, so a view holder exists to
		// tap.
		rows().scrollToPosition(row);
		host.advance(100);
		tap(row);
		assertEquals(PlaybackState.Stopped, s.getState());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).startsWith("Missing: "));
		assertEquals(errors.get(0), text(R.id.track_title));
	}

	/* taps a row of the list */
	private void tap(final int row) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
		// on screen can be tapped.
		rows().findViewHolderForAdapterPosition(row).itemView.performClick();
		host.pump();
	}

	private void click(final int id) {
		a.findViewById(id).performClick();
		host.pump();
	}

	private void menu(final int id) {
		shadowOf(a).clickMenuItem(id);
		host.pump();
	}

	/* a list of the given id whose tracks are all of one type */
	private Playlist list(final String id, final String type, final String... uris) {
		// Every track gets the one type for both type arrays, and the titles array is left all
		// null.
		final String[] types = new String[uris.length];
		java.util.Arrays.fill(types, type);
		final Playlist.Builder b = new Playlist.Builder(a);
		b.id = id;
		b.setTracks(uris, new String[uris.length], types, types);
		return b.build();
	}

	private void playOnService(final int index) {
		a.startService(new Intent(s.getPlayAction(), null, a, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", index));
		host.pump();
	}

	/* lets the playing track run to its end */
	private void endTrack() {
		// Going 10 ms past the track length makes sure its end has been reached.
		host.advance(AppHost.TRACK_MILLIS + 10);
	}

	private void assertPlaying(final int index) {
		assertEquals(PlaybackState.Playing, s.getState());
		assertEquals(PlaybackState.Playing, s.getPlaylist().playerState);
		assertEquals(index, s.getPlaylist().getCurrentIndex());
		assertEquals(titles[index], s.getNowPlayingText());
		assertTrue(s.isPrepared());
	}

	/* the text of the latest ACTION_SEND the screen started */
	private String shared() {
		// getNextStartedActivity takes the started activity off the queue, so each call reads a
		// new share.
		final Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private RecyclerView rows() {
		return (RecyclerView) a.findViewById(R.id.recycler);
	}

	private Playlist shownList() {
		// The list the adapter shows, which can differ from the one the service holds.
		return ((PlaylistAdapter) rows().getAdapter()).playlist;
	}

	private SeekBar seekBar() {
		return (SeekBar) a.findViewById(R.id.seekbar);
	}

	private String text(final int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shown(final int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
