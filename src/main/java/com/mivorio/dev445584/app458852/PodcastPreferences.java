/*
 * Reads the player type from the default shared preferences under "player_type", falling back to
 * STREAM when it is unset.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public class PodcastPreferences {

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
