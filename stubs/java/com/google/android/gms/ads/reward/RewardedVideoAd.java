/*
 * Stand-in for Google AdMob (com.google.android.gms.ads), which is not served here. No ad is ever
 * served: every load reports a failure to load and isLoaded() stays false.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    RewardedVideoAdListener getRewardedVideoAdListener();

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();
}
