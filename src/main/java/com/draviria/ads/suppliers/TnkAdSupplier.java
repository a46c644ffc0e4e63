/*
 * Connects the Tnk featured-ad SDK to the BaseAdSupplier contract, without caching or preloading.
 * onCreate reads the publisher id from AdPreferences, starts the TnkSession, prepares the featured
 * ad and then creates the CustomTnkDelegate. It must run before loading or displaying, because
 * both pass that delegate to the SDK. loadAd posts a showCpcFeaturedAd call to the handler, while
 * displayAd makes the same call directly. Integration status comes from an asynchronous
 * publish-state query.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.Context;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.tnkfactory.ad.ServiceCallback;
import com.tnkfactory.ad.TnkSession;

/**
 * Tnk Ad Supplier Implementation
 *
 * @see BaseAdSupplier
 *
 */
public class TnkAdSupplier extends BaseAdSupplier {
	/**
	 * Read in onCreate and checked by areNetworkKeysPresent.
	 */
	private String publisherId;

	public TnkAdSupplier(Activity activity, IAdSupplierListener adSupplierListener, AdNetworkType adNetworkType) {
		super(activity, adSupplierListener, adNetworkType);
	}

	@Override
	protected CustomTnkDelegate getDelegate() {
		return (CustomTnkDelegate) supplierDelegate;
	}

	@Override
	protected void onCreate() {
		TnkSession.enableLogging(true);
		publisherId = AdPreferences.getString(AdConfig.getAppIdentifierKey(adNetworkType.getSupplierName()));
		 TnkSession.initInstance(activity, publisherId);
		 TnkSession.applicationStarted(activity);
		 TnkSession.prepareCpcFeaturedAd(activity, "Today's Apps");

		 // The delegate is created only after the session calls, so getDelegate() returns null
		 // until onCreate has run.
		 supplierDelegate = new CustomTnkDelegate(this, activity, adSupplierListener, handler);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onStart() {
	}
	
	@Override
	public boolean onBackPressed() {
		return true;
	}
	
	@Override
	public void onAdClosed(AdWrapper wrapper) {

	}

	@Override
	public void requestIntegrationStatus() {
		TnkSession.queryPublishState(activity, false, new ServiceCallback() {
			@Override
			public void onReturn(Context context, Object result) {
				// The result is cast to Integer. States 0, 1 and 2 all lead to success and
				// eligibility 4; any other value goes to updateFailureEligibility.
				int state = ((Integer) result).intValue();
				switch (state) {
					case 1:
					case 0:
					case 2:
						onAdNetworkCall("requestIntegrationStatusSuccess");
						adSupplierListener.updateEligibility(getAdNetworkType(), 4);
						break;
					default :
						onAdNetworkCall("requestIntegrationStatusFailure");
						updateFailureEligibility();
						break;
				}
			}
		});
	}

	@Override
	public boolean isAdCached(String placementOptions) {
		return false;
	}

	@Override
	public void closeBannerAd() {
	}

	@Override
	public void closeSquareAd() {
	}

	// this will be always false
	@Override
	protected boolean canPreload(boolean placementOptions) {
		return false;
	}

	@Override
	protected void sendCacheRequest(String placement, boolean placementOptions) {
	}

	@Override
	protected void loadAd(AdWrapper wrapper) {
		if (AdConfig.DEBUG)
			System.out.println("devuser: from loadAd");
		// There is no separate load step: loading shows the featured ad through the handler.
		loadInterstitial();
	}

	private void loadInterstitial() {

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (AdConfig.DEBUG)
					System.out.println("devuser: from loadInterstitial");

				TnkSession.showCpcFeaturedAd(activity, getDelegate());
				onAdNetworkCall("loadInterstitial");
			}
		});

	}

	@Override
	protected void displayAd(String dummyPlacement, BaseSupplierDelegate.CachingMode cachingModeNewAdRequest) {
		// Unlike loadInterstitial, this calls the SDK directly rather than through the handler, so
		// it runs on the caller's thread.
		TnkSession.showCpcFeaturedAd(activity, getDelegate());
		onAdNetworkCall("displayAd");
	}
	
	@Override
	public void refreshAd(AdWrapper wrapper) {
		
	}
	
	// common methods
	@Override
	public boolean isNativeAdNetwork() {
		return false;
	}

	@Override
	public boolean areNetworkKeysPresent() {
		// Only publisherId is checked, since it is the only key this supplier reads.
		if (publisherId != null && !publisherId.isEmpty())
			return true;

		return false;
	}

	@Override
	public void setIsCaching(boolean isCaching) {
	}
}
