package com.mivorio.dev445584.app458852;

/**
 * Stand-in for the ad network's options (an outside service): where a banner goes.
 */
public class AdOptions {

	enum Placement { CONTENT }
}
