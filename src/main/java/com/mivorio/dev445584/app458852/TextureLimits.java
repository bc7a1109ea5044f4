/*
 * Static width and height limits shared across the app; both are zero until set.
 */
package com.mivorio.dev445584.app458852;

/**
 * The largest bitmap size the hardware canvas takes, recorded on the first accelerated draw.
 */
public class TextureLimits {
	static int maxWidth;
	static int maxHeight;
}
