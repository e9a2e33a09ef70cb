// Stand-in for Google's mobile ads SDK, which no registry here serves: it serves no ad. A loaded
// interstitial, once shown, closes at once, as a user who closes the ad would.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
