/*
 * Turns a file into a URI that can be shared. On Android 7.0 and later it returns a FileProvider
 * content URI, because passing file URIs to other apps there throws FileUriExposedException; on
 * older versions it returns a plain file URI. setActivity must come first.
 */
package com.calletor.gpsmapcamera.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriHelper {

    Activity activity;

    public void setActivity(Activity a) {
        activity = a;
    }

    public Uri getUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(activity, "com.calletor.gpsmapcamera.myfileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public void reset() {
    }
}
