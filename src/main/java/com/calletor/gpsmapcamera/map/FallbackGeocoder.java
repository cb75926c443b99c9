/*
 * Reverse-geocodes a coordinate over HTTP. getFromLocation builds the query, fetch downloads the
 * body, and parse maps the JSON onto a single Address, with first picking the first non-empty key
 * of each group of names.
 */
package com.calletor.gpsmapcamera.map;

import android.location.Address;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's second reverse geocoder, asked when the platform Geocoder finds nothing. It queries a
 * Nominatim-style reverse-geocoding web service (format=jsonv2) and turns the answer into an
 * Address: line 0 is the formatted address, then locality, admin area and country. Runs on a worker
 * thread. Returns null when the service cannot be reached or answers garbage, and an empty list when
 * it knows no place there.
 */
public class FallbackGeocoder {
    /** The service; the start command and the tests point it at a local server. */
    public static String baseUrl = "https://nominatim.openstreetmap.org/reverse";

    public static List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Six decimals in US format keep the separator a dot (48.8584 becomes 48.858400); the
        // device language selects the language of the answer.
        String body = fetch(String.format(Locale.US, "%s?format=jsonv2&lat=%.6f&lon=%.6f&accept-language=%s",
                baseUrl, latitude, longitude, Locale.getDefault().getLanguage()));
        if (body == null) {
            return null;
        }
        try {
            return parse(new JSONObject(body), maxResults);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static List<Address> parse(JSONObject json, int maxResults) {
        List<Address> result = new ArrayList<>();
        // An error key, meaning no place there, or a maxResults below 1 gives an empty list;
        // otherwise exactly one Address is produced, whatever maxResults is.
        if (json.has("error") || maxResults < 1) {
            return result;
        }
        JSONObject parts = json.optJSONObject("address");
        if (parts == null) {
            parts = new JSONObject();
        }
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, json.optString("display_name", null));
        // Each field takes the first non-empty of its keys: a place with town but no city key gets
        // the town as its locality.
        address.setSubLocality(first(parts, "suburb", "neighbourhood", "quarter"));
        address.setLocality(first(parts, "city", "town", "village", "municipality"));
        address.setSubAdminArea(first(parts, "county", "state_district"));
        address.setAdminArea(first(parts, "state", "region", "province"));
        address.setCountryName(parts.optString("country", null));
        result.add(address);
        return result;
    }

    private static String first(JSONObject parts, String... keys) {
        for (String key : keys) {
            // A missing key gives null, so an absent or empty value moves on to the next key; all
            // absent returns null.
            String value = parts.optString(key, null);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    private static String fetch(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            // Five seconds each to connect and to read; a timeout ends in null through the catch.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("User-Agent", "com.calletor.gpsmapcamera");
            // Any status other than 200 counts as unreachable.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which stops the copy.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is released on every path, including early returns and failures.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
