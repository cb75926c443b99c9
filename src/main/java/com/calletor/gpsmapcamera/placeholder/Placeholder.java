package com.calletor.gpsmapcamera.placeholder;

/**
 * Class with no members. Nothing refers to it.
 */
public class Placeholder {
}
