// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no served version provides with these
// classes. Only the members the app calls; ads never load.
package com.google.android.gms.ads;

/** Why an ad did not load. */
public final class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
