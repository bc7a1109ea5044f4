/*
 * Sizes an image view from its drawable's aspect ratio, optionally capping the available space by
 * a scaled size of a chosen ancestor view. The constructor reads the styled attributes once into
 * final fields. onMeasure first computes the content area left after padding and, if an ancestor
 * is set, shrinks it. It then turns the drawable's intrinsic size into exact measure specs for
 * ImageView, or passes the incoming specs through unchanged.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		
		// Bit 1 of the adjust flags enables width adjustment, bit 2 height adjustment.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		
		// -1 means no ancestor was given, and onMeasure then skips the ancestor search entirely.
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectAncestor, -1);
		
		// Both ratios default to 1, and the ancestor limit is applied only when at least one ratio
		// differs from 1.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectAncestorXRatio, 1f);
		
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectAncestorYRatio, 1f);
		
		// The TypedArray is recycled only after every attribute has been copied into the fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		
		int w;
		int h;
		double availableWidth;
		double availableHeight;
		
		// Padding is taken off the spec sizes so the scaling works on the content area, and it is
		// added back to the measured sizes below.
		w = getPaddingLeft() + getPaddingRight();
		h = getPaddingTop() + getPaddingBottom();
		availableWidth = MeasureSpec.getSize(widthMeasureSpec) - w;
		availableHeight = MeasureSpec.getSize(heightMeasureSpec) - h;
		
		// Walks up the parent chain to the first view whose id matches, stopping at that match or
		// at the top of the chain.
		if (this.parentViewId != -1 && (this.widthRatio != 1f || this.heightRatio != 1f)) {
			View parent = (View) getParent();
			while (null != parent) {
				if (parent.getId() == this.parentViewId) {
					ViewGroup.LayoutParams parentLP = parent.getLayoutParams();
					if (null != parentLP) {
						double parentW;
						double parentH;
						// A fixed positive layout width is used directly; match-parent,
						// wrap-content or 0 fall back to the ancestor's last measured width.
						// Example: measured width 400, ratio 0.5 and padding 20 give parentW 180.
						if (parentLP.width > 0) {
							parentW = parentLP.width * this.widthRatio - w;
						} else {
							parentW = parent.getMeasuredWidth() * this.widthRatio - w;
						}
						if (parentLP.height > 0) {
							parentH = parentLP.height * this.heightRatio - h;
						} else {
							parentH = parent.getMeasuredHeight() * this.heightRatio - h;
						}
						// The ancestor limit can only shrink the available space, never grow it,
						// and a limit of zero or less is ignored.
						if (parentH > 0 && availableHeight > parentH)
							availableHeight = parentH;
						if (parentW > 0 && availableWidth > parentW)
							availableWidth = parentW;
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (null != d) {
			// With both flags set, one uniform scale fits the drawable inside both dimensions.
			// Example: 300x200 available and a 100x50 drawable give sx 3, sy 4 and s 3, so the
			// result is 300x150 plus padding.
			if (this.adjustWidth && this.adjustHeight) {
				double iw = (double) d.getIntrinsicWidth();
				double ih = (double) d.getIntrinsicHeight();
				// A drawable without an intrinsic size, which reports -1, falls through to the
				// default measurement at the end.
				if (iw > 0 && ih > 0) {
					double sx = Math.abs(availableWidth / iw);
					double sy = Math.abs(availableHeight / ih);
					double s = Math.min(sx, sy);
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int measuredWidth = w + (int) (iw * s + 0.5d);
					int measuredHeight = h + (int) (ih * s + 0.5d);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (this.adjustWidth) {
				double iw = (double) d.getIntrinsicWidth();
				double ih = (double) d.getIntrinsicHeight();
				if (iw > 0) {
					// The incoming width spec is kept and the height follows from it. Example:
					// width 300 and a 100x50 drawable give a height of 150.
					double sy = availableWidth * ih / iw;
					int measuredHeight = h + (int) (sy + 0.5d);
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (this.adjustHeight) {
				double iw = (double) d.getIntrinsicWidth();
				double ih = (double) d.getIntrinsicHeight();
				if (ih > 0) {
					// This mirrors the width case: the height spec is kept, and the width is the
					// available height times iw/ih.
					double sx = iw * availableHeight / ih;
					int measuredWidth = w + (int) (sx + 0.5d);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}
		
		// This is reached with no drawable, no adjust flags, or an intrinsic size that cannot be
		// used.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		return;
	}
}
