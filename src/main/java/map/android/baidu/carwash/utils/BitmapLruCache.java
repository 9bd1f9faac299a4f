/*
 * Backs Volley's ImageLoader with an in-memory LruCache keyed by image URL. The limit is worked
 * out once, from the memory class the ActivityManager reports or otherwise the runtime's maximum
 * heap, and entries are charged their bitmap's byte count so the limit is in bytes rather than
 * entries.
 */
package map.android.baidu.carwash.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for the images Volley's ImageLoader fetches. It takes an eighth of the memory the
 * system grants the app and weighs each entry by its byte count.
 */
public class BitmapLruCache implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapLruCache(Context context) {
        cache = new LruCache<String, Bitmap>(cacheSize(context)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighs by bytes so the limit from cacheSize is a byte budget; one large photo
                // can push out many small icons.
                return value.getByteCount();
            }
        };
    }

    private static int cacheSize(Context context) {
        int memoryMb = 0;
        // Without a context or an ActivityManager the memory class stays 0 and the runtime's
        // maximum heap is used instead.
        ActivityManager am = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            memoryMb = am.getMemoryClass();
        }
        // A memory class of 64 gives 64 * 1024 * 1024 = 67108864 bytes, and bytes / 8 below gives
        // 8388608, an 8 MiB cache.
        long bytes = memoryMb > 0 ? memoryMb * 1024L * 1024L : Runtime.getRuntime().maxMemory();
        // Bounded below by 1 MiB and above by Integer.MAX_VALUE, which the LruCache int size
        // requires.
        return (int) Math.max(1024 * 1024, Math.min(Integer.MAX_VALUE, bytes / 8));
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        // LruCache rejects null keys and values, so such calls are dropped here instead of
        // throwing.
        if (url != null && bitmap != null) {
            cache.put(url, bitmap);
        }
    }
}
