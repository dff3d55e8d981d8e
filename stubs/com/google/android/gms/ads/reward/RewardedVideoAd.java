// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: nothing loads one, so it is never loaded.
package com.google.android.gms.ads.reward;

public class RewardedVideoAd {

    public boolean isLoaded() {
        return false;
    }
}
