// Stand-in for the Google Mobile Ads interstitial, which can't be had here: no ad is ever
// loaded, so isLoaded() answers false and the screens close directly on Back and Save.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /**
     * Loads nothing; the library fetches an ad here.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
