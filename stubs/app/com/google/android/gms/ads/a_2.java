// Stand-in for Google Play services AdMob: the ad listener (AdListener), under the obfuscated name
// and member letters AdManager overrides. No ad is ever loaded here, so nothing calls these.
package com.google.android.gms.ads;

public abstract class a_2 {
    public a_2() {
    }

    public void a() {
    }

    public void a(int errorCode) {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }
}
