// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no served version provides with these
// classes. Only the members the app calls; ads never load.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** An ad request: the keywords the caller adds. */
public class AdRequest {
    private final List<String> keywords;

    AdRequest(Builder builder) {
        keywords = new ArrayList<>(builder.keywords);
    }

    public static class Builder {
        private final List<String> keywords = new ArrayList<>();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
