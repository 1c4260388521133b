/*
 * Keeps a cache of up to four loaded interstitial ads and hands out the best-ranked one, loading
 * more through InterstitialLoader when the cache runs dry. The first initialize-complete broadcast
 * sets initTime and forces one load. After that, loads are started by a connected-network
 * broadcast (received only while the process is started) and by pollAd emptying the cache. Each
 * started load raises pendingLoads, and its AdLoadCallback reaches back through getInstance() to
 * the shared listener, which lowers the counter and, on success, files the ad in cachedAds. Most
 * edits to cachedAds take the class-level lock, and ads older than 45 minutes since their request
 * are purged before loading or polling.
 */
package com.calvoto.videotomp3.helper;

import ads.AdPolicy;
import ads.InterstitialLoader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.calvoto.videotomp3.MyApp;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.calvoto.videotomp3.debug.DebugLog;

// Keeps a small cache of loaded interstitial ads and hands out the best-ranked one via pollAd()
public class InterstitialAdManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Assigned by the constructor, so the most recently constructed manager is the one callbacks
     * reach through getInstance().
     */
    private static InterstitialAdManager instance = null;
    /**
     * Kept sorted by rankOf after each insert, so index 0 is the ad pollAd returns next.
     */
    private final List<CachedAd> cachedAds = new ArrayList<>();
    private final MyApp app;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Read only for the elapsed-time log line in onLoaded.
     */
    private long lastFetchTime = 0L;
    private final AdLoadListener listener = new AdLoadListener() {
        @Override
        public void onLoadFailed(LoadAdError error) {
            // Clamping to zero keeps a surplus result from leaving the counter negative, which
            // would otherwise let needsLoading pass while loads are still running.
            pendingLoads.decrementAndGet();
            if (pendingLoads.get() < 0) pendingLoads.set(0);
        }

        @Override
        public void onLoaded(CachedAd ad) {
            DebugLog.log("InterstitialAdManager", "TimeElapsed: " + (now() - lastFetchTime));
            synchronized (InterstitialAdManager.class) {
                // cache is full: make room by dropping one expired ad
                if (cachedAds.size() >= 4) {
                    DebugLog.log("InterstitialAdManager", "3");
                    // Iterating from the end means a removal never shifts an index not yet
                    // visited.
                    for (int i = cachedAds.size() - 1; i >= 0; i--) {
                        final CachedAd e = cachedAds.get(i);
                        if (!isFresh(e.requestTime, MAX_FRESH_MIN)) {
                            cachedAds.remove(i);
                            DebugLog.log("InterstitialAdManager", "4");
                            break;
                        }
                    }
                }
                addToCache(ad);
                DebugLog.log("InterstitialAdManager", "5");
                pendingLoads.decrementAndGet();
                if (pendingLoads.get() < 0) pendingLoads.set(0);
                DebugLog.log("InterstitialAdManager", "7: listSize: " + cachedAds.size());
            }
        }
    };
    /**
     * Freshness window in minutes; isFresh turns 45 into 45*60*1000 = 2,700,000 ms.
     */
    private final static long MAX_FRESH_MIN = 45;
    /**
     * Counts loads started but not yet answered; while above zero, needsLoading refuses new
     * non-forced loads.
     */
    private final AtomicInteger pendingLoads = new AtomicInteger(0);
    /**
     * -1 means Mobile Ads has not reported initialization; set once by MobileAdsInitReceiver.
     */
    private long initTime = -1;

    /**
     * Registers the init receiver with the application context, plus activity and process
     * lifecycle callbacks; only the process callbacks do any work.
     */
    public InterstitialAdManager(MyApp app) {
        instance = this;
        this.app = app;
        new MobileAdsInitReceiver(app);
        app.registerActivityLifecycleCallbacks(this);
        // monitor application life cycle (for retrieving Ads)
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Lower is better. Example with initTime 1000: fresh ad loaded at 1500 ranks 0, loaded at
     * exactly 1000 ranks 1, loaded at 900 ranks 2, and any expired ad ranks 3. Before
     * initialization every ad ranks 0.
     */
    private int rankOf(CachedAd ad) {
        if (!isInitialized() || ad == null) return 0; //good enough
        final long loadedTime = ad.loadedTime;
        final boolean expired = !isFresh(ad.requestTime, MAX_FRESH_MIN);
        final boolean loadedAfterInit = loadedTime > initTime;
        return loadedAfterInit && !expired ? 0 : (loadedTime == initTime && !expired ? 1 : (!expired ? 2 : 3));
    }

    /**
     * Callers hold the class lock. Inserting at the front and then running Collections.sort, a
     * stable sort, puts the newest ad first among ads of equal rank.
     */
    private void addToCache(final CachedAd cad) {
        if (cad == null) return;
        cachedAds.add(0, cad);
        // Sorting
        if (cachedAds.size() > 1)
            Collections.sort(cachedAds, new AdPriorityComparator());
    }

    public static InterstitialAdManager getInstance() {
        synchronized (InterstitialAdManager.class) { //preventing double instantiation
            if (instance == null) instance = new InterstitialAdManager(MyApp.getInstance());
            return instance;
        }
    }

    /**
     * Wall-clock milliseconds; all request, load and init times use this clock.
     */
    public static long now() {
        return new Date().getTime();
    }

    /**
     * Example: requested 44 minutes ago gives 2,640,000 < 2,700,000, so fresh; at exactly 45
     * minutes it is stale.
     */
    private boolean isFresh(final long requestTime, final long lifeMin) {
        return now() - requestTime < lifeMin * 60 * 1000L;
    }

    /**
     * Net effect is true only when no load is pending and the cache is empty.
     */
    private boolean needsLoading() {
        if (pendingLoads.get() > 0) return false;
        if (!cachedAds.isEmpty() && isFresh(cachedAds.get(0).requestTime, MAX_FRESH_MIN))
            return false;
        return cachedAds.isEmpty();
    }

    /**
     * The activity callbacks are registered but all of them are empty.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    /**
     * ConnectivityReceiver registers itself in its constructor, so the null check prevents a
     * second registration when the process starts again.
     */
    @Keep
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        DebugLog.log("InterstitialAdManager", "8: onStart");
        if (connectivityReceiver == null)
            connectivityReceiver = new ConnectivityReceiver(app);
    }

    /**
     * Clearing the field lets the next onStart register a new receiver.
     */
    @Keep
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        DebugLog.log("InterstitialAdManager", "8: onStop");
        if (connectivityReceiver != null) {
            app.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    public boolean isInitialized() {
        return initTime != -1;
    }

    /**
     * force skips needsLoading, the initialization check and the four-slot cap, but not
     * AdPolicy.canRequestAds.
     */
    @SuppressWarnings("SameParameterValue")
    public void loadAds(int requestCount, boolean force) {
        if (!force && (!needsLoading() || !isInitialized())) {
            DebugLog.log("InterstitialAdManager", "No need to load ads");
            return;
        }
        if (!AdPolicy.canRequestAds(app)) return;
        DebugLog.log("InterstitialAdManager", "2");
        synchronized (InterstitialAdManager.class) {
            for (int i = cachedAds.size() - 1; i >= 0; i--) { //drop expired ads
                final CachedAd e = cachedAds.get(i);
                if (!isFresh(e.requestTime, MAX_FRESH_MIN)) cachedAds.remove(i);
            }
        }
        if (!force) {
            // The free-slot count is taken after the purge above, so expired ads do not occupy
            // slots.
            if (4 - cachedAds.size() <= 0) return;
            // Requests are capped by the free slots: with two cached ads and requestCount 3, only
            // two loads start.
            requestCount = Math.min(requestCount, 4 - cachedAds.size());
        }
        // The counter rises before each load starts, so a fast callback never decrements first.
        for (int i = 0; i < requestCount; i++) {
            if (pendingLoads.get() < 0) pendingLoads.set(0);
            pendingLoads.incrementAndGet();
            InterstitialLoader.load(app, new AdLoadCallback());
        }
        // lastFetchTime only moves when at least one request was started. onLoaded logs the
        // time elapsed since it.
        if (requestCount > 0) lastFetchTime = now();
    }

    /**
     * Returns null when nothing fresh is cached. When the cache ends up empty it asks for one
     * non-forced load, which still needs initialization, no pending load and policy approval.
     */
    public InterstitialAd pollAd() {
        InterstitialAd out = null;
        synchronized (InterstitialAdManager.class) {
            //remove timed out ones
            for (int i = cachedAds.size() - 1; i >= 0; i--) {
                final CachedAd e = cachedAds.get(i);
                if (!isFresh(e.requestTime, MAX_FRESH_MIN)) {
                    DebugLog.log("InterstitialAdManager", "RequestInterstitialAdIndex: timeout");
                    cachedAds.remove(i);
                }
            }
        }
        // The sort is repeated because ranks depend on the current time, not only on when an ad
        // was inserted.
        if (cachedAds.size() > 1)
            Collections.sort(cachedAds, new AdPriorityComparator());
        if (cachedAds.size() > 0) out = cachedAds.remove(0).ad;
        if (cachedAds.isEmpty())
            loadAds(1, false);
        return out;
    }

    /**
     * Adds an externally built ad without the four-ad cap or any pendingLoads change.
     */
    public void offerAd(final CachedAd cad) {
        if (cad == null) return;
        synchronized (InterstitialAdManager.class) {
            addToCache(cad);
        }
    }

    private interface AdLoadListener {
        void onLoadFailed(LoadAdError error);

        void onLoaded(CachedAd ad);
    }

    /**
     * Freshness is measured from requestTime, while rank compares loadedTime with initTime.
     */
    public static class CachedAd {
        private final long loadedTime;
        private final long requestTime;
        private final InterstitialAd ad;

        public CachedAd(long loadedTime, long requestTime, InterstitialAd ad) {
            this.loadedTime = loadedTime;
            this.requestTime = requestTime;
            this.ad = ad;
        }
    }

    /**
     * Only the initialize-complete action has an effect. Later copies are ignored once initTime is
     * set.
     */
    public class MobileAdsInitReceiver extends BroadcastReceiver {

        public MobileAdsInitReceiver(Context context) {
            IntentFilter mobileAdsInitIntentFilter = new IntentFilter("AdUtils.ActionMobileAdsInitializeComplete");
            mobileAdsInitIntentFilter.addAction("AdUtils.ActionMobileAdsPreInitialize");
            context.registerReceiver(this, mobileAdsInitIntentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (!isInitialized() && "AdUtils.ActionMobileAdsInitializeComplete".equals(action)) {
                initTime = now();
                DebugLog.log("InterstitialAdManager", "MobileAdsInitialized: fetchAds...");
                // Forced because needsLoading and the cap would otherwise be checked before any ad
                // exists.
                loadAds(1, true);
            }
        }
    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver(Context context) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        //This method is called for handling the operations to perform at the time when application captures a notification
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Until initialization, connectivity changes start nothing.
            if (!isInitialized()) return; //preventing trigger from initialize
            if (intent != null && intent.getExtras() != null) {
                // Reads the deprecated network-info extra carried by CONNECTIVITY_ACTION
                // broadcasts.
                NetworkInfo mNetworkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (mNetworkInfo != null && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    // Non-forced, so reconnecting starts a load only when the cache is empty and
                    // nothing is pending.
                    loadAds(1, false);
                    DebugLog.log("InterstitialAdManager", "NetworkState: Network " + mNetworkInfo.getTypeName() + " connected");
                }
            }

        }
    }

    /**
     * Orders null entries first, then by ascending rankOf.
     */
    private final class AdPriorityComparator implements Comparator<CachedAd> {
        @Override
        public int compare(CachedAd x, CachedAd y) {
            if (x == y) return 0;
            if (x == null) return -1;
            if (y == null) return 1;
            return Integer.compare(rankOf(x), rankOf(y));
        }
    }

    /**
     * Static, so it reaches the manager through getInstance() rather than an enclosing instance.
     */
    private static class AdLoadCallback extends InterstitialAdLoadCallback {
        private final long requestTime;

        public AdLoadCallback() {
            // Captured when the load is started, before InterstitialLoader.load runs, so freshness
            // counts from the request.
            this.requestTime = now();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            getInstance().listener.onLoadFailed(adError);
        }

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            // The load time is stamped when the result arrives.
            getInstance().listener.onLoaded(new CachedAd(now(), requestTime, ad));

        }
    }

}
