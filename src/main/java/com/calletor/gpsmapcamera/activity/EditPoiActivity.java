/*
 * Edits a saved map point and its four address lines, in one of two modes. In cross mode the map,
 * a centred cross overlay and the edit fields are shown. In POI mode those panels are shifted off
 * screen. onCreate binds the views, loads saved values and builds the location client, onStart
 * connects the client, and onResume checks permissions, starts a GeocodeThread and posts the saved
 * mode to UiHandler. GeocodeThread takes the newest point from pendingLocations, reverse-geocodes
 * it and passes the pair through the locked geocodeResult to AddressUpdater on the UI thread,
 * which refreshes every field that is not locked for editing. Typed values go back into latitude,
 * longitude and line1 to line4 through saveEditedCoordinates, and the back and confirm paths write
 * them with savePreferences before finishing with RESULT_OK.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.customcontrol.EditTextWithBackKey;
import com.calletor.gpsmapcamera.map.FallbackGeocoder;
import com.calletor.gpsmapcamera.map.LatLngPoint;
import com.calletor.gpsmapcamera.map.MapController;
import com.calletor.gpsmapcamera.util.AddressUtils;
import com.calletor.gpsmapcamera.util.ButtonUtils;
import com.calletor.gpsmapcamera.util.PrefsUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own client callback target, so the two connection callbacks below are what end the
 * loading wait started in onCreate.
 */
public class EditPoiActivity extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Message codes read by UiHandler. CROSS_MODE and POI_MODE make it call setCrossMode with true
     * or false, and ADD_MANUAL_EDITED_COORDINATE makes it call saveEditedCoordinates; the values
     * only need to differ from each other.
     */
    public final static int CROSS_MODE    = 0x00000300;
    public final static int POI_MODE      = 0x00000301;
    public final static int ADD_MANUAL_EDITED_COORDINATE = 0x00000200;
    /**
     * View references are bound in initViews and stay null until it runs, so every method that
     * touches them needs setContentView and initViews to have run first.
     */
    Button titleBackButton;
    Button titleConfirmButton;
    RadioButton selectPinPoiRadio;
    RadioButton selectPinCrossRadio;
    LinearLayout mapLatLongLayout;
    LinearLayout manualEditLayout;
    LinearLayout contentLayout1;
    FrameLayout content1Container;
    EditTextWithBackKey latitudeEdit;
    EditTextWithBackKey longitudeEdit;
    TextView altitudeText;
    EditTextWithBackKey line1Edit;
    EditTextWithBackKey line2Edit;
    EditTextWithBackKey line3Edit;
    EditTextWithBackKey line4Edit;
    /**
     * Snapshot of both coordinate fields, taken whenever any of the six edit fields gains focus;
     * saveEditedCoordinates writes it back when the typed text does not parse as a number.
     */
    String savedLatitudeText;
    String savedLongitudeText;
    FrameLayout rootLayout;
    LinearLayout titleBarLayout;
    LinearLayout poiCrossSelectLayout;
    TextView latLngAfterText;
    FrameLayout crossCenterLayout;
    TextView line1to4InfoText;

    /**
     * Measured once by the onPreDraw listener in initViews; these values define the normal
     * rectangle that the map container returns to after full screen or after an edit.
     */
    int rootWidth;
    int rootHeight;
    int contentWidth;
    int contentHeight;
    int contentTopMargin;
    int contentLeftMargin;

    //Dialog
    ProgressDialog progressDialog;
    //Location manager
    LocationManager locationManager;
    /**
     * Built in onCreate, connected in onStart and onRestart, and disconnected in onStop.
     */
    protected GoogleApiClient googleApiClient;
    SharedPreferences preferences;

    /**
     * Holds the activity only through a WeakReference, so a delayed message still in the queue
     * does not keep a finished activity reachable.
     */
    public static class UiHandler extends Handler {
        private WeakReference<EditPoiActivity> activityRef;

        private UiHandler(EditPoiActivity activity) {

            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected there is nothing to update, so the message is
            // dropped.
            EditPoiActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Each code is checked on its own and unknown codes fall through to the base handler,
            // which does nothing with them.
            if (msg.what == ADD_MANUAL_EDITED_COORDINATE) {
                activity.saveEditedCoordinates();
            }

            if (msg.what == CROSS_MODE) {
                activity.setCrossMode(true);
            }
            if (msg.what == POI_MODE) {
                activity.setCrossMode(false);
            }
            super.handleMessage(msg);
        }
    }

    //Map Parameters
    public Spinner mapTypeSpinner;
    public Button fullScreenButton;
    MapController mapManager = new MapController();
    /**
     * Kept as a boxed Boolean and flipped by toggleFullScreen and onBackPressed; onFullScreenTouch
     * reads it only to choose the pressed drawable.
     */
    Boolean isFullScreen = false;
    /**
     * Set to true when any edit field gains focus and cleared by saveEditedCoordinates; while it
     * is true, the back key commits the edit instead of leaving the screen.
     */
    boolean hasPendingEdit = false;
    /**
     * Queue of points awaiting reverse geocoding, guarded by locking the list itself.
     * GeocodeThread empties it on each pass and geocodes only the last entry, so older queued
     * points are skipped.
     */
    public List<LatLngPoint> pendingLocations = new ArrayList<>();
    /**
     * Both are written by the connection callbacks and getFusedLocation on the main thread;
     * locationReady is also polled from the AsyncTask started in onCreate.
     */
    protected Location currentLocation = null;
    protected boolean locationReady = false;
    GeocodeThread geocodeThread = null;

    /**
     * Pair handed from GeocodeThread to AddressUpdater. Both sides lock on the geocodeResult
     * instance, so the UI never sees a location from one lookup paired with an address from
     * another.
     */
    public class GeocodeResult {
        LatLngPoint location;
        Address     address;
    }

    GeocodeResult geocodeResult = new GeocodeResult();

    /**
     * Created on first use inside GeocodeThread and then reused by each later thread instance.
     */
    Geocoder geocoder = null;
    public int mapType = 0;
    public float mapZoomLevel = 15.0f;

    /**
     * True selects POI mode and false selects cross mode. It is saved in preferences, and while it
     * is true AddressUpdater drops geocode results without touching the fields.
     */
    boolean autoPoi = true;
    /**
     * When enableEditUpdated is still false, enableEdit only picks the default that
     * loadPreferences uses for the four per-line flags; after that the per-line keys decide on
     * their own.
     */
    boolean enableEdit = false;
    boolean enableEditUpdated = false;
    /**
     * A true flag means the line is unlocked for typing, and AddressUpdater then leaves its text
     * alone instead of replacing it with geocoded data.
     */
    boolean editLine1Enabled = false;
    boolean editLine2Enabled = false;
    boolean editLine3Enabled = false;
    boolean editLine4Enabled = false;
    /**
     * Last accepted coordinates: they come from preferences, the device fix, geocode results or
     * typed input, and are written back by savePreferences.
     */
    double  latitude  = 0.0;
    double  longitude = 0.0;
    /**
     * A dash acts as the empty marker: showInitialLocation treats all four lines still equal to it
     * as no saved address and tries the device position first.
     */
    String  line1 = "-";
    String  line2 = "-";
    String  line3 = "-";
    String  line4 = "-";
    /**
     * One-shot guard so the onPreDraw listener measures and positions the map container only on
     * the first drawing pass.
     */
    Boolean layoutPositioned = false;
    Button  editEnableButton1;
    Button  editEnableButton2;
    Button  editEnableButton3;
    Button  editEnableButton4;

    // UIHandler
    public final UiHandler handler = new UiHandler(this);

    /**
     * Lets stopGeocodeThread skip the interrupt when the thread was never started, for example
     * when onResume finished early for lack of permissions.
     */
    boolean threadStarted = false;

    /**
     * Reads every saved value; it touches no views, so it can run before or after initViews.
     * Example: on the first run, with ep_enableEdit stored as true and no per-line keys, all four
     * lines come back unlocked, and enableEditUpdated becomes true. savePreferences then stores
     * that flag, and later loads read each per-line key with a false default.
     */
    void loadPreferences() {
        preferences    = getSharedPreferences( "JK.Fantasy_GMC_EP_V1.2.2.ini", Activity.MODE_PRIVATE );
        mapZoomLevel   = preferences.getFloat( "ep_mapZoomLevel", 15.0f );
        autoPoi        = preferences.getBoolean( "ep_autoPOI", true );
        enableEdit     = preferences.getBoolean("ep_enableEdit", false );
        enableEditUpdated = preferences.getBoolean("ep_enableEditUpdated", false );

        if (!enableEditUpdated) {
            if (enableEdit) {
                editLine1Enabled    = preferences.getBoolean("ep_enableEdit1", true );
                editLine2Enabled    = preferences.getBoolean("ep_enableEdit2", true );
                editLine3Enabled    = preferences.getBoolean("ep_enableEdit3", true );
                editLine4Enabled    = preferences.getBoolean("ep_enableEdit4", true );
            } else {
                editLine1Enabled    = preferences.getBoolean("ep_enableEdit1", false );
                editLine2Enabled    = preferences.getBoolean("ep_enableEdit2", false );
                editLine3Enabled    = preferences.getBoolean("ep_enableEdit3", false );
                editLine4Enabled    = preferences.getBoolean("ep_enableEdit4", false );
            }
            enableEditUpdated = true;
        } else {
            editLine1Enabled    = preferences.getBoolean("ep_enableEdit1", false );
            editLine2Enabled    = preferences.getBoolean("ep_enableEdit2", false );
            editLine3Enabled    = preferences.getBoolean("ep_enableEdit3", false );
            editLine4Enabled    = preferences.getBoolean("ep_enableEdit4", false );
        }
        // When no coordinates were saved, these fixed defaults seed latitude and longitude;
        // showInitialLocation still prefers a device fix while all four lines are dashes.
        latitude       = PrefsUtils.getDouble( preferences, "ep_latitude", 40.726767 );
        longitude      = PrefsUtils.getDouble( preferences, "ep_longitude", -74.077549 );
        line1          = preferences.getString("ep_line1", "-" );
        line2          = preferences.getString("ep_line2", "-" );
        line3          = preferences.getString("ep_line3", "-" );
        line4          = preferences.getString("ep_line4", "-" );
    }

    /**
     * Must run after setContentView. It leaves the confirm button disabled and wires each
     * listener, while the coordinate and line editor listeners are added later in onResume.
     */
    private void initViews() {
        rootLayout = (FrameLayout)findViewById(R.id.layout_root);
        titleBarLayout = (LinearLayout)findViewById(R.id.ll_title_bar);
        titleBackButton = (Button)findViewById(R.id.btn_title_back);
        titleConfirmButton = (Button)findViewById(R.id.btn_title_confirm);
        titleConfirmButton.setEnabled(false);
        poiCrossSelectLayout = (LinearLayout)findViewById(R.id.ll_poi_cross_select);
        selectPinPoiRadio = (RadioButton)findViewById(R.id.rb_select_pin_poi);
        selectPinCrossRadio = (RadioButton)findViewById(R.id.rb_select_pin_cross);

        mapLatLongLayout = (LinearLayout)findViewById(R.id.ll_map_latlong);

        manualEditLayout = (LinearLayout)findViewById(R.id.ll_manual_edit_content);


        contentLayout1 = (LinearLayout)findViewById(R.id.layout_content1);

        content1Container = (FrameLayout)findViewById(R.id.content1_container);

        fullScreenButton = (Button)findViewById(R.id.btn_content1_normal_full_screen);
        // An alpha of 170 out of 255 makes the button background about two thirds opaque so the
        // map shows through.
        fullScreenButton.getBackground().setAlpha (170);

        crossCenterLayout = (FrameLayout)findViewById(R.id.fl_cross_center);

        mapTypeSpinner = (Spinner)findViewById(R.id.content1_sp_map_type);
        mapTypeSpinner.getBackground().setAlpha (170);

        // The selected position is passed as is to mapManager, so the order of spinner entries
        // decides which map type value each choice sends.
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                mapType = position;
                mapManager.setMapType( mapType );
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        latLngAfterText = (TextView)findViewById(R.id.tv_editLatLngAfter);
        latitudeEdit = (EditTextWithBackKey)findViewById(R.id.et_info_Latitude);
        longitudeEdit = (EditTextWithBackKey)findViewById(R.id.et_info_Longitude);
        altitudeText = (TextView) findViewById(R.id.et_info_Altitude);
        line1Edit = (EditTextWithBackKey)findViewById(R.id.et_info_line1);
        line2Edit = (EditTextWithBackKey)findViewById(R.id.et_info_line2);
        line3Edit = (EditTextWithBackKey)findViewById(R.id.et_info_line3);
        line4Edit = (EditTextWithBackKey)findViewById(R.id.et_info_line4);
        editEnableButton1 = (Button)findViewById(R.id.btn_edit_enable1);
        editEnableButton2 = (Button)findViewById(R.id.btn_edit_enable2);
        editEnableButton3 = (Button)findViewById(R.id.btn_edit_enable3);
        editEnableButton4 = (Button)findViewById(R.id.btn_edit_enable4);

        line1to4InfoText = (TextView)findViewById(R.id.tv_line1to4_info);

        latitudeEdit.setMainActivity(this);
        longitudeEdit.setMainActivity(this);
        line1Edit.setMainActivity(this);
        line2Edit.setMainActivity(this);
        line3Edit.setMainActivity(this);
        line4Edit.setMainActivity(this);

        //get root width and height

        rootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!layoutPositioned) {
                    rootWidth = rootLayout.getWidth();
                    rootHeight = rootLayout.getHeight();

                    contentWidth = contentLayout1.getWidth();
                    contentHeight = contentLayout1.getHeight();
                    // The container is a direct child of the root FrameLayout, so its top margin
                    // must add up everything above contentLayout1. Example: a 48 px title bar, a
                    // 40 px selector row, an 8 px top margin and 4 px padding give 100.
                    contentTopMargin = titleBarLayout.getHeight()+ poiCrossSelectLayout.getHeight()+((LinearLayout.LayoutParams) mapLatLongLayout.getLayoutParams()).topMargin +
                            mapLatLongLayout.getPaddingTop();
                    contentLeftMargin = ((LinearLayout.LayoutParams)mapLatLongLayout.getLayoutParams()).leftMargin+
                            mapLatLongLayout.getPaddingLeft();

                    // Copies contentLayout1's size and position onto content1Container so the
                    // container overlays that placeholder exactly.
                    FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
                    stp.width = contentWidth;
                    stp.height = contentHeight;
                    stp.topMargin = contentTopMargin;
                    stp.leftMargin = contentLeftMargin;
                    stp.bottomMargin = 0;
                    stp.gravity = Gravity.LEFT | Gravity.TOP;
                    content1Container.setLayoutParams(stp);

                    layoutPositioned = true;
                }

                // Returning true lets the current frame draw; returning false would cancel it.
                return true;
            }
        });

        // Each touch handler returns false, so the event is not consumed here and the button's own
        // touch handling still runs.
        titleBackButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTitleBackTouch(v, event);
            }
        });

        titleConfirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onConfirmTouch(v, event);
            }
        });

        fullScreenButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onFullScreenTouch(v, event);
            }
        });

        // Stores the chosen mode in autoPoi before switching, so savePreferences keeps it and
        // onResume restores the same mode next time.
        View.OnClickListener radioListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rb_select_pin_cross:
                        autoPoi = false;
                        setCrossMode(true);
                        break;

                    case R.id.rb_select_pin_poi:
                        autoPoi = true;
                        setCrossMode(false);
                        break;
                }
            }
        };

        selectPinPoiRadio.setOnClickListener(radioListener);
        selectPinCrossRadio.setOnClickListener(radioListener);

        // The four buttons differ only in the line number they pass; toggleLineEdit flips that
        // line's lock and refreshes the info text.
        editEnableButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLineEdit(1);
            }
        });
        editEnableButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLineEdit(2);
            }
        });
        editEnableButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLineEdit(3);
            }
        });
        editEnableButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLineEdit(4);
            }
        });

    }

    /**
     * getSystemService returns the platform location service, and setupLocationCriteria then
     * queries it.
     */
    private void initLocationManager() {
        this.locationManager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE);
        setupLocationCriteria();
    }

    /**
     * Runs on the UI thread through runOnUiThread. It exits at once in POI mode, and otherwise
     * copies the latest geocodeResult into the fields while holding its lock, so the geocode
     * thread cannot replace the pair mid-read.
     */
    class AddressUpdater implements Runnable {
        @Override
        public void run() {
            if (autoPoi)
                return;

            synchronized (geocodeResult) {
                if (geocodeResult.location != null) {
                    double lat = geocodeResult.location.latitude;
                    double lon = geocodeResult.location.longitude;
                    double alt = geocodeResult.location.altitude;
                    // The coordinates come from the geocoded point itself, not from the address,
                    // so they are filled even when no address was found.
                    latitudeEdit.setText(String.valueOf(lat));
                    longitudeEdit.setText(String.valueOf(lon));
                    // Altitude is written only when the point is marked valid; otherwise the
                    // previous altitude text stays.
                    if (geocodeResult.location.valid)
                        altitudeText.setText(String.valueOf(alt));

                    if (geocodeResult.address != null) {

                        // Locked lines are skipped, so text the user typed survives later geocode
                        // results; a null address part becomes an empty field, not the text
                        // "null".
                        if (!editLine1Enabled) {
                            String line1 = geocodeResult.address.getAddressLine(0);
                            if (line1 != null) {
                                line1Edit.setText(line1);
                            } else {
                                line1Edit.setText("");
                            }
                        }

                        if (!editLine2Enabled) {
                            String line2 = AddressUtils.getLocalityName(geocodeResult.address);
                            if (line2 != null) {
                                line2Edit.setText(line2);
                            } else {
                                line2Edit.setText("");
                            }
                        }

                        if (!editLine3Enabled) {
                            String line3 = AddressUtils.getAdminAreaName(geocodeResult.address);
                            if (line3 != null) {
                                line3Edit.setText(line3);
                            } else {
                                line3Edit.setText("");
                            }
                        }

                        if (!editLine4Enabled) {
                            String line4 = geocodeResult.address.getCountryName();
                            if (line4 != null) {
                                line4Edit.setText(line4);
                            } else {
                                line4Edit.setText("");
                            }
                        }
                    } else {
                        if (!editLine1Enabled) {
                            line1Edit.setText("");
                        }
                        if (!editLine2Enabled) {
                            line2Edit.setText("");
                        }
                        if (!editLine3Enabled) {
                            line3Edit.setText("");
                        }
                        if (!editLine4Enabled) {
                            line4Edit.setText("");
                        }
                    }

                    // The fields were just written from doubles, so parsing normally succeeds. If
                    // the text no longer parses, latitude and longitude keep their previous
                    // values.
                    String sLat = latitudeEdit.getText().toString();
                    String sLon = longitudeEdit.getText().toString();
                    if (sLat != null && sLon != null && sLat.length() > 0 && sLon.length() > 0) {
                        try {
                            Double Lat = Double.valueOf(sLat);
                            Double Lon = Double.valueOf(sLon);
                            latitude = Lat;
                            longitude = Lon;
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Only unlocked lines are copied back into the fields; a locked line keeps
                    // whatever saveEditedCoordinates last stored.
                    if (!editLine1Enabled) {
                        line1 = line1Edit.getText().toString();
                    }

                    if (!editLine2Enabled) {
                        line2 = line2Edit.getText().toString();
                    }

                    if (!editLine3Enabled) {
                        line3 = line3Edit.getText().toString();
                    }

                    if (!editLine4Enabled) {
                        line4 = line4Edit.getText().toString();
                    }

                    // The confirm button starts disabled in initViews and this is its only
                    // enabling point. It stays disabled until a geocode result
                    // arrives in cross mode.
                    if (!titleConfirmButton.isEnabled())
                        titleConfirmButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Shows or hides the editing panels by moving them horizontally. True puts them at their
     * measured margins, and false shifts both by rootWidth past the right edge. The hiding branch
     * relies on rootWidth, which stays 0 until the first onPreDraw pass has run.
     */
    void setCrossMode(boolean enabled) {
        if (enabled) {
            selectPinPoiRadio.setChecked(false);
            selectPinCrossRadio.setChecked(true);

            FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) manualEditLayout.getLayoutParams();
            stp.leftMargin = 0;
            manualEditLayout.setLayoutParams(stp);

            stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
            stp.leftMargin = contentLeftMargin;
            content1Container.setLayoutParams(stp);

            // Runs before the fields are filled because it may replace latitude and longitude with
            // the device position; the text set below then shows the updated values.
            showInitialLocation();
            latitudeEdit.setText(latitude+"");
            longitudeEdit.setText(longitude+"");
            line1Edit.setText(line1);
            line2Edit.setText(line2);
            line3Edit.setText(line3);
            line4Edit.setText(line4);

        } else {
            selectPinPoiRadio.setChecked(true);
            selectPinCrossRadio.setChecked(false);

            FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) manualEditLayout.getLayoutParams();
            stp.leftMargin = rootWidth;
            manualEditLayout.setLayoutParams(stp);

            stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
            stp.leftMargin = rootWidth;
            content1Container.setLayoutParams(stp);
        }
    }

    /**
     * Shows the pressed drawable on touch down. On release it restores the normal drawable, saves
     * all values and finishes with RESULT_OK.
     */
    public boolean onConfirmTouch( View v, MotionEvent event ) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                titleConfirmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_blue_btn_press));
                break;

            case MotionEvent.ACTION_UP:
                titleConfirmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_blue_btn_normal));
                savePreferences();
                this.setResult(RESULT_OK, new Intent());
                this.finish();
                break;
        }
        return false;
    }

    /**
     * Does the same as the confirm button: the back button also saves before finishing with
     * RESULT_OK.
     */
    public boolean onTitleBackTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                titleBackButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_blue_btn_press));
                break;

            case MotionEvent.ACTION_UP:
                titleBackButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_blue_btn_normal));
                savePreferences();
                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
        return false;
    }

    /**
     * The pressed drawable matches the current state, so the user sees the icon for the change
     * that release will make; the layout switch happens only on ACTION_UP.
     */
    public boolean onFullScreenTouch( View v, MotionEvent event ){
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (isFullScreen) {
                    fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_normal_screen_press));
                } else {
                    fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_full_screen_press));
                }
                fullScreenButton.getBackground().setAlpha (200);
                break;

            case MotionEvent.ACTION_UP:
                toggleFullScreen();
                break;
        }
        return false;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Registers the activity for both connection callbacks, so locationReady is set whether the
     * connection succeeds or fails.
     */
    protected synchronized void buildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);

            this.googleApiClient = builder.build();
    }

    /**
     * Decides by the container's current height, not by isFullScreen. Example: with contentHeight
     * 600 and the container 600 px tall, it grows to the full root size at margin 0; at any other
     * height it goes back to the measured rectangle.
     */
    public void toggleFullScreen() {
        if (content1Container.getHeight() == contentHeight) {
            isFullScreen = true;
            FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
            stp.width = rootWidth;
            stp.height = rootHeight;
            stp.topMargin = 0;
            stp.leftMargin = 0;
            content1Container.setLayoutParams(stp);
        } else {
            isFullScreen = false;
            FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
            stp.width = contentWidth;
            stp.height = contentHeight;
            stp.topMargin = contentTopMargin;
            stp.leftMargin = contentLeftMargin;
            content1Container.setLayoutParams(stp);
        }

        if (isFullScreen) {
            fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_normal_screen_normal));
        } else {
            fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_full_screen_normal));
        }

        // The drawable was just replaced, so the alpha is set again, here to 200 out of 255, about
        // 78 percent opaque.
        fullScreenButton.getBackground().setAlpha (200);

    }

    void updateInfoText() {
        int i;
        String info = "";
        i = 0;
        if (editLine1Enabled) {
            info += getString(R.string.map_info_line1)+" ";
            i++;
        }
        if (editLine2Enabled) {
            info += getString(R.string.map_info_line2)+" ";
            i++;
        }
        if (editLine3Enabled) {
            info += getString(R.string.map_info_line3)+" ";
            i++;
        }
        if (editLine4Enabled) {
            info += getString(R.string.map_info_line4)+" ";
            i++;
        }
        if (i > 0) {
            info += ": ";
            info += getString(R.string.EnableEdit_StopUpdateAddressWhenMapMove);
            info += "\n";
        }
        i = 0;
        if (!editLine1Enabled) {
            info += getString(R.string.map_info_line1)+" ";
            i++;
        }
        if (!editLine2Enabled) {
            info += getString(R.string.map_info_line2)+" ";
            i++;
        }
        if (!editLine3Enabled) {
            info += getString(R.string.map_info_line3)+" ";
            i++;
        }
        if (!editLine4Enabled) {
            info += getString(R.string.map_info_line4)+" ";
            i++;
        }
        if (i > 0) {
            info += ": ";
            info += getString(R.string.DisableEdit_StartUpdateAddressWhenMapMove);
        }
        line1to4InfoText.setText(info);

    }

    /**
     * Commits what the user typed. It restores the normal map rectangle, moves focus away from the
     * edit fields and clears hasPendingEdit, then parses the coordinates, moves the map, and
     * stores all four lines, locked or not. Text that does not parse, such as "abc", is replaced
     * by the snapshot taken on focus. Empty text skips parsing and leaves the coordinates
     * unchanged.
     */
    public void saveEditedCoordinates() {
        FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
        stp.width = contentWidth;
        stp.height = contentHeight;
        stp.topMargin = contentTopMargin;
        stp.leftMargin = contentLeftMargin;
        content1Container.setLayoutParams(stp);
        // Focus goes to a non-editing view so the field loses focus; the focus listeners act only
        // on gaining focus, so they do not fire again here.
        latLngAfterText.setFocusableInTouchMode(true);
        latLngAfterText.requestFocus();
        hasPendingEdit = false;

        // Manual update of latitude's and longitude's text
        String sLat = latitudeEdit.getText().toString();
        String sLon = longitudeEdit.getText().toString();
        if (sLat != null && sLon != null && sLat.length() > 0 && sLon.length() > 0) {
            try {
                Double Lat = Double.valueOf(sLat);
                Double Lon = Double.valueOf(sLon);
                latitude = Lat;
                longitude = Lon;
                // Uses the same set, init and refresh sequence as showInitialLocation.
                mapManager.setPosition(Lat.doubleValue(), Lon.doubleValue());
                mapManager.initMap();
                mapManager.refreshMap();
            } catch (NumberFormatException ne) {
                latitudeEdit.setText(savedLatitudeText);
                longitudeEdit.setText(savedLongitudeText);
            }
        }

        line1 = line1Edit.getText().toString();
        line2 = line2Edit.getText().toString();
        line3 = line3Edit.getText().toString();
        line4 = line4Edit.getText().toString();
    }

    /**
     * Returns null until locationReady is set, and while the client is not connected (its
     * connection failed). Otherwise it stores the fused last location of the client in
     * currentLocation and returns it.
     */
    public Location getFusedLocation() {
        // The fused last location can itself be null when the client has no cached fix, so callers
        // must still test the result.
        if (this.locationReady && this.googleApiClient.isConnected()) {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient);
            return currentLocation;
        }
        return null;
    }

    /**
     * Picks the most accurate cached fix among the enabled providers, where a smaller accuracy
     * radius is better. Example: a fix from one provider at 5 m and another at 30 m gives the 5 m
     * fix. The first non-null fix is always taken to start the comparison, and the method returns
     * null when hasPermissions fails or no provider has a fix.
     */
    public Location getLastKnownLocation() {
        Location location = null;
        float curBestAccuracy = Float.MAX_VALUE;

        if (!hasPermissions()) {
            return null;
        }

        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        for (String providerName : providers) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                location = null;
                break;
            }
            Location locProv = locationManager.getLastKnownLocation(providerName);

            if (locProv != null) {
                float providerAccuracy = locProv.getAccuracy();
                if ((location == null) || (providerAccuracy < curBestAccuracy)) {
                    location = locProv;
                    curBestAccuracy = providerAccuracy;
                }
            }
        }

        return location;
    }

    /**
     * Requires the same three grants that onResume checks; any single missing grant gives false.
     */
    boolean hasPermissions() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Called from each onResume. For each coordinate field it sets three things: Done, Search or
     * hardware Enter commits the edit and hides the keyboard; gaining focus snapshots both fields
     * and marks an edit pending; each text change clamps the value to its legal range.
     */
    void setupCoordinateListeners() {
        latitudeEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                // Returning true consumes the action, so the keyboard does not also try its
                // default behaviour.
                if ( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( latitudeEdit.getWindowToken(), 0 );

                    return true;
                } else if( ( event != null ) && ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( latitudeEdit.getWindowToken(), 0 );

                    return true;
                } else {
                    return false;
                }
            }
        });

        latitudeEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( hasFocus ) {
                    // Puts the map back to its normal rectangle when typing starts, so a
                    // full-screen map does not stay over the fields.
                    FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
                    stp.width = contentWidth;
                    stp.height = contentHeight;
                    stp.topMargin = contentTopMargin;
                    stp.leftMargin = contentLeftMargin;
                    content1Container.setLayoutParams(stp);

                    // Both fields are saved whichever one gained focus, since
                    // saveEditedCoordinates restores them together.
                    savedLatitudeText = latitudeEdit.getText().toString();
                    savedLongitudeText = longitudeEdit.getText().toString();
                    hasPendingEdit = true;
                }
            }
        });

        latitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Out-of-range values are clamped as they are typed: "95" becomes "90", and that
                // setText runs this watcher again with 90, which changes nothing. Partial input
                // such as "-" or "." throws NumberFormatException and is ignored, so typing can
                // continue.
                if (s != null) {
                    String sLat = s.toString();
                    if (sLat != null && sLat.length() > 0) {
                        try {
                            Double Lat = Double.valueOf(sLat);
                            if (Lat > 90.0) {
                                latitudeEdit.setText("90");
                            }
                            if (Lat < -90.0) {
                                latitudeEdit.setText("-90");
                            }
                        } catch ( NumberFormatException e){
                        }

                    }
                }
            }
        });

        // Same commit rules as the latitude field.
        longitudeEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( longitudeEdit.getWindowToken(), 0 );

                    return true;
                } else if( ( event != null ) && ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( longitudeEdit.getWindowToken(), 0 );

                    return true;
                } else {
                    return false;
                }
            }
        });

        longitudeEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( hasFocus ) {
                    FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
                    stp.width = contentWidth;
                    stp.height = contentHeight;
                    stp.topMargin = contentTopMargin;
                    stp.leftMargin = contentLeftMargin;
                    content1Container.setLayoutParams(stp);

                    savedLatitudeText = latitudeEdit.getText().toString();
                    savedLongitudeText = longitudeEdit.getText().toString();
                    hasPendingEdit = true;
                }
            }
        });

        longitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    String sLon = s.toString();
                    if (sLon != null && sLon.length() > 0) {
                        try {
                            Double Lon = Double.valueOf(sLon);
                            // Longitude is clamped to the range from -180 to 180 the same way
                            // latitude is clamped to the range from -90 to 90.
                            if (Lon > 180.0) {
                                longitudeEdit.setText("180");
                            }
                            if (Lon < -180.0) {
                                longitudeEdit.setText("-180");
                            }
                        } catch ( NumberFormatException e){
                        }

                    }
                }
            }
        });

    }

    /**
     * Handles back in order: a pending edit is committed and the screen stays; else a full-screen
     * map goes back to normal size; else values are saved and the screen finishes with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (hasPendingEdit) {
            saveEditedCoordinates();
        } else {
            if (isFullScreen) {
                isFullScreen = false;
                FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
                stp.width = contentWidth;
                stp.height = contentHeight;
                stp.topMargin = contentTopMargin;
                stp.leftMargin = contentLeftMargin;
                content1Container.setLayoutParams(stp);

                fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_full_screen_normal));
            } else {
                savePreferences();
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mapManager gets the activity before any map call, since every later map step goes
        // through it.
        mapManager.setActivity(this);

        //No ActionBar, No Title Bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // initViews needs the inflated layout; loadPreferences and initLocationManager touch no
        // views.
        setContentView(R.layout.activity_edit_poi);
        initViews();
        loadPreferences();
        initLocationManager();

        // Created but not started; startGeocodeThread in onResume starts it.
        geocodeThread = new GeocodeThread(this);

        // The client must exist before onStart, which calls googleApiClient.connect() right after
        // onCreate returns.
        buildGoogleApiClient();

        // Show a loading dialog until the location client has answered
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                while (locationReady == false) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try{
                    Thread.sleep(500);
                }catch(Exception e){
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(EditPoiActivity.this, getString(R.string.ProgressDlg_Title_Loading), getString(R.string.ProgressDlg_Message_Loading));
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void arg) {
                progressDialog.dismiss();
                super.onPostExecute(arg);
            }
        }.execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The thread is interrupted on each pause, and onResume builds and starts a fresh one,
        // since a stopped Thread cannot run again.
        stopGeocodeThread();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reconnects the client that onStop disconnected.
        googleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking permissions
        boolean readyToGo = true;
        // The screen runs only with camera, storage and fine location granted; otherwise it
        // finishes at once with RESULT_CANCELED and nothing else is set up.
        if (ContextCompat.checkSelfPermission(EditPoiActivity.this, android.Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            readyToGo = false;
        }

        if (ContextCompat.checkSelfPermission(EditPoiActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            readyToGo = false;
        }

        if (ContextCompat.checkSelfPermission(EditPoiActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            readyToGo = false;
        }

        if (readyToGo) {
            // Starting the thread first lets it pick up queued points while the rest of the UI is
            // being prepared.
            startGeocodeThread();
            latLngAfterText.setFocusableInTouchMode(true);
            latLngAfterText.requestFocus();
            setupCoordinateListeners();
            setupLineListeners();
            // The mode comes from the saved autoPoi value. The message is delayed by 10 ms, so
            // setCrossMode runs after onResume returns, on the main looper.
            if (autoPoi) {
                // Call handler to initial map
                Message msg = handler.obtainMessage();
                msg.what = POI_MODE;
                handler.sendMessageDelayed(msg, 10);

            } else {
                Message msg = handler.obtainMessage();
                msg.what = CROSS_MODE;
                handler.sendMessageDelayed(msg, 10);

            }
            fullScreenButton.setVisibility(View.VISIBLE);
            // Applies the loaded lock flags to the fields and buttons without flipping them, then
            // refreshes the info text to match.
            setLineEnabled(1, editLine1Enabled);
            setLineEnabled(2, editLine2Enabled);
            setLineEnabled(3, editLine3Enabled);
            setLineEnabled(4, editLine4Enabled);
            updateInfoText();
            // INVISIBLE keeps contentLayout1 in the layout with its size, which onPreDraw and the
            // restore code read as the normal rectangle; only the overlaying container is shown.
            contentLayout1.setVisibility(View.INVISIBLE);
            content1Container.setVisibility(View.VISIBLE);
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client built in onCreate is connected here; its callbacks set locationReady.
        this.googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only a connected client; onRestart connects it again.
        if (this.googleApiClient.isConnected()) {
            this.googleApiClient.disconnect();
        }
    }

    /**
     * Gives the four address fields the same commit and focus rules as the coordinate fields.
     * Committing from a line field also runs saveEditedCoordinates, so the coordinate text is
     * parsed again as well.
     */
    void setupLineListeners() {
        line1Edit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( line1Edit.getWindowToken(), 0 );

                    return true;
                } else if( ( event != null ) && ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( line1Edit.getWindowToken(), 0 );

                    return true;
                } else {
                    return false;
                }
            }
        });

        line1Edit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( hasFocus ) {
                    FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
                    stp.width = contentWidth;
                    stp.height = contentHeight;
                    stp.topMargin = contentTopMargin;
                    stp.leftMargin = contentLeftMargin;
                    content1Container.setLayoutParams(stp);

                    savedLatitudeText = latitudeEdit.getText().toString();
                    savedLongitudeText = longitudeEdit.getText().toString();
                    hasPendingEdit = true;
                }
            }
        });

        line2Edit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( line2Edit.getWindowToken(), 0 );

                    return true;
                } else if( ( event != null ) && ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( line2Edit.getWindowToken(), 0 );

                    return true;
                } else {
                    return false;
                }
            }
        });

        line2Edit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( hasFocus ) {
                    FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
                    stp.width = contentWidth;
                    stp.height = contentHeight;
                    stp.topMargin = contentTopMargin;
                    stp.leftMargin = contentLeftMargin;
                    content1Container.setLayoutParams(stp);

                    savedLatitudeText = latitudeEdit.getText().toString();
                    savedLongitudeText = longitudeEdit.getText().toString();
                    hasPendingEdit = true;
                }
            }
        });

        line3Edit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( line3Edit.getWindowToken(), 0 );

                    return true;
                } else if( ( event != null ) && ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( line3Edit.getWindowToken(), 0 );

                    return true;
                } else {
                    return false;
                }
            }
        });

        line3Edit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( hasFocus ) {
                    FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
                    stp.width = contentWidth;
                    stp.height = contentHeight;
                    stp.topMargin = contentTopMargin;
                    stp.leftMargin = contentLeftMargin;
                    content1Container.setLayoutParams(stp);

                    savedLatitudeText = latitudeEdit.getText().toString();
                    savedLongitudeText = longitudeEdit.getText().toString();
                    hasPendingEdit = true;
                }
            }
        });

        line4Edit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( line4Edit.getWindowToken(), 0 );

                    return true;
                } else if( ( event != null ) && ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {
                    saveEditedCoordinates();
                    InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( line4Edit.getWindowToken(), 0 );

                    return true;
                } else {
                    return false;
                }
            }
        });

        line4Edit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( hasFocus ) {
                    FrameLayout.LayoutParams stp = (FrameLayout.LayoutParams) content1Container.getLayoutParams();
                    stp.width = contentWidth;
                    stp.height = contentHeight;
                    stp.topMargin = contentTopMargin;
                    stp.leftMargin = contentLeftMargin;
                    content1Container.setLayoutParams(stp);

                    savedLatitudeText = latitudeEdit.getText().toString();
                    savedLongitudeText = longitudeEdit.getText().toString();
                    hasPendingEdit = true;
                }
            }
        });
        
    }

    /**
     * Fetches the preferences again so it works even if loadPreferences never ran. commit writes
     * synchronously, so the values are stored before the finish that follows each call.
     */
    void savePreferences() {

        preferences    = getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", Activity.MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("ep_mapZoomLevel", mapZoomLevel);
        editor.putBoolean("ep_autoPOI", autoPoi);
        editor.putBoolean("ep_enableEdit", enableEdit);
        editor.putBoolean("ep_enableEditUpdated", enableEditUpdated);
        editor.putBoolean("ep_enableEdit1", editLine1Enabled);
        editor.putBoolean("ep_enableEdit2", editLine2Enabled);
        editor.putBoolean("ep_enableEdit3", editLine3Enabled);
        editor.putBoolean("ep_enableEdit4", editLine4Enabled);
        // Doubles go through PrefsUtils because the editor has no method for storing a double.
        PrefsUtils.putDouble(editor, "ep_latitude", latitude);
        PrefsUtils.putDouble(editor, "ep_longitude", longitude);
        editor.putString("ep_line1", line1);
        editor.putString("ep_line2", line2);
        editor.putString("ep_line3", line3);
        editor.putString("ep_line4", line4);

        editor.commit();
    }

    public void setupLocationCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        this.locationManager.getBestProvider(criteria, true);
    }

    /**
     * Picks the starting point and shows the map. Example: with all four lines equal to "-", it
     * tries the most accurate cached fix, then the fused location, and only then the saved
     * latitude and longitude, and a device fix also overwrites those fields. With any line
     * changed, it uses the saved coordinates directly.
     */
    void showInitialLocation() {
        LatLngPoint ll = null;
        Location location = null;
        // compareTo returns 0 only for exactly the same text, so a line holding "-" with spaces
        // around it does not count as the marker.
        if (line1.compareTo("-") == 0 &&
                line2.compareTo("-") == 0 &&
                line3.compareTo("-") == 0 &&
                line4.compareTo("-") == 0) {
            // All lines still hold their default value: start from the device's position if known
            location = getLastKnownLocation();

            if (location == null)
                location = getFusedLocation();

            if (location == null)
                ll = new LatLngPoint( latitude, longitude );
            else {
                ll = new LatLngPoint(location.getLatitude(), location.getLongitude());
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } else {
            ll = new LatLngPoint( latitude, longitude );
        }

        // Sets the camera to follow, hides the marker, centres on the point, then initializes and
        // refreshes the map, in that order.
        mapManager.setFollowCamera(true);
        mapManager.setMarkerVisible(false);
        mapManager.setPosition( ll.latitude, ll.longitude );
        mapManager.initMap();
        mapManager.refreshMap();

        // The map and the cross overlay are shown only when loadMap reports success; otherwise
        // both stay as they were.
        if (mapManager.loadMap()) {
            mapManager.setMapVisible(true);

            crossCenterLayout.setVisibility(View.VISIBLE);
        }
    }

    public void startGeocodeThread() {
        // A Thread can be started only once, and a second start throws
        // IllegalThreadStateException. The thread that the last pause ended is therefore replaced.
        if ( geocodeThread.getState() != Thread.State.NEW )
            geocodeThread = new GeocodeThread(this);
        // Get Address
        geocodeThread.setPriority( Thread.NORM_PRIORITY - 1 );
        // Runs one step below normal priority, next to the UI thread.
        geocodeThread.start();
        // The flag lets stopGeocodeThread skip the interrupt when the thread was never started.
        threadStarted = true;
    }

    /**
     * Only interrupts and does not join, so the thread ends at its next check. A result it
     * published just before that check may still reach the UI.
     */
    public void stopGeocodeThread() {
        if (threadStarted) {
            geocodeThread.interrupt();
            threadStarted = false;
        }
    }

    /**
     * Flips one line's lock. An unlocked field is enabled on white and its button shows the
     * disable selector; a locked field is disabled on opaque grey 0xFFAAAAAA and its button shows
     * the enable selector. Any number other than 1 to 4 changes nothing but still refreshes the
     * info text. The new flag is stored only by the next savePreferences.
     */
    void toggleLineEdit(int line) {
        if (line == 1) {
            editLine1Enabled = !editLine1Enabled;

            if (editLine1Enabled) {
                line1Edit.setEnabled(true);
                line1Edit.setBackgroundColor(Color.WHITE);
                ButtonUtils.setBackground(editEnableButton1,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable));

            } else {
                line1Edit.setEnabled(false);
                line1Edit.setBackgroundColor(0xFFAAAAAA);
                ButtonUtils.setBackground(editEnableButton1,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable));

            }
        }
        if (line == 2) {
            editLine2Enabled = !editLine2Enabled;

            if (editLine2Enabled) {
                line2Edit.setEnabled(true);
                line2Edit.setBackgroundColor(Color.WHITE);
                ButtonUtils.setBackground(editEnableButton2,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable));
            } else {
                line2Edit.setEnabled(false);
                line2Edit.setBackgroundColor(0xFFAAAAAA);
                ButtonUtils.setBackground(editEnableButton2,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable));
            }
        }
        if (line == 3) {
            editLine3Enabled = !editLine3Enabled;

            if (editLine3Enabled) {
                line3Edit.setEnabled(true);
                line3Edit.setBackgroundColor(Color.WHITE);
                ButtonUtils.setBackground(editEnableButton3,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable));
            } else {
                line3Edit.setEnabled(false);
                line3Edit.setBackgroundColor(0xFFAAAAAA);
                ButtonUtils.setBackground(editEnableButton3,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable));
            }
        }
        if (line == 4) {
            editLine4Enabled = !editLine4Enabled;

            if (editLine4Enabled) {
                line4Edit.setEnabled(true);
                line4Edit.setBackgroundColor(Color.WHITE);
                ButtonUtils.setBackground(editEnableButton4,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable));
            } else {
                line4Edit.setEnabled(false);
                line4Edit.setBackgroundColor(0xFFAAAAAA);
                ButtonUtils.setBackground(editEnableButton4,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable));
            }
        }
        updateInfoText();
    }

    /**
     * Sets the same visuals as toggleLineEdit for a given state without changing the flags;
     * onResume uses it to show the loaded flags.
     */
    void setLineEnabled(int line, boolean flag) {
        if (line == 1) {
            if (flag) {
                line1Edit.setEnabled(true);
                line1Edit.setBackgroundColor(Color.WHITE);
                ButtonUtils.setBackground(editEnableButton1,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable));

            } else {
                line1Edit.setEnabled(false);
                line1Edit.setBackgroundColor(0xFFAAAAAA);
                ButtonUtils.setBackground(editEnableButton1,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable));
            }
        }
        if (line == 2) {
            if (flag) {
                line2Edit.setEnabled(true);
                line2Edit.setBackgroundColor(Color.WHITE);
                ButtonUtils.setBackground(editEnableButton2,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable));
            } else {
                line2Edit.setEnabled(false);
                line2Edit.setBackgroundColor(0xFFAAAAAA);
                ButtonUtils.setBackground(editEnableButton2,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable));
            }
        }
        if (line == 3) {
            if (flag) {
                line3Edit.setEnabled(true);
                line3Edit.setBackgroundColor(Color.WHITE);
                ButtonUtils.setBackground(editEnableButton3,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable));
            } else {
                line3Edit.setEnabled(false);
                line3Edit.setBackgroundColor(0xFFAAAAAA);
                ButtonUtils.setBackground(editEnableButton3,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable));
            }
        }
        if (line == 4) {
            if (flag) {
                line4Edit.setEnabled(true);
                line4Edit.setBackgroundColor(Color.WHITE);
                ButtonUtils.setBackground(editEnableButton4,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable));
            } else {
                line4Edit.setEnabled(false);
                line4Edit.setBackgroundColor(0xFFAAAAAA);
                ButtonUtils.setBackground(editEnableButton4,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable));
            }
        }
    }

    /**
     * Polls pendingLocations about once a second until interrupted. On each pass it takes the
     * newest point, asks the platform geocoder and then FallbackGeocoder for one address, and
     * publishes the pair for AddressUpdater. It reads and writes the activity's fields directly as
     * an inner class.
     */
    class GeocodeThread extends Thread {
        private Object lock = new Object();
        private boolean paused = false;
        Activity  activity;

        GeocodeThread(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Get Address
            while (!interrupted()) {
                int dozeCount = 0;
                Boolean needUpdate = false;
                Address address;
                LatLngPoint location;

                synchronized (pendingLocations) {
                    address = null;
                    location = null;
                    // Empties the list under its lock and keeps only the last entry. Example:
                    // points A, B and C queued between passes give one lookup for C. needUpdate is
                    // set even if that entry is null, and AddressUpdater then ignores the result.
                    while (!pendingLocations.isEmpty()) {
                        location = pendingLocations.remove(0);
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    if (location != null) {
                        // The geocoder uses the device's default locale, so address parts come
                        // back in that language when the service has them.
                        if (geocoder == null)
                            geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

                        try {
                            // Asks for at most one result. The call blocks on this thread, throws
                            // IllegalArgumentException for latitude or longitude out of range and
                            // IOException when the service cannot be reached; either case leaves
                            // address null.
                            List<Address> lstAddrs = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                            if (lstAddrs != null && lstAddrs.size() > 0) {
                                address = lstAddrs.get(0);
                            }
                        } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }

                        // The fallback runs only when the platform geocoder gave nothing,
                        // including after either exception above.
                        if (address == null) {
                            List<Address> lstAddrs = FallbackGeocoder.getFromLocation(location.latitude, location.longitude, 1);
                            if (lstAddrs != null && lstAddrs.size() > 0) {
                                address = lstAddrs.get(0);
                            }

                        }
                    }

                    // The pair is written and AddressUpdater is queued while holding the lock. If
                    // two passes publish before the UI thread runs, both queued updaters read the
                    // newer pair.
                    synchronized (geocodeResult) {
                        geocodeResult.location = location;
                        geocodeResult.address = address;

                        activity.runOnUiThread(new AddressUpdater());
                    }
                }

                // Wait about one second before polling again
                while (dozeCount < 10) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // The catch cleared the flag: set it again so this wait and the outer loop end.
                        interrupt();
                    }

                    // This ends only the wait loop; the outer loop's interrupted() check then sees
                    // the restored flag, clears it and stops the thread.
                    if (isInterrupted()) {
                        break;
                    }

                    synchronized (lock) {
                        while (paused) {
                            try {
                                // Called inside the synchronized block, as Object.wait requires
                                // holding the monitor of lock.
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        dozeCount += 1;
                    }
                }
            }
        }
    }

    /**
     * Both this and onConnectionFailed set locationReady. That ends the wait in onCreate and lets
     * getFusedLocation query the client.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        locationReady = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        locationReady = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Asks the client to connect again after a suspension; locationReady keeps its earlier
        // value meanwhile.
        this.googleApiClient.connect();
    }
}
