/*
 * Parses a JSON weather reply into WeatherData, taking the icon from the first entry of the
 * "weather" array and the temperature from main.temp. A missing key, an empty array or text that
 * is not JSON throws JSONException; no field is silently left unset.
 */
package com.calletor.gpsmapcamera.weather;

import com.calletor.gpsmapcamera.weather.model.WeatherData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherParser {

    public static WeatherData parseWeather(String data) throws JSONException {
        WeatherData weather = new WeatherData();

        // We create out JSONObject from the data
        JSONObject jObj = new JSONObject(data);

        // We start extracting the info
        JSONArray jArr = jObj.getJSONArray("weather");
        // Only the first condition entry is read; an empty array throws here.
        JSONObject JSONWeather = jArr.getJSONObject(0);

        weather.condition.setIcon(getString("icon", JSONWeather));

        JSONObject mainObj = getObject("main", jObj);
        weather.temperature.setValue(getFloat("temp", mainObj));

        return weather;
    }

    private static JSONObject getObject(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getJSONObject(tagName);
    }

    private static String getString(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getString(tagName);
    }

    private static float getFloat(String tagName, JSONObject jObj) throws JSONException {
        // The double from the JSON is narrowed to float, the type that Temperature stores.
        return (float) jObj.getDouble(tagName);
    }

}
