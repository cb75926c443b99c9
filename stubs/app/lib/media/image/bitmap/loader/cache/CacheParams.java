// Stands for the thumbnail loader's cache settings (outside library not served here): the memory
// cache gets the given fraction of the app's maximum heap.
package lib.media.image.bitmap.loader.cache;

import android.content.Context;

public class CacheParams {
    public final String name;
    private float fraction = 0.1f;

    public CacheParams(Context context, String name) {
        this.name = name;
    }

    public void setCacheSizeFraction(float fraction) {
        this.fraction = fraction;
    }

    /** The memory cache size in kilobytes. */
    public int getMemoryCacheSizeKb() {
        return Math.round(fraction * Runtime.getRuntime().maxMemory() / 1024);
    }
}
