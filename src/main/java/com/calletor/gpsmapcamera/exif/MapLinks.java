/*
 * Reads a photo's EXIF GPS position and, when one exists, builds four map links from it: a geo URI
 * labelled with a string resource, a street-view URI, a maps search URL and a panorama URL.
 */
package com.calletor.gpsmapcamera.exif;

import android.content.Context;

import com.calletor.gpsmapcamera.R;

public class MapLinks 
{
	String searchUrl, streetViewUri, panoUrl, geoUri;
	
	public boolean buildLinks(Context context, String photoPath)
	{
		double latitude = 0;
		double longitude = 0;
		boolean hasGps = true;
		
		if (photoPath!=null)
		{
			ExifReader exifReader = new ExifReader(photoPath);
			ExifInfo exifInfo = exifReader.getInfo();
			android.support.media.ExifInterface exif = exifReader.getExif();
			boolean hasExif = (exif != null);
			exifReader.readGpsInfo();
			exifReader.parseCoordinates();
			GpsCoordinates coordinates = exifReader.getCoordinates();
			// An unreadable EXIF block or a missing latitude tag means no links. A latitude
			// present with its ref or longitude missing still yields 0,0.
			if (!hasExif || exifInfo.getGpsLatitude() == null || coordinates == null)
				hasGps = false;
			else {
				latitude = coordinates.latitude;
				longitude = coordinates.longitude;
			}		
		}
		else
			hasGps = false;
		
		if (hasGps)
		{
			// For example, 33.5 and -117.25 give "geo:33.5,-117.25?q=33.5,-117.25(label)".
			geoUri = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + context.getString(R.string.PhotoPosition) + ")";
			streetViewUri = "google.streetview:cbll=" + latitude+","+longitude;
			
			searchUrl = "https://www.google.com/maps/search/?api=1&query=" + latitude +"," + longitude;
			panoUrl = "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + latitude +"," + longitude;
		}
		// On false no link is rebuilt, so the getters return earlier values, or null on a fresh
		// instance.
		return hasGps;
	}

	public String getStreetViewUri() {
		return streetViewUri;
	}
	
	public String getSearchUrl() {
		return searchUrl;
	}
	
	public String getPanoUrl() {
		return panoUrl;
	}
	
	public String getGeoUri() {
		return geoUri;
	}
}
