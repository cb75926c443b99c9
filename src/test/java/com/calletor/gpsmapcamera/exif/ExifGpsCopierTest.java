package com.calletor.gpsmapcamera.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The EXIF path the viewer and the capture rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExifGpsCopierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gpsTagsCopiedOntoAnotherJpegReadBackAsSamePosition() throws Exception {
        File source = TestJpeg.writeWithGps(tmp.newFile("source.jpg"), 64, 48, 0x336699,
                -33.856784, -151.215297, -12.5);
        File target = TestJpeg.write(tmp.newFile("edited.jpg"), 80, 60, 0x996633);
        ExifReader before = new ExifReader(target.getAbsolutePath());
        before.readGpsInfo();
        assertNull(before.getInfo().getGpsLatitude());

        ExifGpsCopier copier = new ExifGpsCopier();
        assertTrue(copier.loadGps(source.getAbsolutePath()));
        assertTrue(copier.saveGps(target.getAbsolutePath()));

        ExifReader reader = new ExifReader(target.getAbsolutePath());
        reader.readGpsInfo();
        reader.parseCoordinates();
        GpsCoordinates coords = reader.getCoordinates();
        assertEquals(-33.856784, coords.latitude, 1e-5);
        assertEquals(-151.215297, coords.longitude, 1e-5);
        assertEquals(-12.5, coords.altitude, 1e-3);
        assertFalse(coords.valid);
        // the picture itself is still the edited one
        assertEquals(80, android.graphics.BitmapFactory.decodeFile(target.getAbsolutePath()).getWidth());
    }
}
