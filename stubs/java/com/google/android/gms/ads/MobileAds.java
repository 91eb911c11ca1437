/*
 * Stand-in for the Google Mobile Ads SDK: the served releases are either without LoadAdError or
 * not resolvable here, and an ad service is not rebuilt. Written from its callers; no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
