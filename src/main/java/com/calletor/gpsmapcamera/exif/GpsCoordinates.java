/*
 * Turns the raw GPS strings of an ExifInfo into signed decimal latitude, longitude and altitude,
 * each 0 when its tags are missing. Latitude and longitude are parsed together only when all four
 * of their strings exist.
 */
package com.calletor.gpsmapcamera.exif;

public class GpsCoordinates
{
	public Float latitude = 0f;
	public Float longitude = 0f;
	public Float altitude = 0f;
	/** Cleared once the altitude parses: PhotoInfoFragment shows altitude + "m" exactly then. */
	public Boolean valid = true;
	public String rawAltitude = null;

	public GpsCoordinates(ExifInfo info)
	{
//		EXIF values. Format is "x/y,x2/y2,x3/y3" ie
//		33/1,10/1,28447/1042
//		Latitude & Longitude
//		GPSAltitude rational value x/y
//		GPSAltitudeRef = 0   is a plus value.
//		Other GPSAltitudeRef values take GPSAltitude as a minus value.
		
		String gps_latitude = info.getGpsLatitude();
		String gps_latitude_ref =info.getGpsLatitudeRef();
		String gps_longitude = info.getGpsLongitude();
		String gps_longitude_ref =info.getGpsLongitudeRef();
		String gps_altitude = info.getGpsAltitude();
		String gps_altitude_ref =info.getGpsAltitudeRef();

		// Malformed coordinate strings throw from parseDms out of the constructor; only altitude
		// parsing is wrapped in a catch.
		if (gps_latitude != null && gps_latitude_ref != null && gps_longitude != null && gps_longitude_ref != null)
		{
			if(gps_latitude_ref.equals("N"))
				latitude = parseDms(gps_latitude);
			else
				latitude = 0 - parseDms(gps_latitude);
				
			if(gps_longitude_ref.equals("E"))
				longitude = parseDms(gps_longitude);
			else
				longitude = 0 - parseDms(gps_longitude);
		}

		if (gps_altitude != null  && gps_altitude_ref != null)
		{
			try
			{
				// A NumberFormatException here or in parseRational leaves altitude at 0 and valid
				// true.
				int ref = Integer.valueOf(gps_altitude_ref);
				if (ref == 0)
					altitude = parseRational(gps_altitude);
				else
					altitude = 0f - parseRational(gps_altitude);
				valid = false;
			} catch (NumberFormatException ex)
			{
				// unparsable altitude keeps its default
			}
		}
		else
			rawAltitude = gps_altitude;
	}
	
	private Float parseDms(String exif_value)
	{
		// For example, "33/1,10/1,28447/1042" gives 33 + 10/60 + (28447/1042)/3600 ≈ 33 + 0.16667
		// + 0.00758 ≈ 33.1742. A zero denominator yields infinity or NaN, not an exception.
		String[] dms = exif_value.split(",",3);

		String[] degs = dms[0].split("/",2);
		Double degNumerator = Double.valueOf(degs[0]);
		Double degDenominator = Double.valueOf(degs[1]);
		Double degrees = degNumerator / degDenominator;

		String[] mins = dms[1].split("/",2);
		Double minNumerator = Double.valueOf(mins[0]);
		Double minDenominator = Double.valueOf(mins[1]);
		Double minutes = minNumerator/ minDenominator;

		String[] secs = dms[2].split("/",2);
		Double secNumerator = Double.valueOf(secs[0]);
		Double secDenominator = Double.valueOf(secs[1]);
		Double seconds = secNumerator /secDenominator;

		return new Float(degrees + (minutes/60) + (seconds/3600));
	}
	
	private Float parseRational(String exif_value)
	{
		// "1500/10" gives 150.0; a string without a slash throws ArrayIndexOutOfBoundsException.
		String[] coord = exif_value.split("/",2);
		Float numerator = Float.valueOf(coord[0]);
		Float denominator = Float.valueOf(coord[1]);
		return numerator/ denominator;
	}
	
	@Override
	public String toString()
	{
		// Altitude is not included.
		return latitude+ ", " + longitude;
	}	
}
