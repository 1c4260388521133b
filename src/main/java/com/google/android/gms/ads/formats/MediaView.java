/*
 * Holds media content and an image scale type until their delegates attach, then forwards them.
 * Each setter records its value and raises a flag, and passes the value on at once if the delegate
 * already exists. The synchronized attach methods replay any recorded value to a newly attached
 * delegate. So whichever comes first, set or attach, the delegate ends up with the latest value.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.internal.ads.class_;
import com.google.android.gms.internal.ads.if_;

public class MediaView extends FrameLayout {
    /**
     * The flag, not a null check, decides the replay, so content explicitly set to null is still
     * forwarded.
     */
    private boolean ԁ;
    private boolean Ҽ;
    private UnifiedNativeAd.MediaContent ຜ;
    private if_ ڈ;
    private ImageView.ScaleType ट;
    private class_ โ;

    public MediaView(Context context) {
        super(context);
    }

    public void setMediaContent(UnifiedNativeAd.MediaContent mediaContent) {
        this.ԁ = true;
        this.ຜ = mediaContent;
        if_ delegate = this.ڈ;
        if(delegate != null) {
            delegate.ຜ(mediaContent);
        }
    }

    // A value set before the delegate is attached is handed over here.
    protected final synchronized void ຜ(if_ delegate) {
        this.ڈ = delegate;
        if(this.ԁ) {
            delegate.ຜ(this.ຜ);
        }
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.Ҽ = true;
        this.ट = scaleType;
        class_ delegate = this.โ;
        if(delegate != null) {
            delegate.ຜ(scaleType);
        }
    }

    protected final synchronized void ຜ(class_ delegate) {
        this.โ = delegate;
        if(this.Ҽ) {
            delegate.ຜ(this.ट);
        }
    }
}
