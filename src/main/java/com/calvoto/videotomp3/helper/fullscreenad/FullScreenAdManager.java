/*
 * Loads, queues and shows full-screen ads, leaving the ad type, the unit choice and the maximum
 * age to subclasses. requestAds goes through requestAd's guards into the subclass loadAd, and
 * EcpmLoadCallback either queues the result or retries with growing delays. tryShowAd takes the
 * best fresh ad from the queue and shows it through a wrapper callback that clears adShowing on
 * dismissal or show failure. A static list of weak references lets each manager refuse to show
 * while another one's ad is on screen. Process lifecycle events register and drop a network
 * receiver, and a broadcast sets initTime, which gates the network receiver and ad priority.
 */
package com.calvoto.videotomp3.helper.fullscreenad;

import ads.AdAvailability;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.activity.BaseAdActivity;
import com.calvoto.videotomp3.inapp.InApp;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import compat.PlatformFlags;

import com.calvoto.videotomp3.debug.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FullScreenAdManager<T> implements DefaultLifecycleObserver {
    /**
     * Raw list of WeakReference, one for each manager ever constructed; entries are added under
     * the class lock but read without it.
     */
    private static final List managers = new ArrayList<>();
    /**
     * Static and bound to the main looper, so retries run on the main thread for every manager.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only between the process-level onStart and onStop, while the receiver is
     * registered.
     */
    private NetworkChangeReceiver networkReceiver;
    /**
     * Doubles after each scheduled retry, giving waits of 1000, 2000 and 4000 ms, and goes back to
     * 1000 after a successful load.
     */
    private long retryDelayMs = 1000;
    private int retryCount;
    /**
     * Last started activity; it is not replaced while an ad shows, so an activity started during
     * the ad does not take its place.
     */
    protected WeakReference<Activity> currentActivity;
    /**
     * Newest ads go in at index 0, then a stable sort by adPriority orders the list, so among
     * equal priorities the newest stays first.
     */
    private final List<AdEntry> adQueue = new ArrayList<>();
    /**
     * Loads in flight, never left below zero; while it is above zero, shouldLoadAds blocks new
     * requests.
     */
    private final AtomicInteger pendingLoads = new AtomicInteger(0);
    /**
     * Set when a request is sent and read only for the elapsed time that is logged on load.
     */
    private long lastLoadTime = 0;
    private long lastShowTime = 0;
    private boolean adShowing = false;
    /**
     * One shared instance so removeCallbacks can cancel a queued retry before another is posted.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            requestAds();
        }
    };
    /**
     * -1 until the init-complete broadcast arrives, then the wall-clock time in ms of that
     * broadcast.
     */
    private long initTime = -1;



    private final MyApp app;

    /**
     * Registers the init receiver, the process lifecycle observer, the registry entry and the
     * activity callbacks, then sends a first request. Each created activity also calls requestAds,
     * and requestAd's guards turn away the extra calls.
     */
    protected FullScreenAdManager(@Nullable MyApp app) {
        this.app = app;
        new AdsInitReceiver(app);
        // androidx requires addObserver on the main thread, and a new observer is brought up to
        // the current process state, so onStart can run at once.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        synchronized (FullScreenAdManager.class) {
            managers.add(new WeakReference<>(this));
        }

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity a, @Nullable Bundle b) {
                requestAds();
            }

            @Override
            public void onActivityStarted(@NonNull Activity a) {
                if (!isAdShowing()) {
                    currentActivity = new WeakReference<>(a);
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity a) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity a) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity a) {
            }
        });

        requestAds();
    }

    /**
     * A null entry is ignored; after the insert, pruning also drops expired entries and re-sorts
     * the queue.
     */
    private void enqueueAd(AdEntry entry) {
        if (entry == null) return;

        synchronized (FullScreenAdManager.class) {
            adQueue.add(0, entry);
        }
        pruneExpiredAds();
    }

    /**
     * Guards run in order: ads turned off, a load already in flight or a fresh ad queued, then the
     * availability check. The count is raised before loadAd so the callback's decrement balances
     * it.
     */
    private void requestAd(int ecpm) {

        if (!InApp.getInstance().shouldShowAds()) {
            return;
        }
        if (!shouldLoadAds()) {
            DebugLog.log("FullScreenAdManager", "No need to load ads");
            return;
        }
        if (!AdAvailability.canLoad(app)) {
            return;
        }
        DebugLog.log("FullScreenAdManager", "2");
        if (pendingLoads.get() < 0) {
            pendingLoads.set(0);
        }
        pendingLoads.incrementAndGet();
        loadAd(app, ecpm, new EcpmLoadCallback(ecpm));
        lastLoadTime = now();
    }

    /**
     * Skips this manager and cleared references; any other live manager with adShowing set blocks
     * showing.
     */
    private boolean isOtherManagerShowing() {
        for (Object w : managers) {
            FullScreenAdManager other = ((WeakReference<FullScreenAdManager>) w).get();
            if (other != this && other != null && other.isAdShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With the registry empty, isOtherManagerShowing returns false for every existing manager.
     */
    public static void clearInstances() {
        managers.clear();
    }
    private void pruneExpiredAds() {
        synchronized (FullScreenAdManager.class) {
            // Walks from the end so removing index i does not shift an entry that has not been
            // checked yet.
            for (int i = adQueue.size() - 1; i >= 0; i--) {
                if (!isFresh(adQueue.get(i).loadedTime)) {
                    DebugLog.log("FullScreenAdManager", "RequestInterstitialAdIndex: timeout");
                    adQueue.remove(i);
                }
            }
        }
        if (adQueue.size() > 1) {
            Collections.sort(adQueue, new EntryComparator());
        }
    }
    /**
     * Returns the front entry, which has the lowest priority value, or null after starting a new
     * request.
     */
    private AdEntry pollAd() {
        AdEntry entry = null;
        // Expired ads are dropped first, so a stale ad is never handed out.
        pruneExpiredAds();
        if (!adQueue.isEmpty()) {
            entry = adQueue.remove(0);
        }
        if (entry == null) {
            requestAds();
        }
        return entry;
    }
    /**
     * A lower value sorts first. Before init every entry gets 0, which leaves the order unchanged.
     * After init, with initTime 1000, a fresh ad requested at 1500 gets 0, one requested at 1000
     * gets 1, one requested at 800 gets 2, and any expired ad gets 3.
     */
    private int adPriority(AdEntry entry) {
        if (!isInitialized() || entry == null) {
            return 0;
        }
        long requestTime = entry.requestTime;
        boolean isFresh = isFresh(entry.loadedTime);

        if (requestTime > initTime && isFresh) {
            return 0;
        } else if (requestTime == initTime && isFresh) {
            return 1;
        } else if (isFresh) {
            return 2;
        } else {
            return 3;
        }
    }
    /**
     * With a one-hour maximum, an ad loaded at t is fresh while now - t < 3,600,000; at exactly
     * 3,600,000 ms it has expired.
     */
    private boolean isFresh(long loadedTime) {
        long maxAgeMs = getMaxAgeHours() * 3600000L;
        return now() - loadedTime < maxAgeMs;
    }

    public boolean isAdShowing() {
        return adShowing;
    }
    /**
     * A new load starts only when nothing is in flight and the queue holds no fresh ad; hasAdReady
     * prunes first.
     */
    private boolean shouldLoadAds() {
        if (pendingLoads.get() > 0) {
            // Request is already sent
            return false;
        }
        return !hasAdReady();
    }

    /**
     * Wall-clock milliseconds, which can jump backwards when the device time changes.
     */
    public static long now() {
        return new Date().getTime();
    }
    /**
     * Always asks for tier 1; each subclass's loadAd decides what unit that tier means.
     */
    protected void requestAds() {
        requestAd(1);
    }

    /**
     * Implementations must attach contentCallback to the ad, since the wrapper passed in is what
     * clears adShowing.
     */
    protected abstract void showAd(Activity a, T ad, FullScreenContentCallback contentCallback);
    /**
     * Implementations report the result through callback, which queues the ad and lowers
     * pendingLoads.
     */
    protected abstract void loadAd(Context c, int ecpm, EcpmLoadCallback callback);
    protected abstract long getMaxAgeHours();
    public boolean isInitialized() {
        return initTime != -1;
    }
    /**
     * A true result only means showAd was called; a show failure arrives later through
     * contentCallback.
     */
    protected boolean tryShowAd(
            Activity currentActivity,
            boolean showImmediately,
            FullScreenContentCallback contentCallback) {
        // Every check but the interval one comes before pollAd, and the interval check puts its ad
        // back, so a blocked call never takes an ad out of the queue.
        if (!InApp.getInstance().shouldShowAds()) {
            return false;
        }
        if (!(currentActivity instanceof BaseAdActivity)) {
            return false;
        }
        if (adShowing) {
            return false;
        }
        if (isOtherManagerShowing()) {
            return false;
        }
        // pollAd already requests a new ad when the queue is empty; the second request below then
        // meets requestAd's guards.
        AdEntry e = pollAd();
        if (e == null) {
            requestAds();
            return false;
        }

        final long now = now();
        long elapsed = now - lastShowTime;

        // No minimum interval is set, so this holds an ad back only when the clock went back since
        // the last show.
        if (!showImmediately && elapsed < 0) {
            enqueueAd(e);
            return false;
        }

        // Both are set before showAd, so calls made while the ad is on screen are refused and the
        // interval check measures from this show.
        adShowing = true;
        lastShowTime = now;

        // The wrapper forwards each event to contentCallback when it is non-null, adding its own
        // handling only on dismissal and show failure.
        showAd(currentActivity, (T)e.ad, new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                if (contentCallback != null) {
                    contentCallback.onAdClicked();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                adShowing = false;
                if (contentCallback != null) {
                    contentCallback.onAdDismissedFullScreenContent();
                }
                // Only app open managers reload here; other managers reload on the next activity
                // creation, network connection or empty poll.
                if (FullScreenAdManager.this instanceof AppOpenAdManager) {
                    // Automatically reload after dismiss
                    requestAds();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                adShowing = false;
                if (contentCallback != null) {
                    contentCallback.onAdFailedToShowFullScreenContent(adError);
                }
                if (FullScreenAdManager.this instanceof AppOpenAdManager) {
                    // Automatically reload after failure
                    requestAds();
                }
            }

            @Override
            public void onAdImpression() {
                if (contentCallback != null) {
                    contentCallback.onAdImpression();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (contentCallback != null) {
                    contentCallback.onAdShowedFullScreenContent();
                }
            }
        });
        return true;
    }
    /**
     * Pruning first keeps expired entries from counting as ready.
     */
    public boolean hasAdReady() {
        pruneExpiredAds();
        return !adQueue.isEmpty();
    }


    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        DebugLog.log("FullScreenAdManager", "8: onStart");
        // The null check stops a second registration when onStart runs again without an onStop in
        // between.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver(app);
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        DebugLog.log("FullScreenAdManager", "8: onStop");
        if (networkReceiver != null) {
            // Clearing the field lets the next onStart register a new receiver.
            app.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }


    /* ---------- Network Change Receiver ---------- */

    public class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Registers itself at construction on the Wi-Fi network-state action or the connectivity
         * action, chosen by PlatformFlags.useWifiStateChange.
         */
        public NetworkChangeReceiver(Context c) {
            IntentFilter f = new IntentFilter(
                    PlatformFlags.useWifiStateChange
                            ? WifiManager.NETWORK_STATE_CHANGED_ACTION
                            : ConnectivityManager.CONNECTIVITY_ACTION
            );
            c.registerReceiver(this, f);
        }

        @Override
        public void onReceive(Context c, Intent i) {
            // Broadcasts are ignored until the ads init broadcast sets initTime, and also when the
            // intent or its network info is missing.
            if (!isInitialized()) {
                return;
            }
            if (i == null) {
                return;
            }
            NetworkInfo info = i.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info == null) {
                return;
            }
            NetworkInfo.State state = info.getState();
            if (state == NetworkInfo.State.CONNECTED) {
                // Only a connected state with no fresh ad queued triggers a request; a disconnect
                // is only logged.
                if (!FullScreenAdManager.this.hasAdReady()) {
                    FullScreenAdManager.this.requestAds();
                    DebugLog.log("FullScreenAdManager", "NetworkState: Network connected");
                }

            } else if (state == NetworkInfo.State.DISCONNECTED) {
                DebugLog.log("FullScreenAdManager", "NetworkState: Network disconnected");
            }
        }
    }

    /* ---------- AdsInits Receiver ---------- */

    public class AdsInitReceiver extends BroadcastReceiver {
        /**
         * Listens, unexported, for the init-complete and pre-initialize actions.
         */
        public AdsInitReceiver(@NonNull Context context) {
            IntentFilter adsInitFilter = new IntentFilter("AdUtils.ActionMobileAdsInitializeComplete");
            adsInitFilter.addAction("AdUtils.ActionMobileAdsPreInitialize");
            ContextCompat.registerReceiver(
                    context, this, adsInitFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onReceive(@NonNull Context context, @Nullable Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            // Only the first init-complete broadcast sets initTime; later ones and pre-initialize
            // only log or do nothing.
            if (!isInitialized() && "AdUtils.ActionMobileAdsInitializeComplete".equals(action)) {
                initTime = FullScreenAdManager.now();
                DebugLog.log("FullScreenAdManager", "MobileAdsInitialized: fetchAds...");
            } else if (!isInitialized() && "AdUtils.ActionMobileAdsPreInitialize".equals(action)) {
                DebugLog.log("FullScreenAdManager", "preMobileAdsInitialized: fetchAds...");
            }
        }
    }

    /* ---------- Callback ---------- */
    // Queues the ad of one load request and retries failed loads.
    protected class EcpmLoadCallback extends AdLoadCallback {
        /**
         * Set when requestAd builds the callback just before loadAd, so it serves as the entry's
         * request time that adPriority compares with initTime.
         */
        private final long createdTime = FullScreenAdManager.now();
        private final int ecpm;

        public EcpmLoadCallback(int ecpm) {
            this.ecpm = ecpm;
        }

        @Override
        public void onAdLoaded(@NonNull Object ad) {
            super.onAdLoaded(ad);

            long requestTimeElapsed = now() - lastLoadTime;
            DebugLog.log("FullScreenAdManager", "TimeElapsed: " + requestTimeElapsed + ", ecpm= " + ecpm);

            enqueueAd(new AdEntry(createdTime, now(), ecpm, ad));

            // A success cancels any retry still waiting on the handler.
            mainHandler.removeCallbacks(retryRunnable);

            retryCount = 0;
            retryDelayMs = 1000;
            pendingLoads.decrementAndGet();
            if (pendingLoads.get() < 0) {
                pendingLoads.set(0);
            }
            DebugLog.log("FullScreenAdManager", "7: listSize: " + adQueue.size());

        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            DebugLog.log("FullScreenAdManager", "onAdFailedToLoad: " + " ecpm=" + ecpm);
            // The count is lowered before the retry is posted, so the retry's requestAds can pass
            // shouldLoadAds.
            pendingLoads.decrementAndGet();
            if (pendingLoads.get() < 0) {
                pendingLoads.set(0);
            }
            // At most three retries in a row, after 1 s, 2 s and 4 s. The count resets only after a
            // successful load.
            if (retryCount < 3) {
                mainHandler.removeCallbacks(retryRunnable);
                mainHandler.postDelayed(retryRunnable, retryDelayMs);
                retryDelayMs = retryDelayMs * 2;
                retryCount++;
            }
        }
    }

    /**
     * Null entries sort first; others sort in ascending adPriority order.
     */
    private final class EntryComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareEntries((AdEntry) a, (AdEntry) b);
        }

        public int compareEntries(AdEntry a, AdEntry b) {
            if (a == b) return 0;
            if (a == null) return -1;
            if (b == null) return 1;
            return Integer.compare(adPriority(a), adPriority(b));
        }
    }

    /* ---------- Ad Queue Entry ---------- */
    protected static class AdEntry
    {
        /**
         * Compared with initTime in adPriority.
         */
        private final long requestTime;
        /**
         * Freshness is measured from this time, not from the request.
         */
        private final long loadedTime;
        /**
         * Cast to the manager's ad type in tryShowAd.
         */
        public final Object ad;
        private final int ecpm;

        public AdEntry(long requestTime, long loadedTime, int ecpm, Object ad) {
            this.requestTime = requestTime;
            this.loadedTime = loadedTime;
            this.ad = ad;
            this.ecpm = ecpm;
        }
    }

}
