/*
 * Bridges MoPub interstitial and banner callbacks to the app's ad supplier and listener. Apart
 * from the shown callback and the empty expand and collapse ones, each callback queues its work on
 * the supplier's handler. That work separates dummy ads from real ones, reports load success or
 * failure through the listener, shows or removes the ad, and releases the supplier's fetch lock.
 * The ad being shown lives in the adWrapper field, set through setAdWrapper and cleared once an
 * interstitial is reported closed, so a click followed by a dismiss reports one close. The caching
 * mode decides whether a loaded interstitial is kept for later or shown at once.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.ShowAdErrorType;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

/**
 * One delegate serves both ad kinds, so the same adWrapper and caching mode are shared by
 * interstitial and banner callbacks.
 */
public class CustomMopubDelegate extends BaseSupplierDelegate implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

    /**
     * Uses the fully qualified class name, so log lines carry the package as well as the class.
     */
    private static final String TAG = CustomMopubDelegate.class.getName();
    /**
     * The ad currently being shown; the interstitial close paths set it to null, while banner and
     * square ads keep it so later click reports still have it.
     */
    private AdWrapper adWrapper;
    private IAdSupplierListener adSupplierListener;
    /**
     * Cast to Activity wherever a toast is shown, so it must be an Activity for those calls to
     * succeed.
     */
    private Context context;

	public CustomMopubDelegate(MopubAdSupplier mAdSupplier, Context context, IAdSupplierListener adSupplierListener) {
		// Stored in the inherited field typed as the base supplier; getAdSupplier casts it back,
		// which works because this constructor only accepts a MopubAdSupplier.
		this.mAdSupplier = mAdSupplier;
		this.context = context;
        this.adSupplierListener = adSupplierListener;
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {

		// Runs at once on the calling thread, before the queued work below.
		this.mAdSupplier.onAdNetworkCall("onInterstitialClicked");

		// The listener work is queued on the supplier's handler, so it runs on that handler's
		// thread after this callback has returned.
		this.mAdSupplier.handler.post(new Runnable() {
		    @Override
		    public void run() {
		        try {
                    adSupplierListener.onAdClicked(adWrapper);

                    // Preloading on click of ad
                    mAdSupplier.setCacheWrapper(adWrapper);
                    // Preloads only when the supplier allows it and caching is on for this ad's
                    // location category; either check failing just logs the reasons in debug
                    // builds.
                    if (mAdSupplier.canPreload(true) && mAdSupplier.isCachingEnabled(adWrapper.getLocationCategory())) {
                        if (AdConfig.DEBUG) {
                            Log.d(TAG, "interstitial ad clicked, Caching enabled for location - " + adWrapper.getLocationCategory() + ", preloading the ad for next time");
                        }
                        adSupplierListener.preloadAd(adWrapper.getLocationCategory());
                    } else if (AdConfig.DEBUG) {
                        Log.d(TAG, "interstitial ad clicked, Caching status- " + mAdSupplier.isCachingEnabled(adWrapper.getLocationCategory()) + ", NOT preloading the ad for next time, canPreloadStatus: " + mAdSupplier.canPreload(true) +  ", location fetched from AdWrapper: " + adWrapper.getLocationCategory());
                    }

                    // Only interstitial and xpromo unit ads are closed here, not square or banner ads
                    if ((!adWrapper.isBannerAd() && !adWrapper.isSquareAd()) || adWrapper.isXpromoUnitAd()) {
                        adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
                        // Example: an xpromo banner passes the test through its second half and is
                        // closed here, while a plain square ad fails both halves and stays open.
                        adSupplierListener.onAdClosed(adWrapper, "user_closed");
                        // Clearing the wrapper makes a later onInterstitialDismissed return early
                        // instead of preloading and closing a second time.
                        adWrapper = null;
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    // The exception is logged and swallowed, so a fault in listener code never
                    // reaches the handler's looper.
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });

	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		mAdSupplier.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null wrapper means the click handler already cleared it, or no wrapper was
                    // set.
                    if (adWrapper == null) {
                        return; // the click already did the preload and the close
                    }
                    // Preloading on dismiss of ad
                    mAdSupplier.setCacheWrapper(adWrapper);
                    if (mAdSupplier.canPreload(true) && mAdSupplier.isCachingEnabled(adWrapper.getLocationCategory())) {
                        if (AdConfig.DEBUG) {
                            Log.d(TAG, "interstitial ad dismissed, Caching enabled for location - " + adWrapper.getLocationCategory() + ", preloading the ad for next time");
                        }
                        adSupplierListener.preloadAd(adWrapper.getLocationCategory());
                    } else if (AdConfig.DEBUG) {
                        Log.d(TAG, "interstitial ad clicked, Caching status- " + mAdSupplier.isCachingEnabled(adWrapper.getLocationCategory()) + ", NOT preloading the ad for next time, canPreloadStatus: " + mAdSupplier.canPreload(true) +  ", location fetched from AdWrapper: " + adWrapper.getLocationCategory());
                    }

                    // Only interstitial and xpromo unit ads are closed here, not square or banner ads
                    if ((!adWrapper.isBannerAd() && !adWrapper.isSquareAd()) || adWrapper.isXpromoUnitAd()) {
                        adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
                        adSupplierListener.onAdClosed(adWrapper, "user_closed");
                        adWrapper = null;
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });

        // Posted work has not run yet, so this network call is recorded before the queued preload
        // and close.
        mAdSupplier.onAdNetworkCall("InterstitialDismissed");
    }

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        if (AdConfig.DEBUG) {
            Log.d(TAG, "onInterstitialFailed:: interstitial load failed for mopub, errorCode - " + errorCode.name());
        }
        // Computed before posting so the queued runnable reuses the error text.
        final String errorString = errorCode.toString();

        this.mAdSupplier.handler.post(new Runnable() {
            @Override
            public void run() {
                AdWrapper tAdWrapper;
                try {
                    // A dummy load failure only updates failure eligibility; it skips the request
                    // queue, the listener and the fetch lock.
                    if (getAdSupplier().isDummyAd(interstitial)) {
                        if (AdConfig.DEBUG) {
                            Log.d(TAG, "onInterstitialFailed:: Dummy ad failed");
                        }
                        getAdSupplier().updateFailureEligiblity(AdType.INTERSTITIAL);
                    } else {
                        mAdSupplier.onAdNetworkCall("onInterstitialFailed");
                        // Report the failed preload when the ad was being cached
                        if (getCachingStatus() == CachingMode.BEING_CACHED) {
                            // Reported only while the ad was being cached; a failure during a
                            // direct fetch skips this step.
                            mAdSupplier.preloadAdFailed();
                        }
                        // The wrapper comes from the supplier's request queue, not from the
                        // adWrapper field.
                        tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(mAdSupplier.getAdRequestQueue());
                        // A null or expired request gets no failure report, but the fetch lock is
                        // still released below.
                        if (tAdWrapper == null || tAdWrapper.isExpired()) {
                            // Do nothing
                        } else {
                            // Example: the network's fetch-failed text followed by ", MoPub error
                            // code: " and the MoPub code's name.
                            tAdWrapper.setFailureReason(AdValidator.getFetchFailed(mAdSupplier.getAdNetworkType()) + ", MoPub error code: " + errorString);
                            adSupplierListener.onAdLoadFailed(tAdWrapper);
                        }
                        // False marks the fetch as unsuccessful when the lock is released.
                        getAdSupplier().releaseAdFetchLock(false);
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });

        // Runs on the callback thread right after posting, without waiting for the queued failure
        // handling.
        mAdSupplier.setIsCaching(false);
	}

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        if (AdConfig.DEBUG) {
            Log.d(TAG, "onInterstitialLoaded:: Interstitial load SUCCEEDED for mopub");
        }

        this.mAdSupplier.handler.post(new Runnable() {
            @Override
            public void run() {
                AdWrapper tAdWrapper;
                try {
                    if (getAdSupplier().isDummyAd(interstitial)) {
                        if (AdConfig.DEBUG) {
                            Log.d(TAG, "onInterstitialLoaded:: Dummy ad succeeded for interstitial, updating the integration status for Mopub");
                        }
                        // A dummy success updates eligibility with level 4 for interstitials and
                        // touches neither the queue nor the lock.
                        adSupplierListener.updateEligibility(mAdSupplier.getAdNetworkType(), 4, AdType.INTERSTITIAL);
                    } else {
                        // On success the caching flag is cleared inside the queued work, while the
                        // failure path clears it outside.
                        mAdSupplier.setIsCaching(false);
                        mAdSupplier.onAdNetworkCall("onInterstitialLoaded");
                        // While caching, the loaded ad is kept for later: its readiness is only
                        // reported by toast, and no listener success call is made.
                        if (getCachingStatus() == CachingMode.BEING_CACHED) {
                            if (getInterstitial().isReady()) {
                                if (AdConfig.DEBUG) {
                                    Log.d(TAG, "Successfully cached the ad");
                                }
                                String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": caching ad successfully";
                                Utility.toastMsg((Activity) context, toastStr);
                            } else {
                                if (AdConfig.DEBUG) {
                                    Log.d(TAG, "FAILED to cache the ad");
                                }
                                String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": caching ad FAILED";
                                Utility.toastMsg((Activity) context, toastStr);
                            }
                        } else {
                            // Not caching: the waiting request is taken from the queue and the ad
                            // is shown straight away.
                            tAdWrapper = adSupplierListener.fetchSuccessfullExpiryValidation(mAdSupplier.getAdRequestQueue(), getCachingStatus());
                            if (tAdWrapper == null || tAdWrapper.isExpired()) {
                                // Do nothing
                            } else {
                                tAdWrapper.setViewType(true);
                                adSupplierListener.onAdLoadSuccessful(tAdWrapper, getCachingStatus());
                                if (AdConfig.DEBUG) {
                                    Log.d(TAG, "Showing the received ad. Not caching");
                                }
                                // Show is skipped if the interstitial is not ready, even though
                                // load success was already reported.
                                if (getInterstitial().isReady()) {
                                    getInterstitial().show();
                                }
                            }
                        }
                        // Released with true even when the request was null or expired and nothing
                        // was shown.
                        getAdSupplier().releaseAdFetchLock(true);
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });
    }

    /**
     * Reads the supplier's current interstitial rather than the one passed to the callback.
     */
    protected MoPubInterstitial getInterstitial(){
        return getAdSupplier().mInterstitial;
    }

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {

		// This callback does no queued work, so it all runs on the calling thread.
		this.mAdSupplier.onAdNetworkCall("onInterstitalShown");

		if (AdConfig.DEBUG) {
			Log.d(TAG, "Successfully displayed MoPub ad");
		}
		String toastStr = this.mAdSupplier.adNetworkType.getSupplierName() + ": shown ad successfully";
		// Unlike the queued callbacks, this code sits outside any try block, so an exception from
		// the cast or the listener reaches the caller.
		Utility.toastMsg((Activity) this.context, toastStr);

		// Update the integration status, as this ad was shown successfully
		adSupplierListener.updateEligibility(this.mAdSupplier.getAdNetworkType(), 5, AdType.INTERSTITIAL);
	}

	@Override
	public void setAdWrapper(AdWrapper adWrapper) {
		this.adWrapper = adWrapper;
	}

	@Override
	public AdWrapper getAdWrapper() {
		return this.adWrapper;
	}

	@Override
	public BaseSupplierDelegate.CachingMode getCachingStatus() {
		return cachingMode;
	}

	@Override
	public void setCachingStatus(CachingMode cachingMode) {
		this.cachingMode = cachingMode;
	}

    @Override
    public void onBannerLoaded(final MoPubView banner) {
        this.mAdSupplier.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AdType adType;
                    if (getAdSupplier().isDummyAd(banner)) {
                        if (AdConfig.DEBUG) {
                            Log.d(TAG, "onBannerLoaded:: Dummy ad succeeded for banner, updating the integration status for Mopub");
                        }
                        // Identity check: any dummy view other than the dummy banner is treated as
                        // the dummy square.
                        if (banner == getAdSupplier().dummyBanner) {
                            adType = AdType.BANNER;
                        } else {
                            adType = AdType.SQUARE;
                        }
                        adSupplierListener.updateEligibility(mAdSupplier.getAdNetworkType(), 4, adType);
                        if (AdType.BANNER.equals(adType)) {
                            // The dummy view is closed only after its eligibility is recorded.
                            getAdSupplier().closeDummyBannerAd();
                        } else {
                            getAdSupplier().closeDummySquareAd();
                        }
                    } else {
                        mAdSupplier.onAdNetworkCall("onBannerLoaded");
                        // Uses the adWrapper field; if it is neither banner nor square, only an
                        // error is logged, and the lock is still released.
                        if (getAdWrapper().isBannerAd()) {
                            if (AdConfig.DEBUG) {
                                Log.d(TAG, "Banner ad loaded successfully in mopub");
                                // The toast is shown only in debug builds, unlike the interstitial
                                // toasts.
                                String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": banner Ad loaded";
                                Utility.toastMsg((Activity) mAdSupplier.context, toastStr);
                            }
                            getAdSupplier().showBannerAd();
                        } else if (getAdWrapper().isSquareAd()) {
                            if (AdConfig.DEBUG) {
                                Log.d(TAG, "Square ad loaded successfully in mopub");
                                String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": Square Ad loaded";
                                Utility.toastMsg((Activity) mAdSupplier.context, toastStr);
                            }
                            getAdSupplier().showSquareAd();
                        } else {
                            if (AdConfig.DEBUG) {
                                Log.e(TAG, "onBannerLoaded called in delegate: Ad is neither Square nor Banner");
                            }
                        }
                        // Released with true for any non-dummy banner load, whatever the wrapper
                        // type.
                        getAdSupplier().releaseAdFetchLock(true);
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });
    }

    @Override
    public void onBannerFailed(final MoPubView banner, MoPubErrorCode errorCode) {
        this.mAdSupplier.handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    AdType adType;
                    if (getAdSupplier().isDummyAd(banner)) {
                        if (AdConfig.DEBUG) {
                            Log.d(TAG, "onBannerFailed:: Dummy ad failed");
                        }
                        // Same identity rule as onBannerLoaded: only the dummy banner counts as
                        // BANNER.
                        if (banner == getAdSupplier().dummyBanner) {
                            adType = AdType.BANNER;
                        } else {
                            adType = AdType.SQUARE;
                        }
                        getAdSupplier().updateFailureEligiblity(adType);
                        if (AdType.BANNER.equals(adType)) {
                            getAdSupplier().closeDummyBannerAd();
                        } else {
                            getAdSupplier().closeDummySquareAd();
                        }
                    } else {
                        mAdSupplier.onAdNetworkCall("onBannerFailed");

                        // The failed request is taken from the queue, not from the adWrapper field
                        // used by onBannerLoaded.
                        AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(mAdSupplier.getAdRequestQueue());
                        // Example: with caching status true and a live wrapper, the failure is
                        // reported; an expired wrapper skips the report, but its view is still
                        // removed below.
                        if (getCachingStatusForAdWrapper(tAdWrapper) && tAdWrapper != null && !tAdWrapper.isExpired()) {
                            tAdWrapper.setFailureReason(AdValidator.getFetchFailed(mAdSupplier.getAdNetworkType()));
                            adSupplierListener.onAdLoadFailed(tAdWrapper);
                        }
                        // The view is removed based on the queued wrapper's type, whether or not
                        // it has expired.
                        if (tAdWrapper != null && tAdWrapper.isBannerAd()) {
                            getAdSupplier().removeBannerFromView();
                            if (AdConfig.DEBUG) {
                                Log.d(TAG, "Banner ad FAiled to load in mopub");
                                String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": bannerAd load FAILED";
                                Utility.toastMsg((Activity) mAdSupplier.context, toastStr);
                            }
                        } else if (tAdWrapper != null && tAdWrapper.isSquareAd()) {
                            getAdSupplier().removeSquareFromView();
                            if (AdConfig.DEBUG) {
                                Log.d(TAG, "SquareAd FAiled to load in mopub");
                                String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": squareAd load FAILED";
                                Utility.toastMsg((Activity) mAdSupplier.context, toastStr);
                            }

                        } else {
                            if(AdConfig.DEBUG){
                                Log.e(TAG, "onBannerFailed called: neither bannerAd nor SquareAd");
                            }
                        }
                        // False marks the banner fetch as failed; this runs even when no wrapper
                        // was found.
                        getAdSupplier().releaseAdFetchLock(false);
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });
    }

    @Override
    public void onBannerClicked(final MoPubView banner) {
        this.mAdSupplier.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Banner clicks do not clear adWrapper, so repeated clicks each report the
                    // same wrapper.
                    adSupplierListener.onAdClicked(adWrapper);
                    if (AdConfig.DEBUG) {
                        Log.d(TAG, "Banner ad clicked in mopub");
                        String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": banner Ad Clicked";
                        Utility.toastMsg((Activity) mAdSupplier.context, toastStr);
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        // Nothing to do here
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        // Nothing to do here
    }

    /**
     * Narrows the inherited supplier so MoPub-specific members such as the dummy views and
     * mInterstitial can be reached.
     */
    private MopubAdSupplier getAdSupplier(){
        return (MopubAdSupplier) this.mAdSupplier;
    }

}
