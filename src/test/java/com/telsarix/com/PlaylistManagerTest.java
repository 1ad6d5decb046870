/*
 * Drives the playlist screen and its background playlist manager under Robolectric, and checks two
 * things: the order of status broadcasts the manager sends, and the rows the screen ends up
 * showing. services() registers a local broadcast receiver before anything runs, so each manager
 * broadcast lands in the shared heard list; tests clear that list between phases. start() also
 * launches the screen. The tests cover a first start, a stale saved file, a disabled manager, the
 * refresh menu, row taps, direct SAVE and LOAD requests, and CANCEL requests queued behind a held
 * worker thread. Each test pumps the host before asserting on work done later.
 */
package com.telsarix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen's list through Audio543395_PlaylistManager, and the manager's own requests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Name of the saved list in the app's private files, found through getFileStreamPath.
	 */
	private static final String FILE = "Audio543395_playlist.json";
	/**
	 * Shared start of the manager's request actions ("action.") and its broadcasts ("broadcast.").
	 */
	private static final String PREFIX = "com.telsarix.com.Audio543395.PlaylistManager.";

	private final Application app = RuntimeEnvironment.getApplication();

	/* the manager's broadcasts heard, as "NAME" or "NAME:STATUS" */
	private final List<String> heard = new ArrayList<>();

	/* a host whose manager broadcasts are heard from its start */
	private AppHost services() {
		final AppHost host = AppHost.services();
		// Built before the screen launches, so the first start's broadcasts are already heard.
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// An intent matches only if every category it carries is in the filter, so this lets
		// broadcasts that carry DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The status extra's key lacks the Audio543395 part that PREFIX has; it is used
				// here as it stands.
				final String status = intent.getStringExtra("com.telsarix.com.PlaylistManager.extra.STATUS");
				final String action = intent.getAction();
				// Keeps the text after the last dot. For example,
				// "...PlaylistManager.broadcast.ERROR" with status CANCELLED_LOADING becomes
				// "ERROR:CANCELLED_LOADING", and a broadcast with no status gives just
				// "PLAYLIST_SAVED".
				heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
			}
		}, filter);
		return host;
	}

	private AppHost start() {
		final AppHost host = services();
		host.launch();
		return host;
	}

	/**
	 * Reads only the child views the RecyclerView has laid out. Comparing the result with titles()
	 * therefore holds only while every track fits on screen.
	 */
	private static List<String> rows(Audio543395 activity) {
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		final List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_track_row_title)).getText().toString());
		}
		return out;
	}

	private List<String> titles() {
		return Arrays.asList(app.getResources().getStringArray(R.array.Audio543395_track_titles));
	}

	private Intent request(String action) {
		// An explicit intent to the manager class with no data URI. For example, "SAVE" becomes
		// PREFIX + "action.SAVE".
		return new Intent(PREFIX + "action." + action, null, app, Audio543395_PlaylistManager.class);
	}

	@Test
	public void firstStartExpandsAndSavesThenNextStartLoads() throws Exception {
		final AppHost host = start();
		// With no saved file, the manager reports NOT_FOUND, builds the list from resources and
		// then saves it, in that order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(titles(), rows(host.activity()));
		assertTrue(app.getFileStreamPath(FILE).exists());

		heard.clear();
		host.restart();
		// contains rather than equals, with heard as the failure message, because the restart may
		// send other broadcasts besides LOADED.
		assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED"));
		assertFalse(heard.contains("PLAYLIST_EXPANDED"));
		assertEquals(titles(), rows(host.activity()));
	}

	@Test
	public void listOlderThanADayIsRebuilt() throws Exception {
		final AppHost host = start();
		// The screen is torn down and pumped so pending work settles before the file is read and
		// rewritten.
		host.controller().pause().stop().destroy();
		host.pump();
		final File file = app.getFileStreamPath(FILE);
		final JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// 90,000,000 ms is 25 hours, so the saved list is more than a day old and the next start
		// reports STALE.
		saved.put("timestamp", System.currentTimeMillis() - 90000000L);
		Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

		heard.clear();
		host.launch();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(titles(), rows(host.activity()));
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		// The rebuilt list was saved with a fresh timestamp, under one minute old.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000L);
	}

	@Test
	public void withoutTheManagerTheRowsAreBuiltAtOnce() {
		// With the manager component disabled, isExpandable is false and the screen builds its
		// rows itself: no broadcasts and no saved file.
		app.getPackageManager().setComponentEnabledSetting(
				new ComponentName(app, Audio543395_PlaylistManager.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		assertFalse(Playlist.isExpandable(app));
		final AppHost host = start();
		assertEquals(titles(), rows(host.activity()));
		assertEquals(new ArrayList<String>(), heard);
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void refreshSpinsUntilTheListIsRebuilt() {
		final AppHost host = start();
		final Audio543395 activity = host.activity();
		final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		heard.clear();
		assertTrue(activity.onOptionsItemSelected(refresh));
		// The refresh item's action view stays expanded while the rebuild runs and collapses once
		// the list is back.
		assertTrue(refresh.isActionViewExpanded());
		host.pump();
		assertFalse(refresh.isActionViewExpanded());
		// A refresh goes straight to expanding, with no LOADED or NOT_LOADED step first.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(titles(), rows(activity));
	}

	@Test
	public void rowsTakeTapsAndLongPresses() {
		final AppHost host = start();
		final Audio543395 activity = host.activity();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.getChildAt(1).performClick();
		host.pump();
		assertEquals(1, ((PlaylistAdapter) list.getAdapter()).playlist.getCurrentIndex());
		final TextView title = (TextView) list.getChildAt(1).findViewById(R.id.audio_track_row_title);
		// The tapped row is marked activated and its title gets a left compound drawable.
		assertTrue(list.getChildAt(1).isActivated() && title.getCompoundDrawables()[0] != null);
		assertFalse(list.getChildAt(0).isActivated());

		// The long press's menu choice (Share, the last entry) reaches the screen for row 0.
		assertTrue(list.getChildAt(0).performLongClick());
		final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The last entry of the long-press menu.
		shadowOf(menu).performItemClick(menu.getCount() - 1);
		host.pump();
		final Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles().get(0)));
	}

	@Test
	public void saveWritesTheCurrentListAndCancelEndsALoadOrAnExpand() throws Exception {
		final AppHost host = services();
		// Builds a two-track list straight from the expander, so SAVE has something to write
		// without starting the screen.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("P", "T");
		final Playlist list = expander.expand(new String[] { "a.ogg", "b.ogg" }, new String[] { "A", "B" },
				new String[] { "", "" }, new String[] { "asset", "asset" }).getResult();
		// A non-zero current index, to check that SAVE keeps it.
		list.setCurrentIndex(1);
		// SAVE writes whatever list was handed over here, so this must come before the request.
		Audio543395_PlaylistManager.setCurrentPlaylist(list);
		app.startService(request("SAVE").putExtra("com.telsarix.com.PlaylistManager.extra.FILENAME", FILE));
		host.pump();
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		// Loading the file back must give equal items and the same current index.
		final Playlist saved = new Playlist(loader, app);
		assertEquals(list.items, saved.items);
		assertEquals(1, saved.getCurrentIndex());

		// A CANCEL that arrives while the LOAD waits on the worker ends it, though the file is there.
		heard.clear();
		// The file written by the SAVE above exists, yet the queued CANCEL still ends the LOAD.
		cancelWhileQueued(host, Audio543395_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio543395_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), heard);

		// So does one that arrives before an EXPAND runs, with a single ERROR.
		heard.clear();
		// A fresh host, so this EXPAND goes to a new manager instance.
		cancelWhileQueued(services(), request("EXPAND"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio543395_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
	}

	/* hands a request, then a CANCEL, to the manager while its worker is held, then lets both run */
	private void cancelWhileQueued(final AppHost host, final Intent request) {
		final Audio543395_PlaylistManager manager = host.service(Audio543395_PlaylistManager.class);
		// The manager's private worker looper, read by reflection so work can be posted to it
		// directly.
		final Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
		final CountDownLatch gate = new CountDownLatch(1);
		// Blocks the worker until the gate opens, so the request and the CANCEL are both queued
		// before either runs.
		new Handler(worker).post(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// Distinct start ids for the two commands. They are called directly rather than through
		// startService, so both are queued while the worker is blocked.
		manager.onStartCommand(request, 0, 100);
		manager.onStartCommand(request("CANCEL"), 0, 101);
		// Opens the gate; pump then runs the request, which finds the CANCEL already recorded.
		gate.countDown();
		host.pump();
	}

	@Test
	public void loadWithoutAFileNameIsAnError() {
		final AppHost host = services();
		// A LOAD without the FILENAME extra ends in ERROR_LOADING, reported as a single ERROR
		// broadcast.
		app.startService(request("LOAD"));
		host.pump();
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio543395_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), heard);
	}
}
