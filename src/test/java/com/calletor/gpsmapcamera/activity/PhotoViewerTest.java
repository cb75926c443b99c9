package com.calletor.gpsmapcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.exif.ExifReader;
import com.calletor.gpsmapcamera.exif.TestJpeg;
import com.calletor.gpsmapcamera.phone.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The photo viewer opened on a folder of three GPS-tagged JPEGs, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PhotoViewerTest {
    static final double[][] POSITIONS = {{48.858370, 2.294481}, {-33.856784, 151.215297}, {35.658581, 139.745438}};

    File folder;
    /** Oldest first: photos[2] is the newest. */
    File[] photos = new File[3];
    ActivityController<PhotoViewerActivity> controller;
    PhotoViewerActivity viewer;

    @Before
    public void openViewer() throws Exception {
        Launcher.preparePhone();
        MediaStoreProvider.install();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip");
        long now = System.currentTimeMillis();
        int[] colours = {0xC62828, 0x2E7D32, 0x1565C0};
        for (int i = 0; i < 3; i++) {
            photos[i] = TestJpeg.writeWithGps(new File(folder, "IMG_" + i + ".jpg"), 512, 384, colours[i],
                    POSITIONS[i][0], POSITIONS[i][1], 30 + i);
            photos[i].setLastModified(now - (3 - i) * 60000L);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("folder_path", folder.getAbsolutePath());
        controller = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup();
        viewer = controller.get();
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 3);
    }

    @Test
    public void opensOnNewestPhotoWithThreeThumbnails() throws Exception {
        assertEquals(0, viewer.photoPager.getCurrentItem());
        assertEquals(3, viewer.photoPager.getAdapter().getCount());
        assertEquals(photos[2].getAbsolutePath(), viewer.currentPath);
        assertEquals(photos[2].getAbsolutePath(), viewer.photos.get(0).getTitle());
        RecyclerView strip = viewer.photoListFragment.recyclerView;
        waitFor(() -> strip.getChildCount() == 3 && thumbnailsDecoded(strip));
    }

    @Test
    public void rowButtonCyclesOneTwoThreeRows() {
        List<Integer> spans = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            viewer.findViewById(R.id.btn_number_row).performClick();
            ShadowLooper.idleMainLooper();
            spans.add(((StaggeredGridLayoutManager) viewer.photoListFragment.recyclerView.getLayoutManager()).getSpanCount());
        }
        assertEquals(Arrays.asList(2, 3, 1), spans);
    }

    @Test
    public void deleteCurrentPhotoLeavesTwoFiles() throws Exception {
        viewer.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 2);
        assertFalse(photos[2].exists());
        assertEquals(2, folder.listFiles().length);
        assertEquals(photos[1].getAbsolutePath(), viewer.currentPath);
    }

    @Test
    public void deleteSelectedTwoRemovesBothFiles() throws Exception {
        selectThumbnails(0, 1);
        assertEquals("2/3", ((TextView) viewer.findViewById(R.id.cb_toggle_select_all)).getText().toString());
        viewer.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 1);
        assertFalse(photos[2].exists());
        assertFalse(photos[1].exists());
        assertTrue(photos[0].exists());
    }

    @Test
    public void shareAllSendsPhotoUrisAndMapLinks() throws Exception {
        selectThumbnails(0, 2);
        viewer.findViewById(R.id.btn_share).performClick();
        pick(R.id.photoviewer_share_all);
        Intent share = waitFor(() -> shadowOf(viewer).getNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<>();
        for (Uri uri : uris) {
            assertEquals("com.calletor.gpsmapcamera.myfileprovider", uri.getAuthority());
            names.add(uri.getLastPathSegment());
        }
        names.sort(null);
        assertEquals(Arrays.asList("IMG_0.jpg", "IMG_2.jpg"), names);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertMapLink(text, "IMG_2.jpg\nhttps://www.google.com/maps/search/?api=1&query=", POSITIONS[2]);
        assertMapLink(text, "IMG_0.jpg\nhttps://www.google.com/maps/search/?api=1&query=", POSITIONS[0]);
        assertMapLink(text, "IMG_2.jpg\nhttps://www.google.com/maps/@?api=1&map_action=pano&viewpoint=", POSITIONS[2]);
    }

    @Test
    public void optionsDetailShowsPositionAndFileSize() throws Exception {
        viewer.findViewById(R.id.btn_option).performClick();
        pick(R.id.photoviewer_menu_detail);
        Intent detail = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
        PhotoDetailActivity page = Robolectric.buildActivity(PhotoDetailActivity.class, detail).setup().get();
        String latitude = ((TextView) page.findViewById(R.id.tv_content2_info_Latitude)).getText().toString();
        String longitude = ((TextView) page.findViewById(R.id.tv_content2_info_Longitude)).getText().toString();
        assertEquals(POSITIONS[2][0], Double.parseDouble(latitude.split("\\s+")[0]), 2e-5);
        assertTrue(latitude, latitude.endsWith("35°39′30″ N"));
        assertEquals(POSITIONS[2][1], Double.parseDouble(longitude.split("\\s+")[0]), 2e-5);
        assertTrue(longitude, longitude.endsWith("139°44′43″ E"));
        assertEquals((photos[2].length() / 1024) + " KB",
                ((TextView) page.findViewById(R.id.tv_content2_info_FileSize)).getText().toString());
        assertEquals("IMG_2.jpg", ((TextView) page.findViewById(R.id.tv_content2_info_FileName)).getText().toString());
    }

    @Test
    public void goToMapOffersInstallWithoutMapsAndOpensPhotoPositionWithIt() throws Exception {
        viewer.findViewById(R.id.btn_option).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.photoviewer_menu_goto_map).isVisible());
        pick(R.id.photoviewer_menu_goto_map);
        assertEquals("Google Maps is not installed.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(viewer).getNextStartedActivity());

        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        ShadowPackageManager packages = shadowOf(viewer.getPackageManager());
        packages.addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        packages.addIntentFilterForActivity(maps, geo);
        viewer.findViewById(R.id.btn_option).performClick();
        pick(R.id.photoviewer_menu_goto_map);
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", view.getPackage());
        Matcher m = Pattern.compile("geo:(-?[0-9.]+),(-?[0-9.]+)\\?q=\\1,\\2\\(Photo position\\)")
                .matcher(view.getDataString());
        assertTrue(view.getDataString(), m.matches());
        assertEquals(POSITIONS[2][0], Double.parseDouble(m.group(1)), 2e-5);
        assertEquals(POSITIONS[2][1], Double.parseDouble(m.group(2)), 2e-5);
    }

    @Test
    public void editorOutputInAnotherFolderIsCopiedInWithThePhotoPosition() throws Exception {
        ComponentName editor = new ComponentName("com.example.editor", "com.example.editor.EditActivity");
        ShadowPackageManager packages = shadowOf(viewer.getPackageManager());
        packages.addActivityIfNotPresent(editor);
        IntentFilter edit = new IntentFilter(Intent.ACTION_EDIT);
        edit.addCategory(Intent.CATEGORY_DEFAULT);
        edit.addDataScheme("content");
        edit.addDataType("image/jpeg");
        packages.addIntentFilterForActivity(editor, edit);

        viewer.findViewById(R.id.btn_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, started.intent.getAction());
        assertEquals(105, started.requestCode);
        // the editor saves its own file, without EXIF, into its own folder
        File output = TestJpeg.write(new File(folder.getParentFile(), "Editor/edited.jpg"), 200, 150, 0x6A1B9A);
        output.setLastModified(System.currentTimeMillis() + 10000);
        controller.pause().stop();
        shadowOf(viewer).receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();

        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.tv_desciption)).getText().toString().contains(output.getAbsolutePath()));
        ask.findViewById(R.id.btn_copy).performClick();
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 4);
        File copy = new File(folder, "edited.jpg");
        assertTrue(output.exists());
        ExifReader reader = new ExifReader(copy.getAbsolutePath());
        reader.readGpsInfo();
        reader.parseCoordinates();
        assertEquals(POSITIONS[2][0], reader.getCoordinates().latitude, 2e-5);
        assertEquals(POSITIONS[2][1], reader.getCoordinates().longitude, 2e-5);
    }

    /** Long-presses the first thumbnail (selection mode starts), then taps the second. */
    void selectThumbnails(int first, int second) throws Exception {
        RecyclerView strip = viewer.photoListFragment.recyclerView;
        waitFor(() -> strip.findViewHolderForAdapterPosition(second) != null);
        strip.findViewHolderForAdapterPosition(first).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> strip.findViewHolderForAdapterPosition(second) != null);
        strip.findViewHolderForAdapterPosition(second).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.isSelectionMode());
    }

    static void confirm() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void pick(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    static void assertMapLink(String text, String prefix, double[] position) {
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(-?[0-9.]+),(-?[0-9.]+)").matcher(text);
        assertTrue(text, m.find());
        assertEquals(position[0], Double.parseDouble(m.group(1)), 2e-5);
        assertEquals(position[1], Double.parseDouble(m.group(2)), 2e-5);
    }

    static boolean thumbnailsDecoded(RecyclerView strip) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            ImageView thumb = strip.getChildAt(i).findViewById(R.id.iv_image);
            if (!(thumb.getDrawable() instanceof BitmapDrawable)
                    || ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() != 256) {
                return false;
            }
        }
        return true;
    }

    /** Lets the main thread and the background tasks run until the condition holds (10 s at most). */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
