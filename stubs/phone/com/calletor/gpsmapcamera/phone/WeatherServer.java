// Stands for the OpenWeatherMap current-weather service (data/2.5/weather) that WeatherClient asks:
// a small HTTP server on 127.0.0.1 (ephemeral port) that answers from the query's lat and lon.
package com.calletor.gpsmapcamera.phone;

import com.calletor.gpsmapcamera.weather.WeatherClient;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class WeatherServer {
    static HttpServer server;

    /** Starts the server (once) and points WeatherClient at it; returns the port. */
    public static synchronized int start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Every request gets a 200 reply holding only coord, one icon and main.temp, in
            // Celsius whatever the units parameter says; OpenWeatherMap also checks the API key
            // and answers in Kelvin by default.
            server.createContext("/data/2.5/weather", exchange -> {
                double lat = 0, lon = 0;
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && kv[0].equals("lat")) lat = Double.parseDouble(kv[1]);
                    if (kv.length == 2 && kv[0].equals("lon")) lon = Double.parseDouble(kv[1]);
                }
                double temp = temperature(lat);
                String body = String.format(Locale.US,
                        "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f}}",
                        lon, lat, icon(temp), temp);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }
        int port = server.getAddress().getPort();
        WeatherClient.baseUrl = "http://127.0.0.1:" + port + "/data/2.5/weather";
        return port;
    }

    /** Warmer towards the equator: 35 °C at latitude 0, 0.5 °C less per degree. */
    public static double temperature(double lat) {
        return 35.0 - 0.5 * Math.abs(lat);
    }

    /** The icon code answered for a temperature; each has a PNG under assets/open_weather_map. */
    public static String icon(double temp) {
        if (temp >= 25) return "01d";
        if (temp >= 15) return "02d";
        if (temp >= 0) return "10d";
        return "13d";
    }
}
