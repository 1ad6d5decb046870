/*
 * Tests the Track info action (context-menu group 6) for asset rows, for streams, and for a fetch
 * that is cancelled. setUp runs a local HTTP server whose handler records each requested path in
 * asked and answers with page; while hold is set, it first waits on release. tearDown opens the
 * latch and stops the server. showInfo selects the action, pumps and prepares dialog 2 by hand,
 * and text() returns a section's text, or null when the section is hidden.
 */
package com.telsarix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Track info from a row's context menu: an asset's tags, the item's own text when there are no
 * tags, a stream's status page (served here on 127.0.0.1), and cancelling the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private static final int TRACK_INFO = 6;

	private AppHost host;
	private Audio543395 a;
	private HttpServer server;
	/* what the status page answers, and the paths asked for */
	private volatile String page;
	private final List<String> asked = new ArrayList<>();
	/**
	 * A one-shot gate: once counted down, it lets every held and later request through.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * volatile because the server's handler thread reads it.
	 */
	private volatile boolean hold;

	@Before
	public void setUp() throws Exception {
		host = AppHost.start();
		a = host.activity();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			asked.add(x.getRequestURI().getPath());
			try {
				if (hold) {
					release.await();
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			final byte[] body = page.getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Opens the gate before stopping, so a handler still waiting can return.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void assetShowsItsTags() throws Exception {
		// The shadow retriever keys a descriptor's tags by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		final String key;
		try (AssetFileDescriptor fd = a.getAssets().openFd("morning_bell.ogg")) {
			key = "asset@" + fd.getStartOffset();
		}
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell Song");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Ringer");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		final Dialog d = showInfo(0);
		assertEquals("Bell Song", text(d, R.id.title_text));
		assertEquals("Ann Ringer", text(d, R.id.artist_text));
		assertEquals("Chimes", text(d, R.id.album_text));
		assertEquals("2019", text(d, R.id.year_text));
		// The description still comes from the item, not from the tags.
		assertEquals("A bright 660 Hz tone.", text(d, R.id.description_text));
		// An asset has no server status section.
		assertNull(text(d, R.id.shoutcast_text));
	}

	@Test
	public void untaggedOrMissingAssetShowsTheItemsText() throws Exception {
		// Row 1 has no tags, so the item's own title and description are shown.
		Dialog d = showInfo(1);
		assertEquals("Evening Chime", text(d, R.id.title_text));
		assertEquals("A calm 440 Hz tone.", text(d, R.id.description_text));
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text }) {
			assertNull(text(d, id));
		}
		// The heading is hidden together with its empty section.
		assertEquals(View.GONE, d.findViewById(R.id.artist_heading).getVisibility());

		// An asset that can't be opened shows the same.
		close(d);
		// A missing asset falls back to the item's text, just like an untagged one.
		d = showInfo(host.addTrack(new AudioItem("gone.ogg", "Gone", "Not there.", AudioItem.Type.ASSET)));
		assertEquals("Gone", text(d, R.id.title_text));
		assertEquals("Not there.", text(d, R.id.description_text));
		assertNull(text(d, R.id.artist_text));
	}

	@Test
	public void aRotationDuringAnAssetsFetchFetchesItAgain() {
		select(0);
		// Recreated while the asset fetch is still running, so the new screen must fetch it again.
		host.controller().recreate();
		a = host.activity();
		// Android prepares the restored progress dialog before the reloaded list arrives.
		a.onPrepareDialog(3, a.onCreateDialog(3));
		host.pump();
		assertTrue(a.showingTrackInfo);
		final Dialog d = ShadowDialog.getLatestDialog();
		a.onPrepareDialog(2, d);
		assertEquals("A bright 660 Hz tone.", text(d, R.id.description_text));
	}

	@Test
	public void streamShowsItsServersStatus() throws Exception {
		// Comma-separated values. The test reads them as 12 listeners, 30 peak, 100 max, 9 unique
		// and 128 kbps; everything after the sixth comma is the song, and its own comma is kept.
		page = "<html><body>12,1,30,100,9,128,Band - Song, Live</body></html>";
		final Dialog d = showInfo(stream("/live"));
		final String nl = System.getProperty("line.separator");
		assertEquals("Radio" + nl + nl + "Band - Song, Live", text(d, R.id.title_text));
		assertEquals("Server is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30"
				+ nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
		// The status is asked for at /7.html on the stream's host, not at the stream's own path.
		assertEquals("[/7.html]", asked.toString());
		// A readable page leaves no bad address recorded.
		assertNull(a.lastBadHtml);
	}

	@Test
	public void unreadableStreamIsNotAskedAgain() throws Exception {
		page = "<html><body>Not a status page</body></html>";
		final int pos = stream("/live");
		Dialog d = showInfo(pos);
		assertEquals("Radio", text(d, R.id.title_text));
		assertNull(text(d, R.id.shoutcast_text));
		// The server was asked once; its unreadable answer marks the stream as bad.
		assertEquals(1, asked.size());

		// Known bad: the dialog comes without asking the server.
		close(d);
		page = "<html><body>1,1,1,1,1,1,Fine now</body></html>";
		d = showInfo(pos);
		assertEquals("Radio", text(d, R.id.title_text));
		// Still one request: a stream known to be bad isn't asked again.
		assertEquals(1, asked.size());

		// A non-numeric value or an unreachable server counts as unreadable too.
		page = "<html><body>1,x,1,1,1,1,Song</body></html>";
		close(d);
		d = showInfo(stream("/other"));
		assertNull(text(d, R.id.shoutcast_text));
		// Stopping the server makes the next stream unreachable.
		server.stop(0);
		close(d);
		final int last = stream("/x");
		d = showInfo(last);
		assertNull(text(d, R.id.shoutcast_text));
		// lastBadHtml holds the most recent unreadable stream's URI.
		assertEquals(ReflectionHelpers.<Playlist>getField(a, "playlist").getUri(last), a.lastBadHtml);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
		// The handler waits, so the fetch is still open when the progress dialog is cancelled.
		hold = true;
		page = "<html><body>1,1,1,1,1,1,Song</body></html>";
		select(stream("/live"));
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Kept before cancelling, because cancelling clears the screen's field.
		final MetadataTask task = a.metadataTask;
		close(progress);
		assertTrue(task.isCancelled());
		assertNull(a.metadataTask);

		// The released answer of the cancelled task shows no info dialog.
		release.countDown();
		host.pump();
		assertFalse(a.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}

	private int stream(final String path) {
		return host.addTrack(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + path,
				"Radio", null, AudioItem.Type.STREAM));
	}

	private void select(final int pos) {
		host.chooseRowAction(TRACK_INFO, pos);
	}

	/*
	 * Selects Track info for a row and returns the info dialog once shown. Robolectric's showDialog
	 * prepares a managed dialog only when it creates it; Android prepares it at every showing.
	 */
	private Dialog showInfo(final int pos) {
		select(pos);
		host.pump();
		assertTrue(a.showingTrackInfo);
		final Dialog d = ShadowDialog.getLatestDialog();
		a.onPrepareDialog(2, d);
		return d;
	}

	private static void close(final Dialog d) {
		d.cancel();
		// Runs the main looper so the dialog's cancel listeners run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* a section's text, or null when the section is hidden */
	private static String text(final Dialog d, final int id) {
		// Only visible sections count; a hidden one reads as null.
		final TextView v = d.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}
}
