/*
 * Opens one image's EXIF data in the constructor and copies chosen tags into a single ExifInfo
 * owned by the reader. If opening fails, exif stays null and every read and parse method returns
 * without effect. parseCoordinates() converts whatever GPS fields the info holds at that moment,
 * so call readGpsInfo() or readExifInfo() first; otherwise the coordinates stay at 0.
 */
package com.calletor.gpsmapcamera.exif;

import java.io.IOException;

public class ExifReader
{
	private android.support.media.ExifInterface exif;
	private final ExifInfo info = new ExifInfo();
	private GpsCoordinates coordinates;
	
	public ExifReader(String filename)
	{
		try
		{
			exif = new android.support.media.ExifInterface(filename);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void parseCoordinates()
	{
		if (exif == null)
			return;
		// Replaces any earlier result; getCoordinates() returns null until this runs with an open
		// file.
		coordinates = new GpsCoordinates(info);
	}
	
	public void readExifInfo()
	{
		if (exif == null)
			return;		
		
		info.setMake(exif.getAttribute("Make"));
		info.setModel(exif.getAttribute("Model"));
		info.setFlash(exif.getAttribute("Flash"));
		info.setFocalLength(exif.getAttribute("FocalLength"));
		info.setFNumber(exif.getAttribute("FNumber"));
		info.setExposureTime(exif.getAttribute("ExposureTime"));
		info.setWhiteBalance(exif.getAttribute("WhiteBalance"));
		info.setIsoSpeedRatings(exif.getAttribute("ISOSpeedRatings"));
		info.setOrientation(exif.getAttribute("Orientation"));
		
		info.setGpsLatitude(exif.getAttribute("GPSLatitude"));
		info.setGpsLatitudeRef(exif.getAttribute("GPSLatitudeRef"));
		info.setGpsLongitude(exif.getAttribute("GPSLongitude"));
		info.setGpsLongitudeRef(exif.getAttribute("GPSLongitudeRef"));
		info.setGpsAltitude(exif.getAttribute("GPSAltitude"));
		info.setGpsAltitudeRef(exif.getAttribute("GPSAltitudeRef"));
		
		info.setDateTime(exif.getAttribute("DateTime"));
	}
	
	/**
	 * Refreshes only the six GPS fields and leaves the others as they were.
	 */
	public void readGpsInfo()
	{
		if (exif == null)
			return;

		info.setGpsLatitude(exif.getAttribute("GPSLatitude"));
		info.setGpsLatitudeRef(exif.getAttribute("GPSLatitudeRef"));
		info.setGpsLongitude(exif.getAttribute("GPSLongitude"));
		info.setGpsLongitudeRef(exif.getAttribute("GPSLongitudeRef"));
		info.setGpsAltitude(exif.getAttribute("GPSAltitude"));
		info.setGpsAltitudeRef(exif.getAttribute("GPSAltitudeRef"));		
	}
	
	public void readOrientation()
	{
		if (exif == null)
			return;
		info.setOrientation(exif.getAttribute("Orientation"));
	}

	/**
	 * Returns the same live object each time, so later reads change what callers already hold.
	 */
	public ExifInfo getInfo() {
		return info;
	}

	public android.support.media.ExifInterface getExif() {
		return exif;
	}

	public GpsCoordinates getCoordinates() {
		return coordinates;
	}
}
