// Stand-in for the AppBrain SDK entry point (AppBrain: init and the remote settings), as AdManager
// calls it. No server is reached: the settings answer each key's default.
package com.appbrain;

import android.content.Context;

public class AppBrain {
    private static final RemoteSettings settings = new RemoteSettings();

    /**
     * Empty here; the real AppBrain.init sets up the SDK.
     */
    public static void init(Context context) {
    }

    public static RemoteSettings getSettings() {
        return settings;
    }
}
