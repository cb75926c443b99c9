/*
 * Finds the first camera whose facing equals the stored cameraChoice, opens it, builds the menu
 * rows from what its Camera.Parameters report, loads that facing's stored values through
 * SettingsStore and pushes them back into the parameters. buildItems must run before
 * applySettings, because applySettings only sets values whose row is in settingItems. The preview
 * starts on whichever of startCamera and startPreview runs last, since each checks the other's
 * state. close saves the current facing's parameters before releasing the camera.
 */
package com.calletor.gpsmapcamera.menu;

import android.hardware.Camera;
import android.support.media.ExifInterface;
import android.view.SurfaceHolder;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.storage.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens the camera named by settings.cameraSettings.cameraChoice (0 back, 1 front), lists the
 * settings it supports for the menus, applies the stored values to it and runs its preview on the
 * activity's SurfaceView.
 */
public class CameraController {
    MainActivity activity;
    /**
     * Null until startPreview is called; startCamera starts the preview only when it is set.
     */
    SurfaceHolder holder = null;

    /**
     * Null whenever no camera is open; close and a failed open set it back to null.
     */
    public Camera camera = null;
    /**
     * -1 when no camera matched the stored facing or opening it failed; pictureOrientation reads
     * the info of this camera.
     */
    public int cameraId = -1;
    /**
     * Set once by the constructor; row 0, the camera switch, is offered only when both are true.
     */
    public boolean hasBackCamera = false;
    public boolean hasFrontCamera = false;
    /** On-screen preview size, long side as the width. */
    public int outputWidth;
    public int outputHeight;
    /** Camera preview size chosen for the current picture size. */
    public int previewLongSide;
    public int previewShortSide;
    /** ISO of camera 0 (backIso) and camera 1 (frontIso) when the parameters do not report it. */
    public String backIso;
    public String frontIso;

    /**
     * Rebuilt by each buildItems; its order is the menu order, and applySettings sets only the
     * types present here.
     */
    public List<MenuItem2> settingItems = new ArrayList<MenuItem2>();
    /**
     * Each is null when supported found the camera not reporting it, so readers must check for
     * null.
     */
    public List<String> cameraFaceNames, flashModes, sceneModes, whiteBalanceModes, colorEffects, focusModes,
            antibandingModes, exposureValues, isoValues;
    public List<Camera.Size> pictureSizes;
    public List<String> qualityOptions, gpsOptions, gpsSaveOptions, mapTypes, zoomLabels, mapZoomLevels,
            gridOptions, photoViewerOptions, soundOptions, countdownOptions, warningOptions;

    static final int CAMERA_COLOR = 0xFFFFC107;
    static final int GPS_COLOR = 0xFF4FC3F7;
    static final int APP_COLOR = 0xFF81C784;

    public CameraController(MainActivity activity) {
        this.activity = activity;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                hasBackCamera = true;
            else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                hasFrontCamera = true;
        }
    }

    /** Opens the chosen camera, loads its stored parameters, applies them and starts the preview. */
    public void startCamera() {
        // cameraChoice holds 0 or 1, which equal CAMERA_FACING_BACK and CAMERA_FACING_FRONT, so it
        // is compared to info.facing directly; a non-numeric value throws NumberFormatException.
        int facing = Integer.valueOf(activity.settings.cameraSettings.cameraChoice);
        cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1)
            return;
        // Camera.open throws RuntimeException when the camera is unavailable, for example held by
        // another app; the controller is then left with no camera.
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
            cameraId = -1;
            return;
        }
        buildItems();
        // Loads this facing's stored values into cameraSettings before they are applied.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            activity.settings.loadFrontCameraParams();
        else
            activity.settings.loadCameraParams();
        applySettings();
        // info still holds the matched camera because the loop broke there. A front camera turns
        // the other way: orientation 270 gives (360 - 270) % 360 = 90, and 0 gives 0; a back
        // camera at 90 uses 90.
        int degrees = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation % 360) % 360 : info.orientation;
        camera.setDisplayOrientation(degrees);
        if (holder != null)
            startPreview(holder);
    }

    /** Saves the open camera's parameters and releases it. */
    public void close() {
        if (camera == null)
            return;
        // The store is picked by the current cameraChoice, so that value must still name the
        // facing that was opened.
        if (Integer.valueOf(activity.settings.cameraSettings.cameraChoice) == Camera.CameraInfo.CAMERA_FACING_FRONT)
            activity.settings.saveFrontCameraParams();
        else
            activity.settings.saveCameraParams();
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void startPreview(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // no surface yet: the preview starts when it is created
        }
    }

    /**
     * The EXIF orientation of a picture taken at the given rotation code (1, 6, 3, 8 as a back
     * sensor mounted at 90 degrees gives them): the front sensor turns the other way, as its
     * display orientation does.
     */
    public int pictureOrientation(int code) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        List<Integer> codes = Arrays.asList(ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270);
        // device is the rotation each code stands for minus 90, since the codes are given as a
        // 90-degree back sensor produces them: normal gives -90, rotate 90 gives 0, rotate 180
        // gives 90, rotate 270 gives 180; a code not in the list gives index -1 and so -180.
        int device = codes.indexOf(code) * 90 - 90;
        int degrees = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? info.orientation - device : info.orientation + device;
        // Adding 720 keeps the sum positive before dividing. Back at 90 with code 6: 90 + 0 = 90,
        // 810 / 90 % 4 = 1, rotate 90. Front at 270 with code 6: 270 - 0 = 270, 990 / 90 % 4 = 3,
        // rotate 270.
        return codes.get((degrees + 720) / 90 % 4);
    }

    /** Takes a picture with or without the shutter sound; the preview runs again before callback gets the JPEG. */
    public void takePicture(boolean shutterSound, final Camera.PictureCallback callback) {
        // Requires an open camera; only the JPEG callback is given, so no shutter or raw data is
        // delivered.
        camera.enableShutterSound(shutterSound);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Needed because the camera leaves its preview stopped after a capture; the
                // callback gets the same Camera instance.
                camera.startPreview();
                callback.onPictureTaken(data, camera);
            }
        });
    }

    /** Sets the values held in settings.cameraSettings on the open camera. */
    void applySettings() {
        CameraSettings s = activity.settings.cameraSettings;
        // Rows of other types, such as 0 or the GPS and app rows, match no branch and set nothing.
        Camera.Parameters params = camera.getParameters();
        for (MenuItem2 item : settingItems) {
            // exposure is stored as a compensation index, not an EV value; the menu label for it
            // is index times the step.
            if (item.type == 1) params.setFlashMode(s.flash);
            else if (item.type == 2) params.setSceneMode(s.scene);
            else if (item.type == 3) params.setExposureCompensation(Integer.valueOf(s.exposure));
            else if (item.type == 4) params.setWhiteBalance(s.whiteBalance);
            else if (item.type == 5) params.set("iso", s.iso);
            else if (item.type == 6) params.setColorEffect(s.effect);
            else if (item.type == 7) params.setFocusMode(s.focus);
            else if (item.type == 8) params.setAntibanding(s.antibanding);
            else if (item.type == 9) {
                params.setPictureSize(Integer.valueOf(s.pictureWidth), Integer.valueOf(s.pictureHeight));
                // The preview size is whatever computePreviewSize last left in these fields, not a
                // stored value.
                params.setPreviewSize(previewLongSide, previewShortSide);
            }
        }
        int quality = Integer.valueOf(s.pictureQuality);
        // Stored quality 1 gives JPEG 95, 2 or 3 give 100, and 0 or any other value gives 90.
        params.setJpegQuality(quality == 1 ? 95 : quality == 2 || quality == 3 ? 100 : 90);
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            // a stored value the camera refuses: it keeps its own
        }
    }

    void buildItems() {
        Camera.Parameters params = camera.getParameters();
        settingItems.clear();
        cameraFaceNames = strings(R.string.CameraFace_Back, R.string.CameraFace_Front);
        if (hasBackCamera && hasFrontCamera)
            settingItems.add(new MenuItem2(0, CAMERA_COLOR));
        flashModes = supported(params.getSupportedFlashModes(), params.getFlashMode(), 1);
        sceneModes = supported(params.getSupportedSceneModes(), params.getSceneMode(), 2);
        exposureValues = new ArrayList<String>();
        // One label per compensation index from min to max inclusive; with min -2, max 2 and step
        // 0.5 the labels come from -1.0, -0.5, 0, 0.5 and 1.0.
        float step = params.getExposureCompensationStep();
        for (int i = params.getMinExposureCompensation(); i <= params.getMaxExposureCompensation(); i++)
            exposureValues.add(activity.formatSignedDecimal(i * step));
        if (params.getMinExposureCompensation() != 0 || params.getMaxExposureCompensation() != 0)
            settingItems.add(new MenuItem2(3, CAMERA_COLOR));
        whiteBalanceModes = supported(params.getSupportedWhiteBalance(), params.getWhiteBalance(), 4);
        // A comma-separated list; when the camera does not report it, both the list and row 5 are
        // absent.
        String isoList = params.get("iso-values");
        isoValues = isoList == null ? null : Arrays.asList(isoList.split(","));
        if (isoValues != null)
            settingItems.add(new MenuItem2(5, CAMERA_COLOR));
        colorEffects = supported(params.getSupportedColorEffects(), params.getColorEffect(), 6);
        focusModes = supported(params.getSupportedFocusModes(), params.getFocusMode(), 7);
        antibandingModes = supported(params.getSupportedAntibanding(), params.getAntibanding(), 8);
        pictureSizes = params.getSupportedPictureSizes();
        settingItems.add(new MenuItem2(9, CAMERA_COLOR));

        qualityOptions = strings(R.string.PictureQuality_Normal, R.string.PictureQuality_Good, R.string.PictureQuality_Better);
        // The fourth quality, stored as 3, is offered only on high-memory devices.
        if (activity.highMemory)
            qualityOptions.add(activity.getString(R.string.PictureQuality_Best));
        gpsOptions = strings(R.string.GpsUse_No, R.string.GpsUse_Fine, R.string.GpsUse_Coarse);
        gpsSaveOptions = strings(R.string.GpsPictureSave_Both, R.string.GpsPictureSave_OneGps, R.string.GpsPictureSave_OneOrg);
        mapTypes = new ArrayList<String>(Arrays.asList(activity.getResources().getStringArray(R.array.map_type_array)));
        zoomLabels = new ArrayList<String>(Arrays.asList("1X", "4X"));
        mapZoomLevels = new ArrayList<String>();
        for (int zoom = 11; zoom <= 21; zoom++)
            mapZoomLevels.add(String.valueOf(zoom));
        gridOptions = strings(R.string.MapSize_Small, R.string.MapSize_Middle, R.string.MapSize_Large);
        photoViewerOptions = strings(R.string.PhotoViewer_Internal, R.string.PhotoViewer_ExternalViewer,
                R.string.PhotoViewer_ExternalEditor, R.string.PhotoViewer_ALL);
        soundOptions = strings(R.string.SoundEnable_Disable, R.string.SoundEnable_Enable);
        // Off first, then 1 to 9 seconds, so the list index equals the delay in seconds.
        countdownOptions = strings(R.string.CountDownTimer_Off);
        for (int sec = 1; sec <= 9; sec++)
            countdownOptions.add(sec + " " + activity.getString(R.string.CountDownTimer_Sec));
        warningOptions = strings(R.string.WarningDialogEnable_Disable, R.string.WarningDialogEnable_Enable);
        // Fixed rows in menu order, which is not numeric: 16 comes before 15, and 21 and 22 before
        // 20.
        settingItems.add(new MenuItem2(11, APP_COLOR));
        settingItems.add(new MenuItem2(13, GPS_COLOR));
        settingItems.add(new MenuItem2(14, GPS_COLOR));
        settingItems.add(new MenuItem2(16, GPS_COLOR));
        settingItems.add(new MenuItem2(15, GPS_COLOR));
        settingItems.add(new MenuItem2(17, GPS_COLOR));
        settingItems.add(new MenuItem2(18, GPS_COLOR));
        settingItems.add(new MenuItem2(19, APP_COLOR));
        settingItems.add(new MenuItem2(21, APP_COLOR));
        settingItems.add(new MenuItem2(22, APP_COLOR));
        settingItems.add(new MenuItem2(20, APP_COLOR));
    }

    /** The camera's supported values, and a row of the given type, when it reports both. */
    List<String> supported(List<String> values, String current, int type) {
        if (values == null || current == null)
            return null;
        settingItems.add(new MenuItem2(type, CAMERA_COLOR));
        return values;
    }

    List<String> strings(int... ids) {
        List<String> list = new ArrayList<String>();
        for (int id : ids)
            list.add(activity.getString(id));
        return list;
    }

    /** The current ISO from the parameters, or null when the camera does not report it. */
    public String formatParameters(Camera.Parameters params) {
        return params.get("iso");
    }

    /** The largest supported picture size. */
    public Camera.Size getBestPictureSize() {
        // Ties keep the earlier size; an empty list gives null.
        Camera.Size best = null;
        for (Camera.Size size : pictureSizes)
            if (best == null || size.width * size.height > best.width * best.height)
                best = size;
        return best;
    }

    public boolean hasPictureSize(int width, int height) {
        for (Camera.Size size : pictureSizes)
            if (size.width == width && size.height == height)
                return true;
        return false;
    }

    /**
     * Picks the largest preview size with the aspect ratio closest to the picture size in
     * settings, and the on-screen size that shows it across the display's width.
     */
    public void computePreviewSize() {
        SettingsStore settings = activity.settings;
        // The stored picture size as a ratio, e.g. 4000 by 3000 gives 1.333.
        double ratio = Double.valueOf(settings.cameraSettings.pictureWidth) / Double.valueOf(settings.cameraSettings.pictureHeight);
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            double diff = Math.abs((double) size.width / size.height - ratio);
            // A size wins when its ratio is closer by more than 0.001, or is within 0.001 of the
            // best and has more pixels: for ratio 1.333, 1440x1080 (diff 0) beats 1920x1080 (diff
            // 0.444), and among several 4:3 sizes the largest wins.
            if (best == null || diff < bestDiff - 0.001 || (diff < bestDiff + 0.001 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        previewLongSide = best.width;
        previewShortSide = best.height;
        // The short side fills the display's shorter dimension and the long side follows the
        // preview's ratio: a 1080-wide display and a 1440x1080 preview give 1080 by 1440, the
        // division truncating.
        outputHeight = Math.min(activity.displayMetrics.widthPixels, activity.displayMetrics.heightPixels);
        outputWidth = outputHeight * previewLongSide / previewShortSide;
    }
}
