package com.telsarix.com;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a repeat mode and a shuffle mode. The activity
 * builds one directly (Builder) or through Audio543395_PlaylistManager, which expands it from the
 * track arrays (PlaylistExpander) and saves and reloads it as JSON (PlaylistLoader).
 * <p>
 * Lists are built on the manager's worker thread and read on the main thread; see
 * beginComparison.
 */
public class Playlist {

	/**
	 * What happens when a track ends.
	 */
	public enum RepeatMode {
		/* stop at the end of the list */
		OFF,
		/* play the same track again */
		ONE_TRACK,
		/* start the list again after its last track */
		ALL_TRACKS
	}

	/**
	 * The order tracks play in.
	 */
	public enum ShuffleMode {
		/* list order */
		SEQUENTIAL,
		/* the order in shuffleOrder */
		SHUFFLE
	}

	/**
	 * Why next() is called.
	 */
	public enum AdvanceReason {
		/* the user asked for the next track */
		MANUAL,
		/* the current track played to its end */
		TRACK_ENDED
	}

	/**
	 * Who assembled the list.
	 */
	public enum SourceType {
		/* the app built it from its track arrays */
		AUTOMATIC
	}

	/* lock whose release and acquisition publish lists across threads (see beginComparison) */
	private static final Object PUBLISH_LOCK = new Object();

	/* random source for shuffle() */
	private static final Random RANDOM = new Random();

	/** The list's id; lists with the same id are the same list (see matches). */
	public String id;

	/** The list's name, if any. */
	public String name;

	/** The list's title, if any. */
	public String title;

	/** The list's description, if any. */
	public String description;

	/** The name of the list's image, if any. */
	public String imageName;

	/** The list's author, if any. */
	public String author;

	/** The list's category, if any. */
	public String category;

	/** The class name of the activity that owns the list; null when not known. */
	public String ownerClassName;

	/** The assets folder of the asset tracks; null or empty for the assets root. */
	public String folder;

	/** Who assembled the list. */
	public SourceType source;

	/** What happens when a track ends. */
	public RepeatMode repeatMode = RepeatMode.OFF;

	/** The order tracks play in. */
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	/** Where the tracks came from. */
	public Builder.Origin origin;

	/** The tracks. */
	public List<AudioItem> items = new ArrayList<>();

	/** The play order in SHUFFLE mode: a permutation of the item indexes, or null. */
	public List<Integer> shuffleOrder;

	/** The state of the player on the current track; never null. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/* the current track's index, -1 for none */
	private int currentIndex = -1;

	/**
	 * Creates an empty list; the nested classes fill it in.
	 */
	private Playlist() {
	}

	/**
	 * Creates the list a loader read from a saved file.
	 *
	 * @param loader A loader whose load completed.
	 * @param ctx The context the list was loaded in; the saved form holds every field, so it
	 *            is not needed here.
	 * @throws IllegalStateException If the loader has loaded no list.
	 */
	public Playlist(PlaylistLoader loader, Context ctx) {
		final Playlist p = loader.loaded;
		if (p == null) {
			throw new IllegalStateException("Nothing loaded");
		}
		id = p.id;
		name = p.name;
		title = p.title;
		description = p.description;
		imageName = p.imageName;
		author = p.author;
		category = p.category;
		ownerClassName = p.ownerClassName;
		folder = p.folder;
		source = p.source;
		repeatMode = p.repeatMode;
		shuffleMode = p.shuffleMode;
		origin = p.origin;
		items = new ArrayList<>(p.items);
		shuffleOrder = p.shuffleOrder != null ? new ArrayList<>(p.shuffleOrder) : null;
		currentIndex = p.currentIndex;
		publish();
	}

	/**
	 * Returns true where this screen's list takes the expandable path: it is built, saved and
	 * reloaded through Audio543395_PlaylistManager. That needs the manager service, so the rule
	 * is that the service resolves (is declared and enabled) in this package. Where it does
	 * not, the activity builds the list at once from the track arrays.
	 *
	 * @param ctx A context of this app.
	 * @return True if the playlist manager service is available.
	 */
	public static boolean isExpandable(Context ctx) {
		final Intent intent = new Intent(ctx, Audio543395_PlaylistManager.class);
		return ctx.getPackageManager().resolveService(intent, 0) != null;
	}

	/**
	 * Called before two lists are compared field by field. Lists are filled on the playlist
	 * manager's worker thread and their fields are plain, so this acquires the lock every
	 * finished list was published under: all fields of every list published before this call
	 * are then visible to the caller's thread.
	 */
	public static void beginComparison() {
		synchronized (PUBLISH_LOCK) {
			// Acquiring the lock is the point: it follows the release in publish().
		}
	}

	/**
	 * Publishes a finished list: releasing the lock makes its fields visible to a thread that
	 * later calls beginComparison.
	 */
	private static void publish() {
		synchronized (PUBLISH_LOCK) {
			// Releasing the lock is the point.
		}
	}

	/**
	 * Returns the number of tracks.
	 *
	 * @return The number of tracks.
	 */
	public int size() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Returns true if a track exists at the index.
	 *
	 * @param index An index.
	 * @return True if 0 &lt;= index &lt; size().
	 */
	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * Returns the track at the index.
	 *
	 * @param index An index.
	 * @return The track, or null for an invalid index.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * Returns the uri of the track at the index.
	 *
	 * @param index An index.
	 * @return The uri, or null for an invalid index.
	 */
	public String getUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Returns the current track's index.
	 *
	 * @return The index, or -1 for none.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Sets the current track; an invalid index leaves no current track.
	 *
	 * @param index The new current index.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/**
	 * Returns true if the index is the current track's.
	 *
	 * @param index An index.
	 * @return True for the current track.
	 */
	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * Returns the current track.
	 *
	 * @return The track, or null for none.
	 */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order (shuffleOrder in SHUFFLE mode, list order otherwise;
	 * without a current track, the first in play order). A track that ended in ONE_TRACK mode
	 * keeps its index. After the last track in play order, ALL_TRACKS or a MANUAL request wrap
	 * to the first; otherwise (a track ended, repeat OFF) the index stays and -1 is returned.
	 *
	 * @param reason Why the list advances.
	 * @return The new current index, or -1 at the end of the list (or for an empty list).
	 */
	public int next(AdvanceReason reason) {
		final int n = size();
		if (n == 0) {
			return -1;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return currentIndex;
		}
		final List<Integer> order = playOrder();
		final int pos = order.indexOf(currentIndex);
		if (pos + 1 < n) {
			currentIndex = order.get(pos + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
			currentIndex = order.get(0);
		} else {
			return -1;
		}
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order, wrapping from the first to the last.
	 *
	 * @return The new current index, or -1 for an empty list.
	 */
	public int previous() {
		final int n = size();
		if (n == 0) {
			return -1;
		}
		final List<Integer> order = playOrder();
		final int pos = order.indexOf(currentIndex);
		currentIndex = pos > 0 ? order.get(pos - 1) : order.get(n - 1);
		return currentIndex;
	}

	/**
	 * Draws a new random play order for SHUFFLE mode.
	 */
	public void shuffle() {
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, RANDOM);
		shuffleOrder = order;
	}

	/**
	 * Returns the play order, drawing a shuffle order first when SHUFFLE mode has none that
	 * fits the list.
	 *
	 * @return The track indexes in play order.
	 */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Returns true if the other list is the same list, possibly another copy of it: both have
	 * the same id, and the same owner where both name one (an expanded or reloaded list may not
	 * know its owner).
	 *
	 * @param other Another list, or null.
	 * @return True for the same list.
	 */
	public boolean matches(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || id == null || !id.equals(other.id)) {
			return false;
		}
		return ownerClassName == null || other.ownerClassName == null
				|| ownerClassName.equals(other.ownerClassName);
	}

	/**
	 * Checks that the four track arrays are present and of one length.
	 *
	 * @throws IllegalArgumentException If they are not.
	 */
	private static void checkTracks(String[] files, String[] titles, String[] descriptions,
			String[] types) {
		if (files == null || titles == null || descriptions == null || types == null
				|| titles.length != files.length || descriptions.length != files.length
				|| types.length != files.length) {
			throw new IllegalArgumentException("The track arrays differ in length");
		}
	}

	/**
	 * Returns the track at an index of the four track arrays.
	 *
	 * @throws IllegalArgumentException If its type names no AudioItem.Type.
	 */
	private static AudioItem track(int i, String[] files, String[] titles,
			String[] descriptions, String[] types) {
		return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i]));
	}

	/**
	 * Returns the JSON form of the list, as saved to a file.
	 *
	 * @param timestamp The save time in ms.
	 * @throws JSONException Never for a list's own values.
	 */
	private JSONObject toJson(long timestamp) throws JSONException {
		final JSONObject o = new JSONObject();
		o.put("timestamp", timestamp);
		o.put("id", id);
		o.put("name", name);
		o.put("title", title);
		o.put("description", description);
		o.put("imageName", imageName);
		o.put("author", author);
		o.put("category", category);
		o.put("ownerClassName", ownerClassName);
		o.put("folder", folder);
		o.put("source", source != null ? source.name() : null);
		o.put("origin", origin != null ? origin.name() : null);
		o.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
		o.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
		o.put("currentIndex", currentIndex);
		if (shuffleOrder != null) {
			o.put("shuffleOrder", new JSONArray(shuffleOrder));
		}
		final JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			final JSONObject t = new JSONObject();
			t.put("uri", item.uri);
			t.put("title", item.title);
			t.put("description", item.description);
			t.put("composer", item.composer);
			t.put("lyricist", item.lyricist);
			t.put("performer", item.performer);
			t.put("type", item.type.name().toLowerCase(Locale.ROOT));
			tracks.put(t);
		}
		o.put("items", tracks);
		return o;
	}

	/**
	 * Reads a list from its JSON form; absent fields stay null (modes take their defaults).
	 *
	 * @throws JSONException If "items" is missing or malformed.
	 * @throws IllegalArgumentException If an enum value or track type is unknown.
	 */
	private static Playlist fromJson(JSONObject o) throws JSONException {
		final Playlist p = new Playlist();
		p.id = o.optString("id", null);
		p.name = o.optString("name", null);
		p.title = o.optString("title", null);
		p.description = o.optString("description", null);
		p.imageName = o.optString("imageName", null);
		p.author = o.optString("author", null);
		p.category = o.optString("category", null);
		p.ownerClassName = o.optString("ownerClassName", null);
		p.folder = o.optString("folder", null);
		if (o.has("source")) {
			p.source = SourceType.valueOf(o.getString("source"));
		}
		if (o.has("origin")) {
			p.origin = Builder.Origin.valueOf(o.getString("origin"));
		}
		p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
		p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		final JSONArray tracks = o.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++) {
			final JSONObject t = tracks.getJSONObject(i);
			final AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
					t.optString("description", null), AudioItem.Type.fromName(t.optString("type", null)));
			item.composer = t.optString("composer", null);
			item.lyricist = t.optString("lyricist", null);
			item.performer = t.optString("performer", null);
			p.items.add(item);
		}
		final JSONArray order = o.optJSONArray("shuffleOrder");
		if (order != null) {
			p.shuffleOrder = new ArrayList<>();
			for (int i = 0; i < order.length(); i++) {
				p.shuffleOrder.add(order.getInt(i));
			}
		}
		p.setCurrentIndex(o.optInt("currentIndex", -1));
		return p;
	}

	/**
	 * Builds a list at once, on the calling thread, from the fields set on it and the track
	 * arrays.
	 */
	public static class Builder {

		/**
		 * Where a list's tracks came from.
		 */
		public enum Origin {
			/* the app's track resource arrays */
			RESOURCES
		}

		/** The list's id. */
		public String id;

		/** Where the tracks come from. */
		public Origin origin;

		/** Who assembles the list. */
		public SourceType sourceType;

		/** The shuffle mode; null means SEQUENTIAL. */
		public ShuffleMode shuffleMode;

		/** The repeat mode; null means OFF. */
		public RepeatMode repeatMode;

		/** The class name of the owning activity, which becomes the list's ownerClassName. */
		public String activityClassName;

		/* the tracks set by setTracks */
		private final List<AudioItem> tracks = new ArrayList<>();

		/**
		 * Creates a builder with no tracks.
		 *
		 * @param ctx The caller's context; the builder reads no resources itself, since the
		 *            caller passes the track arrays.
		 */
		public Builder(Context ctx) {
		}

		/**
		 * Sets the tracks from the four track arrays, one track per index.
		 *
		 * @param files The track uris.
		 * @param titles The titles.
		 * @param descriptions The descriptions.
		 * @param types The type names ("asset", "file", "stream").
		 * @throws IllegalArgumentException If the arrays differ in length or a type is unknown.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			checkTracks(files, titles, descriptions, types);
			tracks.clear();
			for (int i = 0; i < files.length; i++) {
				tracks.add(track(i, files, titles, descriptions, types));
			}
		}

		/**
		 * Builds the list; in SHUFFLE mode it gets a random play order.
		 *
		 * @return The new list.
		 */
		public Playlist build() {
			final Playlist p = new Playlist();
			p.id = id;
			p.origin = origin;
			p.source = sourceType;
			p.ownerClassName = activityClassName;
			if (shuffleMode != null) {
				p.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				p.repeatMode = repeatMode;
			}
			p.items = new ArrayList<>(tracks);
			if (p.shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			publish();
			return p;
		}
	}

	/**
	 * Reads a saved list from the app's files, or writes one, as JSON (UTF-8):
	 * <pre>
	 * {"timestamp": ms, "id", "name", "title", "description", "imageName", "author", "category",
	 *  "ownerClassName", "folder", "source", "origin", "repeatMode", "shuffleMode" (enum names),
	 *  "currentIndex", "shuffleOrder": [int...],
	 *  "items": [{"uri", "title", "description", "composer", "lyricist", "performer",
	 *             "type": "asset"|"file"|"stream"}]}
	 * </pre>
	 * Absent or null text fields are left out. The player state is not saved. Its state may be
	 * set to CANCELLED from another thread; a load then stops early.
	 */
	public static class PlaylistLoader {

		/**
		 * The loader's progress.
		 */
		public enum LoaderState {
			/* created, nothing done yet */
			IDLE,
			/* reading a file */
			LOADING,
			/* a list was read */
			LOADED,
			/* writing a list */
			SAVING,
			/* the list was written */
			SAVED,
			/* reading or writing failed */
			FAILED,
			/* stopped on request */
			CANCELLED
		}

		/** The loader's progress. */
		public volatile LoaderState state = LoaderState.IDLE;

		/** When the list was saved, in ms since the epoch: read by load, set by write. */
		public long timestamp;

		/* the list to write */
		private final Playlist playlist;

		/* the list read by load */
		private Playlist loaded;

		/**
		 * Creates a loader for reading a saved list.
		 */
		public PlaylistLoader() {
			this.playlist = null;
		}

		/**
		 * Creates a loader for writing a list.
		 *
		 * @param playlist The list to write.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Returns true once the loader was cancelled.
		 *
		 * @return True if the state is CANCELLED.
		 */
		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads a saved list from the app's files and its timestamp. A cancelled loader reads
		 * nothing; a cancel during the read stops it and leaves the state CANCELLED.
		 *
		 * @param ctx A context of this app.
		 * @param fileName The file's name in the app's files.
		 * @throws java.io.FileNotFoundException If the file does not exist.
		 * @throws IOException If it cannot be read or is no saved list.
		 */
		public void load(Context ctx, String fileName) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.LOADING;
			try (InputStream in = ctx.openFileInput(fileName)) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
				final JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				final long savedAt = o.getLong("timestamp");
				loaded = fromJson(o);
				timestamp = savedAt;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a saved playlist: " + fileName, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			if (!isCancelled()) {
				state = LoaderState.LOADED;
			}
		}

		/**
		 * Writes the list as JSON with the current time as its timestamp (also stored in
		 * timestamp). The caller opens, flushes and closes the stream.
		 *
		 * @param out The stream.
		 * @throws InterruptedIOException If the loader was cancelled.
		 * @throws IOException If writing fails.
		 */
		public void write(DataOutputStream out) throws IOException {
			if (isCancelled()) {
				throw new InterruptedIOException("Save cancelled");
			}
			final long now = System.currentTimeMillis();
			try {
				out.write(playlist.toJson(now).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
			timestamp = now;
		}
	}

	/**
	 * Builds a list's tracks from the four track arrays, on the playlist manager's worker
	 * thread; cancel() may be called from another thread and stops it between tracks.
	 */
	public static class PlaylistExpander {

		/**
		 * The expander's progress.
		 */
		public enum ExpanderState {
			/* created, not started */
			PENDING,
			/* building the tracks */
			RUNNING,
			/* a list was built */
			FINISHED,
			/* the track arrays were unusable */
			FAILED,
			/* stopped on request */
			CANCELLED
		}

		/** The expander's progress. */
		public volatile ExpanderState state = ExpanderState.PENDING;

		/** The new list's description. */
		public String description;

		/** The new list's image name. */
		public String imageName;

		/** The new list's author. */
		public String author;

		/** The new list's category. */
		public String category;

		/* the new list's id and title */
		private final String id;
		private final String title;

		/* the built list */
		private Playlist result;

		/**
		 * Creates an expander for a list.
		 *
		 * @param id The new list's id.
		 * @param title The new list's title.
		 */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Builds the list (origin RESOURCES, source AUTOMATIC) from the four track arrays, unless
		 * the expander was cancelled or already ran.
		 *
		 * @param files The track uris.
		 * @param titles The titles.
		 * @param descriptions The descriptions.
		 * @param types The type names ("asset", "file", "stream").
		 * @return This expander; getResult() gives the list.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			synchronized (this) {
				if (state != ExpanderState.PENDING) {
					return this;
				}
				state = ExpanderState.RUNNING;
			}
			final Playlist p = new Playlist();
			try {
				checkTracks(files, titles, descriptions, types);
				for (int i = 0; i < files.length; i++) {
					if (isCancelled()) {
						return this;
					}
					p.items.add(track(i, files, titles, descriptions, types));
				}
			} catch (IllegalArgumentException e) {
				synchronized (this) {
					if (state == ExpanderState.RUNNING) {
						state = ExpanderState.FAILED;
					}
				}
				return this;
			}
			p.id = id;
			p.title = title;
			p.description = description;
			p.imageName = imageName;
			p.author = author;
			p.category = category;
			p.origin = Builder.Origin.RESOURCES;
			p.source = SourceType.AUTOMATIC;
			publish();
			synchronized (this) {
				if (state == ExpanderState.RUNNING) {
					result = p;
					state = ExpanderState.FINISHED;
				}
			}
			return this;
		}

		/**
		 * Returns the built list.
		 *
		 * @return The list, or null if it was cancelled, failed or has not run.
		 */
		public synchronized Playlist getResult() {
			return state == ExpanderState.FINISHED ? result : null;
		}

		/**
		 * Stops a pending or running expansion; a finished one is kept.
		 */
		public synchronized void cancel() {
			if (state == ExpanderState.PENDING || state == ExpanderState.RUNNING) {
				state = ExpanderState.CANCELLED;
			}
		}

		/**
		 * Returns true once the expansion was cancelled.
		 *
		 * @return True if the state is CANCELLED.
		 */
		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
