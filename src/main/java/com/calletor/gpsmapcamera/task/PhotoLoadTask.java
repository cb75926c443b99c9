/*
 * Runs optional callbacks at the AsyncTask stages: a pre-load callback on the UI thread before the
 * work, a start callback on the background thread, and a finish callback on the UI thread
 * afterwards. The background work is whatever the start callback does. The pre-load and start
 * steps are skipped when the weakly held activity is gone or finishing, while finish still runs.
 */
package com.calletor.gpsmapcamera.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class PhotoLoadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so a pending task does not keep a closed activity in memory.
     */
    private WeakReference<Activity> activityRef;
    private LoadStartCallback startCallback=null;
    private PreLoadCallback preCallback;
    private LoadFinishCallback finishCallback=null;

    public PhotoLoadTask(Activity activity) {
        activityRef= new WeakReference<Activity>(activity);
    }

    public void setStartCallback(LoadStartCallback callback) {
        this.startCallback=callback;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        final Activity activity= activityRef.get();
        if (activity==null || activity.isFinishing()) {
            return;
        }
        if (this.preCallback!=null) {
            this.preCallback.onPreLoad();
        }
    }

    public void setFinishCallback(LoadFinishCallback callback) {
        this.finishCallback=callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Activity activity= activityRef.get();
        if (activity==null || activity.isFinishing()) {
            return null;
        }
        // Runs on the background thread, so this callback must not touch views.
        if (this.startCallback!=null) {
            this.startCallback.onStart();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread even when doInBackground skipped the start callback.
        if (this.finishCallback!=null) {
            this.finishCallback.onFinish();
        }
    }

    public interface LoadFinishCallback {
        void onFinish();
    }

    public interface LoadStartCallback {
        void onStart();
    }

    public interface PreLoadCallback {
        void onPreLoad();
    }
}
