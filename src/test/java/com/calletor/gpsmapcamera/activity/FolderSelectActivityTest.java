/*
 * Tests the folder picker against real directories in the external storage Robolectric provides.
 * Each test creates Holiday with Day1 and Day2, opens the screen with the app folder as the
 * incoming path, then taps the storage-root row and Holiday so it starts inside Holiday. Rows are
 * found by the name they show and tapped through their root or radio view. The main looper is
 * idled after each action so the list is rebuilt before it is read. The watch test polls in real
 * time because the list is expected to change without any action from the test.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The save-folder screen: browse, create a folder, pick one and go back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class FolderSelectActivityTest {
    private ActivityController<FolderSelectActivity> controller;
    private FolderSelectActivity activity;
    private File holiday;

    @Before
    public void open() {
        Launcher.preparePhone();
        holiday = new File(Environment.getExternalStorageDirectory(), "Holiday");
        // mkdirs returns false when a folder already exists, so setup asserts that both folders
        // were newly made.
        assertTrue(new File(holiday, "Day1").mkdirs() && new File(holiday, "Day2").mkdirs());
        // The incoming path is the app folder, which is the one the root list marks as chosen.
        Intent intent = new Intent().putExtra("folder_path", FileUtils.getAppFolder());
        controller = Robolectric.buildActivity(FolderSelectActivity.class, intent).setup();
        activity = controller.get();
        // Root list: rows 0-3 are the default, camera and picture folders, row 4 the storage root.
        tapRow(4, R.id.folder_item_root);
        // Holiday's row index depends on what else is in the storage root, so it is looked up by
        // name.
        tapRow(rowOf("Holiday"), R.id.folder_item_root);
    }

    private ListView list() {
        // Idles first so any pending list refresh is applied before the list is read.
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.lv_folder);
    }

    private List<String> shownNames() {
        ListView list = list();
        List<String> names = new ArrayList<>();
        // Only the child views are read, so the names are those of the rows currently laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.folder_item_name)).getText().toString());
        }
        return names;
    }

    private int rowOf(String name) {
        // Returns -1 when no row shows the name; tapRow would then fail on a missing child.
        return shownNames().indexOf(name);
    }

    private void tapRow(int row, int viewId) {
        list().getChildAt(row).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappingAFolderListsItsSubfolders() {
        assertEquals(Arrays.asList("Day1", "Day2"), shownNames());
        assertEquals(holiday.getAbsolutePath(),
                ((TextView) activity.findViewById(R.id.tv_select_folder)).getText().toString());
    }

    @Test
    public void newFolderNeedsANameThenIsCreated() {
        activity.findViewById(R.id.btn_folder_new).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts disabled and becomes enabled once a name is typed.
        assertFalse(confirm.isEnabled());
        ((EditText) dialog.findViewById(R.id.editText)).setText("Day3");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(holiday, "Day3").isDirectory());
    }

    @Test
    public void pickedFolderIsReturnedOnBack() {
        tapRow(rowOf("Day2"), R.id.folder_item_radio);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(holiday, "Day2").getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra("folder_path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leftGoesUpOneLevelAndUpGoesToTheRoots() {
        // Left goes up one level: from Holiday to the storage root, then from there to the
        // five-row root list.
        activity.findViewById(R.id.btn_folder_left).performClick();
        assertTrue(shownNames().contains("Holiday"));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                ((TextView) activity.findViewById(R.id.tv_select_folder)).getText().toString());
        activity.findViewById(R.id.btn_folder_left).performClick();
        assertEquals(5, shownNames().size());

        tapRow(4, R.id.folder_item_root);
        tapRow(rowOf("Holiday"), R.id.folder_item_root);
        tapRow(rowOf("Day1"), R.id.folder_item_root);
        // Up jumps straight to the root list from any depth; at the roots, both left and new
        // folder are disabled.
        activity.findViewById(R.id.btn_folder_up).performClick();
        assertEquals(5, shownNames().size());
        assertFalse(activity.findViewById(R.id.btn_folder_left).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_folder_new).isEnabled());
    }

    @Test
    public void aMissingFolderIsNotEnteredSoLeftStillLeadsBackToTheRoots() {
        // the second default folder, not made on this phone yet
        File alt = new File(FileUtils.getAppFolderAlt());
        // Removes the alternate default folder's files and then the folder, so row 1 points at a
        // folder that does not exist.
        if (alt.isDirectory())
            for (File old : alt.listFiles())
                old.delete();
        alt.delete();
        activity.findViewById(R.id.btn_folder_up).performClick();
        // Tapping the missing folder leaves the list at the roots with left still disabled; after
        // entering storage, left leads back to the five roots.
        tapRow(1, R.id.folder_item_root);
        assertEquals(5, shownNames().size());
        assertFalse(activity.findViewById(R.id.btn_folder_left).isEnabled());
        tapRow(4, R.id.folder_item_root);
        activity.findViewById(R.id.btn_folder_left).performClick();
        assertEquals(5, shownNames().size());
    }

    /** Waits up to 3 s for the list to show the names; returns what it shows. */
    private List<String> shownAfterChanges(List<String> names) throws Exception {
        // Checks up to 30 times, 100 ms apart, and returns the last names shown whether or not
        // they matched.
        for (int i = 0; i < 30 && !shownNames().equals(names); i++)
            Thread.sleep(100);
        return shownNames();
    }

    @Test
    public void onlyTheShownFolderIsWatchedAndOnlyWhileTheScreenIsOn() throws Exception {
        // While paused, new folders in Holiday and in the storage root must not reach the list,
        // even after the full 3 s wait.
        controller.pause();
        assertTrue(new File(holiday, "Day3").mkdir());
        // a change in the storage root, the folder browsed on the way to Holiday
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Other").mkdir());
        assertEquals(Arrays.asList("Day1", "Day2"), shownAfterChanges(Arrays.asList("Day1", "Day2", "Day3")));

        // After resume, the next change brings in both Day3 and Day4, which shows the folder is
        // read again.
        controller.resume();
        assertTrue(new File(holiday, "Day4").mkdir());
        List<String> all = Arrays.asList("Day1", "Day2", "Day3", "Day4");
        assertEquals(all, shownAfterChanges(all));
    }

    @Test
    public void rootListNamesTheSaveFoldersAndThePhoneStorage() {
        activity.findViewById(R.id.btn_folder_up).performClick();
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The four save folders come first by label, then the storage root by its absolute path.
        assertEquals(Arrays.asList(activity.getString(R.string.folder_name_default_new_folder),
                activity.getString(R.string.folder_name_default_old_folder),
                activity.getString(R.string.folder_name_camera_folder),
                activity.getString(R.string.folder_name_picture_folder), storage), shownNames());
        ImageView icon = list().getChildAt(4).findViewById(R.id.folder_item_image);
        // The storage row uses the phone icon resource.
        assertEquals(R.drawable.folder_phone_128, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // the incoming folder (default new) is the one marked
        assertTrue(((RadioButton) list().getChildAt(0).findViewById(R.id.folder_item_radio)).isChecked());
    }

    @Test
    public void confirmOnAnExistingNameReportsIt() {
        activity.findViewById(R.id.btn_folder_new).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Day1");
        // Confirming an existing name shows the already-exists toast and leaves the list
        // unchanged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.create_folder_error_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Day1", "Day2"), shownNames());
    }
}
