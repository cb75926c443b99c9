/*
 * Two constants with no fields or behaviour attached.
 */
package com.calletor.gpsmapcamera.weather;

/**
 * The weather source LocationFetcher asks.
 */
public enum WeatherProvider {
    OPEN_WEATHER_MAP,
    ALTERNATE
}
