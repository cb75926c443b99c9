/*
 * Holds a mutable index starting at 0 and a flag starting false.
 */
package com.calletor.gpsmapcamera.activity.model;

public class ValueHolder
{
	public Integer currentIndex = 0;
	public Boolean selectionMode = false;
}
