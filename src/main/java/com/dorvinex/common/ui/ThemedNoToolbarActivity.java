/*
 * Reads the "key_dark_theme" preference, default false, into darkTheme and switches to the dark
 * no-toolbar theme only when it is set; otherwise the theme is left unchanged.
 */
package com.dorvinex.common.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dorvinex.common.R;

public class ThemedNoToolbarActivity extends android.support.v7.app.AppCompatActivity {
	private static final String TAG = "d";

	protected boolean darkTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		darkTheme = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("key_dark_theme", false);

		if (darkTheme) {
			setTheme(R.style.Theme_MyThemeNoTool_Dark);
		}
	}
}
