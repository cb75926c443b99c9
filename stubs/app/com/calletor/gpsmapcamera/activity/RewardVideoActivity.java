// Stand-in for the rewarded-video ad screen. No video ad can be served here, so it closes at once.
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.os.Bundle;

public class RewardVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
