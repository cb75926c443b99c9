// Stand-in for the AppBrain SDK ad id (AdId) with the one constant AdManager uses. That constant keeps
// its obfuscated name i: which real id it is is not known (EXIT fits its use).
package com.appbrain;

public class AdId {
    public static final AdId i = new AdId();

    private AdId() {
    }
}
