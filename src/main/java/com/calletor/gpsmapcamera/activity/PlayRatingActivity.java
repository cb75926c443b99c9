/*
 * Asks the user to rate the app and records the answer in private shared preferences. Rate now,
 * Already rated and Don't ask again store the codes 1, 2 and 3 under "play_rating_flag" and then
 * close the screen; Rate now also opens the app's store page through a market link. Rate later and
 * the back key close the screen without writing anything, so any stored value stays as it was.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.calletor.gpsmapcamera.R;

public class PlayRatingActivity extends Activity {

    Button rateNowButton;
    Button alreadyRatedButton;
    Button dontAskAgainButton;
    Button rateLaterButton;
    /**
     * The code that saveRatingFlag writes: 1 for rate now, 2 for already rated, 3 for don't ask
     * again. The initial 0 is never written by this class.
     */
    int ratingChoice = 0;
    SharedPreferences preferences = null;


    private void initViews() {
        rateNowButton = (Button) findViewById(R.id.btn_rate_now);
        alreadyRatedButton = (Button) findViewById(R.id.btn_already_rate);
        dontAskAgainButton = (Button) findViewById(R.id.btn_dont_ask_me_again);
        rateLaterButton = (Button) findViewById(R.id.btn_rate_it_next_time);
        // ==========================================================
        // Button click action
        // ==========================================================

        // ----------------------------------------------------------
        // rateNowButton
        // ----------------------------------------------------------
        rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enter to playStore link
                ratingChoice = 1;
                // Saved before the store is launched, so the choice is kept even when no app can
                // open the link.
                saveRatingFlag();
                Toast.makeText(PlayRatingActivity.this, getString(R.string.thanks_i_love_you),
                        Toast.LENGTH_SHORT).show();
                // Uses the market scheme; startActivity throws ActivityNotFoundException when
                // nothing on the device handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calletor.gpsmapcamera"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the phone opens market links; the screen still closes.
                }
                finish();
            }
        });

        // ----------------------------------------------------------
        // alreadyRatedButton
        // ----------------------------------------------------------
        alreadyRatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingChoice = 2;
                saveRatingFlag();
                Toast.makeText(PlayRatingActivity.this, getString(R.string.thanks_i_love_you),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // ----------------------------------------------------------
        // dontAskAgainButton
        // ----------------------------------------------------------
        dontAskAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingChoice = 3;
                saveRatingFlag();
                Toast.makeText(PlayRatingActivity.this, getString(R.string.thanks_use_app),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // ----------------------------------------------------------
        // rateLaterButton
        // ----------------------------------------------------------
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    /**
     * Save the Rating choice
     */
    void saveRatingFlag() {
        // Uses private mode; commit writes synchronously, so the flag is on disk before the click
        // handler calls finish.
        preferences = getSharedPreferences("JK.Fantasy_PlayRating", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("play_rating_flag", ratingChoice);
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Behaves like Rate later: the screen closes without saving a choice.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_rating_activity);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
