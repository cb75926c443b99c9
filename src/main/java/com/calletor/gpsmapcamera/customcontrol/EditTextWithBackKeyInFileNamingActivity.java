/*
 * Text field that catches the Back key release before the input method handles it, drops its own
 * focus, then posts message code 512 to the file-naming activity's handler after 1 ms.
 */
package com.calletor.gpsmapcamera.customcontrol;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.calletor.gpsmapcamera.activity.FileNamingActivity;

public class EditTextWithBackKeyInFileNamingActivity extends EditText
{
	FileNamingActivity fileNamingActivity = null;

    public EditTextWithBackKeyInFileNamingActivity(Context context) {
        super(context);
    }

    public EditTextWithBackKeyInFileNamingActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithBackKeyInFileNamingActivity(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
				// Focus is cleared before the message is posted, so the handler runs with the
				// field already unfocused.
				clearFocus();
            	Message msg = fileNamingActivity.activityHandler.obtainMessage();
            	msg.what = 512;
            	fileNamingActivity.activityHandler.sendMessageDelayed(msg, 1);
            	return false;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Must be called before any Back release, because until then the activity reference is null
     * and posting the message would throw.
     */
    public void setMainActivity(FileNamingActivity mainActivity)
    {
    	this.fileNamingActivity = mainActivity;
    }
}
