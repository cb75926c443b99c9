/*
 * Shows and drives a second-level settings popup: a bordered vertical container with a yellow
 * title and a ListView of the choices for the setting picked in activity.cameraSettingsPanel. Each
 * setting is an integer type read from cameraController.settingItems. Four dispatches on that type
 * work together: getOptionCount gives the row count, bindOptionText gives the row text,
 * getCurrentValue picks the checked row, and applyOption writes a tapped row into the camera
 * parameters and activity.settings.cameraSettings. setActivity must run before showMenu. The
 * adapter and the click handler share selectedPosition, and removeMenu detaches the popup.
 */
package com.calletor.gpsmapcamera.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.MainActivity;

/**
 * At most one popup is tracked, through container; removeMenu is the only place it is taken off
 * mainLayout and set back to null.
 */
public class SettingsMenu2 {
	/**
	 * Both fields are set by setActivity to the same MainActivity; context is used only to fetch
	 * string resources for toasts.
	 */
	MainActivity activity;
	Context context;
	/**
	 * Null means no popup is attached, which is what removeMenu checks before removing it.
	 */
	public LinearLayout container = null;
	public int layoutWidth, layoutHeight;
	public OptionAdapter adapter;
	/**
	 * Row index drawn with the checked radio icon; showMenu sets it from getCurrentValue and each
	 * tap sets it to the tapped row.
	 */
	public int selectedPosition = 0;
	public int lastOption;
	public int lastValue;

	/**
	 * Maps the live value of setting id to its row index. Camera-backed ids read Camera.Parameters
	 * and compare case-insensitively against the controller list, and app-only ids parse the
	 * stored setting string. It returns 0 when activity, controller or camera is missing, when id
	 * has no branch (such as 10 or 12), or when no entry matches, so the first row is checked.
	 */
	private int getCurrentValue(final int id) {
		final int offset = 0;
		Camera cameraInstance = null;
		Camera.Parameters params = null;
		
		if(activity==null) {
			return offset;
		}
		
		if(activity.cameraController==null) {
			return offset;
		}
		
		cameraInstance = activity.cameraController.camera;
		if(cameraInstance==null) {
			return offset;
		}
		
		// Parameters are read once up front, so even ids that only read stored settings need an
		// open camera to get past the checks above.
		params = cameraInstance.getParameters();

		if (id == 0) {
			// cameraChoice is stored as a numeric string whose value is also the row index; a
			// non-numeric string makes Integer.valueOf throw.
			return Integer.valueOf(activity.settings.cameraSettings.cameraChoice);
		} else if(id==1) {
			String value = params.getFlashMode();
		
			for(int i=0; i<activity.cameraController.flashModes.size(); i++) {
				if(value.equalsIgnoreCase(activity.cameraController.flashModes.get(i))) {
					return i;
				}//end_if
			}//end_for

		} else if(id==2) {
			String value = params.getSceneMode();

			for(int i=0; i<activity.cameraController.sceneModes.size(); i++) {
				if(value.equalsIgnoreCase(activity.cameraController.sceneModes.get(i))) {
					return i;
				}//end_if
			}//end_for
		} else if(id==3) {
			int value = params.getExposureCompensation();
			float stepSize = params.getExposureCompensationStep();
			// The compensation step count times the step size gives the EV shown in the rows; e.g.
			// 2 steps of 0.5 give 1.0f, whose formatted text must equal an exposureValues entry
			// exactly for a match.
			String expoValue = activity.formatSignedDecimal((value*stepSize));

			for (int i=0; i<activity.cameraController.exposureValues.size(); i++) {
				if (expoValue.equalsIgnoreCase(activity.cameraController.exposureValues.get(i))) {
					return i;
				}//end_if
			}//end_for
		} else if(id==4) {
			String value = params.getWhiteBalance();
			
			for(int i=0; i<activity.cameraController.whiteBalanceModes.size(); i++) {
				if(value.equalsIgnoreCase(activity.cameraController.whiteBalanceModes.get(i))) {
					return i;
				}//end_if
			}//end_for
			
		} else if(id==5) {
			// ISO is read through the controller's formatter instead of a typed getter; the result
			// is a string compared against isoValues.
			String value = activity.cameraController.formatParameters(params);
			
			// If formatParameters returns null, the ISO is taken from label for the back camera
			// and hint for the front. Any other face index uses label. Choosing an ISO below
			// writes it into the slot of the open camera.
			if (value==null) {
				// The camera index decides which remembered ISO is used; CAMERA_FACING_BACK is 0
				// and CAMERA_FACING_FRONT is 1.
				final int faceIndex = Integer.valueOf(activity.settings.cameraSettings.cameraChoice);
				if(faceIndex==Camera.CameraInfo.CAMERA_FACING_BACK) {
					value = activity.cameraController.backIso;
				} else if(faceIndex==Camera.CameraInfo.CAMERA_FACING_FRONT) {
					value = activity.cameraController.frontIso;
				} else {		
					value = activity.cameraController.backIso;
				}//end_if
			}//end_if

			for(int i=0; i<activity.cameraController.isoValues.size(); i++) {
				if(value.equalsIgnoreCase(activity.cameraController.isoValues.get(i))) {
					return i;
				}//end_if
			}//end_for
		} else if(id==6) {
			String value = params.getColorEffect();
			
			for(int i=0; i<activity.cameraController.colorEffects.size(); i++) {
				if(value.equalsIgnoreCase(activity.cameraController.colorEffects.get(i))) {
					return i;
				}//end_if
			}//end_for
			
		} else if(id==7) {
			String value = params.getFocusMode();
			
			for(int i=0; i<activity.cameraController.focusModes.size(); i++) {
				if(value.equalsIgnoreCase(activity.cameraController.focusModes.get(i))) {
					return i;
				}//end_if
			}//end_for
			
		} else if (id == 8) {
			String value = params.getAntibanding();

			for (int i = 0; i < activity.cameraController.antibandingModes.size(); i++) {
				if (value.equalsIgnoreCase(activity.cameraController.antibandingModes.get(i))) {
					return i;
				}//end_if
			}//end_for
		} else if (id == 9) {
			// Sizes are matched on width and height together, so a list entry with swapped
			// dimensions does not count as a match.
			Camera.Size value = params.getPictureSize();

			for (int i = 0; i < activity.cameraController.pictureSizes.size(); i++) {
				Camera.Size sz = activity.cameraController.pictureSizes.get(i);

				if ((value.width == sz.width) && (value.height == sz.height)) {
					return i;
				}//end_if
			}//end_for
		} else if (id == 11) {
			return Integer.valueOf(activity.settings.cameraSettings.pictureQuality);
		} else if (id == 13) {
			return Integer.valueOf(activity.settings.cameraSettings.gpsUse);
		} else if (id == 14) {
			return Integer.valueOf(activity.settings.cameraSettings.gpsPictureSave);
		} else if (id == 16) {
			return Integer.valueOf(activity.settings.cameraSettings.mapType);
		} else if (id == 15) {
			return Integer.valueOf(activity.settings.cameraSettings.mapResolution);
		} else if (id == 17) {
			// The stored zoom level is shifted down by 11 to get the row, the inverse of
			// applyOption; e.g. a stored "15" checks row 4.
			return Integer.valueOf(activity.settings.cameraSettings.mapZoomScale) - 11;
		} else if (id == 18) {
			return Integer.valueOf(activity.settings.cameraSettings.mapSize);
		} else if (id == 19) {
			return Integer.valueOf(activity.settings.cameraSettings.photoViewer);
		} else if (id == 20) {
			return Integer.valueOf(activity.settings.cameraSettings.soundEnable);
		} else if (id == 21) {
			return Integer.valueOf(activity.settings.cameraSettings.countDownTimer);
		} else if (id == 22) {
			return Integer.valueOf(activity.settings.cameraSettings.warningDialogEnable);
		}//end_if

		return offset;
	}
	
	/**
	 * Returns the size of the same list that bindOptionText indexes for this id, so getView is
	 * never asked for a row past its end. An id with no branch gives 0 rows and an empty list.
	 * Unlike getCurrentValue, it does not check activity or the controller for null first.
	 */
	private int getOptionCount(final int id) {
		if (id == 0) {
			return activity.cameraController.cameraFaceNames.size();
		} else if (id == 1) {
			return activity.cameraController.flashModes.size();
		} else if(id==2) {
			return activity.cameraController.sceneModes.size();
		} else if(id==3) {
			return activity.cameraController.exposureValues.size();
		} else if(id==4) {
			return activity.cameraController.whiteBalanceModes.size();
		} else if(id==5) {
			return activity.cameraController.isoValues.size();
		} else if(id==6) {
			return activity.cameraController.colorEffects.size();
		} else if(id==7) {
			return activity.cameraController.focusModes.size();
		} else if(id==8) {
			return activity.cameraController.antibandingModes.size();
		} else if(id==9) {
			return activity.cameraController.pictureSizes.size();
		} else if(id==11) {
			return activity.cameraController.qualityOptions.size();
		} else if(id==13) {
			return activity.cameraController.gpsOptions.size();
		} else if(id==14) {
			return activity.cameraController.gpsSaveOptions.size();
		} else if(id==16) {
			return activity.cameraController.mapTypes.size();
		} else if(id==15) {
			return activity.cameraController.zoomLabels.size();
		} else if(id==17) {
			return activity.cameraController.mapZoomLevels.size();
		} else if(id==18) {
			return activity.cameraController.gridOptions.size();
		} else if(id==19) {
			return activity.cameraController.photoViewerOptions.size();
		} else if(id==20) {
			return activity.cameraController.soundOptions.size();
		} else if(id==21) {
			return activity.cameraController.countdownOptions.size();
		} else if (id == 22) {
			return activity.cameraController.warningOptions.size();
		}//end_if
		
		return 0;
	}

	/**
	 * Must be called before showMenu or createLayoutParams, since every other method dereferences
	 * activity.
	 */
	public void setActivity(final MainActivity mainActivityInstance) {
		this.activity = mainActivityInstance;
		this.context = mainActivityInstance;
	}//end_method

	/**
	 * Insets the popup by previewHeight once on each side horizontally and three times on each
	 * side vertically. E.g. with a 1080x1920 display and previewHeight 100, the width is 1080 -
	 * 200 = 880 and the height is 1920 - 600 = 1320, centered in the parent.
	 */
	public FrameLayout.LayoutParams createLayoutParams() {
		final int m_margin = activity.previewHeight;
		final int m_width = activity.displayMetrics.widthPixels - m_margin*2;
		final int m_height = activity.displayMetrics.heightPixels - m_margin*3*2;

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				m_width, m_height);

		params.gravity = Gravity.CENTER;

		return params;
	}//end_method

	/**
	 * Writes the text of row index for setting id. Camera mode strings pass through LabelFormatter
	 * for readable labels, while exposure, ISO and app option lists are shown as stored. An id
	 * with no branch leaves the label untouched.
	 */
	private void bindOptionText(final int id, final int index, final TextView label) {
		if(id==0) {
			label.setText(activity.cameraController.cameraFaceNames.get(index));
		} else if (id == 1) {
			String value = activity.cameraController.flashModes.get(index);

			label.setText(LabelFormatter.flashLabel(activity, value));
		} else if(id==2) {
			String value = activity.cameraController.sceneModes.get(index);

			label.setText(LabelFormatter.sceneLabel(activity, value));
		} else if(id==3) {
			label.setText(activity.cameraController.exposureValues.get(index));
		} else if(id==4) {
			String value = activity.cameraController.whiteBalanceModes.get(index);
			
			label.setText(LabelFormatter.whiteBalanceLabel(activity, value));
		} else if(id==5) {
			label.setText(activity.cameraController.isoValues.get(index));
		} else if (id == 6) {
			String value = activity.cameraController.colorEffects.get(index);
			
			label.setText(LabelFormatter.colorEffectLabel(activity, value));
		} else if (id == 7) {
			String value = activity.cameraController.focusModes.get(index);
			
			label.setText(LabelFormatter.focusModeLabel(activity, value));
		} else if (id == 8) {
			String value = activity.cameraController.antibandingModes.get(index);
			
			label.setText(LabelFormatter.antibandingLabel(activity, value));
		} else if(id==9) {
			Camera.Size sz = activity.cameraController.pictureSizes.get(index);
			
			// Height comes before width in the text; e.g. a 1920-wide, 1080-high size is shown as
			// "1080x1920".
			label.setText(String.valueOf(sz.height) + "x" + String.valueOf(sz.width));
		} else if(id==11) {
			label.setText(activity.cameraController.qualityOptions.get(index));
		} else if(id==13) {
			label.setText(activity.cameraController.gpsOptions.get(index));
		} else if(id==14) {
			label.setText(activity.cameraController.gpsSaveOptions.get(index));
		} else if(id==16) {
			label.setText(activity.cameraController.mapTypes.get(index));
		} else if (id == 15) {
			label.setText(activity.cameraController.zoomLabels.get(index));
		} else if(id==17) {
			label.setText(activity.cameraController.mapZoomLevels.get(index));
		} else if(id==18) {
			label.setText(activity.cameraController.gridOptions.get(index));
		} else if(id==19) {
			label.setText(activity.cameraController.photoViewerOptions.get(index));
		} else if(id==20) {
			label.setText(activity.cameraController.soundOptions.get(index));
		} else if(id==21) {
			label.setText(activity.cameraController.countdownOptions.get(index));
		} else if(id==22) {
			label.setText(activity.cameraController.warningOptions.get(index));
		}//end_if
	}//end_method


	
	/**
	 * Applies row index of setting id. Id 0 reopens the camera. Camera-parameter ids copy the
	 * current parameters, change one and call setParameters, and they store the setting only after
	 * that returns, so a RuntimeException leaves the stored value as it was and shows a short
	 * toast. Location and map ids update settings under locks and restart polling. Ids 19 to 22
	 * store only the row index.
	 */
	private void applyOption(final int id, final int index) {
		if (id == 0) {
			// The camera is closed before cameraChoice changes, so startCamera opens the newly
			// chosen index.
			activity.cameraController.close();
			activity.settings.cameraSettings.cameraChoice = String.valueOf(index);
			activity.cameraController.startCamera();
			
			// A cameraId of -1 or a null camera means opening failed; the activity finishes and
			// returns before any focus view is touched.
			if(activity.cameraController.cameraId==-1
				|| activity.cameraController.camera==null) {
				Toast.makeText(activity, context.getString(R.string.CAMERA_NOT_FOUND), Toast.LENGTH_LONG).show();
				activity.finish();
				return;
			}//end_if

			activity.scheduleAutoFocus();
			activity.focusView.focusRect.setImageDrawable(activity.getResources().getDrawable(R.drawable.focus_rect_white));
			
			// The focus rectangle is shown only when the chosen index equals CAMERA_FACING_BACK
			// (0); any other index hides it.
			if(index==Camera.CameraInfo.CAMERA_FACING_BACK) {
				activity.focusView.focusRect.setVisibility(View.VISIBLE);
			} else {
				activity.focusView.focusRect.setVisibility(View.INVISIBLE);
			}//end_if
		} else {
			// Every id except 0 reads parameters from the open camera here, including ids 13 to 22
			// that never pass params to the camera.
			Camera.Parameters params = activity.cameraController.camera.getParameters();
		
			if (id == 1) {
				
				try {
				
					String value = activity.cameraController.flashModes.get(index);
					params.setFlashMode(value);
					
					activity.cameraController.camera.setParameters(params);

					activity.settings.cameraSettings.flash = value;
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
				}//end_try
			} else if(id==2) {
				try {
					String value = activity.cameraController.sceneModes.get(index);
					params.setSceneMode(value);
					activity.cameraController.camera.setParameters(params);

					activity.settings.cameraSettings.scene = value;
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
				}//end_try
			} else if (id == 3) {
				try {
					// Row i becomes the minimum compensation plus i steps; e.g. a minimum of -4
					// and row 6 give 2. The stored setting is this step count as text, not the EV
					// label shown in the row.
					int exposure = index + params.getMinExposureCompensation();
					String value = String.valueOf(exposure);
					params.setExposureCompensation(exposure);
					activity.cameraController.camera.setParameters(params);

					activity.settings.cameraSettings.exposure = value;
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
				}//end_try
			} else if(id==4) {
				try {
					String value = activity.cameraController.whiteBalanceModes.get(index);
					params.setWhiteBalance(value);
					activity.cameraController.camera.setParameters(params);

					activity.settings.cameraSettings.whiteBalance = value;
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
				}//end_try
			} else if(id==5) {
				//iso
				try {
					String value = activity.cameraController.isoValues.get(index);
					// Camera.Parameters has no typed ISO setter, so the value is set under the raw
					// "iso" key.
					params.set("iso", value);
					activity.cameraController.camera.setParameters(params);

					// The ISO of camera 1 is kept in frontIso, that of camera 0 in backIso, together with
					// the saved ISO. getCurrentValue falls back to them when formatParameters gives null.
					if (Integer.valueOf(activity.settings.cameraSettings.cameraChoice) == Camera.CameraInfo.CAMERA_FACING_FRONT)
						activity.cameraController.frontIso = activity.settings.cameraSettings.iso = value;
					else
						activity.cameraController.backIso = activity.settings.cameraSettings.iso = value;
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
				}//end_try
			} else if (id == 6) {
				try {
					String value = activity.cameraController.colorEffects.get(index);
					params.setColorEffect(value);
					activity.cameraController.camera.setParameters(params);

					activity.settings.cameraSettings.effect = value;
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
				}//end_try
			} else if (id == 7) {
				try {
					String value = activity.cameraController.focusModes.get(index);
					params.setFocusMode(value);
					activity.cameraController.camera.setParameters(params);

					activity.settings.cameraSettings.focus = value;
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
				}//end_try
			} else if (id == 8) {
				try {
					String value = activity.cameraController.antibandingModes.get(index);
					params.setAntibanding(value);
					activity.cameraController.camera.setParameters(params);

					activity.settings.cameraSettings.antibanding = value;
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
				}//end_try
			} else if (id == 9) {
				
				// Snapshot of the four stored size strings, used to put them back before and after
				// setParameters.
				final String lastPw = activity.settings.cameraSettings.pictureWidth;
				final String lastPh = activity.settings.cameraSettings.pictureHeight;
				final String lastLw = activity.settings.cameraSettings.previewLongSide;
				final String lastLh = activity.settings.cameraSettings.previewShortSide;
		

				Camera.Size sz = activity.cameraController.pictureSizes.get(index);
				
				// The settings hold the new picture size while computePreviewSize runs, and then
				// receive the preview size it produced.
				activity.settings.cameraSettings.pictureWidth = String.valueOf(sz.width);
				activity.settings.cameraSettings.pictureHeight = String.valueOf(sz.height);
				
				params.setPictureSize(sz.width, sz.height);
			
				// computePreviewSize updates the controller's previewLongSide and
				// previewShortSide, which feed both the settings strings and setPreviewSize below.
				activity.cameraController.computePreviewSize();
				activity.settings.cameraSettings.previewLongSide = String.valueOf(activity.cameraController.previewLongSide);
				activity.settings.cameraSettings.previewShortSide = String.valueOf(activity.cameraController.previewShortSide);

				params.setPreviewSize(activity.cameraController.previewLongSide, activity.cameraController.previewShortSide);
				
				
				try {
					// keep the previous sizes stored until the new parameters are accepted
					activity.settings.cameraSettings.pictureWidth = lastPw;
					activity.settings.cameraSettings.pictureHeight = lastPh;
					activity.settings.cameraSettings.previewLongSide = lastLw;
					activity.settings.cameraSettings.previewShortSide = lastLh;

					// Picture and preview sizes reach the camera in one setParameters call; if it
					// throws, the catch puts the snapshot back into settings.
					activity.cameraController.camera.setParameters(params);
					
					// The preview layout and focus views are laid out again only after the camera
					// has accepted the new sizes.
					activity.updatePreviewLayout();
					activity.focusView.layoutViews();

					// The new sizes are written to settings only after setParameters and both
					// layout calls return without throwing.
					activity.settings.cameraSettings.pictureWidth = String.valueOf(sz.width);
					activity.settings.cameraSettings.pictureHeight = String.valueOf(sz.height);
					activity.settings.cameraSettings.previewLongSide = String.valueOf(activity.cameraController.previewLongSide);
					activity.settings.cameraSettings.previewShortSide = String.valueOf(activity.cameraController.previewShortSide);
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
					
					activity.settings.cameraSettings.pictureWidth = lastPw;
					activity.settings.cameraSettings.pictureHeight = lastPh;
					activity.settings.cameraSettings.previewLongSide = lastLw;
					activity.settings.cameraSettings.previewShortSide = lastLh;
				}//end_try
			} else if (id == 11) {
				try {
				
					// The stored quality is the row index, not the JPEG percentage. Rows 0 to 3
					// map to 90, 95, 100 and 100, and any other row maps to 90; getCurrentValue
					// reads the same index back.
					String value = String.valueOf(index);
					
					if(index==0) {
						params.setJpegQuality(90);
					} else if(index==1) {
						params.setJpegQuality(95);
					} else if(index==2) {
						params.setJpegQuality(100);
					} else if(index==3) {
						params.setJpegQuality(100);
					} else {
						params.setJpegQuality(90);
					}//end_if
				
					activity.cameraController.camera.setParameters(params);

					activity.settings.cameraSettings.pictureQuality = value;
				} catch(RuntimeException e) {
					Toast.makeText(activity, context.getString(R.string.CAMERA_SET_PARAMETER_FAIL), Toast.LENGTH_SHORT).show();
				}//end_try
				
			} else if (id == 13) {
				
				// Each cache field is cleared under the results lock. The overlay is redrawn
				// only after the lock is released.
				synchronized(activity.locationProvider.results) {
				
					activity.locationProvider.results.bitmap = null;
					activity.locationProvider.results.address = null;
					activity.locationProvider.results.settings = null;
					activity.locationProvider.results.location = null;
					
				}//end_sync
				
				activity.focusView.overlay.invalidate();
				
				//capture icon
				activity.captureIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_capture_inside_normal));
				
				
				// receivedCount is reset under the locationTracker.locations lock, not locationProvider.lock.
				synchronized(activity.locationTracker.locations) {
					activity.locationProvider.receivedCount = 0;
				}//end_sync
				
				// Polling is stopped before gpsUse changes and started again afterwards, so the
				// next start runs with the new value.
				activity.locationTracker.stopPolling();
				
				synchronized(activity.locationProvider.lock) {
					// gpsUse is stored as the row index text.
					activity.settings.cameraSettings.gpsUse = String.valueOf(index);
					
					// Turning GPS off (index 0) also forces gpsPictureSave to 2. The two settings change
					// together under locationProvider.lock.
					if(index==0) {
						activity.settings.cameraSettings.gpsPictureSave = String.valueOf(2);
					}//end_if
				}//end_sync

				activity.locationTracker.startPolling();
				
			} else if (id == 14) {
				
				synchronized(activity.locationProvider.lock) {
				
					// While gpsUse is 0, gpsPictureSave is always stored as 2, whatever row was picked.
					if(Integer.valueOf(activity.settings.cameraSettings.gpsUse)==0) {
						activity.settings.cameraSettings.gpsPictureSave = String.valueOf(2);
					} else {
						activity.settings.cameraSettings.gpsPictureSave = String.valueOf(index);
					}//end_if
					
				}//end_sync
				
				// gpsPictureSave 2 clears the results' address, settings and location, and the overlay.
				// Unlike the GPS branch, it keeps results.bitmap.
				if(Integer.valueOf(activity.settings.cameraSettings.gpsPictureSave)==2) {
					synchronized(activity.locationProvider.results) {
					
						activity.locationProvider.results.address = null;
						activity.locationProvider.results.settings = null;
						activity.locationProvider.results.location = null;
						
					}//end_sync
					
					activity.focusView.overlay.invalidate();
					
					//capture icon
					activity.captureIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_capture_inside_normal));
				}//end_if

				// Each location or map branch restarts receivedCount from zero before polling is
				// restarted.
				synchronized(activity.locationTracker.locations) {
					activity.locationProvider.receivedCount = 0;
				}//end_sync
				
				activity.locationTracker.stopPolling();

				// paused is true only while startPolling runs and is cleared right after; the GPS
				// branch above calls startPolling without setting it.
				activity.locationTracker.paused = true;
				activity.locationTracker.startPolling();
				activity.locationTracker.paused = false;
				
			} else if (id == 16) {
				
				synchronized(activity.locationProvider.lock) {
					// The map type is written under the same locationProvider.lock that guards
					// gpsUse and gpsPictureSave.
					activity.settings.cameraSettings.mapType = String.valueOf(index);
				}//end_sync
				
				synchronized(activity.locationTracker.locations) {
					activity.locationProvider.receivedCount = 0;
				}//end_sync
				
				activity.locationTracker.stopPolling();
				
				// resetCrossMap runs between the pause and the restart, while polling is stopped.
				activity.locationTracker.paused = true;
				activity.settings.resetCrossMap();
				activity.locationTracker.startPolling();
				activity.locationTracker.paused = false;
			} else if (id == 15) {
				
				synchronized(activity.locationProvider.lock) {
					activity.settings.cameraSettings.mapResolution = String.valueOf(index);
				}//end_sync
				
				synchronized(activity.locationTracker.locations) {
					activity.locationProvider.receivedCount = 0;
				}//end_sync
				
				activity.locationTracker.stopPolling();
				
				activity.locationTracker.paused = true;
				activity.settings.resetCrossMap();
				activity.locationTracker.startPolling();
				activity.locationTracker.paused = false;
			} else if (id == 17) {
				
				synchronized(activity.locationProvider.lock) {
					// The stored zoom is the row plus 11; e.g. row 4 stores "15", and
					// getCurrentValue subtracts 11 to check the same row.
					activity.settings.cameraSettings.mapZoomScale = String.valueOf(index + 11);
				}//end_sync

				synchronized(activity.locationTracker.locations) {
					activity.locationProvider.receivedCount = 0;
				}//end_sync
				
				activity.locationTracker.stopPolling();
				
				activity.locationTracker.paused = true;
				activity.settings.resetCrossMap();
				activity.locationTracker.startPolling();
				activity.locationTracker.paused = false;
			} else if(id==18) {
				synchronized(activity.locationProvider.lock) {
					activity.settings.cameraSettings.mapSize = String.valueOf(index);
				}//end_sync

				synchronized(activity.locationTracker.locations) {
					activity.locationProvider.receivedCount = 0;
				}//end_sync
				
				activity.locationTracker.stopPolling();

				activity.locationTracker.paused = true;
				activity.settings.resetCrossMap();
				activity.locationTracker.startPolling();
				activity.locationTracker.paused = false;
			} else if (id == 19) {
				// Ids 19, 21 and 22 store only the row index; nothing is sent to the camera for
				// them.
				activity.settings.cameraSettings.photoViewer = String.valueOf(index);
			} else if (id == 20) {
				activity.settings.cameraSettings.soundEnable = String.valueOf(index);

				// A stored 1 passes false to setCaptureModeFlag and any other value passes true;
				// e.g. row 0 gives true.
				if (Integer.valueOf(activity.settings.cameraSettings.soundEnable) == 1) {
					activity.setCaptureModeFlag(Boolean.valueOf(false));
				} else {
					activity.setCaptureModeFlag(Boolean.valueOf(true));
				}//end_if
			} else if(id==21) {
				activity.settings.cameraSettings.countDownTimer = String.valueOf(index);
			} else if(id==22) {
				activity.settings.cameraSettings.warningDialogEnable = String.valueOf(index);
			}//end_if
		}//end_if
	}//end_method
	
	/**
	 * Because container is set back to null, a second call does nothing.
	 */
	public void removeMenu() {
		if (container != null) {
			activity.mainLayout.removeView(container);
			container = null;
		}//end_if
	}//end_method

	/**
	 * Builds the container, with a title strip holding the TextView above the ListView, and
	 * attaches it to mainLayout. It then wires the click handler, computes the checked row and
	 * installs a new OptionAdapter. The setting shown is taken from
	 * cameraSettingsPanel.selectedPosition.
	 */
	public void showMenu(final int pos) {
		this.container = new LinearLayout(activity);
		this.container.setOrientation(LinearLayout.VERTICAL);
		this.container.setLayoutParams(createLayoutParams());

		this.container.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_l2_menu));

		final LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		
		linearLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_l2_title));
		
		final TextView tv = new TextView(activity);
		tv.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		tv.setPadding(10, 5, 10, 5);
		tv.setTextColor(Color.YELLOW);

		// The title shows the first-level panel's selectedValue in square brackets.
		tv.setText("[ " + activity.cameraSettingsPanel.selectedValue + " ]");
		
		//list view
		final ListView lv = new ListView(activity);
		lv.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		lv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_l2_listview));
		
		//add
		linearLayout.addView(tv);
		this.container.addView(linearLayout);
		this.container.addView(lv);

		// Rotation and resizing run after the container is filled and before it is attached to
		// mainLayout.
		activity.orientationAnimator.rotateAndResizeLayouts(activity.currentOrientation);

		//add to main layout
		activity.mainLayout.addView(this.container);

		//divider
		lv.setDivider(new ColorDrawable(Color.GRAY));
		lv.setDividerHeight(1);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// selectedPosition moves to the tapped row before applyOption, so the radio
				// follows the tap even when the camera rejects the value or, for id 14, a
				// different value is stored.
				selectedPosition = position;

				// The setting type comes from the first-level panel's selection, and the tapped
				// row is passed as the index.
				applyOption(activity.cameraController.settingItems.get(activity.cameraSettingsPanel.selectedPosition).type, position);

				// Both adapters are notified: this list redraws its radio icons, and the
				// first-level list redraws after the change.
				adapter.notifyDataSetChanged();
				activity.cameraSettingsPanel.adapter.notifyDataSetChanged();
			}//end_method
		});
		
		
		
		// The checked row is computed before the adapter exists, so the first getView calls
		// already see it.
		selectedPosition = getCurrentValue(activity.cameraController.settingItems.get(activity.cameraSettingsPanel.selectedPosition).type);
		
		adapter = new OptionAdapter(activity, activity);
		lv.setAdapter(adapter);
	
		// Selecting the checked row makes the ListView scroll so that row is on screen.
		lv.setSelection(selectedPosition);
		
	}//end_method
	
	/**
	 * Caches the label and icon of one inflated row so recycled views skip findViewById.
	 */
	private class ViewHolder {
		TextView label;
		ImageView icon;
	}

	/**
	 * Rows and labels are looked up from the selected item on every call, so the list follows
	 * cameraSettingsPanel.selectedPosition.
	 */
	private class OptionAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		/**
		 * Only the inflater is kept; rows read the outer class's activity field, not the activity
		 * argument.
		 */
		public OptionAdapter(final Context context, final Activity activity) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}//end_method

		@Override
		public int getCount() {
			// The count is recomputed on every call from the panel's current selection instead of
			// being cached.
			return getOptionCount(activity.cameraController.settingItems.get(activity.cameraSettingsPanel.selectedPosition).type);
		}//end_method

		@Override
		public Object getItem(final int position) {
			// Item and item id are both the row position itself.
			return position;
		}//end_method

		@Override
		public long getItemId(final int position) {
			return position;
		}//end_method

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = null;
			ViewHolder vh = null;

			view = convertView;

			if (view == null) {
				// The row is inflated with no parent, and the holder is attached to it through its
				// tag.
				view = inflater.inflate(R.layout.l2_general_listview_item, null);

				vh = new ViewHolder();

				LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_item);

				vh.label = (TextView) view.findViewById(R.id.tv_0);
				vh.icon = (ImageView) view.findViewById(R.id.iv_1);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}//end_if

			// The text color is set on every bind, so recycled rows always show white text.
			vh.label.setTextColor(Color.WHITE);

			bindOptionText(activity.cameraController.settingItems.get(activity.cameraSettingsPanel.selectedPosition).type, position, vh.label);
			
			// Only the row equal to the outer selectedPosition gets the checked radio; all others
			// get the normal icon.
			if (selectedPosition == position) {
				vh.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_radio_checked));
			} else {
				vh.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_radio_normal));
			}//end_if

			return view;
		}//end_method
	}//end_class
}
