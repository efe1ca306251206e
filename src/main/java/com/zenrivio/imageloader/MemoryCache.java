package com.zenrivio.imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps decoded by ImageLoader, keyed by file path or URL. Once the cache passes an eighth of
 * the heap, the least recently used bitmaps are dropped. Putting null removes the key.
 */
public class MemoryCache {
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (bitmap == null) {
			cache.remove(key);
		} else {
			cache.put(key, bitmap);
		}
	}

	public void clear() {
		cache.evictAll();
	}
}
