/*
 * Plain holder for a width, a height and a padding defaulting to zero.
 */
package com.calletor.gpsmapcamera.util;

public class Dimensions {
	int	width;
	int	height;
	int padding = 0;
}
