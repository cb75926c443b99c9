/*
 * Text field that catches the Back key before the input method handles it and, on key release,
 * posts message code 512 to the edit activity's handler after a 1 ms delay. setMainActivity must
 * link the activity first, since the reference starts null.
 */
package com.calletor.gpsmapcamera.customcontrol;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.calletor.gpsmapcamera.activity.EditPoiActivity;

public class EditTextWithBackKey extends EditText
{
	EditPoiActivity editPoiActivity = null;

    public EditTextWithBackKey(Context context) {
        super(context);
    }

    public EditTextWithBackKey(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithBackKey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the release posts the message; returning false leaves the event unconsumed, and
            // the press falls through to the superclass.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
            	Message msg = editPoiActivity.handler.obtainMessage();
            	msg.what = 512;
            	editPoiActivity.handler.sendMessageDelayed(msg, 1);
            	return false;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setMainActivity(EditPoiActivity mainActivity)
    {
    	this.editPoiActivity = mainActivity;
    }
}
