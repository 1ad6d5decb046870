package com.telsarix.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host: does Android's part for the app under Robolectric, and no more. It creates one
 * instance of each service the manifest declares, registers their binders before the screen
 * binds, hands every started service intent to its instance's onStartCommand, runs the main
 * looper, the IntentServices' worker loopers and the AsyncTask threads until all are quiet, and
 * gives Robolectric's MediaPlayer a duration for each source (the shipped tracks all last 2 s);
 * it also stands in for the device's MediaStore ({@link Media}).
 * <p>
 * Each host is a new process: it drops LocalBroadcastManager's instance, so a test registers its
 * receivers after creating the host ({@link #services()}, then {@link #launch()}).
 * <p>
 * Use: {@code AppHost host = AppHost.start(); Audio543395 a = host.activity(); ... host.pump();}
 */
final class AppHost {

	/* the duration the MediaPlayer reports for every source, as the shipped tracks last */
	static final int TRACK_MILLIS = 2000;

	final Application app = RuntimeEnvironment.getApplication();

	/* one instance of each declared service */
	private final Map<String, Service> services = new HashMap<>();

	private ActivityController<Audio543395> controller;

	private int startId;

	/* intents the screen only binds with; Robolectric lists bind intents as started too */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

	/**
	 * Creates the services, then starts the screen and pumps until quiet.
	 */
	static AppHost start() {
		final AppHost host = new AppHost();
		host.createServices();
		host.launch();
		return host;
	}

	/**
	 * Creates the services without starting the screen, for tests of a service alone.
	 */
	static AppHost services() {
		final AppHost host = new AppHost();
		host.createServices();
		return host;
	}

	private void createServices() {
		/* a new process: no receivers left from an earlier test's screen */
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		/* a device's shared storage is mounted */
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		/* the device's MediaStore, empty */
		Media.rows.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		try {
			final ServiceInfo[] declared = app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
			for (final ServiceInfo info : declared) {
				@SuppressWarnings("unchecked")
				final Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
				final Service service = Robolectric.buildService(cls).create().get();
				services.put(info.name, service);
				registerBinder(service, new Intent(app, cls));
			}
			/* the screen binds the cache with an intent it never starts */
			bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
		/* the screen binds the player with its START intent, or with a PLAY intent */
		final Service player = services.get(AudioService.class.getName());
		final Intent start = new Intent("com.telsarix.com.audio.action.START", null, app, AudioService.class);
		registerBinder(player, start);
		bindOnly.add(new Intent.FilterComparison(start));
		registerBinder(player, new Intent("com.telsarix.com.audio.action.PLAY", null, app, AudioService.class));
	}

	private void registerBinder(final Service service, final Intent intent) {
		final IBinder binder = service.onBind(intent);
		if (binder != null) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					intent, new ComponentName(app, service.getClass()), binder);
		}
	}

	/**
	 * Starts the screen as the launcher does, then pumps until quiet.
	 */
	Audio543395 launch() {
		controller = Robolectric.buildActivity(Audio543395.class,
				new Intent(Intent.ACTION_MAIN).setClass(app, Audio543395.class)).setup();
		pump();
		return activity();
	}

	/**
	 * Stops and destroys the screen, then starts it anew, as after leaving and coming back.
	 */
	Audio543395 restart() {
		controller.pause().stop().destroy();
		pump();
		return launch();
	}

	Audio543395 activity() {
		return controller.get();
	}

	ActivityController<Audio543395> controller() {
		return controller;
	}

	/**
	 * @return The instance of a declared service.
	 */
	<T extends Service> T service(final Class<T> cls) {
		return cls.cast(services.get(cls.getName()));
	}

	/**
	 * Chooses an entry of a row's context menu as the menu hands it to the screen: the group
	 * names the action, the item id the row.
	 */
	void chooseRowAction(final int group, final int row) {
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity().onContextItemSelected(item);
	}

	/**
	 * Adds a track to the screen's list.
	 *
	 * @return The track's row.
	 */
	int addTrack(final AudioItem item) {
		final Playlist list = ReflectionHelpers.getField(activity(), "playlist");
		list.items.add(item);
		return list.items.size() - 1;
	}

	/**
	 * Lets time pass on the main looper (delayed tasks, the MediaPlayer's clock), then pumps.
	 */
	void advance(final long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	/**
	 * Delivers started service intents and runs every looper and worker until all are quiet.
	 */
	void pump() {
		int quietRounds = 0;
		for (int round = 0; round < 500 && quietRounds < 2; round++) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				deliver(next);
				busy = true;
			}
			for (final Service service : services.values()) {
				if (service instanceof IntentService) {
					shadowOf(serviceLooper((IntentService) service)).idle();
				}
			}
			busy |= waitForAsyncTasks();
			quietRounds = busy ? 0 : quietRounds + 1;
		}
	}

	private void deliver(final Intent intent) {
		if (bindOnly.contains(new Intent.FilterComparison(intent))) {
			return;
		}
		final ComponentName component = intent.getComponent();
		final Service service = component != null ? services.get(component.getClassName()) : null;
		if (service == null) {
			throw new IllegalStateException("no declared service for " + intent);
		}
		service.onStartCommand(intent, 0, ++startId);
	}

	private static Looper serviceLooper(final IntentService service) {
		try {
			final Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The MediaStore as a legacy storage app (targetSdkVersion 28) sees it, taking rows with their
	 * file path and deleting them by it ("_data = ?"). Robolectric's own provider acts as scoped
	 * storage and refuses _data. A row's id is its place in {@link #rows}; a deleted row is null.
	 */
	public static class Media extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Uri insert(final Uri uri, final ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(final Uri uri, final String selection, final String[] args) {
			int count = 0;
			for (int i = 0; i < rows.size(); i++) {
				if ((MediaStore.MediaColumns.DATA + " = ?").equals(selection) && rows.get(i) != null
						&& args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
					rows.set(i, null);
					count++;
				}
			}
			return count;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] args) {
			return 0;
		}
	}

	/*
	 * true while AsyncTask's serial executor holds a task, scheduled or running: the pool's counts
	 * miss a task handed to a new worker thread that has not started it yet
	 */
	private static boolean serialTaskPending() {
		synchronized (AsyncTask.SERIAL_EXECUTOR) {
			return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null;
		}
	}

	/* waits up to 10 s for the AsyncTask threads; true if any was running */
	private static boolean waitForAsyncTasks() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		boolean waited = false;
		final long end = System.currentTimeMillis() + 10000;
		while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialTaskPending())
				&& System.currentTimeMillis() < end) {
			waited = true;
			try {
				Thread.sleep(5);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return waited;
			}
		}
		return waited;
	}
}
