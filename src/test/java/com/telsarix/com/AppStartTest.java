/*
 * Builds the app through AppHost, then reads the started screen three ways: it prints the toolbar
 * title, each laid-out row's visible texts and the track and time texts, draws the window's decor
 * view into a bitmap saved as PNG, and asserts the toolbar title and one row per shipped track
 * title, in order.
 */
package com.telsarix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the launcher screen through the host, prints what it
 * shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

	@Test
	public void startShowsTheScreen() throws Exception {
		final AppHost host = AppHost.start();
		final Audio543395 activity = host.activity();
		final View decor = activity.getWindow().getDecorView();
		// The shipped track titles, in list order, are the expected rows.
		final String[] titles = activity.getResources().getStringArray(R.array.Audio543395_track_titles);

		System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
		// getChildCount counts only the rows laid out, so the count check below needs every row to
		// fit the 640dp screen set in Config.
		final RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + String.join(" | ", texts(rows.getChildAt(i))));
		}
		System.out.println("Track: " + text(activity, R.id.track_title)
				+ "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

		// The decor already has its size because launch lays out the screen, and native graphics
		// mode makes draw paint real pixels.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream fails when the folder is missing.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertEquals(activity.getString(R.string.Audio543395_activity_title),
				activity.getSupportActionBar().getTitle());
		assertEquals(titles.length, rows.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			// Uses contains because a row shows other texts beside its title.
			assertTrue(texts(rows.getChildAt(i)).contains(titles[i]));
		}
	}

	private static String text(final Audio543395 activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/* the texts of a row's visible text views, in layout order */
	private static List<String> texts(final View view) {
		final List<String> out = new ArrayList<>();
		// Hidden TextViews are skipped, and the depth-first walk keeps the layout order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
