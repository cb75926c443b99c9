package com.calletor.gpsmapcamera.placeholder;

/**
 * Class with no members. Nothing in the shown files refers to it.
 */
public class Placeholder {
}
