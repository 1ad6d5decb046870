/*
 * Sizes an ImageView so that it keeps the drawable's intrinsic aspect ratio. The constructor reads
 * the mode, ancestor ID and two ratios from XML attributes into final fields. onMeasure uses them
 * to work out the largest allowed content width and height. That limit comes from the measure
 * specs, optionally tightened by a fraction of a named ancestor's size. It then picks one of three
 * fitting modes and hands EXACTLY specs to ImageView's own measuring; in every other case the
 * incoming specs pass through unchanged.
 */
package com.telsarix.com;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * ID of the ancestor whose size, scaled by widthRatio and heightRatio, caps this view's
     * content size.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    
        public AspectRatioImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }
    
        public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            // Reads the attributes declared for this view, honouring the default style. The
            // TypedArray must be recycled after the last read.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
            // aspectMode is a bit set: 0x01 derives height from width, 0x02 derives width from
            // height, and both bits fit the image inside both limits.
            this.useWidthRatio = (((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0)) & 0x01) == 0x01);
            this.useHeightRatio= (((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0)) & 0x02) == 0x02);
            // NO_ID means no ancestor, and the ancestor cap is then skipped.
            this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
            // Both ratios default to 1.0. When both stay 1.0, the ancestor lookup in onMeasure is
            // skipped even if parentId is set.
            this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
            this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
            a.recycle();
        }

        @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            MeasureSpec.getMode(widthMeasureSpec);
            MeasureSpec.getMode(heightMeasureSpec);
            MeasureSpec.getSize(widthMeasureSpec);
            MeasureSpec.getSize(heightMeasureSpec);
            // Padding is removed from the limits so that all ratio maths works on the content box.
            // It is added back when the final specs are built.
            final int paddingWidth = getPaddingLeft() + getPaddingRight();
            final int paddingHeight = getPaddingTop() + getPaddingBottom();
            final int specWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
            final int specHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
            // An UNSPECIFIED spec, such as a scroller's, sets no limit.
            double maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED? Double.POSITIVE_INFINITY : specWidth;
            double maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED? Double.POSITIVE_INFINITY : specHeight;

            // Limit the available size to a fraction of the given ancestor's size
            if ((this.parentId != View.NO_ID)&&((this.widthRatio != 1.0)||(this.heightRatio != 1.0)))
            {
                // The walk starts at the direct parent and climbs one level at a time until an
                // ancestor with parentId is found.
                View aParent = getParent() instanceof View? (View)getParent() : null;

                while (aParent != null)
                {
                    if (aParent.getId() == this.parentId)
                    {
                        ViewGroup.LayoutParams params = aParent.getLayoutParams();
                        double maxw = -1.0,maxh = -1.0;

                        if (params != null)
                        {
                            // A positive layout width is a fixed size and is used as given.
                            // MATCH_PARENT and WRAP_CONTENT are negative constants, so they fall
                            // back to the ancestor's measured width, which comes from its latest
                            // measure pass. For example, a measured width of 1000 with widthRatio
                            // 0.5 and 20 px padding gives maxw = 480.
                            int pw = params.width > 0? params.width : aParent.getMeasuredWidth();
                            
                            maxw = (pw * this.widthRatio) - paddingWidth;
                            maxh = params.height > 0? (params.height * this.heightRatio) - paddingHeight :
                                 ((aParent.getMeasuredHeight() * this.heightRatio) - paddingHeight);
                            // The cap only ever tightens a limit. A non-positive cap, as when
                            // padding exceeds the scaled size, is ignored.
                            if ((maxw > 0.0)&&(maxWidth > maxw)) maxWidth = maxw;
                            if ((maxh > 0.0)&&(maxHeight > maxh)) maxHeight = maxh;
                        }

                        // Stops at the nearest matching ancestor. The cap is applied at most once.
                        break;
                    }

                    // The root's parent is the window, not a View, and ends the walk.
                    aParent = aParent.getParent() instanceof View? (View)aParent.getParent() : null;
                }
            }

            final Drawable d = this.getDrawable();

            if (d != null)
            {
                if ((this.useWidthRatio)&&(this.useHeightRatio))
                {
                    double iwidth = d.getIntrinsicWidth();
                    double iheight = d.getIntrinsicHeight();

                    // Drawables without an intrinsic size report -1, and no limit either way
                    // leaves nothing to fit, so measuring falls back to the default.
                    if ((iwidth > 0.0)&&(iheight > 0.0)&&(Math.min(maxWidth, maxHeight) < Double.POSITIVE_INFINITY))
                    {
                        // The smaller scale makes the image fit both limits. For example, limits
                        // 480x800 and an intrinsic size of 200x100 give min(2.4, 8) = 2.4, so the
                        // content is 480x240. An infinite limit on one side yields an infinite
                        // ratio, so the finite side decides.
                        double scale = Math.min(Math.abs(maxWidth / iwidth),Math.abs(maxHeight / iheight));
                        // Adding 0.5 before the int cast rounds to the nearest pixel for
                        // non-negative sizes.
                        final int width = ((int)((iwidth * scale) + 0.5)) + paddingWidth;
                        final int height = ((int)((iheight * scale) + 0.5)) + paddingHeight;
                        // EXACTLY specs force ImageView to take the computed size instead of its
                        // own.
                        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    }
                    else
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else if (this.useWidthRatio)
                {
                    double iwidth = d.getIntrinsicWidth();

                    if ((iwidth > 0.0)&&(maxWidth < Double.POSITIVE_INFINITY))
                    {
                        // Height follows the available width. For example, maxWidth 480 and an
                        // intrinsic size of 200x100 give 480*100/200 = 240, plus vertical padding.
                        // The width spec is passed on unchanged.
                        final int height = (((int)(maxWidth * d.getIntrinsicHeight() / iwidth + 0.5)) + paddingHeight);
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    }
                    else
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else if (this.useHeightRatio)
                {
                    double iheight = d.getIntrinsicHeight();

                    if ((iheight > 0.0)&&(maxHeight < Double.POSITIVE_INFINITY))
                    {
                        // Width follows the available height, mirroring the branch above. For
                        // example, maxHeight 300 and an intrinsic size of 200x100 give 600 plus
                        // horizontal padding.
                        final int width = (((int)(maxHeight * d.getIntrinsicWidth() / iheight + 0.5)) + paddingWidth);
                        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                    }
                    else
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
}
