package com.calletor.gpsmapcamera.exif;

import java.io.IOException;

public class ExifReader
{
	/**
	 * Stays null when the constructor fails. Every read method then returns without touching info.
	 */
	private a.b.b.a_2 exif;
	/**
	 * One shared instance: getInfo returns it live, and each later read overwrites its fields.
	 */
	private final ExifInfo info = new ExifInfo();
	private GpsCoordinates coordinates;
	
	/**
	 * Only IOException is caught. A failure is printed, not thrown, so callers check getExif() for
	 * null.
	 */
	public ExifReader(String filename)
	{
		try
		{
			exif = new a.b.b.a_2(filename);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Works from info, not from exif directly, so readGpsInfo or readExifInfo must run first.
	 * Otherwise every GPS field is null and the result stays at 0, 0. Until this runs, coordinates
	 * is null.
	 */
	public void parseCoordinates()
	{
		if (exif == null)
			return;
		coordinates = new GpsCoordinates(info);
	}
	
	public void readExifInfo()
	{
		if (exif == null)
			return;		
		
		info.setMake(exif.a("Make"));
		info.setModel(exif.a("Model"));
		info.setFlash(exif.a("Flash"));
		info.setFocalLength(exif.a("FocalLength"));
		info.setFNumber(exif.a("FNumber"));
		info.setExposureTime(exif.a("ExposureTime"));
		info.setWhiteBalance(exif.a("WhiteBalance"));
		info.setIsoSpeedRatings(exif.a("ISOSpeedRatings"));
		info.setOrientation(exif.a("Orientation"));
		
		info.setGpsLatitude(exif.a("GPSLatitude"));
		info.setGpsLatitudeRef(exif.a("GPSLatitudeRef"));
		info.setGpsLongitude(exif.a("GPSLongitude"));
		info.setGpsLongitudeRef(exif.a("GPSLongitudeRef"));
		info.setGpsAltitude(exif.a("GPSAltitude"));
		info.setGpsAltitudeRef(exif.a("GPSAltitudeRef"));
		
		info.setDateTime(exif.a("DateTime"));
	}
	
	public void readGpsInfo()
	{
		if (exif == null)
			return;

		info.setGpsLatitude(exif.a("GPSLatitude"));
		info.setGpsLatitudeRef(exif.a("GPSLatitudeRef"));
		info.setGpsLongitude(exif.a("GPSLongitude"));
		info.setGpsLongitudeRef(exif.a("GPSLongitudeRef"));
		info.setGpsAltitude(exif.a("GPSAltitude"));
		info.setGpsAltitudeRef(exif.a("GPSAltitudeRef"));		
	}
	
	public void readOrientation()
	{
		if (exif == null)
			return;
		info.setOrientation(exif.a("Orientation"));
	}

	public ExifInfo getInfo() {
		return info;
	}

	public a.b.b.a_2 getExif() {
		return exif;
	}

	public GpsCoordinates getCoordinates() {
		return coordinates;
	}
}
