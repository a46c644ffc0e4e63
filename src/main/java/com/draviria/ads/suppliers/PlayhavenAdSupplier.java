/*
 * Serves PlayHaven interstitials to the ad aggregator. A load or preload posts a placement preload
 * to the main thread, with the delegate as listener. A preloaded placement is kept in a map under
 * its placement tag until displayAd removes it and starts the full-screen activity for a result.
 * Whether a location counts as cached depends only on that map, so every lookup first turns the
 * location into a key through getPlacementTag. onActivityResult must receive the hosting
 * activity's results to turn the outcome into a click or a close on the delegate.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.Eligibility;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.events.EventManager;
import com.playhaven.android.Placement;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * PlayHaven interstitials: a placement is preloaded, kept by its tag until shown, and shown full screen
 * for a result (see {@link #onActivityResult(int, int, Intent)}).
 */
public class PlayhavenAdSupplier extends BaseAdSupplier {

	/**
	 * Request code of the full-screen activity; onActivityResult ignores every result that carries
	 * another code.
	 */
	private static final int PLAYHAVEN_REQUEST_CODE = 0x5048;
	/**
	 * Preference key under which displayAd stores the shown request's fields as one comma-joined
	 * string.
	 */
	private static final String ADWRAPPER_INFO_KEY = "playhaven_adwrapper_info";

	/**
	 * These fields are set in onCreate, which the super constructor calls before this class's
	 * field initializers run; giving any of them an initializer would overwrite the value onCreate
	 * stored.
	 */
	private String token;
	private String secret;
	/**
	 * Preloaded placements keyed by placement tag; this class only queries and removes entries,
	 * and the public getter exposes the map to other code.
	 */
	private Map<String, Placement> locPHrequestMap;

	public PlayhavenAdSupplier(Activity activity, IAdSupplierListener adSupplierListener, AdNetworkType adNetworkType) {
		super(activity, adSupplierListener, adNetworkType);
	}

	@Override
	protected CustomPlayHavenDelegateNew getDelegate() {
		return (CustomPlayHavenDelegateNew) supplierDelegate;
	}

	@Override
	protected void onCreate() {
		// PlayHaven is configured only when both keys are non-empty; a configure exception is
		// logged and reported, but the delegate is still created.
		String name = adNetworkType.getSupplierName();
		token = AdPreferences.getString(AdConfig.getAppIdentifierKey(name));
		secret = AdPreferences.getString(AdConfig.getAppSignatureKey(name));
		locPHrequestMap = new HashMap<String, Placement>();
		if (areNetworkKeysPresent()) {
			try {
				PlayHaven.configure(activity, token, secret);
			} catch (Exception e) {
				if (AdConfig.DEBUG)
					e.printStackTrace();
				EventManager.logExceptionEvent(e, false, 0);
			}
		} else if (AdConfig.DEBUG) {
			Log.d(getTag(), "PlayHaven keys missing, not configuring PlayHaven");
		}
		// The delegate is created last and whatever the keys, because requestAd and the other base
		// methods use supplierDelegate as soon as construction ends.
		supplierDelegate = new CustomPlayHavenDelegateNew(activity, adSupplierListener, this);
	}

	public Map<String, Placement> getLocPHrequestMap() {
		return locPHrequestMap;
	}

	/** The placement tag from the settings, else the location itself. */
	private String getPlacementTag(String location) {
		// There is one tag setting per network, so when it is set every location maps to the same
		// placement: with tag "main", both "menu" and "level_end" look up "main"; with the setting
		// empty or missing, "level_end" is its own key.
		String tag = AdPreferences.getString(AdConfig.getAppNetworkKeyAuxKey(adNetworkType.getSupplierName()));
		return (tag == null || tag.isEmpty()) ? location : tag;
	}

	@Override
	public void onPause() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "onPause: PlayHaven shows its ads in its own activity");
	}

	@Override
	public void onResume() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "onResume: PlayHaven shows its ads in its own activity");
	}

	@Override
	public void onStart() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "onStart: nothing to start for PlayHaven");
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	/** Preloads the next ad for the location when caching is possible there. */
	@Override
	public void onAdClosed(AdWrapper adWrapper) {
		String location = adWrapper.getLocationCategory();
		// The closed wrapper becomes the cache wrapper, so canPreload(true) checks whether this
		// closed ad was an interstitial before the listener is asked to preload.
		setCacheWrapper(adWrapper);
		if (canPreload(true) && isCachingEnabled(location)) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "PlayHaven ad closed, preloading the next one for location " + location);
			adSupplierListener.preloadAd(location);
		}
	}

	@Override
	public void requestIntegrationStatus() {
		// A non-empty set means eligibility still has to be checked; the open request is answered
		// on the delegate, and if sending it throws, the failure eligibility is reported instead.
		Set<AdType> eligibilityCheckNeededSet = Eligibility.checkForEligibility(adNetworkType.getSupplierName());
		if (eligibilityCheckNeededSet.size() > 0) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "PlayHaven not in READY state, sending an open request");
			try {
				OpenRequest openRequest = new OpenRequest();
				openRequest.setResponseHandler(getDelegate());
				openRequest.send(activity);
				onAdNetworkCall("openRequest");
			} catch (Exception e) {
				if (AdConfig.DEBUG)
					e.printStackTrace();
				EventManager.logExceptionEvent(e, false, 0);
				updateFailureEligibility();
			}
		}
	}

	@Override
	public boolean isAdCached(String location) {
		// Cached means a placement is stored under the location's tag, so with a shared tag one
		// preloaded placement makes every location count as cached.
		return locPHrequestMap.containsKey(getPlacementTag(location));
	}

	@Override
	public void closeBannerAd() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "closeBannerAd: PlayHaven has no banners");
	}

	@Override
	public void closeSquareAd() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "closeSquareAd: PlayHaven has no square ads");
	}

	/** PlayHaven has interstitials only: nothing to refresh. */
	@Override
	public void refreshAd(AdWrapper adWrapper) {
		// Fails the request at once with the network's fetch-failed reason.
		adWrapper.setFailureReason(AdValidator.getFetchFailed(adNetworkType));
		adSupplierListener.onAdLoadFailed(adWrapper);
	}

	@Override
	public boolean isNativeAdNetwork() {
		return false;
	}

	@Override
	public boolean areNetworkKeysPresent() {
		// Both token and secret must be non-null and non-empty; onCreate uses this to decide
		// whether to configure PlayHaven, and checkAdValidity uses it to reject requests.
		return token != null && !token.isEmpty() && secret != null && !secret.isEmpty();
	}

	@Override
	public void setIsCaching(boolean isCaching) {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "setIsCaching(" + isCaching + "): preloaded placements are kept in the placement map");
	}

	// only interstitial requests can be preloaded
	@Override
	protected boolean canPreload(boolean placementOptions) {
		// With placementOptions true this reads the supplier's cache wrapper, set beforehand by
		// preload or onAdClosed, otherwise the delegate's current request; no wrapper means no
		// preload.
		AdWrapper requestWrapper = getDelegate().getRequestWrapper(placementOptions);
		return requestWrapper != null && requestWrapper.isInterstitialAd();
	}

	@Override
	protected void sendCacheRequest(String location, boolean placementOptions) {
		// Returning when the tag already has a placement keeps a second preload from being sent
		// for it.
		if (isAdCached(location)) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "sendCacheRequest: a placement is already preloaded for location " + location);
			return;
		}
		onAdNetworkCall("sendCacheRequest");
		preloadPlacement(getPlacementTag(location));
	}

	@Override
	protected void loadAd(AdWrapper adWrapper) {
		onAdNetworkCall("loadAd");
		// There is no cache check here, since serveRequest calls this only after isAdCached
		// returned false and the fetch lock was taken.
		preloadPlacement(getPlacementTag(adWrapper.getLocationCategory()));
	}

	private void preloadPlacement(final String tag) {
		// Posting to the main-looper handler makes the placement get created and preloaded on the
		// main thread, whichever thread called.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (AdConfig.DEBUG)
						Log.d(getTag(), "preloading PlayHaven placement " + tag);
					Placement placement = new Placement(tag);
					placement.setListener(getDelegate());
					placement.preload(activity);
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	/** Shows the preloaded placement of the tag (or of the location's tag) full screen. */
	@Override
	protected void displayAd(String tagOrLocation, BaseSupplierDelegate.CachingMode cachingMode) {
		AdWrapper adWrapper = getDelegate().getAdWrapper();
		// A location that is itself a map key is used as the tag directly; otherwise it is
		// translated, so callers may pass either a tag or a location.
		String tag = locPHrequestMap.containsKey(tagOrLocation) ? tagOrLocation : getPlacementTag(tagOrLocation);
		// Without a current request the placement stays in the map for a later display.
		if (adWrapper == null) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "displayAd: no request to show placement " + tag + " for, keeping it");
			return;
		}
		// The placement is removed before the launch, so it is shown at most once; if the launch
		// throws, it is already gone and the request fails.
		Placement placement = locPHrequestMap.remove(tag);
		if (placement == null) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "displayAd: no preloaded placement for " + tag);
			adWrapper.setFailureReason(AdValidator.getFetchFailed(adNetworkType));
			adSupplierListener.onAdLoadFailed(adWrapper);
			return;
		}
		String gameName = adWrapper.getGameName() != null ? adWrapper.getGameName() : "";
		// The fields are request id, id, extra id, game name (empty when null), network name and
		// location, in that order.
		AdPreferences.setString(ADWRAPPER_INFO_KEY, adWrapper.getAdRequestId() + "," + adWrapper.getId() + ","
				+ adWrapper.getExtraId() + "," + gameName + "," + adNetworkType.getSupplierName() + ","
				+ adWrapper.getLocation());
		try {
			activity.startActivityForResult(FullScreen.createIntent(activity, placement), PLAYHAVEN_REQUEST_CODE);
		} catch (Exception e) {
			if (AdConfig.DEBUG)
				e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
			adWrapper.setFailureReason(AdValidator.getFetchFailed(adNetworkType));
			adSupplierListener.onAdLoadFailed(adWrapper);
			return;
		}
		onAdNetworkCall("displayAd");
		// This is reached only after the activity started: the wrapper is marked and success is
		// reported with the given caching mode.
		adWrapper.setViewType(true);
		adSupplierListener.onAdLoadSuccessful(adWrapper, cachingMode);
		adSupplierListener.updateEligibility(getAdNetworkType(), 5);
	}

	/** The result of the full screen ad: clicked through (Launch) or closed. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PLAYHAVEN_REQUEST_CODE) {
			return;
		}
		// A missing intent or dismiss-type extra leaves dismissType null, which counts as a close;
		// only Launch is reported as a click.
		PlayHavenView.DismissType dismissType = null;
		if (data != null) {
			dismissType = (PlayHavenView.DismissType) data.getSerializableExtra(PlayHavenView.BUNDLE_DISMISS_TYPE);
		}
		if (AdConfig.DEBUG)
			Log.d(getTag(), "PlayHaven result " + resultCode + ", dismiss type: " + dismissType);
		if (dismissType == PlayHavenView.DismissType.Launch) {
			getDelegate().onAdClicked();
		} else {
			getDelegate().onAdClosed();
		}
	}
}
