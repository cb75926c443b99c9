/*
 * Deletes the photos selected in PhotoViewerActivity without blocking the UI. onPreExecute copies
 * the selected records on the UI thread, doInBackground removes each one, and onPostExecute calls
 * the callback, which has to be set before execute to be called.
 */
package com.calletor.gpsmapcamera.activity;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.calletor.gpsmapcamera.activity.model.Record;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Works on the viewer's selected photos in the background. Mode 0 deletes each one: its
 * MediaStore row by the record's _id, then its file. The callback runs on the UI thread when the
 * task ends.
 */
public class PhotoScanTask extends AsyncTask<Void, Void, Void> {

    /**
     * A weak reference, so the task does not keep a closed viewer alive; each step does nothing
     * once the viewer is gone.
     */
    private WeakReference<PhotoViewerActivity> activityRef;
    private ScanCallback callback = null;
    /**
     * A snapshot of the selection, filled on the UI thread and only read in the background.
     */
    private final ArrayList<Record> records = new ArrayList<Record>();
    int mode;

    public PhotoScanTask(PhotoViewerActivity activity, int mode) {
        this.activityRef = new WeakReference<PhotoViewerActivity>(activity);
        this.mode = mode;
    }

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PhotoViewerActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // Selection keys are positions in photos; the records are taken now, before any reload.
        for (Integer position : activity.selectedPhotos.keySet()) {
            records.add(activity.photos.get(position.intValue()));
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        PhotoViewerActivity activity = activityRef.get();
        // Other modes and a vanished viewer do no work, but the callback still runs.
        if (activity == null || mode != 0) {
            return null;
        }
        ContentResolver cr = activity.getContentResolver();
        for (Record record : records) {
            // The row is deleted first, then the file, which is skipped if already gone.
            cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{String.valueOf(record.getId())});
            File file = new File(record.getPath());
            if (file.exists()) {
                file.delete();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread, so the callback may reload the viewer's list directly.
        if (this.callback != null) {
            this.callback.onScanFinished();
        }
    }

    public interface ScanCallback {
        void onScanFinished();
    }
}
