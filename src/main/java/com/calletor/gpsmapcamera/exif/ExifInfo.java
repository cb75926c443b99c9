/*
 * Holds EXIF tag values as raw strings, each null until set; ExifReader fills it and
 * GpsCoordinates converts the GPS fields to numbers.
 */
package com.calletor.gpsmapcamera.exif;

public class ExifInfo
{
	private String make;
	private String model;
	private String flash;
	private String focalLength;
	private String fNumber;
    private String exposureTime;
	private String whiteBalance;
	private String isoSpeedRatings;
	private String orientation;
	/**
	 * Rational triple such as "33/1,10/1,28447/1042", which GpsCoordinates reads as degrees,
	 * minutes and seconds.
	 */
	private String gpsLatitude;
	/**
	 * GpsCoordinates treats "N" as positive and any other value as negating the latitude.
	 */
	private String gpsLatitudeRef;
	private String gpsLongitude;
	/**
	 * "E" gives a positive longitude in GpsCoordinates; any other value negates it.
	 */
	private String gpsLongitudeRef;
	/**
	 * Single rational "x/y", for example "1500/10" for 150.
	 */
	private String gpsAltitude;
	/**
	 * Integer string: "0" keeps the altitude positive, any other integer negates it, and a
	 * non-integer leaves it at 0.
	 */
	private String gpsAltitudeRef;
	
	/**
	 * Copied from the DateTime tag by readExifInfo() only; readGpsInfo() leaves it as it is.
	 */
	private String dateTime;
	
	public String getFNumber() {
		return fNumber;
	}
	public String getDateTime() {
		return dateTime;
	}
	public String getExposureTime() {
		return exposureTime;
	}
	public String getFlash() {
		return flash;
	}
	public String getFocalLength() {
		return focalLength;
	}
	public String getGpsAltitude() {
		return gpsAltitude;
	}
	public String getGpsAltitudeRef() {
		return gpsAltitudeRef;
	}
	public String getGpsLatitude() {
		return gpsLatitude;
	}
	public String getGpsLatitudeRef() {
		return gpsLatitudeRef;
	}
	public String getGpsLongitude() {
		return gpsLongitude;
	}
	public String getGpsLongitudeRef() {
		return gpsLongitudeRef;
	}
	public String getIsoSpeedRatings() {
		return isoSpeedRatings;
	}
	public String getMake() {
		return make;
	}
	public String getModel() {
		return model;
	}
	public String getOrientation() {
		return orientation;
	}
	public String getWhiteBalance() {
		return whiteBalance;
	}
	public void setFNumber(String fNumber) {
		this.fNumber = fNumber;
	}
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	public void setExposureTime(String exposureTime) {
		this.exposureTime = exposureTime;
	}
	public void setFlash(String flash) {
		this.flash = flash;
	}
	public void setFocalLength(String focalLength) {
		this.focalLength = focalLength;
	}
	/**
	 * readGpsInfo() and readExifInfo() both write the six GPS fields, overwriting earlier values.
	 */
	public void setGpsAltitude(String gpsAltitude) {
		this.gpsAltitude = gpsAltitude;
	}
	public void setGpsAltitudeRef(String gpsAltitudeRef) {
		this.gpsAltitudeRef = gpsAltitudeRef;
	}
	public void setGpsLatitude(String gpsLatitude) {
		this.gpsLatitude = gpsLatitude;
	}
	public void setGpsLatitudeRef(String gpsLatitudeRef) {
		this.gpsLatitudeRef = gpsLatitudeRef;
	}
	public void setGpsLongitude(String gpsLongitude) {
		this.gpsLongitude = gpsLongitude;
	}
	public void setGpsLongitudeRef(String gpsLongitudeRef) {
		this.gpsLongitudeRef = gpsLongitudeRef;
	}
	public void setIsoSpeedRatings(String isoSpeedRatings) {
		this.isoSpeedRatings = isoSpeedRatings;
	}
	public void setMake(String make) {
		this.make = make;
	}
	public void setModel(String model) {
		this.model = model;
	}
	/**
	 * The only field that ExifReader.readOrientation() writes.
	 */
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	public void setWhiteBalance(String whiteBalance) {
		this.whiteBalance = whiteBalance;
	}
}
