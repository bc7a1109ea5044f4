package com.mivorio.dev445584.app458852;

/**
 * Stand-in for the ad network's interstitial timing (an outside service): when an action held for
 * an interstitial runs.
 */
public class InterstitialState {
	static final int IMMEDIATE = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_RESUME = 2;
	static final int ON_RESUME_OR_STOP = 3;
}
