package com.mivorio.dev445584.app458852;

/**
 * Base of the dashboard (home) screen.
 */
public abstract class DashboardActivity extends MivorioActivity {
	
}
