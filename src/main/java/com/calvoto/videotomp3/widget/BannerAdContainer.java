/*
 * A FrameLayout that hosts a single banner ad view. The ad view is created by a runnable posted in
 * the constructor, and its size comes from the adSizeType XML attribute. loadAd can be called
 * right away: while the ad view doesn't exist yet, it reposts itself until it does. Then it sets
 * the unit id and listener and loads a request built by AdHelper. pauseAd, resumeAd and destroyAd
 * forward to the ad view and do nothing until it exists.
 */
package com.calvoto.videotomp3.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calvoto.videotomp3.helper.AdHelper;
import com.calvoto.videotomp3audioconverter.R;

public class BannerAdContainer extends FrameLayout {

    /**
     * Only 2 selects a fixed 320x50 banner. Any other value, including the default 1, gives a
     * smart banner.
     */
    private int adSizeType = 1;
    private AdView adView;
    private boolean adLoading = false;

    public BannerAdContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private AdSize chooseAdSize(Context ctx) {
        if (adSizeType == 2) {
            return new AdSize(320, 50);
        }
        return AdSize.SMART_BANNER;
    }

    public AdView getAd() {
        return adView;
    }

    public void loadAd(final String adUnitId, final AdListener listener) {
        // The cast needs the container to be inflated with an Activity context, otherwise it
        // throws ClassCastException. If the activity is finishing or destroyed, nothing is loaded
        // and no retry is posted.
        Activity context = (Activity) getContext();
        if (!context.isFinishing() && !context.isDestroyed()) {
            if (this.adView != null) {
                // The unit id is set only while empty, so after the first call later ids are
                // ignored.
                if (TextUtils.isEmpty(this.adView.getAdUnitId())) {
                    this.adView.setAdUnitId(adUnitId);
                }
                // A null listener keeps whatever listener was set earlier.
                if (listener != null) {
                    this.adView.setAdListener(listener);
                }
                this.adView.loadAd(AdHelper.buildAdRequest());
                return;
            }
            // The ad view is created in a posted runnable; retry once it exists.
            post(new Runnable() {
                public void run() {
                    loadAd(adUnitId, listener);
                }
            });
        }
    }

    public void pauseAd() {
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    public void destroyAd() {
        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    public void resumeAd() {
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    public BannerAdContainer(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerAdContainer, 0, 0);
        // When the attribute is absent, the default 1 stays.
        if (a.hasValue(R.styleable.BannerAdContainer_adSizeType)) {
            adSizeType = a.getInt(R.styleable.BannerAdContainer_adSizeType, 1);
        }
        a.recycle();
        removeAllViews();
        setBackgroundColor(Color.parseColor("#08575757"));
        // This runs later on the UI thread, so adView stays null until then. That is why every
        // method null-checks it and loadAd retries.
        post(new Runnable() {
            public void run() {
                adView = new AdView(context);
                adView.setAdSize(chooseAdSize(context));
                // The ad spans the container's width, wraps its height and is centred
                // horizontally.
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                addView(adView, params);
            }
        });
    }
}
