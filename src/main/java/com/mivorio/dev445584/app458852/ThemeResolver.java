/*
 * Resolves the theme's primary colour through ThemeUtils, and reads the app's label from its
 * application info through the package manager.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;

/**
 * Values taken from the app's theme.
 */
public class ThemeResolver {

	/**
	 * The theme's primary colour, or -1 when the theme has none.
	 */
	static int getThemeColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	/**
	 * The app's display name, for the share text when there is no track to name.
	 */
	static String getAppName(Context context, int themeColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
