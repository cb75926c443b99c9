/*
 * Drives the file-naming screen through its views and input connections, then checks the preview
 * text and the preferences the screen saves. Each test opens a fresh screen with permissions
 * granted. Typing goes through an InputConnection, so text arrives the way a keyboard commits it,
 * and Done is sent through the same connection. reorder opens the order dialog and drags a row by
 * its handle with raw touch events. Tests that need a saved location write the editor's
 * preferences directly, then rebuild the screen so it starts from those values.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The file-naming screen, driven as a user: tick, type, press Done, reorder, leave. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class FileNamingActivityTest {
    /**
     * Kept so that tests can pause, stop or rebuild the screen; activity is replaced along with
     * it.
     */
    private ActivityController<FileNamingActivity> controller;
    private FileNamingActivity activity;

    @Before
    public void open() {
        Launcher.preparePhone();
        controller = Robolectric.buildActivity(FileNamingActivity.class).setup();
        activity = controller.get();
    }

    private String preview() {
        return ((TextView) activity.findViewById(R.id.tv_filename_preview)).getText().toString();
    }

    /** Selects the field's text and types over it, as the keyboard does; returns the connection. */
    private InputConnection typeOver(int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        // Each call makes a new connection; the one returned stays bound to this field for later
        // commits and editor actions.
        InputConnection ic = field.onCreateInputConnection(new EditorInfo());
        // Selecting the whole text first makes the commit replace it, just as typing over a
        // selection does.
        ic.setSelection(0, field.length());
        // A newCursorPosition of 1 puts the cursor after the committed text.
        ic.commitText(text, 1);
        return ic;
    }

    private void customTrip() {
        activity.findViewById(R.id.ffn_custom1_cb).performClick();
        // Ticks the first custom field and enters TRIP with Done; several tests start from this
        // state.
        typeOver(R.id.ffn_custom1_et, "TRIP").performEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void customTextAndDoneShowInPreview() {
        customTrip();
        activity.findViewById(R.id.ffn_custom2_cb).performClick();
        typeOver(R.id.ffn_custom2_et, "HIKE").performEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.findViewById(R.id.ffn_custom3_cb).performClick();
        typeOver(R.id.ffn_custom3_et, "ANNA").performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Parts are joined by triple underscores in the default order: TRIP, the date-time, HIKE,
        // ANNA, then [map].jpg. The date has eight digits and the time six.
        assertTrue(preview(), preview().matches("TRIP___\\d{8}_\\d{6}.*___HIKE___ANNA___\\[map\\]\\.jpg"));
    }

    @Test
    public void colonTypedLastIsDropped() {
        activity.findViewById(R.id.ffn_custom1_cb).performClick();
        InputConnection ic = typeOver(R.id.ffn_custom1_et, "TRIP");
        // The colon is committed after TRIP at the cursor; after Done the field holds only TRIP,
        // so the colon is not kept.
        ic.commitText(":", 1);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("TRIP", ((EditText) activity.findViewById(R.id.ffn_custom1_et)).getText().toString());
        assertTrue(preview(), preview().startsWith("TRIP___"));
    }

    @Test
    public void cumulativeResetShowsOne() {
        activity.findViewById(R.id.ffn_cumulative_cb).performClick();
        typeOver(R.id.ffn_cumulative_et, "42").performEditorAction(EditorInfo.IME_ACTION_DONE);
        // The counter is padded to five digits, so 42 shows as 00042; the reset button sets it
        // back to 1, shown as 00001.
        assertTrue(preview(), preview().startsWith("00042___"));
        activity.findViewById(R.id.ffn_cumulative_btn).performClick();
        assertTrue(preview(), preview().startsWith("00001___"));
    }

    /** Drags the row at from by its handle to the place of row to, then presses Change. */
    private void reorder(int from, int to) {
        activity.findViewById(R.id.btn_change_order).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_change_order);
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.handler);
        // Coordinates are in the list's space: the row's offset plus the handle's offset inside
        // the row, aimed at the handle's centre.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // The target y is the top of row to plus half a handle height, so the drop lands inside
        // that row.
        float toY = list.getChildAt(to).getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down on the handle, a single move to the target row and up there make up the drag, with
        // event times 50 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        ShadowLooper.idleMainLooper();
        // Change applies the new order; the idle afterwards lets the preview update before it is
        // read.
        dialog.findViewById(R.id.btn_change).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reorderDialogMovesCustomTextFirst() {
        customTrip();
        // With TRIP ticked, row 0 holds it; moving it to row 6 puts TRIP just before [map], and
        // moving it back puts it first again.
        reorder(0, 6);
        assertTrue(preview(), preview().matches("\\d{8}_.*___TRIP___\\[map\\]\\.jpg"));
        reorder(6, 0);
        assertTrue(preview(), preview().startsWith("TRIP___"));
    }

    @Test
    public void leavingSavesTheFormatSettingsStoreReads() {
        customTrip();
        // Moving row 0 to row 2 gives the saved order cumulative, datetime, custom1, which is read
        // below as ffn_order0 to ffn_order2.
        reorder(0, 2);
        // typed, but left without pressing Done
        typeOver(R.id.ffn_custom2_et, "HIKE");
        // Pause and stop alone save the settings, including text typed without Done.
        controller.pause().stop();
        SharedPreferences prefs = activity.getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", Activity.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("ffn_custom1_cb", false));
        assertEquals("TRIP", prefs.getString("ffn_custom1_et", null));
        assertEquals("HIKE", prefs.getString("ffn_custom2_et", null));
        assertEquals("cumulative", prefs.getString("ffn_order0", null));
        assertEquals("datetime", prefs.getString("ffn_order1", null));
        assertEquals("custom1", prefs.getString("ffn_order2", null));
        assertTrue(prefs.getBoolean("ffn_datetime_cb", false));
    }

    /** The point and lines the location editor saved (cross mode), then the screen opened anew. */
    private void reopenAfterLocationEdit() {
        SharedPreferences.Editor ep = activity.getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", Activity.MODE_PRIVATE).edit()
                .putBoolean("ep_autoPOI", false)
                .putString("ep_line1", "Place de l'Hotel de Ville").putString("ep_line2", "Paris")
                .putString("ep_line3", " ").putString("ep_line4", "France");
        PrefsUtils.putDouble(ep, "ep_latitude", 48.8566);
        // The negative longitude becomes the W hemisphere in the DMS form.
        PrefsUtils.putDouble(ep, "ep_longitude", -2.3522).commit();
        // The screen is destroyed and rebuilt so the new one starts from these saved values.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(FileNamingActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void addressLinesGoInFromLineFourDown() {
        reopenAfterLocationEdit();
        activity.findViewById(R.id.ffn_address_cb).performClick();
        assertTrue(preview(), preview().endsWith("___France__line3__Paris__Place de l'Hotel de Ville___[map].jpg"));
        activity.findViewById(R.id.ffn_address_line2_cb).performClick();
        assertTrue(preview(), preview().endsWith("___France__line3__Place de l'Hotel de Ville___[map].jpg"));
    }

    @Test
    public void latLngAsDecimalAndDms() {
        reopenAfterLocationEdit();
        activity.findViewById(R.id.ffn_latlng_cb).performClick();
        // Seconds are truncated: 0.8566° is 51.396′, and 0.396′ is 23.76″, shown as 23; 0.3522° is
        // 21.132′, and 0.132′ is 7.92″, shown as 7. Unticking decimal leaves only the DMS form.
        assertTrue(preview(), preview().endsWith("___48.8566_-2.3522__48°51′23″ N_2°21′7″ W___[map].jpg"));
        activity.findViewById(R.id.ffn_latlng_decimal_cb).performClick();
        assertTrue(preview(), preview().endsWith("___48°51′23″ N_2°21′7″ W___[map].jpg"));
    }

    @Test
    public void weekdayAnd24HourClock() {
        // By default a bracketed part follows the time; ticking weekday and the 24-hour clock
        // moves the bracket after the date and disables the date-time box.
        assertTrue(preview(), preview().matches("\\d{8}_\\d{6}\\(.+\\)___\\[map\\]\\.jpg"));
        activity.findViewById(R.id.ffn_datetime_week_cb).performClick();
        activity.findViewById(R.id.ffn_datetime_24_cb).performClick();
        assertTrue(preview(), preview().matches("\\d{8}\\(.+\\)_\\d{6}___\\[map\\]\\.jpg"));
        assertFalse(activity.findViewById(R.id.ffn_datetime_cb).isEnabled());
    }

    @Test
    public void warningButtonListsTheForbiddenCharacters() {
        activity.findViewById(R.id.btn_warning_message).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
        // The dialog message must list the characters not allowed in names, separated by spaces.
        assertTrue(message, message.contains("\\ / : * ? \" < > |"));
    }
}
