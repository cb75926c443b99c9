/*
 * Decides which folder to save to and supplies the app folders and a temp file path, built from
 * FileUtils folder helpers and MainActivity settings. setActivity must run first, because
 * getSaveDir reads activity.settings and getTempFilePath uses the stored context.
 */
package com.calletor.gpsmapcamera.storage;

import android.content.Context;

import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.util.FileUtils;

import java.io.File;

public class StoragePaths {
    MainActivity activity;
    Context context;

    public void setActivity(MainActivity a) {
        activity = a;
        context = activity;
    }

    // Resolves the configured save folder, falling back to one of the app folders
    public String getSaveDir() {
        boolean bNoValidSaveDirFound = false;
        boolean bFolderVersionIssue = false;

        // saveFolder must not be null, or compareToIgnoreCase throws.
        String saveDir = activity.settings.saveFolder;

        // The comparison ignores case, so "DEFAULT_NEW" also selects FileUtils.getAppFolder, and
        // "default_old" in any case selects getAppFolderAlt.
        int compareResult = saveDir.compareToIgnoreCase("default_new");
        if (compareResult == 0) {
            bFolderVersionIssue = true;
        } else {
            compareResult = saveDir.compareToIgnoreCase("default_old");
            if (compareResult == 0) {
                bNoValidSaveDirFound = true;
            } else {
                final File dir = new File(saveDir);
                boolean valid = FileUtils.isWritableDirectory(dir);

                // A custom folder that is not writable falls back according to the alt folder. If
                // the alt folder is missing or empty, the result is getAppFolder; otherwise it is
                // getAppFolderAlt. A writable custom folder is returned unchanged.
                if (!valid) {
                    if (isDirEmpty())
                        bFolderVersionIssue = true;
                    else
                        bNoValidSaveDirFound = true;
                }
            }
        }

        if (bFolderVersionIssue) {
            saveDir = FileUtils.getAppFolder();
        } else if (bNoValidSaveDirFound)
            saveDir = FileUtils.getAppFolderAlt();

        return saveDir;
    }

    public boolean isDirEmpty() {
        File altDir = new File(FileUtils.getAppFolderAlt());
        File[] filesOld = altDir.listFiles();

        // A missing alt folder makes listFiles return null, so it counts as empty.
        return filesOld == null || filesOld.length <= 0;
    }


    /**
     * Creates each app folder when it is absent, and returns true on every path.
     */
    public boolean ensureDirs() {
        String dir = FileUtils.getAppFolderAlt();
        final File pfile = new File(dir);
        if (!pfile.exists())
            pfile.mkdirs();

        dir = FileUtils.getAppFolder();
        final File pfileOld = new File(dir);
        if (!pfileOld.exists())
            pfileOld.mkdirs();

        return true;
    }

    public String getTempFilePath() {
        // Each call gives the same temp.txt in the external cache, so all callers share one file.
        File dir = context.getExternalCacheDir();
        return dir.getPath() + "/temp.txt";
    }

}
