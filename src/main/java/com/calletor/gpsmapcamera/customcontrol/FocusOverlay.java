/*
 * Builds and positions the views layered over the camera preview: a focus rectangle, a zoom
 * indicator and an overlay that draws the location stamp. attach() must come first to set the
 * activity and context. On its first call show() builds all three inside one centered container,
 * and on later calls it only resets the focus image and zoom. layoutViews() re-applies sizes to
 * the existing views, so show() must have run. Every size comes from the camera controller's
 * output, with its height used as the container width and its width as the container height.
 */
package com.calletor.gpsmapcamera.customcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.map.OverlayInfo;
import com.calletor.gpsmapcamera.util.OverlayRenderer;

public class FocusOverlay
{
	Context context;
    /**
     * Must be set by attach() before any other method runs, since every method reads the camera
     * controller and layouts through it.
     */
    MainActivity activity = null;
	FrameLayout container = null;
	public ImageView focusRect = null;
	public ZoomIndicatorView zoomIndicator = null;
	
	
	public PreviewOverlayView overlay=null;

	public void attach(MainActivity mainActivity)
	{
		this.activity = mainActivity;
		this.context = mainActivity;		
	}
	
	/**
	 * False until show() builds the views; it decides between building them and only resetting
	 * them.
	 */
	boolean created = false;
	
	/**
	 * Side of the focus rectangle, one sixth of the shorter output dimension; centerRectAt uses it
	 * to center and clamp.
	 */
	int rectWidth;
	int rectHeight;
	
	
	/**
	 * Side of the zoom indicator, four sixths of the shorter output dimension.
	 */
	int zoomWidth;
	int zoomHeight;
	
	/**
	 * Overlay size, with the output height as width and the output width as height.
	 */
	int previewWidth = 0;
	int previewHeight = 0;
	
	/**
	 * Read by ZoomIndicatorView.onDraw; both must be assigned before the indicator is drawn.
	 */
	public Paint rectPaint = null;
	public Paint textPaint = null;
	
	public class ZoomIndicatorView extends View
	{
		public float zoomLevel= 1.0f;
		
		public ZoomIndicatorView(Context context)
		{
			super(context);
		}
		
		@Override
	    protected void onDraw(Canvas canvas)
	    { 
			// getWidth()/4 is integer division done before the float multiply. For example, width
			// 720 at zoom 2.0 gives 180 * 2.0 = 360 px, placed at x = (720 - 360) / 2 = 180.
			int side = (int)(getWidth()/4 * zoomLevel);
			int startX = (getWidth() - side)/ 2;
			int startY = (getHeight() - side) / 2;
			canvas.drawRect(startX, startY, startX + side, startY + side, rectPaint);
			// Label such as "2.0X", centered horizontally with its baseline on the vertical
			// middle.
			String s = zoomLevel + "X";
			float length = textPaint.measureText(s);
			canvas.drawText(s, (getWidth()-length) / 2, getHeight() / 2, textPaint);
	    }
	}
	
	
	
	
	public class PreviewOverlayView extends View
	{
		
		int width;
		int height;

		public PreviewOverlayView(Context context)
		{
			super(context);
		}
		
		/**
		 * Stores the size that onMeasure forces, so it must be set before the view is measured.
		 */
		void setSize(int w, int h)
		{
			width = w;
			height = h;
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			// Holds the results monitor for the whole draw. Only writers that lock the same
			// object are kept out.
			synchronized (activity.locationProvider.results)
			{
				// gpsPictureSave 2 (save the original only) draws nothing on the preview
				boolean drawStamp = (Integer.valueOf(activity.settings.cameraSettings.gpsPictureSave) != 2);
				if(drawStamp)
				{
					OverlayInfo info = OverlayInfo.fromSettings(activity.settings);
					OverlayRenderer.renderOverlay(false, canvas, activity.watermarkPainter, activity.locationProvider.results, activity.currentOrientation, info);
				}
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
			// Ignores the parent's constraints and forces exactly the size given to setSize().
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}		
	}

	/**
	 * Re-applies the sizes and centering margins of show() to the existing views, then asks the
	 * orientation animator to refresh the preview for the current orientation.
	 */
	public void layoutViews()
	{
		int cameraHeight = activity.cameraController.outputHeight;
		int cameraWidth = activity.cameraController.outputWidth;
		// The shorter output dimension; both square views are sized from it.
		int side = cameraHeight <= cameraWidth?cameraHeight : cameraWidth;

		FrameLayout.LayoutParams contparams = (FrameLayout.LayoutParams)container.getLayoutParams();
		// The output height becomes the container width and the output width becomes its height,
		// matching show().
		contparams.width = activity.cameraController.outputHeight;
		contparams.height = activity.cameraController.outputWidth;
		contparams.gravity =	Gravity.CENTER;
		container.setLayoutParams(contparams);		
		
		rectWidth = rectHeight = side/6;
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)focusRect.getLayoutParams();
		layoutParams.width = rectWidth;
		layoutParams.height = rectHeight;
		// Centers by margin. For example, output 1080 x 1440 gives side 1080 and rect 180, so the
		// left margin is (1080 - 180) / 2 = 450 and the top margin is (1440 - 180) / 2 = 630.
		layoutParams.leftMargin = (activity.cameraController.outputHeight - layoutParams.width) / 2;
		layoutParams.topMargin = (activity.cameraController.outputWidth - layoutParams.height) / 2;
		focusRect.setLayoutParams(layoutParams);		
		
		// With side 1080 this is 720, giving margins of (1080 - 720) / 2 = 180 on the left and
		// (1440 - 720) / 2 = 360 on top.
		zoomWidth = zoomHeight = side * 4/ 6;
		FrameLayout.LayoutParams zoomParams = (FrameLayout.LayoutParams)zoomIndicator.getLayoutParams();
		zoomParams.width = zoomWidth;
		zoomParams.height = zoomHeight;
		zoomParams.leftMargin = (activity.cameraController.outputHeight - zoomParams.width) / 2;
		zoomParams.topMargin = (activity.cameraController.outputWidth - zoomParams.height) / 2;
		zoomIndicator.setLayoutParams(zoomParams);
		
		
		previewWidth = activity.cameraController.outputHeight;		
		previewHeight = activity.cameraController.outputWidth;
		overlay.setSize(previewWidth, previewHeight);
		FrameLayout.LayoutParams overlayParams = (FrameLayout.LayoutParams)overlay.getLayoutParams();
		overlayParams.leftMargin	=0;
		overlayParams.bottomMargin = 0;
		// The overlay fills the container and is pinned to its bottom.
		overlayParams.gravity = Gravity.BOTTOM;
		overlay.setLayoutParams(overlayParams);
	
		activity.orientationAnimator.invalidatePreview(activity.currentOrientation);
	}
	
	public void show()
	{
		int cameraHeight = activity.cameraController.outputHeight;
		int cameraWidth = activity.cameraController.outputWidth;
		int side = cameraHeight <= cameraWidth?cameraHeight : cameraWidth;
		
		if(!created)
		{	
			container = new FrameLayout(context);
			FrameLayout.LayoutParams contparams = new FrameLayout.LayoutParams(activity.cameraController.outputHeight, activity.cameraController.outputWidth);
			contparams.gravity =	Gravity.CENTER;
			container.setLayoutParams(contparams);
			
			rectWidth = rectHeight = side/6;
			focusRect = new ImageView(context);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rectWidth, rectHeight);
			layoutParams.leftMargin = (activity.cameraController.outputHeight - layoutParams.width) / 2;
			layoutParams.topMargin = (activity.cameraController.outputWidth - layoutParams.height) / 2;
			layoutParams.gravity = Gravity.TOP;
			focusRect.setLayoutParams(layoutParams);
			
			focusRect.setImageDrawable(context.getResources().getDrawable(R.drawable.focus_rect_white));
			// The focus rectangle stays hidden when the camera reports no focus modes.
			if(activity.cameraController.focusModes == null)
		    {
				focusRect.setVisibility(View.INVISIBLE);
		    }
			else
			{
				focusRect.setVisibility(View.VISIBLE);		
			}
			zoomWidth = zoomHeight = side * 4/ 6;
			zoomIndicator = new ZoomIndicatorView(context);
			FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(zoomWidth, zoomHeight);
			zoomParams.leftMargin = (activity.cameraController.outputHeight - zoomParams.width) / 2;
			zoomParams.topMargin = (activity.cameraController.outputWidth - zoomParams.height) / 2;
			zoomParams.gravity = Gravity.TOP;
			zoomIndicator.setLayoutParams(zoomParams);
			// The indicator starts hidden, and show() does not make it visible.
			zoomIndicator.setVisibility(View.INVISIBLE);
			
			overlay = new PreviewOverlayView(context);

			previewWidth = activity.cameraController.outputHeight;		
			previewHeight = activity.cameraController.outputWidth;
			overlay.setSize(previewWidth, previewHeight);
			FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(previewWidth, previewHeight);
			overlayParams.leftMargin = 0;
			overlayParams.bottomMargin = 0;
			overlayParams.gravity = Gravity.BOTTOM;
			overlay.setLayoutParams(overlayParams);

			// Add order sets the stacking: the overlay is added last, so it draws above the focus
			// rectangle and zoom indicator.
			container.addView(focusRect);
			container.addView(zoomIndicator);
			container.addView(overlay);
			
			activity.mainLayout.addView(container);
			// Raises the bars and progress layout above the newly added container so they stay on
			// top.
			activity.topBar.bringToFront();
			activity.botBar2.bringToFront();
			activity.botBar.bringToFront();
			activity.progressLayout.bringToFront();
			
			created = true;
		}
		else
		{
			focusRect.setImageDrawable(context.getResources().getDrawable(R.drawable.focus_rect_white));
			// Resets both the activity's zoom and the indicator to 1.0 so the two agree.
			activity.zoomCurrent = 1.0f;
			zoomIndicator.zoomLevel = 1.0f;
		}			
	}
	
	/**
	 * Moves the focus rectangle so its center sits at the point, clamped inside the container. For
	 * example, with output 1080 x 1440 and rect 180, point (1050, 100) gives x = 960, clamped to
	 * 1080 - 180 = 900, and y = 10.
	 */
	public void centerRectAt(int pointX, int pointY)
	{
		int x = pointX - rectWidth / 2;
		int y = pointY - rectHeight/ 2;
		if(x < 0)
			x = 0;
		else
			if(x > activity.cameraController.outputHeight - rectWidth)
				x = activity.cameraController.outputHeight - rectWidth;
		if(y < 0)
			y = 0;
		else
			if(y > activity.cameraController.outputWidth - rectHeight)
				y = activity.cameraController.outputWidth - rectHeight;
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)focusRect.getLayoutParams();
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		layoutParams.gravity = Gravity.TOP;
		focusRect.setLayoutParams(layoutParams);
	}
}
