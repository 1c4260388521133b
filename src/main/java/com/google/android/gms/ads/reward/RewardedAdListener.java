/*
 * Declares callbacks for a rewarded ad's lifecycle: load result, opening, closing, video progress,
 * granted reward, and leaving the app.
 */
package com.google.android.gms.ads.reward;

/**
 * Used to receive notifications about rewarded ads.
 */
public interface RewardedAdListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onVideoStarted();

    void onVideoCompleted();

    void onRewarded(RewardItem reward);

    void onAdLeftApplication();
}
