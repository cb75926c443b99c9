/*
 * Shows the metadata of one image file as text rows: onCreateView inflates the layout and looks up
 * each row's TextView, and showPhoto later fills them. showPhoto first puts a dash in every row.
 * For jpg/jpeg paths with readable Exif, it then fills the camera, GPS and capture-time rows
 * through an ExifReader. For any non-null path, it fills folder, name, size, pixel dimensions and
 * modification time from the path and the File. The show methods overwrite a row only when they
 * have a value, so unknown fields stay as dashes, and none may run before onCreateView has
 * assigned the views.
 */
package com.calletor.gpsmapcamera.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.exif.ExifInfo;
import com.calletor.gpsmapcamera.exif.ExifReader;
import com.calletor.gpsmapcamera.exif.GpsCoordinates;
import com.calletor.gpsmapcamera.exif.LatLng2;
import com.calletor.gpsmapcamera.math.RoundingUtils;

import java.io.File;
import java.util.Date;

public class PhotoInfoFragment extends Fragment {

	/**
	 * Row views are assigned in onCreateView and stay null until then.
	 */
	TextView         makeView;
	TextView         modelView;
	TextView         flashView;
	TextView         focalLengthView;
	TextView         apertureView;
	TextView         exposureTimeView;
	TextView         whiteBalanceView;
	TextView         isoView;
	TextView         orientationView;
	TextView         latitudeView;
	TextView         longitudeView;
	TextView         altitudeView;
	TextView         folderNameView;
	TextView         fileNameView;
	TextView         fileSizeView;
	TextView         imageWidthView;
	TextView         imageHeightView;
	TextView         modifiedTimeView;
	TextView         captureTimeView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_photo_info, container, false);

		makeView = (TextView) view.findViewById(R.id.tv_content2_info_Make);
		modelView = (TextView) view.findViewById(R.id.tv_content2_info_Model);
		flashView = (TextView) view.findViewById(R.id.tv_content2_info_Flash);
		focalLengthView = (TextView) view.findViewById(R.id.tv_content2_info_FocalLength);
		apertureView = (TextView) view.findViewById(R.id.tv_content2_info_Aperture);
		exposureTimeView = (TextView) view.findViewById(R.id.tv_content2_info_ExposureTime);
		whiteBalanceView = (TextView) view.findViewById(R.id.tv_content2_info_WhiteBalance);
		isoView = (TextView) view.findViewById(R.id.tv_content2_info_ISO);
		orientationView = (TextView) view.findViewById(R.id.tv_content2_info_Orientation);
		latitudeView = (TextView) view.findViewById(R.id.tv_content2_info_Latitude);
		longitudeView = (TextView) view.findViewById(R.id.tv_content2_info_Longitude);
		altitudeView = (TextView) view.findViewById(R.id.tv_content2_info_Altitude);
		folderNameView = (TextView) view.findViewById(R.id.tv_content2_info_FolderName);
		fileNameView = (TextView) view.findViewById(R.id.tv_content2_info_FileName);
		fileSizeView = (TextView) view.findViewById(R.id.tv_content2_info_FileSize);
		imageWidthView = (TextView) view.findViewById(R.id.tv_content2_info_ImageWidth);
		imageHeightView = (TextView) view.findViewById(R.id.tv_content2_info_ImageHeight);
		modifiedTimeView = (TextView) view.findViewById(R.id.tv_content2_info_FileModifiedTime);
		captureTimeView = (TextView) view.findViewById(R.id.tv_content2_info_ImageCaptureTime);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity();
	}

	/**
	 * A null path only clears the rows; any other path is cleared first, so values from the
	 * previously shown photo never remain.
	 */
	public void showPhoto(String imageFilePath) {
		if (imageFilePath == null) {
			resetViews();
			return;
		}
		resetViews();

		// Exif rows are filled only when the extension is jpg or jpeg and the reader yields
		// non-null Exif data; otherwise those rows keep their dash.
		boolean isJpeg = isJpeg(imageFilePath);
		ExifReader reader = new ExifReader(imageFilePath);
		boolean hasExif = reader.getExif() != null;
		if (isJpeg && hasExif) {
			ExifInfo info = reader.getInfo();
			// The display calls come after readExifInfo, so they run on the reader after it has
			// read the Exif info.
			reader.readExifInfo();
			showExifInfo(info);
			showGpsInfo(reader, info);
			showCaptureTime(info);
		}

		// Folder, name, size, dimensions and modified time are filled whether or not the file had
		// Exif data.
		showFolderAndName(imageFilePath);

		File file = new File(imageFilePath);

		showFileInfo(imageFilePath, file);
		showModifiedTime(file);
	}

	/**
	 * "/sdcard/DCIM/a.jpg" gives folder "/sdcard/DCIM" and name "a.jpg".
	 */
	void showFolderAndName(String imagePath) {
		int slash = imagePath.lastIndexOf('/');
		folderNameView.setText(imagePath.substring(0, slash));
		fileNameView.setText(imagePath.substring(slash+1));
	}

	/**
	 * Every row gets "-", so fields absent from the next photo show a dash instead of stale text.
	 */
	void resetViews() {
		makeView.setText("-");
		modelView.setText("-");
		flashView.setText("-");
		focalLengthView.setText("-");
		apertureView.setText("-");
		exposureTimeView.setText("-");
		whiteBalanceView.setText("-");
		isoView.setText("-");
		orientationView.setText("-");
		latitudeView.setText("-");
		longitudeView.setText("-");
		altitudeView.setText("-");
		folderNameView.setText("-");
		fileNameView.setText("-");
		fileSizeView.setText("-");
		imageWidthView.setText("-");
		imageHeightView.setText("-");
		modifiedTimeView.setText("-");
		captureTimeView.setText("-");
	}

	/**
	 * The extension is everything after the last dot, compared case-insensitively, so "IMG.JPEG"
	 * is true; a path with no dot is compared as a whole.
	 */
	boolean isJpeg(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1);
		return ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg");
	}

	/**
	 * The Exif date string is shown as stored, with no parsing or reformatting.
	 */
	void showCaptureTime(ExifInfo info) {
		String dateTime = info.getDateTime();
		if (dateTime != null) {
			captureTimeView.setText(dateTime);
		}
	}

	/**
	 * Each field is read from ExifInfo as a string and overwrites its row only when it is
	 * non-null, often after conversion to a label or a unit.
	 */
	void showExifInfo(ExifInfo info) {
		String make = info.getMake();
		if (make != null) {
			makeView.setText(make);
		}
		String model = info.getModel();
		if (model != null) {
			modelView.setText(model);
		}
		String flash = info.getFlash();
		if (flash != null) {
			// Text that is not an integer leaves fl at 0, so it gets the FlashTag_0000 label; a
			// number not in the chain below leaves the dash.
			int fl = 0;
			try {
				fl = Integer.valueOf(flash);
			} catch (NumberFormatException nfe) {
			}
			// Each decimal flash value maps to the resource whose suffix is the same value in hex,
			// e.g. 13 to FlashTag_000D and 89 to FlashTag_0059.
			if (fl == 0)
				flashView.setText(getString(R.string.FlashTag_0000));
			else if (fl == 1)
				flashView.setText(getString(R.string.FlashTag_0001));
			else if (fl == 5)
				flashView.setText(getString(R.string.FlashTag_0005));
			else if (fl == 7)
				flashView.setText(getString(R.string.FlashTag_0007));
			else if (fl == 9)
				flashView.setText(getString(R.string.FlashTag_0009));
			else if (fl == 13)
				flashView.setText(getString(R.string.FlashTag_000D));
			else if (fl == 15)
				flashView.setText(getString(R.string.FlashTag_000F));
			else if (fl == 16)
				flashView.setText(getString(R.string.FlashTag_0010));
			else if (fl == 24)
				flashView.setText(getString(R.string.FlashTag_0018));
			else if (fl == 25)
				flashView.setText(getString(R.string.FlashTag_0019));
			else if (fl == 29)
				flashView.setText(getString(R.string.FlashTag_001D));
			else if (fl == 31)
				flashView.setText(getString(R.string.FlashTag_001F));
			else if (fl == 32)
				flashView.setText(getString(R.string.FlashTag_0020));
			else if (fl == 65)
				flashView.setText(getString(R.string.FlashTag_0041));
			else if (fl == 69)
				flashView.setText(getString(R.string.FlashTag_0045));
			else if (fl == 71)
				flashView.setText(getString(R.string.FlashTag_0047));
			else if (fl == 73)
				flashView.setText(getString(R.string.FlashTag_0049));
			else if (fl == 77)
				flashView.setText(getString(R.string.FlashTag_004D));
			else if (fl == 79)
				flashView.setText(getString(R.string.FlashTag_004F));
			else if (fl == 89)
				flashView.setText(getString(R.string.FlashTag_0059));
			else if (fl == 93)
				flashView.setText(getString(R.string.FlashTag_005D));
			else if (fl == 95)
				flashView.setText(getString(R.string.FlashTag_005F));
		}
		String focalLength = info.getFocalLength();
		if (focalLength != null) {
			try {
				// The value is a numerator/denominator string: "350/100" becomes 3.5 and is shown
				// as "3.5 mm". A non-numeric part leaves the dash.
				String[] split = focalLength.split("/", 2);
				Float numerator = Float.valueOf(split[0]);
				Float denominator = Float.valueOf(split[1]);
				focalLength = String.valueOf(numerator / denominator);
				focalLengthView.setText(focalLength + " mm");
			} catch (NumberFormatException nfe) {
			}
		}
		String aperture = info.getFNumber();
		if (aperture != null) {
			apertureView.setText(aperture);
		}
		String exposureTime = info.getExposureTime();
		if (exposureTime != null) { //比如说，如果是 0.008 秒，则是 1/125 秒
			// The raw seconds are shown first, and the bands below replace them with the raw value
			// plus a fraction form.
			exposureTimeView.setText(exposureTime + " sec");
			try {
				Float exposureSeconds = Float.parseFloat(exposureTime);
				// Up to 0.01 s the form is 1/x, so 0.008 gives 1/125; up to 0.1 s it is 10/x, so
				// 0.05 gives 10/200; up to 1 s it is 100/x, so 0.5 gives 100/200. Zero, negative
				// values and values over 1 s keep only the raw text.
				if (exposureSeconds > 0 && exposureSeconds <= 0.01) {
					int denominator = Math.round(1f/exposureSeconds);
					exposureTimeView.setText(exposureTime + "  or  1/" + String.valueOf(denominator) + " sec");
				} else if (exposureSeconds > 0.01 && exposureSeconds <= 0.1) {
					int denominator = Math.round(10f/exposureSeconds);
					exposureTimeView.setText(exposureTime + "  or  10/" + String.valueOf(denominator) + " sec");
				} else if (exposureSeconds > 0.1 && exposureSeconds <= 1) {
					int denominator = Math.round(100f/exposureSeconds);
					exposureTimeView.setText(exposureTime + "  or  100/" + String.valueOf(denominator) + " sec");
				}
			} catch (NumberFormatException nfe) {
			}
		}
		String whitebalance = info.getWhiteBalance();
		if (whitebalance != null) {
			int w = Integer.valueOf(whitebalance);
			// 0 shows the auto label, 1 the manual label, and any other number the Reserved label.
			if (w == 0)
				whiteBalanceView.setText(getString(R.string.AutoWhiteBalance));
			else if (w == 1)
				whiteBalanceView.setText(getString(R.string.ManualWhiteBalance));
			else
				whiteBalanceView.setText(getString(R.string.Reserved));
		}
		String iso = info.getIsoSpeedRatings();
		if (iso != null) {
			isoView.setText(iso);
		}
		String orientation = info.getOrientation();
		if (orientation != null) {
			int ori = Integer.valueOf(orientation);
			// Values 1 to 8 are shown as the Exif pair of sides for the image's first row and
			// first column, e.g. 6 becomes "Right, Top (6)"; any other value leaves the dash.
			if (ori == 1)
				orientationView.setText(getString(R.string.Top) + ", " + getString(R.string.Left) + " (" + orientation + ")");
			else if (ori == 2)
				orientationView.setText(getString(R.string.Top) + ", " + getString(R.string.Right) + " (" + orientation + ")");
			else if (ori == 3)
				orientationView.setText(getString(R.string.Bottom) + ", " + getString(R.string.Right) + " (" + orientation + ")");
			else if (ori == 4)
				orientationView.setText(getString(R.string.Bottom) + ", " + getString(R.string.Left) + " (" + orientation + ")");
			else if (ori == 5)
				orientationView.setText(getString(R.string.Left) + ", " + getString(R.string.Top) + " (" + orientation + ")");
			else if (ori == 6)
				orientationView.setText(getString(R.string.Right) + ", " + getString(R.string.Top) + " (" + orientation + ")");
			else if (ori == 7)
				orientationView.setText(getString(R.string.Right) + ", " + getString(R.string.Bottom) + " (" + orientation + ")");
			else if (ori == 8)
				orientationView.setText(getString(R.string.Left) + ", " + getString(R.string.Bottom) + " (" + orientation + ")");
		}
	}

	/**
	 * GPS rows are filled only when a latitude string exists. The coordinates pass through float
	 * in LatLng2 and are then rounded to six decimal places for display.
	 */
	void showGpsInfo(ExifReader reader, ExifInfo info) {
		String lat = info.getGpsLatitude();
		if (lat != null) {
			reader.parseCoordinates();
			GpsCoordinates coords = reader.getCoordinates();
			LatLng2 latlng = new LatLng2(coords.latitude.floatValue(), coords.longitude.floatValue());
			lat = String.valueOf(RoundingUtils.round(latlng.latitude, 6));
			double fLat = Double.valueOf(lat);
			// The sign only picks the hemisphere letter; the degree, minute and second split works
			// on the magnitude.
			boolean isSouth;
			if (fLat < 0) {
				isSouth = true;
				fLat = -fLat;
			} else isSouth = false;

			// 37.7749 gives degree 37 and minute 0.7749*60 = 46.494, so m is 46 and s is 0.494*60
			// = 29.64 truncated to 29, shown as 37°46′29″ N; each part is truncated, not rounded.
			double minute = fLat % 1 * 60;
			int degree = (int) fLat;
			int m = (int) minute;
			int s = (int) (minute % 1 * 60);
			String dms = isSouth ? String.format("%d°%d′%d″ S", degree, m, s) :
					String.format("%d°%d′%d″ N", degree, m, s);
			latitudeView.setText(lat+ "   or\n" + dms);

			String lng = String.valueOf(RoundingUtils.round(latlng.longitude, 6));
			double fLng = Double.valueOf(lng);
			boolean isWest;
			// The same steps apply to longitude: -122.4194 sets isWest and shows 122°25′9″ W.
			if (fLng < 0) {
				isWest = true;
				fLng = -fLng;
			} else isWest = false;
			minute = fLng % 1 * 60;
			degree = (int) fLng;
			m = (int) minute;
			s = (int) (minute % 1 * 60);
			dms = isWest ? String.format("%d°%d′%d″ W", degree, m, s) :
					String.format("%d°%d′%d″ E", degree, m, s);
			longitudeView.setText(lng+ "   or\n" + dms);

			// show altitude
			if (coords.valid) {
				// Valid coordinates show the raw altitude text unchanged when present; invalid
				// ones take the else branch and show the numeric altitude with an "m" suffix.
				if (coords.rawAltitude != null)
					altitudeView.setText(coords.rawAltitude);
			} else {
				altitudeView.setText(coords.altitude + "m");
			}
		}
	}

	void showFileInfo(String imageFilePath, File file) {
		// Sizes over 1024 bytes are shown in whole kilobytes, truncated, so 2500 bytes is "2 KB";
		// 1024 or less is shown in bytes, and a missing file has length 0.
		long size = file.length();
		if (size > 1024) {
			fileSizeView.setText(String.format("%d KB", size/1024));
		} else {
			fileSizeView.setText(String.format("%d Bytes", size));
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeFile read only the dimensions without allocating pixels;
		// on failure outWidth and outHeight are -1, so the dashes stay.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, opts);
		if (opts.outWidth >= 0) {
			imageWidthView.setText(String.valueOf(opts.outWidth) + " " + getString(R.string.Pixels));
		}
		if (opts.outHeight >= 0) {
			imageHeightView.setText(String.valueOf(opts.outHeight) + " " + getString(R.string.Pixels));
		}
	}

	void showModifiedTime(File file) {
		// lastModified returns 0 for a missing file, which shows as the epoch start in local time.
		Date date = new Date(file.lastModified());
		modifiedTimeView.setText(date.toLocaleString());
	}
}
