/*
 * Serves house ads from a list of campaigns kept in the preferences as JSON. Each request path
 * (loadAd, displayAd, refreshAd, showCampaign) goes through prepareCampaign, which fetches the
 * list again when it is missing or stale. On the handler, chooseAndLoad then picks a campaign and
 * AssetsAsyncDownloader makes sure its image file exists. onCampaignImageReady or answerFailure
 * then answers either the given wrapper or the one waiting in the request queue. Shown counts per
 * campaign id live in the preferences and grow on each successful load.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.draviria.ads.AdAsyncDownload;
import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.AssetsAsyncDownloader;
import com.draviria.ads.DownloadHelper;
import com.draviria.ads.Eligibility;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.IAssetsView;
import com.draviria.ads.ShowAdErrorType;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

/**
 * House ads: the campaigns of one collection ("adlooper" here, "kiwi" for KiwiAdSupplier) come from the
 * backend and are kept in the preferences; a campaign is shown while its package is not installed and its
 * shown count is under its limit. The Aggregator's own views show them.
 */
public class AdlooperAdSupplier extends BaseAdSupplier {

	public AdlooperAdSupplier(Activity activity, IAdSupplierListener adSupplierListener, AdNetworkType adNetworkType) {
		super(activity, adSupplierListener, adNetworkType);
	}

	/**
	 * The list key carries no tag, while the refresh-time and count keys add one; a subclass
	 * overrides all three to keep its data apart.
	 */
	protected String getCampaignsKey() {
		return "adlooper_campaigns";
	}

	protected String getRefreshTimeKey(String tag) {
		return "adlooper_campaigns_refresh_time_" + tag;
	}

	protected String getAdCountKey(String tag) {
		return "adlooper_ad_count_" + tag;
	}

	/** Seconds after which the campaigns are fetched again. */
	protected long getRefreshPeriod() {
		// isCampaignRefreshDue multiplies this by 1000, so 3600 seconds becomes 3,600,000 ms, one
		// hour.
		return 3600L;
	}

	@Override
	protected BaseSupplierDelegate getDelegate() {
		return supplierDelegate;
	}

	@Override
	protected void onCreate() {
		supplierDelegate = new HouseAdDelegate(this);
	}

	@Override
	public void onPause() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "onPause: house ads are shown by the Aggregator's views");
	}

	@Override
	public void onResume() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "onResume: house ads are shown by the Aggregator's views");
	}

	@Override
	public void onStart() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "onStart: nothing to start for house ads");
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onAdClosed(AdWrapper adWrapper) {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "house ad closed for location " + adWrapper.getLocationCategory());
	}

	@Override
	public void requestIntegrationStatus() {
		// Any ad type still needing an eligibility check makes the supplier report eligibility
		// value 4 for its network type.
		Set<AdType> eligibilityCheckNeededSet = Eligibility.checkForEligibility(adNetworkType.getSupplierName());
		if (eligibilityCheckNeededSet.size() > 0) {
			adSupplierListener.updateEligibility(getAdNetworkType(), 4);
		}
	}

	@Override
	public boolean isAdCached(String location) {
		// Always false, as is canPreload, so no request is served from a cache and each one runs
		// prepareCampaign.
		return false;
	}

	@Override
	public void closeBannerAd() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "closeBannerAd: the banner view removes house ads itself");
	}

	@Override
	public void closeSquareAd() {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "closeSquareAd: the square view removes house ads itself");
	}

	/** Loads the campaign after the wrapper's current one and answers with the same wrapper. */
	@Override
	public void refreshAd(AdWrapper adWrapper) {
		adSupplierListener.logNetworkRequested(adWrapper);
		onAdNetworkCall("refreshAd");
		// direct = true answers this wrapper with CACHE_DISABLED instead of the queue's wrapper,
		// and picks the campaign after the wrapper's current one.
		prepareCampaign(adWrapper, true, null);
	}

	@Override
	public boolean isNativeAdNetwork() {
		return true;
	}

	@Override
	public boolean areNetworkKeysPresent() {
		return true;
	}

	@Override
	public void setIsCaching(boolean isCaching) {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "setIsCaching(" + isCaching + "): house ads are not cached");
	}

	@Override
	protected boolean canPreload(boolean placementOptions) {
		return false;
	}

	@Override
	protected void sendCacheRequest(String location, boolean placementOptions) {
		if (AdConfig.DEBUG)
			Log.d(getTag(), "sendCacheRequest: house ads are not cached, location " + location);
	}

	@Override
	protected void loadAd(AdWrapper adWrapper) {
		onAdNetworkCall("loadAd");
		prepareCampaign(adWrapper, false, null);
	}

	@Override
	protected void displayAd(String location, BaseSupplierDelegate.CachingMode cachingModeNewRequest) {
		onAdNetworkCall("displayAd");
		// Uses the wrapper the delegate holds, answered through the request queue like loadAd.
		prepareCampaign(supplierDelegate.getAdWrapper(), false, null);
	}

	/** Adds the campaign checks (all installed, all at their limit) when campaigns are cached. */
	@Override
	public AdWrapper checkAdValidity(AdNetworkType type, AdWrapper adWrapper) {
		super.checkAdValidity(type, adWrapper);
		JSONArray campaigns = getCachedCampaigns();
		// Only a wrapper that passed the base checks gets the campaign reason; with no kept
		// campaigns the base result stands.
		if (ShowAdErrorType.NO_ERROR.toString().equals(adWrapper.getFailureReason())
				&& campaigns != null && campaigns.length() > 0 && chooseCampaign(campaigns, null) == null) {
			adWrapper.setFailureReason(getNoCampaignReason(campaigns));
		}
		return adWrapper;
	}

	/** Shows campaign campaignId of this collection, without mediation. */
	public void showCampaign(AdWrapper adWrapper, int campaignId) {
		adWrapper.setAdSupplier(this);
		onAdNetworkCall("showCampaign " + campaignId);
		prepareCampaign(adWrapper, true, campaignId);
	}

	/**
	 * Gets the campaigns (fetched again when none are kept or they are older than the refresh period),
	 * then picks one for the wrapper (campaignId, when given). direct: answer the wrapper itself instead of
	 * the request queue.
	 */
	private void prepareCampaign(final AdWrapper adWrapper, final boolean direct, final Integer campaignId) {
		final Runnable choose = new Runnable() {
			@Override
			public void run() {
				try {
					chooseAndLoad(adWrapper, direct, campaignId);
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		};
		// Fresh kept campaigns are used without a request; the choice is still posted to the
		// handler, so both paths run chooseAndLoad there.
		if (getCachedCampaigns() != null && !isCampaignRefreshDue()) {
			handler.post(choose);
			return;
		}
		final String tag = adNetworkType.getSupplierName();
		final String url = AdConfig.CAMPAIGNS_URL + tag;
		if (AdConfig.DEBUG)
			Log.d(getTag(), "fetching campaigns from " + url);
		new DownloadHelper(handler).asyncDownload(new AdAsyncDownload() {
			@Override
			public void request() throws Exception {
				// The response is an object holding the list under the supplier name, for example
				// {"adlooper": [...]}.
				JSONArray campaigns = new JSONObject(DownloadHelper.readFromUrl(url, AdPreferences.getString("game_tag")))
						.getJSONArray(tag);
				// The list is stored before choose runs because chooseAndLoad reads it back from
				// the preferences, not from this local variable.
				AdPreferences.setString(getCampaignsKey(), campaigns.toString());
				AdPreferences.setString(getRefreshTimeKey(tag), String.valueOf(System.currentTimeMillis()));
				if (AdConfig.DEBUG)
					Log.d(getTag(), "stored " + campaigns.length() + " campaigns of " + tag);
				handler.post(choose);
			}

			@Override
			public void onFailure() {
				if (AdConfig.DEBUG)
					Log.d(getTag(), "campaigns fetch failed for " + tag + ", using the kept campaigns if any");
				// A failed fetch still runs the choice, so the last kept list can serve the
				// request even if stale; with none, the request ends as a fetch failure.
				handler.post(choose);
			}
		});
	}

	private void chooseAndLoad(AdWrapper adWrapper, boolean direct, Integer campaignId) {
		JSONArray campaigns = getCachedCampaigns();
		if (campaigns == null || campaigns.length() == 0) {
			answerFailure(AdValidator.getFetchFailed(adNetworkType), adWrapper, direct);
			return;
		}
		JSONObject campaign = campaignId != null ? findCampaign(campaigns, campaignId)
				: chooseCampaign(campaigns, adWrapper != null ? adWrapper.getCampaign() : null);
		// An explicit id that is not in the list is a fetch failure, not a limit or installed
		// reason.
		if (campaign == null && campaignId != null) {
			answerFailure(AdValidator.getFetchFailed(adNetworkType), adWrapper, direct);
			return;
		}
		if (campaign == null) {
			answerFailure(getNoCampaignReason(campaigns), adWrapper, direct);
			return;
		}
		loadCampaignImage(campaign, adWrapper, direct);
	}

	private static JSONObject findCampaign(JSONArray campaigns, int campaignId) {
		for (int i = 0; i < campaigns.length(); i++) {
			JSONObject c = campaigns.optJSONObject(i);
			// The -1 default keeps campaigns without an id from matching any id other than -1.
			if (c != null && c.optInt("id", -1) == campaignId) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The first campaign (after the current one, when there is one) whose package is not installed and
	 * whose shown count is under its limit; null when there is none.
	 */
	private JSONObject chooseCampaign(JSONArray campaigns, JSONObject current) {
		// The choice rotates past the current campaign: with ids 5, 7, 9 and current 7, start is 2
		// and indexes 2, 0, 1 are tried, giving 9, then 5, then 7. A current id not in the list
		// starts at 0.
		int start = 0;
		if (current != null) {
			for (int i = 0; i < campaigns.length(); i++) {
				JSONObject c = campaigns.optJSONObject(i);
				if (c != null && c.optInt("id") == current.optInt("id")) {
					start = i + 1;
					break;
				}
			}
		}
		for (int i = 0; i < campaigns.length(); i++) {
			JSONObject c = campaigns.optJSONObject((start + i) % campaigns.length());
			// optInt reads a missing limit as 0, so such a campaign passes only when its shown
			// count is below 0.
			if (c != null && !isPackageInstalled(c.optString("package"))
					&& getShownCount(c) < c.optInt("limit")) {
				return c;
			}
		}
		return null;
	}

	/** Why no campaign can be shown: every package installed, else the rest are at their limit. */
	private String getNoCampaignReason(JSONArray campaigns) {
		for (int i = 0; i < campaigns.length(); i++) {
			JSONObject c = campaigns.optJSONObject(i);
			// One campaign whose package is not installed is enough to report the limit reason;
			// only when every package is installed is the installed reason returned.
			if (c != null && !isPackageInstalled(c.optString("package"))) {
				return AdValidator.getLimitExceedError(adNetworkType);
			}
		}
		return AdValidator.getAllAdInstalledErrorType(adNetworkType);
	}

	private void loadCampaignImage(final JSONObject campaign, final AdWrapper adWrapper, final boolean direct) {
		// The campaign's image field is a single asset name, so the downloader handles one file
		// and calls back through this anonymous view.
		AssetsAsyncDownloader downloader = new AssetsAsyncDownloader(handler, campaign.optString("image"), new IAssetsView() {
			@Override
			public void assignBitmapsAfterDownload() {
				try {
					// Errors here are logged as events rather than thrown, since this runs from
					// the downloader's callback.
					onCampaignImageReady(campaign, adWrapper, direct);
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
		if (downloader.areAllAssetsPresent()) {
			onCampaignImageReady(campaign, adWrapper, direct);
		} else {
			downloader.update();
		}
	}

	private void onCampaignImageReady(JSONObject campaign, AdWrapper adWrapper, boolean direct) {
		Bitmap bitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(campaign.optString("image")));
		// A missing or undecodable image, for example after a failed download, fails the request
		// with the fetch-failed reason.
		if (bitmap == null) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "image of campaign " + campaign.optInt("id") + " not available");
			answerFailure(AdValidator.getFetchFailed(adNetworkType), adWrapper, direct);
			return;
		}
		onAdNetworkCall("campaignLoaded " + campaign.optInt("id"));
		BaseSupplierDelegate.CachingMode mode = direct ? BaseSupplierDelegate.CachingMode.CACHE_DISABLED : supplierDelegate.getCachingStatus();
		// direct answers the caller's wrapper; otherwise the Aggregator returns the wrapper
		// waiting in the request queue, which is not answered when it is null or expired.
		AdWrapper target = direct ? adWrapper : adSupplierListener.fetchSuccessfullExpiryValidation(getAdRequestQueue(), mode);
		if (target != null && !target.isExpired()) {
			target.setCampaign(campaign);
			target.setBitmap(bitmap);
			String countKey = getAdCountKey(String.valueOf(campaign.optInt("id")));
			// The shown count grows on each successful load, not on display: a count of 2 is
			// stored as "3", and once it reaches the campaign's limit chooseCampaign skips the
			// campaign.
			AdPreferences.setString(countKey, String.valueOf(getShownCount(campaign) + 1));
			adSupplierListener.onAdLoadSuccessful(target, mode);
		}
		if (!direct) {
			// Only queue answers release the fetch lock, passing whether the load succeeded;
			// direct answers leave it untouched.
			releaseAdFetchLock(true);
		}
	}

	private void answerFailure(String reason, AdWrapper adWrapper, boolean direct) {
		onAdNetworkCall("campaignFailed: " + reason);
		// Chooses the wrapper the same way as onCampaignImageReady, and sets the failure reason
		// before onAdLoadFailed.
		AdWrapper target = direct ? adWrapper : adSupplierListener.fetchFailedExpiryValidation(getAdRequestQueue());
		if (target != null && !target.isExpired()) {
			target.setFailureReason(reason);
			adSupplierListener.onAdLoadFailed(target);
		}
		if (!direct) {
			releaseAdFetchLock(false);
		}
	}

	private JSONArray getCachedCampaigns() {
		String stored = AdPreferences.getString(getCampaignsKey());
		// An empty or unparsable stored list reads as none, which makes prepareCampaign fetch
		// again and makes chooseAndLoad fail.
		if (stored == null || stored.isEmpty()) {
			return null;
		}
		try {
			return new JSONArray(stored);
		} catch (Exception e) {
			if (AdConfig.DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	private boolean isCampaignRefreshDue() {
		String lastFetch = AdPreferences.getString(getRefreshTimeKey(adNetworkType.getSupplierName()));
		// A missing or unparsable time counts as 0, so the refresh is due at once.
		long last = 0;
		try {
			if (lastFetch != null) {
				last = Long.parseLong(lastFetch);
			}
		} catch (NumberFormatException e) {
			last = 0;
		}
		return System.currentTimeMillis() - last >= getRefreshPeriod() * 1000L;
	}

	private int getShownCount(JSONObject campaign) {
		return AdPreferences.getIntWithExceptionHandling(getAdCountKey(String.valueOf(campaign.optInt("id"))));
	}

	private boolean isPackageInstalled(String packageName) {
		// A campaign without a package name counts as not installed and stays eligible.
		if (packageName == null || packageName.isEmpty()) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The house ad supplier's request state: its current wrapper and caching mode. */
	private static class HouseAdDelegate extends BaseSupplierDelegate {

		/**
		 * The wrapper the supplier last handed to the delegate; displayAd reads it.
		 */
		private AdWrapper adWrapper;

		HouseAdDelegate(AdlooperAdSupplier adSupplier) {
			this.mAdSupplier = adSupplier;
		}

		@Override
		public void setAdWrapper(AdWrapper adWrapper) {
			this.adWrapper = adWrapper;
		}

		@Override
		public AdWrapper getAdWrapper() {
			return adWrapper;
		}

		@Override
		public CachingMode getCachingStatus() {
			// cachingMode and mAdSupplier are fields of BaseSupplierDelegate; this delegate only
			// stores and returns them.
			return cachingMode;
		}

		@Override
		public void setCachingStatus(CachingMode cachingMode) {
			this.cachingMode = cachingMode;
		}
	}
}
