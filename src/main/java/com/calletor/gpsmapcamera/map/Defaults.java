/*
 * Constructing Defaults builds one 128 by 128 SizedBox and keeps no reference to it.
 */
package com.calletor.gpsmapcamera.map;

public final class Defaults {

        public Defaults() {
            new SizedBox(128.0, 128.0);
        }

        public final class SizedBox {
            public SizedBox(double width, double height) {

            }
        };

}
