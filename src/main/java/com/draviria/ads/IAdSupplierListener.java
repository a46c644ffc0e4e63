/*
 * Callbacks a supplier uses to report to the Aggregator: fetch outcomes, eligibility changes, load
 * results, closes and clicks, plus lookups of a request's wrapper and of the banner, square and
 * interstitial views. The two ExpiryValidation methods return the wrapper waiting in a request
 * queue or null, which AdlooperAdSupplier checks, along with isExpired, before answering.
 */
package com.draviria.ads;

import com.draviria.ads.suppliers.AdType;
import com.draviria.ads.suppliers.BaseSupplierDelegate.CachingMode;

/** How the suppliers and their delegates report to the Aggregator. */
public interface IAdSupplierListener {

	void logAdFetchFailed(String error, AdWrapper adWrapper);

	void logAdFetchSuccessfull(String error, AdWrapper adWrapper, CachingMode cachingMode);

	void onAdRequestExpired(String error, AdWrapper adWrapper);

	void updateEligibility(AdNetworkType adNetworkType, int eligibleStatus);

	void updateEligibility(AdNetworkType adNetworkType, int eligibleStatus, AdType adType);

	AdWrapper fetchSuccessfullExpiryValidation(AdRequestQueue adRequestQueue, CachingMode cachingMode);

	AdWrapper fetchFailedExpiryValidation(AdRequestQueue adRequestQueue);

	void onAdLoadSuccessful(AdWrapper adWrapper, CachingMode cachingMode);

	void onAdLoadFailed(AdWrapper adWrapper);

	void onAdClosed(AdWrapper adWrapper, String reason);

	void onAdClicked(AdWrapper adWrapper);

	void logNetworkRequested(AdWrapper adWrapper);

	void preloadAd(String location);

	BannerView getBannerView();

	BannerView getSquareView();

	InterstitialView getInterstitialView();
}
