/*
 * Connects the MoPub SDK to the BaseAdSupplier contract for interstitial, banner and square ads.
 * onCreate reads three ad unit ids from AdPreferences, creates the CustomMopubDelegate and
 * registers it as listener on every MoPub object, so it must run before any other call. Load
 * requests are posted to the handler; banner and square views are built lazily with autorefresh
 * off, while a separate set of dummy objects is loaded only to probe eligibility. showBannerAd and
 * showSquareAd attach a loaded view to the listener's container and report success. The isCaching
 * flag keeps sendCacheRequest from starting a second interstitial load, and onStop destroys the
 * live interstitial and views.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.Eligibility;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.events.EventManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.Set;

public class MopubAdSupplier extends BaseAdSupplier {

	/**
	 * Ad unit ids read in onCreate, per supplier name: interstitialKey under the app identifier
	 * key, bannerKey under the app signature key and squareKey under the aux key.
	 */
	private String interstitialKey;
	private String bannerKey;
	private String squareKey;
	/**
	 * Live banner and square views, created lazily by initBannerView and initSquareView and set
	 * back to null by closeBannerAd and closeSquareAd; onPause and onResume only toggle their
	 * visibility.
	 */
	MoPubView bannerAd;
	MoPubView squareAd;

	/**
	 * Interstitial used for real display and caching. After onStop destroys it and sets it to
	 * null, loadInterstitial reports an internal error through the delegate.
	 */
	MoPubInterstitial mInterstitial;

	/**
	 * Last object passed to setResponseAd, stored both in its typed field and in responseAd.
	 */
	MoPubView responseMopubView;
	MoPubInterstitial responseInterstitial;
	/**
	 * True once loadInterstitial has started; sendCacheRequest starts no new load while it is set,
	 * and setIsCaching is the only method here that clears it.
	 */
	boolean isCaching;
	/**
	 * Probe objects loaded only by requestIntegrationStatus; isDummyAd lets the shared delegate
	 * tell their callbacks apart from those of the real ads.
	 */
	MoPubInterstitial dummyInterstitial;
	MoPubView dummyBanner;
	MoPubView dummySquare;
	Object responseAd;

	public MopubAdSupplier(Activity activity, IAdSupplierListener listener, AdNetworkType type) {
		super(activity, listener, type);
		if (AdConfig.DEBUG) {
			Log.d(getTag(), "mopub adsupplier constructor called");
		}
	}

	@Override
	protected CustomMopubDelegate getDelegate() {
		return (CustomMopubDelegate) supplierDelegate;
	}

	@Override
	protected void onCreate() {
		// The delegate has to exist before the MoPub objects below, because getDelegate() is
		// registered as their listener.
		supplierDelegate = new CustomMopubDelegate(this, activity, adSupplierListener);
		interstitialKey = AdPreferences.getString(AdConfig.getAppIdentifierKey(adNetworkType.getSupplierName()));
		bannerKey = AdPreferences.getString(AdConfig.getAppSignatureKey(adNetworkType.getSupplierName()));
		squareKey = AdPreferences.getString(AdConfig.getAppNetworkKeyAuxKey(adNetworkType.getSupplierName()));
		mInterstitial = new MoPubInterstitial(activity, interstitialKey);
		// The dummy uses the same interstitial key as the real object, so only object identity
		// separates the two.
		dummyInterstitial = new MoPubInterstitial(activity, interstitialKey);

		if (AdConfig.DEBUG)
			Log.d(getTag(), "onCreate mopub - key used is: " + interstitialKey);
		mInterstitial.setInterstitialAdListener(getDelegate());
		dummyInterstitial.setInterstitialAdListener(getDelegate());
		// Dummy views are built only while still null, so a later onCreate keeps the existing
		// ones, but it always creates new interstitials.
		initDummyBannerView();
		initDummySquareView();
	}

	private void initDummyBannerView() {
		if (dummyBanner == null) {
			dummyBanner = new MoPubView(context);
			dummyBanner.setAdUnitId(bannerKey);
			dummyBanner.setBannerAdListener(getDelegate());
		}
	}

	private void initDummySquareView() {
		if (dummySquare == null) {
			dummySquare = new MoPubView(context);
			dummySquare.setAdUnitId(squareKey);
			dummySquare.setBannerAdListener(getDelegate());
		}
	}

	@Override
	public void onPause() {
		// Views are hidden, not destroyed, so onResume can show them again.
		if (bannerAd != null) {
			bannerAd.setVisibility(View.GONE);
		}
		if(squareAd!=null){
			squareAd.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AdConfig.DEBUG)
			Log.d(getTag(), "destroying the mopub object on exit");
		if (mInterstitial != null) {
			mInterstitial.destroy();
			mInterstitial = null;
		}
		// These calls also destroy the views and set them to null, so an onResume after onStop
		// finds nothing to show. Dummy views are not released here.
		closeBannerAd();
		closeSquareAd();
	}

	@Override
	public void onResume() {
		if (bannerAd != null) {
			bannerAd.setVisibility(View.VISIBLE);
		}
		if(squareAd!=null){
			squareAd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onAdClosed(final AdWrapper wrapper) {
		// Removal is posted to the handler, and the runnable reads bannerAd when it runs. If
		// removeView throws, closeBannerAd is skipped and the exception is logged.
		if (wrapper.isBannerAd() && bannerAd != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						adSupplierListener.getBannerView().removeView(bannerAd);
						closeBannerAd();
					} catch (Exception e) {
						if (AdConfig.DEBUG)
							e.printStackTrace();
						EventManager.logExceptionEvent(e, false, 0);
					}
				}
			});
		}else if(wrapper.isSquareAd() && squareAd!=null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						adSupplierListener.getSquareView().removeView(squareAd);
						closeSquareAd();
					} catch (Exception e) {
						if (AdConfig.DEBUG)
							e.printStackTrace();
						EventManager.logExceptionEvent(e, false, 0);
					}
				}
			});
		}
	}

	// displayInterstitial
	@Override
	protected void displayAd(String locationCode, final BaseSupplierDelegate.CachingMode cachingModeNewRequest) {
		// Shows only an interstitial that is already cached; when none is ready the listener gets
		// onAdLoadFailed and no load is started here. cachingModeNewRequest is passed unchanged to
		// onAdLoadSuccessful.
		try {
			if (mInterstitial.isReady()) {
				if (AdConfig.DEBUG)
					Log.d(getTag(), "Cached ad available. Displaying cached ad");
				mInterstitial.show();
				// The wrapper's view type is set to true before success is reported, the same as
				// in showBannerAd and showSquareAd.
				getDelegate().getAdWrapper().setViewType(true);
				adSupplierListener.onAdLoadSuccessful(getDelegate().getAdWrapper(), cachingModeNewRequest);
			} else {
				if (AdConfig.DEBUG)
					Log.d(getTag(), "mopub Cached Ad not available - call adfetchfailed");
				adSupplierListener.onAdLoadFailed(getDelegate().getAdWrapper());
			}
		} catch (Exception ex) {
			if (AdConfig.DEBUG) {
				ex.printStackTrace();
			}
			EventManager.logExceptionEvent(ex, false, 0);
		}
	}

	@Override
	public void requestIntegrationStatus() {
		// The set holds the ad types that still need a check; when it is empty nothing is probed.
		final Set<AdType> eligibilityCheckNeededSet = Eligibility.checkForEligibility(adNetworkType.getSupplierName());

		if (eligibilityCheckNeededSet.size() > 0) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), "still not in READY state, checking for eligibility");
			// Each type in the set loads its own dummy object on the handler, and the delegate can
			// identify those callbacks with isDummyAd.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (eligibilityCheckNeededSet.contains(AdType.INTERSTITIAL)) {
							dummyInterstitial.load();
						}
						if (eligibilityCheckNeededSet.contains(AdType.BANNER)) {
							dummyBanner.loadAd();
						}
						if(eligibilityCheckNeededSet.contains(AdType.SQUARE)){
							dummySquare.loadAd();
						}
					} catch (Exception ex) {
						if (AdConfig.DEBUG) {
							ex.printStackTrace();
						}
						EventManager.logExceptionEvent(ex, false, 0);
					}
				}
			});
		}
	}

	@Override
	public boolean isAdCached(String locationCode) {

		// A banner or square wrapper returns false at once, while a null wrapper falls through to
		// the readiness check. Example: with a null wrapper and a ready interstitial the result is
		// true; after onStop mInterstitial is null, so it is false.
		if (getDelegate().getAdWrapper() != null && !getDelegate().getAdWrapper().isInterstitialAd())
		{			
			if (AdConfig.DEBUG)
				Log.d(getTag(),
						"Cached ad not present, adwrapper not present in delegate or adwrapper is not for interstitial ad");
			return false;
		}
		else if (mInterstitial != null && mInterstitial.isReady()) {
			if (AdConfig.DEBUG)
				Log.d(getTag(), " isAdCached called: Cached ad present for placement - " + locationCode);
		} else {
			if (AdConfig.DEBUG)
				Log.d(getTag(), " isAdCached called: Cached ad not present for placement - " + locationCode);
		}

		return (mInterstitial != null && mInterstitial.isReady());
	}

	@Override
	public void closeBannerAd() {
		// Does nothing once bannerAd is null. Otherwise it hides and destroys the view and drops
		// the reference, so the next load builds a new view.
		if (bannerAd != null) {
			bannerAd.setVisibility(View.GONE);
			bannerAd.destroy();
			bannerAd = null;
		}
	}

	public void closeDummyBannerAd() {
		if (dummyBanner != null) {
			dummyBanner.setVisibility(View.GONE);
			dummyBanner.destroy();
			dummyBanner = null;
		}
	}

	public void closeDummySquareAd() {
		if (dummySquare != null) {
			dummySquare.setVisibility(View.GONE);
			dummySquare.destroy();
			dummySquare = null;
		}
	}

	@Override
	public void closeSquareAd() {
		if(squareAd!=null){
			squareAd.setVisibility(View.GONE);
			squareAd.destroy();
			squareAd = null;
		}
	}

	@Override
	public void refreshAd(final AdWrapper wrapper) {
		// With neither view alive there is nothing to reload, so failure is reported at once.
		if (bannerAd == null && squareAd == null) {
			if (adSupplierListener != null) {
				adSupplierListener.onAdLoadFailed(wrapper);
			}
		} else {
			adSupplierListener.logNetworkRequested(wrapper);
			onAdNetworkCall("refreshAd");
			// The flags are captured now because the runnable runs later on the handler; square is
			// checked before banner.
			final boolean isSquareAd = wrapper.isSquareAd();
			final boolean isBannerAd = wrapper.isBannerAd();
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if(isSquareAd){
							loadSquare();
						}else if (isBannerAd) {
							loadBanner();
						}
					} catch (Exception ex) {
						if (AdConfig.DEBUG) {
							ex.printStackTrace();
						}
						EventManager.logExceptionEvent(ex, false, 0);
					}
				}
			});
		}
	}

	private void loadInterstitial() {

		if (AdConfig.DEBUG) {
			Log.d(getTag(), "mopub - loadInterstitial called");
		}
		// The flag is set before the null check, so it is also true when the failure path below is
		// taken.
		isCaching = true;

		if (mInterstitial == null) {
			if (AdConfig.DEBUG) {
				Log.d(getTag(), "Interstitial object is NULL in mopub");
			}
			// A missing interstitial is reported as INTERNAL_ERROR through the delegate's own
			// failure callback, so it takes the same path as a failure reported by the SDK.
			getDelegate().onInterstitialFailed(null, MoPubErrorCode.INTERNAL_ERROR);
			return;
		}
		mInterstitial.load();
		onAdNetworkCall("loadInterstitial");
	}

	private void loadBanner() {
		if (AdConfig.DEBUG) {
			Log.d(getTag(), "loading banner - initiating banner view");
		}
		// initBannerView reuses an existing view, so a refresh reloads the same banner instead of
		// building a new one.
		initBannerView();
		bannerAd.loadAd();
		onAdNetworkCall("loadBanner");
	}

	private void loadSquare() {
		if (AdConfig.DEBUG) {
			Log.d(getTag(), "loading square - need to initiate square view");
		}
		initSquareView();
		squareAd.loadAd();
		onAdNetworkCall("loadSquare");
	}

	protected void showBannerAd() {
		if (AdConfig.DEBUG) {
			System.out.println("MOPUB:: showBannerAd()");
		}
		// The view is added only when it is not already in the listener's banner container, so
		// repeated calls never add it twice. Success and eligibility status 5 are reported in both
		// cases.
		if (bannerAd.getParent() != adSupplierListener.getBannerView()) {
			bannerAd.setVisibility(View.VISIBLE);
			adSupplierListener.getBannerView().addViewCustom(bannerAd);
		}
		supplierDelegate.getAdWrapper().setViewType(true);
		adSupplierListener.onAdLoadSuccessful(getDelegate().getAdWrapper(), supplierDelegate.getCachingStatus());
		adSupplierListener.updateEligibility(getAdNetworkType(), 5, AdType.BANNER);
	}

	protected void showSquareAd() {
		if (AdConfig.DEBUG) {
			System.out.println("MOPUB:: showSquareAd()");
		}
		// Same rule as showBannerAd: the view is attached only if it has a different parent, and
		// success is reported in both cases.
		if(squareAd.getParent()!=adSupplierListener.getSquareView()){

			squareAd.setVisibility(View.VISIBLE);
			adSupplierListener.getSquareView().addViewCustom(squareAd);
		}
		supplierDelegate.getAdWrapper().setViewType(true);
		adSupplierListener.onAdLoadSuccessful(getDelegate().getAdWrapper(), supplierDelegate.getCachingStatus());
		adSupplierListener.updateEligibility(getAdNetworkType(), 5, AdType.SQUARE);
	}

	private void initBannerView() {

		// With autorefresh off, the banner reloads only through loadAd or refreshAd.
		if (bannerAd == null) {
			bannerAd = new MoPubView(context);
			bannerAd.setAdUnitId(bannerKey);
			bannerAd.setBannerAdListener(getDelegate());
			bannerAd.setAutorefreshEnabled(false); // explicitly disable refresh

		}
	}

	private void initSquareView() {
		if(squareAd==null){
			squareAd = new MoPubView(context);
			if(AdConfig.DEBUG)
				Log.d(getTag(), "square ad key is: "+squareKey);
			squareAd.setAdUnitId(squareKey);
			squareAd.setBannerAdListener(getDelegate());
			squareAd.setAutorefreshEnabled(false);
		}
	}


	@Override
	protected void loadAd(final AdWrapper wrapper) {
		if (AdConfig.DEBUG) {
			Log.d(getTag(), "loadAd should be called in case of cache disabled");
		}
		// The flags are read before posting. Banner is checked before square, and any other
		// wrapper loads the interstitial.
		final boolean isBannerAd = wrapper.isBannerAd();
		final boolean isSquareAd = wrapper.isSquareAd();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isBannerAd) {
					if (AdConfig.DEBUG) {
						Log.d(getTag(), "loadBanner");
					}
					loadBanner();
				} else if (isSquareAd) {
					if (AdConfig.DEBUG) {
						Log.d(getTag(), "loadSquare");
					}
					loadSquare();
				} else {
					loadInterstitial();
				}
			}
		});
	}

	// only interstitial requests can be prefetched
	@Override
	protected boolean canPreload(boolean placementOptions) {
		if (getDelegate() != null) {
			// If the request wrapper is null, the method logs in debug builds and returns false.
			if (getDelegate().getRequestWrapper(placementOptions) != null) {
				if (getDelegate().getRequestWrapper(placementOptions).isInterstitialAd()) {
					return true;
				}
			} else {
				if (AdConfig.DEBUG)
					Log.d("MopubAdSupplier", "canPreload:: requestWrapper object is null, hence returning false");
			}
		}

		return false;
	}

	@Override
	protected void sendCacheRequest(String locationCode, boolean placementOptions) {
		// A cache load starts only if none is pending, the interstitial exists and it is not
		// already ready; in any other case the call does nothing.
		if (!isCaching && mInterstitial != null && !mInterstitial.isReady()) {

			if (AdConfig.DEBUG) {
				Log.i(getTag(), "Loading interstitial on sendCacheRequest for placement - " + locationCode);
			}
			onAdNetworkCall("sendCacheRequest");
			loadInterstitial();
		}
	}

	@Override
	public void setIsCaching(boolean caching) {
		this.isCaching = caching;
	}

	protected void removeBannerFromView() {

		// The view is detached only when its parent is the listener's banner container, but
		// closeBannerAd runs in both cases.
		if (bannerAd != null && (bannerAd.getParent() == adSupplierListener.getBannerView())) {
			if (AdConfig.DEBUG) {
				Log.d(getTag(), "removing banner view in mopub");
			}

			adSupplierListener.getBannerView().removeView(bannerAd);
		} else {
			if (AdConfig.DEBUG) {
				Log.d(getTag(), "NOT removing banner view in mopub");
			}
			if (bannerAd == null) {
				if (AdConfig.DEBUG) {
					Log.d(getTag(), "bannerAd is NULL, not removing banner from view");
				}
			}
		}
		closeBannerAd();
	}
	
	protected void removeSquareFromView() {

		// Same as removeBannerFromView: the view is detached only from the square container, and
		// closeSquareAd always runs.
		if (squareAd != null && (squareAd.getParent() == adSupplierListener.getSquareView())) {
			if (AdConfig.DEBUG) {
				Log.d(getTag(), "removing square view in mopub");
			}

			adSupplierListener.getSquareView().removeView(squareAd);
		} else {
			if (AdConfig.DEBUG) {
				Log.d(getTag(), "NOT removing square view in mopub");
			}
			if (squareAd == null) {
				if (AdConfig.DEBUG) {
					Log.d(getTag(), "squareAd is NULL, not removing square from view");
				}
			}
		}
		closeSquareAd();
	}

	public boolean isDummyAd(MoPubInterstitial requestAd) {
		// Compares with equals against the dummy; once the dummy is null every interstitial counts
		// as real.
		if (dummyInterstitial != null) {
			return dummyInterstitial.equals(requestAd);
		}
		return false;
	}

	public boolean isDummyAd(MoPubView requestAd) {
		boolean isDummyBanner = false;
		boolean isDummySquare = false;
		if (dummyBanner != null) {
			isDummyBanner = dummyBanner.equals(requestAd);
		}
		if(dummySquare!=null){
			isDummySquare = dummySquare.equals(requestAd);
		}
		// True if the view matches either dummy; a null dummy never matches.
		return (isDummyBanner || isDummySquare);
	}

	@Override
	public boolean isNativeAdNetwork() {
		return false;
	}

	@Override
	public boolean areNetworkKeysPresent() {
		// Only the interstitial key is checked here; the overload below checks the banner and
		// square keys for each ad type.
		if (interstitialKey != null && !interstitialKey.isEmpty()) {
			return true;
		}

		return false;
	}

	public boolean areNetworkKeysPresent(AdType adType) {
		boolean returnVal = true;
		if (adType == AdType.INTERSTITIAL) {
			if (interstitialKey != null && !interstitialKey.isEmpty()) {
				returnVal = true;
			} else {
				returnVal = false;
			}
		} else if (adType == AdType.BANNER) {
			if (bannerKey != null && !bannerKey.isEmpty()) {
				returnVal = true;
			} else {
				returnVal = false;
			}
		} else {
			if (squareKey != null && !squareKey.isEmpty()) {
				returnVal = true;
			} else {
				returnVal = false;
			}
		}
		return returnVal;
	}

	public void setResponseAd(Object requestAd) {
		// Anything that is not a MoPubInterstitial, null included, goes to the MoPubView cast.
		if (requestAd instanceof MoPubInterstitial) {
			responseInterstitial = (MoPubInterstitial) requestAd;
		} else {
			responseMopubView = (MoPubView) requestAd;
		}
		this.responseAd = requestAd;
	}

	public void updateFailureEligiblity(AdType adType) {
		// Reports status 3 unless the key for adType is missing or empty, in which case it reports
		// 0. For example, BANNER with an empty bannerKey sends 0.
		int status = 3;
		if (!areNetworkKeysPresent(adType))
			status = 0;
		adSupplierListener.updateEligibility(getAdNetworkType(), status, adType);
	}
}
