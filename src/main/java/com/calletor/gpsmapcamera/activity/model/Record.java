package com.calletor.gpsmapcamera.activity.model;

/**
 * Plain holder with no checks; id is a long and starts at 0.
 */
public class Record
{
	private String path;
	private String displayName;
	private long id;
	public void touch(String name) {}
	public String getDisplayName() {
		return displayName;
	}
	public long getId() {
		return id;
	}
	public String getPath() {
		return path;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setPath(String path) {
		this.path = path;
	}	
}
