/*
 * Keeps up to three recently opened paths as one comma-separated string under the "recent_files"
 * preference, and offers helpers for counting commas and picking out chess folders. addRecentFile
 * uses countCommas to decide when the oldest entry must go.
 */
package com.dorvinex.common.util;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class RecentFiles {
    private static final String TAG = "e";

    /**
     * Counts by length difference: "a,b,c" has length 5 and "abc" length 3, giving 2.
     */
    public static int countCommas(String text) {
        return text.length() - text.replace(",","").length();
    }

    public static FileFilter chessDirectoryFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Accepts only directories named "chess" or "pgn", in any letter case.
                return pathname.isDirectory() && ("chess".equalsIgnoreCase(pathname.getName()) || "pgn".equalsIgnoreCase(pathname.getName()));
            }
        };
    }

    public static void addRecentFile(String pathname, SharedPreferences preferences) {
        String files = preferences.getString("recent_files", null);
        if (files != null && files.length() > 0) {
            // Keep at most three entries; the oldest is dropped first
            int commasFound = countCommas(files);
            // A path already in the list is left where it is, with no reordering. Example: "a,b,c"
            // plus "d" becomes "a,b,c,d", and since two commas were found it is cut to "b,c,d".
            if (!Arrays.asList(files.split(",")).contains(pathname)) {
                files = files + "," + pathname;
                if (commasFound >= 2) {
                    files = files.substring(files.indexOf(',') + 1);
                }
            }
        } else {
            files = pathname;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("recent_files", files);
        PreferencesCompat.applyChanges(edit);
    }
}
