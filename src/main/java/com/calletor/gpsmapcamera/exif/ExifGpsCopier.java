package com.calletor.gpsmapcamera.exif;

/**
 * Carries the six GPS tag strings from one file to another. Call loadGps before saveGps, or every
 * value written is null.
 */
public class ExifGpsCopier
{
	private String latitude, latitudeRef, longitude, longitudeRef;
	private String altitude, altitudeRef;

	/**
	 * Returns false and prints the trace on any exception. Fields set before the failure keep
	 * their new values, so the held set may be mixed.
	 */
	public boolean loadGps(String sourcePath)
	{
		try
		{
			a.b.b.a_2 oldExif = new a.b.b.a_2(sourcePath);
			latitude = oldExif.a("GPSLatitude");
			latitudeRef = oldExif.a("GPSLatitudeRef");
			longitude = oldExif.a("GPSLongitude");
			longitudeRef = oldExif.a("GPSLongitudeRef");
			altitude = oldExif.a("GPSAltitude");
			altitudeRef = oldExif.a("GPSAltitudeRef");
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Writes the six held values unchanged, nulls included. Returns true only if nothing throws,
	 * up to and including c().
	 */
	public boolean saveGps(String targetPath)
	{
		try
		{
			a.b.b.a_2 newExif = new a.b.b.a_2(targetPath);
			newExif.a("GPSLatitude", latitude);
			newExif.a("GPSLatitudeRef", latitudeRef);
			newExif.a("GPSLongitude", longitude);
			newExif.a("GPSLongitudeRef", longitudeRef);
			newExif.a("GPSAltitude", altitude);
			newExif.a("GPSAltitudeRef", altitudeRef);
			newExif.c();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}	
	
	/**
	 * Tags missing from the source are skipped, so the target keeps its own value for them. Every
	 * copy runs before the single c() call.
	 */
	public static boolean copyExif(String inputPath, String outputPath)
	{
		try
		{
			a.b.b.a_2 oldExif = new a.b.b.a_2(inputPath);
			a.b.b.a_2 newExif = new a.b.b.a_2(outputPath);

			copyTag(oldExif, newExif, "Make");
			copyTag(oldExif, newExif, "Model");
			copyTag(oldExif, newExif, "Flash");
			copyTag(oldExif, newExif, "FocalLength");
			copyTag(oldExif, newExif, "FNumber");
			copyTag(oldExif, newExif, "ExposureTime");
			copyTag(oldExif, newExif, "WhiteBalance");
			copyTag(oldExif, newExif, "ISOSpeedRatings");
			copyTag(oldExif, newExif, "Orientation");
			copyTag(oldExif, newExif, "GPSLatitude");
			copyTag(oldExif, newExif, "GPSLatitudeRef");
			copyTag(oldExif, newExif, "GPSLongitude");
			copyTag(oldExif, newExif, "GPSLongitudeRef");
			copyTag(oldExif, newExif, "GPSAltitude");
			copyTag(oldExif, newExif, "GPSAltitudeRef");
			
			copyTag(oldExif, newExif, "ImageWidth");
			copyTag(oldExif, newExif, "ImageLength");
			
			copyTag(oldExif, newExif, "DateTime");

			copyTag(oldExif, newExif, "GPSProcessingMethod");
			copyTag(oldExif, newExif, "GPSDateStamp");
			copyTag(oldExif, newExif, "GPSTimeStamp");
			
			newExif.c();		
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the source value, or null when either side is null or the tag is absent. Null values
	 * are never written.
	 */
	static String copyTag(a.b.b.a_2 oldExif, a.b.b.a_2 newExif, String tag)
	{
		if (oldExif == null || newExif == null)
			return null;
		String res = oldExif.a(tag);
		if (res != null)
			newExif.a(tag, res);
		return res;
	}
}
