package com.telsarix.com;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It is Parcelable because it travels in the activity's saved state and
 * in intent extras (for example to SetRingtoneService).
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track. The lower-case names are the values of the track types array.
	 */
	public enum Type {
		/* an asset packaged with the app, relative to the playlist's folder */
		ASSET,
		/* a file, local or remote (http/https) */
		FILE,
		/* a live stream */
		STREAM;

		/**
		 * Returns true for a live stream, which can be neither downloaded nor set as a sound.
		 *
		 * @return True if this is STREAM.
		 */
		public boolean isStream() {
			return this == STREAM;
		}

		/**
		 * Parses a value of the track types array ("asset", "file" or "stream", any case).
		 *
		 * @param name The type name.
		 * @return The type.
		 * @throws IllegalArgumentException If the name is null or names no type.
		 */
		public static Type fromName(String name) {
			if (name == null) {
				throw new IllegalArgumentException("No track type");
			}
			return valueOf(name.trim().toUpperCase(Locale.ROOT));
		}
	}

	/** The track's location: an asset path, a file path or URL, or a stream URL. */
	public String uri;

	/** The track's title. */
	public String title;

	/** The track's description. */
	public String description;

	/** The composer, if known. */
	public String composer;

	/** The lyricist, if known. */
	public String lyricist;

	/** The performer, if known. */
	public String performer;

	/** The kind of track. */
	public Type type;

	/**
	 * Creates a track.
	 *
	 * @param uri The location.
	 * @param title The title.
	 * @param description The description.
	 * @param type The kind of track.
	 */
	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Returns an item that stands for no track: its uri is null, so it is the same track as
	 * nothing.
	 *
	 * @return A new empty item.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, "", "", Type.FILE);
	}

	/**
	 * Returns true for a packaged asset; its uri is relative to the playlist's folder.
	 *
	 * @return True if the type is ASSET.
	 */
	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Returns true for a remote file that the audio cache can download.
	 *
	 * @return True for a FILE with an http or https uri.
	 */
	public boolean isDownloadable() {
		return type == Type.FILE && hasShareableUri();
	}

	/**
	 * Returns true if the uri means something outside this device, so it can go into shared text.
	 *
	 * @return True for an http or https uri.
	 */
	public boolean hasShareableUri() {
		if (uri == null) {
			return false;
		}
		final String u = uri.trim().toLowerCase(Locale.ROOT);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/**
	 * Returns the form of a uri used to compare tracks: trimmed, without a "#fragment" and with
	 * percent escapes decoded, so "a%20b.mp3#t=1" and "a b.mp3" compare equal. Callers compare
	 * the results ignoring case.
	 *
	 * @param uri A uri, or null.
	 * @return The normalised uri; "" for null.
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		String u = uri.trim();
		final int hash = u.indexOf('#');
		if (hash >= 0) {
			u = u.substring(0, hash);
		}
		return Uri.decode(u);
	}

	/**
	 * Returns true if both items name the same track: their normalised uris are equal, ignoring
	 * case. Other fields (title, tags) may differ.
	 *
	 * @param a An item, or null.
	 * @param b An item, or null.
	 * @return True for the same track; false if either is null or has no uri.
	 */
	public static boolean sameTrack(AudioItem a, AudioItem b) {
		if (a == null || b == null || a.uri == null || b.uri == null) {
			return false;
		}
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/**
	 * Items are equal when every field is equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		return type == other.type
				&& Objects.equals(uri, other.uri)
				&& Objects.equals(title, other.title)
				&& Objects.equals(description, other.description)
				&& Objects.equals(composer, other.composer)
				&& Objects.equals(lyricist, other.lyricist)
				&& Objects.equals(performer, other.performer);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, composer, lyricist, performer, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(composer);
		dest.writeString(lyricist);
		dest.writeString(performer);
		dest.writeString(type != null ? type.name() : null);
	}

	/**
	 * Recreates items written by writeToParcel.
	 */
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.composer = in.readString();
			item.lyricist = in.readString();
			item.performer = in.readString();
			final String typeName = in.readString();
			item.type = typeName != null ? Type.valueOf(typeName) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
