/*
 * Fetches current weather over HTTP and reduces the reply to a PhotoInfo. fetch appends its
 * argument to baseUrl, reads the body line by line with three-second connect and read limits, and
 * returns the text, or null on any failure. fetchWeather parses that text with WeatherParser,
 * keeping the icon and a rounded temperature. A null from fetch passes through fetchWeather as
 * null.
 */
package com.calletor.gpsmapcamera.weather;

import com.calletor.gpsmapcamera.data.PhotoInfo;
import com.calletor.gpsmapcamera.weather.model.WeatherData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class WeatherClient {
    /**
     * Public, static and mutable; fetch reads it again on every call as the URL prefix.
     */
    public static String baseUrl = "http://api.openweathermap.org/data/2.5/weather";

    public String fetch(String param) {

        HttpURLConnection con = null;
        InputStream is = null;

        try {
            con = (HttpURLConnection) new URL(baseUrl + param).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            // No request body: with output on, a connection may send the GET as a POST.
            con.setDoOutput(false);
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            con.connect();

            // Let's read the response
            StringBuffer buffer = new StringBuffer();
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null)
                buffer.append(line + "\r\n");

            is.close();
            con.disconnect();

            return buffer.toString();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            try { is.close(); } catch (Throwable t) {}
            try { con.disconnect(); } catch (Throwable t) {}
        }

        return null;

    }

    public PhotoInfo fetchWeather(String data) {
        if (data == null) {
            return null;
        }
        try {
            WeatherData weatherData = WeatherParser.parseWeather(data);
            if (weatherData != null) {
                PhotoInfo info = new PhotoInfo();
                if (weatherData.temperature != null) {
                    // Math.round of a float yields an int, so 21.6 becomes "22" and -0.5 becomes
                    // "0".
                    info.temperature = String.valueOf(Math.round(weatherData.temperature.getValue()));
                }
                if (weatherData.condition != null) {
                    info.icon = weatherData.condition.getIcon();
                }
                return info;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
