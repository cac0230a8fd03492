/*
 * Applies the light or dark theme from the "key_dark_theme" preference, which defaults to light,
 * and keeps the choice in darkTheme for subclasses.
 */
package com.dorvinex.common.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dorvinex.common.R;

public class ThemedActivity extends android.support.v7.app.AppCompatActivity {
    private static final String TAG = "c";
    protected boolean darkTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_dark_theme",
                false);
        // setTheme comes before super.onCreate so the theme is in place while the activity is
        // created.
        setTheme(darkTheme ? R.style.Theme_MyTheme_Dark : R.style.Theme_MyTheme);
        super.onCreate(savedInstanceState);
    }
}
