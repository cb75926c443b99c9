// Part of the Google Maps stand-in: the map's view. It draws one plain colour per map type (no
// tiles can be had here) and moves the camera when dragged, as a map does; a tap reports a click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

final class MapSurface extends View {
    private final GoogleMap map;
    private float lastX;
    private float lastY;
    private boolean dragged;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    static int colourOf(int mapType) {
        switch (mapType) {
            case 1: return Color.rgb(0xEE, 0xE8, 0xD5);   // normal
            case 2: return Color.rgb(0x2E, 0x4A, 0x2B);   // satellite
            case 3: return Color.rgb(0xC9, 0xDB, 0xB0);   // terrain
            case 4: return Color.rgb(0x4A, 0x55, 0x3A);   // hybrid
            default: return Color.rgb(0xBD, 0xBD, 0xBD);  // none
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(colourOf(map.mapType));
    }

    /** Degrees of longitude per pixel at the map's zoom: the world is 256 dp wide at zoom 0. */
    private double degreesPerPixel() {
        float density = getResources().getDisplayMetrics().density;
        return 360.0 / (256.0 * density * Math.pow(2.0, map.zoom));
    }

    private LatLng pointAt(float x, float y) {
        double d = degreesPerPixel();
        double cos = Math.max(0.01, Math.cos(Math.toRadians(map.target.latitude)));
        return new LatLng(map.target.latitude - (y - getHeight() / 2f) * d * cos,
                map.target.longitude + (x - getWidth() / 2f) * d);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only drag and tap are handled here: pinch and double-tap leave the zoom unchanged,
        // whereas Google Maps zooms on both.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (Math.abs(dx) + Math.abs(dy) < 1f) {
                    return true;
                }
                double d = degreesPerPixel();
                double cos = Math.max(0.01, Math.cos(Math.toRadians(map.target.latitude)));
                map.moveTo(new LatLng(map.target.latitude + dy * d * cos, map.target.longitude - dx * d), map.zoom);
                lastX = event.getX();
                lastY = event.getY();
                dragged = true;
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    map.click(pointAt(event.getX(), event.getY()));
                }
                return true;
            default:
                return true;
        }
    }
}
