// Stand-in for Google Play services AdMob: the ad request (AdRequest) and its builder (c.b_2), under
// the obfuscated names AdManager calls. It only carries the test device ids; no request is sent.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class c {
    /** The emulator's test device id. */
    public static String b = "emulator";

    final List<String> testDevices;

    c(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class b_2 {
        private final List<String> testDevices = new ArrayList<String>();

        public b_2() {
        }

        public b_2 b(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public c a() {
            return new c(new ArrayList<String>(testDevices));
        }
    }
}
