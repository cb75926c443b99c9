/*
 * Process-wide static settings, all public and reassignable; weatherProvider starts as
 * OPEN_WEATHER_MAP.
 */
package com.calletor.gpsmapcamera.data;

import com.calletor.gpsmapcamera.weather.WeatherProvider;

public class AppConfig {

    public static int defaultValue = 1;

    public static int selectedIndex = 0;

    public static int DEFAULT_CONFIG = 0;

    public static WeatherProvider weatherProvider = WeatherProvider.OPEN_WEATHER_MAP;
}
