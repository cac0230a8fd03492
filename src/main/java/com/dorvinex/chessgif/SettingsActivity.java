/*
 * Inflates the preference screen from R.xml.preferences; PreferenceActivity stores changed values
 * in the default shared preferences.
 */
package com.dorvinex.chessgif;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings MainActivity reads on resume: key_coordinates, key_move_delay_seconds,
 * key_last_move_delay_seconds and key_color.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
