/*
 * Drives MainActivity's camera screen under Robolectric with a fixed location fix, presses the
 * capture and toolbar buttons, and checks the JPEG files written to the save folder and the
 * screens started from it. Each test first stores its settings in the app's shared preferences,
 * then calls start, which builds the activity, empties its save folder and waits for the fix.
 * press clicks capture and returns the folder's files sorted by name. The PhoneCamera and
 * PhoneSurfaceView shadows are installed for every test, and difference compares two decoded
 * pictures to find where the stamp strip was drawn.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.support.media.ExifInterface;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.phone.PhoneCamera;
import com.calletor.gpsmapcamera.phone.PhoneSurfaceView;
import com.calletor.gpsmapcamera.phone.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taking photos with a GPS fix, and the screens the camera screen opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {PhoneCamera.class, PhoneSurfaceView.class})
public class MainActivityCaptureTest {
    // The position handed to the phone before every test; the EXIF and file-name checks compare
    // against these values within 1e-5 degrees.
    static final double LAT = 48.8584, LON = 2.2945;

    // Kept in a field so close can tear the activity down after each test; it stays null until
    // start runs.
    ActivityController<MainActivity> controller;
    MainActivity activity;

    // Runs before any activity is built, so the prepared phone already has this position when
    // MainActivity first asks for it.
    @Before
    public void phone() throws Exception {
        Launcher.preparePhone();
        Launcher.givePosition(LAT, LON);
        // The user's file-name format: the cumulative number, then date and time.
        RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", 0).edit()
                .putBoolean("ffn_cumulative_cb", true).commit();
    }

    // The null check covers a test that fails before start built the activity; otherwise the
    // activity is paused, stopped and destroyed in lifecycle order.
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    // The gpsPictureSave value is committed before buildActivity so the activity sees it when
    // created. In these tests "0" leaves two files per press, and "2" leaves one.
    void start(String gpsPictureSave) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", 0).edit()
                .putString("gpsPictureSave", gpsPictureSave).commit();
        // setup() takes the activity through create, start and resume, so its views and
        // storagePaths are ready when the next line reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the pictures folder is the phone's, kept from earlier runs: start from an empty one
        for (File old : new File(activity.storagePaths.getSaveDir()).listFiles())
            old.delete();
        // Polls at most 150 rounds of Launcher.run(100) until the provider has a location. It does
        // not fail on its own if none arrives; the later EXIF and name assertions would then fail.
        for (int i = 0; i < 150 && activity.locationProvider.results.location == null; i++)
            Launcher.run(100);
    }

    // Clicks capture, lets 300 run for the save to finish, then lists the save folder. Sorting
    // File objects orders them by path, so "…___.jpg" comes before "…___map.jpg" because '.' sorts
    // before 'm'. That puts the original at index 0 and its stamped copy at index 1.
    File[] press() throws Exception {
        activity.findViewById(R.id.btn_capture).performClick();
        Launcher.run(300);
        File[] files = new File(activity.storagePaths.getSaveDir()).listFiles();
        Arrays.sort(files);
        return files;
    }

    /** Mean difference of the two pictures' pixels in the columns from x0 to x1 (fractions of the width). */
    static double difference(Bitmap a, Bitmap b, double x0, double x1) {
        // sum adds the three channel differences of each sampled pixel, so a single sample ranges
        // from 0 to 765; n counts the samples.
        long sum = 0, n = 0;
        // Samples every fourth column and row. For a 1000-pixel-wide picture with x0 = 0.8 and x1
        // = 1, x runs 800, 804, … 996. Both bitmaps must be at least as large as a, or getPixel
        // throws.
        for (int x = (int) (a.getWidth() * x0); x < a.getWidth() * x1; x += 4)
            for (int y = 0; y < a.getHeight(); y += 4, n++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        // If the column range is empty, n is 0 and the result is 0/0.0 = NaN. Both the > and <
        // comparisons in the tests then return false.
        return sum / (double) n;
    }

    // One press must leave an unstamped original and a stamped copy whose name, pixels and EXIF
    // follow from the fix and the naming preferences.
    @Test
    public void onePressWritesStampedAndOriginalNamedByTheFormatWithTheFix() throws Exception {
        start("0");
        File[] files = press();
        // With gpsPictureSave "0", both the original and the stamped copy are written.
        assertEquals(2, files.length);
        File original = files[0], stamped = files[1];
        // With the cumulative box ticked in phone(), the name begins with the counter 00001. The
        // date-and-time part between the separators is not checked, only the ending "___.jpg".
        assertTrue(original.getName(), original.getName().startsWith("00001___") && original.getName().endsWith("___.jpg"));
        // The stamped copy's name is the original's with "map" inserted before the extension.
        assertEquals(original.getName().replace(".jpg", "map.jpg"), stamped.getName());

        Bitmap plain = BitmapFactory.decodeFile(original.getPath());
        Bitmap withStamp = BitmapFactory.decodeFile(stamped.getPath());
        // the strip lies along the edge that is the bottom once the picture is turned per its orientation tag
        assertTrue(difference(plain, withStamp, 0.8, 1) > 30);
        // The left half must be almost unchanged (mean below 5), so the stamp is confined to the
        // right-hand columns.
        assertTrue(difference(plain, withStamp, 0, 0.5) < 5);

        ExifInterface exif = new ExifInterface(stamped.getPath());
        double[] latLong = exif.getLatLong();
        // getLatLong returns {latitude, longitude} read from the stamped copy's GPS tags.
        assertEquals(LAT, latLong[0], 1e-5);
        assertEquals(LON, latLong[1], 1e-5);
        // ORIENTATION_ROTATE_90 turns the right-hand columns into the bottom edge, which matches
        // where the strip was found above.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // the camera's own tags are kept on the re-encoded stamped copy
        ExifInterface camera = new ExifInterface(original.getPath());
        // Make, ISO and capture time must match, tag by tag, between the camera's original and the
        // stamped copy; the tag name is the assertion message.
        for (String tag : new String[]{ExifInterface.TAG_MAKE, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_DATETIME})
            assertEquals(tag, camera.getAttribute(tag), exif.getAttribute(tag));

        // A second press adds a second pair, making four files, and the counter advances to 00002.
        files = press();
        assertEquals(4, files.length);
        assertTrue(files[2].getName(), files[2].getName().startsWith("00002___"));
        // After photos 00001 and 00002, the stored counter holds "3", the number the next photo
        // will take.
        assertEquals("3", RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", 0)
                .getString("ffn_cumulative_et", null));
    }

    /** A selfie held upright: the stamp along the edge that the orientation tag turns to the bottom. */
    @Test
    public void frontCameraPhotoIsTaggedToStandUprightWithTheStampAtItsBottom() throws Exception {
        // cameraChoice must be saved before start, because the activity reads it when it opens the
        // camera.
        RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", 0).edit()
                .putString("cameraChoice", "1").commit();
        start("0");
        File[] files = press();
        Bitmap plain = BitmapFactory.decodeFile(files[0].getPath());
        Bitmap withStamp = BitmapFactory.decodeFile(files[1].getPath());
        // For this camera the stamped copy is tagged ROTATE_270, so the bottom edge is the
        // left-hand columns.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, new ExifInterface(files[1].getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The strip must change the left fifth (mean above 30) and leave the right half almost
        // untouched.
        assertTrue(difference(plain, withStamp, 0, 0.2) > 30);
        assertTrue(difference(plain, withStamp, 0.5, 1) < 5);
    }

    /** Two presses under one name, with the cumulative number emptied and unticked: two distinct pairs of photos. */
    @Test
    public void photosNeverReplaceEachOtherAndAnEmptiedNumberStillCaptures() throws Exception {
        // Unticks and empties the counter, turns off the date and time, and turns on a custom text
        // "TRIP". Every name then reduces to "TRIP___", so a clash is unavoidable.
        RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", 0).edit()
                .putBoolean("ffn_cumulative_cb", false).putString("ffn_cumulative_et", "").putBoolean("ffn_datetime_cb", false)
                .putBoolean("ffn_custom1_cb", true).putString("ffn_custom1_et", "TRIP").commit();
        start("0");
        press();
        File[] files = press();
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getName();
        // The second pair gets "2" before its suffix instead of overwriting the first pair. In
        // sorted order '.' < '2' < 'm', which gives TRIP___.jpg, TRIP___2.jpg, TRIP___2map.jpg,
        // TRIP___map.jpg.
        assertEquals("[TRIP___.jpg, TRIP___2.jpg, TRIP___2map.jpg, TRIP___map.jpg]", Arrays.toString(names));
    }

    @Test
    public void reviewAnsweredNoDeletesThePhotos() throws Exception {
        start("0");
        File[] files = press();
        // The press starts ImageSaveActivity for result, passing the stamped copy's path as
        // photo_path.
        Intent review = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageSaveActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(files[1].getPath(), review.getStringExtra("photo_path"));
        // Answering OK with bPhotoSaved false must delete both files of the pair, leaving the
        // folder empty.
        shadowOf(activity).receiveResult(review, Activity.RESULT_OK, new Intent().putExtra("bPhotoSaved", false));
        assertEquals(0, new File(activity.storagePaths.getSaveDir()).listFiles().length);
    }

    @Test
    public void countdownDelaysThePicture() throws Exception {
        // Sets a three-unit countdown; together with "2" (one file per press) it lets the test
        // count single files over time.
        RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", 0).edit()
                .putString("countDownTimer", "3").commit();
        // Each call to Launcher.run below advances the countdown; the photo must appear after the
        // second 1500.
        start("2");
        // Nothing is saved during press's own run of 300.
        assertEquals(0, press().length);
        Launcher.run(1500);
        // At 1800 after the click there is still no file.
        assertEquals(0, new File(activity.storagePaths.getSaveDir()).listFiles().length);
        Launcher.run(1500);
        // By 3300 after the click, exactly one file exists.
        assertEquals(1, new File(activity.storagePaths.getSaveDir()).listFiles().length);
    }

    @Test
    public void folderPickedInFolderSelectReceivesTheNextPhoto() throws Exception {
        start("2");
        // The save-folder button starts FolderSelectActivity for result, passing the current save
        // folder as folder_path.
        activity.findViewById(R.id.btn_save_folder).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FolderSelectActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(activity.storagePaths.getSaveDir(), pick.getStringExtra("folder_path"));

        File trip = new File(Environment.getExternalStorageDirectory(), "Trip");
        trip.mkdirs();
        // Returning a folder_path in an OK result switches the save folder, so the next photo
        // lands in Trip and not in the folder start emptied.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("folder_path", trip.getPath()));
        press();
        assertEquals(1, trip.listFiles().length);
    }

    @Test
    public void galleryButtonOpensThePhotoViewerOnTheSaveFolder() throws Exception {
        start("0");
        // The gallery button starts PhotoViewerActivity (not for result) on the save folder.
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(activity.storagePaths.getSaveDir(), viewer.getStringExtra("folder_path"));
    }

    /** The format screen also previews the place of the fix, which "Original only" photos keep in their names. */
    @Test
    public void fileNamingButtonOpensTheFormatScreenAndTheNextPhotoIsNamedByIt() throws Exception {
        // Address and latitude/longitude are ticked in the name format before start, so the
        // preview and the next photo's name can include them.
        RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", 0).edit()
                .putBoolean("ffn_address_cb", true).putBoolean("ffn_latlng_cb", true).commit();
        start("0");
        // Waits up to 100 rounds for the reverse-geocoded address, which the preview and file name
        // need.
        for (int i = 0; i < 100 && activity.locationProvider.results.address == null; i++)
            Launcher.run(100);
        activity.findViewById(R.id.btn_file_naming).performClick();
        Intent naming = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileNamingActivity.class.getName(), naming.getComponent().getClassName());
        // Pauses the camera screen, as a real switch to another screen would, before the format
        // screen is built on the intent it was given.
        controller.pause();

        ActivityController<FileNamingActivity> screen = Robolectric.buildActivity(FileNamingActivity.class, naming).setup();
        String preview = ((TextView) screen.get().findViewById(R.id.tv_filename_preview)).getText().toString();
        // The preview must already show the country and city joined by "__" and the fix's latitude
        // and longitude joined by "_".
        assertTrue(preview, preview.contains("France__Paris") && preview.contains("48.8584_2.2945"));
        // Ticks the first custom field, types "TRIP", confirms it with the Done action, then
        // leaves with back.
        screen.get().findViewById(R.id.ffn_custom1_cb).performClick();
        EditText custom = screen.get().findViewById(R.id.ffn_custom1_et);
        custom.setText("TRIP");
        custom.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.get().onBackPressed();
        screen.pause().stop().destroy();

        // Returns RESULT_CANCELED with no data, yet the next photo still carries "TRIP". The
        // camera screen therefore reads the format from the saved preferences, not from the
        // result.
        shadowOf(activity).receiveResult(naming, Activity.RESULT_CANCELED, null);
        controller.resume();
        // Switches "Pictures to save" to "Original only" through the settings dialog, so a press
        // leaves a single file.
        MainActivityCameraTest.chooseAndClose(activity, "Pictures to save", "Original only");
        File[] files = press();
        assertEquals(1, files.length);
        // The custom text comes first, then the counter 00001, and the address stays in the name.
        assertTrue(files[0].getName(), files[0].getName().startsWith("TRIP___00001___") && files[0].getName().contains("France__Paris"));
    }

    /** A point picked on the location editor's cross replaces the fix in the next photo's tags and name. */
    @Test
    public void editPoiButtonOpensTheLocationEditorAndItsPointIsUsedForThePhotos() throws Exception {
        // Only the address is ticked, so the name check below depends on the point picked in the
        // editor and not on the fix.
        RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", 0).edit()
                .putBoolean("ffn_address_cb", true).commit();
        start("0");
        activity.findViewById(R.id.btn_edit_poi).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditPoiActivity.class.getName(), edit.getComponent().getClassName());
        controller.pause();

        // Declared final so the waitFor lambda below can read its fields.
        final EditPoiActivity screen = Robolectric.buildActivity(EditPoiActivity.class, edit).setup().get();
        Launcher.run(100);
        // Switches the editor to picking by cross, then types coordinates into the latitude and
        // longitude fields and presses Done on the longitude field.
        screen.findViewById(R.id.rb_select_pin_cross).performClick();
        EditPoiActivityTest.type(screen, R.id.et_info_Latitude, "40.726767");
        EditPoiActivityTest.type(screen, R.id.et_info_Longitude, "-74.077549");
        EditPoiActivityTest.pressDone(screen, R.id.et_info_Longitude);
        // Waits until the editor's reverse lookup fills its second line with the locality.
        EditPoiActivityTest.waitFor(() -> "Jersey City".equals(EditPoiActivityTest.text(screen, R.id.et_info_line2)));
        View confirm = screen.findViewById(R.id.btn_title_confirm);
        // The confirm button is pressed by a touch down followed by a touch up at (5, 5), not by
        // performClick.
        EditPoiActivityTest.touch(confirm, MotionEvent.ACTION_DOWN, 5, 5);
        EditPoiActivityTest.touch(confirm, MotionEvent.ACTION_UP, 5, 5);

        // Hands the editor's own result code and intent back to the camera screen, then resumes
        // the camera screen as a real return would.
        shadowOf(activity).receiveResult(edit, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        // Polls up to 100 rounds until the address is Jersey City and the weather settings have
        // arrived. Both come from the confirmed point rather than the fix.
        for (int i = 0; i < 100 && (activity.locationProvider.results.address == null
                || !"Jersey City".equals(activity.locationProvider.results.address.getLocality()) || activity.locationProvider.results.settings == null); i++)
            Launcher.run(100);
        // the live stamp holds the confirmed point's address and weather
        assertEquals("Jersey City", activity.locationProvider.results.address.getLocality());
        // Both temperatures are rounded, so only the whole-degree value from WeatherServer for
        // that latitude has to match.
        assertEquals(Math.round(WeatherServer.temperature(40.726767)), Math.round(Double.parseDouble(activity.locationProvider.results.settings.temperature)));
        File[] files = press();
        assertEquals(2, files.length);
        // The original's name carries country, state, city and neighbourhood of the picked point,
        // joined by "__".
        assertTrue(files[0].getName(), files[0].getName().contains("___United States__New Jersey__Jersey City__Journal Square"));
        double[] latLong = new ExifInterface(files[0].getPath()).getLatLong();
        // The GPS tags hold the picked point, not LAT and LON.
        assertEquals(40.726767, latLong[0], 1e-5);
        assertEquals(-74.077549, latLong[1], 1e-5);
    }

    /** Photo viewer set to an outside viewer, editor or "ask": the gallery button hands the last photo to other apps. */
    @Test
    public void galleryButtonHandsTheLastPhotoToTheOutsideViewerOrEditorChosen() throws Exception {
        // The same photo is reused for all three viewer choices; only its size is checked against
        // what each intent points at.
        start("1");
        File photo = press()[0];
        // Each row is: setting label, expected action of the started intent, expected action of
        // the intent that carries the photo. Only "Ask every time" wraps the photo's intent in a
        // chooser.
        String[][] choices = {{"External viewer", Intent.ACTION_VIEW, Intent.ACTION_VIEW},
                {"External editor", Intent.ACTION_EDIT, Intent.ACTION_EDIT}, {"Ask every time", Intent.ACTION_CHOOSER, Intent.ACTION_VIEW}};
        for (String[] choice : choices) {
            // Changes the "Photo viewer" setting through the settings dialog helper from
            // MainActivityCameraTest before each gallery press.
            MainActivityCameraTest.chooseAndClose(activity, "Photo viewer", choice[0]);

            activity.findViewById(R.id.btn_gallery).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(choice[0], choice[1], started.getAction());
            // For a chooser, the VIEW intent with the photo is its EXTRA_INTENT; otherwise the
            // started intent carries the photo itself.
            Intent view = choice[1].equals(Intent.ACTION_CHOOSER) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
            assertEquals(choice[0], choice[2], view.getAction());
            assertEquals("image/jpeg", view.getType());
            // Other apps can open the content URI only with the read grant flag set.
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Opening the URI through the content resolver and comparing its size with the file's
            // length shows the URI points at the pressed photo.
            ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(view.getData(), "r");
            assertEquals(photo.length(), file.getStatSize());
            file.close();
        }
    }

    @Test
    public void rateAndAppsButtonsOpenTheirScreensAndTheRatingIsReadBack() throws Exception {
        start("0");
        // The more-apps button starts PromoteActivity without waiting for a result.
        activity.findViewById(R.id.btn_more_apps).performClick();
        assertEquals(PromoteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_rate).performClick();
        Intent rating = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayRatingActivity.class.getName(), rating.getComponent().getClassName());
        // The rating screen is built on the very intent the camera screen started, so its "don't
        // ask me again" button acts as it would in use.
        PlayRatingActivity screen = Robolectric.buildActivity(PlayRatingActivity.class, rating).setup().get();
        screen.findViewById(R.id.btn_dont_ask_me_again).performClick();
        // Delivering a cancelled result makes the camera screen read the rating flag back; the
        // screen's button must have stored it as 3.
        shadowOf(activity).receiveResult(rating, Activity.RESULT_CANCELED, null);
        assertEquals(3, activity.settings.playRatingFlag);
    }
}
