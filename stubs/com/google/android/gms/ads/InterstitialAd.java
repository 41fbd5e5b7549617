// Stand-in for Google Mobile Ads' InterstitialAd: never loads, so never shows an ad.

package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * Accepted and ignored.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Does nothing: no ad is ever loaded.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing: there is never an ad to show.
     */
    public void show() {
    }
}
