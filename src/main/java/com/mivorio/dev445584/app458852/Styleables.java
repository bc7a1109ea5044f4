package com.mivorio.dev445584.app458852;

/**
 * The custom views' attribute arrays, read by index (res/values/attrs.xml).
 */
public class Styleables {

	static class AspectRatioStyleable {
		/** 0 adjust flags, 1 ancestor id, 2 ancestor width ratio, 3 ancestor height ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		/** 0 tint colour or colour state list. */
		static final int[] TintableImageView = R.styleable.TintableImageView;
		/** 0 animation duration in ms. */
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
