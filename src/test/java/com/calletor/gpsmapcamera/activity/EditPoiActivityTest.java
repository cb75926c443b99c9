/*
 * Exercises the location editor under Robolectric with native graphics, feeding it input the way a
 * user would: clicks, typed characters, the Done key and touch drags on the map. Every test starts
 * with permissions granted and the geocoding server running. openInCrossMode switches to the cross
 * picker and waits for the first address to arrive, which gives a known starting state. Geocoding
 * runs on the screen's own thread, so every check that follows an address change goes through
 * waitFor, which alternates looper idling with short real sleeps. Saved results are read back
 * through SettingsStore or the raw shared preferences.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.phone.GeocodeServer;
import com.calletor.gpsmapcamera.storage.SettingsStore;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location editor, driven as a user drives it; addresses come from the local geocoding server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class EditPoiActivityTest {

    /**
     * Runs before each test; the server must be up before any screen asks for an address.
     */
    @Before
    public void setUp() throws Exception {
        Launcher.preparePhone();
        GeocodeServer.start();
    }

    /** Lets the main thread and the screen's geocoding thread run until cond holds (at most 10 s). */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        // The deadline uses wall-clock time because the worker thread runs in real time, not on
        // the looper's virtual clock.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            // Fails the test instead of looping forever when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper by 100 ms of virtual time so results posted by the worker
            // get handled, then sleeps 20 ms of real time to let the worker progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException when id is not an EditText.
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Taps the field, clears it and types the text key by key. */
    static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.requestFocus();
        // Clearing the field and then appending one character at a time causes one text change per
        // key. Any watcher on the field sees each intermediate value, such as 1, 12 and then 123.
        field.setText("");
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /**
     * Sends the Done action the way the keyboard's Done key does; the tests press it after typing
     * and before waiting for the screen to react.
     */
    static void pressDone(Activity a, int id) {
        ((EditText) a.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and metaState is 0; each call builds one
        // event, so a drag is a sequence of calls.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled right after dispatch, so no listener may keep a reference to it.
        e.recycle();
    }

    static CameraPosition camera(EditPoiActivity a) {
        // Reads the camera of the map fragment in the layout; the cast fails if that fragment is
        // missing.
        SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2);
        return f.getMap().getCameraPosition();
    }

    /** A new user opens the screen and picks the cross on the map; the map centre's address comes in. */
    static EditPoiActivity openInCrossMode() throws Exception {
        // setup brings the activity to resumed before the cross is picked.
        return openInCrossMode(Robolectric.buildActivity(EditPoiActivity.class).setup());
    }

    static EditPoiActivity openInCrossMode(ActivityController<EditPoiActivity> controller) throws Exception {
        final EditPoiActivity a = controller.get();
        // Lets the first work posted by the new screen run before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        a.findViewById(R.id.rb_select_pin_cross).performClick();
        // Waiting for the first address's country line shows that the initial geocoding round has
        // finished, so later waits only see new results.
        waitFor(() -> "United States".equals(text(a, R.id.et_info_line4)));
        return a;
    }

    static void typeParis(final EditPoiActivity a) throws Exception {
        // Latitude and longitude are typed one after the other, and only after Done on the
        // longitude does the test wait for the new address.
        type(a, R.id.et_info_Latitude, "48.8566");
        type(a, R.id.et_info_Longitude, "2.3522");
        pressDone(a, R.id.et_info_Longitude);
        // The country line turning to France marks that the typed point was geocoded.
        waitFor(() -> "France".equals(text(a, R.id.et_info_line4)));
    }

    @Test
    public void typedCoordinatesMoveTheMapAndFillTheAddressLines() throws Exception {
        EditPoiActivity a = openInCrossMode();
        typeParis(a);

        // The camera target matches the typed values to within 1e-9, so the values reach the map
        // without rounding.
        CameraPosition camera = camera(a);
        assertEquals(48.8566, camera.target.latitude, 1e-9);
        assertEquals(2.3522, camera.target.longitude, 1e-9);
        assertEquals("48.8566", text(a, R.id.et_info_Latitude));
        assertEquals("2.3522", text(a, R.id.et_info_Longitude));
        assertEquals("Place de l'Hotel de Ville, 75004 Paris, France", text(a, R.id.et_info_line1));
        assertEquals("Paris", text(a, R.id.et_info_line2));
        assertEquals("Ile-de-France", text(a, R.id.et_info_line3));
        assertEquals("France", text(a, R.id.et_info_line4));
    }

    @Test
    public void pauseEndsTheGeocodingThreadAndResumeStartsItAgain() throws Exception {
        ActivityController<EditPoiActivity> controller = Robolectric.buildActivity(EditPoiActivity.class).setup();
        EditPoiActivity a = openInCrossMode(controller);
        // The thread object is captured before pausing so the same thread can be checked after the
        // pause.
        Thread worker = a.geocodeThread;
        controller.pause();
        // Waits at most 3 s; a worker that outlived the pause would still be alive and fail the
        // next check.
        worker.join(3000);
        assertFalse(worker.isAlive());
        // After resume a new round must still be geocoded, so typeParis reaching France shows that
        // a worker runs again.
        controller.resume();
        typeParis(a);
    }

    @Test
    public void typedCoordinatesAreHeldToTheirRange() throws Exception {
        EditPoiActivity a = openInCrossMode();
        // Each out-of-range value is replaced by the nearest bound as it is typed, without Done:
        // 123 becomes 90, -95 becomes -90, -200 becomes -180 and 181 becomes 180.
        type(a, R.id.et_info_Latitude, "123");
        assertEquals("90", text(a, R.id.et_info_Latitude));
        type(a, R.id.et_info_Latitude, "-95");
        assertEquals("-90", text(a, R.id.et_info_Latitude));
        type(a, R.id.et_info_Longitude, "-200");
        assertEquals("-180", text(a, R.id.et_info_Longitude));
        type(a, R.id.et_info_Longitude, "181");
        assertEquals("180", text(a, R.id.et_info_Longitude));
    }

    @Test
    public void anUnlockedLineKeepsTypedTextWhenTheMapMoves() throws Exception {
        final EditPoiActivity a = openInCrossMode();
        a.findViewById(R.id.btn_edit_enable1).performClick();
        assertTrue(a.findViewById(R.id.et_info_line1).isEnabled());
        type(a, R.id.et_info_line1, "Gate B");
        pressDone(a, R.id.et_info_line1);

        // drag the map to the left: its centre moves east, and the new centre is geocoded
        final String before = text(a, R.id.et_info_Longitude);
        // The touches go to the map fragment's own view.
        View map = a.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2).getView();
        // Drags 300 px to the left at a constant y, from x 400 through 250 to 100; a leftward drag
        // brings land from further east into the centre, so the longitude must rise.
        touch(map, MotionEvent.ACTION_DOWN, 400, 200);
        touch(map, MotionEvent.ACTION_MOVE, 250, 200);
        touch(map, MotionEvent.ACTION_MOVE, 100, 200);
        touch(map, MotionEvent.ACTION_UP, 100, 200);
        // The longitude field changing marks that the new centre was read back from the map.
        waitFor(() -> !before.equals(text(a, R.id.et_info_Longitude)));

        assertTrue(Double.parseDouble(text(a, R.id.et_info_Longitude)) > Double.parseDouble(before));
        assertEquals("Gate B", text(a, R.id.et_info_line1));
        assertEquals("Jersey City", text(a, R.id.et_info_line2));
        assertEquals("United States", text(a, R.id.et_info_line4));
    }

    @Test
    public void confirmStoresThePointAndLinesForTheCamera() throws Exception {
        EditPoiActivity a = openInCrossMode();
        typeParis(a);

        View confirm = a.findViewById(R.id.btn_title_confirm);
        // Confirm is pressed with raw touch events instead of performClick, so the button has to
        // act on touches.
        touch(confirm, MotionEvent.ACTION_DOWN, 5, 5);
        touch(confirm, MotionEvent.ACTION_UP, 5, 5);
        // Confirm finishes the screen with RESULT_OK.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        SettingsStore store = new SettingsStore();
        // A MainActivity that is built but not taken through its lifecycle gives SettingsStore a
        // context for reading the preferences the editor wrote.
        store.attach(Robolectric.buildActivity(MainActivity.class).get());
        store.loadEpMap();
        // Cross mode is saved as epAutoPoi false, together with the typed point and all four
        // lines.
        assertFalse(store.epAutoPoi);
        assertEquals(48.8566, store.epLatitude, 1e-9);
        assertEquals(2.3522, store.epLongitude, 1e-9);
        assertEquals("Place de l'Hotel de Ville, 75004 Paris, France", store.epLine1);
        assertEquals("Paris", store.epLine2);
        assertEquals("Ile-de-France", store.epLine3);
        assertEquals("France", store.epLine4);
    }

    /** Presses and releases a button that acts on its touch events. */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
        // Idles 100 ms after the release so that anything the button posts runs before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static SettingsStore savedEp() {
        SettingsStore store = new SettingsStore();
        store.attach(Robolectric.buildActivity(MainActivity.class).get());
        store.loadEpMap();
        return store;
    }

    @Test
    public void automaticPoiModeHidesTheMapAndBackKeepsIt() throws Exception {
        EditPoiActivity a = openInCrossMode();
        View panel = a.findViewById(R.id.ll_manual_edit_content);
        View map = a.findViewById(R.id.content1_container);
        // A view moved out of sight has its left edge at or beyond the root's width; before the
        // switch, both views start inside the root.
        int rootWidth = a.findViewById(R.id.layout_root).getWidth();
        assertTrue(panel.getLeft() < rootWidth && map.getLeft() < rootWidth);

        // Picking the automatic POI mode moves the manual panel and the map past the right edge of
        // the root.
        a.findViewById(R.id.rb_select_pin_poi).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(panel.getLeft() >= rootWidth && map.getLeft() >= rootWidth);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Back in this mode finishes with RESULT_OK and saves ep_autoPOI as true; this is checked
        // in the raw preferences and again through SettingsStore.
        assertTrue(a.getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", 0).getBoolean("ep_autoPOI", false));
        assertTrue(savedEp().epAutoPoi);

        // opened again, the screen starts in the automatic mode with the map out of sight
        EditPoiActivity b = Robolectric.buildActivity(EditPoiActivity.class).setup().get();
        // A fresh instance reads the saved mode, so its POI radio button is checked and the map
        // stays off screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((RadioButton) b.findViewById(R.id.rb_select_pin_poi)).isChecked());
        assertTrue(b.findViewById(R.id.content1_container).getLeft() >= rootWidth);
    }

    @Test
    public void firstCrossModeStartsAtThePhonesFix() throws Exception {
        // With a GPS fix present before the screen opens, the first cross mode centres the map on
        // that fix; waiting for France shows the fix was geocoded.
        Launcher.givePosition(48.8584, 2.2945);
        final EditPoiActivity a = Robolectric.buildActivity(EditPoiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        a.findViewById(R.id.rb_select_pin_cross).performClick();
        waitFor(() -> "France".equals(text(a, R.id.et_info_line4)));
        assertEquals(48.8584, camera(a).target.latitude, 1e-9);
        assertEquals(2.2945, camera(a).target.longitude, 1e-9);
        assertEquals("Paris", text(a, R.id.et_info_line2));
    }

    @Test
    public void mapTypeSpinnerRepaintsTheMap() throws Exception {
        EditPoiActivity a = openInCrossMode();
        View map = a.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2).getView();
        // Samples one pixel near the corner before and after choosing entry 1 of the map-type
        // spinner; the two colours must differ.
        int normal = pixel(map);
        ((Spinner) a.findViewById(R.id.content1_sp_map_type)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int satellite = pixel(map);
        // On failure, the message shows both colours in hex.
        assertTrue(Integer.toHexString(normal) + " " + Integer.toHexString(satellite), normal != satellite);
    }

    static int pixel(View v) {
        // Draws the view into a bitmap of its own size and reads pixel (3, 3); a view with zero
        // size would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(3, 3);
    }

    @Test
    public void fullScreenToggleAndBackLeavesFullScreenFirst() throws Exception {
        EditPoiActivity a = openInCrossMode();
        View root = a.findViewById(R.id.layout_root);
        View map = a.findViewById(R.id.content1_container);
        // The map's height in its normal place, which must be smaller than the root's for the
        // later checks to mean anything.
        int slotHeight = map.getHeight();
        assertTrue(slotHeight < root.getHeight());

        // The first tap makes the map fill the root in both width and height; the second tap
        // restores the original height.
        tap(a.findViewById(R.id.btn_content1_normal_full_screen));
        assertEquals(root.getWidth(), map.getWidth());
        assertEquals(root.getHeight(), map.getHeight());
        tap(a.findViewById(R.id.btn_content1_normal_full_screen));
        assertEquals(slotHeight, map.getHeight());

        tap(a.findViewById(R.id.btn_content1_normal_full_screen));
        // In full screen, back leaves full screen and restores the height instead of finishing the
        // activity.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(a.isFinishing());
        assertEquals(slotHeight, map.getHeight());
    }

    @Test
    public void aLockedLineFollowsTheMapAgain() throws Exception {
        final EditPoiActivity a = openInCrossMode();
        a.findViewById(R.id.btn_edit_enable1).performClick();
        type(a, R.id.et_info_line1, "Gate B");
        pressDone(a, R.id.et_info_line1);
        // A second click locks the line again: the field becomes disabled and the next address
        // overwrites it.
        a.findViewById(R.id.btn_edit_enable1).performClick();
        assertFalse(a.findViewById(R.id.et_info_line1).isEnabled());

        typeParis(a);
        // After the new point is geocoded, the locked line shows the address again instead of the
        // typed text.
        assertEquals("Place de l'Hotel de Ville, 75004 Paris, France", text(a, R.id.et_info_line1));
    }

    @Test
    public void titleBackSavesTheTypedLine() throws Exception {
        EditPoiActivity a = openInCrossMode();
        a.findViewById(R.id.btn_edit_enable2).performClick();
        type(a, R.id.et_info_line2, "Harbour");
        pressDone(a, R.id.et_info_line2);

        tap(a.findViewById(R.id.btn_title_back));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SettingsStore store = savedEp();
        assertFalse(store.epAutoPoi);
        assertEquals("Harbour", store.epLine2);
        assertEquals("United States", store.epLine4);
    }
}
