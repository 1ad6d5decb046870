package com.telsarix.com;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. It sets the content view, makes the layout's toolbar the
 * action bar, reports the toolbar's colours to the subclass and declares the analytics and
 * navigation hooks that each screen answers.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Sets up the content view and the toolbar, and schedules onDelayedAdLoad for after the
	 * first layout.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// The up arrow is shown only where a parent screen can be reached.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		} else if (toolbar != null) {
			toolbar.setVisibility(android.view.View.GONE);
		}

		getWindow().getDecorView().post(new Runnable() {

			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Once the screen is set up, hands the toolbar's colours to onToolbarSwatchReady: its
	 * background (-1 for none) and the colour of its title.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			final Drawable background = toolbar.getBackground();
			final int color = background instanceof ColorDrawable
					? ((ColorDrawable) background).getColor() : -1;
			final TypedArray a = toolbar.getContext().obtainStyledAttributes(
					new int[] { android.R.attr.textColorPrimary });
			final int bodyTextColor = a.getColor(0, -1);
			a.recycle();
			onToolbarSwatchReady(color, bodyTextColor);
		}
	}

	/**
	 * Sets the toolbar's title.
	 * 
	 * @param resId The title's string resource.
	 */
	protected void setToolbarTitle(final int resId) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Finishes building the options menu after the subclass inflated its items.
	 * 
	 * @param inflater The menu inflater.
	 * @param menu The menu.
	 * @param tintIcons True to tint the items' icons with the toolbar's control colour; false
	 *            keeps the icons' own colours.
	 * @return True so that the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
			final boolean tintIcons) {
		if (tintIcons) {
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			final int color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
			for (int i = 0; i < menu.size(); i++) {
				final Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					icon.mutate().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called once the first layout has been posted, when a delayed ad may be loaded. The base
	 * has no ad of its own.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's background colour (-1 for none) and the colour of its text.
	 */
	protected void onToolbarSwatchReady(final int color, final int bodyTextColor) {
	}

	/**
	 * Sets the screen's content view; called first in onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * @return The screen's title as analytics names it.
	 */
	protected abstract String getActivityTitleForAnalytics();

	/**
	 * @return The kind of screen as analytics names it.
	 */
	protected abstract String getActivityTypeForAnalytics();

	/**
	 * @return True if the screen applies a custom window colour.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * @return The class names of the screens, parents before their children.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * @return True for a detail screen, false for a master screen.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * @return True if a parent screen can be reached with the up arrow.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * @return True if the layout's toolbar is the action bar.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Tells whether a screen can navigate up to a parent.
	 */
	public static class NavigationHelper {

		/**
		 * A screen can navigate up when, in the given navigation style, its class stands after
		 * another in its parent class names array. Only the "material" style has an up arrow.
		 * 
		 * @param activity The screen.
		 * @param style The navigation style.
		 * @return True if a parent can be reached.
		 */
		public boolean canNavigateUp(final Activity activity, final String style) {
			if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
				return false;
			}
			final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			final String ourName = activity.getClass().getName();
			final String packageName = activity.getPackageName() + ".";
			for (int i = 1; names != null && i < names.length; i++) {
				if (ourName.equals(packageName + names[i])) {
					return true;
				}
			}
			return false;
		}
	}
}
