// Stand-in for the ad SDK's AdListener (no ad service here): callbacks with no behaviour.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
