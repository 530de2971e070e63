package com.selrabex.systemappremover;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the one interstitial ad and the flags that keep it from showing more than once.
 */
public class AdManager {
    /**
     * Static, so the value lasts for the whole process; the tests set both flags to false before
     * each case.
     */
    public static boolean adsBlocked;
    public static boolean adsPaused;
    private static InterstitialAd interstitialAd;

    /**
     * Creates and loads the interstitial on the first call; later calls keep the same one.
     */
    public static void loadInterstitialAd(Context context) {
        if (interstitialAd == null) {
            // Uses the application context so the static field never holds an activity after that
            // activity is destroyed.
            interstitialAd = new InterstitialAd(context.getApplicationContext());
            interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Null until loadInterstitialAd has run once.
     */
    public static InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
}
