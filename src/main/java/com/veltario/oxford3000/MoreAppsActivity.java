/*
 * Shows a screen of links to other apps and, when the user is not subscribed, has not turned ads
 * off and has a network, fills a placeholder with a Facebook Audience Network native ad. onCreate
 * sets up the toolbar and analytics, then loadAdsIfAllowed either starts requestNativeAd or hides
 * the ad spacing. The ad listener passes a loaded ad to displayNativeAd, which inflates the ad
 * layout and registers its views, and onDestroy releases that same ad. Each store button logs a
 * try_more_apps analytics event and opens a Play Store page, falling back to the web page when no
 * app handles market links.
 */
package com.veltario.oxford3000;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.UserData;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class MoreAppsActivity extends AppCompatActivity {

    /**
     * Tag for every log line from this screen and its ad listener.
     */
    private final String logTag = MoreAppsActivity.class.getSimpleName();

    /**
     * The ad most recently requested. onAdLoaded ignores any other ad, and onDestroy unregisters
     * and destroys this one. It stays null when ads are not allowed.
     */
    private NativeAd nativeAd;
    /**
     * Ad layout inflated on each displayNativeAd call and added to adContainer.
     */
    private LinearLayout adView;
    private LinearLayout adContainer;

    /**
     * Set in onCreate, before the user can tap anything, because every on-click method logs
     * through it.
     */
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_apps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.more_apps));

        // Init Analytics instance
        analytics = FirebaseAnalytics.getInstance(this);

        // Runs last so the layout, including card_space and native_ad_container, already exists
        // when the ad code looks up views.
        loadAdsIfAllowed();
    }

    private void loadAdsIfAllowed() {
        // An ad is requested only when all three hold: not subscribed, the no-ads option off, and
        // a network connected or connecting. If any one fails, the card space is hidden instead.
        if (!UserData.instance.isSubscribed(this)
                && !UserData.instance.isNoAdsEnabled(this) && isNetworkAvailable(this)) {
            loadNativeAd();
        } else {
            // hide ad placeholders
            Space cardSpace = (Space) findViewById(R.id.card_space);
            // GONE also takes the space out of the layout, so the list closes up where the ad
            // would have been.
            cardSpace.setVisibility(View.GONE);
        }
    }

    private void loadNativeAd() {
        // Request an ad
        requestNativeAd();
    }

    /**
     * Creates a new NativeAd for the first placement id and starts loading it. The result arrives
     * later on the listener, not in this method.
     */
    private void requestNativeAd() {
        // Instantiate a NativeAd object.
        nativeAd = new NativeAd(this, AdConfig.getPlacementIdOne());
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(logTag, "Native ad finished downloading all assets.");
            }

            // A load failure is only logged. The placeholder stays empty and nothing is retried.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(logTag, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (nativeAd == null || nativeAd != ad) {
                    // Drops callbacks for an ad that is no longer the current one, so only the
                    // latest request is ever shown.
                    return;
                }
                // Inflate Native Ad into Container
                displayNativeAd(nativeAd);
                Log.d(logTag, "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(logTag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(logTag, "Native ad impression logged!");
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    // Method to display native ad
    private void displayNativeAd(NativeAd nativeAd) {
        // Clears any earlier registration on this ad before the new layout is registered at the
        // end of this method.
        nativeAd.unregisterView();

        // Add the Ad view into the ad container.
        adContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate the Ad view.
        adView = (LinearLayout) inflater.inflate(R.layout.ad_facebook_400, adContainer, false);
        // Inflated with attachToRoot set to false and added here, so the layout joins the
        // container once per call.
        adContainer.addView(adView);

        LinearLayout choicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        // Index 0 puts the AdChoices control first in its container. choicesContainer is looked up
        // on the activity, not inside adView.
        choicesContainer.addView(adChoicesView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and the call-to-action button are clickable. The media and icon views are
        // passed so the SDK can fill them with the ad's image and icon.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }


    @Override
    protected void onDestroy() {
        // Releases the ad's hold on this screen's views and the ad itself.
        if (nativeAd != null) {
            nativeAd.unregisterView();
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    private static boolean isNetworkAvailable(Context context) {
        // Returns true when the active network is connected or still connecting. No active
        // network, as in airplane mode, gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public void onClickIelts(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme opens the Play Store app. The referrer is percent-encoded and decodes
        // to utm_source=more_apps_sharing&utm_medium=oxford3000.
        intent.setData(Uri.parse("market://details?id=com.example.ielts&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Doxford3000"));
        // Adding Analytics of which Apps are tried
        Bundle params = new Bundle();
        params.putString("app", "ielts");
        // The event is logged before the store opens, so the tap is counted even when the first
        // link cannot be opened.
        analytics.logEvent("try_more_apps", params);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // Used where nothing handles market links: the same store page over http, opened in a
            // browser.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.ielts&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Doxford3000"));
            startActivity(intent);
        }
    }

    /**
     * Same flow as onClickIelts. Only the package id in both links and the analytics app value
     * differ.
     */
    public void onClickToefl(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.toefl&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Doxford3000"));
        // Adding Analytics of which Apps are tried
        Bundle params = new Bundle();
        params.putString("app", "toefl");
        analytics.logEvent("try_more_apps", params);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.toefl&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Doxford3000"));
            startActivity(intent);
        }
    }

    /**
     * Same flow as onClickIelts, with the geoquiz package and the geo_quiz analytics value.
     */
    public void onClickGeoQuiz(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.geoquiz&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Doxford3000"));
        // Adding Analytics of which Apps are tried
        Bundle params = new Bundle();
        params.putString("app", "geo_quiz");
        analytics.logEvent("try_more_apps", params);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.geoquiz&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Doxford3000"));
            startActivity(intent);
        }
    }

    /**
     * Same flow as onClickIelts, with the easymath package and the easy_math analytics value.
     */
    public void onClickEasyMath(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.easymath&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Doxford3000"));
        // Adding Analytics of which Apps are tried
        Bundle params = new Bundle();
        params.putString("app", "easy_math");
        analytics.logEvent("try_more_apps", params);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.easymath&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Doxford3000"));
            startActivity(intent);
        }
    }
}
