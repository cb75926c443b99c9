/*
 * Copies EXIF metadata between image files through the support-library ExifInterface. An instance
 * carries six GPS tags: loadGps() reads them from one file and saveGps() writes them to another.
 * loadGps() should succeed first, or the values written are null. The static copyExif() instead
 * copies a fixed list of camera, orientation, size, date and GPS tags in one pass through
 * copyTag().
 */
package com.calletor.gpsmapcamera.exif;

public class ExifGpsCopier
{
	/**
	 * Raw tag strings as ExifInterface returns them; each is null when the tag is absent or
	 * nothing was loaded.
	 */
	private String latitude, latitudeRef, longitude, longitudeRef;
	private String altitude, altitudeRef;

	/**
	 * Returns false and prints the stack trace if the file cannot be opened; the fields then keep
	 * their previous values.
	 */
	public boolean loadGps(String sourcePath)
	{
		try
		{
			android.support.media.ExifInterface oldExif = new android.support.media.ExifInterface(sourcePath);
			latitude = oldExif.getAttribute("GPSLatitude");
			latitudeRef = oldExif.getAttribute("GPSLatitudeRef");
			longitude = oldExif.getAttribute("GPSLongitude");
			longitudeRef = oldExif.getAttribute("GPSLongitudeRef");
			altitude = oldExif.getAttribute("GPSAltitude");
			altitudeRef = oldExif.getAttribute("GPSAltitudeRef");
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
	 * up to and including saveAttributes().
	 */
	public boolean saveGps(String targetPath)
	{
		try
		{
			android.support.media.ExifInterface newExif = new android.support.media.ExifInterface(targetPath);
			newExif.setAttribute("GPSLatitude", latitude);
			newExif.setAttribute("GPSLatitudeRef", latitudeRef);
			newExif.setAttribute("GPSLongitude", longitude);
			newExif.setAttribute("GPSLongitudeRef", longitudeRef);
			newExif.setAttribute("GPSAltitude", altitude);
			newExif.setAttribute("GPSAltitudeRef", altitudeRef);
			newExif.saveAttributes();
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
	 * copy runs before the single saveAttributes() call.
	 */
	public static boolean copyExif(String inputPath, String outputPath)
	{
		try
		{
			android.support.media.ExifInterface oldExif = new android.support.media.ExifInterface(inputPath);
			android.support.media.ExifInterface newExif = new android.support.media.ExifInterface(outputPath);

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
			
			// Nothing is written to the output file before this call, so an exception in an
			// earlier step leaves the file unchanged.
			newExif.saveAttributes();		
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the copied value, or null when either interface is null or the source lacks the tag;
	 * a null is never written to the target.
	 */
	static String copyTag(android.support.media.ExifInterface oldExif, android.support.media.ExifInterface newExif, String tag)
	{
		if (oldExif == null || newExif == null)
			return null;
		String res = oldExif.getAttribute(tag);
		if (res != null)
			newExif.setAttribute(tag, res);
		return res;
	}
}
