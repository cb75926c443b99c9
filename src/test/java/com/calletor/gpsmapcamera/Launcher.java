/*
 * Drives the app once, end to end, on Robolectric instead of a device. preparePhone grants
 * permissions and installs the media store provider. givePosition starts the weather and geocoding
 * servers and feeds in a GPS fix. run advances the main looper alongside real time, and screenshot
 * renders the decor view to a PNG. start calls them in that order, so the services and the fix
 * exist before the activity's lifecycle begins and the window has settled before it is captured.
 * The editor tests reuse preparePhone and givePosition.
 */
package com.calletor.gpsmapcamera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import com.calletor.gpsmapcamera.phone.GeocodeServer;
import com.calletor.gpsmapcamera.phone.MediaStoreProvider;
import com.calletor.gpsmapcamera.phone.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): plays the phone under Robolectric, grants the permissions a user
 * grants, starts the activity named by -Dactivity (MainActivity by default) through its lifecycle
 * and writes a screenshot of its window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {com.calletor.gpsmapcamera.phone.PhoneCamera.class, com.calletor.gpsmapcamera.phone.PhoneSurfaceView.class})
public class Launcher {

    // Runtime permissions granted before any activity starts, so the app's permission checks pass
    // without a dialog.
    static final String[] PERMISSIONS = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /** What the phone does before the app starts: the user grants the app's permissions; the media store runs. */
    public static void preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        MediaStoreProvider.install();
    }

    /** The phone's weather and address services (local stand-ins) and a GPS fix at lat, lon. */
    public static void givePosition(double lat, double lon) throws Exception {
        WeatherServer.start();
        GeocodeServer.start();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Lets the phone run for about ms milliseconds: the main looper and the app's threads go on. */
    public static void run(long ms) throws Exception {
        // Works in 100 ms slices so the looper's virtual clock and the real clock seen by
        // background threads move together. ms is rounded up to a whole slice: 250 gives three
        // slices, t = 0, 100 and 200, so 300 ms.
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real sleep lets the app's other threads post results, which the next idle slice
            // then delivers.
            Thread.sleep(100);
        }
    }

    /**
     * Draws the activity's window into a PNG file, rendered as a phone does (hardware rendering:
     * each view draws on a canvas of its own size).
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        // Runs pending layout first so the decor view has its final size; a zero width or height
        // would make createBitmap throw.
        ShadowLooper.idleMainLooper();
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Set before the request so that each view draws on a canvas of its own size, as the
        // method comment describes.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        // The callback is empty because the copy is delivered on the main looper, and the idle
        // below runs it; the bitmap is therefore filled before it is compressed.
        PixelCopy.request(activity.getWindow(), b, result -> { }, new Handler(Looper.getMainLooper()));
        ShadowLooper.idleMainLooper();
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File out = new File("target", name);
        try (FileOutputStream o = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        preparePhone();
        // The activity class comes from a system property, so any screen can be launched by name;
        // an unknown name fails in Class.forName.
        String name = System.getProperty("activity", "com.calletor.gpsmapcamera.activity.MainActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // The fix is given before the activity is built, so a location is already there when the
        // screen first asks for one.
        givePosition(48.8584, 2.2945);
        // setup takes the activity through create, start, resume and visible, so the screen is
        // fully shown before run begins.
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // Six seconds gives lookups on background threads time to finish and reach the views
        // before the capture.
        run(6000);
        File shot = screenshot(activity, "screenshot.png");
        System.out.println("Started " + name + "; screenshot: " + shot.getAbsolutePath());
    }
}
