// Stands for the phone's window system behind a SurfaceView: once the view is attached to its window,
// the holder's callbacks get surfaceCreated and surfaceChanged (Robolectric's own SurfaceView never
// calls them), and while a PhoneCamera previews on its holder the view shows the camera's scene. Install with @Config(shadows = {PhoneCamera.class, PhoneSurfaceView.class}).
package com.calletor.gpsmapcamera.phone;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {
    @RealObject SurfaceView view;

    /**
     * Detaching never calls surfaceDestroyed here, unlike a real SurfaceView, whose callbacks hear
     * when the surface goes away.
     */
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SurfaceHolder holder = getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                }
            }
        });
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        PhoneCamera camera = PhoneCamera.previewing;
        if (camera == null || camera.getPreviewDisplay() != getFakeSurfaceHolder())
            return;
        int[] colors = PhoneCamera.sceneColors(camera.id);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, view.getHeight(), 0xFF000000 | colors[0], 0xFF000000 | colors[1],
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
    }
}
