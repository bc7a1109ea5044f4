package com.mivorio.dev445584.app458852;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner (an outside service): there is never an ad, so the
 * banner's place stays hidden.
 */
public class AdBanner {

	static void setupContentAd(Activity activity, LinearLayout container, AdOptions.Placement placement) {
		container.setVisibility(View.GONE);
	}

	static void resume() {
	}

	static void onInterstitialDone() {
	}
}
