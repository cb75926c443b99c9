/*
 * Asks the media scanner to index the given files, then waits off the UI thread until the first
 * path's scan completes or about five seconds pass, and fires callbacks. onPreExecute starts the
 * scan on the UI thread and sets scanPending. doInBackground polls that flag every 100 ms, sleeps
 * another 100 ms, then calls the delay callback on the background thread. onPostExecute calls the
 * done callback on the UI thread, so both callbacks must be set before execute.
 */
package com.calletor.gpsmapcamera.task;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class CopyAndScanTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<Activity> activityRef;
    private CopyDelayCallback delayCallback=null;
    private CopyDoneCallback doneCallback=null;
    String[] paths;
    /**
     * Written by the scanner's completion callback and read by the polling loop on another thread;
     * volatile makes the clearing visible to the loop.
     */
    volatile boolean scanPending=false;

    public CopyAndScanTask(Activity activity, String[] paths) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.paths = paths;
    }

    public void setDelayCallback(CopyDelayCallback callback) {
        this.delayCallback = callback;
    }

    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    protected void onPreExecute() {
        super.onPreExecute();
        final Activity activity = this.activityRef.get();
        // With the activity gone no scan starts, scanPending stays false, and doInBackground also
        // returns early.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        scanFile(activity, this.paths);
    }

    public void setDoneCallback(CopyDoneCallback callback) {
        this.doneCallback = callback;
    }

    protected Void doInBackground(Void... params) {
        Activity activity = this.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            // Returning early skips the delay callback, but onPostExecute still calls the done
            // callback.
            return null;
        }
        int count=0;
        // ++count<50 allows at most 49 sleeps of 100 ms, about 4.9 seconds; an interrupt is only
        // logged and polling goes on.
        while (scanPending==true && ++count<50) { // wait delay five seconds at most
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (this.delayCallback != null) {
            this.delayCallback.onDelay();
        }
        return null;
    }

    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.doneCallback != null) {
            this.doneCallback.onDone();
        }
    }

    public interface CopyDelayCallback {
        void onDelay();
    }

    public interface CopyDoneCallback {
        void onDone();
    }

    private void scanFile(Activity activity, String[] paths) {
        // Set before the request, since the scanner may answer at once.
        scanPending = true;
        MediaScannerConnection.scanFile(activity, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Only the first path's completion clears the flag; completions for the other
                // paths are ignored.
                if (path.equals(paths[0])) {
                    scanPending = false;
                }
            }
        });
    }
}
