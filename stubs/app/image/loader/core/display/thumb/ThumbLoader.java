// Stands for the thumbnail loader's base type (outside library not served here): load() shows the
// loading image, decodes the thumbnail off the main thread, turns it by the request's rotation,
// keeps it in the memory cache and puts it into the ImageView, unless the view was reused meanwhile.
package image.loader.core.display.thumb;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class ThumbLoader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "thumb-loader");
            t.setDaemon(true);
            return t;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected LruCache<String, Bitmap> memoryCache;
    protected Bitmap loadingBitmap;

    /** Decodes the request's picture, downsampled, on a background thread; null when it cannot. */
    protected abstract Bitmap decode(ThumbRequest request);

    public void load(final ThumbRequest request, final ImageView imageView) {
        final String cacheKey = request.key + "@" + request.rotation;
        imageView.setTag(cacheKey);
        Bitmap cached = memoryCache == null ? null : memoryCache.get(cacheKey);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(loadingBitmap);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(request);
                int degrees = request.rotation == null ? 0 : Integer.parseInt(request.rotation);
                if (bitmap != null && degrees % 360 != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                if (bitmap == null) {
                    return;
                }
                if (memoryCache != null) {
                    memoryCache.put(cacheKey, bitmap);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cacheKey.equals(imageView.getTag())) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }
}
