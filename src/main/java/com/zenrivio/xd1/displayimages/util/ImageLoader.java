package com.zenrivio.xd1.displayimages.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zenrivio.concurrent.ThreadPools;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads grid thumbnails from local files into ImageViews. A cached bitmap is shown at once;
 * otherwise the loading image is shown and the file is decoded on the pool, cached under its key
 * and shown if the view still asks for that key. A frame drawable, when given, is drawn over the
 * bitmap. Work waits while setPauseWork(true) and is dropped while setExitTasksEarly(true).
 */
public class ImageLoader {
	private final Resources resources;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The key each view was last asked to show; weak keys let recycled views go.
	 */
	private final Map<ImageView, String> viewKeys = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Object pauseLock = new Object();
	private ImageCache imageCache;
	private int loadingImage;
	private boolean pauseWork = false;
	private volatile boolean exitTasksEarly = false;

	public ImageLoader(Context context) {
		resources = context.getResources();
	}

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void addImageCache(Context context, ImageCache.CacheParams cacheParams) {
		imageCache = ImageCache.getInstance(context, cacheParams);
	}

	public void loadImage(final String path, final String key, final Drawable frame,
			final ImageView imageView) {
		viewKeys.put(imageView, key);
		CountingBitmapDrawable cached = (imageCache != null) ? imageCache.get(key) : null;
		if (cached != null) {
			setImage(imageView, cached, frame);
			return;
		}
		imageView.setImageResource(loadingImage);
		ThreadPools.executeBackground(new Runnable() {
			@Override
			public void run() {
				synchronized (pauseLock) {
					while (pauseWork && !exitTasksEarly) {
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (exitTasksEarly || !key.equals(viewKeys.get(imageView))) {
					return;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap == null) {
					return;
				}
				final CountingBitmapDrawable drawable = new CountingBitmapDrawable(resources, bitmap);
				if (imageCache != null) {
					imageCache.put(key, drawable);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!exitTasksEarly && key.equals(viewKeys.get(imageView))) {
							setImage(imageView, drawable, frame);
						}
					}
				});
			}
		});
	}

	private void setImage(ImageView imageView, Drawable drawable, Drawable frame) {
		if (frame == null) {
			imageView.setImageDrawable(drawable);
		} else {
			imageView.setImageDrawable(new LayerDrawable(new Drawable[] { drawable, frame }));
		}
	}

	public void setPauseWork(boolean pause) {
		synchronized (pauseLock) {
			pauseWork = pause;
			pauseLock.notifyAll();
		}
	}

	public void setExitTasksEarly(boolean exit) {
		synchronized (pauseLock) {
			exitTasksEarly = exit;
			pauseLock.notifyAll();
		}
	}

	public void clearCache() {
		if (imageCache != null) {
			imageCache.clear();
		}
	}

	/**
	 * The cache lives in memory only, so nothing is written out; the screens call this when they
	 * pause.
	 */
	public void flushCache() {
	}
}
