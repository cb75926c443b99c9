/*
 * Checks, without a network, how WeatherClient turns a weather JSON answer into a PhotoInfo icon
 * and temperature, and how GeoMath writes coordinates for the stamp.
 */
package com.calletor.gpsmapcamera.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calletor.gpsmapcamera.data.PhotoInfo;
import com.calletor.gpsmapcamera.util.GeoMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The weather answer and the coordinates as the stamp shows them. */
@RunWith(RobolectricTestRunner.class)
public class WeatherStampTest {

    @Test
    public void weatherAnswerGivesIconAndRoundedTemperature() {
        WeatherClient client = new WeatherClient();
        PhotoInfo info = client.fetchWeather(
                "{\"weather\":[{\"icon\":\"10d\"}],\"main\":{\"temp\":21.6}}");
        assertEquals("10d", info.icon);
        // 21.6 rounds to "22" and -0.5 rounds up to "0"; an empty weather array or a null answer
        // gives a null PhotoInfo.
        assertEquals("22", info.temperature);
        assertEquals("0", client.fetchWeather("{\"weather\":[{\"icon\":\"01n\"}],\"main\":{\"temp\":-0.5}}").temperature);
        assertNull(client.fetchWeather("{\"weather\":[],\"main\":{\"temp\":3}}"));
        assertNull(client.fetchWeather(null));
    }

    @Test
    public void coordinatesAreTruncatedToSecondsWithHemisphere() {
        // Minutes and seconds are cut off, not rounded. For -33.86882, 0.86882×60 = 52.13 gives
        // 52′, and 0.1292×60 = 7.75 gives 7″, not 8; the minus sign picks S.
        assertEquals("12°30′56″ N", GeoMath.formatLatitude(12.515625));
        assertEquals("33°52′7″ S", GeoMath.formatLatitude(-33.868820));
        assertEquals("151°12′33″ E", GeoMath.formatLongitude(151.209296));
        // 0.006×60 = 0.36 gives 0′, which is still printed, and 0.36×60 = 21.6 gives 21″.
        assertEquals("74°0′21″ W", GeoMath.formatLongitude(-74.006));
    }
}
