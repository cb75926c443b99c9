/*
 * Runs the camera screen. onCreate builds every helper, hands each the activity so they reach one
 * another through its public fields, loads the stored settings and wires the touch and button
 * listeners. onResume starts the camera, sensors and location only once permissions are held, and
 * onPause stops them and writes the settings back. A shot goes from capture to the camera's
 * picture callback to savePhoto. savePhoto reads the latest fix under the lock on
 * locationProvider.results, writes the original and/or the stamped copy, tags them and records
 * them in lastPhotos. lastPhotos then feeds the review screen, its discard result and the gallery
 * button.
 */
package com.calletor.gpsmapcamera.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.media.ExifInterface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.customcontrol.FocusOverlay;
import com.calletor.gpsmapcamera.exif.ExifGpsCopier;
import com.calletor.gpsmapcamera.location.LocationTracker;
import com.calletor.gpsmapcamera.location2.LocationFetcher;
import com.calletor.gpsmapcamera.map.MapCacheStore;
import com.calletor.gpsmapcamera.map.MapFragmentHolder;
import com.calletor.gpsmapcamera.map.OverlayInfo;
import com.calletor.gpsmapcamera.menu.CameraController;
import com.calletor.gpsmapcamera.menu.SettingsMenu;
import com.calletor.gpsmapcamera.menu.SettingsMenu2;
import com.calletor.gpsmapcamera.paintstyle.ActivityBinder;
import com.calletor.gpsmapcamera.paintstyle.PaintStyleDialog;
import com.calletor.gpsmapcamera.monetization.AdManager;
import com.calletor.gpsmapcamera.monetization.BillingManager;
import com.calletor.gpsmapcamera.orientation.OrientationTracker;
import com.calletor.gpsmapcamera.rotation.ViewRotator;
import com.calletor.gpsmapcamera.storage.SettingsStore;
import com.calletor.gpsmapcamera.storage.FileUriHelper;
import com.calletor.gpsmapcamera.storage.StoragePaths;
import com.calletor.gpsmapcamera.util.AddressUtils;
import com.calletor.gpsmapcamera.util.Dimensions;
import com.calletor.gpsmapcamera.util.GeoMath;
import com.calletor.gpsmapcamera.util.OverlayPaints;
import com.calletor.gpsmapcamera.util.OverlayRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The camera screen: creates the camera, settings, overlay, orientation, location, map and ad
 * parts, joins them through its public fields and runs them with the activity's lifecycle.
 */
public class MainActivity extends FragmentActivity implements SurfaceHolder.Callback {

    /**
     * The runtime permissions asked for in one request when LocationTracker.hasPermissions()
     * reports them missing; onResume starts nothing until they are held.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Stored preferences; the cameraSettings choices are strings, parsed with Integer.valueOf
     * wherever they are read, as with countDownTimer, gpsUse and photoViewer.
     */
    public SettingsStore settings;
    public CameraController cameraController;
    public FocusOverlay focusView;
    /**
     * onCreate assigns one object to both names, so either can be used.
     */
    public SettingsMenu cameraSettingsPanel, firstPanel;
    /**
     * One object under both names; closeMenus and onBackPressed use its container field to tell
     * whether the option list is open.
     */
    public SettingsMenu2 cameraSettingsPopup, secondPanel;
    public ViewRotator orientationAnimator;
    public OrientationTracker tracker;
    public StoragePaths storagePaths;
    public LocationTracker locationTracker;
    public LocationFetcher locationProvider;
    public MapFragmentHolder mapHolder;
    public MapCacheStore mapCache;
    public AdManager adController;
    public BillingManager purchaseManager;

    public FrameLayout mainLayout;
    public View mainView, topBar, botBar, botBar2, progressLayout, previewView;
    public View cameraSettingsButton, firstButton, secondButton, thirdButton, adLayout;
    PaintStyleDialog paintStyle;
    public ImageView captureIcon;

    /**
     * EXIF orientation code of the device's current pose, set by rotateUi; savePhoto maps it to
     * the picture's orientation through cameraController.pictureOrientation.
     */
    public int currentOrientation = ExifInterface.ORIENTATION_ROTATE_90;
    public int previewHeight;
    public int sdkVersion = Build.VERSION.SDK_INT;
    public DisplayMetrics displayMetrics;
    /**
     * Set in onCreate from the heap limit.
     */
    public boolean highMemory;
    public OverlayPaints watermarkPainter;
    /**
     * Running zoom factor, never below 1.0; ZoomListener multiplies it by each pinch step and
     * clamps it.
     */
    public float zoomCurrent = 1.0f;
    public boolean demoMode = false;
    /**
     * onBackPressed finishes the screen only when this is true after showExitAd has run.
     */
    public boolean exitAllowed = false;
    /**
     * Passed negated to takePicture as its sound flag.
     */
    public boolean silentCapture = false;
    /** The files the last capture wrote, the stamped one last. */
    public List<File> lastPhotos = new ArrayList<File>();
    /**
     * True from a capture request until the picture arrives, so presses during the countdown or
     * exposure are ignored.
     */
    boolean capturing = false;
    /** Whether the touch gesture under way has scaled; its ACTION_UP is then no tap. */
    boolean pinched = false;

    /**
     * Request codes for startActivityForResult; onActivityResult picks its branch by them.
     */
    static final int REQUEST_REVIEW = 1, REQUEST_FILE_NAMING = 2, REQUEST_FOLDER = 3, REQUEST_EDIT_POI = 4, REQUEST_RATING = 5;

    /**
     * Created on the UI thread, so the countdown shot and the delayed autofocus run there.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        displayMetrics = getResources().getDisplayMetrics();
        // 56 dp in pixels: at density 2.0 this is 112.
        previewHeight = (int) (56 * displayMetrics.density);
        // A heap limit of at least 128 MiB (134,217,728 bytes) marks the device as high-memory.
        highMemory = Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024;

        mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        mainView = mainLayout;
        topBar = findViewById(R.id.top_bar);
        botBar = findViewById(R.id.bot_bar);
        botBar2 = findViewById(R.id.bot_bar2);
        progressLayout = findViewById(R.id.progress_layout);
        previewView = findViewById(R.id.preview_surface);
        captureIcon = (ImageView) findViewById(R.id.iv_capture_inside);
        cameraSettingsButton = firstButton = findViewById(R.id.btn_camera_settings);
        secondButton = findViewById(R.id.btn_paint_style);
        thirdButton = findViewById(R.id.btn_gallery);
        adLayout = findViewById(R.id.ad_layout);

        // Each helper is given the activity so it can reach the others through its fields.
        settings = new SettingsStore();
        settings.attach(this);
        storagePaths = new StoragePaths();
        storagePaths.setActivity(this);
        watermarkPainter = new OverlayPaints();
        // The overlay painter starts with two anti-aliased paints and a Dimensions; savePhoto
        // hands it to OverlayRenderer to draw the stamp.
        watermarkPainter.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        watermarkPainter.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        watermarkPainter.dimensions = new Dimensions();
        cameraController = new CameraController(this);
        focusView = new FocusOverlay();
        focusView.attach(this);
        // Focus box: white 3 dp stroke (6 px at density 2.0) and white 24 dp text.
        focusView.rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusView.rectPaint.setStyle(Paint.Style.STROKE);
        focusView.rectPaint.setStrokeWidth(3 * displayMetrics.density);
        focusView.rectPaint.setColor(Color.WHITE);
        focusView.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusView.textPaint.setColor(Color.WHITE);
        focusView.textPaint.setTextSize(24 * displayMetrics.density);
        cameraSettingsPanel = firstPanel = new SettingsMenu();
        cameraSettingsPanel.attach(this);
        cameraSettingsPopup = secondPanel = new SettingsMenu2();
        cameraSettingsPopup.setActivity(this);
        paintStyle = new PaintStyleDialog();
        paintStyle.attach(this);
        new ActivityBinder().bindActivity(this);
        orientationAnimator = new ViewRotator();
        orientationAnimator.setActivity(this);
        tracker = new OrientationTracker();
        tracker.setActivity(this);
        tracker.initListener();
        locationProvider = new LocationFetcher();
        locationProvider.setActivity(this);
        locationTracker = new LocationTracker();
        locationTracker.setActivity(this);

        // The loads run after every helper exists and before the location tracker, map and ads
        // start, so those start with the stored choices.
        settings.loadCameraChoice();
        settings.loadCameraSettings();
        settings.loadSaveFolder();
        settings.loadPoiMap();
        settings.loadEpMap();
        settings.loadNotCameraPrefs();
        settings.loadFileNameFormat();
        settings.loadAdInfo();
        settings.loadPlayRating();
        // Silent capture is on whenever soundEnable is anything but "1"; for example, "0" turns
        // the shutter sound off.
        setCaptureModeFlag(Integer.valueOf(settings.cameraSettings.soundEnable) != 1);

        locationTracker.initialize();
        mapHolder = new MapFragmentHolder();
        mapHolder.setActivity(this);
        mapHolder.startMap();
        mapCache = new MapCacheStore();
        mapCache.init(this);
        adController = new AdManager();
        adController.setup(this, savedInstanceState);
        purchaseManager = new BillingManager();
        purchaseManager.attach(this);
        purchaseManager.checkBillingService();

        ((SurfaceView) previewView).getHolder().addCallback(this);
        // The detector receives every touch on the preview; ZoomListener changes the camera zoom
        // while a pinch runs.
        final ScaleGestureDetector zoomDetector = new ScaleGestureDetector(this, new ZoomListener());
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new gesture clears pinched. Once the detector reports a scale in progress,
                // pinched stays set until the next ACTION_DOWN, so lifting the fingers after a
                // pinch does not refocus.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    pinched = false;
                zoomDetector.onTouchEvent(event);
                pinched |= zoomDetector.isInProgress();
                // A plain tap moves the focus box to the touch point and starts a focus, but only
                // when a camera is open and reported its focus modes.
                if (event.getAction() == MotionEvent.ACTION_UP && !pinched
                        && cameraController.camera != null && cameraController.focusModes != null) {
                    focusView.centerRectAt((int) event.getX(), (int) event.getY());
                    autoFocus();
                }
                // Always consumes the event so the rest of the gesture keeps arriving here.
                return true;
            }
        });
        cameraSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null menuLayout means the panel is closed; the button toggles it and shows the
                // enabled background while it is open.
                if (cameraSettingsPanel.menuLayout == null) {
                    cameraSettingsPanel.showMenu();
                    cameraSettingsButton.setBackgroundResource(R.drawable.selector_btn_camera_settings_enabled);
                } else {
                    closeMenus();
                }
            }
        });

        // One listener serves all the buttons listed below, choosing by view id; screens whose
        // results matter are started for a result so onActivityResult can reload settings.
        View.OnClickListener buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_capture:
                        capture();
                        break;
                    case R.id.btn_gallery:
                        openGallery();
                        break;
                    case R.id.btn_paint_style:
                        paintStyle.show();
                        break;
                    case R.id.btn_rate:
                        startActivityForResult(new Intent(MainActivity.this, PlayRatingActivity.class), REQUEST_RATING);
                        break;
                    case R.id.btn_more_apps:
                        startActivity(new Intent(MainActivity.this, PromoteActivity.class));
                        break;
                    case R.id.btn_file_naming:
                        startActivityForResult(new Intent(MainActivity.this, FileNamingActivity.class), REQUEST_FILE_NAMING);
                        break;
                    case R.id.btn_save_folder:
                        // The current save folder is passed so the picker opens there; the
                        // REQUEST_FOLDER branch stores its answer.
                        startActivityForResult(new Intent(MainActivity.this, FolderSelectActivity.class)
                                .putExtra("folder_path", storagePaths.getSaveDir()), REQUEST_FOLDER);
                        break;
                    case R.id.btn_edit_poi:
                        startActivityForResult(new Intent(MainActivity.this, EditPoiActivity.class), REQUEST_EDIT_POI);
                        break;
                }
            }
        };
        for (int id : new int[]{R.id.btn_capture, R.id.btn_gallery, R.id.btn_paint_style, R.id.btn_rate, R.id.btn_more_apps, R.id.btn_file_naming, R.id.btn_save_folder, R.id.btn_edit_poi})
            findViewById(id).setOnClickListener(buttons);

        // onResume checks again on every resume and starts nothing while the permissions are
        // missing.
        if (!locationTracker.hasPermissions())
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The review screen sends bPhotoSaved false on discard: every file of the last capture is
        // deleted and the list emptied. A missing extra counts as kept.
        if (requestCode == REQUEST_REVIEW && data != null && !data.getBooleanExtra("bPhotoSaved", true)) {
            for (File file : lastPhotos)
                file.delete();
            lastPhotos.clear();
        } else if (requestCode == REQUEST_FILE_NAMING) {
            settings.loadFileNameFormat();
        } else if (requestCode == REQUEST_FOLDER && resultCode == RESULT_OK && data != null) {
            settings.saveFolder = data.getStringExtra("folder_path");
            settings.saveSaveFolder();
        } else if (requestCode == REQUEST_EDIT_POI && resultCode == RESULT_OK) {
            settings.loadEpMap();
            settings.resetCrossMap();
        } else if (requestCode == REQUEST_RATING) {
            settings.loadPlayRating();
        }
    }

    /** Takes a picture after the countdown setting's seconds. */
    void capture() {
        // Ignored with no open camera, or while an earlier capture still waits for its picture.
        if (cameraController.camera == null || capturing)
            return;
        capturing = true;
        // The countdown setting is in seconds: "3" delays the shot by 3000 ms, and "0" posts it
        // for the next pass of the UI loop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // capturing is cleared in the callback before the save, so a new capture can be
                // requested as soon as the picture data has arrived.
                cameraController.takePicture(!silentCapture, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        capturing = false;
                        savePhoto(data);
                    }
                });
            }
        }, Integer.valueOf(settings.cameraSettings.countDownTimer) * 1000L);
    }

    /**
     * Writes what the GPS picture save setting asks (0 original and stamped, 1 stamped, 2 original;
     * GPS use No forces 2) into the save folder, tagged with the fix and the orientation, advances
     * the cumulative number and opens the review.
     */
    void savePhoto(byte[] jpeg) {
        // gpsUse 0 turns GPS off and forces save mode 2, the original only; otherwise
        // gpsPictureSave picks mode 0, 1 or 2.
        int save = Integer.valueOf(settings.cameraSettings.gpsUse) == 0 ? 2 : Integer.valueOf(settings.cameraSettings.gpsPictureSave);
        int quality = Integer.valueOf(settings.cameraSettings.pictureQuality);
        Location location;
        Address address;
        // Location and address are read together under the results lock so both come from the same
        // update.
        synchronized (locationProvider.results) {
            location = locationProvider.results.location;
            address = locationProvider.results.address;
        }
        storagePaths.ensureDirs();
        String dir = storagePaths.getSaveDir();
        // A blank counter is reset to "1" so the parses here and in fileNamePart get a number.
        if (settings.cumulativeText.trim().length() == 0)
            settings.cumulativeText = "1";
        String base = buildFileName(location, address), name = base;
        // If either base.jpg or basemap.jpg exists, numbers from 2 upward are appended (base2,
        // base3, …) until neither exists, so the original and the stamped pair share one free
        // name.
        for (int n = 2; new File(dir, name + ".jpg").exists() || new File(dir, name + "map.jpg").exists(); n++)
            name = base + n;
        int orientation = cameraController.pictureOrientation(currentOrientation);
        // lastPhotos is rebuilt for this capture; tagPhoto appends each file it tags, so the
        // original comes before the stamped copy.
        lastPhotos.clear();
        try {
            // The camera's JPEG, with its EXIF; a temporary copy when only the stamped photo is kept.
            File original = save == 1 ? File.createTempFile("camera", ".jpg", getCacheDir()) : new File(dir, name + ".jpg");
            FileOutputStream cameraOut = new FileOutputStream(original);
            cameraOut.write(jpeg);
            cameraOut.close();
            // The kept original gets the GPS and orientation tags; a temporary original only
            // serves as the source for copying EXIF.
            if (save != 1)
                tagPhoto(original, location, orientation);
            if (save != 2) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A mutable bitmap lets the overlay be drawn straight onto the decoded photo.
                options.inMutable = true;
                Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
                // The renderer reads the shared results, so the lock is held while it draws.
                synchronized (locationProvider.results) {
                    OverlayRenderer.renderOverlay(true, new Canvas(photo), watermarkPainter, locationProvider.results,
                            orientation, OverlayInfo.fromSettings(settings));
                }
                File file = new File(dir, name + "map.jpg");
                FileOutputStream out = new FileOutputStream(file);
                // Quality setting 0 writes JPEG quality 90, 1 writes 95, and 2 or above writes
                // 100.
                photo.compress(Bitmap.CompressFormat.JPEG, quality == 1 ? 95 : quality >= 2 ? 100 : 90, out);
                out.close();
                photo.recycle();
                // The stamped file first receives the original's EXIF; tagPhoto then writes GPS
                // and orientation over it, so those tags are the final ones.
                ExifGpsCopier.copyExif(original.getPath(), file.getPath());
                tagPhoto(file, location, orientation);
            }
            // In mode 1 the temporary original is removed once its EXIF has been copied.
            if (save == 1)
                original.delete();
        } catch (IOException e) {
            // Any write failure shows the no-storage alert and ends the save: the counter does not
            // advance and no review opens.
            locationTracker.showNoStorageAlert(0);
            return;
        }
        // The counter advances only after a successful save ("7" becomes "8") and is stored at
        // once with the name format.
        settings.cumulativeText = String.valueOf(Integer.valueOf(settings.cumulativeText) + 1);
        settings.saveFileNameFormat();
        settings.photoCount++;
        adController.preloadInterstitial();
        adController.showInterstitialIfReady();
        // Every written file goes to the media scanner; the last one, the stamped photo when there
        // is one, is opened for review.
        String[] paths = new String[lastPhotos.size()];
        for (int i = 0; i < paths.length; i++)
            paths[i] = lastPhotos.get(i).getPath();
        MediaScannerConnection.scanFile(this, paths, null, null);
        startActivityForResult(new Intent(this, ImageSaveActivity.class).putExtra("photo_path", paths[paths.length - 1]),
                REQUEST_REVIEW);
    }

    /** The fix's GPS tags and the orientation code (an EXIF orientation) on a written photo. */
    void tagPhoto(File file, Location location, int orientation) throws IOException {
        // Without a fix, only the orientation is written. Because the file is added to lastPhotos
        // here, only tagged files are scanned, reviewed or deleted on discard.
        ExifInterface exif = new ExifInterface(file.getPath());
        if (location != null)
            exif.setLatLong(location.getLatitude(), location.getLongitude());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        lastPhotos.add(file);
    }

    /**
     * The file name the way FileNamingActivity previews it: the checked parts in their order, each
     * followed by "___", without the characters a file name cannot hold.
     */
    String buildFileName(Location location, Address address) {
        // The seven order slots hold part keys; fileNamePart gives empty text for unknown keys or
        // unchecked parts, and those are skipped.
        String[] order = {settings.fileNameOrder0, settings.fileNameOrder1, settings.fileNameOrder2, settings.fileNameOrder3,
                settings.fileNameOrder4, settings.fileNameOrder5, settings.fileNameOrder6};
        String name = "";
        for (String part : order) {
            String text = fileNamePart(part, location, address);
            // Each kept part ends with "___": custom text "trip" then the counter "00012" give
            // "trip___00012___".
            if (text.trim().length() > 0)
                name = name + text + "___";
        }
        // The stripping runs after joining, so it also clears these characters from user text and
        // address lines.
        for (String c : new String[]{"\\", "/", ":", "*", "?", "\"", "<", ">", "|"})
            name = name.replace(c, "");
        return name;
    }

    String fileNamePart(String part, Location location, Address address) {
        long now = System.currentTimeMillis();
        // With epAutoPoi set, the coordinates come from the fix, or from the stored POI map point
        // when there is none; otherwise they are the entered ep position.
        double latitude = settings.epAutoPoi ? (location != null ? location.getLatitude() : settings.poiMapLatitude) : settings.epLatitude;
        double longitude = settings.epAutoPoi ? (location != null ? location.getLongitude() : settings.poiMapLongitude) : settings.epLongitude;
        if (part.equals("custom1") && settings.custom1Cb)
            return settings.custom1Text;
        if (part.equals("custom2") && settings.custom2Cb)
            return settings.custom2Text;
        if (part.equals("custom3") && settings.custom3Cb)
            return settings.custom3Text;
        if (part.equals("cumulative") && settings.cumulativeCb)
            return String.format(Locale.US, "%05d", Integer.valueOf(settings.cumulativeText));
        if (part.equals("datetime") && settings.datetimeCb)
            return DateFormat.format(settings.datetimeWeekCb ? "yyyyMMdd(E)" : "yyyyMMdd", now) + "_"
                    + DateFormat.format(settings.datetime24Cb ? "kkmmss" : "hhmmss(aa)", now);
        if (part.equals("address") && settings.addressCb) {
            String[] lines;
            // The line source is the entered ep lines when epAutoPoi is off, the geocoded address
            // when there is one, and otherwise the stored name lines.
            if (!settings.epAutoPoi)
                lines = new String[]{settings.epLine1, settings.epLine2, settings.epLine3, settings.epLine4};
            else if (address != null)
                lines = new String[]{address.getAddressLine(0), AddressUtils.getLocalityName(address),
                        AddressUtils.getAdminAreaName(address), address.getCountryName()};
            else
                lines = new String[]{settings.nameLine1, settings.nameLine2, settings.nameLine3, settings.nameLine4};
            boolean[] checked = {settings.addressLine1Cb, settings.addressLine2Cb, settings.addressLine3Cb, settings.addressLine4Cb};
            String text = "";
            for (int i = 3; i >= 0; i--) {
                if (!checked[i])
                    continue;
                String line = lines[i] == null || lines[i].trim().length() == 0 ? "line" + (i + 1) : lines[i];
                text = text.length() > 0 ? text + "__" + line : line;
            }
            return text;
        }
        if (part.equals("latlng") && settings.latLngCb) {
            String text = "";
            // The decimal form is rounded to six places; when DMS is also checked, both forms
            // appear, joined by "__".
            if (settings.latLngDecimalCb)
                text = GeoMath.round(latitude, 6) + "_" + GeoMath.round(longitude, 6);
            if (settings.latLngDmsCb)
                text = (text.length() > 0 ? text + "__" : "") + GeoMath.formatLatitude(latitude) + "_" + GeoMath.formatLongitude(longitude);
            return text;
        }
        // Unknown keys and unchecked parts produce nothing.
        return "";
    }

    /** Opens the photos per the photo-viewer setting: the internal viewer, or an outside viewer or editor. */
    void openGallery() {
        int viewer = Integer.valueOf(settings.cameraSettings.photoViewer);
        // Viewer 0, or no photo kept since launch or the last discard, opens the internal viewer
        // on the save folder.
        if (viewer == 0 || lastPhotos.isEmpty()) {
            startActivity(new Intent(this, PhotoViewerActivity.class).putExtra("folder_path", storagePaths.getSaveDir()));
            return;
        }
        FileUriHelper uris = new FileUriHelper();
        uris.setActivity(this);
        // Setting 2 sends an edit intent and any other a view intent, on the newest file with read
        // and write grants; setting 3 wraps it in a chooser.
        Intent intent = new Intent(viewer == 2 ? Intent.ACTION_EDIT : Intent.ACTION_VIEW)
                .setDataAndType(uris.getUri(lastPhotos.get(lastPhotos.size() - 1)), "image/jpeg")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(viewer == 3 ? Intent.createChooser(intent, null) : intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing starts without the permissions; a later resume tries again.
        if (!locationTracker.hasPermissions())
            return;
        storagePaths.ensureDirs();
        cameraController.startCamera();
        // Without a camera, a message is shown and the screen closes.
        if (cameraController.camera == null) {
            Toast.makeText(this, getString(R.string.CAMERA_NOT_FOUND), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        updatePreviewLayout();
        focusView.show();
        focusView.layoutViews();
        // Autofocus is posted 500 ms later rather than run at once.
        scheduleAutoFocus();
        tracker.startListening();
        locationTracker.start();
        locationProvider.startThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Returns early when no camera is open, so the stop and save steps below run only when the
        // camera is open.
        if (cameraController.camera == null)
            return;
        tracker.stopListening();
        locationProvider.stopThread();
        locationTracker.terminate();
        closeMenus();
        cameraController.close();
        // Settings are written on every pause that has an open camera, so they persist when the
        // screen is left.
        settings.saveCameraChoice();
        settings.saveCameraSettings();
        settings.saveNotCameraPrefs();
        settings.saveFileNameFormat();
        settings.saveSaveFolder();
        settings.saveAdInfo();
    }

    @Override
    protected void onDestroy() {
        // Releases the location clients and the ads, which live for the whole activity and are not
        // stopped in onPause.
        locationTracker.disconnect();
        locationProvider.release();
        adController.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        // Each touch or key press marks the user as active for the location tracker.
        locationTracker.markActive();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel or option list first; otherwise it shows the exit ad, and the
        // screen closes only if exitAllowed is then true.
        if (cameraSettingsPanel.menuLayout != null || cameraSettingsPopup.container != null) {
            closeMenus();
            return;
        }
        adController.showExitAd();
        if (exitAllowed)
            finish();
    }

    /** Closes the option list and the settings panel. */
    void closeMenus() {
        cameraSettingsPopup.removeMenu();
        cameraSettingsPanel.hideMenu();
    }

    /** Called before a provider alert is shown: the menus would cover it. */
    public void prepareForDialog(View view) {
        closeMenus();
    }

    /**
     * Records the orientation code for later captures, then turns the buttons, overlay, level view
     * and layouts, and redraws the preview.
     */
    public void rotateUi(int code) {
        currentOrientation = code;
        orientationAnimator.rotateButtons(code);
        orientationAnimator.rotateOverlay(code);
        orientationAnimator.rotateLevelView(code);
        orientationAnimator.rotateAndResizeLayouts(code);
        orientationAnimator.invalidatePreview(code);
    }

    /** "0.0" for zero, otherwise the value with its sign and one decimal, e.g. "+1.5", "-0.5". */
    public String formatSignedDecimal(float value) {
        if (value == 0)
            return "0.0";
        return String.format(Locale.US, "%+.1f", value);
    }

    public void scheduleAutoFocus() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                autoFocus();
            }
        }, 500);
    }

    void autoFocus() {
        if (cameraController.camera == null)
            return;
        // Only auto and macro modes take a one-shot focus; a running focus is cancelled first so a
        // quick second tap restarts it. Other modes are left alone.
        String mode = cameraController.camera.getParameters().getFocusMode();
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
            cameraController.camera.cancelAutoFocus();
            cameraController.camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        }
    }

    /** Sizes the preview to the on-screen output size, centred. */
    public void updatePreviewLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        // The two sizes are swapped: an outputWidth of 1920 and an outputHeight of 1080 give a
        // view 1080 wide and 1920 tall.
        params.width = cameraController.outputHeight;
        params.height = cameraController.outputWidth;
        previewView.setLayoutParams(params);
    }

    /** true: take pictures without the shutter sound. */
    public void setCaptureModeFlag(Boolean flag) {
        silentCapture = flag;
    }

    public Bitmap loadAssetBitmap(String assetPath) {
        // Returns null when the asset cannot be opened; try-with-resources closes the stream
        // either way.
        try (InputStream in = getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The preview starts once the surface exists; size changes and destruction are left to
        // onResume and onPause, which open and close the camera.
        cameraController.startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** Pinch on the preview zooms the camera; the zoom box shows the level while pinching. */
    class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Camera.Parameters params = cameraController.camera.getParameters();
            if (!params.isZoomSupported())
                return true;
            List<Integer> ratios = params.getZoomRatios();
            // Ratios are in hundredths (400 means 4.0×); the factor is multiplied by the pinch
            // scale and clamped between 1.0 and the top ratio divided by 100.
            zoomCurrent = Math.max(1.0f, Math.min(zoomCurrent * detector.getScaleFactor(), ratios.get(params.getMaxZoom()) / 100f));
            int index = 0;
            // Picks the highest step whose ratio does not exceed the factor: with ratios 100, 150,
            // 200 and a factor of 1.8, index 1 (150) is set.
            while (index < params.getMaxZoom() && ratios.get(index + 1) <= zoomCurrent * 100)
                index++;
            params.setZoom(index);
            cameraController.camera.setParameters(params);
            // The level is rounded to one decimal: 1.84 shows as 1.8.
            focusView.zoomIndicator.zoomLevel = Math.round(zoomCurrent * 10) / 10f;
            focusView.zoomIndicator.setVisibility(View.VISIBLE);
            focusView.zoomIndicator.invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The zoom box hides when the pinch ends; the zoom stays where it was set.
            focusView.zoomIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
