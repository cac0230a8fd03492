/*
 * Caches typefaces by asset file name for the whole process.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads piece fonts from assets; each font file is read once and kept.
 */
public class FontLoader {
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(Context context, String fontFile) {
        // Locking around the get-then-put keeps two threads from both creating the same font; the
        // first caller's context supplies the assets.
        synchronized (cache) {
            Typeface typeface = cache.get(fontFile);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), fontFile);
                cache.put(fontFile, typeface);
            }
            return typeface;
        }
    }
}
