/*
 * Every method goes through label, which turns dashes and underscores into spaces and capitalises
 * only the first character.
 */
package com.calletor.gpsmapcamera.menu;

import android.content.Context;

/**
 * Turns a Camera.Parameters value (e.g. "cloudy-daylight", "continuous-picture", "50hz") into the
 * text shown in the settings menus ("Cloudy daylight", "Continuous picture", "50Hz").
 */
public class LabelFormatter {

    public static String flashLabel(Context context, String value) {
        return label(value);
    }

    public static String sceneLabel(Context context, String value) {
        return label(value);
    }

    public static String whiteBalanceLabel(Context context, String value) {
        return label(value);
    }

    public static String colorEffectLabel(Context context, String value) {
        return label(value);
    }

    public static String focusModeLabel(Context context, String value) {
        return label(value);
    }

    public static String antibandingLabel(Context context, String value) {
        // label leaves the digits first, so only the unit needs fixing: "50hz" becomes "50Hz".
        return label(value).replace("hz", "Hz");
    }

    static String label(String value) {
        // A null value throws here; an empty one comes back empty, since charAt(0) would fail on
        // it.
        String text = value.replace('-', ' ').replace('_', ' ');
        if (text.isEmpty())
            return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
