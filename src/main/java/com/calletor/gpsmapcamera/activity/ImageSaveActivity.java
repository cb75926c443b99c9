/*
 * Shows a captured photo full screen and asks the user whether to keep it. The answer goes back to
 * the caller as the boolean extra "bPhotoSaved", with RESULT_OK in every case. onCreate reads the
 * photo path from the launching intent and then wires the views. The image is loaded on the first
 * pre-draw pass, once the layout has a size, by an AsyncTask that decodes a downsampled,
 * EXIF-rotated bitmap off the main thread. The task holds the activity and image view only weakly
 * and drops its result if the activity is finishing, and onDestroy recycles the displayed bitmap.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calletor.gpsmapcamera.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageSaveActivity extends Activity {
    LinearLayout fullWindowLayout;
    ImageView imageView;
    Button saveYesButton;
    Button saveNoButton;
    /**
     * Filled by loadPhotoPath from the "photo_path" extra; it must be set before the first
     * pre-draw pass, because the listener reads it then.
     */
    String photoPath = "";
    /**
     * Guard flag: onPreDraw fires before every frame, so without it a new decode task would start
     * on each redraw.
     */
    Boolean imageLoaded = false;


    /**
     * Initialize the views and the buttons.
     */
    private void initViews() {
        fullWindowLayout = (LinearLayout) findViewById(R.id.ll_full_window);
        imageView = (ImageView) findViewById(R.id.iv_image_save);
        saveYesButton = (Button) findViewById(R.id.bt_save_yes);
        saveNoButton = (Button) findViewById(R.id.bt_save_no);

        // Pre-draw runs after layout, so imageView already has its real width and height when
        // ImageLoadTask captures them; starting the load directly in onCreate would capture 0 by
        // 0. The listener is never removed, so it keeps firing but does nothing after the first
        // pass, and returning true lets each frame draw.
        fullWindowLayout.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // here you can now get the size of parent layout
                        if (!imageLoaded) {
                            loadImage(photoPath, imageView);
                            imageLoaded = true;
                        }
                        return true;
                    }
                });

        saveYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons and the back key return RESULT_OK, so only the extra's value tells
                // keep (true) from discard (false).
                Intent result = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("bPhotoSaved", true);
                result.putExtras(bundle);
                setResult(RESULT_OK, result);
                finish();

            }
        });

        saveNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("bPhotoSaved", false);
                result.putExtras(bundle);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Give a path to load the Image view,
     * @param imgPath
     * @param imgView
     */
    public void loadImage(String imgPath, ImageView imgView) {
        // Each call starts a new task. The view's current size is read in the task constructor, on
        // the calling thread.
        new ImageLoadTask(this, imgView).execute(imgPath);
    }

    /**
     * Load the photo path file from intent to Activity
     */
    void loadPhotoPath() {
        // onCreate calls this before initViews, so the path is in place before the pre-draw
        // listener can use it.
        photoPath = getIntent().getExtras().getString("photo_path");
    }

    @Override
    public void onBackPressed() {
        // on back pressed
        Intent result = new Intent();
        // The back key counts as declining the save, the same as the No button.
        Bundle bundle = new Bundle();
        bundle.putBoolean("bPhotoSaved", false);
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Remove notification bar, device down status as well
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_save);
        // The order is required: the path is read first, then the views are wired, and their
        // pre-draw listener depends on that path.
        loadPhotoPath();
        initViews();
        onSetupComplete();
    }

    @Override
    protected void onDestroy() {
        // Recycling frees the decoded bitmap's pixel memory at once instead of waiting for garbage
        // collection; the view won't draw it again because the activity is being destroyed.
        Drawable drawable = ((ImageView) findViewById(R.id.iv_image_save)).getDrawable();
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // Called at the end of onCreate; does nothing here.
    void onSetupComplete() {

    }


    //============================================================================================
    // Helper function
    //============================================================================================
    public static Bitmap decodeRotatedBitmap(String photoPathName, int width, int height) {
        int rotate = 0;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass with inJustDecodeBounds fills only outWidth and outHeight and allocates
        // no pixels, so the sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPathName, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);

        try {
            // The orientation tags ROTATE_90, ROTATE_180 and ROTATE_270 map to 90, 180 and 270
            // degrees; any other value leaves rotate at 0. If reading the tags throws an
            // IOException, it is logged and the photo is shown unrotated.
            ExifInterface exif = new ExifInterface(photoPathName);
            String orientString = exif.getAttribute("Orientation");
            if (Integer.valueOf(orientString) != ExifInterface.ORIENTATION_NORMAL) {
                if (Integer.valueOf(orientString) == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
                else if (Integer.valueOf(orientString) == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
                else if (Integer.valueOf(orientString) == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        options.inJustDecodeBounds = false;
        // The second pass decodes pixels at 1/inSampleSize along each side. It yields null if the
        // file can't be decoded, and that null passes straight back to the caller.
        Bitmap photoScaled = BitmapFactory.decodeFile(photoPathName, options);
        if (photoScaled != null && rotate > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // createBitmap with the rotation matrix makes a new bitmap whose width and height swap
            // for 90 and 270 degrees; filter=true smooths the resample.
            photoScaled = Bitmap.createBitmap(photoScaled, 0, 0, photoScaled.getWidth(), photoScaled.getHeight(), matrix, true);
        }

        return photoScaled;
    }


    /**
     * Picks a power-of-two downsample factor from the source pixel count alone. Example: a
     * 4000x3000 photo has 12,000,000 pixels, which is above 8388608 but not above 33554432, so the
     * factor is 8 and the decode comes out at 500x375. Images of 524288 pixels or fewer decode at
     * full size (factor 1).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        if (width * height > 33554432) {
            inSampleSize = 16;
        } else if (width * height > 8388608) {
            inSampleSize = 8;
        } else if (width * height > 2097152) {
            inSampleSize =4;
        } else if (width * height > 524288) {
            inSampleSize = 2;
        }

        return inSampleSize;
    }

    //============================================================================================
    // Inner class and interface
    //============================================================================================

    /**
     * Async class to load the image by a given path
     */
    private static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak references keep a task that is still running from holding a closed activity and its
         * views in memory.
         */
        private WeakReference<ImageSaveActivity> activityRef;
        private final WeakReference<ImageView> imageViewRef;
        private String currentPath = "";
        int viewWidth = 0;
        int viewHeight = 0;

        private ImageLoadTask(ImageSaveActivity activity, ImageView imageView) {
            activityRef = new WeakReference<ImageSaveActivity>(activity);
            imageViewRef = new WeakReference<ImageView>(imageView);
            // The size is captured on the creating thread because views must not be touched from
            // doInBackground; here that thread is the pre-draw callback, after layout.
            viewWidth = imageView.getWidth();
            viewHeight = imageView.getHeight();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            ImageSaveActivity activity = activityRef.get();
            // Skips decoding altogether when the activity is gone or already closing.
            if (activity == null || activity.isFinishing()) return null;
            currentPath = params[0];
            return decodeRotatedBitmap(currentPath, viewWidth, viewHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            final ImageSaveActivity activity = activityRef.get();
            // A result that arrives after the activity started finishing is dropped, and a null
            // bitmap leaves the view empty.
            if (activity == null || activity.isFinishing()) return;
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {

                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
