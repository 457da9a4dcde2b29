/*
 * Stand-in for Google AdMob (com.google.android.gms.ads), which is not served here. No ad is ever
 * served: every load reports a failure to load and isLoaded() stays false.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
