/*
 * Runs AudioCacheService and its downloader, loader, saver and updater through AppHost against a
 * local HTTP server that serves one fixed 40000-byte body under a normal path, a slow path and an
 * HTML path, plus a path that answers 404. Most tests call services() to create the host's
 * services and record every matching local broadcast in got, then send actions with start(), which
 * pumps the host before the assertions run. tearDown opens the slow response's latch and clears
 * each cache map registered under a name the tests use, so no map carries over to the next test.
 * The screen tests launch Audio543395, point its first rows at server URLs, and drive the cache
 * entries of a row's context menu, whose group ids run from 11 to 19.
 */
package com.telsarix.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telsarix.com.CacheItem.CacheState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio cache: AudioCacheService with its downloader, loader, saver and updater, run by the
 * host, with downloads served by an HTTP server on 127.0.0.1; then the screen's cache binding and
 * its cache context actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * X prefixes intent extra names; AC prefixes AudioCacheService's action and broadcast names.
	 */
	private static final String X = "com.telsarix.com.extra.";
	private static final String AC = "com.telsarix.com.AudioCache.";

	/**
	 * Random(1) fills the body the same way on every run, so a downloaded file can be compared
	 * byte for byte.
	 */
	private final byte[] body = new byte[40000];
	/**
	 * Counts only the requests that reach send; the 404 handler does not count. A count of 1
	 * proves a second download or a cancelled queued download never reached the server.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Opens once the slow answer has written its first 8000 bytes and entered its trickle loop, so
	 * a download is known to be in progress.
	 */
	private final CountDownLatch sending = new CountDownLatch(1);
	/**
	 * Opened only in tearDown; after that each await returns at once, so the slow loop writes
	 * nothing more and runs out.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> got = new ArrayList<>();
	private HttpServer server;
	private Application app;
	private AppHost host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		new Random(1).nextBytes(body);
		// Port 0 lets the system pick a free port, which url() reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", ex -> send(ex, "audio/mpeg", false));
		server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", true));
		server.createContext("/page", ex -> send(ex, "text/html; charset=utf-8", false));
		server.createContext("/gone.mp3", ex -> {
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		// A cached thread pool keeps a trickling slow answer from holding up the other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		app = org.robolectric.RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		// Registering null under each map file name the tests use clears whatever map a test left
		// registered.
		for (String name : new String[] { "", "t.dat", "audio_cache.dat", "Audio543395_cache.dat" })
			AudioCacheService.registerCacheMap(name, null);
	}

	/* serves the body; a slow answer sends 8000 bytes, then 100 bytes each 50 ms */
	private void send(HttpExchange ex, String type, boolean slow) throws IOException {
		// The declared length is always the full 40000 bytes. For a slow answer, each 50 ms wait
		// that times out writes 100 more bytes, so the rest takes (40000 - 8000) / 100 = 320
		// steps, about 16 s.
		hits.incrementAndGet();
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body, 0, slow ? 8000 : body.length);
			out.flush();
			for (int at = 8000; slow && at < body.length; at += 100) {
				sending.countDown();
				if (!release.await(50, TimeUnit.MILLISECONDS)) {
					out.write(body, at, 100);
					out.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/* creates the host's services (and its new LocalBroadcastManager), then listens to it */
	private void services() {
		// The host must exist before the receiver is registered, since the LocalBroadcastManager
		// the services use is made along with them.
		host = AppHost.services();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { AC + "broadcast.DOWNLOADED", AC + "broadcast.ALREADY_IN_CACHE",
				AC + "broadcast.ERROR", AC + "broadcast.DELETED", AC + "broadcast.SAVED",
				"com.telsarix.com.FileDownloader.broadcast.ERROR", "com.telsarix.com.AudioCacheUpdater.broadcast.SAVED",
				"com.telsarix.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
				"com.telsarix.com.AudioCacheLoader.broadcast.ERROR" })
			filter.addAction(a);
		// An intent matches a filter only if every one of its categories is listed, so broadcasts
		// that carry CATEGORY_DEFAULT need this entry.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}


	/**
	 * Every started action names the map file t.dat and carries the URL as FROM_URI; the
	 * assertions that follow depend on the pump finishing the work the intent starts.
	 */
	private void start(String action, String uri) {
		app.startService(new Intent(AC + "action." + action, null, app, AudioCacheService.class)
				.putExtra(X + "FROM_URI", uri).putExtra(X + "FILENAME", "t.dat"));
		host.pump();
	}

	/**
	 * Returns the first recorded broadcast with that action, or null if none arrived.
	 */
	private Intent got(String action) {
		for (Intent i : got)
			if (action.equals(i.getAction()))
				return i;
		return null;
	}

	/* idles the main looper until the item reaches a state (a download is left running) */
	private void waitFor(String uri, CacheState state) throws InterruptedException {
		// There are at most 500 rounds of 10 ms, about 5 s; the final assert makes a timeout fail
		// with the state actually reached.
		for (int i = 0; i < 500 && cache.getItem(uri).state != state; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(state, cache.getItem(uri).state);
	}

	/* hands the next started intent to its service without waiting for the worker */
	private void deliverNext(Class<? extends android.app.Service> cls) {
		// getNextStartedService takes the oldest intent still queued, so calls must follow the
		// order the services were started in.
		host.service(cls).onStartCommand(shadowOf(app).getNextStartedService(), 0, 900 + hits.get());
	}

	/**
	 * Writes a one-byte file, creating its parent directories first, so the path exists on disk
	 * for the cache code to keep or delete.
	 */
	private static File touch(String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		return file;
	}

	/* writes a map file holding pinned, downloaded items given as url, path pairs */
	private void writeMap(String name, String... uriPaths) throws Exception {
		// Each call writes a new private file that replaces any earlier one with that name.
		AudioCacheMap map = new AudioCacheMap(null);
		for (int i = 0; i < uriPaths.length; i += 2) {
			map.setPath(uriPaths[i], uriPaths[i + 1]);
			map.setPinned(uriPaths[i], true);
			map.setStatus(uriPaths[i], CacheState.DOWNLOADED);
		}
		try (OutputStream out = app.openFileOutput(name, 0)) {
			map.write(out);
		}
	}

	/**
	 * A single download leaves the full body at the item's path with no .part file beside it, and
	 * the service ends its foreground state with no notification left.
	 */
	@Test
	public void downloadOfNewUrlEndsWithTheFileCachedAndPinned() throws Exception {
		services();
		String a = url("/a.mp3");
		start("DOWNLOAD", a);
		assertArrayEquals(body, Files.readAllBytes(new File(cache.getItemPath(a)).toPath()));
		assertEquals(CacheState.DOWNLOADED, cache.getItem(a).state);
		assertTrue(cache.getItem(a).pinned && cache.isItemCached(a));
		assertEquals(cache.getItemPath(a), got(AC + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNull(shadowOf(cache).getLastForegroundNotification());
		assertFalse(new File(cache.getItemPath(a) + ".part").exists());
	}

	@Test
	public void downloadOfCachedUrlAnswersAlreadyInCache() {
		services();
		// Selecting t.dat first lets the second DOWNLOAD find the first one's entry in that map.
		cache.selectCache("t.dat", false);
		String a = url("/a.mp3");
		start("DOWNLOAD", a);
		start("DOWNLOAD", a);
		assertEquals(cache.getItemPath(a), got(AC + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		// The repeat was answered from the cache: the server saw one request and no downloader
		// start is queued.
		assertEquals(1, hits.get());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The cache hit left no download counted: the next download's end saves the map.
		got.clear();
		// The query string makes a new key, so this one is a real download.
		start("DOWNLOAD", url("/a.mp3?again"));
		assertEquals("t.dat", got(AC + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
	}

	@Test
	public void refusedAnswersEndInError() {
		services();
		String page = url("/page");
		String gone = url("/gone.mp3");
		// The HTML answer fails on its content type and the 404 answer fails on its status;
		// neither leaves a file or a DOWNLOADED broadcast.
		start("DOWNLOAD", page);
		assertEquals(CacheState.ERROR, cache.getItem(page).state);
		assertTrue(got("com.telsarix.com.FileDownloader.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		got.clear();
		start("DOWNLOAD", gone);
		assertEquals(CacheState.ERROR, cache.getItem(gone).state);
		assertTrue(got("com.telsarix.com.FileDownloader.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
		assertFalse(new File(cache.getItemPath(page)).exists() || new File(cache.getItemPath(gone)).exists());
		assertNull(got(AC + "broadcast.DOWNLOADED"));
	}

	@Test
	public void cancelStopsRunningAndQueuedDownloads() throws Exception {
		services();
		String slow = url("/slow.mp3");
		String a = url("/a.mp3");
		// Both downloads are queued, then each queued intent goes straight to FileDownloader, so
		// the worker runs without a pump.
		cache.requestDownload(slow);
		cache.requestDownload(a);
		deliverNext(FileDownloader.class);
		deliverNext(FileDownloader.class);
		// First the server is mid-trickle, then the item has moved to DOWNLOADING, so the cancel
		// hits a running transfer.
		assertTrue(sending.await(5, TimeUnit.SECONDS));
		waitFor(slow, CacheState.DOWNLOADING);
		// The queued URL is cancelled first, then the running one; a single pump delivers both.
		for (String uri : new String[] { a, slow })
			app.startService(new Intent("com.telsarix.com.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
					.putExtra(X + "FROM_URI", uri));
		host.pump();
		assertEquals(CacheState.CANCELLED, cache.getItem(slow).state);
		assertEquals(CacheState.CANCELLED, cache.getItem(a).state);
		// One hit means the queued download never reached the server; its state is still
		// CANCELLED.
		assertEquals(1, hits.get());
		assertFalse(new File(cache.getItemPath(slow) + ".part").exists() || new File(cache.getItemPath(slow)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() {
		services();
		String a = url("/a.mp3");
		start("DOWNLOAD", a);
		String path = cache.getItemPath(a);
		// Deleting returns the item to READY and removes its file, and the DELETED broadcast
		// carries the removed path.
		start("DELETE", a);
		assertFalse(new File(path).exists());
		assertEquals(path, got(AC + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(cache.isItemCached(a));
		assertEquals(CacheState.READY, cache.getItem(a).state);
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		services();
		String a = url("/a.mp3");
		start("DOWNLOAD", a);
		// SAVE_CACHE needs no URL, so null goes in; the FILENAME extra still names t.dat.
		start("SAVE_CACHE", null);
		assertEquals("t.dat", got(AC + "broadcast.SAVED").getStringExtra(X + "FILENAME"));

		// A change made while a save runs is still unsaved when it ends: a save of changes writes it.
		app.startService(new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(X + "FILENAME", "t.dat"));
		// The save starts on its worker without a pump; after a 5 ms pause the position changes
		// while that save may still be writing.
		deliverNext(AudioCacheService.class);
		Thread.sleep(5);
		cache.setPosition(a, 5000);
		host.pump();
		got.clear();
		app.startService(new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(X + "FILENAME", "t.dat").putExtra(X + "ONLY_IF_CHANGED", true));
		host.pump();
		assertEquals("t.dat", got(AC + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
		// Clearing the registered map makes the new service instance read t.dat from disk instead
		// of reusing the map in memory.
		AudioCacheService.registerCacheMap("t.dat", null);
		Robolectric.buildService(AudioCacheService.class,
				new Intent(AC + "action.LOAD_CACHE").putExtra(X + "FILENAME", "t.dat")).create().startCommand(0, 1);
		host.pump();
		AudioCacheMap loaded = AudioCacheService.getCacheMap("t.dat");
		assertTrue(loaded.isCached(a));
		assertEquals(cache.getItemPath(a), loaded.getPath(a));
		assertEquals(CacheState.DOWNLOADED, loaded.getState(a));
	}

	@Test
	public void loaderReportsMissingAndMalformedFiles() throws Exception {
		services();
		// No t.dat has been written yet, so the loader answers FILE_NOT_FOUND.
		start("LOAD_CACHE", null);
		assertEquals("t.dat", got("com.telsarix.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(X + "FILENAME"));
		try (FileOutputStream out = app.openFileOutput("t.dat", 0)) {
			// A JSON item holding only a fileName is rejected: both the loader and
			// AudioCacheService report an error, and no map is registered.
			out.write("{\"items\":[{\"fileName\":\"u\"}]}".getBytes());
		}
		got.clear();
		start("LOAD_CACHE", null);
		assertEquals("t.dat", got("com.telsarix.com.AudioCacheLoader.broadcast.ERROR").getStringExtra(X + "FILENAME"));
		assertTrue(got(AC + "broadcast.ERROR") != null);
		assertNull(AudioCacheService.getCacheMap("t.dat"));
	}

	@Test
	public void updaterAddsTheDownloadToTheFileItNames() throws Exception {
		services();
		// Paths are built under the empty map's directory, the same directory the cache uses for
		// its files.
		String dir = AudioCacheMap.EMPTY.getDirectory();
		writeMap("t.dat", "http://h/old.mp3", dir + "/old.mp3");
		// The updater is started as a foreground service with the map file name, the item key and
		// its path as extras.
		android.support.v4.content.ContextCompat.startForegroundService(app,
				new Intent("com.telsarix.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
						.putExtra(X + "AUDIO_CACHE_FILENAME", "t.dat").putExtra(X + "KEY", "http://h/new.mp3")
						.putExtra(X + "PATH", dir + "/new.mp3"));
		host.pump();
		assertEquals("http://h/new.mp3", got("com.telsarix.com.AudioCacheUpdater.broadcast.SAVED").getStringExtra(X + "KEY"));
		// Reading the file back shows both entries, so the updater added to the existing file and
		// did not replace it.
		AudioCacheMap map = AudioCacheMap.read(app.openFileInput("t.dat"));
		assertTrue(map.isCached("http://h/old.mp3"));
		assertTrue(map.isCached("http://h/new.mp3"));
		assertEquals(dir + "/new.mp3", map.getPath("http://h/new.mp3"));
	}

	@Test
	public void screenSelectsTheCacheAndMergesTheOldFile() throws Exception {
		// audio_cache.dat maps y to kept; the screen's own file maps y to replaced and z to old.
		// On launch the screen selects audio_cache.dat and keeps its entry for y. It takes z from
		// the other file, deletes the file only that file pointed to, removes that map file and
		// records it as not found.
		String dir = AudioCacheMap.EMPTY.getDirectory();
		File kept = touch(dir + "/kept.mp3");
		File replaced = touch(dir + "/replaced.mp3");
		File old = touch(dir + "/old.mp3");
		writeMap("audio_cache.dat", "http://h/y.mp3", kept.getPath());
		writeMap("Audio543395_cache.dat", "http://h/y.mp3", replaced.getPath(), "http://h/z.mp3", old.getPath());
		services();
		host.launch();
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertEquals(kept.getPath(), cache.getItemPath("http://h/y.mp3"));
		assertTrue(cache.isItemCached("http://h/z.mp3"));
		assertTrue(kept.exists() && old.exists() && !replaced.exists());
		assertEquals(replaced.getPath(), got(AC + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(app.getFileStreamPath("Audio543395_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio543395_cache.dat"));
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat") == cache.cacheMap);
	}

	/* starts the screen with its first two rows pointing at remote files */
	private Audio543395 screen(String... uris) {
		// The rows are swapped in place through the private playlist field and typed FILE, so they
		// offer cache actions.
		services();
		Audio543395 activity = host.launch();
		Playlist list = ReflectionHelpers.getField(activity, "playlist");
		for (int i = 0; i < uris.length; i++)
			list.items.set(i, new AudioItem(uris[i], "Remote " + i, "", AudioItem.Type.FILE));
		return activity;
	}

	/* the cache entries (groups 11 to 19) of a row's context menu, as a long press builds it */
	private List<Integer> cacheMenu(int row) {
		// ContextMenuBuilder is a hidden platform class, so it is built through reflection with
		// the activity as its context; only groups 11 and above are kept.
		ContextMenu menu = (ContextMenu) ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
				getClass().getClassLoader(), "com.android.internal.view.menu.ContextMenuBuilder"),
				ReflectionHelpers.ClassParameter.from(Context.class, host.activity()));
		host.activity().onCreateItemContextMenu(menu, row);
		List<Integer> groups = new ArrayList<>();
		for (int k = 0; k < menu.size(); k++)
			if (menu.getItem(k).getGroupId() >= 11)
				groups.add(menu.getItem(k).getGroupId());
		return groups;
	}

	@Test
	public void screenDownloadsAndPlaysThenPausesPlaysAndStops() {
		String a = url("/a.mp3");
		Audio543395 activity = screen(a);
		AudioService player = host.service(AudioService.class);
		// Group 11 downloads row 0 and then plays it from the cached file instead of streaming it.
		// Groups 16, 14 and 17 then pause, play and stop.
		host.chooseRowAction(11, 0);
		host.pump();
		assertTrue(cache.isItemCached(a) && new File(cache.getItemPath(a)).exists());
		assertTrue(player.isPlaying());
		assertEquals(a, player.getCurrentItem().uri);
		assertFalse(player.isStreaming());
		host.chooseRowAction(16, 0);
		host.pump();
		assertTrue(player.isPaused());
		host.chooseRowAction(14, 0);
		host.pump();
		assertTrue(player.isPlaying());
		host.chooseRowAction(17, 0);
		host.pump();
		assertFalse(player.isPlaying() || player.isPaused());

		// Its file deleted behind the app's back, the row reads as not cached once the list loads.
		assertTrue(new File(cache.getItemPath(a)).delete());
		// After the restart, the missing file makes the row offer 11 and 12 again, as it did
		// before any download.
		host.restart();
		assertEquals(Arrays.asList(11, 12), cacheMenu(0));
	}

	@Test
	public void screenCachesRewindsAndFrees() {
		String a = url("/a.mp3");
		Audio543395 activity = screen(a);
		// Group 12 downloads without the play assertions of group 11. Once cached, the row offers
		// 14, 16, 17, 18 and 19: group 18 resets the stored position to 0, and group 19 deletes
		// the file.
		host.chooseRowAction(12, 0);
		host.pump();
		String path = cache.getItemPath(a);
		assertTrue(cache.isItemCached(a) && new File(path).exists());
		assertEquals(Arrays.asList(14, 16, 17, 18, 19), cacheMenu(0));
		cache.setPosition(a, 5000);
		host.chooseRowAction(18, 0);
		assertEquals(0, cache.getItem(a).position);
		host.chooseRowAction(19, 0);
		host.pump();
		assertFalse(new File(path).exists() || cache.isItemCached(a));
	}

	@Test
	public void screenCancelsADownload() throws Exception {
		String slow = url("/slow.mp3");
		Audio543395 activity = screen(slow);
		// Row 0 offers 11 and 12. Row 1, left as the list loaded it, offers no cache entries, and
		// neither does the added STREAM row.
		assertEquals(Arrays.asList(11, 12), cacheMenu(0));
		assertEquals(Arrays.asList(), cacheMenu(1));
		assertEquals(Arrays.asList(), cacheMenu(host.addTrack(new AudioItem(slow, "Radio", "", AudioItem.Type.STREAM))));
		host.chooseRowAction(12, 0);
		deliverNext(FileDownloader.class);
		assertTrue(sending.await(5, TimeUnit.SECONDS));
		waitFor(slow, CacheState.DOWNLOADING);
		// While the download runs, group 13 is the only cache entry, and choosing it cancels the
		// download and leaves no file.
		assertEquals(Arrays.asList(13), cacheMenu(0));
		host.chooseRowAction(13, 0);
		host.pump();
		assertEquals(CacheState.CANCELLED, cache.getItem(slow).state);
		assertFalse(new File(cache.getItemPath(slow)).exists());
	}
}
