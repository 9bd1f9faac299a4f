/*
 * A single process-wide holder, via the one-constant enum, of a Volley request queue and an image
 * loader that is built on demand. init must run first; before that, addRequest silently drops
 * requests and getImageLoader returns null.
 */
package map.android.baidu.carwash.request;

import android.content.Context;

import map.android.baidu.carwash.utils.BitmapLruCache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public enum RequestManager {
	INSTANCE;

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	public void init(Context context) {
		if (requestQueue == null) {
			// Uses the application context so the long-lived queue does not hold on to an
			// activity.
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
	}

	public ImageLoader getImageLoader(Context context) {
		// The loader is built once, and only after the queue exists, with an LRU bitmap cache.
		if (requestQueue != null && imageLoader == null) {
			imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(context));
		}
		return imageLoader;
	}

	public <T> void addRequest(Request<T> request) {
		if (requestQueue != null) {
			requestQueue.add(request);
		}
	}
}
