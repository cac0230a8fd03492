/*
 * Counts its users through setInUse and recycles its bitmap only when that count and cacheLevel
 * are both zero or less, recyclable is set and the bitmap is still live.
 */
package com.dorvinex.common.util.a;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int inUseCount;
	private int cacheLevel;
    private boolean recyclable;
	
	private synchronized void recycleIfUnused() {
		if (inUseCount <= 0 && cacheLevel <= 0 && recyclable && hasLiveBitmap()) {
			getBitmap().recycle();
		}
	}
	
	private synchronized boolean hasLiveBitmap() {
		Bitmap bitmap = getBitmap();
		return (bitmap != null && !bitmap.isRecycled());
	}
    
	/**
	 * Each true call needs a matching false call. The recycle check runs after this lock is
	 * released and takes the lock again itself.
	 */
	public void setInUse(boolean inUse) {
        synchronized (this) {
			if(inUse) {
	            inUseCount++;	            
			} else { 
				inUseCount--;
			}
		}
		recycleIfUnused();
	}
}
