package com.telsarix.com;

/**
 * The attribute arrays of the app's custom views, for obtainStyledAttributes.
 */
final class ViewResources {

	private ViewResources() {
	}

	/**
	 * Styleable arrays, each in ascending attribute id order as obtainStyledAttributes wants.
	 */
	static final class Styleable {

		private Styleable() {
		}

		/**
		 * AspectRatioImageView: 0 aspectMode (flags), 1 heightRatio, 2 parentId, 3 widthRatio.
		 */
		static final int[] AspectRatioImageView = {
				R.attr.aspectMode,
				R.attr.heightRatio,
				R.attr.parentId,
				R.attr.widthRatio
		};
	}
}
