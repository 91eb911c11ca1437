/*
 * Stand-in for the Google Mobile Ads SDK: the served releases are either without LoadAdError or
 * not resolvable here, and an ad service is not rebuilt. Written from its callers; no ad ever loads.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus{no ad adapters}";
    }
}
