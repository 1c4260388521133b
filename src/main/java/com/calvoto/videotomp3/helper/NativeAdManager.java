/*
 * Caches up to five native ads from Google Mobile Ads and hands them out one at a time. A load is
 * requested when the app process starts and whenever a connectivity broadcast reports a
 * connection, and canRequestAd throttles those requests by cache size and by time since the last
 * request. Loaded ads are kept sorted by a content-based priority. An ad is marked used when
 * takeAd hands it out or when it is older than 45 minutes, and used or old ads are evicted to make
 * room for new ones. takeAd, offerAd and the load callback change the list under a class-level
 * lock, while canRequestAd, hasFreshAd and containsAd read it without that lock.
 */
package com.calvoto.videotomp3.helper;

import adutils.AdAvailability;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.calvoto.ffmpeg.nativehelper.AdsUnitIdFetcher;
import com.calvoto.videotomp3.MyApp;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import com.calvoto.videotomp3.debug.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import eventbus.EventBus;

public class NativeAdManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Holds the most recently constructed manager, and getInstance creates one from MyApp when
     * none exists yet.
     */
    private static NativeAdManager instance;
    private final MyApp app;
    private final List<CachedNativeAd> cachedAds = new ArrayList<>();
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Holds the time the last load started, and 0 means no load has started, which skips every
     * time window in canRequestAd.
     */
    private long lastRequestTime = 0;
    private AdLoader adLoader;


    /**
     * Setting instance here means that building a second manager replaces the one getInstance
     * returns.
     */
    public NativeAdManager(MyApp app) {
        instance = this;
        this.app = app;
        app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Decides whether a new load may start: never while one is in progress, otherwise only outside
     * a waiting window and only when no usable ad is cached.
     */
    private boolean canRequestAd(){

        if(adLoader != null && adLoader.isLoading()){
            return false;
        }

        if(lastRequestTime > 0L){
            // The window shrinks as the cache empties: 30 minutes when full, 15 when partly filled
            // and 5 when empty. For example, with 3 ads and a last request 10 minutes ago, the
            // 15-minute window still applies and no request is made.
            if(cachedAds.size() == 5 && isWithinMinutes(lastRequestTime,30)) {
                return false;
            }else if(!cachedAds.isEmpty() && isWithinMinutes(lastRequestTime,15)){
                return false;
            }else if(cachedAds.isEmpty() && isWithinMinutes(lastRequestTime,5)){
                return false;
            }
        }

        // Outside every window, a load still starts only if no unused, unexpired ad remains, and
        // hasFreshAd marks stale ads used as a side effect.
        return !hasFreshAd();
    }
    public static NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager(MyApp.getInstance());
        }
        return instance;
    }
    public static void registerSubscriber(Object obj) {
        if (!EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().register(obj);
        }
    }

    public static void unregisterSubscriber(Object obj) {
        if (EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().unregister(obj);
        }
    }

    private long currentTimeMillis(){
        return new Date().getTime();
    }

    /**
     * Returns true when fewer than the given minutes have passed. For example, 15 gives 900000 ms,
     * so a timestamp 899999 ms old still counts as within. The arithmetic is done in long, so it
     * does not overflow.
     */
    private boolean isWithinMinutes(long lastRequestTimeStamp, long requiredDiffInMinute){

        return currentTimeMillis() - lastRequestTimeStamp < (requiredDiffInMinute * 60 * 1000);
    }

    /**
     * Walks the list in priority order, marks every ad older than 45 minutes as used, and stops at
     * the first unused one, so ads after that one are not checked for age.
     */
    private boolean hasFreshAd(){

        for(CachedNativeAd ad: cachedAds){
            if(!isWithinMinutes(ad.timestamp,45)){
                ad.used = true;
            }
            if(!ad.used){
                return true;
            }
        }
        return false;
    }

    /**
     * Ranks an ad by which fields it fills in, and a lower number sorts first. For example, an ad
     * with a call to action and a body but no rating or store gets 2. A null ad gets -1, which
     * places it ahead of all others.
     */
    private int getAdPriority(final NativeAd ad){

        if(ad == null){
            return -1;
        }

        String store = ad.getStore();
        String advertiser = ad.getAdvertiser();
        String body = ad.getBody();
        String cta = ad.getCallToAction();
        Double starRating = ad.getStarRating();

        if(starRating != null && starRating > 0.0d){
            return 0;
        }else if(!TextUtils.isEmpty(store) && !TextUtils.isEmpty(advertiser)){
            return 1;
        }else if(!TextUtils.isEmpty(cta)){
            return 2;
        }else if(!TextUtils.isEmpty(store)){
            return 3;
        }else if(!TextUtils.isEmpty(advertiser)){
            return 4;
        }else if(!TextUtils.isEmpty(body)){
            return 5;
        }
        return 6;
    }

    /**
     * Runs when the whole process moves to the foreground, not when each activity starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart(){

        DebugLog.log("NativeAdManager","1: NativeId: "+ AdsUnitIdFetcher.nativeAdId());

        requestAd();

        // The receiver registers itself in its constructor, and onStop unregisters it.
        connectivityReceiver = new ConnectivityReceiver(app);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop(){

        DebugLog.log("NativeAdManager","8: onStop");
        if(connectivityReceiver !=null){

            // Setting the field to null afterwards keeps a repeated stop from unregistering the
            // same receiver twice.
            app.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * Matches by reference identity, not by equals, so only the exact ad object the cache holds
     * counts.
     */
    public boolean containsAd(NativeAd nativeAd){

        if(nativeAd == null){
            return false;
        }

        for(CachedNativeAd ad: cachedAds){
            if(ad.nativeAd == nativeAd){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the highest-priority unused ad that is younger than 45 minutes and marks it used.
     * Ads found to be older than that are marked used along the way.
     */
    public NativeAd takeAd(){

        synchronized (NativeAdManager.class) {

            int listSize = cachedAds.size();
            for (int i = 0; i < listSize; i++) {
                CachedNativeAd cachedAd = cachedAds.get(i);
                if (!isWithinMinutes(cachedAd.timestamp, 45)) {
                    DebugLog.log("NativeAdManager", "RequestNativeAdIndex: timeout");
                    cachedAd.used = true;
                } else if (!cachedAd.used) {
                    DebugLog.log("NativeAdManager", "RequestNativeAdIndex: " + i);
                    cachedAd.used = true;
                    return cachedAd.nativeAd;
                }
            }
        }

        // When no fresh ad is found, the first ad in the list is returned even if it is used or
        // old, and null is returned only when the cache is empty.
        DebugLog.log("NativeAdManager","RequestNativeAdIndex: 0 if not empty");
        return cachedAds.isEmpty()? null: cachedAds.get(0).nativeAd;
    }

    /**
     * Holds one cached ad together with the time it was added and whether it has been handed out,
     * which is used for expiry and eviction.
     */
    private static class CachedNativeAd {

        private final long timestamp;
        private final NativeAd nativeAd;
        private boolean used;

        public CachedNativeAd(long timestamp, boolean isUsed, NativeAd nativeObj){

            this.timestamp = timestamp;
            nativeAd = nativeObj;
            used = isUsed;
        }
    }



    /**
     * Carries no data and is posted only when the first ad enters an empty cache.
     */
    public static class AdsChangedEvent{

    }

    /**
     * Both callers hold the class lock while calling this. The new ad is stamped with the current
     * time, appended, and the whole list is re-sorted by priority.
     */
    private void addAd(NativeAd unifiedNativeAd, boolean used) {
        if(unifiedNativeAd == null){
            return;
        }

        CachedNativeAd cachedNativeAd = new CachedNativeAd(currentTimeMillis(),used,unifiedNativeAd);

        cachedAds.add(cachedNativeAd);
        if(cachedAds.size() > 1){

            // Collections.sort is stable, so ads of equal priority keep their insertion order and
            // the new ad goes behind older ads of the same rank.
            Collections.sort(cachedAds, new Comparator() {
                @Override
                public int compare(Object o, Object t1) {
                    return comparePriority((CachedNativeAd)o,(CachedNativeAd)t1);
                }

                public int comparePriority(final CachedNativeAd cachedNativeAd1, final CachedNativeAd cachedNativeAd2) {
                    return Integer.compare(getAdPriority(cachedNativeAd1.nativeAd),getAdPriority(cachedNativeAd2.nativeAd));
                }
            });
        }

        // A size of 1 right after adding means the cache was empty before, so listeners hear only
        // about that change.
        if (cachedAds.size() == 1) {
            EventBus.getDefault().post(new AdsChangedEvent());
        }
    }

    /**
     * Lets other code add an ad, for example one already shown with used set to true, but only
     * while fewer than five are cached. When the cache is full the ad is dropped.
     */
    public void offerAd(NativeAd unifiedNativeAd, boolean used){

        if(unifiedNativeAd == null){
            return;
        }

        synchronized (NativeAdManager.class) {
            if (cachedAds.size() < 5) {
                addAd(unifiedNativeAd, used);
            }
        }
    }

    /**
     * Starts a load only when canRequestAd passes and AdAvailability allows it, and the video in
     * loaded ads starts muted.
     */
    public void requestAd(){

        if(!canRequestAd()){
            return;
        }

        if(!AdAvailability.canRequestAds(app)){
            return;
        }

        DebugLog.log("NativeAdManager","2");


        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        adLoader = new AdLoader.Builder(app, AdsUnitIdFetcher.nativeAdId())
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {

                        DebugLog.log("NativeAdManager","TimeElapsed: "+(currentTimeMillis() - lastRequestTime));
                        synchronized (NativeAdManager.class) {

                            if(cachedAds.size() == 5){
                                DebugLog.log("NativeAdManager","3");
                                // The scan starts from the lowest-priority end and removes one
                                // used or old ad. For example, with priorities 0,1,2,2,5 where
                                // only the ad at index 1 is used, index 1 is removed.
                                for(int i = cachedAds.size() - 1; i >=0 ; i--){
                                    CachedNativeAd cachedNativeAd = cachedAds.get(i);
                                    if(!isWithinMinutes(cachedNativeAd.timestamp,45) || cachedNativeAd.used){
                                        cachedAds.remove(i);
                                        DebugLog.log("NativeAdManager","4");
                                        break;
                                    }
                                }
                            }

                            if(cachedAds.size() < 5) {
                                addAd(nativeAd,false);
                                DebugLog.log("NativeAdManager","5");
                            }else{

                                // If no slot was freed, the new ad replaces the lowest-priority
                                // entry only when no unused, unexpired ad remains, and otherwise
                                // it is dropped.
                                boolean hasFreshAd = hasFreshAd();
                                if(!hasFreshAd){
                                    cachedAds.remove(cachedAds.size() - 1);
                                    addAd(nativeAd,false);
                                    DebugLog.log("NativeAdManager","6");
                                }
                            }
                            DebugLog.log("NativeAdManager","7: listSize: "+cachedAds.size());
                        }
                    }
                })
                .withAdListener(new AdListener(){
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        DebugLog.log("NativeAdManager","8: "+adError);
                    }

                })
                .withNativeAdOptions(adOptions)
                .build();

        // The time is recorded before loading, so the throttle windows count from the start of the
        // request, not from its result.
        lastRequestTime = currentTimeMillis();
        // Asks for up to five ads in one load, which matches the cache limit.
        adLoader.loadAds(AdHelper.buildAdRequest(),5);
    }

    /**
     * Registers itself for connectivity broadcasts when it is constructed.
     */
    public class ConnectivityReceiver extends BroadcastReceiver{

        public ConnectivityReceiver(Context context) {
            context.registerReceiver(this,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without extras carry no network info, so they are ignored.
            if(intent.getExtras() ==null){
                return;
            }

            NetworkInfo info = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

            if(info !=null){
                if(info.getState() == NetworkInfo.State.CONNECTED){
                    // requestAd still applies its own throttling, so repeated connection
                    // broadcasts do not each start a load.
                    requestAd();
                    DebugLog.log("NativeAdManager","NetworkState: Network "+info.getTypeName()+" connected");
                }
            }
        }
    }

    /**
     * The activity callbacks registered in the constructor all have empty bodies.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
