/*
 * Plain record of a path, title, timestamp and enabled flag.
 */
package com.calletor.gpsmapcamera.util;

public class FileEntry {
	public boolean enabled;
	public String path;
	public String title;  
	public long timestamp;
}
