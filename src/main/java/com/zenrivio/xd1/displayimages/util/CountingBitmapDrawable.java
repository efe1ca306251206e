package com.zenrivio.xd1.displayimages.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.zenrivio.logging.LogRouter;

/**
 * Keeps two separate counts, one for being shown and one for being held in a cache. The bitmap is
 * recycled once both counts are zero.
 */
public class CountingBitmapDrawable extends BitmapDrawable {
	private int cacheCount = 0;
	private int useCount = 0;
	private boolean wasRetained;

	public CountingBitmapDrawable(final Resources resources, final Bitmap bitmap) {
		super(resources, bitmap);
	}

	/**
	 * checks if Bitmap not is used and not cached and retained, recycles Bitmap
	 */
	private synchronized void recycleIfUnused() {
		// A drawable that was never marked in use is never recycled here, even after it leaves the
		// cache. An absent or already recycled bitmap is left untouched.
		if (cacheCount > 0 || useCount > 0 || !wasRetained || !isBitmapValid()) {
			return;
		}

		LogRouter.debug("CountingBitmapDrawable", "No longer being used or cached so recycling. " + toString());
		getBitmap().recycle();
	}

	private synchronized boolean isBitmapValid() {
		final Bitmap bitmap = getBitmap();
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		return true;
	}

	/**
	 * increases or decreases reference counter for Bitmap in use
	 *
	 * @param isInUse
	 *            true for increase
	 */
	public void setInUse(final boolean isInUse) {
		synchronized (this) {
			if (isInUse) {
				useCount++;
				wasRetained = true;
			} else {
				useCount--;
			}
		}
		// Checked after the count changes, so releasing the last reference recycles the bitmap
		// right away.
		recycleIfUnused();
	}

	/**
	 * increases or decreases reference counter for Bitmap in Cache
	 *
	 * @param isInCache
	 *            true for increase
	 */
	public void setCached(final boolean isInCache) {
		synchronized (this) {
			if (isInCache) {
				cacheCount++;
			} else {
				cacheCount--;
			}
		}
		recycleIfUnused();
	}

}
