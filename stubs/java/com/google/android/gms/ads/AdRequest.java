// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: a request carries nothing, since no ad is ever served.
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
