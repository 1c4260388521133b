/*
 * Base activity that attaches ads to any layout containing the expected views. setContentView
 * finds a banner and a native ad view by id. It loads the banner only while a network is connected
 * and hides it otherwise. It refreshes the native view whenever one is present. The lifecycle
 * overrides pause, resume and release the same views, and each is guarded so layouts without ad
 * views work unchanged.
 */
package com.calvoto.videotomp3.activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import com.calvoto.videotomp3.helper.AdHelper;
import com.calvoto.videotomp3.widget.NativeAdView;
import com.calvoto.videotomp3audioconverter.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public abstract class BaseAdActivity extends ToolbarActivity {
    private AdView bannerAdView;
    private NativeAdView nativeAdView;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Initializes the mobile ads SDK with the app id from resources.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bannerAdView = findViewById(R.id.banner);
        // A layout without a banner view skips every banner step, and the lifecycle methods skip
        // it too because the field stays null.
        if(bannerAdView != null) {
            if (isNetworkAvailable()) {
                bannerAdView.setVisibility(View.VISIBLE);
                // Once an ad arrives the listener calls showBanner, which subclasses can override
                // to react to a loaded banner.
                bannerAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        showBanner(bannerAdView);
                    }
                });
                bannerAdView.loadAd(AdHelper.buildAdRequest());
            } else {
                // When offline the banner is removed from layout, so it takes no space, and no
                // request is made.
                bannerAdView.setVisibility(View.GONE);
            }
        }

        nativeAdView = findViewById(R.id.native_view);
        if(nativeAdView != null) {
            nativeAdView.refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        if (nativeAdView != null) {
            nativeAdView.stopShimmer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        if (nativeAdView != null) {
            nativeAdView.startShimmer();
        }
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (nativeAdView != null) {
            nativeAdView.release();
        }
    }

    /**
     * Makes the stored banner view visible; the adView argument is not read here.
     */
    protected void showBanner(AdView adView) {
        bannerAdView.setVisibility(View.VISIBLE);
    }

    /**
     * A missing connectivity service counts as online, so ads are still attempted. Otherwise the
     * result is true only when an active network is connected or connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return true;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
