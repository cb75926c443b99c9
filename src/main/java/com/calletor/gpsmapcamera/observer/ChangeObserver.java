/*
 * Routes both ContentObserver callbacks to one settable listener, and the one-argument form
 * forwards a null Uri.
 */
package com.calletor.gpsmapcamera.observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class ChangeObserver extends ContentObserver {
	private OnChangeListener listener;

	public interface OnChangeListener {
		void onChanged(boolean self, Uri uri);
	}

	public ChangeObserver(Handler handler) {
		super(handler);
	}

	public void setListener(OnChangeListener arg) {
		listener = arg;
	}

	@Override
	public void onChange(boolean selfChange) {
		onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean self, Uri uri) {
		// Reading the field once means the null check and the call use the same listener.
		OnChangeListener l = listener;
		if (l != null) l.onChanged(self, uri);
	}
}
