/*
 * Shows one photo's details inside a PhotoInfoFragment on a full-screen page. onCreate reads the
 * path from the "PhotoPathName" extra and commits the fragment into layout_content2. Each time the
 * fragments resume, the activity checks the write-external-storage permission: it either finishes
 * with RESULT_CANCELED or hands the path to the fragment's showPhoto. The title back button works
 * from raw touch events, switching its background on press and finishing with RESULT_OK on
 * release.
 */
package com.calletor.gpsmapcamera.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.fragment.PhotoInfoFragment;

public class PhotoDetailActivity extends FragmentActivity {

    Button backButton;
    String photoPathName = "";

    //==============================================================================================
    // Functions
    //==============================================================================================


    private void initViews() {
        backButton = (Button) findViewById(R.id.btn_title_back);
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                 return onBackTouch(v, event);
            }
        });
    }


    /**
     * ACTION_DOWN shows the pressed drawable; ACTION_UP restores the normal one and closes the
     * screen. Any other action, such as a cancelled touch, leaves the background unchanged.
     * Returning false leaves the event unconsumed, so the button's own touch handling still runs.
     */
    public boolean onBackTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                backButton.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.rect_blue_btn_press));
                break;

            case MotionEvent.ACTION_UP:
                backButton.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.rect_blue_btn_normal));

                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
        return false;
    }
    // =============================================================================================
    // Overrides
    // =============================================================================================
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The permission is checked on every resume, so if it was revoked while the screen was in
        // the background, the screen closes on return.
        int permissionCheck = ContextCompat.checkSelfPermission(PhotoDetailActivity.this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_CANCELED, new Intent());
            finish(); return;
        } else {
            // showPhoto runs on every resume, not only the first one.
            loadPhotoIntoFragment();
        }
    }

    void loadPhotoIntoFragment() {
        PhotoInfoFragment frag = getPhotoFragment();
        // The fragment is null when the layout has no layout_content2 container, because onCreate
        // then adds nothing.
        if (frag != null) {
            frag.showPhoto(photoPathName);
        }
    }

    PhotoInfoFragment getPhotoFragment() {
        return (PhotoInfoFragment) getSupportFragmentManager().findFragmentById(R.id.layout_content2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Remove notification bar, device down status as well
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_detail);

        // Read in onCreate, so it is set before the first onResumeFragments passes it on.
        photoPathName = getIntent().getExtras().getString("PhotoPathName");
        initViews();

        // ========================================================
        // Attach the fragment to the content layout
        // ========================================================
        if (findViewById(R.id.layout_content2) != null) {

            PhotoInfoFragment photoInfoFragment = new PhotoInfoFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.layout_content2, photoInfoFragment);
            fragmentTransaction.commit();
        }

    }
}
