package com.telsarix.com;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound. The track's
 * audio (an asset under the playlist's folder, a file, or a remote file) is copied into the
 * shared storage folder for that kind of sound and added to the MediaStore, and its entry
 * becomes the default.
 * The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/* extra holding the AudioItem to use */
	private static final String EXTRA_AUDIO_ITEM = "com.telsarix.com.SetRingtoneService.AUDIO_ITEM";

	/* extra holding the assets folder of the playlist, null or empty for the assets root */
	private static final String EXTRA_AUDIO_FOLDER = "com.telsarix.com.SetRingtoneService.AUDIO_FOLDER";

	/* extra holding the RingtoneManager type of sound to set */
	private static final String EXTRA_RINGTONE_TYPE = "com.telsarix.com.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Creates the service.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * Copies, registers and sets the track of the intent, then broadcasts the outcome.
	 *
	 * @param intent The intent holding the item, its folder and the type of sound.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			final File file = copyAudio(item, folder, type);

			/* describe the copy to the MediaStore as a sound of the chosen kind only */
			final String path = file.getAbsolutePath();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			/* the copy is on shared storage, where the MediaStore keeps one row per path */
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
			final Uri soundUri = getContentResolver().insert(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (soundUri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
				set = true;
			}
		} catch (final IOException | RuntimeException e) {
			// No storage folder, an unreadable track, or settings we may not write.
			e.printStackTrace();
		}

		/* tell the activity how it went */
		final Intent result = new Intent(set
				? "com.telsarix.com.SetRingtoneService.RINGTONE_SET"
				: "com.telsarix.com.SetRingtoneService.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track's audio into the shared storage folder for the type of sound.
	 *
	 * @param item The track, an asset, a file or a remote file.
	 * @param folder The assets folder of an asset track, null or empty for the root.
	 * @param type The RingtoneManager type of sound.
	 * @return The copy, named as the track's file.
	 * @throws IOException When the track can't be read or the copy can't be written.
	 */
	private File copyAudio(final AudioItem item, final String folder, final int type)
			throws IOException {
		final String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create " + dir);
		}

		/* an asset path is relative to the folder; a file may be given as a file: URI */
		final InputStream in;
		final String source;
		if (item.isAsset()) {
			source = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			in = getAssets().open(source);
		} else if (item.hasShareableUri()) {
			/* a remote file is read from its URL and named by its path's last segment */
			source = Uri.parse(item.uri).getPath();
			in = new URL(item.uri).openStream();
		} else {
			final Uri uri = Uri.parse(item.uri);
			source = "file".equals(uri.getScheme()) ? uri.getPath() : item.uri;
			in = new FileInputStream(source);
		}
		final File file = new File(dir, new File(source).getName());
		try {
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Returns the MIME type for a file name's extension.
	 *
	 * @param name The file name, e.g. "bell.ogg".
	 * @return The type, or "audio/*" when the extension is unknown.
	 */
	private static String getMimeType(final String name) {
		final int dot = name.lastIndexOf('.');
		final String type = dot >= 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase())
				: null;
		return type != null ? type : "audio/*";
	}
}
