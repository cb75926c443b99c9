// Stand-in for the AppBrain SDK entry point (AppBrain: init and the remote settings), under the
// obfuscated names AdManager calls. No server is reached: the settings answer each key's default.
package com.appbrain;

import android.content.Context;

public class g {
    private static final m settings = new m();

    /** Initialises the SDK. */
    public static void a(Context context) {
    }

    /** Returns the remote settings. */
    public static m a() {
        return settings;
    }
}
