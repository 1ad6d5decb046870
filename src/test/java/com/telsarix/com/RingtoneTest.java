/*
 * Tests the Ringtone, Notification sound and Alarm actions of a row's context menu (groups 1, 2,
 * 3) end to end. Each case checks the service's broadcasts, the copy on external storage, the
 * media row read back through AppHost.Media.rows, and the default URI RingtoneManager returns.
 * setUp starts the screen, grants storage, allows WRITE_SETTINGS through the app-ops shadow, and
 * records each RINGTONE_SET or ERROR broadcast in results. Tests then withdraw one of these
 * grants, or use a stream, a missing file or a URL on a local HTTP server, and check what is set
 * or which toast appears.
 */
package com.telsarix.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Ringtone, Notification sound and Alarm from a row's context menu (groups 1, 2, 3): the sound
 * set through SetRingtoneService, the WRITE_SETTINGS and storage permission flows, and the
 * refusals' toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private AppHost host;
	private Audio543395 a;
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() {
		host = AppHost.start();
		a = host.activity();
		shadowOf(host.app).grantPermissions(STORAGE);
		// Tests start from the permitted path; each refusal test withdraws one grant.
		canWrite(true);
		final IntentFilter filter = new IntentFilter("com.telsarix.com.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.telsarix.com.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Strips everything up to the last dot, so "...SetRingtoneService.RINGTONE_SET" is
				// recorded as "RINGTONE_SET".
				results.add(i.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
	}

	@Test
	public void eachKindOfSoundBecomesTheDefault() throws Exception {
		// Parallel arrays indexed by k: sound type, public directory and media flag for menu group
		// k + 1.
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM };
		final String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		final String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int k = 0; k < 3; k++) {
			// Group k + 1 on row k. For example, k = 1 sets row 1 as the notification sound.
			select(k + 1, k);
			final Uri set = RingtoneManager.getActualDefaultRingtoneUri(a, types[k]);
			assertNotNull(set);
			// The default URI is the external audio content URI plus a row id.
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(set));
			// The row id is taken as one past its index in the fake media rows, so id 1 reads
			// rows.get(0).
			final ContentValues v = AppHost.Media.rows.get((int) ContentUris.parseId(set) - 1);
			final File copy = new File(v.getAsString(MediaStore.MediaColumns.DATA));
			final String asset = a.getResources().getStringArray(R.array.Audio543395_track_files)[k];
			// The copy lands in that kind's public directory under the asset's file name.
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[k]), asset), copy);
			try (InputStream in = a.getAssets().open(asset)) {
				assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
			}
			assertEquals(a.getResources().getStringArray(R.array.Audio543395_track_titles)[k],
					v.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals("audio/ogg", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			for (int f = 0; f < 3; f++) {
				// Only the flag for this kind is true; the other two are false.
				assertEquals(flags[f], f == k, v.getAsBoolean(flags[f]));
			}
		}

		// Setting the ringtone again replaces its path's row, and the new row is the default.
		final String path = AppHost.Media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA);
		select(1, 0);
		// Three rows already exist, so the new ringtone row gets id 4.
		assertEquals(4, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE)));
		// Replaced rows show up as null entries, so only one live row still holds the path.
		assertEquals(1, AppHost.Media.rows.stream()
				.filter(v -> v != null && path.equals(v.getAsString(MediaStore.MediaColumns.DATA))).count());
		assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
	}

	@Test
	public void aRemoteFileIsFetchedFromItsUrl() throws Exception {
		final byte[] body = "served bell".getBytes();
		// Port 0 lets the system pick a free port on the loopback address.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tones/bell.ogg", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			// addTrack returns the new row's position, which select then acts on.
			select(3, host.addTrack(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort()
					+ "/tones/bell.ogg", "Bell", null, AudioItem.Type.FILE)));
		} finally {
			// Stopped only after select has pumped, so the download has already finished.
			server.stop(0);
		}
		final Uri set = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM);
		final File copy = new File(AppHost.Media.rows.get((int) ContentUris.parseId(set) - 1)
				.getAsString(MediaStore.MediaColumns.DATA));
		// The copy is named after the URL's last path segment.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bell.ogg"), copy);
		assertArrayEquals(body, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void writeSettingsIsAskedForThenTheRequestCarriesOn() {
		canWrite(false);
		select(1, 0);
		// The positive button opens the system's write-settings screen for a result; until it
		// returns, nothing is set.
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		final ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

		canWrite(true);
		// Write access is now allowed and the result arrives, so the held ringtone request carries
		// on.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
		host.pump();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

		// Cancelling the dialog, or coming back still refused, sets nothing.
		canWrite(false);
		select(2, 0);
		// The negative button drops the request with no settings screen.
		clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		select(2, 0);
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		// Coming back still refused sets nothing.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		host.pump();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void storagePermissionIsAskedForAndARefusalSetsNothing() {
		shadowOf(host.app).denyPermissions(STORAGE);
		select(2, 0);
		// The screen asks with the group number as its request code, here 2.
		answerStorageRequest(2, PackageManager.PERMISSION_DENIED);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));

		select(3, 0);
		shadowOf(host.app).grantPermissions(STORAGE);
		answerStorageRequest(3, PackageManager.PERMISSION_GRANTED);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
		// Only the granted alarm request sent a broadcast.
		assertEquals("[RINGTONE_SET]", results.toString());
	}

	@Test
	public void refusalsToastAndSetNothing() {
		// A live stream is refused with a toast and no broadcast.
		select(1, host.addTrack(new AudioItem("http://127.0.0.1:1/live", "Radio", null, AudioItem.Type.STREAM)));
		assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());

		// Unmounted storage refuses the request before any copy is made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(3, 0);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Without a phone only the ringtone is refused; the notification sound below is still set.
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
		select(2, 0);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aTrackThatCantBeCopiedIsReportedAsAnError() {
		// A FILE path that doesn't exist can't be copied, so the service sends ERROR and sets no
		// default.
		select(2, host.addTrack(new AudioItem("/no/such/bell.ogg", "Lost", null, AudioItem.Type.FILE)));
		assertEquals("[ERROR]", results.toString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
	}

	/* answers the screen's storage permission request as the system does */
	private void answerStorageRequest(final int requestCode, final int result) {
		// In these tests the request code equals the menu group.
		assertEquals(requestCode, shadowOf(a).getLastRequestedPermission().requestCode);
		// requestPermissions goes out as an activity request. A result carrying these two extras
		// reaches the screen's permission callback, just as the platform delivers it.
		final Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { STORAGE })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		host.pump();
	}

	private void canWrite(final boolean allowed) {
		// Sets the WRITE_SETTINGS app op for this uid and package; MODE_ERRORED stands for
		// refused.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void select(final int group, final int pos) {
		host.chooseRowAction(group, pos);
		host.pump();
	}

	private void clickLatestDialog(final int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.pump();
	}
}
