/*
 * Checks the photo review screen under Robolectric, with native graphics so the JPEGs are really
 * encoded and decoded. photo() writes a red 64x48 JPEG to the app cache and can add an EXIF
 * orientation tag. review() launches ImageSaveActivity with that path in the "photo_path" extra.
 * shown() polls the image view until the loaded bitmap appears. The tests then check the shown
 * size, and that the keep and delete buttons each finish the activity with RESULT_OK, differing
 * only in the "bPhotoSaved" extra.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.media.ExifInterface;
import android.widget.ImageView;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo review screen: it shows the JPEG and answers Keep or Delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSaveActivityTest {

    /** A 64x48 JPEG with no EXIF data, or with the given orientation tag. */
    private static String photo(String orientation) throws Exception {
        // Every call writes to the same cache file name, so each new photo overwrites the previous
        // one.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The tag is added after compression and saveAttributes rewrites the file in place, so a
        // null orientation leaves a JPEG with no EXIF block.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file.getPath();
    }

    private static ImageSaveActivity review(String path) {
        Launcher.preparePhone();
        Intent intent = new Intent().putExtra("photo_path", path);
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(ImageSaveActivity.class, intent).setup().get();
    }

    /** Waits for the loading task to put the photo into the view. */
    private static Bitmap shown(ImageSaveActivity activity) throws Exception {
        ImageView view = activity.findViewById(R.id.iv_image_save);
        // Waits at most 100 rounds of 50 ms, about 5 s; the sleep gives the loading work time to
        // finish and the idle runs whatever it posted to the main looper.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no photo shown", view.getDrawable());
        // The cast expects the view to hold a BitmapDrawable; any other drawable fails the test
        // here.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void showsPhotoAndYesKeepsIt() throws Exception {
        ImageSaveActivity activity = review(photo(null));
        Bitmap bitmap = shown(activity);
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        activity.findViewById(R.id.bt_save_yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default is false, so a missing extra fails just as an explicit false would.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("bPhotoSaved", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noDropsPhoto() throws Exception {
        ImageSaveActivity activity = review(photo(null));
        activity.findViewById(R.id.bt_save_no).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default is true here, so the check passes only when the activity explicitly puts
        // false.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("bPhotoSaved", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoTurnedByItsOrientationTag() throws Exception {
        // "6" is ExifInterface's ORIENTATION_ROTATE_90 value, so the 64x48 photo must come out
        // turned to 48 wide and 64 high.
        Bitmap bitmap = shown(review(photo("6")));
        assertEquals(48, bitmap.getWidth());
        assertEquals(64, bitmap.getHeight());
    }
}
