/*
 * Keeps a current device location for the main activity by combining Google Play services fused
 * updates with the platform LocationManager, and warns the user through a custom dialog when
 * providers or network are off. Callers must call setActivity before initialize, which creates the
 * location manager and API client; start then connects, registers the fused listener once
 * connected, and begins a handler poll loop. The fused listener only caches the newest fix, while
 * updateLocation, run by the poller, startPolling and the connection callbacks, picks a fix and
 * copies it into savedLocation and the one-element locations list. The poller finishes the
 * activity once more than 300 seconds pass since markActive, and terminate removes the listener,
 * the poll and any showing dialog.
 */
package com.calletor.gpsmapcamera.location;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.storage.SettingsStore;
import com.calletor.gpsmapcamera.util.AdGate;
import com.calletor.gpsmapcamera.util.GeoMath;

import java.util.ArrayList;
import java.util.List;

public class LocationTracker {
	
	//  CLASS VARIABLES
	
	// Activity
	MainActivity activity;

	/**
	 * Same object as activity, held as a Context for system services, strings and starting
	 * settings screens.
	 */
	Context context;
	
	// Location Manager
	LocationManager locationManager;
	
   // Last active time
   long	lastActiveTime;
   
   // Fused location
	public List<Location> locations = new ArrayList<Location>();
	/**
	 * Newest fix from fusedListener; null until the first callback, and stamped by lastFusedTime.
	 */
	Location fusedLocation;
	/**
	 * Last fix accepted by updateLocation; it only moves after a shift of more than 3 meters or
	 * when a refresh is requested.
	 */
	Location savedLocation;

	
   // Handler
   Handler handler;

   // Alert dialog
   public Dialog alertDialog;
   /**
    * Top layout of the most recently built alert dialog, reassigned each time showAlertDialog
    * builds one.
    */
   public LinearLayout topWindow;

	/**
	 * True between onConnected and a suspension or failure; updateLocation uses it to decide
	 * whether the fused source is tried.
	 */
	boolean connected = false;

	/**
	 * These four flags are rewritten by checkProviders: gpsEnabled means a GPS or network provider
	 * is enabled, and permissionsGranted holds the AdGate.isNetworkAvailable result rather than a
	 * permission check.
	 */
	Boolean gpsEnabled = false;
	Boolean gpsProvider = false;
	Boolean networkEnabled = false;
	Boolean permissionsGranted = false;


   // Location API variables
   public GoogleApiClient apiClient;
   /**
    * Built by createLocationRequest inside start; startLocationUpdates passes it to the fused API.
    */
   LocationRequest locationRequest;

   // Location polling
   private Runnable locationPoller;
   /**
    * Tracks whether a poll is posted, so stopPolling removes callbacks only after startPolling
    * ran.
    */
   boolean polling;
   
   // Paused state
   public boolean paused;

   // ALERT TYPE
   int	alertType;
 
   //time fused was updated last
   public long lastFusedTime = 0;

   //  CLASS METHODS
   
   public LocationTracker() {
	   fusedLocation = null;
	   savedLocation =  null;
	   connected = false;

	   gpsEnabled = false;
	   gpsProvider = false;
	   networkEnabled = false;
	   permissionsGranted = false;
	   lastActiveTime = 0;

	   // The no-argument Handler binds to the constructing thread's Looper, so the poller and its
	   // updateLocation calls run on that thread.
	   handler = new Handler();

	   // Each run reschedules itself: 10 seconds after a found location, 1 second after a miss,
	   // until the idle limit is passed.
	   locationPoller = new Runnable() {
		   @Override
		   public void run() {

			   activity.adController.refresh();
			   //try at 1 second intervals until true
			   boolean locationSuccess = updateLocation(false);
               // Whole seconds since markActive; integer division makes 300999 ms count as 300,
               // which still polls, while 301000 ms finishes the activity.
               long timeInterval = (System.currentTimeMillis() - lastActiveTime);
			   timeInterval /= 1000;
			   if (timeInterval <= 300) {
				   if (locationSuccess) {
					   handler.postDelayed(locationPoller, 5000 * 2);
				   } else {
					   handler.postDelayed(locationPoller, 1000);
				   }
			   } else {
				   // Idle too long: close the activity
				   activity.finish();
			   }
		   }
	   };
	   polling = false;

	   paused  = false;
   }
   
   //  CONFIGURE GPS
   
   public void initLocationManager() {
	   locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
   }

   /**
    * Camera, storage write and fine location must all be granted, so every location step here also
    * stops when camera or storage is denied.
    */
   public boolean hasPermissions() {
	   if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) !=
			   PackageManager.PERMISSION_GRANTED)
		   return  false;

	   if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			   PackageManager.PERMISSION_GRANTED)
		   return  false;

	   // NEED ACCESS_FINE_LOCATION permission
	   return android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
			   == PackageManager.PERMISSION_GRANTED;
   }
   
   /**
    * Requires setActivity first, since both steps read context or activity.
    */
   public void initialize() {
	   initLocationManager();
	   // Build API client
	   buildApiClient();
   }
   
   //  TERMINATE GPS
   
   public void terminate() {
       //close the alert dialog
       if (alertDialog != null) {
          if (alertDialog.isShowing()) {
             alertDialog.dismiss();
          }
       }
       //remove location update listener
       stopLocationUpdates();
       // Stop location polling
       stopPolling();
   }
   
   public void connect() {
	   apiClient.connect();
   }
   
   //  START AND STOP

   public void start() {
	   // Connect to new API client
	   if( (apiClient.isConnecting() == false) && (apiClient.isConnected() == false) ) {
		   // Skipped while a connection is in progress or open, so repeated start calls don't
		   // reconnect.
		   apiClient.connect();

	   }

   // Create location request object
	   createLocationRequest();
	   // Register fused listener
      if (apiClient.isConnected()) {
         // When not yet connected, onConnected registers the listener instead once the connection
         // completes.
         startLocationUpdates();
      }


      // Start location polling
      startPolling();
}

   public void reconnect() {
	   apiClient.connect();
   }

   public void disconnect() {
         // Only an open connection is closed; one still in progress is left alone.
         if (apiClient.isConnected()) {
            apiClient.disconnect();
         }
   }

   public void applyAccuracyCriteria() {
      int preAccuracy = Integer.parseInt(activity.settings.cameraSettings.gpsUse);
      Criteria criteria = new Criteria();
      if (preAccuracy == 1)
         criteria.setAccuracy(Criteria.ACCURACY_FINE);
      else if (preAccuracy == 2)
         criteria.setAccuracy(Criteria.ACCURACY_COARSE);
   }

	/**
	 * Guards against registering fusedListener twice or removing it when it isn't registered.
	 */
	boolean fusedRegistered = false;
	
	//  START LOCATION UPDATES
	
	protected void startLocationUpdates()
	{
		// Without permissions neither registering nor removing happens, so fusedRegistered keeps
		// its value.
		if(hasPermissions() == false)
			return;

		if(fusedRegistered == false) {
         LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, fusedListener);
			fusedRegistered = true;
		}
	}
	
	//  STOP LOCATION UPDATES

	protected void stopLocationUpdates() {

		if(hasPermissions() == false)
			return;

		if(fusedRegistered == true) {

         LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, fusedListener);

		       
			fusedRegistered = false;
      }
   }

   //  STOP POLLING

   public void stopPolling()
   {
      if (polling) {
         handler.removeCallbacks(locationPoller);
         polling = false;
      }
   }

   // START POLLING
   public void startPolling() {
      // Resets the idle clock, so the poller's 300-second limit counts from this start.
      this.markActive();
      SettingsStore store = activity.settings;
      // With epAutoPoi on and a fix already saved, the list is reset to hold only that fix.
      if(store.epAutoPoi == true && savedLocation != null ) {
         synchronized (locations) {
            locations.clear();
            locations.add(savedLocation);
         }
      }
      applyAccuracyCriteria();
		// A gpsUse of "0" skips the refresh and provider alerts, but polling still starts. A
		// non-numeric setting throws NumberFormatException.
		int gpsUse = Integer.parseInt(store.cameraSettings.gpsUse);

		if(gpsUse != 0) {
		   // Refresh the location when connected
         if(connected)
            updateLocation(false);

			// Provider flags must be refreshed before showProviderAlerts reads them.
			checkProviders();
			int warningDialogMode = Integer.valueOf(store.cameraSettings.warningDialogEnable);

			// Only mode 1 shows alerts; 0 and any other value show none.
			switch(warningDialogMode) {
			   case 0:
			      break;
            case 1:
               showProviderAlerts();
               break;
         }
      }
      //start polling
	 	handler.postDelayed(locationPoller, 1000);
      polling = true;
   }

   //  CHECK PROVIDERS AND NETWORK

   public void checkProviders() {
	   // hasEnabledProviders only ever sets flags to true, so all are cleared first to drop
	   // results of an earlier check.
	   gpsEnabled = false;
	   gpsProvider = false;
	   networkEnabled = false;
	   permissionsGranted = false;
	   gpsEnabled = hasEnabledProviders();
	   permissionsGranted = AdGate.isNetworkAvailable(activity);
   }

   //  GETTERS AND SETTERS
   
   public void setActivity(MainActivity act) {
	   activity = act;
	   context = activity;
   }
   
   // INITIALIZE API CLIENT
   public synchronized void buildApiClient()
   {
     // Connection callbacks
         GoogleApiClient.ConnectionCallbacks callbacks  = new GoogleApiClient.ConnectionCallbacks() {
         // Registers the listener and fetches a first fix right away rather than waiting for the
         // next poll.
         @Override
         public void onConnected(Bundle connectionHint) {
            //allow location updates to happen
            connected = true;
            startLocationUpdates();
            // Get an initial location right away
            updateLocation(false);
         }

         // Suspension clears connected, so updateLocation uses LocationManager fixes until
         // onConnected runs again.
         @Override
         public void onConnectionSuspended(int index) {
            // Connection suspended
            connected = false;
            stopLocationUpdates();
         }
      };

      GoogleApiClient.OnConnectionFailedListener failedListener =
            new GoogleApiClient.OnConnectionFailedListener() {
               @Override
               public void onConnectionFailed(ConnectionResult result) {
                  // With connected cleared, the updateLocation call below falls back to the most
                  // accurate LocationManager fix.
                  connected = false;
                  stopLocationUpdates();
                  updateLocation(false);
               }
            };
      // Built against activity, so setActivity must already have run.
      GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
      builder.addConnectionCallbacks(callbacks);
      builder.addOnConnectionFailedListener(failedListener);
      builder.addApi(LocationServices.API);
      apiClient = builder.build();
   }

   //  HAVE ALL ENABLED PROVIDERS
   
   public Boolean hasEnabledProviders() {
	   // Example: enabled providers gps and passive give true with gpsProvider set and
	   // networkEnabled left as it was; passive alone gives false.
	   Boolean	result = false;

	   List<String> names = locationManager.getProviders(true);
	   for(String name:names) {
		   if(name.equalsIgnoreCase(LocationManager.GPS_PROVIDER) == true) {
			   gpsProvider = true;
			   result = true;
		   }

		   if(name.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) == true) {
			   networkEnabled = true;
			   result = true;
		   }
	   }
	   
	   return result;
   }  

	// RECORD THE TIME CHANGE
   
	public void markActive() {
		lastActiveTime = System.currentTimeMillis();
	}

	//  ALERTS

	//  DECIDE TYPE OF ALERT

	public void showProviderAlerts() {
		if (paused)
			return;

		// At most one dialog per call: no enabled provider comes first, then, by location mode,
		// missing GPS, missing network location, and last missing network for map types 0 and 1.
		if (!gpsEnabled) {
			showNeedProvidersAlert(0);
		} else {
			// Modes other than 1 and 2 show nothing once a provider is enabled.
			int locationMode = Integer.parseInt(activity.settings.cameraSettings.gpsUse);
			if (locationMode == 1) {
				if (!gpsProvider) {
					showNoGpsAlert(0);
				} else if (!networkEnabled) {
					showNoNetworkLocationAlert(0);
				} else {
					int mapType = Integer.valueOf(activity.settings.cameraSettings.mapType);
					if ((mapType == 0 || mapType == 1) && !permissionsGranted)
						showNoNetworkMapAlert(0);
				}
			}
			if (locationMode == 2) {
				if (!networkEnabled) {
					showNoNetworkLocationAlert(0);
				} else {
					int mapType = Integer.valueOf(activity.settings.cameraSettings.mapType);
					if ((mapType == 0 || mapType == 1) && !permissionsGranted)
						showNoNetworkMapAlert(0);
				}
			}
		}
	}
	
	// SHOW THE ALERT DIALOG

	private void showAlertDialog(int state) {
		// Every caller passes 1; a 0 would show nothing.
		if (state != 0) {
			alertDialog = new Dialog(activity);
			// The buttons act on their own dialog and on the type it was shown for, even after a
			// later alert has replaced alertDialog and alertType.
			final Dialog dialog = alertDialog;
			final int type = alertType;

			// choose no title
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Set dialog window
			alertDialog.setContentView(R.layout.simple_alert_dialog);

			topWindow = (LinearLayout) alertDialog.findViewById(R.id.ll_alert_top_window);
			TextView messageText = (TextView) alertDialog.findViewById(R.id.tv_alert_message);
			Button yesBT = (Button) alertDialog.findViewById(R.id.bt_alert_yes);
			// Get dialog items
			LinearLayout yes2LLT = (LinearLayout) alertDialog.findViewById(R.id.ll_alert_yes2);
			Button yes2BT = (Button) alertDialog.findViewById(R.id.bt_alert_yes2);
			Button noBT = (Button) alertDialog.findViewById(R.id.bt_alert_no);
			LinearLayout noLLT = (LinearLayout) alertDialog.findViewById(R.id.ll_alert_no);
			// Set message text
			if (alertType == 0)
				messageText.setText(context.getString(R.string.AlertMessageProvider_NeedProviders));
			else if (alertType == 1)
				messageText.setText(context.getString(R.string.AlertMessageNoGps_ForLocation));
			else if (alertType == 2)
				messageText.setText(context.getString(R.string.AlertMessageNoNetwork_ForLocation));
			else if (alertType == 3) {
				messageText.setText(context.getString(R.string.AlertMessageNoNetwork_ForMap));
				// Type 3 offers two actions: the first button becomes mobile data and the hidden
				// second row is shown for Wi-Fi.
				yesBT.setText(context.getString(R.string.AlertYes_MobileData));
				yes2BT.setText(context.getString(R.string.AlertYes_WIFI));
				yes2LLT.setVisibility(View.VISIBLE);
			} else if (alertType == 4) {
				// Type 4 hides the No row, leaving Yes, which only dismisses because no settings
				// screen is mapped to type 4.
				messageText.setText(context.getString(R.string.AlertMessageNoSD_ForCapture));
				noLLT.setVisibility(View.GONE);
			}
			// Set YES action
			yesBT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					// Types 0 to 2 all open the location source settings.
					if (type == 0)
						context.startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					else if (type == 1)
						context.startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					else if (type == 2)
						context.startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					else if (type == 3) {
						// The data usage screen is reached by explicit class name; where no such
						// activity exists, wireless settings open instead.
						try {
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setClassName("com.android.settings",
									"com.android.settings.Settings$DataUsageSummaryActivity");
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							context.startActivity(new Intent(
									Settings.ACTION_WIRELESS_SETTINGS));
						}
					}
				}
			});
			// Set YES2 action
			yes2BT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					// Only type 3 acts on the second button, opening Wi-Fi settings.
					if (type == 0) {
					} else if (type == 1) {
					} else if (type == 2) {
					} else if (type == 3)
						context.startActivity(new Intent(
								Settings.ACTION_WIFI_SETTINGS));
				}
			});
			// Set NO action
			noBT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			activity.prepareForDialog(activity.mainView);
			// Not cancelable, so back or outside taps can't close it and one of the buttons must
			// be pressed.
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	/**
	 * Each show method sets alertType before building, since showAlertDialog reads the field to
	 * pick message and buttons: 0 need providers, 1 no GPS, 2 no network location, 3 no network
	 * for map, 4 no storage.
	 */
	private void showNeedProvidersAlert(int state) {
		alertType = 0;
		showAlertDialog(1);
	}

	private void showNoGpsAlert(int state) {
		alertType = 1;
		showAlertDialog(1);
	}

	private void showNoNetworkLocationAlert(int state) {
		alertType = 2;
		showAlertDialog(1);
	}

	private void showNoNetworkMapAlert(int state) {
		alertType = 3;
		showAlertDialog(1);
	}

	public void showNoStorageAlert(int state) {
		alertType = 4;
		showAlertDialog(1);
	}

   // INITIALIZE LOCATION REQUEST OBJECT
   protected void createLocationRequest() {
	   // Create the LocationRequest object
	   locationRequest = new LocationRequest();
	   // Asks for a fix about every 5 seconds but accepts them as often as every 3 seconds.
	   locationRequest.setInterval(5000L);
	   locationRequest.setFastestInterval(3000L);
	   // Use high accuracy
	   locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

   }

	//  LOCATION LISTENERS
	
	LocationListener fusedListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {

			// Null fixes are dropped so fusedLocation keeps the last real one.
			if(location == null)
				return;

			fusedLocation = location;
         //time fused was updated
         lastFusedTime = System.currentTimeMillis();
		}
	};

   /**
    * @return the most accurate last known location of the enabled providers, or null
    */
	public Location getBestLastKnownLocation() {
		if (hasPermissions() == false)
			return null;


		// A local manager is fetched, so this works even if initLocationManager hasn't run.
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location bestLocation = null;
		List<String> providers = locationManager.getProviders(true);
		Location l;
		for (String provider : providers) {
            if ((android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                  != PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                  != PackageManager.PERMISSION_GRANTED)) {
               return null;

            }
			l = locationManager.getLastKnownLocation(provider);
			if (l == null) {
				continue;
			}
			// Smaller accuracy values mean a tighter radius; for last fixes of 25 m from network
			// and 8 m from GPS, GPS wins.
			if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
				bestLocation = l;
			}
		}
		return bestLocation;
	}

	/**
	 *
	 * @param refreshOnly if true, the saved location is replaced even when it moved 3 meters or less
	 *
	 * @return true if a location was found
	 */
	public boolean updateLocation(boolean refreshOnly) {
		if(hasPermissions() == false)
			return false;

		boolean result = false;

		Location location = null;
		// Source order: the cached fused fix if under 30 seconds old, else a fresh
		// getLastLocation, else the most accurate LocationManager fix; without a connection only
		// the last is tried.
		if (connected && apiClient != null) {
			if(fusedLocation == null) {
				location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
			// Fused location older than 30 seconds: ask again
         } else if ( (System.currentTimeMillis() - lastFusedTime) > 30000) {
				 // This query doesn't update fusedLocation or lastFusedTime, so each later call
				 // queries again until the listener delivers.
				 location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
          }  else {
            location = fusedLocation;
         }
			if (location == null) {
				location = getBestLastKnownLocation();
			}
		} else {
			location = getBestLastKnownLocation();
		}
		if (location == null) {
			result = false;
		} else {
			result = true;
			// The first fix found is always stored, whatever refreshOnly is.
			if(savedLocation == null) {
				savedLocation = location;
				// The list is locked while replaced and always ends holding exactly one element,
				// savedLocation.
				synchronized (locations) {
					locations.clear();
					locations.add(savedLocation);
				}
			}
			else if(refreshOnly == false)  {
				// Replace when moved more than 3 meters
				double distance = GeoMath.distanceMeters(	savedLocation.getLatitude(), savedLocation.getLongitude(),
						location.getLatitude(), location.getLongitude());
				// Example: a new fix 2.5 m from the saved one is ignored, while one 4 m away
				// replaces it and resets the list.
				if (distance > 3)
					refreshOnly = true;
			}

			if(refreshOnly == true) {
				savedLocation = location;
				synchronized (locations) {
					locations.clear();
					locations.add(savedLocation);
				}
			}
		}
		// True means a fix was found, even when savedLocation was kept.
		return result;
	}

}
