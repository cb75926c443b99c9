/*
 * Pairs a setting type id with a row colour; CameraController creates these and later reads type
 * to decide which parameter to set.
 */
package com.calletor.gpsmapcamera.menu;

/**
 * One row of the camera-settings menu: the setting it stands for (type 0-9, 11, 13-22, the ids
 * SettingsMenu and SettingsMenu2 dispatch on) and the colour that marks a non-default value.
 */
public class MenuItem2 {
    public int type;
    public int color;

    public MenuItem2(int type, int color) {
        this.type = type;
        this.color = color;
    }
}
