package com.zenrivio.xd1.displayimages.util;

import android.content.Context;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory cache of decoded grid thumbnails, keyed by cache file name. There is one cache per
 * CacheParams unique name, so adapters that name the same cache share it. Once the cache passes
 * its size, the least recently used bitmaps are dropped.
 */
public class ImageCache {
	private static final Map<String, ImageCache> instances = new HashMap<String, ImageCache>();
	private final LruCache<String, CountingBitmapDrawable> memoryCache;

	/**
	 * Settings of one cache: its unique name and its memory size in bytes (5 MB unless set).
	 */
	public static class CacheParams {
		private final String uniqueName;
		private int memCacheSize = 5 * 1024 * 1024;

		public CacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
		}

		/**
		 * Sizes the memory cache as a fraction of the heap; 0.25f gives a quarter.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
		}
	}

	private ImageCache(CacheParams params) {
		memoryCache = new LruCache<String, CountingBitmapDrawable>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, CountingBitmapDrawable value) {
				return value.getBitmap().getByteCount();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					CountingBitmapDrawable oldValue, CountingBitmapDrawable newValue) {
				oldValue.setCached(false);
			}
		};
	}

	/**
	 * The cache of params' unique name; the first call for a name creates it with these params.
	 */
	public static synchronized ImageCache getInstance(Context context, CacheParams params) {
		ImageCache cache = instances.get(params.uniqueName);
		if (cache == null) {
			cache = new ImageCache(params);
			instances.put(params.uniqueName, cache);
		}
		return cache;
	}

	CountingBitmapDrawable get(String key) {
		return memoryCache.get(key);
	}

	void put(String key, CountingBitmapDrawable drawable) {
		drawable.setCached(true);
		memoryCache.put(key, drawable);
	}

	public void removeFromCache(String key) {
		memoryCache.remove(key);
	}

	void clear() {
		memoryCache.evictAll();
	}
}
