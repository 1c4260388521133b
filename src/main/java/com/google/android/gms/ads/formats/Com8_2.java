/*
 * Declares a RelativeLayout subclass adding nothing beyond its Context constructor.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.RelativeLayout;

public class Com8_2 extends RelativeLayout {
    public Com8_2(Context context) {
        super(context);
    }
}
