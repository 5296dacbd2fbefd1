// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no served version provides with these
// classes. Only the members the app calls; ads never load.
package com.google.android.gms.ads.nativead;

/** Options for native ad requests (the app sets none). */
public final class NativeAdOptions {
    NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
