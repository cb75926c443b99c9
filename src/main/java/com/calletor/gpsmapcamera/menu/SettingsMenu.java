/*
 * Builds an on-screen settings panel listing one row per entry in the camera controller's
 * settingItems, and removes it again. attach stores the MainActivity and must run before anything
 * else, because every method reads that field. showMenu builds a titled vertical layout holding a
 * ListView, sizes it with createLayoutParams and adds it to the activity's main layout. Tapping a
 * row records the selection and swaps the secondary popup to that item's type. MenuAdapter draws
 * each row through bindItem, which reads live Camera.Parameters or stored setting strings and
 * shows the value in white when it equals that item's default.
 */
package com.calletor.gpsmapcamera.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.MainActivity;

public class SettingsMenu {

	/**
	 * Set only by attach; bindItem returns early while it is still null.
	 */
	MainActivity activity;
	/**
	 * Same object as activity, kept as a Context for string lookups.
	 */
	Context context;
	/**
	 * Non-null only after showMenu and until hideMenu, which uses the null check to remove the
	 * panel at most once.
	 */
	public LinearLayout menuLayout = null;
	public int layoutWidth, layoutHeight;
	public MenuAdapter adapter;

	/**
	 * Index of the last tapped row, which getView compares against to choose the highlight;
	 * starting at 0 means the first row is highlighted if the popup is open before any tap.
	 */
	public int selectedPosition = 0;
	/**
	 * Title text of the last tapped row, read back from the row's view rather than from
	 * settingItems.
	 */
	public String selectedValue = "";
	public int groupPosition;
	public int childPosition;

	/**
	 * Each call builds a new panel and adapter and overwrites menuLayout, the only handle hideMenu
	 * uses to remove a panel.
	 */
	public void showMenu() {

		menuLayout = new LinearLayout(activity);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		// The size comes from the preview height and display size; see createLayoutParams.
		menuLayout.setLayoutParams(createLayoutParams());
		menuLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_l1_menu));

		LinearLayout title_layout = new LinearLayout(activity);
		title_layout.setOrientation(LinearLayout.VERTICAL);
		title_layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		title_layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_l1_title));
		TextView titleView = new TextView(activity);
		titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView.setPadding(10, 5, 10, 5);
		titleView.setTextColor(Color.YELLOW);
		titleView.setText(context.getString(R.string.L1_Title_Brackets));

		ListView listView = new ListView(activity);
		listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_l1_listview));

		title_layout.addView(titleView);
		menuLayout.addView(title_layout);
		menuLayout.addView(listView);

		activity.orientationAnimator.rotateAndResizeLayouts(activity.currentOrientation);
		activity.mainLayout.addView(menuLayout);

		// A one-pixel, partly transparent grey line separates the rows.
		listView.setDivider(new ColorDrawable(0xC0888888));
		listView.setDividerHeight(1);

		// 리스트를 클릭했을때
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The tag is the ItemHolder that getView attached when it inflated this row.
				ItemHolder holder = (ItemHolder) view.getTag();
				String title = holder.titleView.getText().toString();
				selectedValue = title;
				// List positions match settingItems indexes one to one, because getCount and
				// getView index that list directly.
				selectedPosition = index;

				// replace the sub menu with the one of the clicked item
				activity.cameraSettingsPopup.removeMenu();
				// The current sub menu is removed before the new one is shown, so at most one sub
				// menu is on screen.
				activity.cameraSettingsPopup.showMenu(activity.cameraController.settingItems.get(index).type);

				// Redrawing makes every row run getView again, which moves the highlight to the
				// new selectedPosition.
				adapter.notifyDataSetChanged();
			}

		});

		// Both arguments are the MainActivity. The constructor uses only the Context, to obtain
		// the inflater.
		adapter = new MenuAdapter(activity, activity);
		listView.setAdapter(adapter);
	}

	@SuppressLint("NewApi")
	public void hideMenu() {
		// The guard lets hideMenu run when no panel is shown, or run twice, without touching
		// mainLayout.
		if(menuLayout != null) {
			activity.mainLayout.removeView(menuLayout);
			menuLayout = null;
		}

		// setBackground exists only from API 16 (Jelly Bean), so older devices use
		// setBackgroundDrawable; the annotation silences the lint warning for the newer call. Both
		// branches apply the same drawable.
		if(activity.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
			activity.cameraSettingsButton.setBackground(activity.getResources().getDrawable(R.drawable.selector_btn_camera_settings_disabled));
		else
			activity.cameraSettingsButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.selector_btn_camera_settings_disabled));
	}

	public void attach(MainActivity activity) {
		this.activity = activity;
		this.context = this.activity;
	}

	/**
	 * Margins scale with the preview height. For previewHeight 100 on a 1080x1920 display: gap =
	 * 50 and topGap = 100*6/4 = 150, giving width 1080 - 100 = 980 and height 1920 - 300 = 1620.
	 * Multiplying before dividing keeps precision, so 101 gives 606/4 = 151.
	 */
	public LayoutParams createLayoutParams() {
		int btnHeight = activity.previewHeight;

		int gap = btnHeight / 2;
		int topGap = btnHeight * 6 / 4;

		int width = activity.displayMetrics.widthPixels - gap * 2;
		int height = activity.displayMetrics.heightPixels - topGap * 2;

		LayoutParams lp = new LayoutParams(width, height);

		// Centering splits each margin evenly, leaving gap on the left and right and topGap above
		// and below.
		lp.gravity = Gravity.CENTER;

		return lp;
	}

	// Adapter.
	public class MenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/**
		 * The activity parameter is ignored; rows read settingItems through the outer class's
		 * activity field.
		 */
		public MenuAdapter(Context context, Activity activity) {

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The size is read on every call, so after notifyDataSetChanged the row count follows
			// the current list.
			return activity.cameraController.settingItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified only by position, so the position is returned as both the item
			// and the id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemHolder holder;

			// Recycled views keep their holder in the tag, so views are looked up only when a row
			// is first inflated. Every colour and text is then set on each call, because a
			// recycled view still carries the previous row's state.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.l1_general_listview_item, null);
				holder = new ItemHolder();

				holder.row = (LinearLayout) convertView.findViewById(R.id.layout_item);
				// color.
				holder.colorView = (ImageView) convertView.findViewById(R.id.iv_color);

				holder.titleView = (TextView) convertView.findViewById(R.id.tv_0);
				holder.valueView = (TextView) convertView.findViewById(R.id.tv_1);

				convertView.setTag(holder);
			}
			else {
				holder = (ItemHolder) convertView.getTag();
			}

			// the selected row is highlighted only while its sub menu is shown
			if(activity.cameraSettingsPopup.container != null) {
				if(selectedPosition == position)
					holder.row.setBackgroundColor(0xFF222222);
				else
					holder.row.setBackgroundColor(0xFF000000);
			}
			else {
				holder.row.setBackgroundColor(0xFF000000);
			}

			// title.
			holder.titleView.setTextColor(Color.WHITE);

			// value.
			holder.valueView.setTextColor(Color.WHITE);

			// settingItems.get(position) supplies both the row's content and its colour strip, so
			// the list must not shrink between getCount and getView.
			bindItem(activity.cameraController.settingItems.get(position), holder.titleView, holder.valueView);

			// color.
			holder.colorView.setBackgroundColor(activity.cameraController.settingItems.get(position).color);

			return convertView;
		}
	}

	// The value is shown in white while the setting is at its default, otherwise in the item's color.
	private void bindItem(MenuItem2 item, TextView titleView, TextView valueView) {

		// The title typeface is reset to normal first. Only the map type and map resolution rows
		// set it to bold, and a recycled row would otherwise stay bold.
		titleView.setTypeface(null, Typeface.NORMAL);

		int type = item.type;

		// Every type depends on passing these three checks, including types that read only stored
		// settings. Without a camera, the row keeps the text its view already had and the white
		// colours set in getView.
		if(activity == null)
			return;

		if(activity.cameraController == null)
			return;

		if(activity.cameraController.camera == null)
			return;

		// Parameters are fetched once per bound row and shared by all the camera-backed branches
		// below.
		Camera.Parameters parameters = activity.cameraController.camera.getParameters();

		if(type == 0) {

			titleView.setText(context.getString(R.string.L1_Menu_CameraFace));

			// The stored choice is a string parsed with Integer.valueOf, so non-numeric text
			// throws NumberFormatException. Values other than back or front leave the value text
			// empty, and that text is coloured because it is not back.
			int cameraFace = Integer.valueOf(activity.settings.cameraSettings.cameraChoice);
			String cameraFaceText = "";
			if(cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK)
				cameraFaceText = context.getString(R.string.CameraFace_Back);
			else if(cameraFace == Camera.CameraInfo.CAMERA_FACING_FRONT)
				cameraFaceText = context.getString(R.string.CameraFace_Front);
			valueView.setText(cameraFaceText);
			if(cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}
		else if(type == 1) {

			titleView.setText(context.getString(R.string.L1_Menu_Flash));

			String flash = parameters.getFlashMode();
			if(flash != null) {
				String flashText = LabelFormatter.flashLabel(activity, flash);
				valueView.setText(flashText);

				if(flash.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO))
					valueView.setTextColor(Color.WHITE);
				else
					valueView.setTextColor(item.color);
			}
		}
		else if(type == 2) {

			titleView.setText(context.getString(R.string.L1_Menu_Scene));

			String sceneMode = parameters.getSceneMode();
			if(sceneMode != null) {
				String sceneModeText = LabelFormatter.sceneLabel(activity, sceneMode);
				valueView.setText(sceneModeText);

				if(sceneMode.equalsIgnoreCase(Camera.Parameters.SCENE_MODE_AUTO))
					valueView.setTextColor(Color.WHITE);
				else
					valueView.setTextColor(item.color);
			}
		}
		else if(type == 3) {

			titleView.setText(context.getString(R.string.L1_Menu_Exposure));

			int value = parameters.getExposureCompensation();
			float step = parameters.getExposureCompensationStep();
			// The compensation index times the step size gives the EV shown; for example, index 2
			// with step 0.5 gives 1.0. The value is white only when the formatted text is exactly
			// "0.0".
			String exposureCompensation = activity.formatSignedDecimal(value * step);
			if(exposureCompensation != null) {
				valueView.setText(exposureCompensation);

				if(exposureCompensation.equalsIgnoreCase("0.0"))
					valueView.setTextColor(Color.WHITE);
				else
					valueView.setTextColor(item.color);
			}
		}
		else if(type == 4) {

			titleView.setText(context.getString(R.string.L1_Menu_WhiteBalance));

			String value = parameters.getWhiteBalance();
			if(value != null) {
				String valueText = LabelFormatter.whiteBalanceLabel(activity, value);
				valueView.setText(valueText);

				// The literal "auto" is compared without case.
				if(value.equalsIgnoreCase("auto"))
					valueView.setTextColor(Color.WHITE);
				else
					valueView.setTextColor(item.color);
			}
		}
		else if(type == 5) {

			titleView.setText(context.getString(R.string.L1_Menu_ISO));

			// A value derived from the parameters is tried first. When it is null, the
			// controller's cached ISO string for the chosen camera is used, and an unrecognised
			// camera choice falls back to the back camera's value.
			String isoValue = activity.cameraController.formatParameters(parameters);
			if(isoValue == null) {
				int cameraFace = Integer.valueOf(activity.settings.cameraSettings.cameraChoice);
				if(cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK)
					isoValue = activity.cameraController.backIso;
				else if(cameraFace == Camera.CameraInfo.CAMERA_FACING_FRONT)
					isoValue = activity.cameraController.frontIso;
				else
					isoValue = activity.cameraController.backIso;
			}
			// The cached value can also be null; in that case the row keeps the value text and
			// colour it already had.
			if(isoValue != null) {
				valueView.setText(isoValue);

				if(isoValue.equalsIgnoreCase("auto"))
					valueView.setTextColor(Color.WHITE);
				else
					valueView.setTextColor(item.color);
			}
		}
		else if(type == 6) {

			titleView.setText(context.getString(R.string.L1_Menu_ColorEffect));

			String value = parameters.getColorEffect();
			if(value != null) {
				String valueText = LabelFormatter.colorEffectLabel(activity, value);
				valueView.setText(valueText);

				if(value.equalsIgnoreCase(Camera.Parameters.EFFECT_NONE))
					valueView.setTextColor(Color.WHITE);
				else
					valueView.setTextColor(item.color);
			}
		}
		else if(type == 7) {

			titleView.setText(context.getString(R.string.L1_Menu_FocusMode));

			String value = parameters.getFocusMode();
			if(value != null) {
				String valueText = LabelFormatter.focusModeLabel(activity, value);
				valueView.setText(valueText);

				if(value.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO))
					valueView.setTextColor(Color.WHITE);
				else
					valueView.setTextColor(item.color);
			}
		}
		else if(type == 8) {

			titleView.setText(context.getString(R.string.L1_Menu_Antibanding));

			String value = parameters.getAntibanding();
			if(value != null) {
				String valueText = LabelFormatter.antibandingLabel(activity, value);
				valueView.setText(valueText);

				if(value.equalsIgnoreCase("auto"))
					valueView.setTextColor(Color.WHITE);
				else
					valueView.setTextColor(item.color);
			}
		}
		else if(type == 9) {

			titleView.setText(context.getString(R.string.L1_Menu_PictureSize));

			Camera.Size size = parameters.getPictureSize();
			if(size != null) {
				// Height is written before width, so a 4000 by 3000 picture size appears as
				// "3000x4000".
				String pictureSize = String.valueOf(size.height) + "x" + String.valueOf(size.width);
				if (pictureSize != null) {
					valueView.setText(pictureSize);

					if (pictureSize.equalsIgnoreCase("auto"))
						valueView.setTextColor(Color.WHITE);
					else
						valueView.setTextColor(item.color);
				}
			}
		}

		else if(type == 11) {

			titleView.setText(context.getString(R.string.L1_Menu_PictureQuality));

			// Quality levels 0 to 3 map to Normal through Best. Level 0 is the default and is
			// shown in white; any other number shows empty text.
			int value = Integer.valueOf(activity.settings.cameraSettings.pictureQuality);
			String valueText = "";
			if(value == 0)
				valueText = context.getString(R.string.PictureQuality_Normal);
			else if(value == 1)
				valueText = context.getString(R.string.PictureQuality_Good);
			else if(value == 2)
				valueText = context.getString(R.string.PictureQuality_Better);
			else if(value == 3)
				valueText = context.getString(R.string.PictureQuality_Best);
			valueView.setText(valueText);

			if(value == 0)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}

		else if(type == 13) {

			titleView.setText(context.getString(R.string.L1_Menu_GpsUse));

			// For GPS use, level 1 (fine) is the default shown in white, unlike most items here,
			// whose default is 0.
			int value = Integer.valueOf(activity.settings.cameraSettings.gpsUse);
			String valueText = "";
			if(value == 0)
				valueText = context.getString(R.string.GpsUse_No);
			else if(value == 1)
				valueText = context.getString(R.string.GpsUse_Fine);
			else if(value == 2)
				valueText = context.getString(R.string.GpsUse_Coarse);
			valueView.setText(valueText);

			if(value == 1)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}

		else if(type == 14) {

			titleView.setText(context.getString(R.string.L1_Menu_GpsPictureSave));

			// Level 0 is the default, shown in white.
			int value = Integer.valueOf(activity.settings.cameraSettings.gpsPictureSave);
			String valueText = "";
			if(value == 0)
				valueText = context.getString(R.string.GpsPictureSave_Both);
			else if(value == 1)
				valueText = context.getString(R.string.GpsPictureSave_OneGps);
			else if(value == 2)
				valueText = context.getString(R.string.GpsPictureSave_OneOrg);
			valueView.setText(valueText);

			if(value == 0)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}

		else if(type == 16) {

			titleView.setText(context.getString(R.string.L1_Menu_MapType));
			titleView.setTypeface(null, Typeface.BOLD);

			int value = Integer.valueOf(activity.settings.cameraSettings.mapType);
			// The explicit 0 to 3 checks keep an out-of-range stored value from indexing past the
			// array; such a value shows empty text.
			String[] mapsType = activity.getResources().getStringArray(R.array.map_type_array);
			String valueText = "";
			if(value == 0)
				valueText = mapsType[0];
			else if(value == 1)
				valueText = mapsType[1];
			else if(value == 2)
				valueText = mapsType[2];
			else if(value == 3)
				valueText = mapsType[3];
			valueView.setText(valueText);

			if(value == 0)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}
		else if(type == 15) {

			titleView.setText(context.getString(R.string.L1_Menu_MapResolution));
			titleView.setTypeface(null, Typeface.BOLD);

			// Only 0 and 1 produce a label; any other value shows empty text in the item's colour.
			int value = Integer.valueOf(activity.settings.cameraSettings.mapResolution);
			String valueText = "";
			if(value == 0)
				valueText = "1X";
			else if(value == 1)
				valueText = "4X";
			valueView.setText(valueText);

			if(value == 0)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}
		else if(type == 17) {

			titleView.setText(context.getString(R.string.L1_Menu_MapZoomScale));

			// The zoom level is shown as its plain number. Level 15 is the default drawn in white.
			int value = Integer.valueOf(activity.settings.cameraSettings.mapZoomScale);
			String valueText = "";
			String mapZoom = String.valueOf(value);
			valueText = mapZoom;
			valueView.setText(valueText);

			if(value == 15)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}
		else if(type == 18) {

			titleView.setText(context.getString(R.string.L1_Menu_MapSize));

			// Sizes 0 to 2 map to Small, Middle and Large, and 0 is the default.
			int value = Integer.valueOf(activity.settings.cameraSettings.mapSize);
			String valueText = "";
			if(value == 0)
				valueText = context.getString(R.string.MapSize_Small);
			else if(value == 1)
				valueText = context.getString(R.string.MapSize_Middle);
			else if(value == 2)
				valueText = context.getString(R.string.MapSize_Large);
			valueView.setText(valueText);

			if(value == 0)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}

		else if(type == 19) {

			titleView.setText(context.getString(R.string.L1_Menu_PhotoViewer));

			// Choice 0, the internal viewer, is the default shown in white.
			int value = Integer.valueOf(activity.settings.cameraSettings.photoViewer);
			String valueText = "";
			if(value == 0)
				valueText = context.getString(R.string.PhotoViewer_Internal);
			else if(value == 1)
				valueText = context.getString(R.string.PhotoViewer_ExternalViewer);
			else if(value == 2)
				valueText = context.getString(R.string.PhotoViewer_ExternalEditor);
			else if(value == 3)
				valueText = context.getString(R.string.PhotoViewer_ALL);
			valueView.setText(valueText);

			if(value == 0)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}

		else if(type == 21) {

			titleView.setText(context.getString(R.string.L1_Menu_CountDownTimer));

			int value = Integer.valueOf(activity.settings.cameraSettings.countDownTimer);
			String valueText = "";
			if(value == 0) {
				valueText = context.getString(R.string.CountDownTimer_Off);
			}
			else {
				// Non-zero values outside 1 to 9 are shown as 9. For example, a stored 12 or -3
				// displays as 9 seconds, and because value itself is replaced, the colour check
				// below also sees 9.
				if(value < 0 || value > 9)
					value = 9;
				valueText = String.valueOf(value) + " " + context.getString(R.string.CountDownTimer_Sec);
			}

			valueView.setText(valueText);

			if(value == 0)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}

		else if(type == 22) {

			titleView.setText(context.getString(R.string.L1_Menu_WarningDialogEnable));

			// Value 1 (enabled) is the default, so a disabled setting is highlighted.
			int value = Integer.valueOf(activity.settings.cameraSettings.warningDialogEnable);
			String valueText = "";
			if(value == 0)
				valueText = context.getString(R.string.WarningDialogEnable_Disable);
			else if(value == 1)
				valueText = context.getString(R.string.WarningDialogEnable_Enable);
			valueView.setText(valueText);

			if(value == 1)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}

		else if(type == 20) {

			titleView.setText(context.getString(R.string.L1_Menu_SoundEnable));

			// As with the warning dialog, enabled (1) is the default shown in white.
			int value = Integer.valueOf(activity.settings.cameraSettings.soundEnable);
			String valueText = "";
			if(value == 0)
				valueText = context.getString(R.string.SoundEnable_Disable);
			else if(value == 1)
				valueText = context.getString(R.string.SoundEnable_Enable);
			valueView.setText(valueText);

			if(value == 1)
				valueView.setTextColor(Color.WHITE);
			else
				valueView.setTextColor(item.color);
		}
	}

	/**
	 * Caches one row's child views so they are looked up only once per inflated view. It is
	 * attached as the view's tag, and the click listener reads titleView from it.
	 */
	private class ItemHolder {

		LinearLayout row;
		TextView titleView;
		TextView valueView;
		ImageView colorView;
	}
}
