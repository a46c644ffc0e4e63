package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draviria.ads.AdAsyncDownload;
import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdRequestQueue;
import com.draviria.ads.AdUnitType;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.AppAdSupplier;
import com.draviria.ads.DownloadHelper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.InterstitialView;
import com.draviria.ads.ShowAdErrorType;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One ad network as the Aggregator sees it: the fetch lock, the queue of waiting requests, caching
 * (preloading) and the checks every network shares. Each network implements the abstract members.
 */
public abstract class BaseAdSupplier {

	protected Activity activity;
	protected Context context;
	protected IAdSupplierListener adSupplierListener;
	protected AdNetworkType adNetworkType;
	protected Handler handler;
	protected BaseSupplierDelegate supplierDelegate;

	/** Wrapper of the preload request (read by the delegates through getRequestWrapper(true)). */
	AdWrapper cacheWrapper;

	private AdRequestQueue adRequestQueue;
	private boolean adFetchLock;
	private long adFetchLockTime;

	public BaseAdSupplier(Activity activity, IAdSupplierListener adSupplierListener, AdNetworkType adNetworkType) {
		this.activity = activity;
		this.context = activity;
		this.adSupplierListener = adSupplierListener;
		this.adNetworkType = adNetworkType;
		this.handler = new Handler(Looper.getMainLooper());
		this.adRequestQueue = new AdRequestQueue(adSupplierListener);
		onCreate();
	}

	protected abstract BaseSupplierDelegate getDelegate();

	protected abstract void onCreate();

	protected abstract boolean canPreload(boolean placementOptions);

	protected abstract void sendCacheRequest(String location, boolean placementOptions);

	protected abstract void loadAd(AdWrapper adWrapper);

	protected abstract void displayAd(String location, BaseSupplierDelegate.CachingMode cachingModeNewRequest);

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onStart();

	public abstract boolean onBackPressed();

	public abstract void onAdClosed(AdWrapper adWrapper);

	public abstract void requestIntegrationStatus();

	public abstract boolean isAdCached(String location);

	public abstract void closeBannerAd();

	public abstract void closeSquareAd();

	public abstract void refreshAd(AdWrapper adWrapper);

	public abstract boolean isNativeAdNetwork();

	public abstract boolean areNetworkKeysPresent();

	public abstract void setIsCaching(boolean isCaching);

	/**
	 * Serves a request: a cached ad is shown at once; otherwise the ad is loaded, unless a fetch is already
	 * running (then the request waits in the queue for that fetch's answer).
	 */
	public void requestAd(AdWrapper adWrapper) {
		adWrapper.setAdSupplier(this);
		checkAdValidity(adNetworkType, adWrapper);
		if (!ShowAdErrorType.NO_ERROR.toString().equals(adWrapper.getFailureReason())) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "requestAd: not valid for " + adNetworkType.getSupplierName() + ", reason: " + adWrapper.getFailureReason());
			adSupplierListener.onAdLoadFailed(adWrapper);
			return;
		}
		adRequestQueue.add(adWrapper);
		supplierDelegate.setAdWrapper(adWrapper);
		adSupplierListener.logNetworkRequested(adWrapper);

		serveRequest(adWrapper);
	}

	/** Refreshes a shown ad; the delegate answers for this request, not for the last one requested. */
	public void refreshAdFor(AdWrapper adWrapper) {
		supplierDelegate.setAdWrapper(adWrapper);
		refreshAd(adWrapper);
	}

	/**
	 * Shows the cached ad for the queued request, or takes the fetch lock and loads one; when a fetch is
	 * running the request just waits in the queue (it is served when the lock is released).
	 */
	private void serveRequest(AdWrapper adWrapper) {
		String location = adWrapper.getLocationCategory();
		boolean showCached;
		synchronized (this) {
			if (isAdFetchLocked()) {
				if (AdConfig.DEBUG)
					Log.d(getTag(), "a fetch is running for " + adNetworkType.getSupplierName() + ", request queued");
				return;
			}
			supplierDelegate.setCachingStatus(BaseSupplierDelegate.CachingMode.CACHE_DISABLED);
			showCached = isAdCached(location);
			if (!showCached) {
				adFetchLock = true;
				adFetchLockTime = System.currentTimeMillis();
			}
		}
		if (showCached) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "showing the cached ad for location " + location);
			adRequestQueue.clearAdReqQueue();
			displayAd(location, BaseSupplierDelegate.CachingMode.CACHE_DISABLED);
		} else {
			loadAd(adWrapper);
		}
	}

	/**
	 * Preloads (caches) an ad for the location when the network and the location allow it and no fetch runs.
	 */
	public void preload(String location) {
		if (location == null) {
			return;
		}
		if (isAdFetchLocked()) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "preload: a fetch is running, not preloading for location " + location);
			return;
		}
		if (cacheWrapper == null || !location.equals(cacheWrapper.getLocationCategory())) {
			setCacheWrapper(new AdWrapper(location));
		}
		if (canPreload(true) && isCachingEnabled(location)) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "preload: caching an ad for location " + location);
			supplierDelegate.setCachingStatus(BaseSupplierDelegate.CachingMode.BEING_CACHED);
			sendCacheRequest(location, true);
		} else if (AdConfig.DEBUG) {
			Log.d(getTag(), "preload: caching not possible for location " + location);
		}
	}

	public void onStop() {
		synchronized (this) {
			adFetchLock = false;
		}
		adRequestQueue.setClosed(true);
	}

	public AdNetworkType getAdNetworkType() {
		return adNetworkType;
	}

	/**
	 * Sets the wrapper's failure reason to NO_ERROR when this network can serve it, else to the reason.
	 * House ad suppliers add their own checks.
	 */
	public AdWrapper checkAdValidity(AdNetworkType type, AdWrapper adWrapper) {
		if (areNetworkKeysPresent()) {
			adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
		} else {
			adWrapper.setFailureReason(AdValidator.getFetchFailed(type));
		}
		return adWrapper;
	}

	public boolean isRequestFromTimerButCachedAdNotAvailable(AdWrapper adWrapper) {
		return adWrapper.isForcedAd() && !isAdCached(adWrapper.getLocationCategory());
	}

	public boolean isSaveClickEnabled() {
		return "true".equals(AdPreferences.getInstance().getStringFromCache(AdConfig.getCommonParamKey("save_click")));
	}

	/**
	 * Records the click on the backend in the background; when that is done (either way) the interstitial
	 * showing this wrapper finishes the click.
	 */
	public void saveClickOnServer(final AdWrapper adWrapper) {
		JSONObject campaign = adWrapper.getCampaign();
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("campaign_id", campaign != null ? campaign.optString("id") : "");
		params.put("network", adNetworkType.getSupplierName());
		params.put("location", adWrapper.getLocationCategory());
		params.put("request_id", String.valueOf(adWrapper.getAdRequestId()));
		params.put("user_id", AdPreferences.getString("user_id"));
		params.put("game_tag", AdPreferences.getString("game_tag"));
		params.put("package", Utility.getCurrentPkgName(context));

		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			String value = param.getValue() != null ? param.getValue() : "";
			query.append(param.getKey()).append('=').append(Utility.encode(value));
		}
		final String url = AdConfig.SAVE_CLICK_URL + query;
		final Runnable afterClick = new Runnable() {
			@Override
			public void run() {
				try {
					InterstitialView interstitialView = adSupplierListener.getInterstitialView();
					if (interstitialView != null && interstitialView.getActiveAdWrapper() == adWrapper) {
						interstitialView.afterClickHandling();
					}
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		};
		new DownloadHelper(handler).asyncDownload(new AdAsyncDownload() {
			@Override
			public void request() throws Exception {
				String response = DownloadHelper.readFromUrl(url, AdPreferences.getString("game_tag"));
				if (AdConfig.DEBUG)
					Log.d(getTag(), "save click response: " + response);
				handler.post(afterClick);
			}

			@Override
			public void onFailure() {
				if (AdConfig.DEBUG)
					Log.d(getTag(), "save click failed for url: " + url);
				handler.post(afterClick);
			}
		});
	}

	public String getTag() {
		return getClass().getSimpleName();
	}

	public void onAdNetworkCall(String call) {
		if (AdConfig.DEBUG)
			Log.d(getTag(), adNetworkType.getSupplierName() + " network call: " + call);
	}

	public void updateFailureEligibility() {
		adSupplierListener.updateEligibility(adNetworkType, areNetworkKeysPresent() ? 3 : 0);
	}

	public AdRequestQueue getAdRequestQueue() {
		return adRequestQueue;
	}

	/**
	 * Ends the running fetch; after a failure, a request that came while it ran (e.g. a retry made from the
	 * failure answer) is served now.
	 */
	public void releaseAdFetchLock(boolean fetchSucceeded) {
		AdWrapper waiting = null;
		synchronized (this) {
			if (adFetchLock) {
				if (AdConfig.DEBUG)
					Log.d(getTag(), "releasing the fetch lock of " + adNetworkType.getSupplierName() + ", fetch succeeded: " + fetchSucceeded);
				adFetchLock = false;
				if (!fetchSucceeded) {
					waiting = adRequestQueue.peekLast();
				}
			}
		}
		if (waiting != null && !waiting.isClosed() && !waiting.isExpired()) {
			supplierDelegate.setAdWrapper(waiting);
			serveRequest(waiting);
		}
	}

	/** The preload failed: the delegate and the supplier are no longer caching. */
	public void preloadAdFailed() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "preload failed for " + adNetworkType.getSupplierName());
		supplierDelegate.setCachingStatus(BaseSupplierDelegate.CachingMode.CACHE_DISABLED);
		setIsCaching(false);
	}

	public void setCacheWrapper(AdWrapper adWrapper) {
		this.cacheWrapper = adWrapper;
	}

	/** Caching is for interstitial locations where this supplier is not disabled. */
	public boolean isCachingEnabled(String location) {
		if (location == null) {
			return false;
		}
		AdUnitType adUnitType = AdUnitType.getAdUnitTypeByName(AdPreferences.getString(AdConfig.getAdUnitTypeKey(location)));
		String supplierId = AppAdSupplier.getSupplierId(adNetworkType.getSupplierName(), location);
		return adUnitType == AdUnitType.INTERSTITIAL && !AdPreferences.getBoolean(AdConfig.getAdDisableKey(supplierId));
	}

	private synchronized boolean isAdFetchLocked() {
		if (adFetchLock && System.currentTimeMillis() - adFetchLockTime > AdPreferences.getInstance().getLockExpireInterval()) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "fetch lock of " + adNetworkType.getSupplierName() + " expired");
			adFetchLock = false;
		}
		return adFetchLock;
	}
}
