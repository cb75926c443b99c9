/*
 * Copies files so they can be handed to other apps as URIs, and records each original path and
 * copy path in two parallel lists. On Android 7.0 and later the copy goes into a "shared" folder
 * under the primary external files directory and is exposed through FileProvider. On older
 * versions the copy lands beside the source file and is exposed as a file URI. The lists grow only
 * when a copy succeeds, and the getLast methods read their newest entry. deleteSharedFiles removes
 * files on disk but leaves the lists, which only clearPaths empties. setActivity must come before
 * any other instance call.
 */
package com.calletor.gpsmapcamera.storage;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.calletor.gpsmapcamera.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SharedFileManager {
    private ArrayList<String> originalPaths = new ArrayList<String>();
    private ArrayList<String> copiedPaths = new ArrayList<String>();
    private Activity activity;

    private File getSharedDir() {
        return new File(getPrimaryExternalDir(activity), "shared");
    }

    public void setActivity(Activity a) {
        activity = a;
    }

    public void deleteSharedFiles() {
        File dir = new File(getPrimaryExternalDir(activity), "shared");
        // listFiles gives null when the folder does not exist or cannot be read, and then nothing
        // is deleted.
        File[] files = dir.listFiles();

        if (files == null)
            return;

        if (files.length == 0)
            return;

        for (int i = 0; i < files.length; ++i) {
            File f = files[i];
            // Subfolders are skipped, so only plain files directly inside the shared folder are
            // removed.
            if (f.isDirectory())
                continue;
            f.delete();
        }
    }

    /**
     * Returns the newest copy path, or null when no copy has succeeded since the last clearPaths.
     */
    public String getLastCopiedPath() {
        if (copiedPaths.size() > 0)
            return copiedPaths.get(copiedPaths.size() - 1);
        return null;
    }

    /**
     * File.lastModified gives 0 for a missing file, so 0 means either that no copy is recorded or
     * that the recorded copy has since been deleted, for example by deleteSharedFiles.
     */
    public long getLastCopiedModified() {
        if (copiedPaths.size() > 0) {
            return new File(copiedPaths.get(copiedPaths.size() - 1)).lastModified();
        }
        return 0;
    }

    public void clearPaths() {
        originalPaths.clear();
        copiedPaths.clear();
    }

    public Uri copyToShared(File src) {
        Uri external;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File parentFile = getSharedDir();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            String itemName = src.getName();
            String destPath = parentFile.getAbsolutePath() + "/" + itemName;
            destPath = FileUtils.makeUniquePath(destPath);
            File dest = new File(destPath);

            // A failed copy returns null with nothing recorded.
            try {
                if (!FileUtils.copyFile(src, dest))
                    return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            originalPaths.add(src.getAbsolutePath());
            copiedPaths.add(dest.getAbsolutePath());

            external = FileProvider.getUriForFile(activity, "com.calletor.gpsmapcamera.myfileprovider", dest);
        } else {
            // Below Android 7.0 the destination folder is the source's own folder, and a source
            // with no parent path returns null without copying.
            String parentDir = src.getParent();

            if (parentDir == null)
                return null;

            File parentFile = new File(parentDir);
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            String itemName = src.getName();
            String destPath = parentFile.getAbsolutePath() + "/" + itemName;
            destPath = FileUtils.makeUniquePath(destPath);
            File dest = new File(destPath);

            try {
                if (!FileUtils.copyFile(src, dest))
                    return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            originalPaths.add(src.getAbsolutePath());
            copiedPaths.add(dest.getAbsolutePath());

            external = Uri.fromFile(dest);
        }

        return external;
    }

    /**
     * ContextCompat lists the app-specific external directories with the primary one first, so
     * entry 0 is taken; an empty array gives null.
     */
    public static File getPrimaryExternalDir(Context context) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs.length > 0) {
            return dirs[0];
        }
        return null;
    }
}
