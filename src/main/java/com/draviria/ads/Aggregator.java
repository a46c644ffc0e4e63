/*
 * Loads ad settings from the backend, runs ad requests through the ad suppliers, and reports the
 * results to the client. The constructor sets up the URLs, the preference store, the events, three
 * ad views and the rating popup, then downloads the settings. When the settings are stored,
 * initSuppliers runs on the main thread and builds the suppliers, the validator and a selector. A
 * request goes newRequest → validator → getAdFromSupplier → supplier.requestAd. Suppliers answer
 * through the IAdSupplierListener callbacks: a success is shown in the view matching the unit
 * type, and a failure retries the same supplier or asks the selector for the next one, until
 * failRequest reports to the client. Until initSuppliers runs, networkSupplier is null and
 * requests fail at once.
 */
package com.draviria.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import com.draviria.ads.events.EventManager;
import com.draviria.ads.service.InstallReferrerReceiver;
import com.draviria.ads.suppliers.AdType;
import com.draviria.ads.suppliers.AdlooperAdSupplier;
import com.draviria.ads.suppliers.BaseAdSupplier;
import com.draviria.ads.suppliers.BaseSupplierDelegate.CachingMode;
import com.draviria.ads.suppliers.PlayhavenAdSupplier;
import com.draviria.extras.FiveStarView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Joins the ad library: reads the settings from the backend, builds the suppliers and the selector,
 * and answers every call of {@link Adlooper} and every callback of the suppliers.
 */
public class Aggregator implements IAdSupplierListener {

	private static final String TAG = Aggregator.class.getName();

	/**
	 * Public and mutable; it is set once in the constructor from the running activity.
	 */
	public String PACKAGE_NAME;

	private final Activity activity;
	/**
	 * Bound to the main looper: the settings download posts its result here, and getAdFromSupplier
	 * moves itself here when called from another thread.
	 */
	private final Handler handler;
	/**
	 * These three stay null until initSuppliers runs; suppliers() and the request entry points
	 * check for that, while getAdFromSupplier and preloadAd assume it has run.
	 */
	private AdNetworkSupplier networkSupplier;
	private AdNetworkValidator networkValidator;
	private BaseSelector selector;
	private final BannerView bannerView;
	private final BannerView squareView;
	private final InterstitialView interstitialView;
	/**
	 * Order is interstitial, banner, square; closeAd, onOrientationChange and onAdClosed walk all
	 * three.
	 */
	private final AdlooperView[] views;
	private final FiveStarView fiveStarView;
	private AdLooperListener adLooperListener;
	/**
	 * Kept so that the rating events logged later carry the trigger of the last requestRating
	 * call.
	 */
	private String ratingTriggerName;
	private Integer ratingTriggerLevel;

	public Aggregator(Activity activity, boolean debugMode) {
		// DEBUG is static, so the last Aggregator constructed decides logging for the whole
		// library.
		AdConfig.DEBUG = debugMode;
		this.activity = activity;
		this.handler = new Handler(Looper.getMainLooper());
		PACKAGE_NAME = Utility.getCurrentPkgName(activity);
		// Must come before fetchSettings, which reads SETTINGS_URL.
		AdConfig.updateUrls(PACKAGE_NAME);
		// The preference singleton must exist before anything calls the static AdPreferences
		// helpers, including AdWrapper constructors and storeSettings.
		AdPreferences.getInstance(activity.getApplicationContext());
		EventManager.init(activity.getApplicationContext());
		bannerView = new BannerView(activity, this, false);
		squareView = new BannerView(activity, this, true);
		interstitialView = new InterstitialView(activity, this);
		views = new AdlooperView[] {interstitialView, bannerView, squareView};
		fiveStarView = new FiveStarView(activity, this);
		// Runs last, because its callbacks use the views and the preference store built above.
		fetchSettings();
	}

	/** Reads the settings from the backend; the last stored copy serves when it cannot be reached. */
	private void fetchSettings() {
		// The device id completes the "device_id=" that updateUrls left open at the end of
		// SETTINGS_URL.
		final String url = AdConfig.SETTINGS_URL + Utility.getDeviceId(activity);
		new DownloadHelper(handler).asyncDownload(new AdAsyncDownload() {
			@Override
			public void request() throws Exception {
				// Runs off the main thread; if a required key is missing, storeSettings throws
				// before initSuppliers is posted, but the values already written stay stored.
				storeSettings(new JSONObject(DownloadHelper.readFromUrl(url, AdPreferences.getString("game_tag"))));
				// Suppliers are built with the activity, so initialisation is moved to the main
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						initSuppliers();
						// a referrer that came before the user_id was known still has its utm details to send
						if (AdPreferences.getString("user_id") != null && AdPreferences.getString("utm_source") != null
								&& !AdPreferences.getUpdateServerWithUtmDetails()) {
							InstallReferrerReceiver.updateServerWithUtmDetails(activity);
						}
					}
				});
			}

			@Override
			public void onFailure() {
				// location_list is written only after all suppliers and locations have been
				// stored, so its presence means an earlier fetch got that far.
				if (AdPreferences.getString("location_list") != null) {
					initSuppliers();
				} else if (AdConfig.DEBUG) {
					Log.d(TAG, "No settings from the backend and none stored: ads stay off");
				}
			}
		});
	}

	/**
	 * Write order matters: the generic prefs go first, then suppliers, then locations with their
	 * per-location suppliers, then location_list, and common params last.
	 */
	private void storeSettings(JSONObject settings) throws Exception {
		AdPreferences cache = AdPreferences.getInstance();
		JSONObject prefs = settings.optJSONObject("prefs");
		if (prefs != null) {
			Iterator<String> keys = prefs.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// JSONObject.getString turns numbers and booleans into text, so every pref is
				// stored as a String.
				AdPreferences.setString(key, prefs.getString(key));
			}
		}
		JSONArray suppliers = settings.getJSONArray("suppliers");
		for (int i = 0; i < suppliers.length(); i++) {
			JSONObject supplier = suppliers.getJSONObject(i);
			String name = supplier.getString("name");
			cache.cache(AdConfig.getSupplierIdKey(name), supplier.getString("supplier_id"));
			// fetch_retry is required; without it getString throws and ends the whole store.
			AdPreferences.setString(AdConfig.getFetchRetryKey(name), supplier.getString("fetch_retry"));
			AdPreferences.setString(AdConfig.getAppIdentifierKey(name), supplier.optString("app_identifier"));
			AdPreferences.setString(AdConfig.getAppSignatureKey(name), supplier.optString("app_signature"));
			AdPreferences.setString(AdConfig.getAppNetworkKeyAuxKey(name), supplier.optString("app_aux_key"));
			// the eligibility found on this device is kept over the server's starting value
			if (AdPreferences.getString(AdConfig.getAdEligibleKey(name)) == null) {
				// The server value, "0" when absent, is used only the first time, because
				// updateEligibility later keeps the device's own result under this key.
				AdPreferences.setString(AdConfig.getAdEligibleKey(name), supplier.optString("eligible", "0"));
			}
		}
		JSONArray locations = settings.getJSONArray("locations");
		StringBuilder locationList = new StringBuilder();
		for (int i = 0; i < locations.length(); i++) {
			JSONObject location = locations.getJSONObject(i);
			String name = location.getString("name");
			// Names are joined with "#": locations "main" and "level_end" give "main#level_end",
			// and showAd() uses the first one.
			locationList.append(i > 0 ? "#" : "").append(name);
			cache.cache(AdConfig.getTriggerIdKey(name), location.getString("trigger_id"));
			AdPreferences.setString(AdConfig.getAdUnitTypeKey(name), location.getString("ad_unit_type"));
			JSONArray locationSuppliers = location.getJSONArray("suppliers");
			for (int j = 0; j < locationSuppliers.length(); j++) {
				JSONObject supplier = locationSuppliers.getJSONObject(j);
				// Order, allocation and disable are keyed per supplier and location;
				// getAdSupplierListForLocation later treats a stored order as "listed here".
				String supplierId = AppAdSupplier.getSupplierId(supplier.getString("name"), name);
				AdPreferences.setString(AdConfig.getAdOrderKey(supplierId), supplier.getString("order"));
				AdPreferences.setString(AdConfig.getAdAllocationKey(supplierId), supplier.getString("allocation"));
				// Stored as a boolean, and false when "disabled" is absent, so reads of this key
				// go through readStored's boolean branch.
				cache.cache(AdConfig.getAdDisableKey(supplierId), supplier.optBoolean("disabled"));
			}
		}
		AdPreferences.setString("location_list", locationList.toString());
		// common params last: a global check disables the suppliers stored above
		JSONArray params = settings.optJSONArray("common_params");
		// The null check in the loop condition lets a settings object without common_params skip
		// the loop.
		for (int i = 0; params != null && i < params.length(); i++) {
			JSONObject json = params.getJSONObject(i);
			CommonParam param = new CommonParam();
			param.id = json.optInt("id");
			param.paramName = json.getString("param_name");
			param.paramValue = json.getString("param_value");
			param.version = json.optInt("version");
			param.update();
		}
	}

	private void initSuppliers() {
		networkSupplier = new AdNetworkSupplier(activity, this);
		// Validator and selector share the same supplier map, so the state each supplier keeps is
		// seen by both.
		networkValidator = new AdNetworkValidator(networkSupplier.getAdSupplierMap(), networkSupplier);
		// Any value other than "percentage" or "priority_algo", including a missing one, gives the
		// priority selector.
		String selectorName = getCommonParam("selector", "priority");
		if ("percentage".equals(selectorName)) {
			selector = new PercentageBasedSelector(networkSupplier.getAdSupplierMap(), networkSupplier);
		} else if ("priority_algo".equals(selectorName)) {
			selector = new PriorityAlgoBasedSelector(networkSupplier.getAdSupplierMap(), networkSupplier);
		} else {
			selector = new PriorityBasedSelector(networkSupplier.getAdSupplierMap(), networkSupplier);
		}
		for (BaseAdSupplier supplier : suppliers()) {
			supplier.requestIntegrationStatus();
		}
		// starts the download of the rating popup's assets so requestRating can show it
		fiveStarView.arePopupAssetsReady();
	}

	/**
	 * Returns an empty list before initSuppliers, so lifecycle calls that arrive earlier do
	 * nothing.
	 */
	private Collection<BaseAdSupplier> suppliers() {
		if (networkSupplier == null) {
			return Collections.emptyList();
		}
		return networkSupplier.getAdSupplierMap().values();
	}

	private String getCommonParam(String name, String defaultValue) {
		String value = AdPreferences.getInstance().getStringFromCache(AdConfig.getCommonParamKey(name));
		return value == null ? defaultValue : value;
	}

	// ---------------------------------------------------------------- lifecycle

	public void onStart() {
		for (BaseAdSupplier supplier : suppliers()) {
			supplier.onStart();
		}
	}

	public void onResume() {
		bannerView.onResume();
		squareView.onResume();
		for (BaseAdSupplier supplier : suppliers()) {
			supplier.onResume();
		}
	}

	public void onPause() {
		bannerView.onPause();
		squareView.onPause();
		for (BaseAdSupplier supplier : suppliers()) {
			supplier.onPause();
		}
	}

	/** The suppliers' onStop is their exit (MoPub destroys its interstitial): handed on only when finishing. */
	public void onStop() {
		// When the activity is only stopped, for example because another activity covers it, the
		// suppliers keep their ads.
		if (!activity.isFinishing()) {
			return;
		}
		for (BaseAdSupplier supplier : suppliers()) {
			supplier.onStop();
		}
	}

	public boolean onBackPressed() {
		// The rating popup handles back before any ad does; returning true tells the caller the
		// key was consumed.
		if (fiveStarView.isPopupActive()) {
			fiveStarView.onBackPressed();
			return true;
		}
		if (interstitialView.isAdVisible() || bannerView.isAdVisible() || squareView.isAdVisible()) {
			// Closes every view that shows an ad, with the reason "user_closed".
			closeAd(false);
			return true;
		}
		return false;
	}

	public void onAdActivityResult(int requestCode, int resultCode, Intent data) {
		// The cast holds because createSupplier always builds a PlayhavenAdSupplier for PLAYHAVEN.
		if (networkSupplier != null) {
			((PlayhavenAdSupplier) networkSupplier.getAdSupplier(AdNetworkType.PLAYHAVEN))
					.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onOrientationChange() {
		// Each view that holds an active request is laid out again for the new orientation.
		for (AdlooperView view : views) {
			if (view.getActiveAdWrapper() != null) {
				view.showAdView();
			}
		}
		if (fiveStarView.isPopupActive()) {
			fiveStarView.initLayout();
			fiveStarView.displayPopup();
		}
	}

	// ---------------------------------------------------------------- requests

	public void showAd() {
		String locationList = AdPreferences.getString("location_list");
		// Uses the first stored location: "main#level_end" gives "main". With no settings ever
		// stored the placement is null.
		showAd(locationList == null ? null : locationList.split("#")[0], 0);
	}

	public void showAd(String placement, int level) {
		showAd(placement, level, null);
	}

	public void showAd(String placement, int level, RelativeLayout container) {
		AdWrapper adWrapper = newRequest(placement, level, container);
		// Fails when settings never loaded or when the placement has no stored ad unit type, since
		// AdWrapper reads that type in its constructor.
		if (networkSupplier == null || adWrapper.getAdUnitType() == null) {
			failRequest(adWrapper, ShowAdErrorType.AD_SUPPLIER_FETCH_FAILED.toString());
			return;
		}
		networkValidator.resetMaps(adWrapper);
		if (!networkValidator.checkValidSupplier(adWrapper)) {
			failRequest(adWrapper, ShowAdErrorType.AD_SUPPLIER_FETCH_FAILED.toString());
			return;
		}
		getAdFromSupplier(adWrapper);
	}

	public void showAdBySupplier(String adNetwork, String placement, String supplierId, Integer triggerLevel,
			RelativeLayout container) {
		if (AdConfig.DEBUG) Log.d(TAG, "showAdBySupplier: " + adNetwork + ", supplier id " + supplierId);
		// A null trigger level counts as 0.
		AdWrapper adWrapper = newRequest(placement, triggerLevel == null ? 0 : triggerLevel, container);
		AdNetworkType type = networkSupplier == null ? null : networkSupplier.getNetworkByName(adNetwork);
		if (type == null || adWrapper.getAdUnitType() == null) {
			failRequest(adWrapper, ShowAdErrorType.AD_SUPPLIER_FETCH_FAILED.toString());
			return;
		}
		// A requested supplier bypasses the selector; after one failure it goes into the failed
		// list and getAdFromSupplier then fails the request, with no retry.
		adWrapper.setRequestedSupplier(networkSupplier.getAdSupplier(type));
		getAdFromSupplier(adWrapper);
	}

	public void showCachedAd(String collectionName, Integer campaignId) {
		AdWrapper adWrapper = newRequest(collectionName, 0, null);
		// Campaigns shown by id always use the interstitial view.
		adWrapper.setAdUnitType(AdUnitType.INTERSTITIAL);
		showCampaign(collectionName, adWrapper, campaignId);
	}

	public void showXpromoAd(int id) {
		AdWrapper adWrapper = newRequest(AdNetworkType.ADLOOPER.getSupplierName(), 0, null);
		adWrapper.setAdUnitType(AdUnitType.SQUARE);
		adWrapper.setXpromoUnitAd(true);
		showCampaign(AdNetworkType.ADLOOPER.getSupplierName(), adWrapper, id);
	}

	private void showCampaign(String collectionName, AdWrapper adWrapper, Integer campaignId) {
		AdNetworkType type = networkSupplier == null ? null : networkSupplier.getNetworkByName(collectionName);
		BaseAdSupplier supplier = type == null ? null : networkSupplier.getAdSupplier(type);
		// Only an AdlooperAdSupplier can show a campaign by id; any other supplier, an unknown
		// name or a null id fails the request.
		if (!(supplier instanceof AdlooperAdSupplier) || campaignId == null) {
			failRequest(adWrapper, ShowAdErrorType.AD_SUPPLIER_FETCH_FAILED.toString());
			return;
		}
		// Setting the requested supplier too means a failed campaign load ends the request instead
		// of falling back to mediation.
		adWrapper.setRequestedSupplier(supplier);
		adWrapper.setAdSupplier(supplier);
		((AdlooperAdSupplier) supplier).showCampaign(adWrapper, campaignId);
	}

	private AdWrapper newRequest(String placement, int level, RelativeLayout container) {
		// The AdWrapper constructor reads the trigger id and the ad unit type from preferences, so
		// they reflect the last stored settings.
		AdWrapper adWrapper = new AdWrapper(placement);
		adWrapper.setLevel(level);
		adWrapper.setContainer(container);
		return adWrapper;
	}

	/** Asks the selector (or the one requested supplier) for the next supplier of this request. */
	public void getAdFromSupplier(final AdWrapper adWrapper) {
		// Supplier callbacks can arrive on other threads; the request is posted back to the main
		// looper, because the selector and views are used there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					getAdFromSupplier(adWrapper);
				}
			});
			return;
		}
		BaseAdSupplier supplier = adWrapper.getRequestedSupplier();
		if (supplier == null) {
			supplier = selector.getAdSupplier(adWrapper);
		} else if (adWrapper.getFailedNetworkList().contains(supplier)) {
			supplier = null;
		}
		if (supplier == null) {
			// No supplier is left: the last supplier's failure reason is reported when one was
			// set, otherwise the generic fetch failure.
			adWrapper.setAllAdnetworksTried(true);
			String reason = adWrapper.getFailureReason();
			failRequest(adWrapper, reason != null ? reason : ShowAdErrorType.AD_SUPPLIER_FETCH_FAILED.toString());
			return;
		}
		adWrapper.setAdSupplier(supplier);
		// A Timer starts only on the first attempt of a non-forced interstitial, while the failed
		// list is still empty; fallback suppliers reuse that timer instead of starting another.
		if (adWrapper.isInterstitialAd() && !adWrapper.isForcedAd() && adWrapper.getFailedNetworkList().isEmpty()) {
			new Timer(adWrapper, this, networkSupplier, activity).start();
		}
		supplier.requestAd(adWrapper);
	}

	public void closeAd(boolean self) {
		// self marks an app-initiated close ("app_closed"); otherwise the user closed it.
		String reason = self ? "app_closed" : "user_closed";
		for (AdlooperView view : views) {
			if (view.getActiveAdWrapper() != null) {
				onAdClosed(view.getActiveAdWrapper(), reason);
			}
		}
	}

	public void onBannerCloseButtonClick() {
		if (bannerView.getActiveAdWrapper() != null) {
			onAdClosed(bannerView.getActiveAdWrapper(), "user_closed");
		}
	}

	public boolean isAdReady(String placement) {
		// The new AdWrapper is used only for its location, though its constructor still takes a
		// request id.
		return networkSupplier != null && networkSupplier.isCachedAdExistForLocation(new AdWrapper(placement));
	}

	public void setAdLooperListener(AdLooperListener listener) {
		this.adLooperListener = listener;
	}

	public AdLooperListener getAdLooperListener() {
		return adLooperListener;
	}

	/**
	 * Test hook: writes the expiry values as text under common param keys, where
	 * getCommonParamLong reads them back.
	 */
	public void setAdExpiryTestParam(long lastRequestExpire, long lockExpire, long responseExpire) {
		AdPreferences cache = AdPreferences.getInstance();
		cache.cache(AdConfig.getCommonParamKey("last_request_expire"), String.valueOf(lastRequestExpire));
		cache.cache(AdConfig.getCommonParamKey("lock_expire"), String.valueOf(lockExpire));
		cache.cache(AdConfig.getCommonParamKey("expire_interval"), String.valueOf(responseExpire));
	}

	public AdUnitType getAdUnitTypeFromPlacement(String placement) {
		return AdUnitType.getAdUnitTypeByName(AdPreferences.getString(AdConfig.getAdUnitTypeKey(placement)));
	}

	public void clearPrefs() {
		AdPreferences.clear();
	}

	public long getRefreshInterval() {
		// The setting is in seconds: the default of 30 gives 30000 ms.
		return AdPreferences.getInstance().getCommonParamLong("refresh_interval", 30) * 1000;
	}

	public long getXpromoUnitDisplayInterval() {
		// Seconds again: the default of 10 gives 10000 ms.
		return AdPreferences.getInstance().getCommonParamLong("xpromo_unit_interval", 10) * 1000;
	}

	// ---------------------------------------------------------------- answers of the suppliers

	@Override
	public void onAdLoadSuccessful(AdWrapper adWrapper, CachingMode cachingMode) {
		// onAdClosed marks a request closed before anything else, so an answer that arrives later
		// cannot reopen a view.
		if (adWrapper.isClosed()) {
			if (AdConfig.DEBUG) Log.d(TAG, "Dropping the answer of closed request " + adWrapper.getAdRequestId());
			return;
		}
		adWrapper.setAdAlreadyReceived(true);
		logAdFetchSuccessfull(ShowAdErrorType.NO_ERROR.toString(), adWrapper, cachingMode);
		if (adWrapper.isBannerAd()) {
			bannerView.displayAd(adWrapper);
			if (adLooperListener != null) adLooperListener.onBannerAdDisplay();
		} else if (adWrapper.isSquareAd()) {
			squareView.displayAd(adWrapper);
			if (adLooperListener != null) adLooperListener.onSquareAdDisplay();
		} else {
			// The interstitial view shows only house-ad bitmaps; a network with no bitmap shows
			// its own interstitial, and the client is still notified.
			if (adWrapper.getBitmap() != null) {
				interstitialView.displayAd(adWrapper);
			}
			if (adLooperListener != null) adLooperListener.onInterstitialAdDisplay();
		}
	}

	@Override
	public void onAdLoadFailed(AdWrapper adWrapper) {
		logAdFetchFailed(adWrapper.getFailureReason(), adWrapper);
		BaseAdSupplier supplier = adWrapper.getAdSupplier();
		if (supplier == null) {
			failRequest(adWrapper, ShowAdErrorType.AD_SUPPLIER_FETCH_FAILED.toString());
			return;
		}
		// Retries happen only in mediation. After counting the failure, the same supplier is asked
		// again unless its limit was exceeded or the validator says to move on.
		if (adWrapper.getRequestedSupplier() == null) {
			networkValidator.updateAdFetchRetry(adWrapper);
			if (!networkValidator.updateAdLimitExceed(adWrapper) && !networkValidator.shouldGetNextAdSupplier(adWrapper)) {
				if (AdConfig.DEBUG) Log.d(TAG, "Retrying " + supplier.getAdNetworkType().getSupplierName());
				supplier.requestAd(adWrapper);
				return;
			}
		}
		// Otherwise the supplier is excluded for this request and the next one is chosen, which
		// ends in failRequest when none is left.
		adWrapper.addToFailedSuppliers(supplier);
		getAdFromSupplier(adWrapper);
	}

	@Override
	public void onAdClicked(AdWrapper adWrapper) {
		// Logged before the listener check, so clicks are recorded even with no listener.
		logAdEvent("ad_clicked", adWrapper, null);
		if (adLooperListener == null || adWrapper == null) return;
		if (adWrapper.isBannerAd()) {
			adLooperListener.onBannerAdClick();
		} else if (adWrapper.isSquareAd()) {
			adLooperListener.onSquareAdClick();
		} else {
			adLooperListener.onInterstitalAdClick();
		}
	}

	@Override
	public void onAdClosed(AdWrapper adWrapper, String reason) {
		// Set first so that any late load answer is dropped by onAdLoadSuccessful.
		adWrapper.setClosed(true);
		logAdEvent("ad_closed", adWrapper, reason);
		for (AdlooperView view : views) {
			// Compared by identity, so only the view showing this exact request exits.
			if (view.getActiveAdWrapper() == adWrapper) {
				view.exit(reason);
			}
		}
		if (adWrapper.getAdSupplier() != null) {
			adWrapper.getAdSupplier().onAdClosed(adWrapper);
		}
		if (adLooperListener == null) return;
		if (adWrapper.isBannerAd()) {
			adLooperListener.onBannerAdDismiss();
		} else if (adWrapper.isSquareAd()) {
			adLooperListener.onSquareAdDismiss();
		} else {
			adLooperListener.onInterstitialAdDismiss();
		}
	}

	@Override
	public void onAdRequestExpired(String error, AdWrapper adWrapper) {
		onAdRequestExpired(error, adWrapper, true);
	}

	/** Marks the request expired; the client hears of it only when notifyClient is set. */
	public void onAdRequestExpired(String error, AdWrapper adWrapper, boolean notifyClient) {
		adWrapper.setIsExpired(true);
		// With notifyClient false the request is only marked expired, and the client hears nothing
		// from here.
		if (notifyClient) {
			failRequest(adWrapper, error);
		}
	}

	/** Tells the client that this request gets no ad: its type's load failure, then the request's data. */
	private void failRequest(AdWrapper adWrapper, String reason) {
		// Stored before the listener check, so the wrapper keeps the reason even when no listener
		// is set.
		adWrapper.setFailureReason(reason);
		if (AdConfig.DEBUG) Log.d(TAG, "Ad request failed for " + adWrapper.getLocationCategory() + ": " + reason);
		if (adLooperListener == null) return;
		if (adWrapper.isBannerAd()) {
			adLooperListener.onBannerAdLoadFailed();
		} else if (adWrapper.isSquareAd()) {
			adLooperListener.onSquareAdLoadFailed();
		} else {
			adLooperListener.onInterstitialAdLoadFailed();
		}
		BaseAdSupplier supplier = adWrapper.getAdSupplier();
		// Missing parts become empty strings; the supplier name goes into the campaign_type slot.
		AdError error = new AdError("ad_request_failed", reason,
				adWrapper.getAdUnitType() == null ? "" : adWrapper.getAdUnitType().getName(),
				supplier == null ? "" : supplier.getAdNetworkType().getSupplierName(),
				String.valueOf(adWrapper.getAdRequestId()));
		Map<String, String> data = new HashMap<String, String>();
		data.put("error", error.getError());
		data.put("failure_reason", error.getFailureReason());
		data.put("ad_unit_type", error.getAdUnitType());
		data.put("campaign_type", error.getCampaignType());
		data.put("request_id", error.getRequestId());
		// The client gets JSON with the keys error, failure_reason, ad_unit_type, campaign_type
		// and request_id.
		adLooperListener.onAdRequestFailed(new JSONObject(data).toString());
	}

	@Override
	public AdWrapper fetchSuccessfullExpiryValidation(AdRequestQueue queue, CachingMode cachingMode) {
		return queue.fetchSuccessfullExpiryValidation(cachingMode);
	}

	@Override
	public AdWrapper fetchFailedExpiryValidation(AdRequestQueue queue) {
		return queue.fetchFailedExpiryValidation();
	}

	@Override
	public void preloadAd(String location) {
		// Asks every supplier listed at the location to preload; this needs initSuppliers to have
		// run.
		for (BaseAdSupplier supplier : networkSupplier.getAdSupplierListForLocation(location).values()) {
			supplier.preload(location);
		}
	}

	@Override
	public void updateEligibility(AdNetworkType netType, int eligibleStatus) {
		// Without an ad type, eligibility is updated as INTERSTITIAL.
		updateEligibility(netType, eligibleStatus, AdType.INTERSTITIAL);
	}

	@Override
	public void updateEligibility(AdNetworkType netType, int eligibleStatus, AdType adType) {
		// Only when Eligibility accepts the change is the combined value written; storeSettings
		// never overwrites it afterwards.
		if (Eligibility.checkForEligibilityBeforeUpdate(netType.getSupplierName(), eligibleStatus, adType)) {
			AdPreferences.setString(AdConfig.getAdEligibleKey(netType.getSupplierName()),
					String.valueOf(Eligibility.constructFinalEligible(netType, eligibleStatus, adType)));
		}
	}

	@Override
	public void logAdFetchFailed(String error, AdWrapper adWrapper) {
		logAdEvent("ad_fetch_failed", adWrapper, error);
	}

	@Override
	public void logAdFetchSuccessfull(String error, AdWrapper adWrapper, CachingMode cachingMode) {
		logAdEvent("ad_fetch_successful", adWrapper, error);
	}

	@Override
	public void logNetworkRequested(AdWrapper adWrapper) {
		logAdEvent("network_requested", adWrapper, null);
	}

	/**
	 * Every ad event carries the request id, location and level, plus the network once a supplier
	 * has been assigned.
	 */
	private void logAdEvent(String type, AdWrapper adWrapper, String detail) {
		Map<String, String> params = new HashMap<String, String>();
		if (adWrapper != null) {
			params.put("request_id", String.valueOf(adWrapper.getAdRequestId()));
			params.put("location", adWrapper.getLocationCategory());
			params.put("level", String.valueOf(adWrapper.getLevel()));
			if (adWrapper.getAdSupplier() != null) {
				params.put("network", adWrapper.getAdSupplier().getAdNetworkType().getSupplierName());
			}
		}
		if (detail != null) {
			params.put("detail", detail);
		}
		EventManager.logEvent(type, params);
	}

	@Override
	public BannerView getBannerView() {
		return bannerView;
	}

	@Override
	public BannerView getSquareView() {
		return squareView;
	}

	@Override
	public InterstitialView getInterstitialView() {
		return interstitialView;
	}

	// ---------------------------------------------------------------- rating popup

	public void requestRating() {
		requestRating(null, 0, null);
	}

	public void requestRating(Integer triggerLevel) {
		requestRating(null, triggerLevel, null);
	}

	public void requestRating(String triggerName, Integer triggerLevel, RelativeLayout container) {
		// The trigger is recorded even when the popup cannot be shown yet.
		ratingTriggerName = triggerName;
		ratingTriggerLevel = triggerLevel;
		// Nothing is queued: when the assets are not ready, this request is simply dropped.
		if (fiveStarView.arePopupAssetsReady()) {
			fiveStarView.displayPopup();
		} else if (AdConfig.DEBUG) {
			Log.d(TAG, "Rating popup assets are not downloaded yet");
		}
	}

	public String getAppOrientationAtRuntime() {
		// Any orientation other than landscape, including undefined, reports "portrait".
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? "landscape" : "portrait";
	}

	public void onRateAppDisplayed() {
		logRatingEvent("rate_app_displayed", null);
	}

	public void onRateAppClicked(float rating) {
		logRatingEvent("rate_app_clicked", String.valueOf(rating));
	}

	public void onRateAppClosed(String reason) {
		logRatingEvent("rate_app_closed", reason);
		// The close event is logged before the view exits, while the trigger fields still describe
		// this popup.
		fiveStarView.exit(reason);
	}

	private void logRatingEvent(String type, String detail) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("trigger_name", ratingTriggerName == null ? "" : ratingTriggerName);
		// A null trigger level is written as "null", and a null trigger name as an empty string.
		params.put("trigger_level", String.valueOf(ratingTriggerLevel));
		if (detail != null) {
			params.put("detail", detail);
		}
		EventManager.logEvent(type, params);
	}

	public String getFiveStarTitle() {
		// These popup texts come from common params and use the defaults shown when the settings
		// lack them.
		return getCommonParam("five_star_title", "Rate this game");
	}

	public String getFiveStarMessage() {
		return getCommonParam("five_star_message", "Enjoying the game? Please rate it.");
	}

	public String getFiveStarButtonText() {
		return getCommonParam("five_star_button", "OK");
	}
}
