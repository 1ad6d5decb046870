/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 bitmap, so each expected height is
 * half the width it settles on. Each view is built from a Robolectric attribute set, measured with
 * exact or unspecified specs, and read back through its measured size. One test places the view
 * under an ancestor whose id the parentId attribute names and scales that ancestor's width by
 * widthRatio, then measures again with no such ancestor present.
 */
package com.telsarix.com;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView inflated with its attributes measures from a 200x100 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * setup() drives the activity through its lifecycle, so it can serve as both the views'
	 * context and a window to attach a view to.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Each call builds a fresh view with the same 2:1 bitmap, so no measurement carries state from
	 * an earlier view.
	 */
	private AspectRatioImageView view(final AttributeSet attrs) {
		final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	private static int exactly(final int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	/**
	 * With aspectMode "width" the height comes from the width: 300 * 100 / 200 = 150.
	 */
	@Test
	public void heightFollowsWidthAndBothModesFitInside() {
		final AspectRatioImageView byWidth = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "width").build());
		byWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, byWidth.getMeasuredWidth());
		assertEquals(150, byWidth.getMeasuredHeight());

		final AspectRatioImageView fit = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "width|height").build());
		// Both modes against a 300x300 box: a 300 width gives a 150 height, which fits under 300,
		// so the width is the side that binds.
		fit.measure(exactly(300), exactly(300));
		assertEquals(300, fit.getMeasuredWidth());
		assertEquals(150, fit.getMeasuredHeight());
		// An unspecified height, as in a vertical scroller, sets no limit: the width alone fits.
		fit.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, fit.getMeasuredWidth());
		assertEquals(150, fit.getMeasuredHeight());
	}

	@Test
	public void ancestorCapsTheWidthLimit() {
		final FrameLayout ancestor = new FrameLayout(activity);
		// This id is the one the parentId attribute refers to, and the 1000 layout width is what
		// widthRatio scales.
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));
		final FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		final AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "width")
				.addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		// The 20 pixels of horizontal padding come off the width limit before the height is
		// derived; the vertical padding is zero.
		view.setPadding(10, 0, 10, 0);
		parent.addView(view);

		view.measure(exactly(1000), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The width limit is 1000 * 0.5 - 20 = 480, so the height is 240 plus no vertical padding.
		assertEquals(240, view.getMeasuredHeight());

		// No ancestor of that id up to the window's root: the spec stays the limit.
		parent.removeView(view);
		activity.setContentView(view);
		view.measure(exactly(1000), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Without the ancestor the exact 1000 spec minus the 20 padding is the limit: 980 / 2 =
		// 490.
		assertEquals(490, view.getMeasuredHeight());
	}
}
