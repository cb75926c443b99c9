package com.calletor.gpsmapcamera.activity.model;

/**
 * Plain holder with no checks; time is a long and starts at 0.
 */
public class Record
{
	private String title;
	private String path;
	private long time;
	public void touch(String name) {}
	public String getPath() {
		return path;
	}
	public long getTime() {
		return time;
	}
	public String getTitle() {
		return title;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setTitle(String title) {
		this.title = title;
	}	
}
