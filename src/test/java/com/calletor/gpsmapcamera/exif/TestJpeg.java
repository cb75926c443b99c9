/*
 * Writes real JPEG test images with java.awt and ImageIO, and adds GPS tags through ExifInterface
 * when asked. writeWithGps first calls write to produce the file, then reopens it by path, sets
 * the tags and saves it in place.
 */
package com.calletor.gpsmapcamera.exif;

import android.support.media.ExifInterface;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Writes small real JPEG files for tests, optionally with GPS tags, as a camera would. */
public class TestJpeg {

    /** A plain JPEG of the given size and colour, without EXIF. */
    public static File write(File file, int width, int height, int rgb) throws Exception {
        // TYPE_INT_RGB has no alpha channel, and JPEG stores none.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Color(int) reads rgb as 0xRRGGBB and ignores the top byte.
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(java.awt.Color.WHITE);
        // The centred oval keeps the image from being one flat colour. For 100x60 it starts at
        // (25,15) and is 50x30, using integer division.
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        file.getParentFile().mkdirs();
        // ImageIO.write returns false, and throws nothing, when it has no writer for the format.
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IllegalStateException("no JPEG writer");
        }
        return file;
    }

    /** A JPEG with GPS latitude, longitude and altitude tags. */
    public static File writeWithGps(File file, int width, int height, int rgb,
                                    double latitude, double longitude, double altitude) throws Exception {
        write(file, width, height, rgb);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // setLatLong stores absolute values plus N/S and E/W references, so negative inputs give
        // the south and west hemispheres.
        exif.setLatLong(latitude, longitude);
        exif.setAltitude(altitude);
        // Tags set above only reach the file when saveAttributes rewrites it.
        exif.saveAttributes();
        return file;
    }
}
