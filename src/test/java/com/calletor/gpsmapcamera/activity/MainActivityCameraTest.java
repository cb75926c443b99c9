/*
 * Drives MainActivity's camera screen under Robolectric as a user would, with a shadowed camera
 * and surface view. Before each test the phone is prepared, an accelerometer is registered with
 * the shadow SensorManager, the activity is set up and its main looper is drained. row, tapRow,
 * openSettings, choose and chooseAndClose walk the settings list and its value popup by scrolling
 * and tapping, and LocationStampTest reuses them. The tests check that camera parameters follow
 * the chosen rows and come back after recreation, that each camera keeps its own ISO, and how
 * taps, pinches, a denied permission and sensor turns are handled.
 */
package com.calletor.gpsmapcamera.activity;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.phone.PhoneCamera;
import com.calletor.gpsmapcamera.phone.PhoneSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen driven as a user would: settings menus, camera choice, quality, rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {PhoneCamera.class, PhoneSurfaceView.class})
public class MainActivityCameraTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        Launcher.preparePhone();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the activity is built, so it is already there when the
        // activity looks for an accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work posted during startup, so every test begins with the camera screen settled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Scrolls the list to the row showing text in its first text view and returns that row. */
    static View row(ListView list, String text) {
        // The list only has views for laid-out rows, so each position is selected, measured and
        // laid out in turn; the row is the child at position minus the first visible position, for
        // example child 3 for position 12 when row 9 is first. If no row matches, an
        // AssertionError is thrown.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (((TextView) row.findViewById(R.id.tv_0)).getText().toString().equals(text))
                return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Scrolls the list to the row showing text in its first text view and taps it. */
    static void tapRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        // The position is also passed as the item id.
        list.performItemClick(row, position, position);
        // Runs the work the tap posted, such as opening the value popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView openSettings(MainActivity activity) {
        activity.findViewById(R.id.btn_camera_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings rows are the second child of the panel's menu layout.
        return (ListView) activity.cameraSettingsPanel.menuLayout.getChildAt(1);
    }

    static void choose(MainActivity activity, String setting, String value) {
        tapRow(openSettings(activity), setting);
        // The value popup's list is the second child of its container.
        tapRow((ListView) activity.cameraSettingsPopup.container.getChildAt(1), value);
    }

    @Test
    public void settingsButtonOpensTheRowsAndBackClosesThem() {
        ListView rows = openSettings(activity);
        // One row per setting item of the current camera.
        assertEquals(activity.cameraController.settingItems.size(), rows.getAdapter().getCount());
        // The second child is the flash row: its name is in tv_0 and its current value in tv_1.
        View flashRow = rows.getChildAt(1);
        assertEquals("Flash", ((TextView) flashRow.findViewById(R.id.tv_0)).getText().toString());
        assertEquals("Auto", ((TextView) flashRow.findViewById(R.id.tv_1)).getText().toString());

        tapRow(rows, "Scene");
        assertNotNull(activity.cameraSettingsPopup.container);
        // One back press closes both the value popup and the settings panel without finishing the
        // activity.
        activity.onBackPressed();
        assertNull(activity.cameraSettingsPopup.container);
        assertNull(activity.cameraSettingsPanel.menuLayout);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void choosingTheFrontCameraReopensCameraOne() {
        // The old camera is kept to check later that it was released.
        Camera back = activity.cameraController.camera;
        choose(activity, "Camera", "Front");
        assertEquals(1, activity.cameraController.cameraId);
        assertNotEquals(back, activity.cameraController.camera);
        assertTrue(((ShadowCamera) Shadow.extract(back)).isReleased());
        assertTrue(((ShadowCamera) Shadow.extract(activity.cameraController.camera)).isPreviewing());
        // the front camera has no flash: its row is gone
        for (com.calletor.gpsmapcamera.menu.MenuItem2 item : activity.cameraController.settingItems)
            assertNotEquals(1, item.type);
    }

    /** Picks the value of a setting in the camera settings, then closes them. */
    static void chooseAndClose(MainActivity activity, String setting, String value) {
        choose(activity, setting, value);
        // The back press closes the popup and the panel, so the next choose starts from the closed
        // screen.
        activity.onBackPressed();
    }

    void recreate() {
        controller.recreate();
        activity = controller.get();
        // Drains work the new instance posted while starting, as start() does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every camera row: the option tapped is set on the camera's parameters and set again after the
     * activity is recreated; the ISO of each camera is kept apart.
     */
    @Test
    public void cameraRowsAreSetOnTheCameraAndKeptAfterRecreation() {
        // Each entry is the row label, the option tapped, the parameter key and the expected
        // parameter value; the shown option and the stored value can differ, for example "+1.0" is
        // expected as "2" and "720x1280" as "1280x720".
        String[][] rows = {{"Flash", "Off", "flash-mode", "off"}, {"Picture quality", "Best", "jpeg-quality", "100"},
                {"Scene", "Night", "scene-mode", "night"}, {"Exposure", "+1.0", "exposure-compensation", "2"},
                {"White balance", "Daylight", "whitebalance", "daylight"}, {"ISO", "400", "iso", "400"},
                {"Color effect", "Mono", "effect", "mono"}, {"Focus mode", "Macro", "focus-mode", "macro"},
                {"Antibanding", "50Hz", "antibanding", "50hz"}, {"Picture size", "720x1280", "picture-size", "1280x720"}};
        for (String[] row : rows)
            chooseAndClose(activity, row[0], row[1]);
        for (String[] row : rows)
            assertEquals(row[0], row[3], activity.cameraController.camera.getParameters().get(row[2]));
        // Choosing the picture size must also set the preview size to match.
        assertEquals("1280x720", activity.cameraController.camera.getParameters().get("preview-size"));

        // After recreation every value must be applied to the new camera again.
        recreate();
        for (String[] row : rows)
            assertEquals(row[0], row[3], activity.cameraController.camera.getParameters().get(row[2]));
        assertEquals("1280x720", activity.cameraController.camera.getParameters().get("preview-size"));

        // ISO 200 is chosen on the front camera while the back camera keeps 400, so each camera's
        // ISO is stored on its own.
        chooseAndClose(activity, "Camera", "Front");
        chooseAndClose(activity, "ISO", "200");
        recreate();
        assertEquals(1, activity.cameraController.cameraId);
        assertEquals("200", activity.cameraController.camera.getParameters().get("iso"));
        ListView list = openSettings(activity);
        tapRow(list, "ISO");
        // The popup marks the restored ISO's row, expected at position 2.
        assertEquals(2, activity.cameraSettingsPopup.selectedPosition);
        activity.onBackPressed();
        chooseAndClose(activity, "Camera", "Back");
        // Going back to the back camera must restore its own ISO of 400, not the front camera's
        // 200.
        assertEquals("400", activity.cameraController.camera.getParameters().get("iso"));
    }

    /** The rows that are only stored: each shows the chosen value again after the activity is recreated. */
    @Test
    public void storedRowsShowTheirValueAfterRecreation() {
        // These rows change stored settings only; choosing "Disable" for the shutter sound turns
        // on silentCapture.
        String[][] rows = {{"Pictures to save", "Stamped only"}, {"Map type", "Satellite"}, {"Map resolution", "4X"},
                {"Map zoom", "17"}, {"Map size", "Large"}, {"Photo viewer", "External editor"},
                {"Countdown timer", "3 Sec"}, {"Warning dialogs", "Disable"}, {"Shutter sound", "Disable"}};
        for (String[] row : rows)
            chooseAndClose(activity, row[0], row[1]);
        assertTrue(activity.silentCapture);

        recreate();
        ListView list = openSettings(activity);
        for (String[] row : rows)
            assertEquals(row[0], row[1], ((TextView) row(list, row[0]).findViewById(R.id.tv_1)).getText().toString());
        assertTrue(activity.silentCapture);
    }

    @Test
    public void tapOnThePreviewMovesTheFocusRectAndFocuses() {
        View preview = activity.findViewById(R.id.preview_surface);
        long now = SystemClock.uptimeMillis();
        // A tap at (400, 600), lifted 50 ms later: the focus rectangle must be centred there, so
        // its left margin is 400 minus half its width.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 600, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 400, 600, 0));
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) activity.focusView.focusRect.getLayoutParams();
        assertEquals(400 - rect.width / 2, rect.leftMargin);
        assertEquals(600 - rect.height / 2, rect.topMargin);
        // The tap must also start an autofocus on the camera.
        assertTrue(((ShadowCamera) Shadow.extract(activity.cameraController.camera)).hasRequestedAutoFocus());
    }

    /** A two-finger touch on the preview at the given x of each finger (same y). */
    static MotionEvent fingers(long down, int action, float x0, float x1) {
        // Builds a two-pointer event with ids 0 and 1 and finger tool type, both at y 900, so only
        // the x span changes.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 900;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, no meta or button state, precision 1 in x and y, and device id, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers put on the preview at x0 and x1 and moved apart (or together) to x0 - d and x1 + d. */
    static void pinch(View preview, float x0, float x1, float d) {
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone; then pointer index 1 goes down, its index packed into
        // the action by the shift.
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, 900, 0));
        preview.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, x1));
        // Ten moves, each widening the span by d/5; for pinch(300, 900, 1500) the fingers end at
        // -1200 and 2400, taking the span from 600 to 3600.
        for (int step = 1; step <= 10; step++)
            preview.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, x0 - d * step / 10, x1 + d * step / 10));
    }

    static void lift(View preview) {
        long now = SystemClock.uptimeMillis();
        // Releases pointer index 1 and then the last finger, which ends the gesture.
        preview.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1200));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 900, 0));
    }

    @Test
    public void pinchZoomsTheCameraAndShowsTheZoomBoxWhilePinching() {
        View preview = activity.findViewById(R.id.preview_surface);
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) activity.focusView.focusRect.getLayoutParams();
        int left = rect.leftMargin;
        // A span six times larger drives the zoom to its top value.
        pinch(preview, 300, 900, 1500);
        // spread far apart: the camera's largest zoom (ratio 400), shown as 4.0X
        assertEquals(4, activity.cameraController.camera.getParameters().getZoom());
        assertEquals(View.VISIBLE, activity.focusView.zoomIndicator.getVisibility());
        assertEquals(4.0f, activity.focusView.zoomIndicator.zoomLevel, 0f);
        lift(preview);
        // lifting the fingers ends the pinch without moving the focus
        assertEquals(left, ((FrameLayout.LayoutParams) activity.focusView.focusRect.getLayoutParams()).leftMargin);
        // After the lift the zoom box is hidden and the camera zoom stays where the pinch left it.
        assertEquals(View.INVISIBLE, activity.focusView.zoomIndicator.getVisibility());
        assertEquals(4, activity.cameraController.camera.getParameters().getZoom());

        // Fingers at 0 and 1200 move together to 300 and 900, halving the span from 1200 to 600.
        pinch(preview, 0, 1200, -300);
        // to about half the span (counted from where the gesture starts, past the touch slop):
        // zoom a little over 2.0, which the camera's ratio 200 serves
        assertEquals(2, activity.cameraController.camera.getParameters().getZoom());
        assertTrue(activity.focusView.zoomIndicator.zoomLevel >= 2.0f && activity.focusView.zoomIndicator.zoomLevel < 2.5f);
        lift(preview);
    }

    @Test
    public void missingPermissionIsRequestedAndTheCameraWaitsForIt() {
        // The first activity already had the camera permission, so it asked for nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The denial applies only to activities built after it, so a second activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(java.util.Arrays.asList(shadowOf(second).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.CAMERA));
        // Without the permission, no camera is opened.
        assertNull(second.cameraController.camera);
    }

    @Test
    public void landscapeTurnRotatesTheButtons() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // gravity along the device's x axis: the phone lies on its side (270 degrees)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{9.81f, 0f, 0f}).build());
        // The sideways gravity sets currentOrientation to 1 and turns both buttons by 90 degrees.
        assertEquals(1, activity.currentOrientation);
        assertEquals(90f, activity.findViewById(R.id.btn_camera_settings).getRotation(), 0f);
        assertEquals(90f, activity.findViewById(R.id.btn_gallery).getRotation(), 0f);
    }
}
