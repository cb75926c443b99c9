// Stands for the phone's camera device (android.hardware.Camera under Robolectric): a back camera
// (id 0, sensor mounted at 90 degrees) and a front camera (id 1, at 270), each opened with its own default
// parameters, refusing values it does not support, and handing takePicture a real JPEG of the set picture
// size and quality, with the EXIF tags a camera writes from its parameters.
// Install with @Config(shadows = {PhoneCamera.class, PhoneSurfaceView.class}).
package com.calletor.gpsmapcamera.phone;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    static final String COMMON = "preview-format=yuv420sp;preview-format-values=yuv420sp;picture-format=jpeg;"
            + "picture-format-values=jpeg;jpeg-quality=85;preview-frame-rate=30;preview-frame-rate-values=15,30;"
            + "exposure-compensation=0;exposure-compensation-step=0.5;min-exposure-compensation=-4;max-exposure-compensation=4;"
            + "zoom-supported=true;zoom=0;max-zoom=4;zoom-ratios=100,150,200,300,400;";
    /** Default parameters of camera 0 (back) and camera 1 (front). */
    static final String[] DEFAULTS = {
            COMMON + "picture-size=1280x960;picture-size-values=640x480,1280x960,1600x1200,1280x720;"
                    + "preview-size=640x480;preview-size-values=320x240,640x480,1280x720;"
                    + "flash-mode=auto;flash-mode-values=auto,on,off,torch;focus-mode=auto;focus-mode-values=auto,macro,infinity;"
                    + "scene-mode=auto;scene-mode-values=auto,night,portrait,landscape;whitebalance=auto;"
                    + "whitebalance-values=auto,daylight,cloudy-daylight,incandescent;effect=none;effect-values=none,mono,sepia;"
                    + "antibanding=auto;antibanding-values=auto,50hz,60hz,off;iso=auto;iso-values=auto,100,200,400,800;focal-length=4.2",
            COMMON + "picture-size=640x480;picture-size-values=320x240,640x480;"
                    + "preview-size=640x480;preview-size-values=320x240,640x480;"
                    + "focus-mode=fixed;focus-mode-values=fixed;whitebalance=auto;whitebalance-values=auto,daylight;"
                    + "effect=none;effect-values=none,mono;iso=auto;iso-values=auto,100,200;focal-length=2.6"};
    static final String[] CHECKED = {"flash-mode", "focus-mode", "scene-mode", "whitebalance", "effect", "antibanding",
            "iso", "picture-size", "preview-size"};

    /** The camera whose preview runs, shown by PhoneSurfaceView on the surface it runs on. */
    static PhoneCamera previewing;

    @RealObject Camera realCamera;
    int id;
    String flattened;

    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this)
            previewing = null;
    }

    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    /** Top and bottom colours of what the camera sees: sky to ground, warmer sky for the front camera. */
    static int[] sceneColors(int cameraId) {
        return new int[]{cameraId == 0 ? 0x64B5F6 : 0xFFB74D, 0x33691E};
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return DEFAULTS.length;
    }

    /**
     * Any id other than 0 is reported as a front camera at 270 degrees, with no range check,
     * whereas the public Camera throws a RuntimeException for an id it does not have.
     */
    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = cameraId == 0 ? 90 : 270;
        info.canDisableShutterSound = true;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= DEFAULTS.length)
            throw new RuntimeException("Fail to connect to camera service");
        Camera camera = Shadow.newInstanceOf(Camera.class);
        PhoneCamera shadow = Shadow.extract(camera);
        shadow.id = cameraId;
        shadow.flattened = DEFAULTS[cameraId];
        return camera;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    /** A copy of the camera's current parameters, as on a device. */
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, realCamera));
        params.unflatten(flattened);
        return params;
    }

    /** Takes the parameters, or throws as a device does when one value is not supported. */
    @Implementation
    protected void setParameters(Camera.Parameters params) {
        Camera.Parameters current = getParameters();
        for (String key : CHECKED) {
            String value = params.get(key);
            String supported = current.get(key + "-values");
            if (value != null && (supported == null || !Arrays.asList(supported.split(",")).contains(value)))
                throw new RuntimeException("setParameters failed: " + key + "=" + value);
        }
        int exposure = params.getExposureCompensation();
        int quality = params.getJpegQuality();
        if (exposure < current.getMinExposureCompensation() || exposure > current.getMaxExposureCompensation()
                || quality < 1 || quality > 100 || params.getZoom() < 0 || params.getZoom() > current.getMaxZoom())
            throw new RuntimeException("setParameters failed");
        flattened = params.flatten();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    /** Calls back on the main looper as a device does: shutter, raw (no data), then the JPEG. */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        final Camera.Parameters params = getParameters();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null)
                    shutter.onShutter();
                if (raw != null)
                    raw.onPictureTaken(null, realCamera);
                if (jpeg != null)
                    jpeg.onPictureTaken(jpegOf(params, id), realCamera);
            }
        });
    }

    /**
     * A JPEG of the picture size and quality showing a sky-to-ground gradient (warmer for the front
     * camera) as the sensor sees it with the phone upright: the sky on the left for the back sensor, on
     * the right for the front one, so the picture turned by the sensor's orientation stands upright.
     */
    static byte[] jpegOf(Camera.Parameters params, int cameraId) {
        int width = params.getPictureSize().width, height = params.getPictureSize().height;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(cameraId == 0 ? 0 : width, 0, new Color(sceneColors(cameraId)[0]),
                cameraId == 0 ? width : 0, 0, new Color(sceneColors(cameraId)[1])));
        g.fillRect(0, 0, width, height);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            ImageWriter writer = writers.next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(params.getJpegQuality() / 100f);
            MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
            writer.dispose();
            stream.close();
            return withExif(out.toByteArray(), params, cameraId);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The JPEG with the tags a camera writes: maker, model, time, the set ISO, white balance and flash, the lens. */
    static byte[] withExif(byte[] jpeg, Camera.Parameters params, int cameraId) throws IOException {
        File file = File.createTempFile("phone-camera", ".jpg");
        Files.write(file.toPath(), jpeg);
        ExifInterface exif = new ExifInterface(file.getPath());
        String now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date());
        double ev = params.getExposureCompensation() * params.getExposureCompensationStep();
        String flash = params.getFlashMode();
        exif.setAttribute(ExifInterface.TAG_MAKE, "Robolectric");
        exif.setAttribute(ExifInterface.TAG_MODEL, cameraId == 0 ? "PhoneCamera back" : "PhoneCamera front");
        exif.setAttribute(ExifInterface.TAG_DATETIME, now);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, now);
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "auto".equals(params.get("iso")) ? "100" : params.get("iso"));
        exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "auto".equals(params.getWhiteBalance()) ? "0" : "1");
        exif.setAttribute(ExifInterface.TAG_FLASH, "on".equals(flash) || "torch".equals(flash) ? "1" : "0");
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, Math.round(params.getFocalLength() * 100) + "/100");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, String.valueOf(1.0 / Math.round(60 / Math.pow(2, ev))));
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, cameraId == 0 ? "1.8" : "2.2");
        exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(params.getPictureSize().width));
        exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(params.getPictureSize().height));
        exif.saveAttributes();
        byte[] tagged = Files.readAllBytes(file.toPath());
        file.delete();
        return tagged;
    }
}
