/*
 * Shows images fetched through ContentManager's request queue in ImageViews, keeping decoded
 * bitmaps in an LRU cache keyed by the URL as given. A cached URL is set on the view at once;
 * otherwise an ImageRequest fetches the resolved URL and its success callback fills both the cache
 * and the view.
 */
package com.alvovan.lib.managers;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.alvovan.lib.server.ConnectionManager;

/**
 * Loads server images into views, keeping them in a memory cache by URL.
 */
public class ImageManager
{
	private static final ImageManager sInstance = new ImageManager();
	/**
	 * The limit is counted in bitmap bytes through sizeOf, 4 MiB in all, so one 1000x1000
	 * ARGB_8888 bitmap (4,000,000 bytes) nearly fills it.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(4 * 1024 * 1024)
	{
		@Override
		protected int sizeOf(String key, Bitmap value)
		{
			return value.getByteCount();
		}
	};

	public static ImageManager getInstance()
	{
		return sInstance;
	}

	/**
	 * A failed load leaves the view's image as it was.
	 */
	public void loadImageWithMemoryCache(final String url, final ImageView imageView)
	{
		if (TextUtils.isEmpty(url))
		{
			return;
		}
		Bitmap cached = mCache.get(url);
		if (cached != null)
		{
			imageView.setImageBitmap(cached);
			return;
		}
		ContentManager.getInstance().add(new ImageRequest(ConnectionManager.resolveUrl(url), new Response.Listener<Bitmap>()
		{
			@Override
			public void onResponse(Bitmap bitmap)
			{
				mCache.put(url, bitmap);
				imageView.setImageBitmap(bitmap);
			}
		}, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
			}
		}));
	}
}
