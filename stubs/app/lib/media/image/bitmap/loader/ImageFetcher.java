// Stands for the thumbnail loader (outside library not served here): finds the photo of a request
// by its MediaStore _id through the ContentResolver and decodes it downsampled to about the size
// given; the base ThumbLoader does the threading, rotation and caching.
package lib.media.image.bitmap.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import image.loader.core.display.thumb.ThumbLoader;
import image.loader.core.display.thumb.ThumbRequest;

import lib.media.image.bitmap.loader.cache.CacheParams;

public class ImageFetcher extends ThumbLoader {
    private final Context context;
    private final int imageSize;
    private final ContentResolver resolver;

    public ImageFetcher(Context context, int imageSize, ContentResolver resolver) {
        this.context = context;
        this.imageSize = imageSize;
        this.resolver = resolver;
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public void addImageCache(FragmentManager fragmentManager, CacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, params.getMemoryCacheSizeKb())) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    @Override
    protected Bitmap decode(ThumbRequest request) {
        String path = null;
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + "=?",
                new String[]{request.key}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= imageSize && options.outHeight / (sample * 2) >= imageSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
