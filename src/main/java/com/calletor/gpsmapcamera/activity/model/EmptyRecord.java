/*
 * Declares a public class with no fields, methods or constructors.
 */
package com.calletor.gpsmapcamera.activity.model;

public class EmptyRecord
{
}
