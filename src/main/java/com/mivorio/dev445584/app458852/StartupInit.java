/*
 * An empty start-up hook; calling init() has no effect.
 */
package com.mivorio.dev445584.app458852;

/**
 * Start-up step run once from MivorioApplication.onCreate; the app has nothing more to set up.
 */
public class StartupInit {

	static void init() {
	}
}
