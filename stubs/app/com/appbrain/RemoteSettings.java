// Stand-in for the AppBrain SDK remote settings (RemoteSettings). Nothing is fetched, so every key
// answers the default the caller gives.
package com.appbrain;

public class RemoteSettings {
    RemoteSettings() {
    }

    /** Returns the setting for key, or defaultValue when it is not set. */
    public String get(String key, String defaultValue) {
        return defaultValue;
    }
}
