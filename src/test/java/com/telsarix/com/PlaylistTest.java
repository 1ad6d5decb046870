/*
 * Tests the Playlist model through its Builder, PlaylistLoader and PlaylistExpander, and tests the
 * AudioItem rules. list(n, mode) builds n asset tracks with id "L" and owner "Owner", so the tests
 * share one shape. They check play order under the repeat and shuffle modes, a write and load
 * round trip that keeps the timestamp, load and expand failures and cancellation, AudioItem URI
 * rules and parceling, and when two lists count as matching.
 */
package com.telsarix.com;

import static com.telsarix.com.Playlist.AdvanceReason.MANUAL;
import static com.telsarix.com.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The model's rules: play order, saved form, expansion, track identity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private Playlist list(int n, Playlist.ShuffleMode mode) {
		// The rows hold file names, titles, descriptions and type names. For n = 2: t0.ogg and
		// t1.ogg, T0 and T1, D0 and D1, and asset for both.
		final String[][] a = new String[4][n];
		for (int i = 0; i < n; i++) {
			a[0][i] = "t" + i + ".ogg";
			a[1][i] = "T" + i;
			a[2][i] = "D" + i;
			a[3][i] = "asset";
		}
		final Playlist.Builder b = new Playlist.Builder(ctx);
		b.id = "L";
		b.origin = Playlist.Builder.Origin.RESOURCES;
		b.sourceType = Playlist.SourceType.AUTOMATIC;
		b.activityClassName = "Owner";
		b.shuffleMode = mode;
		b.setTracks(a[0], a[1], a[2], a[3]);
		return b.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		final Playlist p = list(3, Playlist.ShuffleMode.SEQUENTIAL);
		// A fresh list sits before its first track, so the first next gives 0.
		assertEquals(0, p.next(TRACK_ENDED));
		p.setCurrentIndex(2);
		// With no repeat, TRACK_ENDED at the last track gives -1 and leaves the index at 2.
		assertEquals(-1, p.next(TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		// A MANUAL next wraps to 0 even without repeat.
		assertEquals(0, p.next(MANUAL));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the current track when it ends, but a MANUAL next still moves on, here
		// from 0 to 1.
		assertEquals(0, p.next(TRACK_ENDED));
		assertEquals(1, p.next(MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertEquals(0, p.next(TRACK_ENDED));
		// previous from 0 wraps to the last index, 2.
		assertEquals(2, p.previous());
		assertEquals(1, p.previous());
		// Index 7 is outside three tracks, so the current index is cleared to -1 and there is no
		// current item.
		p.setCurrentIndex(7);
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
	}

	@Test
	public void shufflePlaysEachTrackOnceInShuffleOrder() {
		final Playlist p = list(6, Playlist.ShuffleMode.SHUFFLE);
		// A copy taken before playing, to compare the order in which next hands out tracks.
		final List<Integer> order = new ArrayList<>(p.shuffleOrder);
		final List<Integer> played = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			played.add(p.next(TRACK_ENDED));
		}
		assertEquals(order, played);
		assertEquals(-1, p.next(TRACK_ENDED));
		// After the end returns -1, the current track is still order[5], so previous gives
		// order[4].
		assertEquals(order.get(4).intValue(), p.previous());
		// Removing an item makes the next call rebuild the shuffle order to the new size, 5.
		p.items.remove(0);
		p.next(MANUAL);
		assertEquals(5, p.shuffleOrder.size());
	}

	@Test
	public void savedListLoadsBackWithItsTimestamp() throws Exception {
		final Playlist p = list(3, Playlist.ShuffleMode.SHUFFLE);
		// A remote FILE item with a performer, to check that extra fields survive the saved form.
		final AudioItem remote = new AudioItem("http://h/x.mp3", "X", null, AudioItem.Type.FILE);
		remote.performer = "Band";
		p.items.set(2, remote);
		p.setCurrentIndex(1);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.folder = "music";
		final long before = System.currentTimeMillis();
		final Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		try (DataOutputStream out = new DataOutputStream(ctx.openFileOutput("f.json", 0))) {
			// The saver stamps its timestamp when writing; the loader must read back that same
			// value.
			saver.write(out);
		}
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(ctx, "f.json");
		assertEquals(Playlist.PlaylistLoader.LoaderState.LOADED, loader.state);
		assertTrue(saver.timestamp >= before);
		assertEquals(saver.timestamp, loader.timestamp);
		final Playlist q = new Playlist(loader, ctx);
		assertEquals(p.items, q.items);
		assertEquals(p.shuffleOrder, q.shuffleOrder);
		// Compares as lists so a mismatch shows every field at once.
		assertEquals(Arrays.asList(1, "music", "Owner", Playlist.RepeatMode.ALL_TRACKS,
				Playlist.ShuffleMode.SHUFFLE, Playlist.Builder.Origin.RESOURCES, Playlist.SourceType.AUTOMATIC),
				Arrays.asList(q.getCurrentIndex(), q.folder, q.ownerClassName, q.repeatMode,
						q.shuffleMode, q.origin, q.source));
		assertTrue(q.matches(p));
	}

	@Test
	public void failedLoadsThrowAndCancelledLoadsReadNothing() throws Exception {
		try {
			// A missing file throws FileNotFoundException.
			new Playlist.PlaylistLoader().load(ctx, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// Two bad inputs: truncated JSON, and an item with the unknown type "tape". Each throws an
		// IOException and leaves the loader FAILED.
		for (String bad : new String[] { "{", "{\"timestamp\":1,\"items\":[{\"uri\":\"a\",\"type\":\"tape\"}]}" }) {
			try (FileOutputStream out = ctx.openFileOutput("bad.json", 0)) {
				out.write(bad.getBytes(StandardCharsets.UTF_8));
			}
			final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			try {
				loader.load(ctx, "bad.json");
				fail(bad);
			} catch (IOException expected) {
				assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
			}
		}
		final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// A loader already CANCELLED returns without reading, so even a missing file throws
		// nothing.
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		cancelled.load(ctx, "none.json");
		assertTrue(cancelled.isCancelled());
	}

	@Test
	public void expanderBuildsTracksUnlessCancelledOrMismatched() {
		final String[] one = { "a.ogg" };
		final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("L", "Title");
		e.author = "Me";
		// The type name "Stream" is read as STREAM regardless of case.
		final Playlist p = e.expand(one, new String[] { "A" }, new String[] { "d" }, new String[] { "Stream" }).getResult();
		assertEquals(Arrays.asList(new AudioItem("a.ogg", "A", "d", AudioItem.Type.STREAM)), p.items);
		assertEquals(Arrays.asList("L", "Title", "Me", Playlist.Builder.Origin.RESOURCES),
				Arrays.asList(p.id, p.title, p.author, p.origin));
		final Playlist.PlaylistExpander c = new Playlist.PlaylistExpander("L", "T");
		// Cancelling before expand gives a null result.
		c.cancel();
		assertNull(c.expand(one, one, one, new String[] { "file" }).getResult());
		assertTrue(c.isCancelled());
		final Playlist.PlaylistExpander m = new Playlist.PlaylistExpander("L", "T");
		// One file name but no titles makes the arrays mismatch, so the expander fails with no
		// result.
		assertNull(m.expand(one, new String[0], one, one).getResult());
		assertEquals(Playlist.PlaylistExpander.ExpanderState.FAILED, m.state);
	}

	@Test
	public void audioItemRules() {
		// The name is trimmed and matched regardless of case.
		assertTrue(AudioItem.Type.fromName(" Stream").isStream());
		final AudioItem file = new AudioItem("HTTPS://h/a%20b.mp3", "t", "d", AudioItem.Type.FILE);
		final AudioItem stream = new AudioItem("http://h/live", "t", "d", AudioItem.Type.STREAM);
		final AudioItem asset = new AudioItem("a.ogg", "t", "d", AudioItem.Type.ASSET);
		// In order: only FILE is downloadable; FILE and STREAM have shareable URIs, ASSET doesn't;
		// the asset reports isAsset.
		assertEquals(Arrays.asList(true, false, false, true, true, false, true),
				Arrays.asList(file.isDownloadable(), stream.isDownloadable(), asset.isDownloadable(),
						file.hasShareableUri(), stream.hasShareableUri(), asset.hasShareableUri(), asset.isAsset()));
		// Items count as the same track here despite a leading space, scheme case, %20 against a
		// space, a #t=3 fragment and a different title.
		assertTrue(AudioItem.sameTrack(file, new AudioItem(" https://h/a b.mp3#t=3", "other", null, AudioItem.Type.FILE)));
		assertFalse(AudioItem.sameTrack(file, stream));
		// Empty items never count as the same track, not even with each other.
		assertFalse(AudioItem.sameTrack(AudioItem.empty(), AudioItem.empty()));
		file.composer = "C";
		final Parcel parcel = Parcel.obtain();
		// Round trip through a Parcel, with composer set to check that it is kept.
		parcel.writeParcelable(file, 0);
		parcel.setDataPosition(0);
		assertEquals(file, parcel.readParcelable(AudioItem.class.getClassLoader()));
		parcel.recycle();
	}

	@Test
	public void listsMatchBySameIdAndOwner() {
		// A null shuffle mode is accepted by the builder.
		final Playlist p = list(1, null);
		final Playlist q = list(2, null);
		// Equal id and owner match even though the lengths differ.
		assertTrue(p.matches(q));
		q.ownerClassName = null;
		// A null owner on one side still matches.
		assertTrue(p.matches(q));
		q.ownerClassName = "Other";
		assertFalse(p.matches(q));
		q.ownerClassName = "Owner";
		q.id = "M";
		assertFalse(p.matches(q));
		assertFalse(p.matches(null));
	}
}
