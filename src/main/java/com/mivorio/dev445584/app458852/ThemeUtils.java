/*
 * Static helpers that resolve theme attributes to colours or resource ids and derive related
 * colours from them.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and resources of a theme.
 */
public class ThemeUtils {

	/** The colour a theme attribute holds; -1 when the theme has none. */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return -1;
		// With resolveRefs true, resourceId is non-zero when the attribute points at a colour
		// resource, which may be a state list, so its default colour is taken. Otherwise data
		// holds the literal colour.
		return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
	}

	/** The resource an attribute of the theme names; 0 when unset. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is false, so data keeps the reference the attribute names rather than
		// following it to a final value.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	static int getTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The primary colour dimmed to half, for controls that are off. */
	static int getSecondaryTextColor(Context themed, int primaryColor) {
		// Keeps the RGB bits and sets alpha to 0x80, so 0xFF336699 becomes 0x80336699.
		return (primaryColor & 0x00FFFFFF) | 0x80000000;
	}
}
