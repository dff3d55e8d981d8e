/*
 * Two static helpers for native ads: one picks a call-to-action background at random from three
 * drawables; the other copies the ad's headline, body and call-to-action text into fixed child ids
 * and hands the ad to its view.
 */
package com.veltario.oxford3000;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Fills the unified native ad layout (ad_unified_100) and picks its call-to-action background.
 */
class NativeAdBinder {

    static int getRandomButtonDrawable(Context context, int variant) {
        int[] drawables = new int[]{
                R.drawable.button_lesson_green,
                R.drawable.button_select_voc_red,
                R.drawable.button_start_new_test
        };
        // Math.random is in [0, 1), so the index is 0, 1 or 2; for example, 0.7 * 3 = 2.1 gives 2.
        return drawables[(int) (Math.random() * drawables.length)];
    }

    static void populateNativeAd(Context context, UnifiedNativeAd ad, UnifiedNativeAdView adView, int layoutRes, int buttonRes) {
        TextView headline = (TextView) adView.findViewById(R.id.ad_headline);
        TextView body = (TextView) adView.findViewById(R.id.ad_body);
        Button callToAction = (Button) adView.findViewById(R.id.ad_call_to_action);

        headline.setText(ad.getHeadline());
        body.setText(ad.getBody());
        callToAction.setText(ad.getCallToAction());
        callToAction.setBackgroundResource(buttonRes);

        // Called after the texts are set; it lets the ad view take over the ad's impressions and
        // clicks.
        adView.setNativeAd(ad);
    }
}
