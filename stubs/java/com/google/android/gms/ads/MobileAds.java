// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: starting it needs nothing, as no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        // Nothing to start: there is no ad network to reach.
    }
}
