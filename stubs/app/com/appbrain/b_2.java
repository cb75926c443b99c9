// Stand-in for the AppBrain SDK ad id (AdId) with the one constant AdManager uses.
package com.appbrain;

public class b_2 {
    public static final b_2 i = new b_2();

    private b_2() {
    }
}
