/*
 * Holds the app's persisted settings as public fields and copies them to and from several
 * SharedPreferences files, one file per settings group, with each group handled by a load and save
 * method pair. Camera settings, back-camera parameters and front-camera parameters all share one
 * CameraSettings object and one preferences file, so the caller must save whichever camera's
 * values are currently held before loading the other. The save methods for camera choice, camera
 * settings and camera parameters do nothing until their matching load has run. attach must be
 * called first, because every method reaches storage through the attached activity's context.
 * Several methods also clear the activity's shared location results under that object's lock so
 * cached map data is rebuilt.
 */
package com.calletor.gpsmapcamera.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.calletor.gpsmapcamera.GpsMapCameraConstants;
import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.constants.StateConstants;
import com.calletor.gpsmapcamera.data.AppConfig;
import com.calletor.gpsmapcamera.menu.CameraController;
import com.calletor.gpsmapcamera.menu.CameraSettings;
import com.calletor.gpsmapcamera.util.PrefsUtils;

import java.util.Locale;

public class SettingsStore {
    /**
     * Set by attach; gives access to the camera controller, location provider, storage paths and
     * the highMemory flag.
     */
    MainActivity activity;
    /**
     * The same object as activity, used only to open SharedPreferences files; it is null until
     * attach runs.
     */
    Context context;
    public String saveFolder;
    public int playRatingFlag = 0;
    public int shareAppFlag = 0;
    /**
     * Starts at 1 so a first launch reads as one use; saveNotCameraPrefs stores this value plus
     * one.
     */
    public int appUsedCount = 1;
    public boolean recommendDlgDontShow = false;
    public boolean addDatetime = true;
    public boolean showWeek = true;
    public boolean showHour24 = false;
    public int bgTransparency = 100;
    public int fgTransparency = 78;
    public int paintStyleIndex = 0;
    public boolean paintOption00 = true;
    public boolean paintOption01 = true;
    public boolean paintOption02 = true;
    public boolean paintOption10 = true;
    public boolean paintOption11 = true;
    public boolean paintOption12 = true;
    public boolean paintOption20 = true;
    public boolean paintOption21 = true;
    public boolean paintOption22 = true;
    public boolean paintOption30 = true;
    public boolean paintOption31 = true;
    public boolean paintOption40 = true;
    public boolean paintOption41 = true;
    public boolean paintOption50 = true;
    public boolean paintOption51 = true;
    public boolean paintOption60 = true;
    public boolean paintOption70 = true;
    public boolean paintOption80 = true;
    public boolean paintOption81 = true;
    /**
     * Colours are packed ARGB ints with the alpha byte first; each default here matches the
     * fallback used in loadNotCameraPrefs.
     */
    public int bgColor = 0xff888888;
    public int addressColor = 0xffFFFFFF;
    public int latLngColor = 0xffFFFFFF;
    public int weatherColor = 0xffFFFFFF;
    public int dateTimeColor = 0xffFFFFFF;
    /**
     * Shared by the settings load and save methods and by both the back and front camera parameter
     * methods; values are kept as strings even when numeric.
     */
    public CameraSettings cameraSettings = new CameraSettings();
    /**
     * Whether a cross map position is stored; loadEpMap clears it when the stored language differs
     * from the device locale.
     */
    public boolean crossMapSaved = false;
    // 交叉指示准星的最后经纬度
    public double crossMapLatitude = 0.0;
    public double crossMapLongitude = 0.0;
    public String crossLanguage = "en";
    public boolean epAutoPoi = true;
    public double epLatitude = 0.0;
    public double epLongitude = 0.0;
    public String epLine1 = "-";
    public String epLine2 = "-";
    public String epLine3 = "-";
    public String epLine4 = "-";
    /**
     * The POI map fields are loaded by loadPoiMap and written by savePoiMap; poiLanguage records
     * the locale the cached POI belongs to.
     */
    public boolean poiMapSaved = false;
    public double poiMapLatitude = 0.0;
    public double poiMapLongitude = 0.0;
    public String poiLanguage = "en";
    public String nameLine1 = "";
    public String nameLine2 = "";
    public String nameLine3 = "";
    public String nameLine4 = "";
    /**
     * The ow* fields are read and written only when TERTIARY_CODE equals AppConfig.selectedIndex;
     * their condition values are strings.
     */
    public boolean owCached = false;
    public long owLastTimeMilli = 0L;
    public double owLatitude = 0.0;
    public double owLongitude = 0.0;
    public String owConditionCode = "10d";
    public String owConditionTemp = "0";
    /**
     * The weather* fields are read and written only when TERTIARY_CODE equals
     * AppConfig.defaultValue; their condition values are ints.
     */
    public boolean weatherCached = false;
    public long weatherLastTimeMilli = 0L;
    public double weatherLatitude = 0.0;
    public double weatherLongitude = 0.0;
    public int weatherConditionCode = 3200;
    public int weatherConditionTemp = 0;
    /**
     * Load guards: each becomes true when its load method finishes, and the matching save method
     * returns early while it is false, so defaults are never written over stored values before
     * those values have been read.
     */
    boolean cameraChoiceLoaded = false;
    boolean cameraParamsLoaded = false;
    boolean frontCameraParamsLoaded = false;
    boolean cameraSettingsLoaded = false;
    /**
     * Seven slots that hold the order of file-name parts; the defaults list each part name once.
     */
    public String fileNameOrder0 = "custom1";
    public String fileNameOrder1 = "cumulative";
    public String fileNameOrder2 = "datetime";
    public String fileNameOrder3 = "custom2";
    public String fileNameOrder4 = "address";
    public String fileNameOrder5 = "latlng";
    public String fileNameOrder6 = "custom3";
    /**
     * Each flag turns on one file-name part; only datetimeCb defaults to true.
     */
    public boolean custom1Cb = false;
    public boolean cumulativeCb = false;
    public boolean datetimeCb = true;
    public boolean custom2Cb = false;
    public boolean addressCb = false;
    public boolean latLngCb = false;
    public boolean custom3Cb = false;
    public boolean datetimeWeekCb = false;
    public boolean datetime24Cb = false;
    public boolean addressLine4Cb = true;
    public boolean addressLine3Cb = true;
    public boolean addressLine2Cb = true;
    public boolean addressLine1Cb = true;
    public boolean latLngDecimalCb = true;
    public boolean latLngDmsCb = true;
    public String custom1Text = "[ExampleBrand]";
    public String cumulativeText = "1";
    public String custom2Text = "[Tourism]";
    public String custom3Text = "[WithSomebody]";
    public int adRsmBtnClickCount = 0;
    public int adRsmBtnTotalCount = 0;
    public int defaultLimit = 50;
    public int photoCount = 0;
    public int rewardCredits = 0;

    // save camera choice
    public void saveCameraChoice() {
        // Without this guard, a save before loadCameraChoice would overwrite the stored choice
        // with whatever cameraChoice held by default.
        if (!cameraChoiceLoaded)
            return;
        // Camera choice, camera settings and both cameras' parameters all live in this one file,
        // each under its own keys.
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cameraChoice", cameraSettings.cameraChoice);
        // commit writes to disk synchronously on the calling thread; its boolean result is not
        // checked.
        editor.commit();
    }

    // save camera settings
    public void saveCameraSettings() {
        if (!cameraSettingsLoaded)
            return;
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("pictureQuality", cameraSettings.pictureQuality);
        editor.putString("gpsUse", cameraSettings.gpsUse);
        editor.putString("gpsPictureSave", cameraSettings.gpsPictureSave);
        editor.putString("mapType", cameraSettings.mapType);
        editor.putString("mapResolution", cameraSettings.mapResolution);

        editor.putString("mapZoomScale", cameraSettings.mapZoomScale);

        editor.putString("mapSize", cameraSettings.mapSize);
        editor.putString("photoViewer", cameraSettings.photoViewer);
        editor.putString("soundEnable", cameraSettings.soundEnable);
        editor.putString("countDownTimer", cameraSettings.countDownTimer);
        editor.putString("warningDialogEnable", cameraSettings.warningDialogEnable);

        // The save time is also put back into cameraSettings, so the in-memory value matches what
        // was just stored.
        long currentTimeMillis = System.currentTimeMillis();
        cameraSettings.currentTimeMillis = String.valueOf(currentTimeMillis);

        editor.putString("currentTimeMillis", cameraSettings.currentTimeMillis);

        editor.commit();
    }

    // save camera params
    public void saveCameraParams() {
        if (!cameraParamsLoaded)
            return;
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Only parameters that the controller exposes as setting items are written, so keys for
        // unsupported features are left as they are; a repeated type just writes the same key
        // again.
        for (int i = 0; i < activity.cameraController.settingItems.size(); i++) {
            int type = activity.cameraController.settingItems.get(i).type;

            // Item types 1 to 9 map to flash, scene, exposure, white balance, ISO, effect, focus,
            // antibanding and picture size; type 9 writes both width and height.
            if (type == 1) {
                editor.putString("flash", cameraSettings.flash);
            } else if (type == 2) {
                editor.putString("scene", cameraSettings.scene);
            } else if (type == 3) {
                editor.putString("exposure", cameraSettings.exposure);
            } else if (type == 4) {
                editor.putString("whiteBalance", cameraSettings.whiteBalance);
            } else if (type == 5) {
                editor.putString("iso", cameraSettings.iso);
            } else if (type == 6) {
                editor.putString("effect", cameraSettings.effect);
            } else if (type == 7) {
                editor.putString("focus", cameraSettings.focus);
            } else if (type == 8) {
                editor.putString("antibanding", cameraSettings.antibanding);
            } else if (type == 9) {
                editor.putString("pictureWidth", cameraSettings.pictureWidth);
                editor.putString("pictureHeight", cameraSettings.pictureHeight);
            }
        }

        editor.commit();
    }

    // save camera params1
    public void saveFrontCameraParams() {
        // Mirrors saveCameraParams, but writes the front-camera keys, which carry a "1" suffix.
        if (!frontCameraParamsLoaded)
            return;
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Reads the same cameraSettings fields as the back-camera save, so it must run while those
        // fields hold front-camera values.
        for (int i = 0; i < activity.cameraController.settingItems.size(); i++) {
            int type = activity.cameraController.settingItems.get(i).type;

            if (type == 1) {
                editor.putString("flash1", cameraSettings.flash);
            } else if (type == 2) {
                editor.putString("scene1", cameraSettings.scene);
            } else if (type == 3) {
                editor.putString("exposure1", cameraSettings.exposure);
            } else if (type == 4) {
                editor.putString("whiteBalance1", cameraSettings.whiteBalance);
            } else if (type == 5) {
                editor.putString("iso1", cameraSettings.iso);
            } else if (type == 6) {
                editor.putString("effect1", cameraSettings.effect);
            } else if (type == 7) {
                editor.putString("focus1", cameraSettings.focus);
            } else if (type == 8) {
                editor.putString("antibanding1", cameraSettings.antibanding);
            } else if (type == 9) {
                editor.putString("pictureWidth1", cameraSettings.pictureWidth);
                editor.putString("pictureHeight1", cameraSettings.pictureHeight);
            }
        }

        editor.commit();
    }

    /**
     * Marks both the POI map and the cross map as not saved and persists those flags, then clears
     * the cached location results so they are fetched again.
     */
    public void resetSavedMaps() {
        poiMapSaved = false;
        savePoiMap();

        crossMapSaved = false;
        saveEpMap();

        // Locks on the results object itself; other code that reads these four fields must use the
        // same lock to see them cleared together.
        synchronized (activity.locationProvider.results) {
            activity.locationProvider.results.address = null;
            activity.locationProvider.results.bitmap = null;
            activity.locationProvider.results.settings = null;
            activity.locationProvider.results.location = null;
        }
    }

    public void loadPoiMap() {
        // The POI map has its own preferences file, separate from the camera file and the EP/cross
        // file.
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_PoiMap_V1.2.2.ini", Context.MODE_PRIVATE);

        poiMapSaved = preferences.getBoolean("poi_saved_map_saved", false);
        // Doubles go through PrefsUtils because SharedPreferences has no double type; both
        // coordinates default to the same point that loadEpMap uses for the EP position.
        poiMapLatitude = PrefsUtils.getDouble(preferences, "poi_saved_map_latitude", 40.726767);
        poiMapLongitude = PrefsUtils.getDouble(preferences, "poi_saved_map_longitude", -74.077549);
        poiLanguage = preferences.getString("poi_saved_language", "en");

        nameLine1 = preferences.getString("nm_line1", "");
        nameLine2 = preferences.getString("nm_line2", "");
        nameLine3 = preferences.getString("nm_line3", "");
        nameLine4 = preferences.getString("nm_line4", "");

        // a cached POI in another language is dropped
        if (!poiLanguage.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            poiMapSaved = false;
            // The stored language is written back unchanged, so this check fires again on each
            // load until poiLanguage is updated.
            savePoiMap();
            synchronized (activity.locationProvider.results) {
                activity.locationProvider.results.address = null;
                activity.locationProvider.results.bitmap = null;
                activity.locationProvider.results.settings = null;
                activity.locationProvider.results.location = null;
            }
        }
    }

    public void loadCameraChoice() {
        // Preferences are read only on the first call; later calls keep the current cameraChoice.
        if (!cameraChoiceLoaded) {
            SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", Context.MODE_PRIVATE);

            CameraController controller = activity.cameraController;
            // The stored key is read on both paths; only its default differs, the back camera if
            // present and otherwise the front. If neither camera exists, cameraChoice is left
            // unchanged, yet the flag below is still set.
            if (controller.hasBackCamera) {
                cameraSettings.cameraChoice = preferences.getString("cameraChoice", String.valueOf(Camera.CameraInfo.CAMERA_FACING_BACK));
            } else if (controller.hasFrontCamera) {
                cameraSettings.cameraChoice = preferences.getString("cameraChoice", String.valueOf(Camera.CameraInfo.CAMERA_FACING_FRONT));
            }
        }

        cameraChoiceLoaded = true;
    }

    public void loadCameraSettings() {
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", Context.MODE_PRIVATE);

        // Unlike loadCameraChoice, this method rereads every key on each call.
        cameraSettings.pictureQuality = preferences.getString("pictureQuality", String.valueOf(0));
        // Devices without highMemory are capped at quality 2; for example, a stored "4" becomes
        // "2". The stored value is parsed as an integer here, so it must be a decimal string.
        if (!activity.highMemory && Integer.valueOf(cameraSettings.pictureQuality) >= 3) {
            cameraSettings.pictureQuality = String.valueOf(2);
        }
        cameraSettings.gpsUse = preferences.getString("gpsUse", String.valueOf(1));
        cameraSettings.gpsPictureSave = preferences.getString("gpsPictureSave", String.valueOf(0));
        cameraSettings.mapType = preferences.getString("mapType", String.valueOf(0));
        cameraSettings.mapResolution = preferences.getString("mapResolution", String.valueOf(0));

        cameraSettings.mapZoomScale = preferences.getString("mapZoomScale", String.valueOf(15));

        cameraSettings.mapSize = preferences.getString("mapSize", String.valueOf(0));
        cameraSettings.photoViewer = preferences.getString("photoViewer", String.valueOf(0));
        cameraSettings.soundEnable = preferences.getString("soundEnable", String.valueOf(1));
        cameraSettings.countDownTimer = preferences.getString("countDownTimer", "0");
        cameraSettings.warningDialogEnable = preferences.getString("warningDialogEnable", String.valueOf(1));
        // The last save time comes back as a string, "0" when no save has happened.
        cameraSettings.currentTimeMillis = preferences.getString("currentTimeMillis", "0");

        cameraSettingsLoaded = true;
    }

    /**
     * Requires an open camera: every default is taken from the camera's current parameters, so a
     * stored key wins and the camera's own value fills any gap.
     */
    public void loadCameraParams() {
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", Context.MODE_PRIVATE);

        // Parameters are fetched once before the loop, and every item reads its default from this
        // snapshot.
        Camera.Parameters parameters = activity.cameraController.camera.getParameters();
        for (int i = 0; i < activity.cameraController.settingItems.size(); i++) {
            int type = activity.cameraController.settingItems.get(i).type;

            if (type == 1) {
                cameraSettings.flash = preferences.getString("flash", parameters.getFlashMode());
            } else if (type == 2) {
                cameraSettings.scene = preferences.getString("scene", parameters.getSceneMode());
            } else if (type == 3) {
                cameraSettings.exposure = preferences.getString("exposure", String.valueOf(parameters.getExposureCompensation()));
            } else if (type == 4) {
                cameraSettings.whiteBalance = preferences.getString("whiteBalance", parameters.getWhiteBalance());
            } else if (type == 5) {
                CameraController controller = activity.cameraController;
                // When formatParameters returns null, the first entry in isoValues serves as the
                // default; backIso then always takes whatever ISO value was loaded.
                String formatIso = controller.formatParameters(parameters);
                if (formatIso == null) {
                    controller.backIso = controller.isoValues.get(0);
                    formatIso = activity.cameraController.backIso;
                }
                cameraSettings.iso = preferences.getString("iso", formatIso);
                activity.cameraController.backIso = cameraSettings.iso;
            } else if (type == 6) {
                cameraSettings.effect = preferences.getString("effect", parameters.getColorEffect());
            } else if (type == 7) {
                cameraSettings.focus = preferences.getString("focus", parameters.getFocusMode());
            } else if (type == 8) {
                cameraSettings.antibanding = preferences.getString("antibanding", parameters.getAntibanding());
            } else if (type == 9) {
                Camera.Size pictureOptimalSize;
                Camera.Size size = parameters.getPictureSize();
                // The controller's best picture size is preferred as the default, with the
                // camera's current picture size used when getBestPictureSize returns null.
                Camera.Size pictureSize = activity.cameraController.getBestPictureSize();
                if (pictureSize != null) {
                    pictureOptimalSize = pictureSize;
                } else {
                    pictureOptimalSize = size;
                }

                cameraSettings.pictureWidth = preferences.getString("pictureWidth", String.valueOf(pictureOptimalSize.width));
                cameraSettings.pictureHeight = preferences.getString("pictureHeight", String.valueOf(pictureOptimalSize.height));

                // fall back to the default size when the stored one is unsupported or malformed
                try {
                    int pw = Integer.valueOf(cameraSettings.pictureWidth);
                    int ph = Integer.valueOf(cameraSettings.pictureHeight);
                    if (!activity.cameraController.hasPictureSize(pw, ph)) {
                        cameraSettings.pictureWidth = String.valueOf(pictureOptimalSize.width);
                        cameraSettings.pictureHeight = String.valueOf(pictureOptimalSize.height);
                    }
                } catch (NumberFormatException exception) {
                    cameraSettings.pictureWidth = String.valueOf(pictureOptimalSize.width);
                    cameraSettings.pictureHeight = String.valueOf(pictureOptimalSize.height);
                }

                // Called only after the picture size fields are settled; the preview sides it
                // computes are copied into cameraSettings as strings.
                activity.cameraController.computePreviewSize();
                cameraSettings.previewLongSide = String.valueOf(activity.cameraController.previewLongSide);
                cameraSettings.previewShortSide = String.valueOf(activity.cameraController.previewShortSide);
            }
        }

        cameraParamsLoaded = true;
    }

    /**
     * Front-camera counterpart of loadCameraParams, reading the "1"-suffixed keys into the same
     * cameraSettings fields and updating frontIso.
     */
    public void loadFrontCameraParams() {
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", Context.MODE_PRIVATE);

        Camera.Parameters parameters = activity.cameraController.camera.getParameters();
        for (int i = 0; i < activity.cameraController.settingItems.size(); i++) {
            int type = activity.cameraController.settingItems.get(i).type;

            if (type == 1) {
                cameraSettings.flash = preferences.getString("flash1", parameters.getFlashMode());
            } else if (type == 2) {
                cameraSettings.scene = preferences.getString("scene1", parameters.getSceneMode());
            } else if (type == 3) {
                cameraSettings.exposure = preferences.getString("exposure1", String.valueOf(parameters.getExposureCompensation()));
            } else if (type == 4) {
                cameraSettings.whiteBalance = preferences.getString("whiteBalance1", parameters.getWhiteBalance());
            } else if (type == 5) {
                CameraController controller = activity.cameraController;
                String formatIso = controller.formatParameters(parameters);
                if (formatIso == null) {
                    controller.frontIso = controller.isoValues.get(0);
                    formatIso = activity.cameraController.frontIso;
                }
                cameraSettings.iso = preferences.getString("iso1", formatIso);
                activity.cameraController.frontIso = cameraSettings.iso;
            } else if (type == 6) {
                cameraSettings.effect = preferences.getString("effect1", parameters.getColorEffect());
            } else if (type == 7) {
                cameraSettings.focus = preferences.getString("focus1", parameters.getFocusMode());
            } else if (type == 8) {
                cameraSettings.antibanding = preferences.getString("antibanding1", parameters.getAntibanding());
            } else if (type == 9) {
                Camera.Size pictureOptimalSize;
                Camera.Size size = parameters.getPictureSize();
                Camera.Size pictureSize = activity.cameraController.getBestPictureSize();
                if (pictureSize != null) {
                    pictureOptimalSize = pictureSize;
                } else {
                    pictureOptimalSize = size;
                }

                // The stored size is taken as it is; unlike the back-camera load, there is no
                // hasPictureSize check or parse fallback here.
                cameraSettings.pictureWidth = preferences.getString("pictureWidth1", String.valueOf(pictureOptimalSize.width));
                cameraSettings.pictureHeight = preferences.getString("pictureHeight1", String.valueOf(pictureOptimalSize.height));

                activity.cameraController.computePreviewSize();
                cameraSettings.previewLongSide = String.valueOf(activity.cameraController.previewLongSide);
                cameraSettings.previewShortSide = String.valueOf(activity.cameraController.previewShortSide);
            }
        }

        frontCameraParamsLoaded = true;
    }

    public void loadEpMap() {
        // This file holds two groups: the EP position and address lines, which are only read here,
        // and the cross map state, which saveEpMap writes.
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", Context.MODE_PRIVATE);

        preferences.getFloat("ep_mapZoomLevel", 15);
        boolean autoPoi = preferences.getBoolean("ep_autoPOI", true);
        preferences.getBoolean("ep_enableEdit", false);
        double latitude = PrefsUtils.getDouble(preferences, "ep_latitude", 40.726767);
        double longitude = PrefsUtils.getDouble(preferences, "ep_longitude", -74.077549);
        String line1 = preferences.getString("ep_line1", "-");
        String line2 = preferences.getString("ep_line2", "-");
        String line3 = preferences.getString("ep_line3", "-");
        String line4 = preferences.getString("ep_line4", "-");

        // Locals are read first and then assigned to the fields in one step.
        epAutoPoi = autoPoi;

        epLatitude = latitude;
        epLongitude = longitude;
        epLine1 = line1;
        epLine2 = line2;
        epLine3 = line3;
        epLine4 = line4;

        crossMapSaved = preferences.getBoolean("cross_saved_map_saved", false);
        // Unlike the POI map, the cross map coordinates default to 0.0, 0.0.
        crossMapLatitude = PrefsUtils.getDouble(preferences, "cross_saved_map_latitude", 0.0);
        crossMapLongitude = PrefsUtils.getDouble(preferences, "cross_saved_map_longitude", 0.0);
        crossLanguage = preferences.getString("cross_saved_language", "en");

        // As in loadPoiMap, a language mismatch clears the saved flag, persists it and resets the
        // cached location results; crossLanguage itself is written back unchanged.
        if (!crossLanguage.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            crossMapSaved = false;
            saveEpMap();
            synchronized (activity.locationProvider.results) {
                activity.locationProvider.results.address = null;
                activity.locationProvider.results.bitmap = null;
                activity.locationProvider.results.settings = null;
                activity.locationProvider.results.location = null;
            }
        }
    }

    public void loadAdInfo() {
        // Reads the two resume-button counters, both defaulting to 0; saveAdInfo writes the same
        // two keys.
        SharedPreferences prefs2 = context.getSharedPreferences("JK.Fantasy_ForAdInfo.ini", Context.MODE_PRIVATE);
        adRsmBtnClickCount = prefs2.getInt("ad_rsm_btn_click_cnt", 0);
        adRsmBtnTotalCount = prefs2.getInt("ad_rsm_btn_click_tot_cnt", 0);
    }

    public void loadNotCameraPrefs() {
        SharedPreferences prefs1 = context.getSharedPreferences("JK.Fantasy_ForNotCamera.ini", Context.MODE_PRIVATE);
        // Holds the stored count; the increment happens only when saveNotCameraPrefs writes.
        appUsedCount = prefs1.getInt("app_used_count", 1);

        // The default for the don't-show flag depends on the build code: it is true when
        // PRIMARY_CODE equals STATE_SECOND and false otherwise. A value that has been stored wins
        // either way.
        if (GpsMapCameraConstants.PRIMARY_CODE == StateConstants.STATE_SECOND) {
            recommendDlgDontShow = prefs1.getBoolean("recommend_dlg_dont_show", true);
        } else {
            recommendDlgDontShow = prefs1.getBoolean("recommend_dlg_dont_show", false);
        }

        addDatetime = prefs1.getBoolean("add_datetime", true);
        showWeek = prefs1.getBoolean("pstl_week", true);
        showHour24 = prefs1.getBoolean("pstl_hour24", false);
        bgTransparency = prefs1.getInt("paint_style_tp_bg", 100);
        fgTransparency = prefs1.getInt("paint_style_tp_fg", 78);
        paintStyleIndex = prefs1.getInt("paint_style_func_index_v2", 0);

        // Each paint option key is the letters "pstl_cbx_v2_" plus the two digits in the field
        // name; all options default to true.
        paintOption00 = prefs1.getBoolean("pstl_cbx_v2_00", true);
        paintOption01 = prefs1.getBoolean("pstl_cbx_v2_01", true);
        paintOption02 = prefs1.getBoolean("pstl_cbx_v2_02", true);
        paintOption10 = prefs1.getBoolean("pstl_cbx_v2_10", true);
        paintOption11 = prefs1.getBoolean("pstl_cbx_v2_11", true);
        paintOption12 = prefs1.getBoolean("pstl_cbx_v2_12", true);
        paintOption20 = prefs1.getBoolean("pstl_cbx_v2_20", true);
        paintOption21 = prefs1.getBoolean("pstl_cbx_v2_21", true);
        paintOption22 = prefs1.getBoolean("pstl_cbx_v2_22", true);
        paintOption30 = prefs1.getBoolean("pstl_cbx_v2_30", true);
        paintOption31 = prefs1.getBoolean("pstl_cbx_v2_31", true);
        paintOption40 = prefs1.getBoolean("pstl_cbx_v2_40", true);
        paintOption41 = prefs1.getBoolean("pstl_cbx_v2_41", true);
        paintOption50 = prefs1.getBoolean("pstl_cbx_v2_50", true);
        paintOption51 = prefs1.getBoolean("pstl_cbx_v2_51", true);
        paintOption60 = prefs1.getBoolean("pstl_cbx_v2_60", true);
        paintOption70 = prefs1.getBoolean("pstl_cbx_v2_70", true);
        paintOption80 = prefs1.getBoolean("pstl_cbx_v2_80", true);
        paintOption81 = prefs1.getBoolean("pstl_cbx_v2_81", true);

        bgColor = prefs1.getInt("pstl_color_bg", 0xff888888);
        addressColor = prefs1.getInt("pstl_color_addr", 0xffFFFFFF);
        latLngColor = prefs1.getInt("pstl_color_latlng", 0xffFFFFFF);
        weatherColor = prefs1.getInt("pstl_color_weather", 0xffFFFFFF);
        dateTimeColor = prefs1.getInt("pstl_color_datetime", 0xffFFFFFF);
    }

    public void loadPhotoEditorTime() {
        SharedPreferences prefs3 = context.getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", Context.MODE_PRIVATE);
        prefs3.getLong("time_for_launch_ex_editor", 0);
    }

    public void loadPlayRating() {
        // Loads the rating and sharing flags, both 0 when never stored.
        SharedPreferences prefs5 = context.getSharedPreferences("JK.Fantasy_PlayRating", Context.MODE_PRIVATE);
        playRatingFlag = prefs5.getInt("play_rating_flag", 0);
        shareAppFlag = prefs5.getInt("share_app_flag", 0);
    }

    public void loadFileNameFormat() {
        SharedPreferences sp7 = context.getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", Context.MODE_PRIVATE);

        // Defaults match the field initialisers, so a missing file leaves these values as they
        // were at construction.
        fileNameOrder0 = sp7.getString("ffn_order0", "custom1");
        fileNameOrder1 = sp7.getString("ffn_order1", "cumulative");
        fileNameOrder2 = sp7.getString("ffn_order2", "datetime");
        fileNameOrder3 = sp7.getString("ffn_order3", "custom2");
        fileNameOrder4 = sp7.getString("ffn_order4", "address");
        fileNameOrder5 = sp7.getString("ffn_order5", "latlng");
        fileNameOrder6 = sp7.getString("ffn_order6", "custom3");

        custom1Cb = sp7.getBoolean("ffn_custom1_cb", false);
        cumulativeCb = sp7.getBoolean("ffn_cumulative_cb", false);
        datetimeCb = sp7.getBoolean("ffn_datetime_cb", true);
        custom2Cb = sp7.getBoolean("ffn_custom2_cb", false);
        addressCb = sp7.getBoolean("ffn_address_cb", false);
        latLngCb = sp7.getBoolean("ffn_latlng_cb", false);
        custom3Cb = sp7.getBoolean("ffn_custom3_cb", false);

        sp7.getBoolean("ffn_datetime_ymd_cb", true);
        datetimeWeekCb = sp7.getBoolean("ffn_datetime_week_cb", false);
        sp7.getBoolean("ffn_datetime_hms_cb", true);
        datetime24Cb = sp7.getBoolean("ffn_datetime_24_cb", false);

        addressLine4Cb = sp7.getBoolean("ffn_address_line4_cb", true);
        addressLine3Cb = sp7.getBoolean("ffn_address_line3_cb", true);
        addressLine2Cb = sp7.getBoolean("ffn_address_line2_cb", true);
        addressLine1Cb = sp7.getBoolean("ffn_address_line1_cb", true);

        latLngDecimalCb = sp7.getBoolean("ffn_latlng_decimal_cb", true);
        latLngDmsCb = sp7.getBoolean("ffn_latlng_dms_cb", true);

        custom1Text = sp7.getString("ffn_custom1_et", "[ExampleBrand]");
        cumulativeText = sp7.getString("ffn_cumulative_et", "1");
        custom2Text = sp7.getString("ffn_custom2_et", "[Tourism]");
        custom3Text = sp7.getString("ffn_custom3_et", "[WithSomebody]");
    }

    public void loadSaveFolder() {
        SharedPreferences sp4 = context.getSharedPreferences("JK.Fantasy_ForSaveFolder.ini", Context.MODE_PRIVATE);
        // The default path depends on the storage kind reported by activity.storagePaths. Any stored
        // path is used regardless of which kind is reported.
        if (activity.storagePaths.isDirEmpty()) {
            // With no stored path, isDirEmpty picks between the two default markers "default_new"
            // and "default_old".
            saveFolder = sp4.getString("saveFolderPath", "default_new");
        } else {
            saveFolder = sp4.getString("saveFolderPath", "default_old");
        }
    }

    public void placeholder() {
    }

    /**
     * Must run before any load or save, because every method uses context or activity.
     */
    public void attach(MainActivity activity) {
        this.activity = activity;
        context = activity;
    }

    public void loadWeatherInfo() {
        // Exactly one of the two key sets is used, chosen by comparing TERTIARY_CODE with
        // AppConfig; if neither comparison matches, nothing is read. Both sets share one file.
        if (GpsMapCameraConstants.TERTIARY_CODE == AppConfig.selectedIndex) {
            SharedPreferences sp8 = context.getSharedPreferences("JK.Fantasy_ForWeatherInfo.ini", Context.MODE_PRIVATE);
            // The fallback is the field's current value rather than a constant, so a missing key
            // leaves owCached unchanged.
            owCached = sp8.getBoolean("wi_ow_is_cached", owCached);
            owLastTimeMilli = sp8.getLong("wi_ow_last_time_milli", 0);
            owLatitude = PrefsUtils.getDouble(sp8, "wi_ow_latitude", 0.0);
            owLongitude = PrefsUtils.getDouble(sp8, "wi_ow_longitude", 0.0);
            owConditionCode = sp8.getString("wi_ow_conditioncode", "10d");
            owConditionTemp = sp8.getString("wi_ow_conditiontemp", "0");
        } else if (GpsMapCameraConstants.TERTIARY_CODE == AppConfig.defaultValue) {
            SharedPreferences sp9 = context.getSharedPreferences("JK.Fantasy_ForWeatherInfo.ini", Context.MODE_PRIVATE);
            // As in the other branch, a missing cached flag keeps the current field value.
            weatherCached = sp9.getBoolean("wi_is_cached", weatherCached);
            weatherLastTimeMilli = sp9.getLong("wi_last_time_milli", 0);
            weatherLatitude = PrefsUtils.getDouble(sp9, "wi_latitude", 0.0);
            weatherLongitude = PrefsUtils.getDouble(sp9, "wi_longitude", 0.0);
            weatherConditionCode = sp9.getInt("wi_conditioncode", 3200);
            weatherConditionTemp = sp9.getInt("wi_conditiontemp", 0);
        }
    }

    public void saveWeatherInfo() {
        // Uses the same branch test as loadWeatherInfo, so each branch writes exactly the keys its
        // load counterpart reads.
        if (GpsMapCameraConstants.TERTIARY_CODE == AppConfig.selectedIndex) {
            SharedPreferences.Editor editor8 = context.getSharedPreferences("JK.Fantasy_ForWeatherInfo.ini", Context.MODE_PRIVATE).edit();
            editor8.putBoolean("wi_ow_is_cached", owCached);
            editor8.putLong("wi_ow_last_time_milli", owLastTimeMilli);
            PrefsUtils.putDouble(editor8, "wi_ow_latitude", owLatitude);
            PrefsUtils.putDouble(editor8, "wi_ow_longitude", owLongitude);
            editor8.putString("wi_ow_conditioncode", owConditionCode);
            editor8.putString("wi_ow_conditiontemp", owConditionTemp);
            editor8.commit();
        } else if (GpsMapCameraConstants.TERTIARY_CODE == AppConfig.defaultValue) {
            SharedPreferences.Editor editor9 = context.getSharedPreferences("JK.Fantasy_ForWeatherInfo.ini", Context.MODE_PRIVATE).edit();
            editor9.putBoolean("wi_is_cached", weatherCached);
            editor9.putLong("wi_last_time_milli", weatherLastTimeMilli);
            PrefsUtils.putDouble(editor9, "wi_latitude", weatherLatitude);
            PrefsUtils.putDouble(editor9, "wi_longitude", weatherLongitude);
            editor9.putInt("wi_conditioncode", weatherConditionCode);
            editor9.putInt("wi_conditiontemp", weatherConditionTemp);
            editor9.commit();
        }
    }

    /**
     * Writes every field that loadPoiMap reads, including the four name lines.
     */
    public void savePoiMap() {
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_PoiMap_V1.2.2.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("poi_saved_map_saved", poiMapSaved);

        PrefsUtils.putDouble(editor, "poi_saved_map_latitude", poiMapLatitude);
        PrefsUtils.putDouble(editor, "poi_saved_map_longitude", poiMapLongitude);

        editor.putString("poi_saved_language", poiLanguage);
        editor.putString("nm_line1", nameLine1);
        editor.putString("nm_line2", nameLine2);
        editor.putString("nm_line3", nameLine3);
        editor.putString("nm_line4", nameLine4);
        editor.commit();
    }

    /**
     * Writes only the cross map keys plus the current map zoom scale and map size from
     * cameraSettings; the EP keys read by loadEpMap are not written here.
     */
    public void saveEpMap() {
        SharedPreferences preferences = context.getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("cross_saved_map_saved", crossMapSaved);
        PrefsUtils.putDouble(editor, "cross_saved_map_latitude", crossMapLatitude);
        PrefsUtils.putDouble(editor, "cross_saved_map_longitude", crossMapLongitude);

        editor.putString("cross_saved_mapZoomScale", cameraSettings.mapZoomScale);
        editor.putString("cross_saved_mapSize", cameraSettings.mapSize);
        editor.putString("cross_saved_language", crossLanguage);
        editor.commit();
    }

    public void saveAdInfo() {
        SharedPreferences prefs2 = context.getSharedPreferences("JK.Fantasy_ForAdInfo.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = prefs2.edit();
        editor2.putInt("ad_rsm_btn_click_cnt", adRsmBtnClickCount);
        editor2.putInt("ad_rsm_btn_click_tot_cnt", adRsmBtnTotalCount);
        editor2.commit();
    }

    public void saveNotCameraPrefs() {
        SharedPreferences prefs1 = context.getSharedPreferences("JK.Fantasy_ForNotCamera.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();
        // Example: a loaded count of 3 is stored as 4, while the field stays 3 until the next
        // loadNotCameraPrefs.
        editor1.putInt("app_used_count", appUsedCount + 1);
        editor1.putBoolean("recommend_dlg_dont_show", recommendDlgDontShow);
        editor1.putBoolean("add_datetime", addDatetime);
        editor1.putBoolean("pstl_week", showWeek);
        editor1.putBoolean("pstl_hour24", showHour24);
        editor1.putInt("paint_style_tp_bg", bgTransparency);
        editor1.putInt("paint_style_tp_fg", fgTransparency);
        editor1.putInt("paint_style_func_index_v2", paintStyleIndex);

        editor1.putBoolean("pstl_cbx_v2_00", paintOption00);
        editor1.putBoolean("pstl_cbx_v2_01", paintOption01);
        editor1.putBoolean("pstl_cbx_v2_02", paintOption02);
        editor1.putBoolean("pstl_cbx_v2_10", paintOption10);
        editor1.putBoolean("pstl_cbx_v2_11", paintOption11);
        editor1.putBoolean("pstl_cbx_v2_12", paintOption12);
        editor1.putBoolean("pstl_cbx_v2_20", paintOption20);
        editor1.putBoolean("pstl_cbx_v2_21", paintOption21);
        editor1.putBoolean("pstl_cbx_v2_22", paintOption22);
        editor1.putBoolean("pstl_cbx_v2_30", paintOption30);
        editor1.putBoolean("pstl_cbx_v2_31", paintOption31);
        editor1.putBoolean("pstl_cbx_v2_40", paintOption40);
        editor1.putBoolean("pstl_cbx_v2_41", paintOption41);
        editor1.putBoolean("pstl_cbx_v2_50", paintOption50);
        editor1.putBoolean("pstl_cbx_v2_51", paintOption51);
        editor1.putBoolean("pstl_cbx_v2_60", paintOption60);
        editor1.putBoolean("pstl_cbx_v2_70", paintOption70);
        editor1.putBoolean("pstl_cbx_v2_80", paintOption80);
        editor1.putBoolean("pstl_cbx_v2_81", paintOption81);

        editor1.putInt("pstl_color_bg", bgColor);
        editor1.putInt("pstl_color_addr", addressColor);
        editor1.putInt("pstl_color_latlng", latLngColor);
        editor1.putInt("pstl_color_weather", weatherColor);
        editor1.putInt("pstl_color_datetime", dateTimeColor);
        editor1.commit();
    }

    /**
     * Only the cumulative counter text is written here; the other file-name fields that
     * loadFileNameFormat reads are not written by this method.
     */
    public void saveFileNameFormat() {
        SharedPreferences sp7 = context.getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor7 = sp7.edit();

        editor7.putString("ffn_cumulative_et", cumulativeText);
        editor7.commit();
    }

    /**
     * Writes saveFolder exactly as held, so a default marker from loadSaveFolder gets persisted if
     * it has not been replaced.
     */
    public void saveSaveFolder() {
        SharedPreferences sp4 = context.getSharedPreferences("JK.Fantasy_ForSaveFolder.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor4 = sp4.edit();
        editor4.putString("saveFolderPath", saveFolder);
        editor4.commit();
    }

    /**
     * Clears only the cross map, unlike resetSavedMaps, which clears the POI map too.
     */
    public void resetCrossMap() {
        crossMapSaved = false;
        saveEpMap();
        synchronized (activity.locationProvider.results) {
            activity.locationProvider.results.address = null;
            activity.locationProvider.results.bitmap = null;
            activity.locationProvider.results.settings = null;
            activity.locationProvider.results.location = null;
            // Inside the same lock, lastTime is set to the current time and prevTime to 0, so the
            // provider's timing state is reset together with the cleared results.
            activity.locationProvider.lastTime = System.currentTimeMillis();
            activity.locationProvider.prevTime = 0L;
        }
    }
}
