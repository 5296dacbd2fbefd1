// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no served version provides with these
// classes. Only the members the app calls; ads never load.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The container a native ad's main image or video goes into. */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
