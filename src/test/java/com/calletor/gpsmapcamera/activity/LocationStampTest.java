/*
 * Checks the stamp MainActivity draws over its preview from a faked GPS fix, under Robolectric
 * with a shadowed camera and surface view. Before each test, stamp style 2 is stored in
 * preferences, and Launcher.givePosition sets the fix before start(). waitForStampAt polls the
 * shared PhotoRecord until its location, map bitmap, address and settings belong to one latitude.
 * stampTexts and stampColors swap the watermark painter's fill paint for one whose measureText
 * records each string, or its colour, then draw the overlay off screen to collect them. Tests
 * compare the stamp with GeocodeServer and WeatherServer answers and drive settings through the
 * camera menu and the style dialog.
 */
package com.calletor.gpsmapcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.map.PhotoRecord;
import com.calletor.gpsmapcamera.phone.GeocodeServer;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The stamp over the preview: a GPS fix turned into the map square, address, coordinates and temperature. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {PhoneCamera.class, PhoneSurfaceView.class})
public class LocationStampTest {
    // The stamp must print these coordinates with exactly these digits, because the tests search
    // for the literal strings "48.8584", "2.2945" and so on.
    static final double PARIS_LAT = 48.8584, PARIS_LON = 2.2945;
    static final double TOKYO_LAT = 35.6595, TOKYO_LON = 139.7005;

    // Kept so close() can take the activity down; it stays null in any test that fails before
    // start().
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void phone() {
        // commit() writes synchronously, so style 2 is on disk before the activity reads its
        // preferences at start.
        Launcher.preparePhone();
        // The user's stamp style: map | address over coordinates | weather.
        RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_ForNotCamera.ini", 0).edit()
                .putInt("paint_style_func_index_v2", 2).commit();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    void start() {
        // setup() runs create, start, resume and visible, so the first fix can be handled at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Lets the phone run until the stamp holds a fix, map, address and weather for lat (at most 15 s). */
    void waitForStampAt(double lat) throws Exception {
        // Waits at most 150 rounds of Launcher.run(100), about 15 s, and returns silently on
        // timeout, leaving the failure to the assertions that follow.
        for (int i = 0; i < 150; i++) {
            PhotoRecord r = activity.locationProvider.results;
            // The fields are read while holding the record's own monitor, so the checks see one
            // state with respect to any code that also locks it.
            synchronized (r) {
                // Exact double equality works because the fix is given from the same constant the
                // caller passes as lat.
                if (r.location != null && r.location.getLatitude() == lat && r.bitmap != null
                        && r.address != null && r.settings != null) return;
            }
            Launcher.run(100);
        }
    }

    /** The texts the preview's stamp draws (each is fitted with the stamp paint before it is drawn). */
    Set<String> stampTexts() {
        final Set<String> texts = new LinkedHashSet<>();
        // Replaces the painter's paint field, so each call starts with fresh, empty recording;
        // texts are trimmed so surrounding padding does not matter, and the set drops repeats
        // while keeping first-seen order.
        activity.watermarkPainter.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
            @Override
            public float measureText(String text) {
                texts.add(text.trim());
                return super.measureText(text);
            }
        };
        View overlay = activity.focusView.overlay;
        // Bitmap.createBitmap throws on a zero width or height, so the overlay must already be
        // laid out; the bitmap is only a target, and the collected texts are the result.
        Bitmap b = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(b));
        return texts;
    }

    /** The colour each text of the preview's stamp is drawn in (it is fitted with the stamp paint as set for it). */
    Map<String, Integer> stampColors() {
        final Map<String, Integer> colors = new HashMap<>();
        activity.watermarkPainter.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
            @Override
            public float measureText(String text) {
                // Records the paint colour at measure time, which the painter has set for that
                // text; when a text is measured twice, the last colour wins.
                colors.put(text.trim(), getColor());
                return super.measureText(text);
            }
        };
        View overlay = activity.focusView.overlay;
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        return colors;
    }

    /** Opens the stamp-style dialog from its camera-screen button. */
    Dialog openStampStyle() {
        activity.findViewById(R.id.btn_paint_style).performClick();
        // The dialog the button just showed is taken to be the most recent one.
        return ShadowDialog.getLatestDialog();
    }

    static boolean anyContains(Set<String> texts, String part) {
        for (String t : texts) if (t.contains(part)) return true;
        return false;
    }

    // Indexes views of the given type in depth-first pre-order; an index past the last match
    // throws.
    static <T extends View> T find(View v, Class<T> type, int index) {
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(v, type, found);
        return type.cast(found.get(index));
    }

    static void collect(View v, Class<?> type, java.util.List<View> found) {
        // A view is added before its children, so parents come first in the order find() indexes.
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
    }

    @Test
    public void gpsFixShowsMapAddressCoordinatesAndTemperature() throws Exception {
        Launcher.givePosition(PARIS_LAT, PARIS_LON);
        start();
        waitForStampAt(PARIS_LAT);

        Set<String> texts = stampTexts();
        // The third element of GeocodeServer.nearest's answer must appear verbatim as one stamp
        // text.
        assertTrue(texts.toString(), texts.contains(GeocodeServer.nearest(PARIS_LAT, PARIS_LON)[2]));
        assertTrue(texts.toString(), texts.contains("48.8584"));
        assertTrue(texts.toString(), texts.contains("2.2945"));
        // The temperature is rounded and followed by a degree sign and C, so for example 14.6 is
        // expected as "15°C".
        assertTrue(texts.toString(), texts.contains(Math.round(WeatherServer.temperature(PARIS_LAT)) + "\u00B0C"));
        // The map square carries the POI pin in its middle.
        Bitmap map = activity.locationProvider.results.bitmap;
        // The pin is found by colour: the red channel at the centre pixel must exceed green by
        // more than 40.
        int middle = map.getPixel(map.getWidth() / 2, map.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.red(middle) > Color.green(middle) + 40);

        // moving the fix replaces the address and coordinates
        Launcher.givePosition(TOKYO_LAT, TOKYO_LON);
        // Ten seconds of main-looper time let the new fix be delivered before waiting for the
        // Tokyo stamp.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitForStampAt(TOKYO_LAT);
        texts = stampTexts();
        assertTrue(texts.toString(), texts.contains(GeocodeServer.nearest(TOKYO_LAT, TOKYO_LON)[2]));
        assertTrue(texts.toString(), texts.contains("35.6595") && texts.contains("139.7005"));
        // Both the old coordinate and the old address must be gone, not just joined by the new
        // ones.
        assertFalse(texts.toString(), texts.contains("48.8584") || texts.contains(GeocodeServer.nearest(PARIS_LAT, PARIS_LON)[2]));
    }

    @Test
    public void gpsUseNoClearsTheStamp() throws Exception {
        Launcher.givePosition(PARIS_LAT, PARIS_LON);
        start();
        waitForStampAt(PARIS_LAT);
        assertFalse(stampTexts().isEmpty());

        MainActivityCameraTest.chooseAndClose(activity, activity.getString(R.string.L1_Menu_GpsUse), activity.getString(R.string.GpsUse_No));
        // Gives the change two seconds to clear the fix and the stamp.
        Launcher.run(2000);

        assertEquals("0", activity.settings.cameraSettings.gpsUse);
        // stampTexts is called twice: once for the failure message and once for the check, each
        // drawing afresh.
        assertTrue(stampTexts().toString(), stampTexts().isEmpty());
        assertNull(activity.locationProvider.results.location);
        assertNull(activity.locationProvider.results.address);
    }

    /** Map type and zoom chosen in the settings reach the off-screen map whose picture is the stamp's map square. */
    @Test
    public void mapTypeAndZoomSettingsReachTheStampsMap() throws Exception {
        Launcher.givePosition(PARIS_LAT, PARIS_LON);
        start();
        waitForStampAt(PARIS_LAT);
        // The corner pixel colour and zoom 15 are the state before the settings change, so the
        // later checks prove something actually changed.
        assertEquals(0xFFEEE8D5, activity.locationProvider.results.bitmap.getPixel(2, 2));
        assertEquals(15f, activity.mapHolder.map.getCameraPosition().zoom, 0f);

        String[][] choices = {{activity.getString(R.string.L1_Menu_MapType), "Satellite"},
                {activity.getString(R.string.L1_Menu_MapZoomScale), "17"}};
        for (String[] choice : choices)
            MainActivityCameraTest.chooseAndClose(activity, choice[0], choice[1]);
        waitForStampAt(PARIS_LAT);
        // The record can already hold the old map when waitForStampAt returns, so polling
        // continues, up to 100 rounds of 100 ms, until the corner pixel shows the new colour.
        for (int i = 0; i < 100 && activity.locationProvider.results.bitmap.getPixel(2, 2) != 0xFF2E4A2B; i++) {
            Launcher.run(100);
            waitForStampAt(PARIS_LAT);
        }
        // the satellite map's colour, seen at zoom 17 around the fix
        assertEquals(0xFF2E4A2B, activity.locationProvider.results.bitmap.getPixel(2, 2));
        assertEquals(17f, activity.mapHolder.map.getCameraPosition().zoom, 0f);
        // The map camera must stay centred on the fix after the zoom change, within 1e-9 degrees.
        assertEquals(PARIS_LAT, activity.mapHolder.map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void locationOffShowsProviderAlertWhoseYesOpensLocationSettings() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location turned off, the provider alert must be showing as soon as the activity
        // starts.
        shadowOf(lm).setLocationEnabled(false);
        start();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.AlertMessageProvider_NeedProviders),
                ((TextView) alert.findViewById(R.id.tv_alert_message)).getText().toString());

        // a photo that cannot be written raises the storage alert over it
        java.io.File saveDir = new java.io.File(activity.storagePaths.getSaveDir());
        // The directory is emptied first because File.delete succeeds only on an empty directory;
        // a plain file is then created under the same name, so the capture cannot write there.
        for (java.io.File old : saveDir.listFiles())
            old.delete();
        assertTrue(saveDir.delete() && saveDir.createNewFile());
        activity.findViewById(R.id.btn_capture).performClick();
        // Gives the capture 300 ms to fail and raise its alert.
        Launcher.run(300);
        Dialog storage = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.AlertMessageNoSD_ForCapture),
                ((TextView) storage.findViewById(R.id.tv_alert_message)).getText().toString());

        // Confirming the earlier provider alert must close only that one and leave the storage
        // alert showing.
        alert.findViewById(R.id.bt_alert_yes).performClick();
        assertFalse(alert.isShowing());
        assertTrue(storage.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }

    @Test
    public void layoutSixWithoutDateChangesTheLiveStamp() throws Exception {
        Launcher.givePosition(PARIS_LAT, PARIS_LON);
        start();
        waitForStampAt(PARIS_LAT);
        // The date text is spotted by the current year, so the check does not depend on the date
        // format.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String address = GeocodeServer.nearest(PARIS_LAT, PARIS_LON)[2];
        assertTrue(stampTexts().contains("48.8584"));

        Dialog dialog = openStampStyle();
        ListView styles = (ListView) dialog.findViewById(R.id.paint_style_lv);
        // A row is built straight from the adapter and clicked, so its own click handler selects
        // style 6 without the list being laid out.
        styles.getAdapter().getView(6, null, styles).performClick();
        Set<String> texts = stampTexts();
        assertTrue(texts.toString(), texts.contains(address));
        // Style 6 keeps the address and the date but draws no coordinates.
        assertFalse(texts.toString(), texts.contains("48.8584"));
        assertTrue(texts.toString(), anyContains(texts, year));

        ((CheckBox) dialog.findViewById(R.id.cb_add_date_time)).performClick();
        texts = stampTexts();
        assertTrue(texts.toString(), texts.contains(address));
        assertFalse(texts.toString(), anyContains(texts, year));
        // Once the date is off, the week option is hidden as well.
        assertEquals(View.GONE, dialog.findViewById(R.id.cb_week).getVisibility());
    }

    @Test
    public void redAddressColourDrawsTheAddressInRed() throws Exception {
        Launcher.givePosition(PARIS_LAT, PARIS_LON);
        start();
        waitForStampAt(PARIS_LAT);
        String address = GeocodeServer.nearest(PARIS_LAT, PARIS_LON)[2];

        Dialog dialog = openStampStyle();
        dialog.findViewById(R.id.ll_color_addr).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        View root = picker.getWindow().getDecorView();
        // The picker's first four seek bars, in tree order, get 255, 255, 0, 0, which the
        // assertions below expect to yield Color.RED.
        int[] red = {255, 255, 0, 0};
        for (int i = 0; i < 4; i++) find(root, SeekBar.class, i).setProgress(red[i]);
        // The second button in the picker's tree is taken as the one that confirms the colour.
        find(root, Button.class, 1).performClick();

        assertEquals(Color.RED, activity.settings.addressColor);
        Map<String, Integer> colors = stampColors();
        // Boxing the expected value makes a missing entry (null) fail instead of throwing on
        // unboxing.
        assertEquals(colors.toString(), Integer.valueOf(Color.RED), colors.get(address));
    }

    @Test
    public void stampStyleChoicesComeBackAfterRecreation() throws Exception {
        start();
        Dialog dialog = openStampStyle();
        ListView styles = (ListView) dialog.findViewById(R.id.paint_style_lv);
        styles.getAdapter().getView(6, null, styles).performClick();
        ((CheckBox) dialog.findViewById(R.id.cb_add_date_time)).performClick();
        // The colour is set straight on the settings field, so only its survival across recreation
        // is tested here.
        activity.settings.addressColor = Color.RED;
        dialog.dismiss();

        // recreate() destroys the activity and builds a new instance, so the field must be fetched
        // again.
        controller.recreate();
        activity = controller.get();
        assertEquals(6, activity.settings.paintStyleIndex);
        assertFalse(activity.settings.addDatetime);
        assertEquals(Color.RED, activity.settings.addressColor);
        Dialog again = openStampStyle();
        // The reopened dialog must show the restored choice, not only the settings field.
        assertFalse(((CheckBox) again.findViewById(R.id.cb_add_date_time)).isChecked());
    }
}
