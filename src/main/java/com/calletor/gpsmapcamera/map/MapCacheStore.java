/*
 * Restores 30 cached map slots from a private preferences file. init must run first: it keeps the
 * activity as the context, fills a 30-element array with fresh MapCacheSlot objects, then calls
 * loadAll. loadAll opens the preferences and has loadSlot copy each stored value into its slot.
 * Keys are a field name with the slot index appended, so slot 7's zoom is read from
 * "mapZoomScale7".
 */
package com.calletor.gpsmapcamera.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;

import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.util.PrefsUtils;

public class MapCacheStore {
    Context context;
    MapCacheSlot slots[];

    public MapCacheStore() {
        new Defaults();
        new Paint();
    }

    /**
     * Reads one slot's fields into the MapCacheSlot already placed at this index, so it depends on
     * init having filled the array. Any missing key falls back to its default, for example
     * resolution 1, zoom scale 15, language "en" and coordinates 0.0.
     */
    void loadSlot(SharedPreferences prefs, int slot) {
        String key;

        key = "mapCached" + String.valueOf(slot);
        slots[slot].cached = prefs.getBoolean(key, false);

        key = "mapType" + String.valueOf(slot);
        slots[slot].mapType = prefs.getInt(key, 0);

        key = "mapResolution" + String.valueOf(slot);
        slots[slot].resolution = prefs.getInt(key, 1);

        key = "mapZoomScale" + String.valueOf(slot);

        slots[slot].zoomScale = prefs.getInt(key, 15);

        key = "mapSize" + String.valueOf(slot);
        slots[slot].size = prefs.getInt(key, 0);

        key = "mapLanguage" + String.valueOf(slot);
        slots[slot].language = prefs.getString(key, "en");

        key = "mapLatitude" + String.valueOf(slot);
        // Doubles go through PrefsUtils because SharedPreferences has no getDouble of its own.
        slots[slot].latitude = PrefsUtils.getDouble(prefs, key, 0.0);

        key = "mapLongitude" + String.valueOf(slot);
        slots[slot].longitude = PrefsUtils.getDouble(prefs, key, 0.0);

        key = "mapHit_X_LbLongitude" + String.valueOf(slot);
        slots[slot].hitLeftLongitude = PrefsUtils.getDouble(prefs, key, 0.0);

        key = "mapHit_X_RbLongitude" + String.valueOf(slot);
        slots[slot].hitRightLongitude = PrefsUtils.getDouble(prefs, key, 0.0);

        key = "mapHit_Y_TbLatitude" + String.valueOf(slot);
        slots[slot].hitTopLatitude = PrefsUtils.getDouble(prefs, key, 0.0);

        key = "mapHit_Y_BbLatitude" + String.valueOf(slot);
        slots[slot].hitBottomLatitude = PrefsUtils.getDouble(prefs, key, 0.0);

        key = "mapLastTimeMillis" + String.valueOf(slot);
        slots[slot].lastTimeMillis = prefs.getLong(key, 0);

    }

    void loadAll() {
        SharedPreferences prefs = context.getSharedPreferences("JK.Fantasy_ForCacheMap.ini", Context.MODE_PRIVATE);
        // The bound of 30 matches the array length allocated in init.
        for (int i = 0; i < 30; i++) {
            loadSlot(prefs, i);
        }
    }

    public void init(MainActivity activity) {
        context = activity;
        slots = new MapCacheSlot[30];
        for (int i = 0; i < 30; i++) {
            slots[i] = new MapCacheSlot();
        }
        loadAll();
    }
}
