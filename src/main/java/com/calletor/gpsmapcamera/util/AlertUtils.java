/*
 * Two static helpers that build and show an AlertDialog at once, returning nothing the caller
 * could later dismiss.
 */
package com.calletor.gpsmapcamera.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertUtils {

    /** A message with one button that runs the given listener. */
    public static void showDialog(Context context, String message, String buttonText,
                                  DialogInterface.OnClickListener onClick) {
        // The Cancel button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(buttonText, onClick)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** A message with an OK button. */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
