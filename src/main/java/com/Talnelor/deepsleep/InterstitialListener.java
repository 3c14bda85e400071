/*
 * Reacts to an interstitial ad's life cycle. On open it counts the ad and mutes the stream through
 * the activity. On close it restores the volume and requests the next ad with the personalization
 * given here.
 */
package com.Talnelor.deepsleep;

import com.google.android.gms.ads.AdListener;

/**
 * Lowers the music stream while an interstitial is open, then restores it and loads the next one
 * with the same personalization.
 */
public class InterstitialListener extends AdListener {

    private final MainActivity activity;
    private final boolean allowPersonalizedAds;

    public InterstitialListener(MainActivity activity, boolean allowPersonalizedAds) {
        this.activity = activity;
        this.allowPersonalizedAds = allowPersonalizedAds;
    }

    @Override
    public void onAdOpened() {
        activity.interstitialCount++;
        activity.muteStream(activity);
    }

    @Override
    public void onAdClosed() {
        activity.restoreVolume(activity);
        activity.requestInterstitialAd(allowPersonalizedAds);
    }
}
