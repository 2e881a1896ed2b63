// Stand-in for the ad SDK's AdSize (no ad service here).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
