/*
 * Holds drawables in memory under string keys in an LRU cache. RecyclingBitmapDrawable entries are
 * marked in use when stored, so they do not recycle their bitmaps while they are cached.
 */
package com.dorvinex.common.util.a;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

public class DrawableCache {
	private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

	/**
	 * With the default entry size of 1, the cache holds up to 16 entries and evicts the least
	 * recently used one first.
	 */
	private LruCache<String, BitmapDrawable> memoryCache = new LruCache<>(16);
	
	public BitmapDrawable get(String key) { 
		return memoryCache != null ? memoryCache.get(key) : null;
	}
	
	public void put(String key, BitmapDrawable newImageDrawable) {	
		// Null keys or drawables are dropped here because LruCache rejects them.
		if(key != null && newImageDrawable != null && memoryCache != null) {
			if (RecyclingBitmapDrawable.class.isInstance(newImageDrawable)) {				
				((RecyclingBitmapDrawable)newImageDrawable).setInUse(true);
			}
			memoryCache.put(key, newImageDrawable);
		}
	}
}
