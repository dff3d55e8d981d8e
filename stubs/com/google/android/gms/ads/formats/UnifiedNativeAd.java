// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd: an ad with placeholder texts.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public String getHeadline() {
        return "Sample app";
    }

    public String getBody() {
        return "Placeholder ad text.";
    }

    public String getCallToAction() {
        return "Install";
    }
}
