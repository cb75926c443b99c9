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
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Scrolls the list to the row showing text in its first text view and taps it. */
    static void tapRow(ListView list, String text) {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (((TextView) row.findViewById(R.id.tv_0)).getText().toString().equals(text)) {
                list.performItemClick(row, position, position);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    ListView openSettings() {
        activity.findViewById(R.id.btn_camera_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.cameraSettingsPanel.menuLayout.getChildAt(1);
    }

    void choose(String setting, String value) {
        tapRow(openSettings(), setting);
        tapRow((ListView) activity.cameraSettingsPopup.container.getChildAt(1), value);
    }

    @Test
    public void settingsButtonOpensTheRowsAndBackClosesThem() {
        ListView rows = openSettings();
        assertEquals(activity.cameraController.settingItems.size(), rows.getAdapter().getCount());
        View flashRow = rows.getChildAt(1);
        assertEquals("Flash", ((TextView) flashRow.findViewById(R.id.tv_0)).getText().toString());
        assertEquals("Auto", ((TextView) flashRow.findViewById(R.id.tv_1)).getText().toString());

        tapRow(rows, "Scene");
        assertNotNull(activity.cameraSettingsPopup.container);
        activity.onBackPressed();
        assertNull(activity.cameraSettingsPopup.container);
        assertNull(activity.cameraSettingsPanel.menuLayout);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void chosenFlashIsSetOnTheCameraAndKeptAfterRecreation() {
        choose("Flash", "Off");
        assertEquals("off", activity.cameraController.camera.getParameters().getFlashMode());

        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", activity.cameraController.camera.getParameters().getFlashMode());
        ListView rows = openSettings();
        assertEquals("Off", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_1)).getText().toString());
    }

    @Test
    public void choosingTheFrontCameraReopensCameraOne() {
        Camera back = activity.cameraController.camera;
        choose("Camera", "Front");
        assertEquals(1, activity.cameraController.cameraId);
        assertNotEquals(back, activity.cameraController.camera);
        assertTrue(((ShadowCamera) Shadow.extract(back)).isReleased());
        assertTrue(((ShadowCamera) Shadow.extract(activity.cameraController.camera)).isPreviewing());
        // the front camera has no flash: its row is gone
        for (com.calletor.gpsmapcamera.menu.MenuItem2 item : activity.cameraController.settingItems)
            assertNotEquals(1, item.type);
    }

    @Test
    public void qualityBestSetsJpegQuality100() {
        choose("Picture quality", "Best");
        assertEquals(100, activity.cameraController.camera.getParameters().getJpegQuality());
    }

    @Test
    public void tapOnThePreviewMovesTheFocusRectAndFocuses() {
        View preview = activity.findViewById(R.id.preview_surface);
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 600, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 400, 600, 0));
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) activity.focusView.focusRect.getLayoutParams();
        assertEquals(400 - rect.width / 2, rect.leftMargin);
        assertEquals(600 - rect.height / 2, rect.topMargin);
        assertTrue(((ShadowCamera) Shadow.extract(activity.cameraController.camera)).hasRequestedAutoFocus());
    }

    @Test
    public void missingPermissionIsRequestedAndTheCameraWaitsForIt() {
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(java.util.Arrays.asList(shadowOf(second).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.CAMERA));
        assertNull(second.cameraController.camera);
    }

    @Test
    public void landscapeTurnRotatesTheButtons() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // gravity along the device's x axis: the phone lies on its side (270 degrees)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{9.81f, 0f, 0f}).build());
        assertEquals(1, activity.currentOrientation);
        assertEquals(90f, activity.findViewById(R.id.btn_camera_settings).getRotation(), 0f);
        assertEquals(90f, activity.findViewById(R.id.btn_gallery).getRotation(), 0f);
    }
}
