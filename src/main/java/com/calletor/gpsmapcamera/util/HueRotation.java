/*
 * Applies a hue shift given in degrees to an existing ColorMatrix by building a 5x5 rotation
 * matrix and appending it with postConcat, so the shift takes effect after whatever the matrix
 * already does.
 */
package com.calletor.gpsmapcamera.util;

import android.graphics.ColorMatrix;

public class HueRotation {

    public static void rotateHue(ColorMatrix colorMatrix, float value) {
        float rot = value;
        // Angles above 180 are moved into the negative half, so 270 becomes -90; clamp then caps
        // anything still outside -180 to 180.
        if (value > 180) {
            rot = value - 360;
        }
        rot = clamp(rot, 180);
        final float v = (rot / 180.0f) * (float) Math.PI;
        // A zero angle returns early and leaves the matrix untouched.
        if (v == 0) {
            return;
        }

        // hue rotation around the luminance axis, combined into one r,g,b,a matrix
        final float cosVal = (float) Math.cos(v);
        final float sinVal = (float) Math.sin(v);
        final float lumR = 0.213f;
        final float lumG = 0.715f;
        final float lumB = 0.072f;
        // The alpha row and column and the offset column stay identity, so only red, green and
        // blue are mixed with each other.
        final float[] mat = new float[]
                {
                        lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                        0f, 0f, 0f, 1f, 0f,
                        0f, 0f, 0f, 0f, 1f
                };

        ColorMatrix rotation = new ColorMatrix(mat);
        colorMatrix.postConcat(rotation);
    }

    private static float clamp(float value, int limit) {
        return Math.min(limit, Math.max(-limit, value));
    }

}
