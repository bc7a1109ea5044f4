/*
 * A preference fragment whose onCreatePreferences adds no preferences.
 */
package com.mivorio.dev445584.app458852;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	
	}
}
