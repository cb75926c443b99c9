/*
 * Plain string fields that SettingsStore loads and saves and CameraController parses where it
 * needs numbers, so the numeric ones must hold decimal digits or Integer.valueOf throws.
 */
package com.calletor.gpsmapcamera.menu;

/**
 * The camera screen's settings as SettingsStore keeps and persists them, all as strings. The
 * first group is loaded by loadCameraChoice/loadCameraSettings, the camera parameters by
 * loadCameraParams (back camera) or loadFrontCameraParams (front camera).
 */
public class CameraSettings {
    public String cameraChoice = "0";
    public String pictureQuality = "0";
    public String gpsUse = "1";
    public String gpsPictureSave = "0";
    public String mapType = "0";
    public String mapResolution = "0";
    /**
     * The default zoom 15 lies within the 11..21 levels the menu offers.
     */
    public String mapZoomScale = "15";
    public String mapSize = "0";
    public String photoViewer = "0";
    public String soundEnable = "1";
    public String countDownTimer = "0";
    public String warningDialogEnable = "1";
    public String currentTimeMillis = "0";

    /**
     * Null until loadCameraParams or loadFrontCameraParams fills them; applySettings passes them
     * to Camera.Parameters, parsing exposure and picture size as integers.
     */
    public String flash;
    public String scene;
    public String exposure;
    public String whiteBalance;
    public String iso;
    public String effect;
    public String focus;
    public String antibanding;
    public String pictureWidth;
    public String pictureHeight;
    public String previewLongSide;
    public String previewShortSide;
}
