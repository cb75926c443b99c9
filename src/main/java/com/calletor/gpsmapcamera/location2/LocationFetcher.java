/*
 * Runs a background loop that, about once a second, takes the newest GPS fix or a fixed place from
 * settings. It renders a map snapshot with a centred pin, reverse-geocodes an address and reuses
 * or fetches weather, then publishes all of these into the shared PhotoRecord results and posts a
 * UiUpdater to refresh the capture icon. Call startThread first, because pauseThread, resumeThread
 * and stopThread act only while running is set. The results object serves as the lock for every
 * read and write of the published fields, on both the worker and the UI thread. Geocoding and
 * online weather each keep a failure count that blocks further attempts for a minute after three
 * failures.
 */
package com.calletor.gpsmapcamera.location2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.calletor.gpsmapcamera.data.AppConfig;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.map.FallbackGeocoder;
import com.calletor.gpsmapcamera.map.Counter;
import com.calletor.gpsmapcamera.map.MapFragmentHolder;
import com.calletor.gpsmapcamera.map.PhotoRecord;
import com.calletor.gpsmapcamera.storage.SettingsStore;
import com.calletor.gpsmapcamera.util.AdGate;
import com.calletor.gpsmapcamera.util.AddressUtils;
import com.calletor.gpsmapcamera.util.GeoMath;
import com.calletor.gpsmapcamera.data.PhotoInfo;
import com.calletor.gpsmapcamera.weather.WeatherProvider;
import com.calletor.gpsmapcamera.weather.WeatherClient;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationFetcher {

	MainActivity activity;

	Context context;

	/**
	 * lastTime is stamped at every weather check, but prevTime advances only when weather is
	 * obtained, so their gap is the time since the last successful weather fetch.
	 */
	public long lastTime;
	public long prevTime;

	FetchThread fetchThread = null;

	/**
	 * Holds the published location, map bitmap, address and weather (kept in its settings field);
	 * every access is synchronized on this object.
	 */
	public PhotoRecord results = new PhotoRecord();
	Geocoder geocoder = null;
	/**
	 * Held by the worker while it parses the camera settings each pass; it is separate from
	 * FetchThread's own pause lock.
	 */
	public Object lock = new Object();

	/**
	 * geoFailures is reset by resetGeocodeFailures and drives the block, while totalGeoFailures
	 * only grows; firstGeoFailTime is stamped at the first failure after a reset and starts the
	 * one-minute window.
	 */
	int geoFailures = 0;
	int totalGeoFailures = 0;
	long firstGeoFailTime = 0L;

	int weatherFailures = 0;
	int totalWeatherFailures = 0;
	long firstWeatherFailTime = 0L;

	/**
	 * True from startThread until stopThread; until then fetchThread may be null, which is why the
	 * pause, resume and stop methods test this first.
	 */
	boolean running = false;

	int updateCount = 0;
	public int receivedCount = 0;
	int addressRequests = 0;
	int savedCount = 0;
	public int bitmapCount = 0;

	String apiKeyPart = "OWM_APPID_PART_1";

	/**
	 * Reads the address flag that belongs to the current paintStyleIndex; styles 1, 4 and 7, and
	 * any index not listed, report false.
	 */
	boolean isAddressEnabled() {
		SettingsStore settings = activity.settings;
		int idx = settings.paintStyleIndex;
		if (idx == 0) {
			if (settings.paintOption01) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 2) {
			if (settings.paintOption21) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 3) {
			if (settings.paintOption31) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 5) {
			if (settings.paintOption51) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 6) {
			if (settings.paintOption60) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 8) {
			if (settings.paintOption80) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Styles 0 to 5 each have their own map flag; any other index means no map.
	 */
	boolean isMapEnabled() {
		SettingsStore settings = activity.settings;
		int idx = settings.paintStyleIndex;
		if (idx == 0) {
			if (settings.paintOption00) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 1) {
			if (settings.paintOption10) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 2) {
			if (settings.paintOption20) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 3) {
			if (settings.paintOption30) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 4) {
			if (settings.paintOption40) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 5) {
			if (settings.paintOption50) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * After three failures, lookups stay blocked until a minute has passed since the first of
	 * them; the first check after that resets the counters and allows a try. Example: failures at
	 * 0 s, 10 s and 20 s block calls until just past 60 s, and a call at 61 s resets and returns
	 * false.
	 */
	boolean isGeocodeBlocked() {
		if (geoFailures >= 3) {
			long ts = System.currentTimeMillis();
			long elapsedMilli = ts - firstGeoFailTime;
			if (elapsedMilli > 1 * 60 * 1000) {
				resetGeocodeFailures();
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same one-minute, three-failure rule as the geocoder, applied to online weather failures.
	 */
	boolean isWeatherBlocked() {
		if (weatherFailures >= 3) {
			long ts = System.currentTimeMillis();
			long elapsedMilli = ts - firstWeatherFailTime;
			if (elapsedMilli > 1 * 60 * 1000) {
				resetWeatherFailures();
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Weather is only considered for styles 0, 1 and 2.
	 */
	boolean isUpdateEnabled() {
		SettingsStore settings = activity.settings;
		int idx = settings.paintStyleIndex;
		if (idx == 0) {
			if (settings.paintOption02) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 1) {
			if (settings.paintOption12) {
				return true;
			} else {
				return false;
			}
		} else if (idx == 2) {
			if (settings.paintOption22) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public void pauseThread() {
		if (running) {
			fetchThread.pauseFetch();
		}
	}

	public void resetGeocodeFailures() {
		geoFailures = 0;
		firstGeoFailTime = 0L;
	}

	public void resetWeatherFailures() {
		weatherFailures = 0;
		firstWeatherFailTime = 0L;
	}

	public void resumeThread() {
		if (running) {
			fetchThread.resumeFetch();
		}
	}

	public void startThread() {

		fetchThread = new FetchThread(activity);
		// MIN_PRIORITY + 3 is 4, one step below normal thread priority, so the UI thread is
		// favoured.
		fetchThread.setPriority(Thread.MIN_PRIORITY + 3);
		if (fetchThread.getState() == Thread.State.NEW) {
			fetchThread.start();
		}
		running = true;

	}

	/**
	 * stopFetch clears the loop flag, and interrupt wakes the thread from a sleep or a paused wait
	 * so that the loop exits promptly.
	 */
	public void stopThread() {
		if (running) {
			fetchThread.stopFetch();
			fetchThread.interrupt();
			running = false;
		}
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
		// The activity doubles as the context for resources, the Geocoder's application context
		// and AdGate.
		context = activity;
	}

	/**
	 * While blocked this returns null without trying; otherwise each null result counts as a
	 * failure, and the first one starts the block window.
	 */
	Address lookupAddress(double lat, double lng) {

		Address address = null;

		if (!isGeocodeBlocked()) {
			address = geocodeAddress(lat, lng);

			if (address == null) {
				geoFailures++;
				totalGeoFailures++;
				if (geoFailures == 1) {
					firstGeoFailTime = System.currentTimeMillis();
				}
			}
		}

		return address;
	}

	/**
	 * The Geocoder is created lazily with the application context. FallbackGeocoder is tried when the
	 * platform geocoder returns nothing or throws IOException.
	 */
	Address geocodeAddress(double lat, double lng) {
		if (geocoder == null) {
			geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
		}
		Address resultAddress = null;
		List<Address> Addresses = null;
		try {
			Addresses = geocoder.getFromLocation(lat, lng, 1);
			if ((Addresses != null) && (Addresses.size() > 0)) {
				resultAddress = Addresses.get(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Try Alternate method.
		if (resultAddress == null) {
			Addresses = FallbackGeocoder.getFromLocation(lat, lng, 1);
			if ((Addresses != null) && (Addresses.size() > 0)) {
				resultAddress = Addresses.get(0);
			}
		}

		return resultAddress;
	}

	/**
	 * Cache-only path, so no failure is counted here. With OPEN_WEATHER_MAP it reuses stored
	 * weather; with any other provider it yields null.
	 */
	PhotoInfo fetchWeather(Location location) {
		PhotoInfo result = null;

		if (AppConfig.weatherProvider == WeatherProvider.OPEN_WEATHER_MAP) {
			result = loadCachedWeather(location);
		} else if (AppConfig.weatherProvider == WeatherProvider.ALTERNATE) {
			result = fetchWeatherDisabledA(location);
		}

		return result;
	}

	/**
	 * Network path, skipped entirely while blocked; a null result from either provider branch
	 * counts toward the block.
	 */
	PhotoInfo fetchWeatherForAddress(Location location, Address address) {
		PhotoInfo result = null;

		if (!isWeatherBlocked()) {
			if (AppConfig.weatherProvider == WeatherProvider.OPEN_WEATHER_MAP) {
				result = fetchWeatherOnline(location, address);
			} else if (AppConfig.weatherProvider == WeatherProvider.ALTERNATE) {
				result = fetchWeatherDisabledB(location, address);
			}

			if (result == null) {
				weatherFailures++;
				totalWeatherFailures++;
				if (weatherFailures == 1) {
					firstWeatherFailTime = System.currentTimeMillis();
				}
			}
		}

		return result;
	}

	PhotoInfo loadCachedWeather(Location location) {

		// Reloads the stored weather before checking it, so values saved in an earlier session are
		// also used.
		activity.settings.loadWeatherInfo();

		if (activity.settings.owCached) {
			long now = System.currentTimeMillis();
			long elapsedMilli = (now - activity.settings.owLastTimeMilli);
			long elapsedMinutes = elapsedMilli / (1000 * 60);
			int validityMinutes = activity.adController.owCacheTime;

			// The window is symmetric, so a stored time up to owCacheTime in the future still
			// counts. Division truncates, so 59 s counts as 0 minutes. Example: with owCacheTime
			// 30, data stored 20 minutes ago and 1.2 km away is reused.
			if ((elapsedMinutes >= -validityMinutes) && (elapsedMinutes <= validityMinutes)) {

				// Check location match.
				double lat1 = location.getLatitude();
				double lng1 = location.getLongitude();
				double lat2 = activity.settings.owLatitude;
				double lng2 = activity.settings.owLongitude;
				double dm = GeoMath.distanceMeters(lat1, lng1, lat2, lng2);
				// Reuse radius is strictly under 3 km: 2999 m reuses the stored weather, 3000 m
				// does not.
				if ((dm >= 0) && (dm < 3000)) {
					PhotoInfo weatherInfo = new PhotoInfo();
					weatherInfo.icon = activity.settings.owConditionCode;
					weatherInfo.temperature = activity.settings.owConditionTemp;

					// Load bitmap.
					if (weatherInfo.icon != null) {
						// The stored condition code names a PNG in the open_weather_map asset
						// folder.
						String path = "open_weather_map/" + weatherInfo.icon + ".png";
						weatherInfo.thumbnail = activity.loadAssetBitmap(path);
					}

					return weatherInfo;
				}
			}
		}
		return null;
	}

	PhotoInfo fetchWeatherOnline(Location location, Address address) {

		// Only the query part is built here. WeatherClient.fetch supplies the rest, and the appid
		// value is apiKeyPart followed by url2.
		String url = "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&units=metric&appid=" + apiKeyPart;

		String url2 = "OWM_APPID_PART_2" + "OWM_APPID_PART_3";

		url += url2;

		String json = null;

		WeatherClient normalClient = new WeatherClient();
		json = normalClient.fetch(url);

		PhotoInfo weatherInfo = null;

		if (json != null) {
			weatherInfo = normalClient.fetchWeather(json);

			if (weatherInfo != null) {
				if (weatherInfo.icon != null) {
					// Load bitmap.
					String path = "open_weather_map/" + weatherInfo.icon + ".png";
					weatherInfo.thumbnail = activity.loadAssetBitmap(path);
				}
			}
		}

		// Store weather information.
		if ((weatherInfo != null) && (weatherInfo.icon != null) && (weatherInfo.temperature != null) && (location != null)) {
			activity.settings.owCached = true;
			activity.settings.owLastTimeMilli = System.currentTimeMillis();
			activity.settings.owLatitude = location.getLatitude();
			activity.settings.owLongitude = location.getLongitude();
			activity.settings.owConditionCode = weatherInfo.icon;
			activity.settings.owConditionTemp = weatherInfo.temperature;

			activity.settings.saveWeatherInfo();
		}

		return weatherInfo;
	}

	public void release() {

	}

	PhotoInfo fetchWeatherDisabledA(Location location) {
		return null;
	}

	PhotoInfo fetchWeatherDisabledB(Location location, Address address) {
		return null;
	}

	/**
	 * Worker thread with its own running flag and pause lock. It copies the camera settings into
	 * fields at the start of each pass, so one pass uses one consistent set of values.
	 */
	class FetchThread extends Thread {

		/**
		 * Shadows the outer running field; stopFetch clears this one, and it is the flag the loop
		 * and the render waits check.
		 */
		public boolean running = true;
		private Object lock = new Object();
		private boolean paused = false;

		Activity hostActivity;

		/**
		 * mode comes from gpsUse, where 0 turns GPS off; pinType comes from gpsPictureSave, where
		 * 2 skips map, address and weather; scale comes from mapType; textSize comes from
		 * mapZoomScale and is used as the map zoom.
		 */
		int mode;
		int pinType;
		int scale;
		int textSize;

		FetchThread(Activity activity) {
			this.hostActivity = activity;
		}

		@Override
		public void run() {

			// Both start equal, so elapsed time begins at 0; the first weather fetch still goes
			// ahead because results.settings is null.
			lastTime = System.currentTimeMillis();
			prevTime = lastTime;

			while (running) {

				if (isInterrupted()) {
					break;
				}

				// A non-numeric setting makes parseInt or valueOf throw NumberFormatException,
				// which is not caught and ends the thread.
				synchronized (LocationFetcher.this.lock) {
					mode = Integer.parseInt(activity.settings.cameraSettings.gpsUse);
					pinType = Integer.valueOf(activity.settings.cameraSettings.gpsPictureSave);
					scale = Integer.valueOf(activity.settings.cameraSettings.mapType);
					// Parsed only to validate the setting.
					Integer.valueOf(activity.settings.cameraSettings.mapResolution);
					textSize = Integer.valueOf(activity.settings.cameraSettings.mapZoomScale);
					// Parsed only to validate the setting.
					Integer.valueOf(activity.settings.cameraSettings.mapSize);

					Locale.getDefault().getLanguage();
				}

				// With GPS off every published value is cleared, so UiUpdater falls back to the
				// plain capture icon.
				if (mode != 0) {
					if (!activity.settings.epAutoPoi) {
						fetchDummyLocationUpdate();
					} else {
						fetchLocationUpdate();
					}
				} else {
					synchronized (results) {
						results.location = null;
						results.bitmap = null;
						results.address = null;
						results.settings = null;
					}
				}

				if (!running) {
					break;
				}

				if (isInterrupted()) {
					break;
				}

				// Change image.
				Runnable task = new UiUpdater();
				// Posted on every pass, including GPS-off passes, so the icon follows setting
				// changes within about a second.
				hostActivity.runOnUiThread(task);

				// Wait.
				boolean interrupted = false;

				// Waits up to ten naps of 100 ms, about one second, checking for a stop after
				// each. Sleep clears the interrupt flag when it throws, so the local interrupted
				// flag carries the interrupt out to the outer break.
				for (int step = 0; step < 10; step++) {

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						interrupted = true;
						break;
					}

					if (!running) {
						break;
					}

					if (isInterrupted()) {
						break;
					}

					synchronized (lock) {
						// Loops rather than waiting once, so a wake-up while still paused goes
						// back to waiting.
						while (paused) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								interrupted = true;
								break;
							}
						}
					}
				}

				if (interrupted) {
					break;
				}
			}
		}

		/**
		 * Real-GPS pass: drains queued fixes and keeps only the newest, then decides map, address
		 * and weather work from it or from previously published values.
		 */
		void fetchLocationUpdate() {
			Location location = null;
			Boolean updated = false;

			// Locks the list the tracker fills. Example: three queued fixes leave location as the
			// last one and raise both counters by three; an empty queue leaves location null and
			// updated false.
			synchronized (activity.locationTracker.locations) {
				while (!activity.locationTracker.locations.isEmpty()) {
					location = activity.locationTracker.locations.remove(0);
					updated = true;
					receivedCount++;
					updateCount++;
				}
			}

			// Alternate between two fixed locations in demo mode.
			if (activity.demoMode) {
				// Parity depends on how many fixes have been drained in total; an even count uses
				// the first coordinate pair and an odd count the second.
				int parity = updateCount % 2;

				if (AppConfig.DEFAULT_CONFIG == Counter.count) {
					if (parity == 0) {
						if (location != null) {
							double lat = 40.726767;
							double lng = -74.077549;
							location.setLatitude(lat);
							location.setLongitude(lng);
						}
					} else {
						if (location != null) {
							double lat = 51.512211;
							double lng = 0.0;
							location.setLatitude(lat);
							location.setLongitude(lng);
						}
					}
				}

			}

			Bitmap mapBitmap = null;
			Address address = null;
			boolean fetchMap;
			boolean fetchAddress;

			// A map is rendered for a new fix, or re-rendered for a published location that still
			// has no bitmap; a style without a map drops the old bitmap.
			synchronized (results) {
				if (isMapEnabled()) {
					if ((updated) && (location != null)) {
						fetchMap = true;
					} else if ((results.location != null) && (results.bitmap == null)) {
						// Refresh stale map bitmap.
						location = results.location;
						fetchMap = true;
					} else {
						fetchMap = false;
					}
				} else {
					// Delete stale bitmap.
					results.bitmap = null;
					fetchMap = false;
				}
			}

			// The bitmap is checked after the call, so a stop or interrupt that arrives during the
			// slow render skips the rest of the pass.
			if (fetchMap && (pinType != 2)) {
				// Get new bitmap.
				mapBitmap = getMapBitmap(location);
				if (!running) {
					return;
				}
				if (isInterrupted()) {
					return;
				}
			}

			// Same decision as for the map, applied to the address; a location taken from results
			// here replaces the new fix for the rest of the pass.
			synchronized (results) {
				if (isAddressEnabled()) {
					if ((updated) && (location != null)) {
						fetchAddress = true;
					} else if ((results.location != null) && (results.address == null)) {
						// Refresh stale address.
						location = results.location;
						fetchAddress = true;
					} else {
						fetchAddress = false;
					}
				} else {
					results.address = null;
					fetchAddress = false;
				}
			}

			// addressRequests counts only the attempts that pass both the AdGate and the block
			// checks.
			if (fetchAddress && (pinType != 2)) {
				// Get new address.
				if (AdGate.isAdAllowed(context)) {

					if (!isGeocodeBlocked()) {
						if (AppConfig.DEFAULT_CONFIG == Counter.count) {
							address = lookupAddress(location.getLatitude(), location.getLongitude());
						}

						addressRequests++;
					}
				}

				if (!running) {
					return;
				}
				if (isInterrupted()) {
					return;
				}
			}

			PhotoInfo weatherInfo = null;

			// Example: prevTime 3 min 59 s ago gives 3 whole minutes, which is not over 3, so the
			// fetch is skipped; at 4 min it runs. Math.abs keeps a backward clock change from
			// producing a negative gap.
			if ((pinType != 2) && isUpdateEnabled()) {
				lastTime = System.currentTimeMillis();
				long elapsedMilli = Math.abs(lastTime - prevTime);
				long elapsedMinutesLong = elapsedMilli / (1000 * 60);

				boolean fetchWeather = false;
				Location weatherLocation = null;
				Address weatherAddress = null;

				// Skip the update if current info was acquired in last 3 minutes.
				if ((results.settings == null) || (elapsedMinutesLong > 3)) {
					// An address is needed for the online path. The source is the new one, then
					// the published one, then a fresh lookup; a fresh lookup here is not
					// published.
					if (address != null) {
						weatherAddress = address;
						weatherLocation = location;
						fetchWeather = true;
					} else if (results.address != null) {
						// Use existing address for weather look up.
						weatherAddress = results.address;
						weatherLocation = results.location;
						fetchWeather = true;
					} else {
						// Get new location if necessary.
						weatherLocation = location;
						if (weatherLocation == null) {
							weatherLocation = results.location;
						}
						if (weatherLocation != null) {
							weatherAddress = lookupAddress(weatherLocation.getLatitude(), weatherLocation.getLongitude());
							if (weatherAddress != null) {
								fetchWeather = true;
							}
						}
					}
				}

				// Get weather info.
				if (fetchWeather) {

					// The cache is tried first. On a miss, online weather is tried if allowed, and
					// savedCount counts that attempt even when it fails. prevTime does not move on
					// failure, so the next pass about a second later tries again until the block
					// engages.
					weatherInfo = fetchWeather(weatherLocation);

					if (weatherInfo != null) {
						prevTime = lastTime;
						savedCount++;
					} else if (AdGate.isAdAllowed(context) && !isWeatherBlocked()) {
						weatherInfo = fetchWeatherForAddress(weatherLocation, weatherAddress);
						if (weatherInfo != null) {
							prevTime = lastTime;
						}
						savedCount++;
					}

				}

				if (!running) {
					return;
				}
				if (isInterrupted()) {
					return;
				}
			}

			// Set new values.
			synchronized (results) {
				if (location != null) {
					results.location = location;
				}

				if (mapBitmap != null) {
					results.bitmap = mapBitmap;
				}

				if (address != null) {
					results.address = address;
					// The place cache that the file name falls back on when no address is held.
					SettingsStore settings = activity.settings;
					// location cannot be null here, because address is set only by the lookup that
					// used it.
					settings.poiMapLatitude = location.getLatitude();
					settings.poiMapLongitude = location.getLongitude();
					settings.nameLine1 = address.getAddressLine(0);
					settings.nameLine2 = AddressUtils.getLocalityName(address);
					settings.nameLine3 = AddressUtils.getAdminAreaName(address);
					settings.nameLine4 = address.getCountryName();
					settings.poiMapSaved = true;
					settings.poiLanguage = Locale.getDefault().getLanguage();
					settings.savePoiMap();
				}

				if (weatherInfo != null) {
					results.settings = weatherInfo;
				}
			}

		}

		/**
		 * Always renders anew for the real-GPS path, because the location may have moved.
		 */
		Bitmap getMapBitmap(Location location) {

			return renderMapBitmap(location);
		}

		/**
		 * Returns the published bitmap when there is one, counting the reuse, and renders only
		 * when none is held.
		 */
		Bitmap getCachedMapBitmap(Location location) {
			Bitmap bitmap = null;

			synchronized (results) {
				if (results.bitmap != null) {
					bitmap = results.bitmap;
					bitmapCount++;
				}
			}

			if (bitmap == null) {
				bitmap = renderMapBitmap(location);
			}

			return bitmap;
		}

		/**
		 * Takes the fast path when the map already shows the same coordinates, zoom and type and
		 * has a snapshot ready and taken. Otherwise it switches the map type, moves the camera on
		 * the UI thread and polls for a new snapshot. Returns null on a stop, an interrupt, a
		 * timeout or when there is no map.
		 */
		Bitmap renderMapBitmap(Location location) {
			Bitmap bitmap = null;

			MapFragmentHolder fragmentHolder = activity.mapHolder;
			Bitmap mapBitmap = null;

			if (fragmentHolder.map != null) {
				if ((location.getLatitude() == fragmentHolder.latitude) && (location.getLongitude() == fragmentHolder.longitude)
						&& (textSize == fragmentHolder.zoom) && (scale == fragmentHolder.mapType)) {
					if ((fragmentHolder.map != null) && (fragmentHolder.mapView != null)) {
						mapBitmap = fragmentHolder.snapshot;
						if ((mapBitmap != null) && (fragmentHolder.snapshotReady) && (fragmentHolder.snapshotTaken)) {
							// The copy is mutable, so drawPin marks it without touching the
							// holder's shared snapshot.
							bitmap = mapBitmap.copy(mapBitmap.getConfig(), true);
							drawPin(bitmap);
						}
					}
				}
			}

			if (bitmap == null) {
				if (fragmentHolder.map != null) {

					// Fix map type.
					if (scale != fragmentHolder.mapType) {

						// Cleared before the change is posted, so the poll below breaks only once
						// snapshotReady is set true again.
						fragmentHolder.snapshotReady = false;

						// Change map type.
						Runnable task = new Runnable() {
							@Override
							public void run() {
								activity.mapHolder.setMapType(scale);
							}
						};

						activity.runOnUiThread(task);

						// Wait for the task to run.
						for (int step = 0; step < 30; step++) {

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
								return null;
							}

							if (!fetchThread.running) {
								return null;
							}

							if (!fetchThread.running) {
								return null;
							}

							if (fetchThread.isInterrupted()) {
								return null;
							}

							if (activity.mapHolder.snapshotReady) {
								break;
							}

						}

					}

					synchronized (activity.mapHolder.lock) {
						// Cleared under the holder's lock before the move, so a snapshot taken
						// before the move is not mistaken for the new one.
						activity.mapHolder.snapshotTaken = false;
					}

					// Render the map to bitmap.
					Runnable task = new Runnable() {

						@Override
						public void run() {
							activity.mapHolder.moveCamera(location.getLatitude(), location.getLongitude(), textSize);
						}
					};

					activity.runOnUiThread(task);

					// Wait for the task to run.
					for (int step = 0; step < 30; step++) {

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return null;
						}

						if (!fetchThread.running) {
							return null;
						}

						if (!fetchThread.running) {
							return null;
						}

						if (fetchThread.isInterrupted()) {
							return null;
						}

						if (activity.mapHolder.snapshotTaken) {
							break;
						}
					}

					// If no snapshot arrives within 3 s the result is null, and the caller keeps
					// any older published bitmap.
					if (activity.mapHolder.snapshotTaken) {
						bitmap = activity.mapHolder.snapshot;
						bitmap = bitmap.copy(bitmap.getConfig(), true);
						drawPin(bitmap);
					}
				}
			}

			return bitmap;
		}

		/**
		 * Fixed-place pass: builds a location from the stored coordinates on every call, so
		 * updated is always true. The address comes from results or the stored lines, and the
		 * place cache is not written.
		 */
		void fetchDummyLocationUpdate() {
			Boolean updated = false;

			Location location = null;
			Bitmap mapBitmap = null;
			Address address = null;
			PhotoInfo weatherInfo = null;
			boolean fetchMap;
			boolean fetchAddress;

			synchronized (activity.locationTracker.locations) {
				// Use the location entered in the settings.
				location = new Location("dummyprovider");
				location.setLatitude(activity.settings.epLatitude);
				location.setLongitude(activity.settings.epLongitude);
				updated = true;
				receivedCount++;
				updateCount++;
			}

			synchronized (results) {
				if (isMapEnabled()) {
					if (updated) {
						fetchMap = true;
					} else if ((results.location != null) && (results.bitmap == null)) {
						// Refresh stale map bitmap.
						location = results.location;
						fetchMap = true;
					} else {
						fetchMap = false;
					}
				} else {
					// Delete stale bitmap.
					results.bitmap = null;
					fetchMap = false;
				}
			}

			if (fetchMap && (pinType != 2)) {
				// Get new bitmap.
				mapBitmap = getCachedMapBitmap(location);

				if (!running) {
					return;
				}
				if (isInterrupted()) {
					return;
				}
			}

			synchronized (results) {
				if (isAddressEnabled()) {
					if ((updated) && (location != null)) {
						fetchAddress = true;
					} else if ((results.location != null) && (results.address == null)) {
						// Refresh stale address.
						location = results.location;
						fetchAddress = true;
					} else {
						fetchAddress = false;
					}
				} else {
					results.address = null;
					fetchAddress = false;
				}
			}

			if (fetchAddress && (pinType != 2)) {
				// Get new address.
				synchronized (results) {
					if (results.address != null) {
						// Prefer the stored address.
						address = results.address;
					}
				}

				if (address == null) {
					address = new Address(Locale.getDefault());
					address.setCountryName(activity.settings.epLine4);
					address.setAdminArea(activity.settings.epLine3);
					address.setLocality(activity.settings.epLine2);
					address.setThoroughfare(activity.settings.epLine1);
					address.setAddressLine(0, activity.settings.epLine1);
				}
				if (!running) {
					return;
				}
				if (isInterrupted()) {
					return;
				}
			}

			if ((pinType != 2) && isUpdateEnabled()) {
				lastTime = System.currentTimeMillis();
				long elapsedMilli = Math.abs(lastTime - prevTime);
				long elapsedMinutesLong = elapsedMilli / (1000 * 60);

				// Skip the update if current info was acquired in last 3 minutes.
				if ((results.settings == null) || (elapsedMinutesLong > 3)) {

					weatherInfo = fetchWeather(location);

					if (weatherInfo != null) {
						prevTime = lastTime;
						savedCount++;
					} else if (AdGate.isAdAllowed(context) && !isWeatherBlocked()) {
						// A lookup is needed because the online path requires an address;
						// savedCount counts only when that lookup succeeded.
						Address weatherAddress = lookupAddress(location.getLatitude(), location.getLongitude());
						if (weatherAddress != null) {
							weatherInfo = fetchWeatherForAddress(location, weatherAddress);
							if (weatherInfo != null) {
								prevTime = lastTime;
							}
							savedCount++;
						}
					}

				}

				if (!running) {
					return;
				}
				if (isInterrupted()) {
					return;
				}
			}

			// Set new values.
			synchronized (results) {
				if (location != null) {
					results.location = location;
				}

				if (mapBitmap != null) {
					results.bitmap = mapBitmap;
				}

				if (address != null) {
					results.address = address;
				}

				if (weatherInfo != null) {
					results.settings = weatherInfo;
				}
			}

		}

		/**
		 * Takes effect at the next 100 ms step of the wait loop, not in the middle of a fetch.
		 */
		public void pauseFetch() {
			synchronized (lock) {
				paused = true;
			}
		}

		/**
		 * notifyAll wakes the thread waiting on lock in the run loop.
		 */
		public void resumeFetch() {
			synchronized (lock) {
				paused = false;
				lock.notifyAll();
			}
		}

		public void stopFetch() {
			running = false;
		}

		/**
		 * Picks the cross pin for a manually set place and the POI pin otherwise. It scales the
		 * pin to a quarter of the map's width and height and centres it: an 800x600 map gets a
		 * 200x150 pin at (300, 225). Paint alpha runs from 0 to 255, so 100 draws the pin at about
		 * 39% opacity.
		 */
		void drawPin(Bitmap bitmap) {

			if (bitmap != null) {

				Bitmap pin = null;

				if (!activity.settings.epAutoPoi) {
					pin = BitmapFactory.decodeResource(context.getResources(), R.drawable.middle_pin_cross);
				} else {
					pin = BitmapFactory.decodeResource(context.getResources(), R.drawable.middle_pin_poi);
				}

				// Scale down pin image.

				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				int w2 = w / 4;
				int h2 = h / 4;

				Bitmap scaledPin = Bitmap.createScaledBitmap(pin, w2, h2, true);

				// Draw it onto the bitmap
				Paint paint = new Paint();

				int alphaPercent = 100;

				paint.setAlpha(alphaPercent);

				Canvas canvas = new Canvas(bitmap);

				w = bitmap.getWidth();
				h = bitmap.getHeight();

				int x = (w - scaledPin.getWidth()) / 2;
				int y = (h - scaledPin.getHeight()) / 2;

				canvas.drawBitmap(scaledPin, x, y, paint);

				if (!pin.isRecycled()) {
					pin.recycle();
				}

				if (!scaledPin.isRecycled()) {
					scaledPin.recycle();
				}
			}
		}
	}

	/**
	 * Runs on the UI thread. It shows the cross or POI capture icon when GPS is on and a location
	 * is published, and the plain icon otherwise, then invalidates the preview.
	 */
	class UiUpdater implements Runnable {

		@Override
		public void run() {
			// Update ui images.

			if (activity.focusView.focusRect != null) {
				activity.orientationAnimator.invalidatePreview(activity.currentOrientation);
			}

			// The worker holds this lock only for short decisions and publishing, never during
			// network or render waits, so the UI thread is not kept waiting on slow calls.
			synchronized (results) {
				if (results.location != null) {

					int mode = Integer.parseInt(activity.settings.cameraSettings.gpsUse);

					if (mode != 0) {
						if (!activity.settings.epAutoPoi) {
							activity.captureIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_capture_cross_inside_normal));
						} else  {
							activity.captureIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_capture_poi_inside_normal));
						}
						activity.orientationAnimator.invalidatePreview(activity.currentOrientation);
					} else {
						activity.captureIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_capture_inside_normal));
						activity.orientationAnimator.invalidatePreview(activity.currentOrientation);
					}

				} else {
					activity.captureIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_capture_inside_normal));
					activity.orientationAnimator.invalidatePreview(activity.currentOrientation);
				}
			}
		}
	}

}
