// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no served version provides with these
// classes. Only the members the app calls; ads never load.
package com.google.android.gms.ads;

/** Receives the outcome of an ad load. */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
