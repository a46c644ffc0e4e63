/*
 * Waits on its own thread, for interstitial requests only, until a set offset before the ad
 * request's expiry interval. If by then the main ad has not arrived, not every network has been
 * tried, and a cached ad exists for the location, it expires the original request. It then hands a
 * forced clone of that request back to the aggregator.
 */
package com.draviria.ads;

import android.content.Context;
import android.util.Log;

public class Timer extends Thread {

    AdWrapper adWrapper;
    Aggregator aggregator;
    AdNetworkSupplier adNetworkSupplier;
    Context context;
    private static final String TAG = Timer.class.getName();

    public Timer(AdWrapper adWrapper, Aggregator aggregator, AdNetworkSupplier adNetworkSupplier, Context context) {
        this.adWrapper = adWrapper;
        this.aggregator = aggregator;
        this.adNetworkSupplier = adNetworkSupplier;
        this.context = context;
    }

    @Override
    public void run() {
        if (AdPreferences.getInstance().getAdrequestedTimerOffset() == 0) {
            if(AdConfig.DEBUG)Log.d(TAG, "Timer offset value is 0. Ending timer.");
            return;
        }
        // The wait is the expire interval minus the offset, e.g. 5000 - 2000 = 3000 ms of sleep.
        long timeToStartTimer = AdPreferences.getInstance().getAdrequestedExpireInterval()
                - AdPreferences.getInstance().getAdrequestedTimerOffset();
        // Zero or less means the offset reaches the expire interval, so there is no time left to
        // wait.
        if(timeToStartTimer<=0){
            if(AdConfig.DEBUG)Log.d(TAG, "Timer offset value is more than or equal to expire interval. Time to start timer: " + timeToStartTimer + " ms. Shutting off Timer");
            return;
        }
        // Requests that are not interstitial end here without any timer action.
        if (adWrapper.isInterstitialAd()) {
            try {
                if(AdConfig.DEBUG)Log.d(TAG, "sleeping for " + timeToStartTimer+" ms");
                Thread.sleep(timeToStartTimer);
                if(AdConfig.DEBUG)Log.d(TAG, "started ");
                // If main ad is not fetched yet.
                if (!adWrapper.isAdAlreadyReceived() && !adWrapper.isAllAdnetworksTried()) {
                    if(AdConfig.DEBUG)Log.d(TAG, "Main ad is not fetched yet. Timer checking if cached ad is available");
                    // If there is a cached ad for sdk.
                    if (!adNetworkSupplier.isCachedAdExistForLocation(adWrapper)) {
                        if(AdConfig.DEBUG)Log.d(TAG, "Cached ad not available ");
                    } else {
                        Log.d(TAG, "Cached Ad exists. Ad will get displayed by timer");
                        // Set this cached Ad for display.

                        AdWrapper timerAdWrapper = adWrapper.clone();
                        timerAdWrapper.setForcedAd(true);
                        // The clone lists the main request's supplier among its failed suppliers,
                        // while the original wrapper keeps its own state.
                        timerAdWrapper.addToFailedSuppliers(adWrapper.getAdSupplier());
                        // The original request is expired before the clone is sent, so both are
                        // never pending from this thread at once.
                        aggregator.onAdRequestExpired(ShowAdErrorType.SUPPLIER_RESPONSE_EXPIRED.toString(),
                                adWrapper, false);
                        aggregator.getAdFromSupplier(timerAdWrapper);
                    }
                } else {
                    if(AdConfig.DEBUG)Log.d(TAG, "Timer ending as ad already fetched for main ad request");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
