/*
 * Stand-in for the Google Mobile Ads SDK: the served releases are either without LoadAdError or
 * not resolvable here, and an ad service is not rebuilt. Written from its callers; no ad ever loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() { }

    public void onAdClosed() { }

    public void onAdFailedToLoad(LoadAdError error) { }

    public void onAdImpression() { }

    public void onAdLoaded() { }

    public void onAdOpened() { }
}
