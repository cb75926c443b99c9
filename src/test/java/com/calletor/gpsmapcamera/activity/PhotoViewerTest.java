/*
 * Opens PhotoViewerActivity on a Pictures/Trip folder holding three GPS-tagged JPEGs and drives it
 * through taps, menus, dialogs and returns from other apps, checking the files on disk, the
 * viewer's state and the intents it starts. openViewer dates the photos one, two and three minutes
 * back. The viewer lists newest first, so photos[2] sits at pager item and thumbnail 0, and
 * photos[0] at item 2. Most steps are followed by ShadowLooper.idleMainLooper or waitFor, which
 * let posted main-thread work and background loading finish before the next assertion. The helpers
 * install fake maps, store and editor components, mimic leaving for another app and coming back,
 * and read positions back out of EXIF.
 */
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.exif.ExifReader;
import com.calletor.gpsmapcamera.exif.TestJpeg;
import com.calletor.gpsmapcamera.fragment.PhotoPageFragment;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The photo viewer opened on a folder of three GPS-tagged JPEGs, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PhotoViewerTest {
    /**
     * Latitude and longitude written into IMG_0, IMG_1 and IMG_2, in that order. Map links and
     * EXIF read-backs are compared with them within 2e-5 degrees.
     */
    static final double[][] POSITIONS = {{48.858370, 2.294481}, {-33.856784, 151.215297}, {35.658581, 139.745438}};

    /**
     * Pictures/Trip on the phone's external storage; every test starts from the three files
     * written in openViewer.
     */
    File folder;
    /** Oldest first: photos[2] is the newest. */
    File[] photos = new File[3];
    ActivityController<PhotoViewerActivity> controller;
    PhotoViewerActivity viewer;

    @Before
    public void openViewer() throws Exception {
        // The media-store provider is installed before any photo is written or the viewer is
        // built.
        Launcher.preparePhone();
        MediaStoreProvider.install();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip");
        long now = System.currentTimeMillis();
        // One RGB colour per photo, so the three 512×384 pictures differ in content.
        int[] colours = {0xC62828, 0x2E7D32, 0x1565C0};
        for (int i = 0; i < 3; i++) {
            photos[i] = TestJpeg.writeWithGps(new File(folder, "IMG_" + i + ".jpg"), 512, 384, colours[i],
                    POSITIONS[i][0], POSITIONS[i][1], 30 + i);
            // IMG_0 is dated three minutes ago, IMG_1 two minutes ago, IMG_2 one minute ago. This
            // fixes the newest-first order that the index-based checks rely on.
            photos[i].setLastModified(now - (3 - i) * 60000L);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("folder_path", folder.getAbsolutePath());
        controller = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup();
        viewer = controller.get();
        // Waits until the background load has finished and found all three photos; earlier, photos
        // may be empty or partial.
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 3);
    }

    @Test
    public void opensOnNewestPhotoWithThreeThumbnails() throws Exception {
        // The pager opens on item 0, the newest photo IMG_2, and currentPath follows it.
        assertEquals(0, viewer.photoPager.getCurrentItem());
        assertEquals(3, viewer.photoPager.getAdapter().getCount());
        assertEquals(photos[2].getAbsolutePath(), viewer.currentPath);
        assertEquals(photos[2].getAbsolutePath(), viewer.photos.get(0).getPath());
        RecyclerView strip = viewer.photoListFragment.recyclerView;
        // Passes only once all three thumbnails are laid out and each holds a decoded bitmap.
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
        // With no selection, delete removes only the current photo, IMG_2, after the confirm
        // dialog.
        viewer.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 2);
        assertFalse(photos[2].exists());
        assertEquals(2, folder.listFiles().length);
        // The viewer moves to the next newest photo, IMG_1.
        assertEquals(photos[1].getAbsolutePath(), viewer.currentPath);
    }

    @Test
    public void deleteSelectedTwoRemovesBothFiles() throws Exception {
        // Thumbnails 0 and 1 are IMG_2 and IMG_1; the select-all box then reads "selected/total".
        selectThumbnails(0, 1);
        assertEquals("2/3", ((TextView) viewer.findViewById(R.id.cb_toggle_select_all)).getText().toString());
        viewer.findViewById(R.id.btn_delete).performClick();
        // After the confirm, both selected files are gone and only the oldest, IMG_0, remains.
        confirm();
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 1);
        assertFalse(photos[2].exists());
        assertFalse(photos[1].exists());
        assertTrue(photos[0].exists());
    }

    @Test
    public void shareAllSendsPhotoUrisAndMapLinks() throws Exception {
        // Thumbnails 0 and 2 select IMG_2 and IMG_0.
        selectThumbnails(0, 2);
        viewer.findViewById(R.id.btn_share).performClick();
        pick(R.id.photoviewer_share_all);
        // Share All sends both photos through the app's file provider, plus text with a map link
        // per photo.
        Intent share = waitFor(() -> shadowOf(viewer).getNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<>();
        for (Uri uri : uris) {
            assertEquals("com.calletor.gpsmapcamera.myfileprovider", uri.getAuthority());
            names.add(uri.getLastPathSegment());
        }
        // The URIs' order in the extra is not checked, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(Arrays.asList("IMG_0.jpg", "IMG_2.jpg"), names);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Each photo's name is followed by a newline and a search link with its
        // latitude,longitude. IMG_2 also gets a street-view link.
        assertMapLink(text, "IMG_2.jpg\nhttps://www.google.com/maps/search/?api=1&query=", POSITIONS[2]);
        assertMapLink(text, "IMG_0.jpg\nhttps://www.google.com/maps/search/?api=1&query=", POSITIONS[0]);
        assertMapLink(text, "IMG_2.jpg\nhttps://www.google.com/maps/@?api=1&map_action=pano&viewpoint=", POSITIONS[2]);
    }

    @Test
    public void goToMapOffersInstallWithoutMapsAndOpensPhotoPositionWithIt() throws Exception {
        // The Go-to-map item must be visible even with no maps app present.
        viewer.findViewById(R.id.btn_option).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.photoviewer_menu_goto_map).isVisible());
        pick(R.id.photoviewer_menu_goto_map);
        // With nothing installed to handle it, the viewer shows a dialog saying maps is missing
        // and starts no activity.
        assertEquals("Google Maps is not installed.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(viewer).getNextStartedActivity());

        // Registers a maps component that accepts VIEW intents on the geo scheme, so the next
        // attempt finds a target.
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
        // The \1 and \2 backreferences require the query to repeat exactly the same latitude and
        // longitude as the geo: part, followed by the "(Photo position)" label.
        Matcher m = Pattern.compile("geo:(-?[0-9.]+),(-?[0-9.]+)\\?q=\\1,\\2\\(Photo position\\)")
                .matcher(view.getDataString());
        assertTrue(view.getDataString(), m.matches());
        // The position is that of the current photo, IMG_2.
        assertEquals(POSITIONS[2][0], Double.parseDouble(m.group(1)), 2e-5);
        assertEquals(POSITIONS[2][1], Double.parseDouble(m.group(2)), 2e-5);
    }

    @Test
    public void editorOutputInAnotherFolderIsCopiedInWithThePhotoPosition() throws Exception {
        // Edit is started for result with ACTION_EDIT and request code 105.
        ShadowActivity.IntentForResult started = startEditor();
        assertEquals(Intent.ACTION_EDIT, started.intent.getAction());
        assertEquals(105, started.requestCode);
        // The editor's file appears outside the viewer's folder, so the viewer asks whether to
        // copy or move it in.
        File output = editorSavesOwnFile(started);

        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog's description names the full path of the found file.
        assertTrue(((TextView) ask.findViewById(R.id.tv_desciption)).getText().toString().contains(output.getAbsolutePath()));
        ask.findViewById(R.id.btn_copy).performClick();
        // Copying adds a fourth photo, edited.jpg, with IMG_2's GPS position written into it, and
        // leaves the editor's file in place.
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 4);
        assertTrue(output.exists());
        assertPosition(new File(folder, "edited.jpg"), POSITIONS[2]);
    }

    @Test
    public void editorOutputInAnotherFolderIsMovedIn() throws Exception {
        File output = editorSavesOwnFile(startEditor());
        // Move also adds edited.jpg with IMG_2's position, but removes the source and opens the
        // viewer on the moved file.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_move).performClick();
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 4);
        assertFalse(output.exists());
        File moved = new File(folder, "edited.jpg");
        assertEquals(moved.getAbsolutePath(), viewer.currentPath);
        assertPosition(moved, POSITIONS[2]);
    }

    @Test
    public void editorReturnCancelledLeavesTheFolderAsItWas() throws Exception {
        File output = editorSavesOwnFile(startEditor());
        Dialog ask = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and changes nothing: the editor's file keeps no GPS latitude
        // tag, and the folder and list still hold three photos.
        ask.findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ask.isShowing());
        assertTrue(output.exists());
        assertNull(new ExifInterface(output.getAbsolutePath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals(3, folder.list().length);
        assertEquals(3, viewer.photos.size());
    }

    @Test
    public void editorSavingIntoItsOutputAddsTheEditWithThePhotoPosition() throws Exception {
        ShadowActivity.IntentForResult started = startEditor();
        // The editor is given one content URI both as the intent's data and as EXTRA_OUTPUT, so it
        // can save straight over it.
        Uri output = started.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals(started.intent.getData(), output);
        // the editor writes its result, without EXIF, through the URI it was given
        File scratch = TestJpeg.write(new File(folder.getParentFile(), "scratch.jpg"), 120, 90, 0x6A1B9A);
        try (java.io.OutputStream out = viewer.getContentResolver().openOutputStream(output)) {
            java.nio.file.Files.copy(scratch.toPath(), out);
        }
        scratch.delete();
        // The file behind the output URI is dated ten seconds ahead, so it is newer than anything
        // present when the editor started.
        String copy = viewer.editorLauncher.getLastCopiedPath();
        new File(copy).setLastModified(System.currentTimeMillis() + 10000);
        returnFromEditor(started);
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 4);
        // On return, the viewer takes the edit into the folder under a name starting "IMG_2[dup",
        // adds IMG_2's position, removes the file behind the URI, and opens on the new file.
        assertFalse(new File(copy).exists());
        File edited = new File(viewer.currentPath);
        assertEquals(folder, edited.getParentFile());
        assertTrue(edited.getName(), edited.getName().startsWith("IMG_2[dup"));
        assertPosition(edited, POSITIONS[2]);
    }

    @Test
    public void tapOnThePhotoHidesThenShowsTheBars() throws Exception {
        View top = viewer.findViewById(R.id.layout_top_bar);
        View bottom = viewer.findViewById(R.id.recycleview_container);
        // The first tap hides the top bar and the thumbnail strip, and the second shows them
        // again. Each tap is followed by a second of main-looper time.
        currentPage().imageView.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        currentPage().imageView.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    @Test
    public void swipeShowsThePhotoTurnedByItsOrientation() throws Exception {
        // Orientation 6 is set on IMG_0, which the pager shows at item 2.
        ExifInterface exif = new ExifInterface(photos[0].getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // saveAttributes rewrites the file, so its modified time would become now. Moving it back
        // five minutes keeps IMG_0 the oldest, and therefore at item 2.
        photos[0].setLastModified(System.currentTimeMillis() - 300000L);
        // Goes through item 1 to 2, as a swipe would, so each page change is handled on the way.
        viewer.photoPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        viewer.photoPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(photos[0].getAbsolutePath(), viewer.currentPath);
        PhotoPageFragment page = currentPage();
        // The image view must be turned by 90 degrees for orientation 6.
        assertEquals(90, page.imageView.getOrientation());
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Draws the whole window into an offscreen bitmap on every round, so the page gets laid
        // out and drawn until its image reports loaded.
        waitFor(() -> {
            viewer.getWindow().getDecorView().draw(new Canvas(screen));
            return page.imageLoaded;
        });
        // getSWidth is the source picture's width, 512, as written, not a turned or scaled size.
        assertEquals(512, page.imageView.getSWidth());
        // The page's text view stays hidden once the picture is shown.
        assertEquals(View.GONE, page.textView.getVisibility());
    }

    @Test
    public void thumbnailTapOpensThatPhotoAndHighlightsIt() throws Exception {
        RecyclerView strip = viewer.photoListFragment.recyclerView;
        // Thumbnail 2 holds IMG_0. A plain tap outside selection mode opens that photo in the
        // pager instead of selecting it.
        waitFor(() -> strip.findViewHolderForAdapterPosition(2) != null);
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(viewer.isSelectionMode());
        assertEquals(2, viewer.photoPager.getCurrentItem());
        assertEquals(photos[0].getAbsolutePath(), viewer.currentPath);
        View highlighted = strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_root);
        // The tapped thumbnail's root view gets a solid background of colour 0xFFFFFF00.
        assertEquals(0xFFFFFF00, ((ColorDrawable) highlighted.getBackground()).getColor());
    }

    @Test
    public void selectAllTicksEveryPhotoAndBackLeavesSelection() throws Exception {
        RecyclerView strip = viewer.photoListFragment.recyclerView;
        waitFor(() -> strip.findViewHolderForAdapterPosition(0) != null);
        // A long press starts selection mode with that one photo selected, "1/3". The select-all
        // box then toggles between all and none.
        strip.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        CheckBox all = viewer.findViewById(R.id.cb_toggle_select_all);
        assertEquals("1/3", all.getText().toString());
        all.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3/3", all.getText().toString());
        // selectedPhotos is keyed by list position, so all three positions must be present.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), viewer.selectedPhotos.keySet());
        all.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0/3", all.getText().toString());
        assertTrue(viewer.selectedPhotos.isEmpty());
        // With nothing selected, share and delete are hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_delete).getVisibility());

        // Back in selection mode only leaves the mode. The viewer does not finish, the select-all
        // box hides and edit returns.
        viewer.onBackPressed();
        assertFalse(viewer.isSelectionMode());
        assertFalse(viewer.isFinishing());
        assertEquals(View.GONE, all.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_edit).getVisibility());
    }

    @Test
    public void sharePhotoOnlySendsTheCurrentPhotoWithoutText() throws Exception {
        viewer.findViewById(R.id.btn_share).performClick();
        // Photo-only share sends just the current photo, IMG_2, with the read grant flag and no
        // text.
        pick(R.id.photoviewer_share_photo_only);
        Intent share = waitFor(() -> shadowOf(viewer).getNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("IMG_2.jpg", uris.get(0).getLastPathSegment());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareMapLinksOnlySendsTextWithoutPhotos() throws Exception {
        viewer.findViewById(R.id.btn_share).performClick();
        // Map-links-only share is a plain-text ACTION_SEND with no stream, carrying the current
        // photo's search and street-view links.
        pick(R.id.photoviewer_share_poi_text_only);
        Intent share = waitFor(() -> shadowOf(viewer).getNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertNull(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertMapLink(text, "IMG_2.jpg\nhttps://www.google.com/maps/search/?api=1&query=", POSITIONS[2]);
        assertMapLink(text, "IMG_2.jpg\nhttps://www.google.com/maps/@?api=1&map_action=pano&viewpoint=", POSITIONS[2]);
    }

    @Test
    public void streetViewOffersTheStoreWithoutMapsAndOpensStreetViewWithIt() throws Exception {
        // Only a store app that opens https links is installed, so street view has no maps app to
        // go to.
        ShadowPackageManager packages = shadowOf(viewer.getPackageManager());
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        packages.addActivityIfNotPresent(store);
        packages.addIntentFilterForActivity(store, viewFilter("https"));
        viewer.findViewById(R.id.btn_option).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.photoviewer_menu_goto_streetview).isVisible());
        pick(R.id.photoviewer_menu_goto_streetview);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google Maps is not installed.", shadowOf(prompt).getMessage().toString());
        // Accepting the prompt opens the store page for the maps app.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.maps",
                shadowOf(viewer).getNextStartedActivity().getDataString());

        // Once maps accepts the google.streetview scheme, the same menu item opens street view at
        // IMG_2's position, aimed at the maps package.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        packages.addActivityIfNotPresent(maps);
        packages.addIntentFilterForActivity(maps, viewFilter("google.streetview"));
        viewer.findViewById(R.id.btn_option).performClick();
        pick(R.id.photoviewer_menu_goto_streetview);
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", view.getPackage());
        Matcher m = Pattern.compile("google\\.streetview:cbll=(-?[0-9.]+),(-?[0-9.]+)").matcher(view.getDataString());
        assertTrue(view.getDataString(), m.matches());
        assertEquals(POSITIONS[2][0], Double.parseDouble(m.group(1)), 2e-5);
        assertEquals(POSITIONS[2][1], Double.parseDouble(m.group(2)), 2e-5);
    }

    @Test
    public void detailShowsTheCameraFactsAndBackCloses() throws Exception {
        // Writes known camera tags into IMG_2, the photo the detail page opens on.
        ExifInterface exif = new ExifInterface(photos[2].getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Snap 7");
        exif.setAttribute(ExifInterface.TAG_FLASH, "25");
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "43/10");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
        exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "1");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:15 10:20:30");
        // GPS without altitude, as the app's own photos have it
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, null);
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, null);
        exif.saveAttributes();
        viewer.findViewById(R.id.btn_option).performClick();
        pick(R.id.photoviewer_menu_detail);
        Intent detail = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
        PhotoDetailActivity page = Robolectric.buildActivity(PhotoDetailActivity.class, detail).setup().get();
        String latitude = ((TextView) page.findViewById(R.id.tv_content2_info_Latitude)).getText().toString();
        String longitude = ((TextView) page.findViewById(R.id.tv_content2_info_Longitude)).getText().toString();
        // Each coordinate is shown as decimal degrees followed by degrees, minutes and seconds.
        // The seconds drop their fraction: 35.658581° is 35°39′30.89″, shown as 30″, and
        // 139.745438° is 139°44′43.58″, shown as 43″.
        assertEquals(POSITIONS[2][0], Double.parseDouble(latitude.split("\\s+")[0]), 2e-5);
        assertTrue(latitude, latitude.endsWith("35°39′30″ N"));
        assertEquals(POSITIONS[2][1], Double.parseDouble(longitude.split("\\s+")[0]), 2e-5);
        assertTrue(longitude, longitude.endsWith("139°44′43″ E"));
        // Size is whole kilobytes by integer division, so for example a 50000-byte file shows as
        // "48 KB".
        assertEquals((photos[2].length() / 1024) + " KB",
                ((TextView) page.findViewById(R.id.tv_content2_info_FileSize)).getText().toString());
        assertEquals("IMG_2.jpg", ((TextView) page.findViewById(R.id.tv_content2_info_FileName)).getText().toString());
        int[] fields = {R.id.tv_content2_info_Make, R.id.tv_content2_info_Model, R.id.tv_content2_info_Flash,
                R.id.tv_content2_info_FocalLength, R.id.tv_content2_info_Aperture, R.id.tv_content2_info_ExposureTime,
                R.id.tv_content2_info_WhiteBalance, R.id.tv_content2_info_ISO, R.id.tv_content2_info_Orientation,
                R.id.tv_content2_info_Altitude, R.id.tv_content2_info_ImageWidth, R.id.tv_content2_info_ImageHeight,
                R.id.tv_content2_info_ImageCaptureTime};
        // Expected texts in the same order as fields. Focal length 43/10 reads "4.3 mm", and
        // exposure 0.008 also reads as "1/125 sec" because 1/0.008 = 125. Altitude is "-" because
        // its tags were removed. Width and height come from the 512×384 picture.
        String[] shown = {"Acme", "Snap 7", "Flash fired, auto mode", "4.3 mm", "2.8", "0.008  or  1/125 sec", "Manual",
                "200", "Right, Top (6)", "-", "512 pixels", "384 pixels", "2026:12:15 10:20:30"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], ((TextView) page.findViewById(fields[i])).getText().toString());
        }

        // The back button is driven by raw touch events, down at time 0 and up at time 50, and
        // must finish the page with RESULT_OK.
        View back = page.findViewById(R.id.btn_title_back);
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(page.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void rowModeIsKeptForTheNextOpening() throws Exception {
        // One press sets two rows; after the viewer is destroyed, a new viewer on the same folder
        // must open with two rows again.
        viewer.findViewById(R.id.btn_number_row).performClick();
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
        // the closed viewer no longer listens to the media store
        assertTrue(shadowOf(viewer.getContentResolver()).getContentObservers(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("folder_path", folder.getAbsolutePath());
        PhotoViewerActivity again = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        waitFor(() -> again.photosLoaded);
        // The reopened viewer reads the row mode stored by the closed one.
        assertEquals(2, ((StaggeredGridLayoutManager) again.photoListFragment.recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void photoAddedByAnotherAppShowsOnReturn() throws Exception {
        // A fourth photo appears in the folder from outside the viewer.
        File added = TestJpeg.write(new File(folder, "IMG_3.jpg"), 300, 200, 0x000000);
        // the phone's media store tells its observers when it has indexed a new photo
        viewer.getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        // Leaving and coming back, via pause, stop, restart, start and resume, must reload the
        // folder. The viewer then opens on the new file, which is the newest.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> viewer.photosLoaded && viewer.photos.size() == 4);
        assertEquals(added.getAbsolutePath(), viewer.currentPath);
    }

    @Test
    public void deletingEveryPhotoSaysSoAndCloses() throws Exception {
        RecyclerView strip = viewer.photoListFragment.recyclerView;
        waitFor(() -> strip.findViewHolderForAdapterPosition(0) != null);
        // Long-press then select-all selects every photo, so the confirmed delete empties the
        // folder.
        strip.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        viewer.findViewById(R.id.cb_toggle_select_all).performClick();
        viewer.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitFor(() -> viewer.isFinishing());
        assertEquals(0, folder.list().length);
        // An empty folder makes the viewer show a toast and finish.
        assertEquals("No photo found in this folder.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerAndDetailCloseWithoutPermissions() throws Exception {
        viewer.findViewById(R.id.btn_option).performClick();
        pick(R.id.photoviewer_menu_detail);
        Intent detail = shadowOf(viewer).getNextStartedActivity();
        // Write-storage permission is withdrawn before the detail page is built. The page then
        // finishes at once with RESULT_CANCELED.
        shadowOf(viewer.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        PhotoDetailActivity page = Robolectric.buildActivity(PhotoDetailActivity.class, detail).setup().get();
        assertTrue(page.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        shadowOf(viewer.getApplication()).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Withdrawing fine-location permission and resuming makes the viewer itself finish with
        // RESULT_CANCELED.
        controller.pause().resume();
        assertTrue(viewer.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }

    /** Starts Edit with an editor app installed that takes JPEGs. */
    ShadowActivity.IntentForResult startEditor() throws Exception {
        // Registers an editor component for ACTION_EDIT on content URIs of type image/jpeg, so the
        // edit button finds a target, then returns the start it made for result.
        ComponentName editor = new ComponentName("com.example.editor", "com.example.editor.EditActivity");
        ShadowPackageManager packages = shadowOf(viewer.getPackageManager());
        packages.addActivityIfNotPresent(editor);
        IntentFilter edit = new IntentFilter(Intent.ACTION_EDIT);
        edit.addCategory(Intent.CATEGORY_DEFAULT);
        edit.addDataScheme("content");
        edit.addDataType("image/jpeg");
        packages.addIntentFilterForActivity(editor, edit);
        viewer.findViewById(R.id.btn_edit).performClick();
        return shadowOf(viewer).getNextStartedActivityForResult();
    }

    /** The editor saves its own file, without EXIF, into its own folder, then the user comes back. */
    File editorSavesOwnFile(ShadowActivity.IntentForResult started) throws Exception {
        // Written in an "Editor" folder beside Trip, and dated ten seconds ahead so it is newer
        // than the launch of the editor.
        File output = TestJpeg.write(new File(folder.getParentFile(), "Editor/edited.jpg"), 200, 150, 0x6A1B9A);
        output.setLastModified(System.currentTimeMillis() + 10000);
        returnFromEditor(started);
        return output;
    }

    /**
     * Mimics going to another app and back. The viewer is paused and stopped, the OK result with
     * no data is delivered, then the viewer is restarted, started and resumed, and posted work is
     * run.
     */
    void returnFromEditor(ShadowActivity.IntentForResult started) {
        controller.pause().stop();
        shadowOf(viewer).receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    PhotoPageFragment currentPage() {
        // Asks the pager adapter for the page at the current item, returning the fragment showing
        // that photo.
        return (PhotoPageFragment) viewer.pagerAdapter.instantiateItem(viewer.photoPager, viewer.photoPager.getCurrentItem());
    }

    static IntentFilter viewFilter(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    /**
     * Reads the position back with the app's ExifReader; readGpsInfo must come before
     * parseCoordinates, which getCoordinates depends on.
     */
    static void assertPosition(File photo, double[] position) {
        ExifReader reader = new ExifReader(photo.getAbsolutePath());
        reader.readGpsInfo();
        reader.parseCoordinates();
        assertEquals(position[0], reader.getCoordinates().latitude, 2e-5);
        assertEquals(position[1], reader.getCoordinates().longitude, 2e-5);
    }

    /** Long-presses the first thumbnail (selection mode starts), then taps the second. */
    void selectThumbnails(int first, int second) throws Exception {
        // The second thumbnail's holder must exist before the long press, and again afterwards,
        // because entering selection mode runs through the main looper.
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
        // Runs the main looper first so the confirm dialog has been shown; the latest alert dialog
        // is then accepted.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void pick(int itemId) {
        // Calls the latest popup menu's click listener with the chosen item, as a tap on it would,
        // then runs the posted main-thread work.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    static void assertMapLink(String text, String prefix, double[] position) {
        // Pattern.quote makes the '?', '.' and '&' of the prefix literal. find searches the whole
        // text, so the link may sit anywhere in it.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(-?[0-9.]+),(-?[0-9.]+)").matcher(text);
        assertTrue(text, m.find());
        assertEquals(position[0], Double.parseDouble(m.group(1)), 2e-5);
        assertEquals(position[1], Double.parseDouble(m.group(2)), 2e-5);
    }

    static boolean thumbnailsDecoded(RecyclerView strip) {
        // Returns true only when every laid-out thumbnail already holds a BitmapDrawable; with no
        // children it returns true, so callers also check the child count.
        for (int i = 0; i < strip.getChildCount(); i++) {
            ImageView thumb = strip.getChildAt(i).findViewById(R.id.iv_image);
            if (!(thumb.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        return true;
    }

    /** Lets the main thread and the background tasks run until the condition holds (10 s at most). */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // The deadline is checked only after each attempt, so the condition is always tried at
        // least once, and once more after the ten seconds run out.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            // Any non-null result other than Boolean.FALSE ends the wait and is returned. This
            // lets a Callable that yields an Intent or IntentForResult serve both as condition and
            // as value.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The 20 ms sleep gives background threads time to post their results before the
            // looper is run again.
            Thread.sleep(20);
        }
    }
}
