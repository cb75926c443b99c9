// Stands for the reverse-geocoding web service that map.FallbackGeocoder asks (Nominatim-style
// /reverse?format=jsonv2&lat=..&lon=..): a small HTTP server on 127.0.0.1 (ephemeral port) that
// answers with the nearest place of a short table.
package com.calletor.gpsmapcamera.phone;

import com.calletor.gpsmapcamera.map.FallbackGeocoder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class GeocodeServer {
    /** lat, lon, formatted address, city, state, country, country code */
    static final String[][] PLACES = {
            {"48.8566", "2.3522", "Place de l'Hotel de Ville, 75004 Paris, France", "Paris", "Ile-de-France", "France", "fr"},
            {"40.726767", "-74.077549", "Journal Square, Jersey City, NJ 07306, United States", "Jersey City", "New Jersey", "United States", "us"},
            {"40.7580", "-73.9855", "Times Square, New York, NY 10036, United States", "New York", "New York", "United States", "us"},
            {"51.512211", "0.0", "Canning Town, London E16, United Kingdom", "London", "England", "United Kingdom", "gb"},
            {"35.6595", "139.7005", "Shibuya Crossing, Shibuya, Tokyo 150-0043, Japan", "Tokyo", "Tokyo", "Japan", "jp"},
            {"-33.8568", "151.2153", "Bennelong Point, Sydney NSW 2000, Australia", "Sydney", "New South Wales", "Australia", "au"},
    };

    static HttpServer server;

    /** Starts the server (once) and points FallbackGeocoder at it; returns the port. */
    public static synchronized int start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/reverse", exchange -> {
                double lat = Double.NaN, lon = Double.NaN;
                String query = exchange.getRequestURI().getRawQuery();
                // Only lat and lon are read; format and every other parameter are ignored, while
                // Nominatim shapes its reply by format.
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    try {
                        if (kv.length == 2 && kv[0].equals("lat")) lat = Double.parseDouble(URLDecoder.decode(kv[1], "UTF-8"));
                        if (kv.length == 2 && kv[0].equals("lon")) lon = Double.parseDouble(URLDecoder.decode(kv[1], "UTF-8"));
                    } catch (NumberFormatException e) {
                        // answered below as an error
                    }
                }
                String body;
                int status = 200;
                if (Double.isNaN(lat) || Double.isNaN(lon)) {
                    status = 400;
                    body = "{\"error\":{\"code\":400,\"message\":\"Parameter 'lat' and 'lon' required\"}}";
                } else {
                    // Always answers with a table place, however far away it is; Nominatim replies
                    // with an error such as Unable to geocode where nothing lies near.
                    body = answer(nearest(lat, lon)).toString();
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }
        int port = server.getAddress().getPort();
        FallbackGeocoder.baseUrl = "http://127.0.0.1:" + port + "/reverse";
        return port;
    }

    /** The table row nearest to the point (great-circle distance). */
    public static String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : PLACES) {
            double d = distance(lat, lon, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (d < bestDistance) {
                bestDistance = d;
                best = place;
            }
        }
        return best;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JSONObject answer(String[] place) {
        try {
            JSONObject address = new JSONObject()
                    .put("city", place[3]).put("state", place[4])
                    .put("country", place[5]).put("country_code", place[6]);
            // Only these fields; a Nominatim jsonv2 reply also carries place_id, osm_type, osm_id,
            // category, type and boundingbox, among others.
            return new JSONObject()
                    .put("lat", place[0]).put("lon", place[1])
                    .put("display_name", place[2])
                    .put("address", address);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
