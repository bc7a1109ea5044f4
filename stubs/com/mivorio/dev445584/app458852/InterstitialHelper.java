package com.mivorio.dev445584.app458852;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitials (an outside service): no interstitial is ever
 * ready, so showOrRun runs the action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

	@Override
	protected boolean isActivityEligible(Activity activity) {
		return false;
	}

	@Override
	protected boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected int currentState() {
		return InterstitialState.AFTER_SHOW;
	}

	@Override
	protected boolean isReady() {
		return false;
	}
}
